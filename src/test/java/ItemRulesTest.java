/*
 * Checks the item, attribute, price, durability, socketing and set-bonus rules by calling Hero,
 * ItemData and EquipRepairScreen directly, with no key presses beyond opening the menu. Every test
 * gets its hero through hero(), so all of them share one running game, and they run in name order.
 * Tests that change the worn equipment put the saved pieces back and call recalculateStats() at
 * the end, so later tests start from the same kit. roll() swaps Collision.rnd for a fixed dice,
 * and the socketing test restores the saved Random in a finally block.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under the bag, shop and status jobs, on the hero of a running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemRulesTest extends MenuGame {

	/** The hero of a running game, with the menu open on its map list so no world frame runs meanwhile. */
	static Hero hero() throws Exception {
		Hero h = walking().hero;
		// Opening the menu and asserting state 10 keeps world frames from changing the hero while
		// the test reads and edits its fields.
		press(OK);
		assertEquals(10, GameScreen2.gameState);
		return h;
	}

	static int[] stats(Hero h) {
		// The set-bonus test adds ItemData.getItemStat(item, s) into index s, so this order is
		// taken as the stat numbering 0 to 6.
		return new int[] {h.maxHp, h.maxMp, h.attack, h.defense, h.magicPower, h.magicResist, h.evasion};
	}

	/** Makes Collision.random(100) answer r. */
	static void roll(final int r) {
		Collision.rnd = new Random() {
			// Overrides only nextInt() and returns 2*r on every call, for example 178 for
			// roll(89); callers must restore the saved Random afterwards.
			public int nextInt() {
				return 2 * r;
			}
		};
	}

	@Test
	public void aNewGameShowsTheStatsOfAFullRecalculation() throws Exception {
		Hero h = hero();
		int[] shown = stats(h);
		// Recalculating must reproduce the shown array exactly, so the values set up by a new game
		// equal a full recalculation.
		h.recalculateStats();
		assertArrayEquals(shown, stats(h));
	}

	@Test
	public void attributePointsPreviewCommitAndRevert() throws Exception {
		Hero h = hero();
		h.levelUp();
		int strength = h.baseStrength, stamina = h.baseStamina, pool = h.attributePoints, mp = h.maxMp;
		// Two adds and one removal leave a net pending +1 on strength, taken from the pool.
		h.addAttribute(0, 1);
		h.addAttribute(0, 1);
		h.addAttribute(0, -1);
		assertEquals(strength + 1, h.baseStrength);
		assertEquals(pool - 1, h.attributePoints);
		h.commitBonuses();
		// After commitBonuses() a removal cannot go below the committed value, so strength and the
		// pool stay unchanged.
		h.addAttribute(0, -1); // committed points stay
		assertEquals(strength + 1, h.baseStrength);
		assertEquals(pool - 1, h.attributePoints);
		// Asks for two more points than the original pool; only pool - 1 remain, so stamina rises
		// by exactly pool - 1 and the pool stops at 0.
		for (int i = 0; i < pool + 2; i++) {
			h.addAttribute(3, 1); // no more than the pool
		}
		assertEquals(0, h.attributePoints);
		assertEquals(stamina + pool - 1, h.baseStamina);
		assertTrue(h.maxMp > mp);
		// Revert drops only the uncommitted stamina points, so the committed strength point still
		// counts against the pool.
		h.revertBonuses();
		assertEquals(stamina, h.baseStamina);
		assertEquals(mp, h.maxMp);
		assertEquals(pool - 1, h.attributePoints);
		assertFalse(h.hasPendingBonuses());
	}

	@Test
	public void equipmentNeedsTheHeroLevel() throws Exception {
		Hero h = hero();
		StageData kit = h.equipped[0];
		StageData iron = ItemData.createItemInstance(0, 1); // level 3
		h.inventory.removeAllElements();
		h.inventory.addElement(iron);
		// At level 2 the level-3 item is refused and stays in the bag; one more levelUp() lets the
		// same call succeed.
		while (h.level < 2) {
			h.levelUp();
		}
		assertFalse(h.equipItem(iron, 6));
		assertSame(kit, h.equipped[0]);
		assertSame(iron, h.getItemAt(0));
		h.levelUp();
		assertTrue(h.equipItem(iron, 6));
		assertSame(iron, h.equipped[0]);
		// Puts the starting weapon back and recalculates so later tests see the original stats.
		h.equipped[0] = kit;
		h.recalculateStats();
	}

	@Test
	public void pricesComeFromTheAttributesUnlessGiven() throws Exception {
		hero();
		for (int t = 0; t < 6; t++) {
			for (ItemDef d : ItemData.itemTypes[t].items) {
				// For groups 0 to 5 the price is att[2] through att[6] summed, times
				// ItemData.unitPrice.
				assertEquals(d.name, (d.att[2] + d.att[3] + d.att[4] + d.att[5] + d.att[6]) * ItemData.unitPrice, d.price);
			}
		}
		// Potion prices derive from their effect: 150 / 6 = 25 and 80 / 4 = 20.
		assertEquals(150 / 6, ItemData.getItemDef(6, 0).price); // 红药水: hp / 6
		assertEquals(80 / 4, ItemData.getItemDef(6, 1).price); // 蓝药水: mp / 4
		assertEquals(150, ItemData.getItemDef(6, 2).price); // 大红药水: its @price
	}

	@Test
	public void sellPriceIsATenthAtFullDurabilityAndAnyDamageCostsTheFullPriceToRepair() throws Exception {
		Hero h = hero();
		h.inventory.removeAllElements();
		StageData whole = ItemData.createItemInstance(0, 2), worn = ItemData.createItemInstance(0, 2);
		// One lost durability point is enough to make the item worn.
		worn.frameCount--;
		StageData potions = ItemData.createItemInstance(6, 2);
		potions.frameCount = 5;
		h.inventory.addElement(whole);
		h.inventory.addElement(worn);
		h.inventory.addElement(potions);
		EquipRepairScreen smith = new EquipRepairScreen(GameScreen2.instance, -1);
		// An undamaged 380-gold item sells for 38 and costs nothing to repair; the worn copy sells
		// for 0 and costs the full 380.
		assertEquals(380 / 10, smith.sellPrice(0));
		assertEquals(0, smith.repairCost(0));
		assertEquals(0, smith.sellPrice(1));
		assertEquals(380, smith.repairCost(1));
		assertEquals(150 / 10, smith.sellPrice(2)); // one unit of the stack
	}

	@Test
	public void socketingSucceedsBelow90ThenBelow75PlusTheLuckWhichAnyTryUsesUp() throws Exception {
		Hero h = hero();
		StageData sword = ItemData.createItemInstance(0, 3); // 2 sockets
		StageData ruby = ItemData.createItemInstance(7, 6);
		Random dice = Collision.rnd;
		try {
			// With no luck the threshold is 90: a roll of 90 fails and 89 succeeds, filling the
			// first socket with group 7, slot 6.
			GameScreen2.socketLuck = 0;
			roll(90);
			assertFalse(h.socketGem(sword, ruby));
			roll(89);
			assertTrue(h.socketGem(sword, ruby));
			assertArrayEquals(new int[] {7, 6, 1}, sword.entries[0]);
			// The charm raises luck to 10, so the threshold becomes 75 + 10 = 85: roll 85 fails
			// and the failed try still resets luck to 0.
			h.useItem(ItemData.createItemInstance(6, 6)); // 幸运符: luck 10
			assertEquals(10, GameScreen2.socketLuck);
			roll(85);
			assertFalse(h.socketGem(sword, ruby));
			assertEquals(0, GameScreen2.socketLuck);
			GameScreen2.socketLuck = 10;
			// With luck 10 again, roll 84 succeeds and fills the second of the two sockets.
			roll(84);
			assertTrue(h.socketGem(sword, ruby));
			assertFalse(h.hasFreeGemSlot(sword));
			// Even the lowest roll fails once no socket is free.
			roll(0);
			assertFalse(h.socketGem(sword, ruby));
		} finally {
			Collision.rnd = dice;
		}
		// Stat 2 of the sword now adds the gem's att[2] once per filled socket, here twice.
		assertEquals(ItemData.getItemDef(0, 3).att[2] + 2 * ItemData.getItemDef(7, 6).att[2], ItemData.getItemStat(sword, 2));
	}

	@Test
	public void statsSumTheBaseTheEquipmentWithGemsAndTheSetBonus() throws Exception {
		Hero h = hero();
		StageData[] kit = h.equipped.clone(); // a grade-10 set, every piece with gems
		h.inventory.removeAllElements();
		// Moving all six pieces into the bag and recalculating gives the bare base stats to sum
		// from.
		for (int i = 0; i < 6; i++) {
			h.inventory.addElement(kit[i]);
			h.equipped[i] = null;
		}
		h.recalculateStats();
		int[] sum = stats(h);
		for (int i = 0; i < 6; i++) {
			// Each equip takes the bag's first item, so the six saved pieces go on in order.
			assertTrue(h.equipItem(h.getItemAt(0), 6));
			for (int s = 0; s < 7; s++) {
				sum[s] += ItemData.getItemStat(kit[i], s);
			}
		}
		// The complete grade-10 set adds 5 * (10 - 5) = 25 to evasion, index 6.
		sum[6] += 5 * (10 - 5);
		assertArrayEquals("the set", sum, stats(h));
		assertEquals(5, h.setBonusLevel);

		h.inventory.addElement(ItemData.createItemInstance(0, 0));
		h.equipItem(h.getItemAt(0), 6); // another weapon: the set stays
		int[] shownNow = stats(h);
		h.recalculateStats();
		assertArrayEquals("a new weapon", stats(h), shownNow);
		h.inventory.addElement(ItemData.createItemInstance(5, 0));
		h.equipItem(h.getItemAt(1), 7); // an amulet of grade 0 breaks the set
		// A grade-0 amulet breaks the set, and the shown stats must still match a full
		// recalculation.
		assertEquals(-1, h.setBonusLevel);
		shownNow = stats(h);
		h.recalculateStats();
		assertArrayEquals("a broken set", stats(h), shownNow);
		// Restores the original six pieces for the tests that follow.
		System.arraycopy(kit, 0, h.equipped, 0, 6);
		h.recalculateStats();
	}
}
