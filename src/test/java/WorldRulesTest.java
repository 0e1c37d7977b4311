/*
 * Runs name-ordered JUnit checks against one GameScreen2 built once in load: the parsed data
 * tables, the scene loader's filtering by flags, collected things, rewards and task status, tile
 * and actor blocking, and script branches. Every test shares the static g and static tables such
 * as TaskConfig.tasks, GameScreen2.gold and Purchase.unlocked. Each test sets the task statuses it
 * needs and puts them back to 0 before returning, so the a_ to d_ order given by NAME_ASCENDING
 * stays meaningful. Script and actor lookups only see what the last enter call loaded.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the world's jobs, on a GameScreen2 of its own that is never shown (the emulator
 * only shows the splash): the data parsers, the scene-file loader, blocking and script branches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest {
	/**
	 * Shared by every test, so vectors, hero position and inventory carry over from one test to
	 * the next unless a test resets them.
	 */
	static GameScreen2 g;

	@BeforeClass
	public static void load() throws Exception {
		// Starts the harness first, because the constructor and later loaders take
		// GameMidlet.canvas.
		GameHarness.start();
		g = new GameScreen2(GameMidlet.canvas);
		GameScreen2.loadHints();
		MagicManager.loadMagics();
		TaskConfig.load();
		DialogTable.load();
		TileMap.parseMapValues(GameMidlet.canvas);
		BigMapLoader.loadBigMap();
		UnitDatabase.loadPatterns();
		UnitDatabase.loadUnits();
		ItemData.loadItemData();
		g.animationCache.load(GameMidlet.canvas);
		// Runs after all the static tables are loaded; a_ checks the hero position, direction and
		// stats read here.
		g.loadInitData();
	}

	/** Loads a map's tiles and scene file into g, as enterMap does. */
	static void enter(int map) {
		// Empties all five vectors first so the scene loader fills them from nothing, otherwise
		// b_'s counts would include the previous map's things.
		g.actors.removeAllElements();
		g.monsters.removeAllElements();
		g.markers.removeAllElements();
		g.effects.removeAllElements();
		g.scriptTable.removeAllElements();
		g.tileMap.load("/maps/" + map + ".map");
		g.sceneLoader.load(map);
	}

	/**
	 * Returns null when no loaded script has that id, which is how b_ tells left-out scripts
	 * apart.
	 */
	static Vector script(int id) {
		return g.findScriptById(id);
	}

	static ScriptNode node(int script, int i) {
		// Elements 0 to 3 of a script are its header (1 and 2 are strings, 3 an int array), so
		// node i sits at element 4 + i; node(10, 4) is element 8.
		return (ScriptNode) script(script).elementAt(4 + i);
	}

	@Test
	public void a_dataTablesParse() {
		assertEquals(3, GameScreen2.hintTexts.length);
		assertEquals("站着不动会慢慢恢复生命和法力", GameScreen2.hintTexts[2]);
		assertEquals(3, TaskConfig.tasks.length);
		assertEquals(2, TaskConfig.mainTaskCount);
		assertEquals("清除狼患", TaskConfig.tasks[1].title);
		assertEquals(1, TaskConfig.sideTaskCount);
		assertEquals("商人", DialogTable.entries[2].name);
		assertEquals("shangren", DialogTable.entries[2].headName);
		assertEquals(1, GameScreen2.currentMap);
		assertEquals(240, g.hero.posX);
		assertEquals(288, g.hero.posY);
		assertEquals(0, g.hero.getDirection());
		assertEquals(10, g.hero.startStrength);
		assertEquals(10, g.hero.hpPerAgility);
		LevelData field = BigMapLoader.stages[1];
		assertEquals("东郊野外", field.name);
		assertArrayEquals(new int[] {2}, field.values);
		// Packs four fields into one array so a single assert compares them in order.
		assertArrayEquals(new int[] {2, 56, 256, 3}, new int[] {field.id, field.count, field.stride, field.kind});
		assertArrayEquals(new int[] {1, 0}, BigMapLoader.sendTable[1]);
		g.tileMap.load("/maps/1.map");
		assertEquals(30, g.tileMap.columns);
		assertEquals(3, g.tileMap.layers.length);
		assertEquals(2, g.tileMap.layers[1][12][8]); // a wall of the chief's house
		assertTrue(g.tileMap.getTileAttribute(2) != 0);
		assertEquals(0, g.tileMap.getTileAttribute(1)); // grass
		assertTrue(g.tileMap.getTileAttribute(5) != 0); // water
	}

	@Test
	public void b_sceneFileFillsTheMapAndLeavesOutFlaggedCollectedAndOpenedThings() {
		// Marks task 0 taken and records flags, item 20 as collected and a reward on map 1, the
		// state that the scene file is filtered against.
		TaskConfig.tasks[0].status = 1;
		g.flagList.addElement(new int[] {1, 0, 4});
		g.flagList.addElement(new int[] {1, 2, 2});
		g.collected.addElement(new int[] {1, 20});
		g.rewards.addElement(new int[] {1, 1});
		enter(1);
		assertEquals("青石村", g.tipText);
		assertEquals(3, g.actors.size());
		Actor chief = g.findActor(1);
		assertArrayEquals(new int[] {240, 224, 1}, new int[] {chief.posX, chief.posY, chief.getDirection()});
		assertNull(g.findActor(4));
		assertEquals(1, g.markers.size());
		MapMarker gate = (MapMarker) g.markers.elementAt(0);
		assertArrayEquals(new int[] {456, 224, 24, 48, 4, 1}, new int[] {gate.x, gate.y, gate.width, gate.height, gate.kind, gate.scriptId});
		assertEquals(0, g.effects.size());
		assertNull("collected", script(20));
		assertNull("task 0 taken: no intro", script(1));
		assertNotNull(script(10));
		// The chief's talk trigger points at script 10, not 1, because script 1 was left out while
		// task 0 is taken.
		assertEquals("1", g.findScript(0, 1).elementAt(1)); // talk to the chief
		assertEquals("10", g.findScript(0, 1).elementAt(2)); // the first one whose task state fits
		ScriptNode camera = node(10, 4);
		assertArrayEquals(new int[] {8, 0, 4, 440, 248, 0}, new int[] {camera.opcode, camera.argA, camera.argB, camera.first, camera.second, camera.count});
		assertArrayEquals(new int[] {4, 200, 224, 3}, node(10, 9).grid[1]);
		assertArrayEquals(new String[] {"愿意", "再想想"}, node(13, 1).options);
		assertArrayEquals(new int[] {11, 12}, node(13, 1).optionValues);
		ScriptNode item = node(45, 0);
		assertArrayEquals(new int[] {13, 0, 46, 47, 1, 8}, new int[] {item.opcode, item.argA, item.first, item.second, item.count, item.itemKind});
		// With everything cleared and task 0 reset, the same map yields one more actor, one more
		// marker and one effect.
		g.flagList.removeAllElements();
		g.collected.removeAllElements();
		g.rewards.removeAllElements();
		TaskConfig.tasks[0].status = 0;
		enter(1);
		assertEquals(4, g.actors.size());
		assertEquals(2, g.markers.size());
		assertEquals(1, g.effects.size());
		assertTrue(node(1, 0).blackout);
		assertEquals("intro.png", node(1, 0).label);
		assertNotNull(script(20));
		assertNull(script(10));
		TaskConfig.tasks[1].status = 1;
		TaskConfig.tasks[2].status = 1;
		enter(2);
		assertEquals(3, g.monsters.size());
		Monster king = (Monster) g.monsters.elementAt(2);
		assertArrayEquals(new int[] {13, 1, 432, 400}, new int[] {king.id, king.typeIndex, king.posX, king.posY});
		assertArrayEquals(new int[] {8, 1, 3}, (int[]) g.findScript(2, 1).elementAt(3));
		assertArrayEquals(new int[] {0, 0, 2}, (int[]) g.findScript(2, 2).elementAt(3));
		TaskConfig.tasks[1].status = 0;
		TaskConfig.tasks[2].status = 0;
	}

	/** Places the hero's feet at (x, y) on map 1 and tries one step. */
	static int step(int x, int y, int dir) {
		g.hero.posX = x;
		g.hero.posY = y;
		return g.tryStep(g.hero, dir);
	}

	@Test
	public void c_wallsTheMapEdgeAndMonstersBlockButRoofsDoNot() throws Exception {
		enter(1);
		assertEquals(0, step(268, 204, 0));
		// Four pixels further up than the free step at y 204, the step reaches the house wall.
		assertEquals("the chief's house", 1, step(268, 200, 0));
		assertEquals("the pond", 1, step(64, 368, 1));
		assertEquals("the roof over row 7 is drawn over the hero", 0, step(240, 112, 1));
		assertEquals("the east gate", 0, step(464, 256, 3));
		// Map 1 has 30 columns (0 to 29), so column 30 lies outside it and still reports blocked,
		// as checked next.
		assertEquals("out of the map", 1, step(472, 256, 3));
		assertEquals(1, g.isBlockedTile(30, 10));
		assertEquals(0, step(100, 100, 7));
		assertEquals("diagonal into the house", 1, step(192, 200, 5));
		// The push direction depends on where the hero stands against the gap: x 188 gives 1, x
		// 300 gives -1, x 240 gives 0.
		step(188, 200, 0);
		assertEquals("slide left into the gap", 1, g.checkPushDirection(g.hero, 0));
		step(300, 200, 0);
		assertEquals("slide right into the gap", -1, g.checkPushDirection(g.hero, 0));
		step(240, 200, 0);
		assertEquals("nowhere to slide", 0, g.checkPushDirection(g.hero, 0));
		step(88, 316, 0);
		MapMarker tablet = (MapMarker) g.markers.elementAt(1);
		// The first setState argument sets the facing; only facing 0 overlaps the tablet here.
		g.hero.setState(2, 0, -1);
		assertFalse("the tablet wants the hero facing up", g.overlapsMarker(g.hero, tablet));
		g.hero.setState(0, 0, -1);
		assertTrue(g.overlapsMarker(g.hero, tablet));
		// The wolf stands 8 pixels above (100, 100), so the direction-0 step from there is now
		// blocked.
		Monster wolf = new Monster(g, 0, 11, 100, 92, 1);
		g.monsters.addElement(wolf);
		assertEquals("a monster", 1, step(100, 100, 0));
		Actor villager = g.findActor(4);
		g.hero.posX = villager.posX;
		g.hero.posY = villager.posY - 8;
		assertEquals("the hero stops a walking villager", 1, g.tryStep(villager, 0));
		// After being stopped, updateAi leaves the villager in row 0, column 1.
		villager.setState(0, 1, -1);
		villager.updateAi();
		assertTrue("it stops and turns back", villager.isInRow(0) && villager.getColumn() == 1);
		// Removes the wolf so later tests start without it.
		g.monsters.removeAllElements();
	}

	@Test
	public void d_scriptBranchesFollowItemsGoldPurchasesAndAutoTriggers() {
		TaskConfig.tasks[1].status = 1;
		enter(1);
		// An empty inventory sends branchByItem to node 45's second target, 47; holding item 8
		// switches it to the first, 46.
		g.hero.inventory.removeAllElements();
		g.currentNode = node(45, 0);
		g.branchByItem();
		assertEquals("no letter", "47", g.pendingScript.elementAt(2));
		g.giveItems(8, 0, 1, false);
		g.branchByItem();
		assertEquals("the letter", "46", g.pendingScript.elementAt(2));
		g.currentNode = node(22, 0);
		// 100 gold picks script 23 and 99 picks 24, so 100 is the lowest amount that takes the
		// first branch.
		GameScreen2.gold = 100;
		g.branchByGold();
		assertEquals("23", g.pendingScript.elementAt(2));
		GameScreen2.gold = 99;
		g.branchByGold();
		assertEquals("24", g.pendingScript.elementAt(2));
		g.currentNode = node(32, 0);
		g.branchByPurchase();
		assertEquals("story code 11 unpaid", "38", g.pendingScript.elementAt(2));
		Purchase.unlocked[11] = true;
		g.branchByPurchase();
		// Cleared right after the call so the unlock does not leak into later tests; the assert
		// reads the already chosen script.
		Purchase.unlocked[11] = false;
		assertEquals("37", g.pendingScript.elementAt(2));
		assertNull(g.findAutoScript());
		// A shown countdown holds back the auto script until numberValue reaches 0; then script 4
		// fires and showNumber is turned off.
		g.showNumber = true;
		g.numberValue = 5;
		assertNull("the countdown still runs", g.findAutoScript());
		g.numberValue = 0;
		assertEquals("4", g.findAutoScript().elementAt(2));
		assertFalse(g.showNumber);
		g.hero.hp = 0;
		g.hero.setState(0, 7, 1);
		// Puts the death animation on its last frame with one tick left, so findAutoScript sees
		// the death finished and returns script 3.
		g.hero.frame = g.animationCache.getFrame(0, 1).getFrameCount(28) - 1;
		g.hero.frameTimer = 1;
		assertEquals("the hero died", "3", g.findAutoScript().elementAt(2));
		g.hero.recover();
		g.hero.setState(0, 0, -1);
		TaskConfig.tasks[2].status = 1;
		enter(2);
		// With the second record's count at 1 nothing fires; raising it to 2 fires script 4.
		g.killRecords = new int[][] {{-1, 0}, {0, 1}};
		assertNull(g.findAutoScript());
		g.killRecords[1][1] = 2;
		assertEquals("two wolves", "4", g.findAutoScript().elementAt(2));
		g.giveItems(8, 1, 2, false);
		assertEquals("4", g.findAutoScript().elementAt(2));
		// Two fangs still give script 4; the third makes script 3 win over the kill trigger.
		g.giveItems(8, 1, 1, false);
		assertEquals("three fangs come before the kills", "3", g.findAutoScript().elementAt(2));
		TaskConfig.tasks[1].status = 0;
		TaskConfig.tasks[2].status = 0;
	}
}
