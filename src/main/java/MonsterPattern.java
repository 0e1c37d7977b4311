/**
 * AI settings of a monster type, one line of /option/pattern.txt (UnitDatabase.patterns).
 */
public class MonsterPattern {
	/** Never wanders or chases. */
	boolean passive;
	/** 0..100: wander, skill and attack chances. */
	int aggression;
	/** Pixels: engage radius, and twice the wander leash around the spawn point. */
	int range;
	/**
	 * Even when set, each attack also depends on the aggression chance.
	 */
	boolean canAttack;
	/** Pixels: melee reach. */
	int chaseRange;
	boolean canUseSkill;
	/** Walks diagonally through walls instead of by path. */
	boolean flying;
	/** -1: never knocked back and not healed on returning home. */
	int moveMode;
}
