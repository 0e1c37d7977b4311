/*
 * Models the player character, which holds primary attributes, derives combat stats from them, and
 * manages inventory, six equipment slots, skills, experience and incoming damage. recalculateStats
 * rebuilds everything from scratch: base attributes times per-attribute factors, then equipment
 * and set bonus through recalculateSetBonus, then passive values from screen.moveEffects.
 * equipItem instead adjusts the derived stats incrementally. Attribute spending is two-phase:
 * addAttribute records pending bonus* amounts, commitBonuses makes them permanent and
 * revertBonuses rolls them back. Inventory entries are StageData whose group is the item type (and
 * the equipped index), slot is the item within that type, and frameCount is the stack size or,
 * once equipped, durability. skillStates is a static array indexed by magic id and shared by every
 * Hero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends Actor
{
	/**
	 * Drives expForLevel, the level gate in equipItem and the point pools set in initStats and
	 * levelUp.
	 */
	public int level;
	/**
	 * The four base attributes already include any uncommitted bonus* amounts.
	 */
	public int baseStrength;
	public int baseAgility;
	public int baseIntellect;
	public int baseStamina;
	/**
	 * Read as percentage thresholds in takeDamage; recalculateStats resets it to startEvasion
	 * before equipment, set and passive bonuses are added.
	 */
	public int evasion;
	/**
	 * Cap of the unspent pool and the value revertBonuses restores attributePoints to.
	 */
	public int maxAttributePoints;
	public int attributePoints;
	/**
	 * Points added to each attribute since the last commitBonuses; addAttribute keeps each of
	 * these at zero or above.
	 */
	public int bonusStrength;
	public int bonusAgility;
	public int bonusIntellect;
	public int bonusStamina;
	public int attributePointBonus = 0;
	public int skillPointBonus = 0;
	/**
	 * Starting values that initStats copies into the base attributes.
	 */
	public int startStrength;
	public int startAgility;
	public int startIntellect;
	public int startStamina;
	public int startEvasion;
	/**
	 * Multipliers applied to the base attributes by recalculateStats, for example maxHp =
	 * baseAgility * hpPerAgility.
	 */
	public int attackPerStrength;
	public int hpPerAgility;
	public int defensePerAgility;
	public int magicPerIntellect;
	public int mpPerStamina;
	public int magicResistPerStamina;
	/**
	 * Fixed indices 0..5 into equipped; index 0 is what loadWeaponAnims reads as the weapon, and
	 * 1..5 form the set checked for the set bonus.
	 */
	public final int weaponSlot;
	public final int armorSlot;
	public final int helmetSlot;
	public final int bootsSlot;
	public final int ringSlot;
	public final int amuletSlot;
	/**
	 * -1 when no set bonus applies; otherwise the armour grade minus 5, worth 5 evasion per step,
	 * so grade 7 gives 2 and +10 evasion.
	 */
	int setBonusLevel;
	public Animation shineAnim;
	public Animation weaponAnim;
	public Animation swordGlowAnim;
	public Vector inventory;
	/**
	 * Indexed by item group, so an item always goes into equipped[item.group].
	 */
	public StageData[] equipped;
	public int experience;
	public int nextLevelExp;
	public int hitCount;
	/**
	 * Counts hits taken; takeDamage uses it to wear down armour every seventh hit.
	 */
	public int hitCounter;
	public int skillPoints;
	public Monster target;
	public boolean levelUp;
	public boolean skillActive;
	public boolean damagedFlag;
	public int skillFrame;
	/**
	 * Skill ids bound to the four skill keys, -1 meaning empty.
	 */
	int[] skillSlots;
	/**
	 * Two item bindings stored as {group, slot}, -1 meaning empty.
	 */
	int[][] quickSlots;
	int[] sideTasks;
	int mainTaskId;
	boolean critical;
	public static BattleEffect[] skillStates;
	/**
	 * The three most recent experience gains, newest first; -1 marks an unused entry.
	 */
	int[] recentExp;
	int expTextOffset;
	/**
	 * Experience needed at level 0; expForLevel grows it from here.
	 */
	int baseExp = 100;
	
	/**
	 * The experience values of 1 are overwritten by resetAll or afterLoad, which compute
	 * nextLevelExp from the level.
	 */
	public Hero(GameScreen2 parent, byte spriteId, int id, int x, int y)
	{
		super(parent, spriteId, id, x, y, 1);
		weaponSlot = 0;
		armorSlot = 1;
		helmetSlot = 2;
		bootsSlot = 3;
		ringSlot = 4;
		amuletSlot = 5;
		setBonusLevel = -1;
		shineAnim = null;
		weaponAnim = null;
		swordGlowAnim = null;
		inventory = new Vector(10, 5);
		equipped = new StageData[6];
		experience = 1;
		nextLevelExp = 1;
		hitCount = 0;
		hitCounter = 0;
		levelUp = false;
		skillActive = false;
		damagedFlag = false;
		skillFrame = 0;
		skillSlots = new int[] { -1, -1, -1, -1 };
		quickSlots = new int[][] { { -1, -1 }, { -1, -1 } };
		sideTasks = new int[TaskConfig.sideTaskCount];
		mainTaskId = -1;
		critical = false;
		recentExp = new int[] { -1, -1, -1 };
		expTextOffset = 0;
	}
	
	/**
	 * The order matters: initStats restores base attributes before stats are rebuilt, and
	 * nextLevelExp and the HP/MP refill need the new maxima.
	 */
	public void resetAll()
	{
		inventory.removeAllElements();
		target = null;
		for (int i = 0; i < 6; ++i) {
			equipped[i] = null;
			if (i < 4) {
				skillSlots[i] = -1;
			}
			if (i < 2) {
				quickSlots[i][0] = -1;
				quickSlots[i][1] = -1;
			}
		}
		initStats();
		recalculateStats();
		loadWeaponAnims();
		nextLevelExp = expForLevel(level);
		hp = maxHp;
		mp = maxMp;
		experience = 0;
	}
	
	/**
	 * Rebuilds derived stats and weapon animations from loaded base values and equipment, then
	 * fills HP and MP, keeping the saved experience.
	 */
	public void afterLoad()
	{
		recalculateStats();
		loadWeaponAnims();
		nextLevelExp = expForLevel(level);
		hp = maxHp;
		mp = maxMp;
	}
	
	/**
	 * Casting is refused while an attack is running or outside animation rows 0 and 1; otherwise
	 * the key picks a skill, which must be off cooldown and affordable.
	 */
	public void useSkill(int quickKey)
	{
		if (attacking) {
			return;
		}
		if (!isInRow(1) && !isInRow(0)) {
			return;
		}
		int skillId = -1;
		int quickIndex = 0;
		// Each key code maps to one of the four skillSlots; an unbound slot leaves skillId at -1.
		switch (quickKey) {
		case 256: {
			if (skillSlots[0] != -1) {
				skillId = skillSlots[0];
				quickIndex = 0;
				break;
			}
			break;
		}
		case 1024: {
			if (skillSlots[1] != -1) {
				skillId = skillSlots[1];
				quickIndex = 1;
				break;
			}
			break;
		}
		case 16384: {
			if (skillSlots[2] != -1) {
				skillId = skillSlots[2];
				quickIndex = 2;
				break;
			}
			break;
		}
		case 65536: {
			if (skillSlots[3] != -1) {
				skillId = skillSlots[3];
				quickIndex = 3;
				break;
			}
			break;
		}
		}
		if (skillId == -1) {
			screen.addTipMessage("还未准备好");
			return;
		}
		BattleEffect skill = skillStates[skillId];
		// A skill still cooling down is ignored silently, unlike an unbound key.
		if (skill.cooldown != 0) {
			return;
		}
		Item magic = MagicManager.getMagic(skillStates[skillId].magicId);
		int castFlag = 0;
		// The skill is paid for with HP or MP depending on its cost type
		if (magic.costType == 0) {
			// The cost must be strictly less than the current value, so casting never drops HP or
			// MP to zero.
			if (hp > skillStates[skillId].amount) {
				hp -= skillStates[skillId].amount;
				castFlag = 1;
			}
			else {
				screen.addTipMessage("血量不足");
			}
		}
		else if (mp > skillStates[skillId].amount) {
			mp -= skillStates[skillId].amount;
			castFlag = 1;
		}
		else {
			screen.addTipMessage("魔力不足");
		}
		if (castFlag != 0) {
			// Cooldown, attack lock and effects are applied only after the cost is paid.
			skill.cooldown = MagicManager.getMagic(skillId).cooldown;
			attacking = true;
			// Skill 12 plays state 40 then queues 41; skills 4 and 5 use row 8, skill 9 row 9 and
			// all others row 5. Only skill 12 and the default case set skillActive.
			if (skillId == 12) {
				setState(40, 0, 1);
				queueState(41, 0, -1);
				skillActive = true;
			}
			else if (skillId == 5 || skillId == 4) {
				setState(getDirection(), 8, 1);
			}
			else if (skillId == 9) {
				setState(getDirection(), 9, 1);
			}
			else {
				setState(getDirection(), 5, 1);
				skillActive = true;
			}
			screen.moveEffects.spawnEffects(skillStates[skillId], this);
		}
	}
	
	/**
	 * Damage over time: status type 3 hurts every third tick, type 1 every 25th. The amount is
	 * statusValue/2 plus Collision.random(statusValue), so for statusValue 10 it is 5 plus the
	 * roll, and it is skipped when it would not leave HP above zero.
	 */
	public void tick()
	{
		if (GameScreen2.tickCount % 3 == 0 && statusType == 3) {
			int cost = statusValue / 2 + Collision.random(statusValue);
			if (hp > cost) {
				hp -= cost;
				pushDamage(cost);
			}
		}
		else if (GameScreen2.tickCount % 25 == 0 && statusType == 1) {
			int cost = statusValue / 2 + Collision.random(statusValue);
			if (hp > cost) {
				hp -= cost;
				pushDamage(cost);
			}
		}
	}
	
	/**
	 * Returns the HP actually lost after defense, evasion, critical roll and shield, and may also
	 * wear down a worn armour piece.
	 */
	public int takeDamage(int damage, boolean melee)
	{
		hitCounter++;
		// Every few hits a random equipped piece (not the weapon) loses durability
		if (hitCounter > 6) {
			// Slots 1..5 are collected as strings; the weapon at index 0 never wears this way.
			Vector equippedSlots = new Vector(5);
			for (int i = 1; i < equipped.length; ++i) {
				if (equipped[i] != null) {
					equippedSlots.addElement(String.valueOf(i));
				}
			}
			int pick = Collision.random(equippedSlots.size());
			// Clamps the roll in case Collision.random can return its bound. With no armour worn
			// the size is 0, pick becomes -1 and nothing happens, and hitCounter keeps its value.
			if (pick == equippedSlots.size()) {
				--pick;
			}
			if (pick >= 0) {
				equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())].frameCount--;
				// At zero durability the piece is destroyed and stats rebuilt; below 10 a warning
				// shows its remaining durability.
				if (equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())].frameCount == 0) {
					StringBuffer message = new StringBuffer(ItemData.getItemDefOf(equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())]).name);
					message.append(" *已损坏/ ");
					screen.addMessage(message.toString());
					equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())] = null;
					recalculateStats();
				}
				else if (equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())].frameCount < 10) {
					StringBuffer message = new StringBuffer(ItemData.getItemDefOf(equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())]).name);
					message.append(" 耐久为 *");
					message.append(equipped[Integer.parseInt(equippedSlots.elementAt(pick).toString())].frameCount);
					screen.showMarquee(message.toString(), true);
				}
				hitCounter = 0;
			}
		}
		// A dead hero takes no further damage.
		if (hp <= 0) {
			return 0;
		}
		int hit = 0;
		int base;
		if (melee) {
			base = damage - defense - defenseBuff;
		}
		else {
			base = damage - magicResist - magicResistBuff;
		}
		// Spreads damage around the reduced base. Example: damage 50, defense 20, no buff gives
		// base 30, then 30 - 5 + Collision.random(10).
		int dealt = base - damage / 10 + Collision.random(damage / 5);
		int roll = Collision.random(100);
		// One roll under evasion/10 dodges fully, under evasion it cuts damage by a third; a
		// second roll under evasion/3 dodges again. With evasion 30 that is a 3% full dodge, 27%
		// reduced, plus a separate 10% dodge.
		if (roll < evasion / 10) {
			dealt = 0;
		}
		else if (roll < evasion) {
			dealt -= dealt / 3;
		}
		if (Collision.random(100) < evasion / 3) {
			dealt = 0;
		}
		if (dealt <= 0) {
			return 0;
		}
		// A 30% chance raises the hit by a third; critical keeps the outcome for whoever shows the
		// hit.
		if (Collision.random(100) < 30) {
			dealt += dealt / 3;
			critical = true;
		}
		else {
			critical = false;
		}
		if (dealt < 0) {
			dealt = 0;
		}
		// The shield absorbs damage before HP is touched
		if (shield >= dealt) {
			shield -= dealt;
			return 0;
		}
		if (shield < dealt) {
			dealt -= shield;
			shield = 0;
		}
		// damagedFlag and the skillFrame reset happen only when HP has not gone below zero,
		// clamped to zero otherwise.
		hp -= dealt;
		if (hp < 0) {
			hp = 0;
		}
		else {
			damagedFlag = true;
			skillFrame = 0;
		}
		return dealt;
	}
	
	/**
	 * Clears the inherited pending flag and refills HP and MP.
	 */
	public void recover()
	{
		pending = false;
		hp = maxHp;
		mp = maxMp;
	}
	
	/**
	 * Each prerequisite is looked up one rank below this magic and must already be learned at
	 * level limit or higher; no list means no requirement.
	 */
	public boolean hasPrerequisites(int magicId)
	{
		Item item = MagicManager.getMagic(magicId);
		if (item.prereqIds == null) {
			return true;
		}
		for (int k = 0; k < item.prereqIds.length; ++k) {
			Item req = MagicManager.findMagic(item.rank - 1, item.prereqIds[k]);
			if (skillStates[req.id] == null || skillStates[req.id].level < req.limit) {
				return false;
			}
		}
		return true;
	}
	
	public void addAttribute(int stat, int amount)
	{
		// attributePoints is the pool of unspent points; amount may be negative to take a point
		// back, which refunds it.
		attributePoints -= amount;
		// Over- or underflowing the pool clamps it and returns without touching any stat, so the
		// pool is left changed but the stat is not.
		if (attributePoints < 0) {
			attributePoints = 0;
			return;
		}
		if (attributePoints > maxAttributePoints) {
			attributePoints = maxAttributePoints;
			return;
		}
		// Example: 3 points free and amount 1 on stat 0 leaves 2 points and raises both
		// bonusStrength and baseStrength by 1. A stat outside 0..3 still changes the pool.
		switch (stat) {
		case 0: {
			bonusStrength += amount;
			// A stat can never be lowered below what was committed: taking back more than was
			// added this session undoes the change and refunds attributePoints.
			if (bonusStrength < 0) {
				bonusStrength -= amount;
				attributePoints += amount;
				return;
			}
			baseStrength += amount;
			break;
		}
		case 1: {
			bonusAgility += amount;
			if (bonusAgility < 0) {
				bonusAgility -= amount;
				attributePoints += amount;
				return;
			}
			baseAgility += amount;
			break;
		}
		case 2: {
			bonusIntellect += amount;
			if (bonusIntellect < 0) {
				bonusIntellect -= amount;
				attributePoints += amount;
				return;
			}
			baseIntellect += amount;
			break;
		}
		case 3: {
			bonusStamina += amount;
			if (bonusStamina < 0) {
				bonusStamina -= amount;
				attributePoints += amount;
				return;
			}
			baseStamina += amount;
			break;
		}
		}
		recalculateStats();
	}
	
	public void commitBonuses()
	{
		// Makes the current spend permanent: the remaining points become the new cap, so
		// revertBonuses can only roll back to this point.
		maxAttributePoints = attributePoints;
		// The base attributes already include these amounts, so clearing them keeps the stats and
		// needs no rebuild.
		bonusStrength = 0;
		bonusAgility = 0;
		bonusIntellect = 0;
		bonusStamina = 0;
	}
	
	/**
	 * Undoes everything since the last commit: pending amounts come off the base attributes, the
	 * pool returns to its cap, and stats are rebuilt.
	 */
	public void revertBonuses()
	{
		attributePoints = maxAttributePoints;
		baseStrength -= bonusStrength;
		bonusStrength = 0;
		baseAgility -= bonusAgility;
		bonusAgility = 0;
		baseIntellect -= bonusIntellect;
		bonusIntellect = 0;
		baseStamina -= bonusStamina;
		bonusStamina = 0;
		recalculateStats();
	}
	
	/**
	 * True if any attribute has an uncommitted change.
	 */
	public boolean hasPendingBonuses()
	{
		if (bonusStrength != 0) {
			return true;
		}
		if (bonusAgility != 0) {
			return true;
		}
		if (bonusIntellect != 0) {
			return true;
		}
		if (bonusStamina != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the passive bonuses held by screen.moveEffects; it only adds, so it must follow a reset
	 * of the stats as in recalculateStats.
	 */
	public void addItemBonuses()
	{
		maxHp += screen.moveEffects.passiveMaxHp;
		maxMp += screen.moveEffects.passiveMaxMp;
		attack += screen.moveEffects.passiveAttack;
		defense += screen.moveEffects.passiveDefense;
		magicPower += screen.moveEffects.passiveMagicPower;
		magicResist += screen.moveEffects.passiveMagicResist;
		evasion += screen.moveEffects.passiveEvasion;
	}
	
	/**
	 * Adds every equipped item's seven stats and works out the set bonus. It only adds, so the
	 * stats must have been reset first.
	 */
	public void recalculateSetBonus()
	{
		setBonusLevel = -1;
		shineAnim = null;
		// A set candidate needs an armour piece in index 1 of grade 5 or above; any of indices
		// 1..5 that is empty or of another grade cancels it.
		if (equipped[1] != null && equipped[1].slot >= 5) {
			setBonusLevel = equipped[1].slot;
		}
		for (int idx = 0; idx < equipped.length; ++idx) {
			if (equipped[idx] != null) {
				maxHp += ItemData.getItemStat(equipped[idx], 0);
				maxMp += ItemData.getItemStat(equipped[idx], 1);
				attack += ItemData.getItemStat(equipped[idx], 2);
				defense += ItemData.getItemStat(equipped[idx], 3);
				magicPower += ItemData.getItemStat(equipped[idx], 4);
				magicResist += ItemData.getItemStat(equipped[idx], 5);
				evasion += ItemData.getItemStat(equipped[idx], 6);
			}
			if (idx > 0 && setBonusLevel != -1 && (equipped[idx] == null || setBonusLevel != equipped[idx].slot)) {
				setBonusLevel = -1;
			}
		}
		// Converts the grade to a bonus step: five pieces of grade 6 give step 1 and +5 evasion.
		if (setBonusLevel != -1) {
			setBonusLevel -= 5;
			evasion += setBonusLevel * 5;
			if (shineAnim == null) {
				shineAnim = new Animation("/shine.ani");
			}
		}
	}
	
	/**
	 * Clears skill bindings and all learned skills and restores starting attributes. When
	 * screen.ready is set, level 3 with no bonus gives 15 attribute points and 3 skill points.
	 */
	public void initStats()
	{
		skillSlots[0] = -1;
		skillSlots[1] = -1;
		skillSlots[2] = -1;
		skillSlots[3] = -1;
		baseStrength = startStrength;
		baseAgility = startAgility;
		baseIntellect = startIntellect;
		baseStamina = startStamina;
		evasion = startEvasion;
		if (screen.ready) {
			// Attribute and skill points are reset only on a fresh start, so a reload keeps saved
			// values.
			maxAttributePoints = level * 5 + attributePointBonus;
			attributePoints = maxAttributePoints;
			skillPoints = level + skillPointBonus;
		}
		if (Hero.skillStates != null) {
			for (int idx = 0; idx < MagicManager.magicCount; ++idx) {
				Hero.skillStates[idx] = null;
			}
		}
		recalculateStats();
	}
	
	public void pushExp(int amount)
	{
		// Shifts the three most recent experience gains down, dropping the oldest.
		for (int k = 2; k > 0; --k) {
			recentExp[k] = recentExp[k - 1];
		}
		recentExp[0] = amount;
	}
	
	/**
	 * Each level adds 5 to the cap and refills the pool to it, grants one skill point, and resets
	 * experience to zero without carrying any excess.
	 */
	public void levelUp()
	{
		++level;
		maxAttributePoints += 5;
		attributePoints = maxAttributePoints;
		++skillPoints;
		nextLevelExp = expForLevel(level);
		experience = 0;
		hp = maxHp;
		mp = maxMp;
		levelUp = true;
	}
	
	/**
	 * Starts at baseExp and adds a fifth per level with integer division, capped at level 50:
	 * level 0 gives 100, level 1 gives 120, level 2 gives 144.
	 */
	public int expForLevel(int level)
	{
		int value = this.baseExp;
		if (level > 50) {
			level = 50;
		}
		for (int k = 1; k <= level; ++k) {
			value += value / 5;
		}
		return value;
	}
	
	public void recalculateStats()
	{
		// Order matters: base values first, then equipment and set bonus, then buff bonuses.
		maxHp = baseAgility * hpPerAgility;
		attack = baseStrength * attackPerStrength;
		defense = baseAgility * defensePerAgility;
		magicPower = baseIntellect * magicPerIntellect;
		magicResist = baseStamina * magicResistPerStamina;
		maxMp = baseStamina * mpPerStamina;
		evasion = startEvasion;
		recalculateSetBonus();
		addItemBonuses();
		// HP and MP are only clamped to the new maxima, never refilled.
		if (hp > maxHp) {
			hp = maxHp;
		}
		if (mp > maxMp) {
			mp = maxMp;
		}
	}
	
	/**
	 * Draws the uncommitted amount of attribute 0..3 as "+n"; nothing is drawn when it is zero.
	 */
	public void drawBonusDelta(final Graphics graphics, final int stat, final int x, final int y)
	{
		switch (stat) {
		case 0: {
			if (bonusStrength != 0) {
				Collision.drawText(graphics, x, y, "+".concat(String.valueOf(bonusStrength)), 1, false);
				break;
			}
			break;
		}
		case 1: {
			if (bonusAgility != 0) {
				Collision.drawText(graphics, x, y, "+".concat(String.valueOf(bonusAgility)), 1, false);
				break;
			}
			break;
		}
		case 2: {
			if (bonusIntellect != 0) {
				Collision.drawText(graphics, x, y, "+".concat(String.valueOf(bonusIntellect)), 1, false);
				break;
			}
			break;
		}
		case 3: {
			if (bonusStamina != 0) {
				Collision.drawText(graphics, x, y, "+".concat(String.valueOf(bonusStamina)), 1, false);
			}
			break;
		}
		}
	}
	
	/**
	 * stat is offset by 2 in the item stat table, so 0 is attack. The value shown is the
	 * candidate's stat minus that of the piece in the same group: attack 12 against equipped 15
	 * draws "-3" in font 2. Zero draws nothing; hideSign drops the sign but keeps the font.
	 */
	public void drawItemDelta(final Graphics graphics, final int stat, final StageData item, final int x, final int y, final boolean hideSign)
	{
		if (item == null) {
			return;
		}
		String sign = "";
		int delta = ItemData.getItemStat(item, stat + 2);
		if (equipped[item.group] != null) {
			delta -= ItemData.getItemStat(equipped[item.group], stat + 2);
		}
		int font = 1;
		if (delta < 0) {
			sign = "-";
			delta *= -1;
			font = 2;
		}
		else if (delta > 0) {
			sign = "+";
		}
		if (!sign.equals("")) {
			if (hideSign) {
				sign = "";
			}
			Collision.drawText(graphics, x, y, sign.concat(String.valueOf(delta)), font, false);
		}
	}
	
	/**
	 * Indices 0..3 are attributes, drawn with 2 as the fifth drawText argument while a bonus is
	 * pending; 4 is the free pool, 5..9 derived stats, 10 skill points.
	 */
	public void drawStat(final Graphics graphics, final int stat, final int x, final int y, final int align)
	{
		switch (stat) {
		case 0: {
			Collision.drawText(graphics, x, y, String.valueOf(baseStrength).concat(""), (bonusStrength == 0) ? align : 2, false);
			break;
		}
		case 1: {
			Collision.drawText(graphics, x, y, String.valueOf(baseAgility).concat(""), (bonusAgility == 0) ? align : 2, false);
			break;
		}
		case 2: {
			Collision.drawText(graphics, x, y, String.valueOf(baseIntellect).concat(""), (bonusIntellect == 0) ? align : 2, false);
			break;
		}
		case 3: {
			Collision.drawText(graphics, x, y, String.valueOf(baseStamina).concat(""), (bonusStamina == 0) ? align : 2, false);
			break;
		}
		case 4: {
			Collision.drawText(graphics, x, y, String.valueOf(attributePoints).concat(""), align, false);
			break;
		}
		case 5: {
			Collision.drawText(graphics, x, y, String.valueOf(attack).concat(""), align, false);
			break;
		}
		case 6: {
			Collision.drawText(graphics, x, y, String.valueOf(defense).concat(""), align, false);
			break;
		}
		case 7: {
			Collision.drawText(graphics, x, y, String.valueOf(magicPower).concat(""), align, false);
			break;
		}
		case 8: {
			Collision.drawText(graphics, x, y, String.valueOf(magicResist).concat(""), align, false);
			break;
		}
		case 9: {
			Collision.drawText(graphics, x, y, String.valueOf(evasion).concat(""), align, false);
			break;
		}
		case 10: {
			Collision.drawText(graphics, x, y, String.valueOf(skillPoints).concat(""), align, false);
			break;
		}
		}
	}
	
	/**
	 * Uses the same stat indices as drawStat; unknown indices give width 1.
	 */
	public int getStatWidth(final int index)
	{
		switch (index) {
		case 0: {
			return Collision.textWidth(baseStrength);
		}
		case 1: {
			return Collision.textWidth(baseAgility);
		}
		case 2: {
			return Collision.textWidth(baseIntellect);
		}
		case 3: {
			return Collision.textWidth(baseStamina);
		}
		case 4: {
			return Collision.textWidth(attributePoints);
		}
		case 5: {
			return Collision.textWidth(attack);
		}
		case 6: {
			return Collision.textWidth(defense);
		}
		case 7: {
			return Collision.textWidth(magicPower);
		}
		case 8: {
			return Collision.textWidth(magicResist);
		}
		case 9: {
			return Collision.textWidth(evasion);
		}
		case 10: {
			return Collision.textWidth(skillPoints);
		}
		default: {
			return 1;
		}
		}
	}
	
	/**
	 * Weapon type 0 means nothing is equipped at index 0. The glow animation is created once and
	 * only gets its image replaced, from "/weapons/daog<type>.png", when a weapon is held;
	 * weaponAnim is rebuilt each time.
	 */
	public void loadWeaponAnims()
	{
		int weaponType = 0;
		if (equipped[0] != null) {
			weaponType = ItemData.getItemDefOf(equipped[0]).type;
		}
		if (swordGlowAnim == null) {
			swordGlowAnim = new Animation("/weapons/daoguang.ani");
		}
		weaponAnim = null;
		
		StringBuffer aniBuilder = new StringBuffer("/weapons/weap");
		aniBuilder.append(weaponType);
		aniBuilder.append(".ani");
		weaponAnim = new Animation(aniBuilder.toString());
		if (weaponType != 0) {
			StringBuffer pngBuilder = new StringBuffer("/weapons/daog");
			pngBuilder.append(weaponType);
			pngBuilder.append(".png");
			swordGlowAnim.image = null;
			swordGlowAnim.image = Collision.loadImage(swordGlowAnim.image, pngBuilder.toString());
		}
	}
	
	/**
	 * Sums frameCount over matching entries and returns true once they cover count; if no entry
	 * matches it returns false even for count 0.
	 */
	public boolean hasItem(final int group, final int slot, int count)
	{
		int total = 0;
		int size = inventory.size();
		for (int idx = 0; idx < size; ++idx) {
			StageData item = (StageData) inventory.elementAt(idx);
			if (item.group == group && item.slot == slot) {
				count -= item.frameCount;
				if (count <= 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean removeItemAt(int index)
	{
		return removeItem((StageData) inventory.elementAt(index));
	}
	
	/**
	 * Takes one unit from the first entry with the same group and slot, removing it when a stack
	 * empties or the type is not stackable. It always returns false.
	 */
	public boolean removeItem(StageData item)
	{
		int size = inventory.size();
		int idx = 0;
		while (idx < size) {
			StageData other = (StageData) inventory.elementAt(idx);
			if (other.group == item.group && other.slot == item.slot) {
				if (ItemData.itemTypes[other.group].stackable != 0) {
					other.frameCount--;
					if (other.frameCount <= 0) {
						inventory.removeElementAt(idx);
					}
				}
				else {
					inventory.removeElementAt(idx);
				}
				break;
			}
			++idx;
		}
		return false;
	}
	
	/**
	 * idx is not advanced after a match, so one stack is drained unit by unit before moving on;
	 * size is refreshed after each removal. Units already taken stay taken when the total falls
	 * short and false is returned.
	 */
	public boolean consumeItems(final int group, final int slot, int count)
	{
		int size = inventory.size();
		int idx = 0;
		// A count of -99 removes every matching item
		while (idx < size) {
			StageData item = (StageData) inventory.elementAt(idx);
			if (item.group == group && item.slot == slot) {
				if (ItemData.itemTypes[item.group].stackable != 0) {
					item.frameCount--;
					if (count != -99) {
						--count;
					}
					if (item.frameCount <= 0) {
						inventory.removeElementAt(idx);
					}
				}
				else {
					inventory.removeElementAt(idx);
					if (count != -99) {
						--count;
					}
				}
				size = inventory.size();
				if (count <= 0 && count != -99) {
					return true;
				}
				continue;
			}
			else {
				++idx;
			}
		}
		if (count == -99) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stackable items first fill the first matching stack under 50, then the rest goes into new
	 * stacks of up to 50. Example: stack 45 plus 12 makes 57, the stack is set to 50 and a new
	 * stack of 7 is added. The passed item's frameCount is changed; a non-stackable item is added
	 * as is.
	 */
	public void addItem(StageData item)
	{
		// Stackable items are merged into stacks of at most 50
		if (ItemData.itemTypes[item.group].stackable != 0) {
			int size = inventory.size();
			int idx = 0;
			while (idx < size) {
				StageData stack = (StageData) inventory.elementAt(idx);
				if (item.group == stack.group && item.slot == stack.slot && stack.frameCount < 50) {
					stack.frameCount += item.frameCount;
					if (stack.frameCount <= 50) {
						return;
					}
					item.frameCount = stack.frameCount - 50;
					stack.frameCount = 50;
					break;
				}
				else {
					++idx;
				}
			}
			while (item.frameCount > 0) {
				StageData stack = ItemData.createItemInstance(item.group, item.slot);
				if (item.frameCount > 50) {
					stack.frameCount = 50;
				}
				else {
					stack.frameCount = item.frameCount;
				}
				inventory.addElement(stack);
				item.frameCount -= 50;
			}
		}
		else {
			inventory.addElement(item);
		}
	}
	
	/**
	 * Out-of-range indices give null instead of throwing.
	 */
	public StageData getItemAt(int index)
	{
		if (index < 0 || index > inventory.size() - 1) {
			return null;
		}
		return (StageData) inventory.elementAt(index);
	}
	
	/**
	 * slotIndex is the inventory position plus 6. The level check runs before anything changes;
	 * the old piece goes back to the inventory and its stats are taken off before the new piece's
	 * stats are added.
	 */
	public boolean equipItem(StageData item, int slotIndex)
	{
		if (ItemData.getItemDefOf(item).requiredLevel > level) {
			screen.addMessage("未达到此装备等级");
			return false;
		}
		// The old set bonus is removed up front; it is re-added below only if the set still holds.
		if (setBonusLevel != -1) {
			evasion -= setBonusLevel * 5;
		}
		inventory.removeElementAt(slotIndex - 6);
		if (equipped[item.group] != null) {
			inventory.addElement(equipped[item.group]);
			maxHp -= ItemData.getItemStat(equipped[item.group], 0);
			maxMp -= ItemData.getItemStat(equipped[item.group], 1);
			attack -= ItemData.getItemStat(equipped[item.group], 2);
			defense -= ItemData.getItemStat(equipped[item.group], 3);
			magicPower -= ItemData.getItemStat(equipped[item.group], 4);
			magicResist -= ItemData.getItemStat(equipped[item.group], 5);
			evasion -= ItemData.getItemStat(equipped[item.group], 6);
			equipped[item.group] = null;
		}
		equipped[item.group] = item;
		// A full set of armour pieces of the same grade (5 or higher) grants an evasion bonus
		int setLevel = -1;
		int first = 1;
		// Every armour index 1..5 must be filled with the same grade of 5 or above; the first
		// piece sets the grade.
		for (int slot = 1; slot < 6; ++slot) {
			if (equipped[slot] == null) {
				setLevel = -1;
				setBonusLevel = -1;
				break;
			}
			if (first != 0) {
				setLevel = equipped[slot].slot;
				if (setLevel < 5) {
					setLevel = -1;
					setBonusLevel = -1;
					break;
				}
				first = 0;
			}
			else if (setLevel != equipped[slot].slot) {
				setLevel = -1;
				setBonusLevel = -1;
				break;
			}
		}
		if (setLevel != -1) {
			setBonusLevel = setLevel - 5;
			evasion += setBonusLevel * 5;
			if (shineAnim == null) {
				shineAnim = new Animation("/shine.ani");
			}
		}
		else {
			shineAnim = null;
		}
		// Only a weapon change reloads the weapon animations.
		if (item.group == 0) {
			loadWeaponAnims();
		}
		maxHp += ItemData.getItemStat(equipped[item.group], 0);
		maxMp += ItemData.getItemStat(equipped[item.group], 1);
		attack += ItemData.getItemStat(equipped[item.group], 2);
		defense += ItemData.getItemStat(equipped[item.group], 3);
		magicPower += ItemData.getItemStat(equipped[item.group], 4);
		magicResist += ItemData.getItemStat(equipped[item.group], 5);
		evasion += ItemData.getItemStat(equipped[item.group], 6);
		return true;
	}
	
	public void unequipItem(StageData item)
	{
		// Also reloads the weapon animation and resets the set state whatever group is removed, then
		// rebuilds all stats.
		inventory.addElement(equipped[item.group]);
		equipped[item.group] = null;
		loadWeaponAnims();
		setBonusLevel = -1;
		shineAnim = null;
		recalculateStats();
	}
	
	/**
	 * Each socket row is {group, slot, filled}; a row whose third value is 0 is free. An item
	 * without entries has no sockets.
	 */
	public boolean hasFreeGemSlot(StageData item)
	{
		if (item.entries == null) {
			return false;
		}
		for (int idx = 0; idx < item.entries.length; ++idx) {
			if (item.entries[idx][2] == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the first free socket is tried. Its chance falls by 15 per earlier socket, and
	 * socketLuck is subtracted from the roll: index 2 succeeds when Collision.random(100) minus
	 * socketLuck is below 60. socketLuck is cleared whatever the outcome.
	 */
	public boolean socketGem(StageData target, StageData gem)
	{
		// Each further socket is harder to fill; the luck bonus is used up by any attempt
		for (int idx = 0; idx < target.entries.length; ++idx) {
			if (target.entries[idx][2] == 0) {
				if (90 - idx * 15 > Collision.random(100) - GameScreen2.socketLuck) {
					target.entries[idx][0] = gem.group;
					target.entries[idx][1] = gem.slot;
					target.entries[idx][2] = 1;
					GameScreen2.socketLuck = 0;
					return true;
				}
				GameScreen2.socketLuck = 0;
				return false;
			}
		}
		GameScreen2.socketLuck = 0;
		return false;
	}
	
	/**
	 * Uses a fresh instance of the bound item, so useItem takes one unit of that kind from the
	 * inventory; the binding is cleared once none is left.
	 */
	public void useQuickSlot(boolean first)
	{
		int group = 0;
		int slot = 0;
		if (first) {
			group = quickSlots[0][0];
			slot = quickSlots[0][1];
		}
		else {
			group = quickSlots[1][0];
			slot = quickSlots[1][1];
		}
		if (group == -1) {
			return;
		}
		this.useItem(ItemData.createItemInstance(group, slot));
		if (!this.hasItem(group, slot, 1)) {
			if (first) {
				quickSlots[0][0] = -1;
				quickSlots[0][1] = -1;
			}
			else {
				quickSlots[1][0] = -1;
				quickSlots[1][1] = -1;
			}
		}
		GameScreen2.canvas.clearKeys();
	}
	
	/**
	 * Types 0..8 apply their stats to the hero, 9..11 set socketLuck for the next socketGem, and
	 * every type then consumes one unit.
	 */
	public void useItem(StageData item)
	{
		ItemDef def = ItemData.getItemDefOf(item);
		switch (def.type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			ItemData.applyItemStats(def, this);
			break;
		}
		case 9:
		case 10:
		case 11: {
			GameScreen2.socketLuck = def.att[6];
			break;
		}
		}
		removeItem(item);
	}
	
	/**
	 * Rebuilds the inventory ordered by type and then item index; entries with the same pair keep
	 * their order. It stops once every entry has been moved.
	 */
	public void sortInventory()
	{
		Vector sorted = new Vector(10);
		int size = inventory.size();
		for (int typeIdx = 0; typeIdx < ItemData.itemTypes.length; ++typeIdx) {
			for (int slotIdx = 0; slotIdx < ItemData.itemTypes[typeIdx].items.length; ++slotIdx) {
				for (int itemIdx = 0; itemIdx < size; ++itemIdx) {
					StageData item = (StageData) inventory.elementAt(itemIdx);
					if (item.group == typeIdx && item.slot == slotIdx) {
						sorted.addElement(item);
						inventory.removeElementAt(itemIdx);
						--itemIdx;
						--size;
					}
				}
			}
			if (size == 0) {
				break;
			}
		}
		inventory = null;
		inventory = sorted;
	}
	
	public void attack()
	{
		if (this.isInRow(3)) {
			int count = 0;
			++count;
		}
		// Rows 0 and 1 start the first attack row 2 at once; during rows 2 and 3 the next row, 3
		// or 4, is queued to follow.
		if (this.isInRow(1) || this.isInRow(0)) {
			setState(this.getDirection(), 2, 1);
		}
		else if (this.isInRow(2)) {
			this.queueState(this.getDirection(), 3, 1);
		}
		else if (this.isInRow(3)) {
			this.queueState(this.getDirection(), 4, 1);
		}
	}
	
	/**
	 * Allocated once when the class loads, sized to MagicManager.magicCount, and shared by every
	 * Hero.
	 */
	static
	{
		Hero.skillStates = new BattleEffect[MagicManager.magicCount];
	}
}
