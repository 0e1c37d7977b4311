import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode (in-process, so the game's
 * statics are reachable) and drives its canvas with key presses.
 */
public class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas start() throws Exception {
		// canvas stays set once started, so the emulator runs once per JVM and every later test
		// inherits its state.
		if (GameMidlet.canvas == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					// The screen size matches the 240 x 320 that screen() reads back.
					Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
				}
			});
			// A daemon thread, so the emulator does not keep the JVM alive after the tests.
			t.setDaemon(true);
			t.start();
			waitFor(new Condition() {
				public boolean holds() {
					// A set screen means the first screen is up, not just that the canvas exists.
					return GameMidlet.canvas != null && GameMidlet.canvas.screen != null;
				}
			}, 20000);
		}
		return GameMidlet.canvas;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			// An AssertionError makes a timeout count as a test failure.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Holds a key for about three frames, so the game latches it, then releases it. */
	static void press(int code) throws Exception {
		hold(code, 130);
	}

	static void hold(int code, long millis) throws Exception {
		GameMidlet.canvas.keyPressed(code);
		Thread.sleep(millis);
		GameMidlet.canvas.keyReleased(code);
		// The 90 ms after release lets the next press register as a new key-down.
		Thread.sleep(90);
	}

	/**
	 * From the splash to the main menu: the left soft key skips each logo, then answers "yes" to
	 * the music prompt.
	 */
	static MenuScreen toMainMenu() throws Exception {
		final GameCanvas canvas = start();
		// Each press skips one logo, and the last answers the music prompt. Six caps the loop.
		for (int i = 0; i < 6 && !(canvas.screen instanceof MenuScreen); i++) {
			press(SOFT_LEFT);
			Thread.sleep(100);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.screen instanceof MenuScreen;
			}
		}, 5000);
		return (MenuScreen) canvas.screen;
	}

	/** From the main menu: entry 0 "new game", skip the intro, wait until the map has loaded. */
	static GameScreen2 newGame() throws Exception {
		final GameCanvas canvas = start();
		if (!(canvas.screen instanceof MenuScreen)) {
			toMainMenu();
		}
		// Fire leaves the title, fire picks "new game", and the right soft key skips the intro.
		press(FIRE);
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor(new Condition() {
			public boolean holds() {
				return canvas.screen instanceof GameScreen2 && GameScreen2.gameState != 13 && GameScreen2.gameState != -1;
			}
		}, 20000);
		return GameScreen2.instance;
	}

	/** Pages through dialogs and popups with fire until the hero walks again (state 1). */
	static void untilWalking() throws Exception {
		// Sixty presses cap the loop. Paging goes on while a popup still shows in state 1.
		for (int i = 0; i < 60 && (GameScreen2.gameState != 1 || GameScreen2.instance.popupShowing); i++) {
			press(FIRE);
		}
		if (GameScreen2.gameState != 1) {
			throw new AssertionError("still in state " + GameScreen2.gameState);
		}
	}

	/**
	 * Waits for the game to paint about two frames (the headless display paints the canvas on
	 * every repaint, as a phone does) and returns a copy of what the screen shows.
	 */
	static javax.microedition.lcdui.Image frame() throws Exception {
		int[] rgb = screen();
		return javax.microedition.lcdui.Image.createRGBImage(rgb, 240, 320, false);
	}

	static int[] screen() throws Exception {
		// 100 ms lets about two frames paint.
		Thread.sleep(100);
		java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
				org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		return shown.getRGB(0, 0, 240, 320, null, 0, 240);
	}

	/** Writes what the screen shows to a PNG file, to look at what a player sees. */
	static void snapshot(String path) throws Exception {
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, 240, 320, screen(), 0, 240);
		javax.imageio.ImageIO.write(out, "png", new java.io.File(path));
	}
}
