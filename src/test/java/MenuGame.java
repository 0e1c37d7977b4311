import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

/** Shared steps of the items-area tests: the running game, the menu's keys and fields. */
public abstract class MenuGame {
	/**
	 * OK is the left soft key, which opens the menu. BACK is the right soft key.
	 */
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

	static void press(int... keys) throws Exception {
		for (int k : keys) {
			GameHarness.press(k);
		}
	}

	/** A running game with the hero walking and no popup. */
	static GameScreen2 walking() throws Exception {
		// One game is kept across tests. A new one starts only if the screen is not already a
		// game.
		if (!(GameHarness.start().screen instanceof GameScreen2)) {
			GameHarness.newGame();
		}
		// Closes the menu (10) and the sell/repair screen (7). The limit of eight presses keeps it
		// from looping.
		for (int i = 0; i < 8 && (GameScreen2.gameState == 10 || GameScreen2.gameState == 7); i++) {
			press(BACK);
		}
		GameHarness.untilWalking();
		// Waits again after a pause, so a state that begins just after the first wait is also
		// waited out.
		Thread.sleep(300);
		GameHarness.untilWalking();
		return GameScreen2.instance;
	}

	/** Opens the menu and enters tab t (0 map, 1 bag, 2 status, 3 skills, 4 tasks, 5 system). */
	static void openTab(int t) throws Exception {
		walking();
		press(OK);
		assertEquals(10, GameScreen2.gameState);
		for (int i = 0; i < t; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Reads a private field of the open menu. bagScreen is null once the menu is closed.
	 */
	static Object menu(String field) throws Exception {
		java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(GameScreen2.instance.bagScreen);
	}

	/** Moves the menu's list cursor down to entry. */
	static void to(int entry) throws Exception {
		for (int i = 0; i < 8 && (Integer) menu("cursor") != entry; i++) {
			press(DOWN);
		}
	}

	/** Moves the list cursor down to entry and chooses it. */
	static void pick(int entry) throws Exception {
		to(entry);
		press(FIRE);
	}

	static String text(Object lines) {
		StringBuffer b = new StringBuffer();
		// lines must be a String[], or this cast throws.
		for (String s : (String[]) lines) {
			b.append(s);
		}
		return b.toString();
	}

	/** Pages through popups with the back key (the key only closes the popup). */
	static void dismiss() throws Exception {
		for (int i = 0; i < 10 && GameScreen2.instance.popupShowing; i++) {
			press(BACK);
		}
	}

	static int rgb(Image im, int x, int y) {
		int[] p = new int[1];
		im.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	static boolean shows(Image im, int colour) {
		// Scans the whole 240 x 320 screen and stops at the first pixel that matches.
		for (int y = 0; y < 320; y++) {
			for (int x = 0; x < 240; x++) {
				if (rgb(im, x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
