import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag, status and skill tabs of the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuBagTest extends MenuGame {

	/** A bag holding exactly these items (group, slot pairs), one unit each. */
	static Hero bag(int... items) throws Exception {
		// Every item is one unit. Tests that need stacks set frameCount themselves.
		Hero h = walking().hero;
		h.inventory.removeAllElements();
		for (int i = 0; i < items.length; i += 2) {
			h.inventory.addElement(ItemData.createItemInstance(items[i], items[i + 1]));
		}
		return h;
	}

	/** Moves the bag cursor to cell c (0-5 equipment, 6.. bag). */
	static void cell(int c) throws Exception {
		// At most 20 presses, so a cursor that cannot reach c fails the assert below instead of
		// looping.
		for (int i = 0; i < 20 && (Integer) menu("listCursor") != c; i++) {
			press((Integer) menu("listCursor") < c ? RIGHT : LEFT);
		}
		assertEquals(c, menu("listCursor"));
	}

	/** Frames until the skill tree has eased to its place (moves wait for that). */
	static void settle() throws Exception {
		// At most 40 frames of easing. The wait stops once dragOffset equals dragStart.
		for (int i = 0; i < 40 && !java.util.Arrays.equals((int[]) menu("dragOffset"), (int[]) menu("dragStart")); i++) {
			GameHarness.frame();
		}
	}

	@Test
	public void a_bagDescribesUsesAndSetsQuickKeys() throws Exception {
		Hero h = bag(6, 2, 6, 5);
		// For a potion, frameCount is the stack size.
		h.getItemAt(0).frameCount = 25;
		openTab(1);
		assertTrue(text(GameScreen2.instance.scrollLines).contains("大红药水"));
		GameHarness.snapshot("/tmp/menu_bag.png");
		// The potion heals 600: 100 + 600 = 700. One unit leaves the stack, 25 to 24.
		h.hp = 100;
		press(FIRE, FIRE); // "使用"
		assertEquals(700, h.hp);
		assertEquals(24, h.getItemAt(0).frameCount);
		press(FIRE, DOWN, FIRE); // "快捷键"
		press(DOWN, FIRE); // "#键"
		// A quick slot holds the item's group and slot, not its bag index.
		assertArrayEquals(new int[] {6, 2}, h.quickSlots[1]);
	}

	@Test
	public void b_bagEquipsWithinTheLevelLimitAndUnequips() throws Exception {
		Hero h = bag(6, 2, 0, 1, 0, 0); // potion, 铁剑 (level 3), 木剑 (level 1)
		StageData old = h.equipped[0];
		openTab(1);
		// Cell 7 is bag index 1, the 铁剑.
		cell(7);
		press(FIRE, FIRE); // "装备" 铁剑 at level 1
		assertTrue(GameScreen2.instance.popupShowing); // "未达到此装备等级"
		dismiss();
		assertSame(old, h.equipped[0]);
		// The refusal leaves the cursor where it was.
		assertEquals(7, menu("listCursor"));
		cell(8);
		press(FIRE, FIRE); // "装备" 木剑
		assertEquals(0, h.equipped[0].slot);
		// The replaced weapon takes the bag index the 木剑 left, index 2.
		assertSame(old, h.getItemAt(2));
		cell(0);
		press(FIRE, FIRE); // "卸下"
		assertNull(h.equipped[0]);
		// An unequipped item is appended at the end of the bag.
		assertEquals(0, h.getItemAt(3).slot);
		h.equipped[0] = old;
		h.recalculateStats();
	}

	@Test
	public void c_bagSocketsAGemWithALuckCharmAndSorts() throws Exception {
		Hero h = bag(0, 3, 7, 6, 6, 6); // 青锋剑 (2 sockets), 碎红宝石, 幸运符
		StageData sword = h.getItemAt(0);
		// One socketing costs 1000 gold, so 1500 allows exactly one: 1500 - 1000 = 500.
		GameScreen2.gold = 1500;
		Random dice = Collision.rnd;
		Collision.rnd = new Random() {
			public int nextInt() {
				return 2 * 95; // roll 95: fails at 90%, succeeds with the charm's +10
			}
		};
		try {
			openTab(1);
			// After the charm is used the ruby moves up to index 1, cell 7.
			cell(8);
			press(FIRE, FIRE); // "使用" 幸运符
			assertEquals(10, GameScreen2.socketLuck);
			cell(6);
			press(FIRE, DOWN, FIRE); // "镶嵌"
			dismiss(); // "确定镶嵌宝石"
			cell(7);
			press(FIRE);
			dismiss();
		} finally {
			Collision.rnd = dice;
		}
		assertArrayEquals(new int[] {7, 6, 1}, sword.entries[0]);
		assertEquals(500, GameScreen2.gold);
		// The charm and the ruby are both used up, and the sword alone is left.
		assertEquals(1, h.inventory.size());
		assertEquals(0, GameScreen2.socketLuck);

		press(FIRE, DOWN, FIRE); // "镶嵌" again: 500 gold is not enough
		dismiss(); // "需要1000金币"
		assertEquals(0, sword.entries[1][2]);

		h.addItem(ItemData.createItemInstance(7, 0));
		h.addItem(ItemData.createItemInstance(6, 0));
		// Sorting puts the groups in order after the sword's group 0: 6 before 7.
		press(FIRE, UP, FIRE); // "物品整理"
		assertEquals(6, h.getItemAt(1).group);
		assertEquals(7, h.getItemAt(2).group);
	}

	@Test
	public void d_statusAssignsPointsWithPreviewAndCommitsOrReverts() throws Exception {
		Hero h = walking().hero;
		h.levelUp(); // 5 attribute points
		int strength = h.baseStrength, agility = h.baseAgility, points = h.attributePoints, attack = h.attack;
		openTab(2);
		// The first attribute row takes the point. The attack shown already includes it before the
		// commit.
		press(RIGHT);
		assertEquals(strength + 1, h.baseStrength);
		assertTrue(h.attack > attack);
		assertEquals(points - 1, h.attributePoints);
		GameHarness.snapshot("/tmp/menu_status.png");
		press(FIRE, UP, FIRE); // confirm "是"
		assertFalse(h.hasPendingBonuses());
		// After the commit the remaining pool becomes the new maximum.
		assertEquals(points - 1, h.maxAttributePoints);
		assertEquals(strength + 1, h.baseStrength);

		to(1);
		press(RIGHT, RIGHT);
		assertEquals(agility + 2, h.baseAgility);
		press(BACK, FIRE); // back asks first; "否" reverts
		assertEquals(agility, h.baseAgility);
		assertEquals(points - 1, h.attributePoints);
		press(BACK);
		assertEquals(-1, menu("mode"));
	}

	@Test
	public void e_skillsLearnUpgradeSetKeyDescribeAndBuyPointsBehindPurchase10() throws Exception {
		GameScreen2 game = walking();
		Hero h = game.hero;
		// skillStates is static, so this change carries over to any game in the same run.
		Hero.skillStates[0] = null; // 火球术 not learned yet
		// Two points: one to learn the skill and one to upgrade it.
		h.skillPoints = 2;
		openTab(3);
		settle();
		GameHarness.snapshot("/tmp/menu_skills.png");
		press(FIRE, FIRE); // "修炼"
		assertEquals(1, Hero.skillStates[0].level);
		assertEquals(1, h.skillPoints);
		dismiss();
		press(FIRE, FIRE); // "升级"
		assertEquals(2, Hero.skillStates[0].level);
		assertEquals(0, h.skillPoints);
		dismiss();
		press(FIRE, DOWN, FIRE); // "快捷键"
		press(DOWN, DOWN, FIRE); // key 7
		// Key 7 is the third quick-skill entry, index 2.
		assertEquals(0, h.skillSlots[2]);
		press(FIRE, DOWN, DOWN, FIRE); // "详细介绍"
		assertTrue(text(game.scrollLines).contains("火球"));
		press(FIRE, UP, FIRE); // "购买点数"
		assertEquals(10, Purchase.currentCode);
		// Billing stays unpaid, so confirming the message buys nothing and the points stay at 0.
		press(OK);
		assertEquals(-1, Purchase.currentCode);
		assertEquals(0, h.skillPoints);
		dismiss();

		// The tree ignores moves until it has eased into place, so settle() comes before each one.
		settle();
		press(DOWN); // the next rank: 烈焰波 needs 火球术
		assertEquals(3, menu("cursor"));
		settle();
		press(RIGHT);
		assertEquals(4, menu("cursor"));
		settle();
		press(UP);
		assertEquals(1, menu("cursor"));
	}
}
