/*
 * Drives the in-game menu through key presses only: the six tabs, the world map and minimap with
 * teleports, the task texts, and the system entries for saving, help, sound and quitting. Tests
 * run in name order on one running game, so each starts from walking() or openTab(). Teleports and
 * saving are gated by purchase codes 9 and 7: an unpaid attempt is first shown to change nothing,
 * then SmsBilling.setPaid(true) lets the purchase complete, and a finally block switches paid mode
 * off again. Screen pixels are read to check what the map views draw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (left soft key while walking, state 10): tabs, map, tasks, system. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTabsTest extends MenuGame {
	@Test
	public void a_opensMovesThroughTheSixTabsAndLeaves() throws Exception {
		walking();
		press(OK);
		assertEquals(10, GameScreen2.gameState);
		// Six DOWN presses run through tabs 0 to 5; the last one stays on tab 5 instead of
		// wrapping.
		for (int t = 0; t < 6; t++) {
			assertEquals(t, menu("tab"));
			GameHarness.snapshot("/tmp/menu_tab" + t + ".png");
			press(DOWN);
		}
		assertEquals(5, menu("tab"));
		press(UP);
		assertEquals(4, menu("tab"));
		press(BACK);
		// Back closes the menu at once, returning to state 1 and dropping the menu screen object.
		assertEquals(1, GameScreen2.gameState);
		assertNull(GameScreen2.instance.bagScreen);
	}

	@Test
	public void b_mapTabShowsWorldMapMiniMapAndTeleportsBehindPurchase9() throws Exception {
		openTab(0);
		press(FIRE);
		LevelData field = BigMapLoader.stages[1];
		Image im = GameHarness.frame();
		// The pixel at (0, 200) gives the plain ground colour, against which the stage markers and
		// the hero are told apart.
		int ground = rgb(im, 0, 200);
		assertNotEquals(ground, rgb(im, field.width, field.height));
		assertNotEquals(ground, rgb(im, BigMapLoader.stages[0].width, BigMapLoader.stages[0].height - 10)); // the hero
		int locked = rgb(im, field.width - 4, field.height);
		// Unlocking the field's teleport must change the colour drawn at its locked marker.
		BigMapLoader.sendTable[1][1] = 1; // what the reward script's opcode 26 sets
		press(DOWN);
		im = GameHarness.frame();
		assertNotEquals(locked, rgb(im, field.width - 4, field.height));
		GameHarness.snapshot("/tmp/menu_worldmap.png");

		press(FIRE);
		assertEquals(9, Purchase.currentCode);
		// Declining the purchase clears the code, buys nothing and leaves the hero on map 1 with
		// the menu still open.
		press(OK);
		assertEquals(-1, Purchase.currentCode);
		assertFalse(Purchase.purchased);
		dismiss();
		assertEquals(1, GameScreen2.currentMap);
		assertEquals(10, GameScreen2.gameState);

		// Goes back to the map tab's list and opens the minimap.
		press(BACK, DOWN, FIRE);
		im = GameHarness.frame();
		GameHarness.snapshot("/tmp/menu_minimap.png");
		assertTrue(shows(im, 0xFFFFFF)); // marker cells
		assertTrue(shows(im, 0x6495ED)); // open ground
		assertTrue(shows(im, 0xCAFF70) || shows(im, 0xCD0000)); // the blinking hero cell
		press(BACK, FIRE, DOWN);

		SmsBilling.setPaid(true);
		try {
			press(FIRE);
			// Presses OK until the code leaves 9, at most five times, since each press sends one
			// paid message.
			for (int i = 0; i < 5 && Purchase.currentCode == 9; i++) {
				press(OK); // one paid message each
			}
			assertTrue(Purchase.purchased);
		} finally {
			SmsBilling.setPaid(false);
		}
		dismiss();
		press(FIRE);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen2.currentMap == 2 && GameScreen2.gameState == 1;
			}
		}, 10000);
		// The teleport lands the hero on map 2 at x 56.
		assertEquals(56, GameScreen2.instance.hero.posX);

		// Opens the village teleport so the world map can send the hero back to map 1.
		BigMapLoader.sendTable[0][1] = 1;
		openTab(0);
		press(FIRE, UP, FIRE);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen2.currentMap == 1 && GameScreen2.gameState == 1;
			}
		}, 10000);
	}

	@Test
	public void c_tasksTabShowsMainTaskAndSideTaskTexts() throws Exception {
		GameScreen2 game = walking();
		// With no side task taken, choosing the side-task entry only shows a popup.
		game.hero.sideTasks[0] = 0;
		openTab(4);
		pick(1);
		assertTrue(game.popupShowing); // "无支线任务"
		dismiss();
		pick(0);
		GameHarness.snapshot("/tmp/menu_maintask.png");
		assertTrue(text(menu("taskTexts")).contains("村长"));

		game.hero.sideTasks[0] = 1; // side task 2 taken (script opcode 30)
		press(BACK);
		pick(1);
		assertEquals("收集狼牙", text(menu("taskTexts")));
		press(FIRE);
		assertTrue(text(menu("taskTexts")).contains("三颗狼牙"));
		// Four back presses step out of the text, the list and the menu to walking.
		press(BACK, BACK, BACK, BACK);
		assertEquals(1, GameScreen2.gameState);
	}

	@Test
	public void d_systemTabSavesBehindPurchase7HelpsSetsSoundAndQuits() throws Exception {
		// Saved before the attempt, so the unpaid save can be shown to leave slot 0 unchanged.
		String slot = GameScreen2.canvas.saveNames[0];
		openTab(5);
		pick(1);
		press(FIRE);
		assertEquals(7, Purchase.currentCode);
		press(OK);
		assertEquals(-1, Purchase.currentCode);
		assertEquals(slot, GameScreen2.canvas.saveNames[0]);
		dismiss();
		SmsBilling.setPaid(true);
		try {
			press(FIRE);
			for (int i = 0; i < 5 && Purchase.currentCode == 7; i++) {
				press(OK);
			}
		} finally {
			SmsBilling.setPaid(false);
		}
		dismiss();
		press(FIRE); // bought: slot 0 is saved
		assertNotEquals(slot, GameScreen2.canvas.saveNames[0]);

		press(BACK);
		pick(2);
		assertTrue(text(menu("taskTexts")).contains("左软键"));

		int volume = Config.volume;
		boolean music = GameScreen2.musicPlaying;
		press(BACK);
		pick(3);
		GameHarness.snapshot("/tmp/menu_sound.png");
		// The expected result is the volume 10 lower, floored at 0, and the music switched over.
		press(RIGHT, DOWN, LEFT, FIRE);
		assertEquals(Math.max(0, volume - 10), Config.volume);
		assertEquals(!music, GameScreen2.musicPlaying);
		pick(0); // "返回游戏"
		assertEquals(1, GameScreen2.gameState);

		openTab(5);
		pick(4);
		// Fire on the confirm's first entry keeps the game in the menu.
		press(FIRE); // "否"
		assertEquals(10, GameScreen2.gameState);
		pick(4);
		// Moving up to the other entry and firing leaves for the main menu.
		press(UP, FIRE); // "是"
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen2.canvas.screen instanceof MenuScreen;
			}
		}, 5000);
	}
}
