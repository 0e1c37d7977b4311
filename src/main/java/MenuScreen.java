/*
 * Runs the main menu scene: a title sequence in which two window images slide apart, a title
 * animation plays and fades, and a sword slides in, followed by a wrapping list of items and their
 * sub-screens (save slots, music and volume, help and about text, a promoted-link page and a story
 * intro). update() advances the active mode and paint() draws it, and both check detailMode first,
 * then introMode, then the title state and inSubMenu, so the order of those flags decides what
 * shows. handleKey() dispatches in the same order, and its menu branch clears the held keys at the
 * end. enter() must run before update or paint, since it sets state 0 and loads the images the
 * title steps draw; exit() releases them.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements Scene {
    /**
     * Single shared instance created lazily by getInstance; exit() does not clear it, so later
     * enter() calls reuse the same object with its volume and flags.
     */
    static MenuScreen instance = null;
    private GameCanvas canvas = null;
    /**
     * URL of the promoted entry on show, handed to platformRequest when the detail page is
     * confirmed.
     */
    private String platformUrl = "";
    private final byte MODE_0 = 0;
    private final byte MODE_1 = 1;
    private final byte MODE_2 = 2;
    private final byte MODE_3 = 3;
    private final byte MODE_4 = 4;
    /**
     * Value 99 is the idle menu state.
     */
    private final byte MODE_DONE = 99;
    /**
     * Title sequence step: -1 inactive, 0 windows sliding, 1 title animation and fade, 2 sword
     * sliding in, MODE_DONE when the item list is shown and navigable.
     */
    private byte state = -1;
    /**
     * Selected main menu row, and while inSubMenu is set, which sub-screen is open; it also picks
     * the row of the menu text image.
     */
    private int menuIndex;
    /**
     * Meaning depends on the open sub-screen: save slot 0 to 2, music row 0 or volume row 1, or
     * the text page value returned by Collision.drawTextPage.
     */
    private int cursor;
    /**
     * Number of equal-height rows the menu text image is cut into; enter() derives itemHeight from
     * it.
     */
    private int itemCount = 7;
    /**
     * Highest selectable menuIndex, set by enter(): 6 when GameCanvas.hasUrl is set, otherwise 5,
     * so row 6 is reachable only with a URL.
     */
    private int lastIndex;
    private Image menuTextImage = null;
    private Image menuBackgroundImage = null;
    private Image titleImage = null;
    private Animation titleAnim = null;
    private Image title3Image = null;
    private Image windowImage = null;
    private Image swordImage = null;
    private Image tgImage = null;
    private boolean showExit = true;
    private int itemHeight;
    private int itemWidth;
    /**
     * True while a sub-screen chosen from the list is open; paint and handleKey then ignore the
     * title state.
     */
    private boolean inSubMenu = false;
    private String[] textLines = null;
    private static int tickCount = 0;
    private boolean musicOn;
    /**
     * Volume percent moved in steps of 10; update() clamps it to 0 to 100, and confirming the
     * music screen passes it to GameScreen2.config.
     */
    private int volume = 20;
    /**
     * Set by startIntro(); while true, update, paint and handleKey run the scrolling intro instead
     * of the menu, unless detailMode is also set.
     */
    private boolean introMode = false;
    /**
     * Horizontal offset of the tiled intro background, moved 2 pixels left per tick.
     */
    private int scrollX = 0;
    private Image introBgImage = null;
    private Image lightImage = null;
    private Image bgImage = null;
    private Animation manAnim = null;
    /**
     * Intro animation counter advanced inside paintIntro, so the frame steps once every three
     * paints.
     */
    private int frame = 0;
    /**
     * Shared by two title steps: in state 1 it is the title animation frame, in state 2 the
     * diagonal offset of the sword from its resting spot.
     */
    int offsetY;
    /**
     * Fade level of the title image; exactly 0.8 marks that the fade has not begun, which both the
     * frame advance in update and the fade draw in paint test for.
     */
    double fadeAlpha;
    /**
     * Distance each window has slid from the centre during title step 0.
     */
    int sliderX;
    /**
     * Y of the first line of the scrolling intro or detail text; it starts at the canvas bottom
     * and falls by one per tick.
     */
    int textY;
    Image detailImage = null;
    /**
     * urlList, descriptionList and imagePathList are read with one shared index in showDetail, so
     * entry i of each must describe the same promotion.
     */
    static String[] urlList;
    static String[] descriptionList;
    static String[] imagePathList;
    /**
     * Lines for whichever of the intro or detail page is active; scrollText uses their count to
     * tell when the text has left the view.
     */
    String[] wrappedLines;
    boolean detailMode;
    boolean pendingExit;

    /**
     * Creates the scene on the first call only; a canvas passed on later calls is ignored once an
     * instance exists.
     */
    public static MenuScreen getInstance(GameCanvas gameCanvas) {
        if (instance == null) {
            instance = new MenuScreen(gameCanvas);
        }

        return instance;
    }

    /**
     * Sets the same defaults as the other constructor but leaves canvas and bgImage null.
     */
    public MenuScreen() {
        this.offsetY = 0;
        this.fadeAlpha = 0.8D;
        this.sliderX = 2;
        this.detailImage = null;
        this.detailMode = false;
        this.pendingExit = false;
    }

    /**
     * Keeps the canvas used for sizes, text and key state, and preloads the sub-menu background.
     */
    public MenuScreen(GameCanvas gameCanvas) {
        this.offsetY = 0;
        this.fadeAlpha = 0.8D;
        this.sliderX = 2;
        this.detailImage = null;
        this.detailMode = false;
        this.pendingExit = false;
        this.canvas = gameCanvas;
        this.bgImage = Collision.loadImage(this.bgImage, "/UIbg.png");
    }

    /**
     * Drops every cached image and resets to state -1, which no update or paint case handles, so
     * nothing of the title sequence draws or advances until enter() sets state 0.
     */
    public void exit() {
        this.cursor = 0;
        this.menuIndex = 0;
        this.state = -1;
        this.textLines = null;
        this.menuTextImage = null;
        this.inSubMenu = false;
        this.menuBackgroundImage = null;
        this.tgImage = null;
        this.titleImage = null;
        this.titleAnim = null;
        this.title3Image = null;
        this.windowImage = null;
        this.swordImage = null;
        this.introBgImage = null;
        this.lightImage = null;
        this.bgImage = null;
        this.manAnim = null;
    }

    /**
     * Restarts the title sequence from step 0 and loads the images it draws, which exit() nulls,
     * so it must run again before update or paint after an exit.
     */
    public void enter() {
        this.detailMode = false;
        this.state = 0;
        this.menuIndex = 0;
        if (GameCanvas.hasUrl) {
            this.lastIndex = this.itemCount;
        } else {
            this.lastIndex = this.itemCount - 1;
        }

        // Example: itemCount 7 with a URL gives 7 then 6, so rows 0 to 6; without one it gives 6
        // then 5, so rows 0 to 5.
        --this.lastIndex;
        this.menuTextImage = Collision.loadImage(this.menuTextImage, "/menu/menutext.png");
        // The menu text image holds itemCount rows stacked vertically; a 210-pixel-high image
        // gives 30-pixel rows.
        this.itemHeight = this.menuTextImage.getHeight() / this.itemCount;
        this.itemWidth = this.menuTextImage.getWidth();
        this.windowImage = Collision.loadImage(this.windowImage, "/menu/menuwind.png");
        this.menuBackgroundImage = Collision.loadImage(this.menuBackgroundImage, "/menu/menubg.png");
        if (GameCanvas.promoEnabled) {
            this.tgImage = Collision.loadImage(this.tgImage, "/tg.png");
        }

        // Cached size is refreshed here because paint code reads canvasWidth and canvasHeight
        // rather than querying the canvas.
        this.canvas.canvasWidth = this.canvas.getWidth();
        this.canvas.canvasHeight = this.canvas.getHeight();
        this.sliderX = 2;
    }

    /**
     * Advances one tick: keys are handled first, then the active mode moves, with detail taking
     * precedence over intro and both over the title and sub-screens.
     */
    public void update() {
        ++tickCount;
        if (GameCanvas.heldKeys != 0) {
            this.handleKey();
        }

        if (this.detailMode) {
            this.scrollText();
        } else if (this.introMode) {
            this.scrollIntro();
        } else {
            // title sequence: windows slide in, title animation fades, sword slides into place
            switch(this.state) {
                // Windows open by 3 pixels a tick from sliderX 2; after 30 ticks it reaches 92,
                // passes 91, and the title animation is loaded.
                case 0:
                    this.sliderX += 3;
                    if (this.sliderX >= 91) {
                        this.state = 1;
                        this.title3Image = Collision.loadImage(this.title3Image, "/menu/title3.png");
                        this.titleAnim = new Animation("/menu/title2.ani");
                        this.offsetY = 0;
                        this.fadeAlpha = 0.8D;
                    }
                    break;
                case 1:
                    // The animation frame advances every third canvas tick, and only until the
                    // fade starts.
                    if (this.canvas.tickCounter % 3 == 0 && this.fadeAlpha == 0.8D) {
                        ++this.offsetY;
                    }

                    // Once the last frame is reached the fade drops 0.03 per tick, from 0.8 to at
                    // or below zero in 27 ticks, then the animated title is swapped for the static
                    // title and sword.
                    if (this.offsetY + 1 == this.titleAnim.getFrameCount(0)) {
                        this.fadeAlpha -= 0.03D;
                        if (this.fadeAlpha <= 0.0D) {
                            this.state = 2;
                            this.title3Image = null;
                            this.titleAnim = null;
                            this.titleImage = Collision.loadImage(this.titleImage, "/menu/title1.png");
                            this.swordImage = Collision.loadImage(this.swordImage, "/menu/menusword.png");
                            // The sword starts 240 pixels down and right of its rest point.
                            this.offsetY = 240;
                        }
                    }
                    break;
                case 2:
                    // At 20 pixels a tick the sword reaches rest after 12 ticks and the list
                    // becomes navigable.
                    this.offsetY -= 20;
                    if (this.offsetY <= 0) {
                        this.offsetY = 0;
                        this.state = MODE_DONE;
                    }
            }

            // Cursor and volume pushed out of range by the key step earlier in this update are
            // wrapped or clamped here before the next paint.
            if (this.inSubMenu && this.menuIndex == 2) {
                if (this.cursor < 0) {
                    this.cursor = 1;
                } else if (this.cursor > 1) {
                    this.cursor = 0;
                }

                if (this.volume < 0) {
                    this.volume = 0;
                } else if (this.volume > 100) {
                    this.volume = 100;
                }
            }

        }
    }

    /**
     * Draws the active mode in the same priority as update; with state -1 only the black fill and
     * a still-loaded background are drawn.
     */
    public void paint(Graphics g) {
        if (this.detailMode) {
            this.paintDetail(g);
        } else if (this.introMode) {
            this.paintIntro(g);
        } else {
            if (!this.inSubMenu) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.canvasWidth, this.canvas.canvasHeight);
                if (this.menuBackgroundImage != null) {
                    g.drawImage(this.menuBackgroundImage, 0, 0, 0);
                }

                switch(this.state) {
                    case 0:
                        // As sliderX grows the left window moves further left and the right one
                        // further right of centre.
                        g.drawImage(this.windowImage, -this.sliderX - 9, 0, 0);
                        g.drawImage(this.windowImage, this.canvas.canvasWidth / 2 + this.sliderX, 0, 0);
                        break;
                    case 1:
                        g.drawImage(this.windowImage, -100, 0, 0);
                        g.drawImage(this.windowImage, this.canvas.canvasWidth - 29, 0, 0);
                        this.titleAnim.draw(g, 70, 60, 0, this.offsetY, false);
                        // The fading title image is drawn only once fadeAlpha has moved off its
                        // 0.8 start value.
                        if (this.fadeAlpha != 0.8D) {
                            Collision.drawTitleFade(g, this.title3Image, false, this.fadeAlpha, 0, 0, 29, 91, 126, 141, 0);
                        }
                        break;
                    case 2:
                        g.drawImage(this.windowImage, -100, 0, 0);
                        g.drawImage(this.windowImage, this.canvas.canvasWidth - 29, 0, 0);
                        g.drawImage(this.swordImage, 6 + this.offsetY, 7 + this.offsetY, 0);
                        g.drawImage(this.titleImage, 43, 37, 0);
                        break;
                    case MODE_DONE:
                        g.drawImage(this.windowImage, -100, 0, 0);
                        g.drawImage(this.windowImage, this.canvas.canvasWidth - 29, 0, 0);
                        g.drawImage(this.swordImage, 6, 7, 0);
                        g.drawImage(this.titleImage, 43, 37, 0);
                        Collision.drawMenuText(g, this.menuTextImage, (this.canvas.canvasWidth - this.itemWidth) / 2, 255, this.itemWidth, this.itemHeight, this.menuIndex);
                        if (GameCanvas.promoEnabled) {
                            g.drawImage(this.tgImage, this.canvas.canvasWidth - this.tgImage.getWidth(), this.canvas.canvasHeight - this.tgImage.getHeight(), 0);
                        }
                }
            } else {
                // bgImage is nulled by exit() and startIntro(), so it is reloaded on first
                // sub-menu paint.
                if (this.bgImage == null) {
                    this.bgImage = Collision.loadImage(this.bgImage, "/UIbg.png");
                }

                g.drawImage(this.bgImage, 0, 0, 0);
                Collision.drawFrame(g, 0, 0, this.canvas.canvasWidth, this.canvas.canvasHeight, false, 2);
                int filledBars;
                switch(this.menuIndex) {
                    case 1:
                        Collision.drawTextList(this.canvas, this.textLines, g, this.cursor, 10, 10, this.canvas.canvasWidth - 20, this.canvas.canvasHeight - 20);
                        GameScreen2.drawPageArrows(g, 0);
                        break;
                    case 2:
                        g.setColor(100, 100, 100);
                        // The highlight sits behind the 音乐开 label when musicOn is true, or half a
                        // screen to the right behind 音乐关.
                        g.fillRect((this.canvas.canvasWidth / 2 - GameCanvas.charWidth * 5) / 2 + (!this.musicOn ? this.canvas.canvasWidth / 2 : 0), (this.canvas.canvasHeight / 2 - GameCanvas.lineHeight) / 2 - 2, GameCanvas.charWidth * 5, GameCanvas.lineHeight + 4);
                        if (this.cursor == 1) {
                            // A second highlight marks the volume row when it has the cursor.
                            g.fillRect((this.canvas.canvasWidth / 2 - GameCanvas.charWidth * 4) / 2, this.canvas.canvasHeight / 2 - GameCanvas.lineHeight / 2 - 2, GameCanvas.charWidth * 4, GameCanvas.lineHeight + 4);
                        }

                        g.setColor(0, 0, 0);
                        g.drawString("音乐开", (this.canvas.canvasWidth / 2 - GameCanvas.charWidth * 3) / 2, (this.canvas.canvasHeight / 2 - GameCanvas.lineHeight) / 2, 0);
                        g.drawString("音乐关", (this.canvas.canvasWidth / 2 - GameCanvas.charWidth * 3) / 2 + this.canvas.canvasWidth / 2, (this.canvas.canvasHeight / 2 - GameCanvas.lineHeight) / 2, 0);
                        g.drawString("音量", (this.canvas.canvasWidth / 2 - GameCanvas.charWidth * 2) / 2, this.canvas.canvasHeight / 2 - GameCanvas.lineHeight / 2, 0);
                        // volume shown as ten rising bars, filled up to the current level
                        filledBars = this.volume / 10;
                        int barWidth = (this.canvas.canvasWidth - 20) / 20;
                        int barStep = (this.canvas.canvasHeight - 20) / 22;

                        for(int bar = 0; bar < 10; ++bar) {
                            if (bar < filledBars) {
                                g.fillRect(10 + barWidth / 2 + bar * barWidth * 2, this.canvas.canvasHeight - 20 - barStep * bar, barWidth, barStep * bar + 10);
                            } else {
                                g.drawRect(10 + barWidth / 2 + bar * barWidth * 2, this.canvas.canvasHeight - 20 - barStep * bar, barWidth, barStep * bar + 10);
                            }
                        }

                        GameScreen2.drawPageArrows(g, 0);
                        break;
                    case 3:
                    case 4:
                        g.setColor(0);
                        // drawTextPage's return replaces the cursor, so paging for help and about
                        // is settled while painting rather than in handleKey.
                        this.cursor = Collision.drawTextPage(this.canvas, g, this.textLines, this.cursor, 10, 10, this.canvas.canvasWidth - 20, this.canvas.canvasHeight - 20, false);
                        GameScreen2.drawPageArrows(g, 1);
                }
            }

        }
    }

    /**
     * Switches to the detail page for one promoted entry picked by Collision.randomIndex; that one
     * index chooses its image, URL and description.
     */
    void showDetail() {
        // picks a random promoted entry to show
        int index = Collision.randomIndex(imagePathList.length - 1);
        this.textY = this.canvas.getHeight();
        this.detailImage = Collision.loadImage(this.detailImage, imagePathList[index]);
        this.platformUrl = urlList[index];
        // Wrapped to the canvas width less 20, measured with GameScreen2's canvas.
        this.wrappedLines = Collision.wrapText(descriptionList[index], this.canvas.getWidth() - 20, GameScreen2.canvas);
        this.detailMode = true;
    }

    /**
     * Sets up the story intro and switches update, paint and handleKey to it; clearing bgImage
     * makes a later sub-menu paint reload it.
     */
    void startIntro() {
        this.textY = this.canvas.getHeight();
        this.scrollX = 0;
        this.bgImage = null;
        this.manAnim = new Animation("/mans/mainman.ani");
        this.introBgImage = Collision.loadImage(this.introBgImage, "/taijie.png");
        this.lightImage = Collision.loadImage(this.lightImage, "/light.png");
        String introText = this.canvas.readText("/intro");
        // The first character of the read text is dropped before wrapping to the width less 10.
        this.wrappedLines = Collision.wrapText(introText.substring(1, introText.length()), this.canvas.getWidth() - 10, GameScreen2.canvas);
        this.frame = 0;
        this.introMode = true;
    }

    /**
     * Draws the scrolling text first, then covers the top 60 pixels with the background strip so
     * the text slides under it, then a bottom bar with the 跳过 label.
     */
    void paintIntro(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();

        for(int i = 0; i < this.wrappedLines.length; ++i) {
            g.drawString(this.wrappedLines[i], 5, this.textY + i * (lineHeight + 3), 0);
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), 60);
        if (this.introBgImage != null) {
            g.drawImage(this.introBgImage, this.scrollX, 0, 0);
            // A second copy one image width to the right keeps the strip continuous as scrollX
            // moves left.
            g.drawImage(this.introBgImage, this.scrollX + this.introBgImage.getWidth(), 0, 0);
            // Black 5-pixel edges frame the strip over both copies.
            g.fillRect(0, 0, this.canvas.canvasWidth, 5);
            g.fillRect(0, 0, 5, this.introBgImage.getHeight());
            g.fillRect(0, this.introBgImage.getHeight() - 5, this.canvas.canvasWidth, 5);
            g.fillRect(this.introBgImage.getWidth() - 5, 0, 5, this.introBgImage.getHeight());
        }

        if (this.manAnim != null) {
            // The counter is advanced while painting, so sequence 7 moves one frame every three
            // paints and its speed follows the paint rate.
            this.manAnim.draw(g, 120, 100, 7, this.frame++ / 3 % this.manAnim.getFrameCount(7), false);
        }

        if (this.lightImage != null) {
            g.drawImage(this.lightImage, this.canvas.canvasWidth - this.lightImage.getWidth(), 0, 0);
        }

        int barY = this.canvas.canvasHeight - lineHeight;
        g.fillRect(0, barY, this.canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("跳过", this.canvas.canvasWidth - GameCanvas.font.stringWidth("跳过"), barY, 0);
        g.setColor(oldColor);
    }

    /**
     * Same scrolling layout as the intro, with the promoted image centred in the top band and a
     * bottom bar showing 去看看 on the left and, on the right, 退出 when showExit is set or 返回
     * otherwise.
     */
    void paintDetail(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();

        for(int i = 0; i < this.wrappedLines.length; ++i) {
            g.drawString(this.wrappedLines[i], 5, this.textY + i * (lineHeight + 3), 0);
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.canvasWidth, 60);
        if (this.detailImage != null) {
            g.drawImage(this.detailImage, (this.canvas.canvasWidth - this.detailImage.getWidth()) / 2, 0, 0);
        }

        int barY = this.canvas.canvasHeight - lineHeight;
        g.fillRect(0, barY, this.canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("去看看", 0, barY, 0);
        String rightLabel = "返回";
        if (this.showExit) {
            rightLabel = "退出";
        }

        g.drawString(rightLabel, this.canvas.canvasWidth - GameCanvas.font.stringWidth(rightLabel), barY, 0);
        g.setColor(oldColor);
    }

    void scrollIntro() {
        this.scrollText();
        this.scrollX -= 2;
        // Resets once the strip has moved a full canvas width.
        if (this.scrollX < -this.canvas.canvasWidth) {
            this.scrollX = 0;
        }

    }

    /**
     * Text rises one pixel a tick and restarts from the bottom once its last line is above the
     * 60-pixel top band; 10 lines with a 12-pixel font restart when textY falls below 60 - 150 =
     * -90.
     */
    void scrollText() {
        --this.textY;
        int lineHeight = GameCanvas.font.getHeight();
        if (this.textY < 60 - this.wrappedLines.length * (lineHeight + 3)) {
            this.textY = this.canvas.getHeight();
        }

    }

    /**
     * Only key code 64 is acted on: it sets GameCanvas.nextScreen to 0, leaves intro mode and
     * releases the menu's images through exit().
     */
    void handleIntroKey() {
        switch(GameCanvas.heldKeys) {
            case 64:
                // Skip key leaves the intro and starts the game; exit() clears the menu's images.
                GameCanvas.nextScreen = 0;
                this.introMode = false;
                this.exit();
            default:
        }
    }

    /**
     * Codes 16, 32 and 4096 quit the canvas and then ask the platform to open platformUrl; code 64
     * quits or just closes the page depending on showExit, then sets showExit back to true for the
     * next visit.
     */
    void handleDetailKey() {
        switch(GameCanvas.heldKeys) {
            case 16:
            case 32:
            case 4096:
                try {
                    this.canvas.quit();
                } catch (Exception ignored) {
                }

                // Opening the link is still attempted after quit, and a
                // ConnectionNotFoundException is swallowed.
                try {
                    this.canvas.midlet.platformRequest(this.platformUrl);
                } catch (ConnectionNotFoundException ignored) {
                }
                break;
            case 64:
                if (this.showExit) {
                    try {
                        this.canvas.quit();
                    } catch (Exception ignored) {
                    }
                } else {
                    this.inSubMenu = false;
                    this.detailMode = false;
                }

                this.showExit = true;
                this.canvas.clearKeys();
            default:
        }
    }

    /**
     * Prepares the sub-screen for menuIndex before handleKey sets inSubMenu: save names, music
     * state, wrapped help or about text, or it starts the intro, the detail page or a quit
     * directly.
     */
    public void activateSelection() {
        switch(this.menuIndex) {
            case 0:
                this.startIntro();
                break;
            case 1:
                this.textLines = null;
                // Three save slots, matching the cursor wrap of 0 to 2 in handleKey.
                this.textLines = new String[3];
                this.textLines[0] = this.canvas.saveNames[0];
                this.textLines[1] = this.canvas.saveNames[1];
                this.textLines[2] = this.canvas.saveNames[2];
                break;
            case 2:
                // The music toggle starts from the current playback state each time the screen
                // opens.
                this.musicOn = GameScreen2.musicPlaying;
                break;
            case 3:
                String helpText = this.canvas.readText("/help");
                // Help text loses its first character like the intro text and is wrapped to the
                // canvas width less 40.
                this.textLines = Collision.wrapText(helpText.substring(1, helpText.length()), this.canvas.canvasWidth - 40, this.canvas);
                break;
            case 4:
                this.textLines = Collision.wrapText(this.canvas.aboutText, this.canvas.canvasWidth - 40, this.canvas);
                break;
            case 5:
                // Without promotions this row quits; with them it opens the detail page with
                // showExit as last left, which is true unless code 64 on the list opened the page.
                if (!GameCanvas.promoEnabled) {
                    try {
                        this.canvas.quit();
                    } catch (Exception ignored) {
                    }
                } else {
                    this.showDetail();
                }
                break;
            case 6:
                try {
                    this.canvas.quit();
                } catch (Exception ignored) {
                }

                try {
                    this.canvas.midlet.platformRequest(GameCanvas.updateUrl);
                } catch (ConnectionNotFoundException ignored) {
                }
        }

    }

    /**
     * Routes keys to the detail page, the intro, the title skip, list navigation or the open
     * sub-screen, in that priority; only the menu branch clears keys at its end.
     */
    public void handleKey() {
        if (this.detailMode) {
            this.handleDetailKey();
        } else if (this.introMode) {
            this.handleIntroKey();
        } else {
            if (!this.inSubMenu) {
                // Until the title sequence ends, codes 16, 32 and 4096 jump straight to MODE_DONE,
                // loading the title and sword images if the skipped steps had not yet.
                if (this.state != MODE_DONE) {
                    // any confirm key skips the title sequence
                    switch(GameCanvas.heldKeys) {
                        case 16:
                        case 32:
                        case 4096:
                            this.state = MODE_DONE;
                            if (this.titleImage == null) {
                                this.titleImage = Collision.loadImage(this.titleImage, "/menu/title1.png");
                            }

                            if (this.swordImage == null) {
                                this.swordImage = Collision.loadImage(this.swordImage, "/menu/menusword.png");
                            }
                    }
                } else {
                    switch(GameCanvas.heldKeys) {
                        case 1:
                        case 4:
                        case 512:
                        case 2048:
                            // Moves wrap: below 0 goes to lastIndex, and past lastIndex goes back
                            // to 0.
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = this.lastIndex;
                            }
                            break;
                        case 2:
                        case 8:
                        case 8192:
                        case 32768:
                            ++this.menuIndex;
                            if (this.menuIndex > this.lastIndex) {
                                this.menuIndex = 0;
                            }
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            this.activateSelection();
                            this.inSubMenu = true;
                            break;
                        // Code 64 opens the detail page with showExit false, so the page offers 返回
                        // and code 64 there returns to the list.
                        case 64:
                            if (GameCanvas.promoEnabled) {
                                this.showDetail();
                                this.showExit = false;
                            }
                    }
                }
            } else if (this.menuIndex != 1 && this.menuIndex != 3 && this.menuIndex != 4) {
                if (this.menuIndex == 2) {
                    switch(GameCanvas.heldKeys) {
                        case 1:
                        case 512:
                            // The cursor may leave 0 to 1 here; update() wraps it afterwards.
                            --this.cursor;
                            break;
                        case 2:
                        case 32768:
                            ++this.cursor;
                            break;
                        case 4:
                        case 2048:
                            // On row 0 codes 4 and 2048 toggle music just as 8 and 8192 do; on row
                            // 1 they lower or raise volume by 10.
                            if (this.cursor == 0) {
                                if (this.musicOn) {
                                    this.musicOn = false;
                                } else {
                                    this.musicOn = true;
                                }
                            } else {
                                this.volume -= 10;
                            }
                            break;
                        case 8:
                        case 8192:
                            if (this.cursor == 0) {
                                if (this.musicOn) {
                                    this.musicOn = false;
                                } else {
                                    this.musicOn = true;
                                }
                            } else {
                                this.volume += 10;
                            }
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            // Confirm applies the volume and plays track 0 or track -1 according
                            // to musicOn; code 64 leaves without applying, though an edited volume
                            // stays in the field for the next visit.
                            GameScreen2.config.setVolume(this.volume);
                            if (this.musicOn) {
                                GameScreen2.config.playTrack((byte)0, -1);
                            } else {
                                GameScreen2.config.playTrack((byte)-1, -1);
                            }

                            this.inSubMenu = false;
                            this.textLines = null;
                            break;
                        case 64:
                            this.inSubMenu = false;
                            this.textLines = null;
                    }
                }
            } else {
                switch(GameCanvas.heldKeys) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        // Only the save-slot screen wraps its cursor here; for help and about the
                        // next paint passes the cursor through drawTextPage.
                        --this.cursor;
                        if (this.menuIndex == 1 && this.cursor < 0) {
                            this.cursor = 2;
                        }
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        ++this.cursor;
                        if (this.menuIndex == 1 && this.cursor > 2) {
                            this.cursor = 0;
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        if (this.menuIndex == 1) {
                            // an empty save slot starts a new game with the intro
                            if (this.textLines[this.cursor].endsWith("空")) {
                                this.startIntro();
                            } else {
                                GameCanvas.nextScreen = 0;
                                GameCanvas.pendingLoadSlot = this.cursor;
                            }
                        }
                        break;
                    case 64:
                        // Back clears the text and the cursor so the next sub-screen opens at its
                        // start.
                        this.inSubMenu = false;
                        this.textLines = null;
                        this.cursor = 0;
                }
            }

            this.canvas.clearKeys();
        }
    }

    public void reset() {
    }

    public void pause() {
    }
}
