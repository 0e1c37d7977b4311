import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS purchase prompt, the mall and the purchase codes (billing stand-in: unpaid unless a test pays). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowPurchaseTest {
	static GameScreen2 walking() throws Exception {
		// A running game is reused. A new one is started only when the canvas shows another
		// screen.
		if (!(GameHarness.start().screen instanceof GameScreen2)) {
			GameHarness.newGame();
		}
		dismiss();
		GameHarness.untilWalking();
		return GameScreen2.instance;
	}

	/** Closes popups left by an earlier step (a key on a popup only closes it). */
	static void dismiss() throws Exception {
		// Stops as soon as a purchase prompt is open (currentCode set), because fire would act on
		// the prompt instead of closing it. Twenty presses cap the loop.
		for (int i = 0; i < 20 && GameScreen2.instance.popupShowing && Purchase.currentCode == -1; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
	}

	/** Text of the popup on top, as painted (paint asks Purchase.nextMessage for the prompt). */
	static String popup() throws Exception {
		GameHarness.frame();
		StringBuffer sb = new StringBuffer();
		// The last element is the topmost popup.
		String[] lines = (String[]) GameScreen2.instance.popupLines.lastElement();
		for (int i = 0; i < lines.length; i++) {
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	@After
	public void unpaid() {
		// Every test starts unpaid, so a test that pays cannot carry that into the next one.
		SmsBilling.setPaid(false);
	}

	@Test
	public void a_mallListsProductsOfTtAndStartsPurchase() throws Exception {
		GameScreen2 g = walking();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		// The right soft key opens the mall, state 12.
		assertEquals(12, GameScreen2.gameState);
		assertEquals("双倍经验 4元", g.shopScreen.labels[0]);
		// Up from the first product wraps to the last.
		GameHarness.press(GameHarness.UP);
		assertEquals(ShopScreen.codes.length - 1, g.shopScreen.cursor);
		GameHarness.press(GameHarness.DOWN);
		// Down to index 0, then to 1: code 1, double gold.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, Purchase.currentCode);
		assertTrue(popup().startsWith("购买双倍金币，需4元，共2条"));
		// Declining closes the prompt but stays in the mall. dismiss clears the popup before the
		// right soft key leaves to state 1.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(-1, Purchase.currentCode);
		assertEquals(12, GameScreen2.gameState);
		dismiss();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(1, GameScreen2.gameState);
	}

	@Test
	public void b_purchaseCountsMessagesFailsUnpaidAndIsStored() throws Exception {
		GameScreen2 g = walking();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, Purchase.currentCode);
		// Code 0 takes two messages.
		assertEquals(2, Purchase.total);
		// Unpaid: "购买失败", nothing changes.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals("购买失败", popup());
		assertEquals(-1, Purchase.currentCode);
		assertFalse(Purchase.doubleExperience);
		dismiss();
		SmsBilling.setPaid(true);
		// The cursor is still on code 0, so fire opens its prompt again.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// One of two messages paid: the prompt asks for the second, nothing is applied yet.
		assertEquals(1, Purchase.count);
		assertTrue(popup().indexOf("第2条") > 0);
		assertFalse(Purchase.doubleExperience);
		// Leaving after a partial payment applies nothing; a new prompt starts from the first message.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(Purchase.doubleExperience);
		dismiss();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, Purchase.count);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// One left press per message of code 0.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(Purchase.doubleExperience);
		assertEquals(-1, Purchase.currentCode);
		assertEquals(0, Purchase.count);
		// Bought once: the mall only says so.
		dismiss();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, Purchase.currentCode);
		assertEquals("已开启", popup());
		dismiss();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		// Stored by Tutorial.show, read back by the start-up load.
		Purchase.unlocked[0] = false;
		Purchase.doubleExperience = false;
		new Tutorial((String) null, GameScreen2.canvas).start();
		assertTrue(Purchase.doubleExperience);
	}

	@Test
	public void c_stoneTabletWishBranchesOnStoryPurchase() throws Exception {
		GameScreen2 g = walking();
		wish(g);
		// op 46: story code 11 not bought -> op 45 opens its prompt.
		assertEquals(11, Purchase.currentCode);
		SmsBilling.setPaid(true);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(Purchase.check(11));
		dismiss();
		// Gems before the second wish. With code 11 bought, the wish adds one gem (kind 7).
		int gems = count(g.hero, 7, 7);
		wish(g);
		GameHarness.untilWalking();
		assertEquals(gems + 1, count(g.hero, 7, 7));
	}

	/** Faces the stone tablet of the village and picks "许愿" from its choices. */
	static void wish(GameScreen2 g) throws Exception {
		// The tile in front of the tablet. Holding up for 100 ms turns the hero to face it.
		g.hero.posX = 88;
		g.hero.posY = 336;
		GameHarness.hold(GameHarness.UP, 100);
		// Talk until the choice menu, state 8.
		for (int i = 0; i < 20 && GameScreen2.gameState != 8; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// Page on until a purchase prompt opens or the hero walks again.
		for (int i = 0; i < 10 && Purchase.currentCode == -1 && GameScreen2.gameState != 1; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
	}

	@Test
	public void d_paidCodesApplyTheirEffects() throws Exception {
		GameScreen2 g = walking();
		SmsBilling.setPaid(true);
		Hero h = g.hero;
		int gold = GameScreen2.gold, level = h.level, gear = count(h, 0, 5), gems = count(h, 7, 7), points = h.skillPoints;
		// With hp at 1, the heal of one of the codes shows as hp equal to maxHp.
		h.hp = 1;
		// Every code except 0, 7 and 11, which have their own tests.
		int[] codes = {1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13};
		for (int i = 0; i < codes.length; i++) {
			Purchase.start(codes[i]);
			// One left press per message of the code.
			for (int n = Purchase.total; n > 0; n--) {
				GameHarness.press(GameHarness.SOFT_LEFT);
			}
			assertEquals(-1, Purchase.currentCode);
			dismiss();
		}
		assertTrue(Purchase.doubleDrops && Purchase.doubleRate && Purchase.purchased);
		assertTrue(Purchase.check(12) && Purchase.check(13));
		assertEquals(gold + 3000, GameScreen2.gold);
		assertEquals(level + 3, h.level);
		assertEquals(h.maxHp, h.hp);
		// Skill points rise by 3 and 5 from two separate codes.
		assertEquals(points + 3 + 5, h.skillPoints);
		// 5: one random equipment (kind 0-5), 6: one random gem (kind 7)
		assertEquals(gear + 1, count(h, 0, 5));
		assertEquals(gems + 1, count(h, 7, 7));
	}

	/** Pieces of kinds from..to in the bag (stack sizes counted). */
	static int count(Hero h, int from, int to) {
		int n = 0;
		for (int i = 0; i < h.inventory.size(); i++) {
			StageData item = (StageData) h.inventory.elementAt(i);
			if (item.group >= from && item.group <= to) {
				// Kinds above 6 stack, with the stack size in frameCount. For example, a stack of
				// 9 gems counts 9, while each gear piece counts 1.
				n += item.group > 6 ? item.frameCount : 1;
			}
		}
		return n;
	}
}
