/*
 * Runs the game loop on its own thread, drawing and updating whichever Scene is current. Each
 * frame repaints, waits for the paint to finish, latches buffered key events into the static key
 * masks, then ticks. Screens switch only inside tick when the static nextScreen is set, with
 * exit() on the old screen and enter() on the new one. On construction it parses two text
 * resources into static fields of Shop and MenuScreen before building the splash screen.
 * hideNotify and showNotify pause the loop, stop and restore music, and notify the screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	private byte lastInput = 0;
	/**
	 * Set by any code to request a switch at the start of the next tick: 0 for the game screen, 1
	 * for the menu, -1 for none.
	 */
	public static byte nextScreen = -1;
	public static int pendingLoadSlot = -1;
	public static byte lastMusic = -1;
	public static boolean soundOn = true;
	public String aboutText = "";
	Scene screen;
	GameMidlet midlet = null;
	boolean musicEnabled = false;
	int canvasHeight = 320;
	int canvasWidth = 240;
	/**
	 * lineHeight and charWidth are measured from the font in the constructor, charWidth from one
	 * wide character.
	 */
	static int lineHeight;
	static int charWidth;
	public static Font font;
	static boolean debugEnabled = true;
	static int frameDelay = 40;
	static boolean running = true;
	private Thread gameThread;
	public String[] saveNames = new String[]{"空", "空", "空"};
	static String gameName = "";
	static boolean hasUrl;
	static String updateUrl = "";
	static String[] imageNames = null;
	/**
	 * Written by hideNotify and showNotify on the UI thread and read by the loop thread, hence
	 * volatile.
	 */
	volatile boolean paused = false;
	static boolean promoEnabled = true;
	/**
	 * Runs 1 to 1000 and then wraps to 0, so it stays within 0 to 1000.
	 */
	int tickCounter = 0;
	/**
	 * pressedKeys and releasedKeys hold only the bits seen since the previous frame; heldKeys
	 * accumulates until release.
	 */
	public static int pressedKeys = 0;
	public static int releasedKeys = 0;
	public static int heldKeys = 0;
	/**
	 * Filled by key callbacks and emptied once per frame in updateKeys, both under the canvas
	 * lock.
	 */
	private int pressedBuffer = 0;
	private int releasedBuffer = 0;
	boolean wasHidden = false;

	/**
	 * Formats seconds as mm:ss into the slot, e.g. 125 gives "02:05" and 600 gives "10:00"; 100
	 * minutes or more simply prints more digits.
	 */
	public void setTimeText(int which, long seconds) {
		int minutes = 0;
		minutes = (int)(seconds / 60L);
		int remainder = (int)(seconds % 60L);
		StringBuffer sb = new StringBuffer();
		if(minutes >= 10) {
			sb.append(minutes);
		} else {
			sb.append(0);
			sb.append(minutes);
		}

		sb.append(":");
		if(remainder >= 10) {
			sb.append(remainder);
		} else {
			sb.append(0);
			sb.append(remainder);
		}

		saveNames[which] = null;
		saveNames[which] = sb.toString();
	}

	/**
	 * Reads the whole resource in 1 KB chunks and decodes it as UTF-8; a missing resource or a
	 * read error gives an empty string.
	 */
	public String readText(String path) {
		String result = "";
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		byte[] buf = new byte[1024];

		try {
			is = this.getClass().getResourceAsStream(path);
			if(is != null) {
				int len;
				while((len = is.read(buf)) > 0) {
					dos.write(buf, 0, len);
				}

				byte[] data = bos.toByteArray();
				result = new String(data, "UTF-8");
				is.close();
			}

			dos.close();
			bos.close();
			is = null;
			bos = null;
			dos = null;
		} catch (Exception e) {
			System.out.println("getTextByUTF Error:" + e.toString());
			is = null;
			bos = null;
			dos = null;
		} finally {
			is = null;
			bos = null;
			dos = null;
		}

		return result;
	}

	public GameCanvas(GameMidlet m) {
		// Runs before everything else here; each key it looks for must be present and end with
		// CRLF, since no indexOf result is checked for -1.
		parseConfig();
		new Tutorial((String)null, this);
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		midlet = m;
		font = Font.getFont(0, 0, 8);
		lineHeight = font.getHeight();
		charWidth = font.stringWidth("一");
		setFullScreenMode(true);
		gameThread = new Thread(this);
		// Config and this canvas go into GameScreen2 statics before images load and the first
		// screen is built.
		GameScreen2.config = Config.getInstance(this);
		GameScreen2.canvas = this;
		(new Tutorial((String)null, this)).start();

		GameScreen2.loadImages();
		screen = SplashScreen.getInstance(this);
		// The screen becoming current gets enter(), and the one being left gets exit(), as in
		// tick.
		screen.enter();
		// The loop thread starts only after the first screen has had enter().
		gameThread.start();
	}

	void parseConfig() {
		String text = readText("tt");
		int start = 0;
		// Finding '=' after the key skips the key text itself, so the value starts one character
		// later.
		int valueStart = text.indexOf("=", text.indexOf("@gamename=", start));
		int lineEnd = text.indexOf("\r\n", valueStart);
		gameName = text.substring(valueStart + 1, lineEnd);
		valueStart = text.indexOf("=", text.indexOf("@s=", lineEnd));
		lineEnd = text.indexOf("\r\n", valueStart);
		String value = text.substring(valueStart + 1, lineEnd);
		Vector parts = new Vector();
		int separator = 0;

		// values are separated by "&&"
		String[] names;
		// Splits on "&&", e.g. "a&&b&&c" gives a, b and c; text without a separator gives one
		// element.
		for(; (separator = value.indexOf("&&", start)) != -1; start = separator + 2) {
			parts.addElement(value.substring(start, separator));
		}

		parts.addElement(value.substring(start, value.length()));
		int count = parts.size();
		names = new String[count];

		for(int i = 0; i < count; ++i) {
			names[i] = (String)parts.elementAt(i);
		}

		parts.removeAllElements();
		parts = null;

		valueStart = text.indexOf("=", text.indexOf("@c=", 0));
		lineEnd = text.indexOf("\r\n", valueStart);
		value = text.substring(valueStart + 1, lineEnd);
		parts = new Vector();
		separator = 0;
		start = 0;

		String[] prices;
		for(; (separator = value.indexOf("&&", start)) != -1; start = separator + 2) {
			parts.addElement(value.substring(start, separator));
		}

		parts.addElement(value.substring(start, value.length()));
		count = parts.size();
		prices = new String[count];

		int i;
		for(i = 0; i < count; ++i) {
			prices[i] = (String)parts.elementAt(i);
		}

		parts.removeAllElements();
		parts = null;
		Shop.productNames = names;
		Shop.productPrices = prices;
		valueStart = text.indexOf("=", text.indexOf("@onePrice=", 0));
		lineEnd = text.indexOf("\r\n", valueStart);
		Shop.onePrice = Integer.parseInt(text.substring(valueStart + 1, lineEnd));
		valueStart = text.indexOf("=", text.indexOf("@pp=", 0));
		lineEnd = text.indexOf("\r\n", valueStart);
		String ppValue = text.substring(valueStart + 1, lineEnd);
		valueStart = text.indexOf("=", text.indexOf("@logo=", 0));
		lineEnd = text.indexOf("\r\n", valueStart);
		String logoValue = text.substring(valueStart + 1, lineEnd);
		valueStart = text.indexOf("=", text.indexOf("@url=", 0));
		lineEnd = text.indexOf("\r\n", valueStart);
		updateUrl = text.substring(valueStart + 1, lineEnd);
		hasUrl = true;
		// An empty @url value turns hasUrl off.
		if(updateUrl == null || updateUrl.equals("")) {
			hasUrl = false;
		}

		Shop.ppText = ppValue;
		prices = null;
		Vector lines = new Vector();
		separator = 0;
		start = 0;
		// An empty @logo value leaves imageNames as a zero-length array.
		if(logoValue != null && !logoValue.equals("")) {
			while((separator = logoValue.indexOf("&&", start)) != -1) {
				String line = logoValue.substring(start, separator);
				start = separator + 2;
				lines.addElement(line);
			}

			lines.addElement(logoValue.substring(start, logoValue.length()));
		}

		imageNames = new String[lines.size()];
		lines.copyInto(imageNames);
		lines.removeAllElements();
		lines = null;
		// The @about search starts from the @url value, and its value keeps any line breaks.
		valueStart = text.indexOf("=", text.indexOf("@about", valueStart));
		aboutText = text.substring(valueStart + 1, text.length());
		parseExitUrls();
	}

	void parseExitUrls() {
		String text = readText("/exiturl.txt");
		int start = 0;
		int valueStart = text.indexOf("=", text.indexOf("@count=", start));
		int lineEnd = text.indexOf("\r\n", valueStart);
		String countText = text.substring(valueStart + 1, lineEnd);
		int count = Integer.parseInt(countText);
		promoEnabled = false;
		if(count > 0) {
			promoEnabled = true;
		}

		MenuScreen.imagePathList = new String[count];
		MenuScreen.urlList = new String[count];
		MenuScreen.descriptionList = new String[count];

		for(int i = 0; i < count; ++i) {
			valueStart = text.indexOf("=", text.indexOf("@img=", valueStart));
			lineEnd = text.indexOf("\r\n", valueStart);
			MenuScreen.imagePathList[i] = text.substring(valueStart + 1, lineEnd);
			valueStart = text.indexOf("=", text.indexOf("@url=", valueStart));
			lineEnd = text.indexOf("\r\n", valueStart);
			MenuScreen.urlList[i] = text.substring(valueStart + 1, lineEnd);
			valueStart = text.indexOf("=", text.indexOf("@intro=", valueStart));
			lineEnd = text.indexOf("\r\n", valueStart);
			MenuScreen.descriptionList[i] = text.substring(valueStart + 1, lineEnd);
		}

	}

	protected void paint(Graphics g) {
		g.setFont(font);
		if(screen != null) {
			screen.paint(g);
		}

	}

	/**
	 * A frame that takes longer than frameDelay gets no sleep; 40 ms gives about 25 frames a
	 * second. Once running is false, the app exits.
	 */
	public void run() {
		long time = 0L;
		int delay = frameDelay;

		while(running) {
			if(!paused) {
				time = System.currentTimeMillis();
				repaint();
				// Blocks until paint has run, so drawing never overlaps updateKeys or tick within
				// a frame.
				serviceRepaints();
				// Latching before tick lets the scene see this frame's presses and releases.
				updateKeys();
				tick();
				time = System.currentTimeMillis() - time;
				long sleepTime;
				// keep a fixed frame rate
				if(time < delay) {
					sleepTime = delay - time;

					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		exitApp();
	}

	void tick() {
		++tickCounter;
		if(tickCounter > 1000) {
			tickCounter = 0;
		}

		if(nextScreen != -1) {
			if(screen != null) {
				screen.exit();
				screen = null;
			}

			switch(nextScreen) {
				case 0:
					screen = GameScreen2.getInstance(this);
					break;
				case 1:
					screen = MenuScreen.getInstance(this);
			}

			// The new screen gets enter() and is then updated in the same tick.
			screen.enter();
			nextScreen = -1;
		}

		screen.update();
	}

	/**
	 * Pressed bits are set in heldKeys before released bits are cleared, so a key pressed and
	 * released within one frame still shows in pressedKeys but not in heldKeys.
	 */
	private synchronized void updateKeys() {
		pressedKeys = pressedBuffer;
		releasedKeys = releasedBuffer;
		heldKeys |= pressedBuffer;
		heldKeys &= ~releasedBuffer;
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	/**
	 * Leaves pressedKeys and releasedKeys from the current latch untouched.
	 */
	public void clearKeys() {
		heldKeys = 0;
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	protected synchronized void keyPressed(int code) {
		int mask = Util.keyMask(code);
		pressedBuffer |= mask;
	}

	protected synchronized void keyReleased(int code) {
		int mask = Util.keyMask(code);
		releasedBuffer |= mask;
	}

	public void exitApp() {
		try {
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}

	}

	public void showNotify() {
		paused = false;
		// If music was playing when the canvas was hidden, it is turned back on and the current
		// track loops again (loop count -1).
		if(wasHidden) {
			GameScreen2.musicPlaying = true;
			wasHidden = false;
		}

		if(GameScreen2.musicPlaying) {
			GameScreen2.config.playTrack(Config.currentTrack, -1);
		}

		if(screen != null) {
			screen.reset();
		}
	}

	public void hideNotify() {
		paused = true;
		// Stops music through track -1 and records it in wasHidden so showNotify can restart it.
		if(GameScreen2.musicPlaying) {
			wasHidden = true;
			GameScreen2.config.playTrack((byte)-1, 0);
		}

		if(screen != null) {
			screen.pause();
		}
	}

	public void resumeGameLoop() {
		// Only has effect before run's loop has seen running as false, since run calls exitApp
		// right after.
		running = true;
	}

	public void quit() {
		running = false;
	}
}
