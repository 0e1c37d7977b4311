import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village merchant's shop and the smith's sell/repair view (script opcode 11, state 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopNpcTest extends MenuGame {

	/**
	 * Moves the hero below the NPC standing at x through a map-change script node, as the world
	 * map's teleport does, then talks to it and pages its dialog.
	 */
	static void talkTo(final int x) throws Exception {
		// Skips the move when the hero already stands at x.
		if (walking().hero.posX != x) {
			moveTo(x);
		}
		press(FIRE);
		// State 4 is the dialog. It is paged at most eight times.
		for (int i = 0; i < 8 && GameScreen2.gameState == 4; i++) {
			press(FIRE);
		}
	}

	static void moveTo(final int x) throws Exception {
		Vector script = new Vector();
		for (int i = 0; i < 4; i++) {
			script.addElement("0");
		}
		// The node is placed at y 240, just below the NPC row at y 224 from WorldJobsTest's map
		// notes.
		script.addElement(new ScriptNode(1, x, 240, 0, 0));
		GameScreen2.instance.pendingScript = script;
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen2.instance.hero.posX == x && GameScreen2.gameState == 1;
			}
		}, 10000);
		// Clears any popup or state left behind by the arrival.
		walking();
	}

	static boolean said(String s) {
		Vector popups = GameScreen2.instance.popupLines;
		for (int i = 0; i < popups.size(); i++) {
			if (text(popups.elementAt(i)).contains(s)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_merchantSellsAnItemOfAGroupForGoldAndRefusesWithoutEnough() throws Exception {
		Hero h = walking().hero;
		h.inventory.removeAllElements();
		GameScreen2.gold = 100;
		talkTo(136);
		assertEquals(8, GameScreen2.gameState); // 买东西, 打听消息, 离开
		press(FIRE);
		assertEquals(7, GameScreen2.gameState);
		GameHarness.snapshot("/tmp/shop_groups.png");
		press(FIRE); // the group 药品
		GameHarness.snapshot("/tmp/shop_items.png");
		press(FIRE); // 红药水
		GameHarness.snapshot("/tmp/shop_confirm.png");
		press(UP, FIRE); // "是"
		// 红药水 costs 150 / 6 = 25, so 100 - 25 = 75.
		assertEquals(75, GameScreen2.gold);
		assertEquals(1, h.inventory.size());
		assertEquals(0, h.getItemAt(0).slot);
		assertTrue(said("成功"));
		dismiss();

		// At 150 the 大红药水 is above the 75 held, so the gold and the bag stay the same.
		press(DOWN, DOWN, FIRE, UP, FIRE); // 大红药水 costs 150
		assertEquals(75, GameScreen2.gold);
		assertEquals(1, h.inventory.size());
		assertTrue(said("失败"));
		dismiss();

		// a group whose first item is hidden opens on its first shown one, 蓝药水 for 20
		ItemData.itemTypes[6].items[0].available = false;
		// Restored in finally because the item list is static and shared with every later test.
		try {
			press(BACK, FIRE, FIRE, UP, FIRE);
		} finally {
			ItemData.itemTypes[6].items[0].available = true;
		}
		assertTrue(h.hasItem(6, 1, 1));
		// 75 - 20 = 55.
		assertEquals(55, GameScreen2.gold);
		dismiss();
		press(BACK, BACK);
		assertEquals(1, GameScreen2.gameState);
	}

	@Test
	public void b_smithSellsAndRepairsButNotTaskItemsOrAnEmptyBag() throws Exception {
		Hero h = walking().hero;
		h.inventory.removeAllElements();
		talkTo(344);
		assertTrue(said("背包为空"));
		// An empty bag refuses with a popup and does not open state 7.
		assertNotEquals(7, GameScreen2.gameState);
		dismiss();

		int[][] items = { {6, 0}, {0, 0}, {1, 1}, {8, 1} }; // 红药水, 木剑, 皮甲, 狼牙
		for (int[] i : items) {
			StageData item = ItemData.createItemInstance(i[0], i[1]);
			// Each entry is set to one unit, or to 1 point of durability for equipment.
			item.frameCount = 1;
			h.addItem(item);
		}
		h.getItemAt(1).frameCount = 50;
		h.getItemAt(2).frameCount = 1;
		GameScreen2.gold = 1000;
		talkTo(344);
		assertEquals(7, GameScreen2.gameState);
		press(FIRE);
		press(FIRE); // "卖出"
		GameHarness.snapshot("/tmp/smith_sell.png");
		press(FIRE); // "是"
		// One 红药水 sells for 25 / 10 = 2 after integer division: 1000 + 2 = 1002.
		assertEquals(1002, GameScreen2.gold);
		assertEquals(3, h.inventory.size());

		press(FIRE);
		GameHarness.snapshot("/tmp/smith_popup.png");
		press(FIRE, FIRE); // "可修理", "是"
		// Repairing the 木剑 from 50 costs 100 and fills it back to 100.
		assertEquals(902, GameScreen2.gold);
		assertEquals(100, h.getItemAt(0).frameCount);

		press(FIRE);
		press(UP, FIRE, FIRE); // "全部修理", "是"
		// Repairing all the rest, which is the 皮甲, costs 902 - 782 = 120.
		assertEquals(782, GameScreen2.gold);
		assertEquals(ItemData.getItemDefOf(h.getItemAt(1)).maxDurability, h.getItemAt(1).frameCount);

		press(RIGHT, RIGHT, FIRE);
		press(FIRE); // "卖出" 狼牙
		assertTrue(said("任务物品不能卖出"));
		dismiss();
		assertEquals(3, h.inventory.size());
		assertEquals(782, GameScreen2.gold);
		press(BACK, BACK); // the item's popup stays open after the refusal
		assertEquals(1, GameScreen2.gameState);
	}
}
