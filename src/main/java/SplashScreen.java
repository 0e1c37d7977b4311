/*
 * Scene that shows up to two splash images and then asks whether to turn music on. enter loads the
 * images named in GameCanvas.imageNames. update advances the state by tick count or on certain
 * keys, and at the prompt records the music choice and sets the next screen. paint draws the
 * current image centred on white, or the prompt on black. The state starts at -1, and nothing is
 * drawn until the first update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Scene {
    /**
     * Shared instance returned by getInstance. The canvas passed on later calls is ignored.
     */
    static SplashScreen instance = null;
    private GameCanvas canvas = null;
    private Image[] images = null;
    /**
     * Values 0 and 1 also serve as indexes into images; stageAsk is the music prompt.
     */
    private byte state = -1;
    private final byte stageStart = 0;
    private final byte stageProgress = 1;
    private final byte stageAsk = 2;
    private int fontHeight;
    private int charWidth;
    private String promptText;
    private int promptWidth;
    /**
     * Static, so the count carries over if another instance is created.
     */
    static int tickCount = 0;

    public SplashScreen() {
    }

    public void enter(){
        this.canvas.canvasHeight = this.canvas.getHeight();
        this.canvas.canvasWidth = this.canvas.getWidth();
        // Without image names the splash goes straight to the prompt and images stays null.
        if (GameCanvas.imageNames == null || GameCanvas.imageNames.length == 0) {
            this.state = stageAsk;
        }else {
            this.images = new Image[GameCanvas.imageNames.length];
            for (int i = 0; i < GameCanvas.imageNames.length; ++i) {
                this.images[i] = Collision.loadImage(this.images[i], "/".concat(String.valueOf(GameCanvas.imageNames[i])));
            }
        }
        this.promptText = "是否开启音乐？";
        this.promptWidth = GameCanvas.font.stringWidth(this.promptText);
        this.fontHeight = GameCanvas.font.getHeight();
        // Width of one CJK character, used to right-align the single-character label at the bottom
        // right.
        this.charWidth = GameCanvas.font.stringWidth("\u4e00");
    }

    public static SplashScreen getInstance(GameCanvas canvas){
        if (instance == null) {
            instance = new SplashScreen(canvas);
        }
        return instance;
    }

    public SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    /**
     * Assumes enter loaded images; it releases them so they can be collected.
     */
    public void exit(){
        // release the splash images
        for (int i = 0; i < GameCanvas.imageNames.length; i++) {
            this.images[i] = null;
        }
    }// end of exit method


    public void update() {         
        ++tickCount;      
        // The canvas has its real size only once it is shown, after enter ran.
        this.canvas.canvasHeight = this.canvas.getHeight();
        this.canvas.canvasWidth = this.canvas.getWidth();
        if (this.state != stageAsk) {
            // States advance by tick count: 0 right away, 1 after tick 50, and 2 after tick 100.
            if (tickCount >= 1 && this.state < 0) {
                this.state = 0;
            } else if (tickCount > 50 && this.state < 1) {
                this.state = 1;
                // With only one image there is no second frame to show.
                if (this.images.length == 1) {
                    this.state = stageAsk;
                }
            } else if (tickCount > 100 && this.state < stageAsk) {
                this.state = stageAsk;
            }
        }
        
        // A held key is handled once and then cleared, so it does not repeat on the next tick.
        if (GameCanvas.heldKeys != 0) {
            if (this.state != stageAsk) {
                switch (GameCanvas.heldKeys) {
                    case 4096:
                    case 16:
                    case 32: {
                    	
                        if (this.images.length == 1) {
                            // With one image there is no images[1], so a key in state 0 jumps
                            // directly to stageAsk.
                            state += 2;
                        } else {
                            state++;
                        }
                        break;
                    }
                }
            } else {
                switch (GameCanvas.heldKeys) {
                    case 32: {
                        // Music on: sets volume 20 and starts track 0. Both choices set the same
                        // next screen.
                        GameScreen2.config.setVolume(20);
                        GameScreen2.config.playTrack((byte) 0, -1);
                        GameCanvas.nextScreen = 1;
                        this.canvas.musicEnabled = true;
                        break;
                    }
                    case 64: {
                        // Music off: passes track -1 and records the choice on the canvas.
                        GameScreen2.config.playTrack((byte) -1, 0);
                        GameCanvas.nextScreen = 1;
                        this.canvas.musicEnabled = false;
                    }
                }
            }
            this.canvas.clearKeys();
        }
    }
    
    public void paint(Graphics destBuffer){
        switch (this.state) {
        case 0: 
        case 1: {
            destBuffer.setColor(255,255,255);
            destBuffer.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
            destBuffer.drawImage(this.images[this.state], (this.canvas.canvasWidth - this.images[this.state].getWidth()) / 2, (this.canvas.canvasHeight - this.images[this.state].getHeight()) / 2, 0);
            break;
        }
        case stageAsk: {
            destBuffer.setColor(0, 0, 0);
            destBuffer.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
            destBuffer.setColor(255, 255, 255);
            // The question is centred; the "yes" label sits at bottom left and "no" at bottom
            // right, both one line above the bottom edge.
            destBuffer.drawString(promptText, (canvas.canvasWidth - promptWidth) / 2, (canvas.canvasHeight - fontHeight) / 2, 0);
            destBuffer.drawString("是", 0, canvas.canvasHeight - fontHeight, 0);
            destBuffer.drawString("否", canvas.canvasWidth - charWidth, canvas.canvasHeight - fontHeight, 0);
            break;
        }
        // end of case 2
        }//end of switch block
    }
    
    /**
     * Nothing to reset; the state and tickCount are not cleared here.
     */
    public void reset(){
    }//end of reset method

    public void pause(){
    }
    
}// end of SplashScreen class
