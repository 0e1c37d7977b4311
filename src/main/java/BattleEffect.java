import java.util.Vector;

/**
 * A cast skill: Hero.skillStates holds one per learned skill (level, cooldown, scaled power), and
 * MoveEffects.spawnEffects makes the sub-effects that move, animate and hit. Its sprite is the
 * magic group (2) of the AnimationCache.
 */
public class BattleEffect extends Target {
	GameScreen2 source;
	int magicId;
	/** 1 hits the monsters, -1 hits the hero. */
	int side;
	int level = 1;
	int cooldown;
	int power;
	int range;
	/** HP or MP the cast costs. */
	int amount;
	Actor actor;
	/** Ticks left; -1 = no timer, the effect ends in its own type's branch. */
	int timer = -1;
	/** Pixels per tick; type 9 falls at step, step + 3 and step + 6. */
	int step = 4;
	int hits;
	int hitCount;
	int startX;
	int startY;
	/** int[2] rows {target id, hits}. */
	Vector targets;
	/** The caster has finished its cast animation, so the effect runs. */
	boolean done;
	int mode = 1;

	public BattleEffect(GameScreen2 source, int spriteId, int magicId, int side) {
		// spriteId is narrowed to a byte. The last argument 2 is the magic group of the
		// AnimationCache.
		super(source, (byte)spriteId, magicId, 0, 0, 0, 0, (byte)4, 2);
		this.source = source;
		this.magicId = magicId;
		this.side = side;
	}

	/**
	 * Only records the origin; the position given as 0, 0 to the Target constructor is not changed
	 * here.
	 */
	void setStart(int x, int y) {
		startX = x;
		startY = y;
	}
}
