/*
 * Checks the combat formulas by calling the hero's and monsters' methods directly and comparing
 * exact numbers. The game loop is paused after one new game, so only the test's own calls change
 * state, and monsters built by wolf stay out of the game's lists unless a test adds them. rig pins
 * every random draw so damage spreads, dodges, drops and gold come out to known values. The @After
 * restores a real random source, clears the three purchase flags, recomputes the hero and refills
 * its HP, and the tests run in name order on that one hero.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the combat jobs, on the new game's hero in the village with the game loop
 * paused: monsters made here are in no list of the game, and Collision.random is rigged.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest {
	static GameScreen2 gs;
	static Hero hero;

	@BeforeClass
	public static void begin() throws Exception {
		gs = GameHarness.newGame();
		hero = gs.hero;
		GameHarness.untilWalking();
		// Pausing stops the loop; the sleep lets a frame already running finish first.
		GameMidlet.canvas.paused = true;
		Thread.sleep(200);
	}

	@After
	public void reset() {
		Collision.rnd = new Random();
		Purchase.doubleExperience = Purchase.doubleDrops = Purchase.doubleRate = false;
		hero.recalculateStats();
		hero.hp = hero.maxHp;
	}

	/** Collision.random(n) then gives r % (n + 1). */
	static void rig(final int r) {
		Collision.rnd = new Random() {
			public int nextInt() {
				return 2 * r;
			}
		};
	}

	/** A wolf (type 0: defense 10, magic defense 5 at level 0) spawned dx pixels right of the hero. */
	static Monster wolf(int level, int dx) {
		return new Monster(gs, 0, 90, hero.posX + dx, hero.posY, level);
	}

	@Test
	public void a_monsterDamageSubtractsDefenceAddsCriticalSpreadsAndKills() {
		Monster m = wolf(1, 200);
		m.hp = 100000;
		hero.defense = 0;
		hero.evasion = 0;
		rig(0);
		// At level 1 the wolf's defence is 12, so 500 becomes 488; the hit also makes the wolf the
		// hero's target.
		assertEquals(500 - 12, m.takeDamage(500, true, 0));
		assertSame(m, hero.target);
		m.defenseBuff = 8;
		// A defence buff of 8 adds to it: 500 - 20.
		assertEquals(500 - 20, m.takeDamage(500, true, 0));
		// Magic damage uses magic defence, 6 at level 1.
		assertEquals(500 - 6, m.takeDamage(500, false, 2));
		hero.evasion = 100;
		// Evasion 100 turns the hit into a critical that adds a third: 480 + 160.
		assertEquals(480 + 160, m.takeDamage(500, true, 0));
		assertTrue(m.criticalHit);
		// the spread is the hero's defence: -2.5 * 4 + random(20)
		hero.evasion = 0;
		hero.defense = 4;
		rig(19);
		// With defence 4 and a draw of 19: 480 - 10 + 19 = 489.
		assertEquals(480 - 10 + 19, m.takeDamage(500, true, 0));
		m.hp = 10;
		// The full 489 is returned though the wolf had 10 HP; HP stops at 0, the target is cleared
		// and a dead wolf takes nothing more.
		assertEquals(489, m.takeDamage(500, true, 0));
		assertEquals(0, m.hp);
		assertNull(hero.target);
		assertEquals(0, m.takeDamage(500, true, 0));
	}

	@Test
	public void b_heroDodgesCutsCriticalsShieldsAndWearsArmour() {
		hero.defense = 500;
		hero.magicResist = 300;
		hero.evasion = 0;
		hero.hp = 10000;
		rig(99);
		// 1000 - 500 defence, -1000/10 + random(1000/5)
		assertEquals(499, hero.takeDamage(1000, true));
		assertFalse(hero.critical);
		assertEquals(10000 - 499, hero.hp);
		// Magic uses magic resist 300: 1000 - 300 - 100 + 99 = 699.
		assertEquals(699, hero.takeDamage(1000, false));
		rig(0);
		// With draw 0: 1000 - 500 - 100 = 400, and a critical adds 400 / 3 = 133.
		assertEquals(400 + 133, hero.takeDamage(1000, true));
		assertTrue(hero.critical);
		hero.evasion = 50;
		// Draw 0 is below evasion 50, so the hit is dodged.
		assertEquals(0, hero.takeDamage(1000, true));
		// 40 of 100 is below evasion 90: a third off; 40 is not below 90/3, no second dodge
		hero.evasion = 90;
		rig(40);
		assertEquals(440 - 146, hero.takeDamage(1000, true));
		rig(20);
		// 20 is below 90 / 3, the second check, so this hit is dodged.
		assertEquals(0, hero.takeDamage(1000, true));
		hero.evasion = 0;
		rig(99);
		hero.shield = 1000;
		// The shield takes the whole 499 and keeps 501; a shield of 499 is then used up exactly,
		// and a shield of 100 lets 399 through to HP.
		assertEquals(0, hero.takeDamage(1000, true));
		assertEquals(501, hero.shield);
		hero.shield = 499;
		assertEquals(0, hero.takeDamage(1000, true));
		assertEquals(0, hero.shield);
		hero.shield = 100;
		int hp = hero.hp;
		assertEquals(399, hero.takeDamage(1000, true));
		assertEquals(hp - 399, hero.hp);
		hero.hp = 100;
		hero.takeDamage(1000, true);
		// HP stops at 0, and a dead hero takes no more damage.
		assertEquals(0, hero.hp);
		assertEquals(0, hero.takeDamage(1000, true));
		// every 7th hit wears one armour piece by one
		int wear = 0;
		for (int i = 1; i < 6; i++) {
			wear += hero.equipped[i].frameCount;
		}
		hero.hitCounter = 6;
		hero.takeDamage(1000, true);
		for (int i = 1; i < 6; i++) {
			wear -= hero.equipped[i].frameCount;
		}
		assertEquals(1, wear);
		// The counter starts again at 0 after the 7th hit.
		assertEquals(0, hero.hitCounter);
	}

	@Test
	public void c_experienceLevelsUpOnlyAboveTheThreshold() {
		// Each threshold is a fifth above the one before, rounded down (100, 120, 144, 172), and
		// levels 50 and 60 need the same.
		assertEquals(100, hero.expForLevel(0));
		assertEquals(120, hero.expForLevel(1));
		assertEquals(172, hero.expForLevel(3));
		assertEquals(hero.expForLevel(50), hero.expForLevel(60));
		hero.level = 1;
		hero.experience = 0;
		hero.nextLevelExp = 120;
		hero.defense = 0;
		hero.evasion = 0;
		rig(0);
		Monster m = wolf(1, 200);
		// (attack + defence + magic + magic defence) / 2 = 133, less a tenth: 120
		m.attack = 266;
		m.defense = m.magicPower = m.magicResist = 0;
		// 133 less a tenth (13) is 120.
		assertEquals(120, m.computeExperience());
		Purchase.doubleExperience = true;
		// Double experience gives 240.
		assertEquals(240, m.computeExperience());
		Purchase.doubleExperience = false;
		hero.evasion = 100;
		// With evasion 100 the test expects 111.
		assertEquals(133 - 22, m.computeExperience());
		hero.evasion = 0;
		m.hp = 1;
		m.takeDamage(1000, true, 0);
		assertEquals(1, hero.level);
		// 120 experience equals the 120 threshold, so the first kill does not level up.
		assertEquals(120, hero.experience);
		assertEquals(120, hero.recentExp[0]);
		int pool = hero.maxAttributePoints, points = hero.skillPoints;
		hero.hp = hero.mp = 1;
		m = wolf(1, 200);
		m.hp = 1;
		m.takeDamage(1000, true, 0);
		// The second kill goes above it: level 2, experience back to 0, threshold 144, five more
		// attribute points with the pool refilled, one more skill point, full HP and MP and the
		// level-up animation.
		assertEquals(2, hero.level);
		assertEquals(0, hero.experience);
		assertEquals(144, hero.nextLevelExp);
		assertEquals(pool + 5, hero.maxAttributePoints);
		assertEquals(hero.maxAttributePoints, hero.attributePoints);
		assertEquals(points + 1, hero.skillPoints);
		assertTrue(hero.hp == hero.maxHp && hero.mp == hero.maxMp);
		assertEquals(-99, hero.effectType);
		assertSame(gs.upAnim, hero.effectAnim);
	}

	/** Kinds and items of the drops a level 2 wolf leaves; gold as a negative number. */
	static String drops() {
		int n = gs.effects.size();
		// Each call kills a fresh level 2 wolf and reads the effects it adds; setSize then removes
		// them so the next call starts from the same list.
		wolf(2, 200).onDeath();
		String s = "";
		for (int i = n; i < gs.effects.size(); i++) {
			Effect e = (Effect) gs.effects.elementAt(i);
			s += e.kind == 2 ? "-" + e.item : e.item + "/" + e.itemLevel;
			s += " ";
		}
		gs.effects.setSize(n);
		return s.trim();
	}

	@Test
	public void d_dropChancesGoldQuestDropsAndThePurchaseFlags() {
		// wolf rows {6,0,30%} {7,0,5%}; gold 2*3 + random(2*4)
		rig(29);
		// Draw 29 passes the 30% row but not the 5% one, and gold is 6 + 29 % 9 = 8.
		assertEquals("6/0 -8", drops());
		rig(30);
		// Draw 30 misses the 30% row, and gold is 6 + 30 % 9 = 9.
		assertEquals("-9", drops());
		Purchase.doubleRate = true;
		// doubleRate lets draw 30 pass; doubleDrops then doubles the gold to 18.
		assertEquals("6/0 -9", drops());
		Purchase.doubleDrops = true;
		assertEquals("6/0 -18", drops());
		Purchase.doubleRate = Purchase.doubleDrops = false;
		gs.flagStates.addElement(new int[] {0, 8, 1, 100});
		gs.flagStates.addElement(new int[] {1, 8, 0, 100});
		rig(99);
		// With draw 99 neither wolf row drops and gold is 6 + 99 % 9 = 6; of the two flag rows
		// only the first adds its drop, item 8 level 1.
		assertEquals("8/1 -6", drops());
		gs.flagStates.removeAllElements();
	}

	@Test
	public void e_statusTimersExpireAndPoisonBitesWithoutKilling() {
		Graphics g = Image.createImage(1, 1).getGraphics();
		Monster m = wolf(1, 200);
		m.statusType = 1;
		m.statusTimer = 2;
		for (int i = 0; i < 3; i++) {
			// A status timer of 2 holds through three draws and the status ends on the fourth.
			gs.drawHitEffect(m, g, 0, 0, 0);
		}
		assertEquals(1, m.statusType);
		gs.drawHitEffect(m, g, 0, 0, 0);
		assertEquals(-1, m.statusType);
		rig(0);
		hero.statusType = 1;
		hero.statusValue = 20;
		hero.hp = 1000;
		GameScreen2.tickCount = 26;
		// At tick count 26 poison does nothing; at 50 it takes 10 and shows 10; at 10 HP it takes
		// nothing, so poison never kills the hero here.
		hero.tick();
		assertEquals(1000, hero.hp);
		GameScreen2.tickCount = 50;
		hero.tick();
		assertEquals(990, hero.hp);
		assertEquals(10, hero.damageNumbers[0]);
		hero.hp = 10;
		hero.tick();
		assertEquals(10, hero.hp);
		hero.statusType = -1;
		// a monster drains every third tick, and a stunned one neither walks nor turns
		m.statusType = 1;
		m.statusValue = 20;
		m.hp = 100;
		// At tick count 3 the poisoned monster loses 10 of its 100 HP.
		GameScreen2.tickCount = 3;
		m.updateMonster();
		assertEquals(90, m.hp);
		m.statusType = 0;
		m.setState(2, 1, -1);
		int x = m.posX;
		// A stunned monster keeps action 2 and its position.
		m.updateMonster();
		assertTrue(m.action == 2 && m.posX == x);
	}

	@Test
	public void f_monsterAiEngagesChasesStrikesIsKnockedBackGoesHomeAndRespawns() {
		rig(0);
		GameScreen2.tickCount = 1;
		Monster m = wolf(1, 160);
		// 60 pixels away the wolf engages at once, aiState 1.
		m.posX = hero.posX + 60;
		m.updateMonster();
		assertEquals(1, m.aiState);
		// Each update moves it left toward the hero until it reaches its attack row 2.
		for (int i = 0; i < 40 && !m.isInRow(2); i++) {
			int x = m.posX;
			m.updateMonster();
			assertTrue(m.posX < x || m.isInRow(2));
		}
		assertEquals(2 + 2 * 4, m.action);
		m.setState(2, 0, -1);
		int x = m.posX;
		// Knock-back moves it 8 pixels and sets aiState 3, which holds for three updates; the
		// fourth returns it to 1.
		m.tryMove(3, 2);
		assertEquals(x + 8, m.posX);
		assertEquals(3, m.aiState);
		for (int i = 0; i < 3; i++) {
			m.updateMonster();
		}
		assertEquals(3, m.aiState);
		m.updateMonster();
		assertEquals(1, m.aiState);
		// out of range (96) the wolf walks home and heals
		m.posX = hero.posX + 100;
		m.hp = 10;
		for (int i = 0; i < 100 && m.aiState != 0; i++) {
			m.updateMonster();
		}
		assertEquals(0, m.aiState);
		assertEquals(m.maxHp, m.hp);
		// the path ends one point short of the spawn tile's anchor
		assertTrue(m.posX > hero.posX + 100 && m.centerX - m.posX <= 24);
		// a pattern with move -1 is never knocked back
		m.behavior = new MonsterPattern();
		m.behavior.moveMode = -1;
		x = m.posX;
		m.tryMove(3, 2);
		assertTrue(m.posX == x && m.aiState == 0);
		m.hp = 0;
		m.posX += 40;
		// A dead wolf moved away stays dead through 99 updates; the 100th restores full HP and
		// puts it back at centerX, visible.
		for (int i = 0; i < 99; i++) {
			m.updateMonster();
		}
		assertEquals(0, m.hp);
		m.updateMonster();
		assertEquals(m.maxHp, m.hp);
		assertTrue(m.posX == m.centerX && m.visible);
	}

	@Test
	public void g_skillsPayHpOrMpBelowTheirCostOnlyAndWaitForTheCooldown() {
		Item magic = MagicManager.getMagic(0);
		BattleEffect skill = Hero.skillStates[0];
		hero.skillSlots[0] = 0;
		hero.setState(1, 0, -1);
		skill.cooldown = 0;
		magic.costType = 0;
		// With the HP cost type, HP one above the cost pays down to 1, starts the full cooldown
		// and the cast row 5.
		hero.hp = skill.amount + 1;
		hero.useSkill(256);
		assertEquals(1, hero.hp);
		assertEquals(magic.cooldown, skill.cooldown);
		assertTrue(hero.attacking && hero.isInRow(5));
		magic.costType = 1;
		hero.attacking = false;
		hero.setState(1, 0, -1);
		hero.mp = 100;
		// A running cooldown blocks the MP skill, and MP equal to the cost is not enough either:
		// nothing is spent and no attack starts.
		hero.useSkill(256);
		assertEquals(100, hero.mp);
		skill.cooldown = 0;
		hero.mp = skill.amount;
		hero.useSkill(256);
		assertEquals(skill.amount, hero.mp);
		assertFalse(hero.attacking);
		// The cast's effects are removed so they do not reach later tests.
		gs.sortedEffects.removeAllElements();
	}

	@Test
	public void h_aDeadMonsterInAHitBoxLeavesTheOthersToBeHit() {
		rig(99);
		hero.magicPower = hero.attack = 500;
		hero.defense = 0;
		// Both wolves stand at the hero; the dead one, one pixel higher and added first, must not
		// stop the live one, id 91, from being hit.
		Monster dead = wolf(1, 0), live = wolf(1, 0);
		dead.hp = 0;
		dead.posY -= 1;
		live.id = 91;
		gs.monsters.addElement(dead);
		gs.monsters.addElement(live);
		// the hit box of a skill (magic 6, type 8)
		gs.moveEffects.applyHitEffect(new Region(hero.posX - 100, hero.posY - 100, 200, 200), MagicManager.getMagic(6), new BattleEffect(gs, 0, 6, 1));
		assertTrue(live.hp < live.maxHp);
		// the sword's hit box at its damage frame, with the dead wolf drawn first
		live.hp = live.maxHp;
		// A region covering the whole map and hitTimer 6, the sword's damage frame, let drawWorld
		// apply the hit.
		gs.hitRegion = new Region(-1000, -1000, 3000, 3000);
		gs.hitTimer = 6;
		gs.drawWorld(Image.createImage(240, 320).getGraphics());
		assertTrue(live.hp < live.maxHp);
		// Removing both puts the game's list back as it was.
		gs.monsters.removeAllElements();
	}
}
