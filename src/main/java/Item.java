/**
 * One magic/skill record of /option/magic.txt, filled by MagicManager.loadMagics. The first
 * MagicManager.magicCount records are the nodes of the skill tree.
 */
public class Item {
	int id;
	String name;
	String intro;
	/** @sort: false ("F") draws the effect above the map layers, true among the sprites. */
	boolean depthSorted = true;
	boolean treeNode;
	int iconId;
	/** Level a prerequisite must reach before the next rank can be learned. */
	int limit;
	int rank;
	int rankId;
	/** rankIds in rank - 1; null for a root. */
	int[] prereqIds;
	/**
	 * A byte, so animation ids above 127 read back negative.
	 */
	byte aniId;
	/** -2 stores the power on the caster, -1 passive, 0..15 the cast shapes of MoveEffects. */
	int type;
	/** @area: reach in pixels, or duration in ticks for the buffs. */
	int baseDuration;
	/** @hurt: power at level 1. */
	int basePower;
	/** Status on hit: -1 none, 0 stun, 1 poison, 2 root. */
	int effect;
	/** @fuhurt: buffs {attribute, base, per level}; status {value, duration, chance %}. */
	int[] params = new int[3];
	/** @cost: HP or MP paid at level 1. */
	int baseAmount;
	/** 0 pays HP, any other value MP. */
	int costType;
	/** @delay: ticks before the skill can be cast again. */
	int cooldown;
}
