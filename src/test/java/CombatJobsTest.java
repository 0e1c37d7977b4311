/*
 * Drives whole combat features through the live game loop by pressing keys on the canvas and
 * polling game state until a condition holds or a timeout fails the test. The tests share one game
 * started once and run in name order; each first calls go to move the hero, refill it and rebuild
 * the map's monsters, and the @After puts back the regeneration amount, a real random source and
 * the hero's computed stats. held pins a monster with a long stun, rig fixes the random draws and
 * pixels compares rendered frames. The last test leaves the game for the main menu, so it must
 * stay last.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The combat jobs through the running game on the field (map 2: wolves 11 and 12 of type 0, the
 * wolf king 13 of type 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobsTest {
	static final int FIRE = GameHarness.FIRE;
	static GameScreen2 gs;
	static Hero hero;

	@BeforeClass
	public static void begin() throws Exception {
		gs = GameHarness.newGame();
		hero = gs.hero;
		GameHarness.untilWalking();
	}

	@After
	public void reset() {
		// Tests set these three to fixed values, so they are restored here for the next test in
		// the order.
		gs.regenAmount = 2;
		Collision.rnd = new Random();
		hero.recalculateStats();
	}

	static void until(String what, GameHarness.Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms; on timeout the failure message names the wait and the game state it
		// stopped in.
		while (!c.holds()) {
			assertTrue(what + " (state " + GameScreen2.gameState + ")", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Collision.random(n) then gives r % (n + 1). */
	static void rig(final int r) {
		// Every nextInt call returns the same value, so rig(0) makes every Collision.random result
		// 0.
		Collision.rnd = new Random() {
			public int nextInt() {
				return 2 * r;
			}
		};
	}

	/** Waits until no script runs and no popup shows, paging popups away. */
	static void settle() throws Exception {
		// Three rounds with pauses of 0, 150 and 300 ms, so a script or popup that starts just
		// after one check is waited out by the next.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(150 * i);
			GameHarness.untilWalking();
			until("no script", () -> GameScreen2.gameState == 1 && gs.currentNode == null && gs.pendingScript == null, 10000);
		}
	}

	/** Places the hero on a map by a script of the gate scripts' two nodes, fade (op 19) and map change (op 0); the map's monsters are made anew. */
	static void go(int map, int x, int y, int dir) throws Exception {
		settle();
		ScriptNode n = new ScriptNode(0, map, 0, x, y, 0);
		n.mode = dir;
		final Vector script = new Vector();
		// The four "0" entries come before the two nodes, as in the gate scripts.
		for (int i = 0; i < 4; i++) {
			script.addElement("0");
		}
		script.addElement(new ScriptNode(0, 19));
		script.addElement(n);
		gs.pendingScript = script;
		// The wait ends once the game has taken this script out of pendingScript, not when the map
		// has finished loading; the settle after it covers the rest.
		until("map change", () -> gs.pendingScript != script, 3000);
		settle();
		// Full HP and MP, no status and cleared counters give every test the same start.
		hero.hp = hero.maxHp;
		hero.mp = hero.maxMp;
		hero.statusType = -1;
		hero.resetCounters();
	}

	/** The monster stands stunned (its AI skips every tick) at (x, y). */
	static Monster held(int id, int x, int y) {
		Monster m = gs.findMonster(id);
		// Status 0 with a timer of 100000 keeps the stun for the whole test.
		m.statusType = 0;
		m.statusTimer = 100000;
		m.posX = x;
		m.posY = y;
		return m;
	}

	/** Waits until the hero and the effects of its cast are done. */
	static void castOver(boolean lasting) throws Exception {
		until("cast over", () -> !hero.attacking && hero.action < 4 && (lasting || gs.sortedEffects.isEmpty() && gs.battleEffects.isEmpty()), 15000);
	}

	/** Pixels of colour rgb in the rectangle, or with rgb -1 a checksum of it. */
	static int pixels(Image im, int x, int y, int w, int h, int rgb) {
		int[] px = new int[w * h];
		im.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			// For the checksum each pixel is weighted by its position, so the same pixels moved
			// elsewhere in the rectangle still change the sum.
			n += rgb == -1 ? px[i] * (i + 1) : (px[i] & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return n;
	}

	@Test
	public void a_meleeComboLungesHitsShowsNumbersAndWearsTheWeapon() throws Exception {
		// The hero stands 24 pixels to the left of the held wolf, with direction 3.
		go(2, 160, 144, 3);
		Monster wolf = held(11, 184, 144);
		// A huge HP keeps the wolf alive through the whole combo.
		wolf.hp = wolf.maxHp = 10000;
		// Monster.takeDamage spreads the damage by the hero's defence
		hero.defense = 0;
		hero.hitCount = 7;
		// A weapon wear of 10 lets the test see it drop to exactly 9.
		hero.equipped[0].frameCount = 10;
		int x0 = hero.posX;
		String rows = "", marquee = null;
		int shown = 0;
		GameMidlet.canvas.keyPressed(FIRE);
		// About 1.8 seconds of held fire: 45 samples 40 ms apart record each new animation row,
		// the largest damage number shown and the marquee at the moment the weapon wear first
		// reads 9.
		for (int i = 0; i < 45; i++, Thread.sleep(40)) {
			if (!rows.endsWith("" + hero.getRow())) {
				rows += hero.getRow();
			}
			shown = Math.max(shown, Math.abs(wolf.damageNumbers[0]));
			if (marquee == null && hero.equipped[0].frameCount == 9) {
				marquee = gs.marqueeText;
			}
		}
		GameMidlet.canvas.keyReleased(FIRE);
		// The combo must pass through rows 2, 3 and 4 in that order.
		assertTrue(rows, rows.contains("234"));
		assertTrue(hero.posX > x0);
		assertTrue(wolf.hp < 10000 && shown > 1);
		assertTrue("knocked back", wolf.posX > 184);
		assertEquals(9, hero.equipped[0].frameCount);
		assertTrue(marquee, marquee.endsWith("*9"));
		until("numbers gone", () -> wolf.damageNumbers[0] == -1 && wolf.damageNumbers[2] == -1, 2000);
	}

	@Test
	public void b_skillKeysSpendMpStartCooldownsAndHitWithTheirStatus() throws Exception {
		go(2, 160, 144, 3);
		// Slot 0 holds skill 12, slot 1 skill 4, slot 2 skill 7 and slot 3 skill 10.
		hero.skillSlots = new int[] {12, 4, 7, 10};
		// With no regeneration the MP spent on each key equals the skill's amount exactly.
		gs.regenAmount = 0;
		hero.defense = 0;
		rig(0);
		Monster wolf = held(11, 184, 144);
		wolf.hp = wolf.maxHp = 100000;
		// keys 3, 7, 9, 1 = slots 1, 2, 3, 0: ground slam (stun), poison mist, freeze (root, no damage), meteors
		int[] keys = {'3', '7', '9', '1'};
		int[] status = {0, 1, 2, -1};
		for (int k = 0; k < 4; k++) {
			// Each round clears the status left by the previous skill and puts the wolf back in
			// place.
			held(11, 184, 144).statusType = -1;
			// Key k sits on slot (k + 1) % 4: k = 0 presses '3' for slot 1, skill 4; k = 3 presses
			// '1' for slot 0, skill 12.
			int skill = hero.skillSlots[(k + 1) % 4];
			BattleEffect state = Hero.skillStates[skill];
			state.cooldown = 0;
			int hp = wolf.hp, mp = hero.mp;
			GameHarness.press(keys[k]);
			assertEquals(state.amount, mp - hero.mp);
			assertTrue(state.cooldown > 0 && state.cooldown <= MagicManager.getMagic(skill).cooldown);
			castOver(false);
			// Only skill 10 leaves the wolf's HP unchanged.
			assertEquals(skill == 10, wolf.hp == hp);
			assertEquals(status[k], wolf.statusType);
		}
		// the cooldown shades the icon of slot 1 (key 3)
		Hero.skillStates[4].cooldown = 30;
		Image shaded = GameHarness.frame();
		Hero.skillStates[4].cooldown = 0;
		// The 16 by 80 rectangle at (24, 240) must render differently while skill 4 has a
		// cooldown.
		assertNotEquals(pixels(shaded, 24, 240, 16, 80, -1), pixels(GameHarness.frame(), 24, 240, 16, 80, -1));
	}

	@Test
	public void c_eachSkillTypeDoesItsJob() throws Exception {
		go(2, 160, 144, 3);
		hero.defense = 0;
		rig(0);
		Monster wolf = held(11, 184, 144);
		wolf.hp = wolf.maxHp = 100000;
		// Each skill goes through slot 0 and key '1' in turn, with its cooldown cleared first.
		for (int skill : new int[] {0, 1, 2, 3, 5, 6, 8, 9}) {
			Item magic = MagicManager.getMagic(skill);
			BattleEffect state = Hero.skillStates[skill];
			hero.skillSlots[0] = skill;
			state.cooldown = 0;
			held(11, 184, 144);
			hero.setState(3, 0, -1);
			// 1000 HP below the maximum leaves room to see a heal.
			hero.hp = hero.maxHp - 1000;
			int hp = wolf.hp, heroHp = hero.hp;
			GameHarness.press('1');
			// Types below 2 and skill 9 leave lasting effects, so for them only the hero's own
			// cast is awaited.
			castOver(magic.type < 2 || skill == 9);
			switch (magic.type) {
			case -2:
				assertEquals(state.power, hero.comboBonus);
				break;
			case 0:
				// A shield skill gives params[1] + params[2] * 2; the shield is then zeroed so its
				// effect ends.
				assertEquals(magic.params[1] + magic.params[2] * 2, hero.shield);
				hero.shield = 0;
				until("shield over", () -> hero.effectType == -1, 2000);
				break;
			case 1:
				assertEquals(magic.params[1] + magic.params[2] * 2, hero.attackBuff);
				// Setting every effect's timer to 1 lets the buff run out within the wait.
				for (int i = 0; i < gs.sortedEffects.size(); i++) {
					((BattleEffect) gs.sortedEffects.elementAt(i)).timer = 1;
				}
				until("buff over", () -> hero.effectType == -1 && hero.attackBuff == 0, 2000);
				break;
			case 3:
				assertTrue(hero.hp >= heroHp + state.power);
				break;
			default:
				assertTrue("skill " + skill, wolf.hp < hp);
			}
		}
	}

	@Test
	public void d_quickSlotsUsePotions() throws Exception {
		go(2, 40, 144, 3);
		hero.hp = 100;
		hero.mp = 10;
		GameHarness.press('*');
		// The '*' quick slot takes HP from 100 to about 700; the range allows the 2 points of
		// regeneration the @After sets.
		assertTrue(hero.hp >= 700 && hero.hp <= 702);
		GameHarness.press('#');
		assertTrue(hero.mp >= 330 && hero.mp <= 331);
		// One potion of the stack is used: 24 remain, not 25.
		assertTrue(hero.hasItem(6, 2, 24) && !hero.hasItem(6, 2, 25));
	}

	@Test
	public void e_monstersWanderNoticeChaseBiteGoHomeAndCast() throws Exception {
		go(2, 208, 320, 0);
		// The other wolf and the king are held far away, so only wolf 11, spawned at (208, 144),
		// reacts.
		held(12, 440, 40);
		held(13, 460, 80);
		// the shield takes the bites, so no hurt pose stops the hero walking away
		hero.shield = 100000;
		final Monster wolf = gs.findMonster(11);
		until("wanders", () -> wolf.posX != 208 || wolf.posY != 144, 5000);
		// aiState is 0 while wandering and 1 once the wolf has noticed the hero.
		assertEquals(0, wolf.aiState);
		GameMidlet.canvas.keyPressed(GameHarness.UP);
		until("notices", () -> wolf.aiState == 1, 5000);
		GameMidlet.canvas.keyReleased(GameHarness.UP);
		until("bites", () -> wolf.getRow() == 2, 5000);
		wolf.hp = 100;
		// Walking down for 2.5 seconds takes the hero out of the wolf's range, so it goes home and
		// heals to full HP.
		GameHarness.hold(GameHarness.DOWN, 2500);
		until("home and healed", () -> wolf.aiState == 0 && wolf.hp == wolf.maxHp, 12000);
		// the walk home ends short of the spawn point: one path point, or where no route is found
		assertTrue(wolf.posX + "," + wolf.posY, Math.abs(wolf.posX - 208) <= 64 && Math.abs(wolf.posY - 144) <= 64);
		// Next to the king at (400, 400) its cast shows as an effect with side -1.
		go(2, 400, 400, 3);
		hero.shield = 100000;
		until("the king casts", () -> {
			for (Object e : gs.sortedEffects.toArray()) {
				if (((BattleEffect) e).side == -1) {
					return true;
				}
			}
			return false;
		}, 5000);
	}

	@Test
	public void f_monstersHurtPoisonAndStunTheHero() throws Exception {
		go(2, 160, 144, 3);
		Monster wolf = gs.findMonster(11);
		wolf.posX = 184;
		wolf.posY = 144;
		hero.evasion = 0;
		// With hitCounter at 6 the next bite is the 7th hit, which wears one armour piece by one.
		hero.hitCounter = 6;
		int wear = 0;
		for (int i = 1; i < 6; i++) {
			wear += hero.equipped[i].frameCount;
		}
		rig(0);
		int hp = hero.hp;
		until("bitten", () -> hero.hp < hp && hero.isInRow(6), 5000);
		assertTrue(hero.damageNumbers[0] != -1);
		until("poisoned", () -> hero.statusType == 1, 5000);
		held(11, 184, 144);
		for (int i = 1; i < 6; i++) {
			wear -= hero.equipped[i].frameCount;
		}
		assertTrue(wear >= 1);
		// Each poison bite shows a damage number of 7.
		until("poison bites", () -> hero.damageNumbers[0] == 7, 3000);
		// A timer of 3 lets the poison end within a second.
		hero.statusTimer = 3;
		until("poison over", () -> hero.statusType == -1, 1000);
		hero.shield = 5000;
		// The wolf's stun is cleared so it bites again, this time into the shield.
		wolf.statusType = -1;
		int before = hero.hp;
		until("shield hit", () -> hero.shield < 5000, 5000);
		// The shield took the bite, so HP did not fall.
		assertTrue(hero.hp >= before);
		held(11, 184, 144);
		// A stun of 40: fire and left do nothing, so the hero stays on row 0 at the same x; once
		// it ends, fire starts an attack row.
		hero.statusType = 0;
		hero.statusTimer = 40;
		int x = hero.posX;
		GameHarness.press(FIRE);
		GameHarness.hold(GameHarness.LEFT, 300);
		assertTrue(hero.getRow() == 0 && hero.posX == x);
		until("stun over", () -> hero.statusType == -1, 3000);
		GameHarness.press(FIRE);
		assertTrue(hero.getRow() >= 2);
	}

	@Test
	public void g_killsGiveExperienceLevelUpFadeAndCountForScripts() throws Exception {
		// Task 1 is taken, so op 33 starts counting type 0 kills at 0.
		TaskConfig.tasks[1].status = 1;
		go(2, 160, 144, 3);
		// op 33 counts the kills of type 0, as the chief's script does when task 1 is taken
		gs.currentNode = new ScriptNode(0, 33);
		until("kills counted", () -> gs.currentNode == null && gs.killRecords[0][0] == 0, 2000);
		hero.level = 1;
		hero.experience = 0;
		// The threshold for level 1, which CombatRulesTest shows is 120.
		hero.nextLevelExp = hero.expForLevel(1);
		int pool = hero.maxAttributePoints, points = hero.skillPoints;
		hero.defense = 0;
		rig(0);
		Monster wolf = held(11, 184, 144);
		wolf.hp = 1;
		GameHarness.press(FIRE);
		until("dead", () -> wolf.hp == 0, 2000);
		assertTrue(hero.recentExp[0] > 0);
		assertEquals(2, hero.level);
		assertTrue(hero.maxAttributePoints == pool + 5 && hero.skillPoints == points + 1);
		// -99 marks the level-up animation, which goes back to -1 once played.
		assertEquals(-99, hero.effectType);
		until("up animation played", () -> hero.effectType == -1, 3000);
		until("faded out", () -> !wolf.active, 3000);
		// killRecords[0][1] counts the kills of type 0.
		assertEquals(1, gs.killRecords[0][1]);
		until("respawned", () -> wolf.hp == wolf.maxHp && wolf.visible, 6000);
		// A respawned wolf stands on its spawn point again.
		assertTrue(wolf.posX == 208 && wolf.posY == 144);
		// The second kill lets the kill script finish task 1, giving it status -1.
		held(12, 184, 144).hp = 1;
		GameHarness.press(FIRE);
		until("task 1 done by the kill script", () -> TaskConfig.tasks[1].status == -1, 6000);
	}

	@Test
	public void h_dropsFlyToTheHeroWithTheQuestDropOfOp30() throws Exception {
		go(2, 160, 144, 3);
		// Op 30 with the row {0, 8, 1, 100}, the same flag row CombatRulesTest uses, adds the
		// quest drop of item 8 level 1.
		gs.currentNode = new ScriptNode(new int[][] {{0, 8, 1, 100}}, 30);
		until("op 30", () -> gs.currentNode == null, 2000);
		hero.defense = 0;
		rig(0);
		int gold = GameScreen2.gold;
		Monster wolf = held(11, 184, 144);
		wolf.hp = 1;
		GameHarness.press(FIRE);
		until("dropped", () -> !wolf.active, 5000);
		// The drops fly to the hero: the gold plus items 8/1, 7/0 and 6/0, since with every draw 0
		// each chance row drops.
		until("collected", () -> GameScreen2.gold == gold + 3 && hero.hasItem(8, 1, 1) && hero.hasItem(7, 0, 1) && hero.hasItem(6, 0, 1), 5000);
	}

	@Test
	public void i_standingStillRegeneratesHpAndMp() throws Exception {
		// The hero stands still on map 1 at (240, 288).
		go(1, 240, 288, 1);
		hero.hp -= 100;
		hero.mp -= 100;
		int hp = hero.hp, mp = hero.mp;
		until("regenerated", () -> hero.hp > hp && hero.mp > mp, 6000);
	}

	@Test
	public void j_hudShowsBarsTargetPanelAndMonsterBars() throws Exception {
		go(2, 160, 144, 3);
		// The other two monsters are held far from the hero.
		held(12, 400, 440);
		held(13, 440, 440);
		Monster wolf = held(11, 184, 144);
		hero.target = null;
		hero.defense = 0;
		hero.hp = hero.maxHp / 2;
		Image before = GameHarness.frame();
		GameHarness.press(FIRE);
		until("hit", () -> hero.target == wolf, 2000);
		// HP is refilled before the second frame so the hero's bar differs from the half bar in
		// the first.
		hero.hp = hero.maxHp;
		Image after = GameHarness.frame();
		// the monster HP bar is filled in 0x0FF000 in proportion to its hp
		assertEquals(pixels(before, 0, 0, 240, 320, 0x0FF000) * wolf.hp / wolf.maxHp, pixels(after, 0, 0, 240, 320, 0x0FF000), 3);
		// the target panel (name, hp, level) and the hero's HP bar
		assertNotEquals(pixels(before, 100, 0, 100, 28, -1), pixels(after, 100, 0, 100, 28, -1));
		assertNotEquals(pixels(before, 51, 5, 44, 6, -1), pixels(after, 51, 5, 44, 6, -1));
	}

	@Test
	public void k_deathRunsTheDeathScript() throws Exception {
		go(2, 160, 144, 3);
		Monster wolf = gs.findMonster(11);
		wolf.posX = 184;
		wolf.posY = 144;
		hero.evasion = 0;
		hero.hp = 1;
		// Every random draw is 50, and with 1 HP one bite that lands kills the hero.
		rig(50);
		until("died", () -> hero.isInRow(7), 5000);
		// Map 2's death script carries the hero to map 1 at (240, 288) with full HP.
		until("carried home", () -> GameScreen2.currentMap == 1, 15000);
		settle();
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(!hero.pending && hero.posX == 240 && hero.posY == 288);
	}

	@Test
	public void l_deathWithoutScriptOpensTheRevivePromptUnpaidGoesToTheMenu() throws Exception {
		go(2, 160, 144, 3);
		// Removing the script findScript(2, 0) returns leaves the death without a script, so the
		// revive prompt, purchase code 8, opens.
		gs.scriptTable.removeElement(gs.findScript(2, 0));
		Monster wolf = gs.findMonster(11);
		wolf.posX = 184;
		wolf.posY = 144;
		hero.evasion = 0;
		hero.hp = 1;
		until("revive prompt", () -> Purchase.currentCode == 8 && gs.popupShowing, 8000);
		// The left soft key declines the purchase and the game goes back to the menu, which is why
		// this test runs last.
		GameHarness.press(GameHarness.SOFT_LEFT);
		until("main menu", () -> GameMidlet.canvas.screen instanceof MenuScreen, 3000);
	}
}
