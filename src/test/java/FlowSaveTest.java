/*
 * Tests saving and loading through the shared emulated game. record flattens every saved value
 * into one string, so a round trip is checked by plain string equality. a_ changes many fields,
 * saves into slot 1, goes back to the main menu, loads slot 1 and compares. It also checks that
 * slot labels are read back at the next start. b_ picks a slot that must still be empty and
 * expects a fresh game with its intro. c_ shows that saving from the in-game menu prompts for
 * purchase 7 and writes slot 0 only after that code is paid. The tests run in name order because
 * the slot contents and the statics carry over between them.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving into the three record store slots, the main menu's load list, and saving in play behind purchase 7. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowSaveTest {
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField only searches the object's own class, so inherited fields cannot be
		// read this way. setAccessible is needed to reach private fields.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static GameScreen2 walking() throws Exception {
		return FlowPurchaseTest.walking();
	}

	/** From the game back to the main menu, title skipped, load list (entry 1) open. */
	static String[] loadList() throws Exception {
		// Waits up to five seconds for the menu after exitToMenu.
		GameScreen2.instance.exitToMenu();
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameMidlet.canvas.screen instanceof MenuScreen;
			}
		}, 5000);
		// Fire skips the title, down moves to entry 1, and fire opens the list. The list's
		// textLines are the three slot labels.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		return (String[]) field(GameMidlet.canvas.screen, "textLines");
	}

	static GameScreen2 loaded() throws Exception {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Uses the same readiness test as GameHarness.newGame: a GameScreen2 whose state
				// is neither 13 nor -1, with up to 20 seconds allowed for the map to load.
				return GameMidlet.canvas.screen instanceof GameScreen2 && GameScreen2.gameState != 13 && GameScreen2.gameState != -1;
			}
		}, 20000);
		return GameScreen2.instance;
	}

	/** Everything a save keeps, as text. */
	static String record(GameScreen2 g) {
		Hero h = g.hero;
		// Stats are recalculated first, so both sides of a comparison hold freshly derived values
		// rather than stale ones.
		h.recalculateStats();
		MoveEffects m = g.moveEffects;
		// The order here is arbitrary but must stay the same for both calls. A value the save
		// gains is only compared once it is added here.
		int[] values = {GameScreen2.currentMap, h.posX, h.posY, h.getDirection(), GameScreen2.gold, h.level, h.experience,
				h.baseStrength, h.baseAgility, h.baseIntellect, h.baseStamina, h.attributePoints, h.maxAttributePoints, h.attributePointBonus, h.skillPoints,
				h.skillPointBonus, h.mainTaskId, h.maxHp, h.maxMp, h.attack, h.defense, h.magicPower, h.magicResist, m.passiveMaxHp,
				m.passiveMaxMp, m.passiveAttack, m.passiveDefense, m.passiveMagicPower, m.passiveMagicResist, m.passiveEvasion, g.regenAmount};
		StringBuffer sb = new StringBuffer(Arrays.toString(values));
		sb.append(Arrays.toString(h.sideTasks)).append(Arrays.toString(h.skillSlots)).append(Arrays.deepToString(h.quickSlots));
		for (int i = 0; i < h.equipped.length; i++) {
			item(sb, h.equipped[i]);
		}
		for (int i = 0; i < h.inventory.size(); i++) {
			item(sb, (StageData) h.inventory.elementAt(i));
		}
		for (int i = 0; i < Hero.skillStates.length; i++) {
			// A missing skill state is written as "-", so the skill that a_ nulls is distinguished
			// from any level.
			sb.append(Hero.skillStates[i] == null ? "-" : "" + Hero.skillStates[i].level);
		}
		for (int i = 0; i < TaskConfig.tasks.length; i++) {
			sb.append(" task").append(TaskConfig.tasks[i].status).append(TaskConfig.tasks[i].finished);
		}
		Vector[] rows = {g.collected, g.flagList, g.flagStates, g.rewards};
		for (int i = 0; i < rows.length; i++) {
			// deepToString on toArray prints the contents of each int array. A plain toString
			// would print only array identities, and no two loads would ever match.
			sb.append(Arrays.deepToString(rows[i].toArray()));
		}
		sb.append(Arrays.deepToString(g.killRecords)).append(Arrays.deepToString(BigMapLoader.sendTable));
		return sb.toString();
	}

	static void item(StringBuffer sb, StageData item) {
		// Both equipment and bag entries go through this method. A null piece is written as " -",
		// matching the equipment slot that a_ empties.
		sb.append(item == null ? " -" : " " + item.group + "/" + item.slot + "/" + item.frameCount + Arrays.deepToString(item.entries));
	}

	@After
	public void unpaid() {
		// Resets billing so a test that pays does not leave later tests paid.
		SmsBilling.setPaid(false);
	}

	@Test
	public void a_saveAndLoadFromMenuRestoreTheGame() throws Exception {
		GameScreen2 g = walking();
		Hero h = g.hero;
		GameScreen2.currentMap = 2;
		h.posX = 60;
		h.posY = 256;
		h.setState(3, 0, -1);
		GameScreen2.gold = 4321;
		h.levelUp();
		h.levelUp();
		h.experience = 57;
		h.baseStrength += 3;
		h.attributePointBonus = 2;
		h.skillPointBonus = 1;
		h.mainTaskId = 1;
		h.sideTasks[0] = 1;
		h.skillSlots = new int[] {4, -1, 7, 12};
		h.quickSlots[0] = new int[] {-1, -1};
		h.quickSlots[1] = new int[] {6, 2};
		// Every change below moves a value away from its new-game state, so a field that is not
		// saved or not loaded makes the two records differ.
		h.equipped[5] = null;
		StageData sword = new StageData(0, 3);
		sword.entries[0] = new int[] {7, 2, 1};
		h.inventory.addElement(sword);
		StageData gems = new StageData(7, 5);
		// A gem stack of nine checks that stack sizes survive the save.
		gems.frameCount = 9;
		h.inventory.addElement(gems);
		Hero.skillStates[4].level = 5;
		Hero.skillStates[2] = null;
		g.moveEffects.passiveMaxHp = 3;
		g.regenAmount = 2;
		TaskConfig.tasks[0].status = -1;
		TaskConfig.tasks[0].finished = true;
		TaskConfig.tasks[1].status = 5;
		TaskConfig.tasks[2].status = 1;
		g.collected.addElement(new int[] {2, 1});
		g.flagList.addElement(new int[] {2, 2, 5});
		g.flagStates.addElement(new int[] {0, 8, 1, 100});
		g.rewards.addElement(new int[] {2, 7});
		g.killRecords = new int[][] {{0, 1}, {1, 1}};
		BigMapLoader.sendTable[1][1] = 1;
		// Moves the start back 125 s, so the label reads "02:05" (2 min 5 s). The regex tolerates
		// up to four more seconds passing before the save.
		g.startTime -= 125000;
		String saved = record(g);
		new Tutorial(g, GameScreen2.canvas).saveSlot(1);
		String label = GameScreen2.canvas.saveNames[1];
		assertTrue(label, label.matches("02:0[5-9]"));

		String[] slots = loadList();
		// Slots 0 and 2 must still be empty, which b_ and c_ depend on.
		assertEquals(Arrays.asList(new String[] {"空", label, "空"}), Arrays.asList(slots));
		// One down moves from slot 0 to slot 1.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		g = loaded();
		assertEquals(saved, record(g));
		// The loaded game must keep its play time: at least the 125 s added, with under 15 s of
		// test run on top.
		long seconds = (System.currentTimeMillis() - g.startTime) / 1000;
		assertTrue("" + seconds, seconds >= 125 && seconds < 140);

		// The labels come back at the next start of the program.
		GameScreen2.canvas.saveNames = new String[] {"空", "空", "空"};
		// A start with a null argument reads the labels from the record store again, bringing back
		// slot 1 and keeping slot 2 empty.
		new Tutorial((String) null, GameScreen2.canvas).start();
		assertEquals(label, GameScreen2.canvas.saveNames[1]);
		assertEquals("空", GameScreen2.canvas.saveNames[2]);
	}

	@Test
	public void b_emptySlotStartsNewGameWithIntro() throws Exception {
		walking();
		assertEquals("空", loadList()[2]);
		// Up wraps from slot 0 to the empty slot 2.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, field(GameMidlet.canvas.screen, "introMode"));
		// Soft right skips the intro. The values checked below are those of a new game.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameScreen2 g = loaded();
		assertEquals(1, GameScreen2.currentMap);
		assertEquals(240, g.hero.posX);
		assertEquals(288, g.hero.posY);
		assertEquals(2000, GameScreen2.gold);
	}

	@Test
	public void c_saveInPlayNeedsPurchase7() throws Exception {
		walking();
		GameHarness.press(GameHarness.SOFT_LEFT);
		// Game menu, last tab (system), "保存游戏", slot 0
		for (int i = 0; i < 5; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// Saving prompts for code 7 instead of writing the slot.
		assertEquals(7, Purchase.currentCode);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// While unpaid, the first message fails and slot 0 stays empty.
		assertEquals("空", GameScreen2.canvas.saveNames[0]);
		FlowPurchaseTest.dismiss();
		SmsBilling.setPaid(true);
		GameHarness.press(GameHarness.FIRE);
		// Two soft-left presses pay both messages of the prompt.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(Purchase.check(7));
		// Paying only unlocks saving. The slot stays empty until the save is chosen again.
		assertEquals("空", GameScreen2.canvas.saveNames[0]);
		FlowPurchaseTest.dismiss();
		GameHarness.press(GameHarness.FIRE);
		// Slot labels are play times formatted mm:ss.
		assertTrue(GameScreen2.canvas.saveNames[0].matches("\\d\\d:\\d\\d"));
	}
}
