import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode (in-process, so the game's
 * statics are reachable) and drives its canvas with key presses.
 */
public class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas start() throws Exception {
		if (GameMidlet.resources == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
				}
			});
			t.setDaemon(true);
			t.start();
			waitFor(new Condition() {
				public boolean holds() {
					return GameMidlet.resources != null && GameMidlet.resources.screen != null;
				}
			}, 20000);
		}
		return GameMidlet.resources;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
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
		GameMidlet.resources.keyPressed(code);
		Thread.sleep(millis);
		GameMidlet.resources.keyReleased(code);
		Thread.sleep(90);
	}

	/**
	 * From the splash to the main menu: the left soft key skips each logo, then answers "yes" to
	 * the music prompt.
	 */
	static MenuScreen toMainMenu() throws Exception {
		final GameCanvas canvas = start();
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
}
