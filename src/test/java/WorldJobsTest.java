/*
 * Plays the story's jobs through one running game, each test continuing from where the previous
 * one left the hero, so they must run in name order. gs and hero are set by the first test and
 * again by the last, and seen collects what settle() observed so assertions can search for text.
 * Movement goes through canvas keyPressed/keyReleased held until the hero reaches a target, and
 * settle() pages dialogs and popups with fire until the game is calm or a choice or shop screen
 * waits. Background threads watch for game states too short for settle() to observe.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world's jobs in story order through one running game, with keys only: the village (map 1:
 * merchant 2 at (136,224), chief 1 at (240,224), smith 3 at (344,224), tablet below (80,288),
 * chest at (384,352), east gate) and the field (map 2: west gate, wolf den at x 320, wolves).
 * The test's only shortcuts: a shortened countdown and wolves killed by setting their hp to 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
	/**
	 * Raw key codes handed straight to the canvas and to GameHarness.press.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	static GameScreen2 gs;
	static Hero hero;
	/** What settle() saw: game states as <n>, dialog lines, popups and tips */
	static String seen = "";

	static void press(int... keys) throws Exception {
		for (int k : keys) {
			GameHarness.press(k);
		}
	}

	/**
	 * Turns a timeout into a message with the current state and the hero's position.
	 */
	static void until(String what, GameHarness.Condition c) throws Exception {
		try {
			GameHarness.waitFor(c, 20000);
		} catch (AssertionError e) {
			throw new AssertionError(what + ": state " + GameScreen2.gameState + " at " + hero.posX + "," + hero.posY);
		}
	}

	static String join(String[] lines) {
		StringBuffer b = new StringBuffer();
		// A null array joins to an empty string.
		for (int i = 0; lines != null && i < lines.length; i++) {
			b.append(lines[i]);
		}
		return b.toString();
	}

	/**
	 * Pages dialogs and popups with fire until the hero walks with no script running (returns 1)
	 * or a choice menu (8) or the sell/repair screen (7) waits.
	 */
	static int settle() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Returns only after five calm polls in a row, 40 ms apart: state 1, no pending script and
		// no current node.
		for (int calm = 0; calm < 5; ) {
			assertTrue("settles", System.currentTimeMillis() < end);
			int st = GameScreen2.gameState;
			seen += "<" + st + ">";
			// The game thread can change the message or popup lists between the check and the
			// read; a RuntimeException just polls again.
			try {
				seen += gs.messages.isEmpty() ? "" : gs.messages.elementAt(0);
				// State 4 is a dialog page; any popup or page resets calm, since fire may start
				// more script.
				if (gs.popupShowing || st == 4) {
					seen += gs.popupShowing ? join((String[]) gs.popupLines.elementAt(0)) : join(gs.pageLines);
					press(FIRE);
					calm = 0;
					continue;
				}
			} catch (RuntimeException raced) {
				continue;
			}
			// A choice menu or the sell/repair screen waits for keys, so it is returned at once.
			if (st == 7 || st == 8) {
				return st;
			}
			calm = st == 1 && gs.pendingScript == null && gs.currentNode == null ? calm + 1 : 0;
			Thread.sleep(40);
		}
		return 1;
	}

	static int pos(boolean alongX) {
		return alongX ? hero.posX : hero.posY;
	}

	/** Holds one arrow at a time until the hero's feet reach (x, y), x first. */
	static void walkTo(int x, int y) throws Exception {
		// Moves along x first, then y, with at most eight holds so an overshoot can be corrected
		// by the opposite key.
		for (int i = 0; i < 8 && (hero.posX != x || hero.posY != y); i++) {
			boolean alongX = hero.posX != x;
			int target = alongX ? x : y;
			boolean up = target > pos(alongX);
			int key = alongX ? (up ? RIGHT : LEFT) : (up ? DOWN : UP);
			GameMidlet.canvas.keyPressed(key);
			long end = System.currentTimeMillis() + 8000;
			// Holds until the target coordinate is reached or passed, or 8 s go by.
			while ((up ? pos(alongX) < target : pos(alongX) > target) && System.currentTimeMillis() < end) {
				Thread.sleep(1);
			}
			GameMidlet.canvas.keyReleased(key);
			// The pause lets the hero stop before the next axis is judged.
			Thread.sleep(120);
		}
		// Both coordinates are packed as x * 1000 + y, for example (240, 288) becomes 240288.
		assertEquals(x + "," + y, x * 1000 + y, hero.posX * 1000 + hero.posY);
	}

	/** Holds the key until the map changes, then waits until the game settles. */
	static void walkUntilMap(int key, final int map) throws Exception {
		GameMidlet.canvas.keyPressed(key);
		until("map " + map, () -> GameScreen2.currentMap == map);
		GameMidlet.canvas.keyReleased(key);
		settle();
	}

	/** Faces the NPC or marker the hero stands at, waits for its key hint and presses fire. */
	static int talk() throws Exception {
		until("a trigger waits for the key", () -> gs.waitingKey);
		// Clearing seen here keeps only this conversation's text.
		seen = "";
		press(FIRE);
		return settle();
	}

	static int status(int task) {
		return TaskConfig.tasks[task].status;
	}

	static int count(int kind, int id) {
		int n = 0;
		for (int i = 0; i < hero.inventory.size(); i++) {
			StageData s = hero.getItemAt(i);
			// Adds frameCount, so a stack counts its units.
			n += s.group == kind && s.slot == id ? s.frameCount : 0;
		}
		return n;
	}

	static boolean listed(Vector list, int... key) {
		return SceneLoader.listed(list, key);
	}

	@Test
	public void a_newGameShowsTheIntroFillsTheLoadingBarAndShowsTheMapTitle() throws Exception {
		GameHarness.toMainMenu();
		press(FIRE, FIRE);
		java.lang.reflect.Field intro = MenuScreen.class.getDeclaredField("introMode");
		intro.setAccessible(true);
		assertTrue((Boolean) intro.get(GameMidlet.canvas.screen));
		int[] shown = GameHarness.screen();
		boolean scrolls = false;
		for (int i = 0; i < 20 && !scrolls; i++) {
			// Up to 20 screen grabs; any change shows the intro scrolling.
			scrolls = !java.util.Arrays.equals(shown, GameHarness.screen());
		}
		assertTrue("the intro scrolls", scrolls);
		final StringBuffer bar = new StringBuffer();
		Thread watch = new Thread() {
			public void run() {
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && GameScreen2.gameState != 1; ) {
					GameScreen2 g = GameScreen2.instance;
					// Outside state 13 p is empty, and indexOf("") is 0, so nothing is appended;
					// each progress value is recorded once.
					String p = g == null || GameScreen2.gameState != 13 ? "" : "<" + g.loadProgress + ">";
					if (bar.indexOf(p) < 0) {
						bar.append(p);
					}
					Thread.yield();
				}
			}
		};
		watch.start();
		// Back skips the intro and starts loading the game.
		press(BACK);
		watch.join();
		assertTrue(bar.toString(), bar.indexOf("<20>") >= 0 && bar.indexOf("<100>") >= 0);
		gs = GameScreen2.instance;
		hero = gs.hero;
		seen = "";
		settle();
		assertTrue(seen, seen.contains("听说这里的村长正在找能帮忙的人"));
		assertTrue("the narration's map change loads with a hint", java.util.Arrays.asList(GameScreen2.hintTexts).contains(join(gs.loadingLines)));
		assertTrue("the map title", seen.contains("青石村"));
		assertEquals(1, GameScreen2.currentMap);
		// (240, 288) is the new game's start.
		assertEquals(240288, hero.posX * 1000 + hero.posY);
		assertEquals(2000, GameScreen2.gold);
		GameHarness.snapshot("/tmp/world_start.png");
	}

	@Test
	public void b_walkingScrollsIsBlockedByWallsSlidesAtCornersAndStopsOnRelease() throws Exception {
		walkTo(240, 256);
		int x = hero.posX;
		int cam = gs.camX;
		GameHarness.hold('6', 300);
		assertTrue(hero.posX > x);
		// Direction 3 is the one faced while walking right; the map change test expects it on
		// arriving from the west.
		assertEquals(3, hero.getDirection());
		assertEquals("the view follows the hero", hero.posX, gs.viewX);
		assertTrue(gs.camX > cam);
		x = hero.posX;
		Thread.sleep(200);
		assertEquals("stops on release", x, hero.posX);
		assertTrue(hero.isInRow(0));
		int y = hero.posY;
		// Holding two arrows together must move the hero diagonally.
		GameMidlet.canvas.keyPressed(DOWN);
		GameMidlet.canvas.keyPressed(LEFT);
		Thread.sleep(300);
		GameMidlet.canvas.keyReleased(DOWN);
		GameMidlet.canvas.keyReleased(LEFT);
		Thread.sleep(100);
		assertTrue("diagonal", hero.posX < x && hero.posY > y);
		walkTo(268, 256);
		GameHarness.hold(UP, 1000);
		assertEquals("the chief's house is a wall", 200, hero.posY);
		walkTo(188, 216);
		GameHarness.hold(UP, 800);
		assertEquals("slid off the house's corner into the gap", 184, hero.posX);
		assertTrue(hero.posY < 176);
	}

	@Test
	public void c_talkingShowsTheNameTypesThePagesAndTheEmote() throws Exception {
		walkTo(184, 256);
		walkTo(136, 244);
		until("a trigger waits for the key", () -> gs.waitingKey);
		press(FIRE);
		// Speak stage 3 is where the text is being typed.
		until("the dialog", () -> GameScreen2.gameState == 4 && gs.speakStage == 3);
		Actor merchant = gs.findActor(2);
		assertEquals("商人", gs.speakerName);
		assertEquals(3, merchant.emote);
		assertEquals(3, gs.pageLines.length);
		int typed = gs.charIndex;
		// The first line is still only partly typed, and more has appeared after 300 ms.
		assertTrue(typed < gs.pageLines[0].length() - 2);
		Thread.sleep(300);
		assertTrue("typed out", gs.charIndex > typed);
		GameHarness.snapshot("/tmp/world_talk.png");
		for (int i = 0; i < 6 && gs.pageStart == 0; i++) {
			press(FIRE);
		}
		assertEquals("paged on to the third line", 1, gs.pageStart);
		assertEquals(8, settle());
		assertEquals(-1, merchant.emote);
		// UP from the first entry wraps to the last, which is taken as leaving.
		press(UP, FIRE); // wraps to 离开
		assertEquals(1, settle());
		assertTrue(seen, seen.contains("欢迎再来"));
	}

	@Test
	public void d_choiceMenuPicksWithUpDownAndFireAndRunsThatScript() throws Exception {
		walkTo(136, 244);
		assertEquals(8, talk());
		assertArrayEquals(new String[] {"买东西", "打听消息", "离开"}, gs.menuLabels);
		press(UP);
		// From cursor 0, UP wraps to 2; two DOWN presses give 2 to 0 to 1.
		assertEquals(2, gs.menuCursor);
		press(DOWN, DOWN);
		assertEquals(1, gs.menuCursor);
		GameHarness.snapshot("/tmp/world_choice.png");
		int gold = GameScreen2.gold;
		press(FIRE);
		assertEquals(1, settle());
		assertEquals("the rumour costs 100", gold - 100, GameScreen2.gold);
		assertTrue(seen, seen.contains("狼王"));
	}

	@Test
	public void e_markersRunScriptsAndDoorsChangeTheMapWithTransitionAndHint() throws Exception {
		walkTo(400, 256);
		seen = "";
		// Cleared so the hint found afterwards must come from this map change.
		gs.loadingLines = null;
		walkUntilMap(RIGHT, 2);
		assertTrue(seen, seen.contains("<9>") && seen.contains("东郊野外"));
		assertTrue(java.util.Arrays.asList(GameScreen2.hintTexts).contains(join(gs.loadingLines)));
		// The field entrance is (56, 256); going back puts the hero at (424, 256), facing 2.
		assertEquals(56256, hero.posX * 1000 + hero.posY);
		assertEquals(3, hero.getDirection());
		walkUntilMap(LEFT, 1);
		assertEquals(424256, hero.posX * 1000 + hero.posY);
		assertEquals(2, hero.getDirection());
	}

	static int chests() {
		int n = 0;
		for (int i = 0; i < gs.effects.size(); i++) {
			// Effects of kind 0 are counted as chests.
			n += ((Effect) gs.effects.elementAt(i)).kind == 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void f_chestGivesItsItemOnceAndStaysOpenedAfterTheMapReloads() throws Exception {
		int potions = count(6, 0);
		assertEquals(1, chests());
		walkTo(384, 352);
		press(FIRE);
		assertEquals(potions + 1, count(6, 0));
		assertEquals(0, chests());
		// The reward entry (1, 1) marks the chest as taken, and it survives leaving and reloading
		// map 1.
		assertTrue(listed(gs.rewards, 1, 1));
		walkTo(400, 256);
		walkUntilMap(RIGHT, 2);
		walkUntilMap(LEFT, 1);
		assertEquals(0, chests());
		walkTo(384, 352);
		press(FIRE);
		assertEquals(potions + 1, count(6, 0));
	}

	/** Also the cutscene ops of the chief's script: camera, effect, path walking, emotes, an item. */
	@Test
	public void g_tasksAreAcceptedCompletedAndChangedAndScriptsFollowTheirState() throws Exception {
		assertEquals("taken in the intro", 1, status(0));
		assertEquals(0, hero.mainTaskId);
		walkTo(240, 244);
		assertEquals(8, talk());
		assertTrue(seen, seen.contains("完成主线任务 *拜见村长"));
		assertEquals(-1, status(0));
		assertTrue(TaskConfig.tasks[0].finished);
		assertEquals(-1, hero.mainTaskId);
		// States 5 and 6 seen during the script show the camera move and the path walking.
		assertTrue("camera and actors walking", seen.contains("<5>") && seen.contains("<6>"));
		assertEquals("the camera is back", hero.posX, gs.viewX);
		assertTrue("the chief walked to the right", gs.findActor(1).posX > 256);
		assertEquals("the chief's letter", 1, count(8, 0));
		press(FIRE); // 愿意
		assertEquals(1, settle());
		assertTrue(seen, seen.contains("得到主线任务 *清除狼患"));
		assertEquals(1, status(1));
		assertEquals(1, hero.mainTaskId);
		// Reloading the map puts the chief back at x 240.
		assertEquals("back after the reload", 240, gs.findActor(1).posX);
		talk();
		assertTrue("the chief's line for task 1 taken", seen.contains("小心它们的利爪"));
	}

	@Test
	public void h_itemBranchTakesTheLetterGivesGoldAndOpensTheSmithsScreen() throws Exception {
		int gold = GameScreen2.gold;
		walkTo(344, 256);
		walkTo(344, 244);
		// Handing over the letter gives 200 gold and opens the smith's screen.
		assertEquals(7, talk());
		assertEquals(0, count(8, 0));
		assertEquals(gold + 200, GameScreen2.gold);
		// Back up to four times until the sell/repair screen closes.
		for (int i = 0; i < 4 && GameScreen2.gameState == 7; i++) {
			press(BACK);
		}
		assertEquals("without the letter: the screen at once", 7, talk());
		assertTrue(seen, seen.contains("要卖东西"));
		for (int i = 0; i < 4 && GameScreen2.gameState == 7; i++) {
			press(BACK);
		}
	}

	@Test
	public void i_countdownShakeMapEffectWaitAndFlagsPlayInTheField() throws Exception {
		walkTo(400, 256);
		walkUntilMap(RIGHT, 2);
		assertTrue(gs.showNumber);
		int n = gs.numberValue;
		Thread.sleep(200);
		// A start below 3000 is the shortened countdown, and it falls within 200 ms.
		assertTrue("counts down", gs.numberValue < n && n < 3000);
		assertTrue(listed(gs.collected, 2, 1));
		GameMidlet.canvas.keyPressed(RIGHT);
		until("the den's dialog", () -> GameScreen2.gameState == 4);
		GameMidlet.canvas.keyReleased(RIGHT);
		assertEquals("shaking", 3, gs.shakeMode);
		assertEquals("the den's effect", 1, gs.extraTargets.size());
		assertEquals(1, settle());
		assertEquals(-1, gs.shakeMode);
		assertEquals(0, gs.extraTargets.size());
		// The den sets flag (2, 2, 5), which removes its marker, leaving one.
		assertTrue(listed(gs.flagList, 2, 2, 5));
		assertEquals("the den's marker is flagged away", 1, gs.markers.size());
		walkTo(hero.posX, 256);
		GameMidlet.canvas.keyPressed(LEFT);
		until("the gate's transition", () -> GameScreen2.gameState == 9);
		GameMidlet.canvas.keyReleased(LEFT);
		// Setting the counter to 2 makes it run out while the gate's transition plays.
		gs.numberValue = 2; // runs out while the gate's transition plays
		seen = "";
		settle();
		assertTrue(seen, seen.contains("时间到了"));
		assertEquals("cancelled", 0, status(1));
		assertFalse(gs.showNumber);
		// Cancelling the task also clears the field's collected and flag entries.
		assertFalse(listed(gs.collected, 2, 1) || listed(gs.flagList, 2, 2, 5));
	}

	@Test
	public void j_killCountCompletesTheTaskAndTheRewardWarpsAndGivesGoldPointsAndATeleport() throws Exception {
		// The cancelled task is taken again from the chief before the wolves are hunted.
		walkTo(240, 244);
		assertEquals(8, talk());
		press(FIRE);
		settle();
		walkTo(400, 256);
		walkUntilMap(RIGHT, 2);
		for (int i = 0; i < gs.monsters.size(); i++) {
			Monster m = (Monster) gs.monsters.elementAt(i);
			// Only monsters of type 0 are killed; the kill count then completes the task.
			m.hp = m.typeIndex == 0 ? 0 : m.hp;
		}
		until("two wolves counted", () -> status(1) == -1);
		settle();
		assertFalse(gs.showNumber);
		walkUntilMap(LEFT, 1);
		int gold = GameScreen2.gold;
		int points = hero.attributePoints;
		int skills = hero.skillPoints;
		walkTo(240, 244);
		// the warp (state 11) may last only two frames, too short for settle to see
		final AtomicBoolean warped = new AtomicBoolean(), done = new AtomicBoolean();
		// Polls on its own thread because state 11 can last only a couple of frames.
		Thread watch = new Thread(() -> {
			while (!done.get()) {
				if (GameScreen2.gameState == 11) {
					warped.set(true);
				}
				Thread.yield();
			}
		});
		watch.start();
		talk();
		done.set(true);
		watch.join();
		assertTrue("the warp", warped.get());
		assertTrue(seen, seen.contains("勇者大人太厉害了"));
		assertEquals(gold + 500, GameScreen2.gold);
		assertEquals(points + 3, hero.attributePoints);
		assertEquals(skills + 1, hero.skillPoints);
		// The reward opens the field teleport, the entry the map tab test sets by hand.
		assertEquals("field teleport open", 1, BigMapLoader.sendTable[1][1]);
		assertEquals(5, status(1));
	}

	@Test
	public void k_restartThenOp42LeavesForTheMenuAndANewGameStartsFresh() throws Exception {
		walkTo(120, 320);
		// Steps to the tablet below (80, 288) one axis at a time.
		walkTo(88, 320);
		walkTo(88, 316);
		talk();
		press(DOWN, DOWN, DOWN, FIRE, FIRE); // 重新开始, 确定
		settle();
		// Restarting resets level, gold and bag.
		assertEquals(1, hero.level);
		assertEquals(2000, GameScreen2.gold);
		assertEquals(0, hero.inventory.size());
		// A changed gold value shows that the next new game really resets it to 2000.
		GameScreen2.gold = 123;
		talk();
		press(UP, UP, FIRE, FIRE); // 回主菜单, 确定
		until("the main menu", () -> GameMidlet.canvas.screen instanceof MenuScreen);
		GameScreen2 old = gs;
		gs = GameHarness.newGame();
		hero = gs.hero;
		settle();
		assertNotSame(old, gs);
		assertEquals(2000, GameScreen2.gold);
		assertArrayEquals(new int[] {1, 0, 0}, new int[] {status(0), status(1), status(2)});
		// All four script lists start empty after a fresh new game.
		assertEquals(0, gs.collected.size() + gs.flagList.size() + gs.rewards.size() + gs.flagStates.size());
		assertArrayEquals(new int[] {-1, 0}, gs.killRecords[0]);
		assertEquals(0, BigMapLoader.sendTable[1][1]);
		assertEquals(2, hero.inventory.size());
		assertEquals(0, hero.attributePoints);
		// The chest is back, since the rewards list is empty again.
		assertEquals(1, chests());
		assertEquals(240288, hero.posX * 1000 + hero.posY);
	}
}
