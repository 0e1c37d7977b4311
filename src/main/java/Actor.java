/**
 * Actor builds on Target's animated sprite state with combat numbers and two ways of moving.
 * Facing is the state column and the row is 0 when standing and 1 when walking. updateAi wanders
 * the actor around a fixed center, turning back near the edge and pausing between walks. tryMoveTo
 * is called once per tick until it returns true: tile mode plans a PathFinder route on the first
 * call and then follows it, while free mode steps diagonally. Both modes and updateAi move through
 * moveBy or posX/posY and leave drawing to Target.advanceFrame. Counters and buffs change only
 * through resetCounters, addToCounter and pushDamage.
 */
public class Actor extends Target {
	public int extraCounter;
	public boolean aiEnabled = false;
	public boolean paused = false;
	public boolean chasing = false;

	/**
	 * Wander anchor, rounded down to a multiple of 4 like the start position; updateAi turns the
	 * actor back once it walks more than 50 pixels past it.
	 */
	public int centerX;
	public int centerY;
	public int stepsTaken;
	public int turnCount;
	public int pathCount;
	/**
	 * Route as {column, row} tile pairs. While it is set, tile-mode calls follow it from the last
	 * entry toward index 0; it is null again once the route ends.
	 */
	int[][] pathPoints;
	int pathIndex;
	public int lastDir = -1;
	public int stepSize = 1;
	public int lastTurn = -1;
	public int speedMul = 1;
	public int waitTicks = 0;
	public int shield;
	public int missCount;
	public int attackBuff;
	public int defenseBuff;
	public int magicPowerBuff;
	public int magicResistBuff;
	public int deathCount;
	int idleTicks = 0;
	public int maxSpeed = 1;
	public int minSpeed = 1;
	public int accelMul = 1;
	public int decelMul = 1;
	public boolean stuck = false;
	public int moveRange = 200;
	public int spanX;
	public int spanY;
	public int seed;
	public int cooldown;
	/**
	 * All three slots start at -1 until pushDamage fills them.
	 */
	int[] damageNumbers = {-1, -1, -1};
	int pauseTicks = 0;
	int standTicks = 0;
	boolean attacking;
	boolean hidden;
	boolean moving;
	int targetX;
	int targetY;
	int targetDir;
	int hp, mp, maxHp, maxMp;
	int attack, defense, magicPower, magicResist;
	int statusType = -1;
	int statusValue;
	int statusTimer;
	int effectType = -1;
	Animation effectAnim;
	int effectFrame;
	int comboBonus;
	int textStack;

	public Actor(GameScreen2 world, byte z, int tag, int x, int y, int animSet) {
		// x/4*4 and x - x%4 give the same value in Java for any int, e.g. 13 becomes 12 and -13
		// becomes -12.
		super(world, z, tag, x / 4 * 4, y / 4 * 4, 0, 0, (byte)4, animSet);
		centerX = x - x % 4;
		centerY = y - y % 4;
	}

	/**
	 * Keeps the three latest damage numbers with the newest at index 0; the oldest falls off.
	 */
	public void pushDamage(int damage) {
		for(int i = 2; i > 0; --i) {
			damageNumbers[i] = damageNumbers[i - 1];
		}

		damageNumbers[0] = damage;
	}

	public void resetCounters() {
		shield = 0;
		missCount = 0;
		attackBuff = 0;
		defenseBuff = 0;
		magicPowerBuff = 0;
		magicResistBuff = 0;
		deathCount = 0;
	}

	/**
	 * Types 0 to 6 pick shield, miss, attack, defense, magic power, magic resist and death
	 * counters; any other type changes nothing.
	 */
	public void addToCounter(int type, int amount) {
		switch(type) {
			case 0:
				shield += amount;
				break;
			case 1:
				missCount += amount;
				break;
			case 2:
				attackBuff += amount;
				break;
			case 3:
				defenseBuff += amount;
				break;
			case 4:
				magicPowerBuff += amount;
				break;
			case 5:
				magicResistBuff += amount;
				break;
			case 6:
				deathCount += amount;
		}
	}

	/**
	 * Returns false while still moving and true when finished, when no route exists, or in free
	 * mode when either offset is within 4 pixels.
	 */
	public boolean tryMoveTo(int targetX, int targetY, boolean useTileNav) {
		if(useTileNav) {
			if(pathPoints == null) {
				// Shifts the target by the same 8 and 16 pixel offsets used when comparing against
				// path points below.
				targetX -= 8;
				targetY -= 16;
				PathFinder finder = new PathFinder(screen, this);
				// tiles are 16 pixels; round the start and end points to tile coordinates
				int startCol = targetX > posX ? (posX % 16 > 8 ? posX / 16 + 1 : posX / 16) : (posX % 16 > 8 ? posX / 16 : posX / 16 - 1);
				int startRow = targetY > posY ? (posY % 16 == 0 ? posY / 16 - 1 : posY / 16) : posY / 16 - 1;
				int endCol = targetX % 16 > 8 ? targetX / 16 + 1 : targetX / 16;
				int endRow = targetY % 16 > 8 ? targetY / 16 + 1 : targetY / 16;
				int[][] path = finder.findPath(startCol, startRow, endCol, endRow);
				if(path == null) {
					// No route counts as done, so a caller looping until true stops rather than
					// retrying forever.
					return true;
				}

				pathPoints = path;
				// Following starts from the last entry and counts down; an empty route gives index
				// 0, which ends the walk on the next call.
				pathIndex = path.length - 1;
				if(pathIndex < 0) {
					pathIndex = 0;
				}
			} else if(pathIndex > 0) {
				// A path point's pixel spot is (column*16+8, row*16+16); reaching it exactly moves
				// on to the next entry.
				if(posX == pathPoints[pathIndex][0] * 16 + 8 && posY == pathPoints[pathIndex][1] * 16 + 16) {
					--pathIndex;
				} else {
					int dirToTarget = getDirection(pathPoints[pathIndex][0] * 16 + 8, pathPoints[pathIndex][1] * 16 + 16);
					setState(dirToTarget, 1, -1);
					// do not step past the next path point
					int stepSize = speed;
					switch(dirToTarget) {
						case 0:
							// The step is clipped so the actor lands exactly on the point, e.g.
							// speed 4, posY 100 and point y 98 give a step of 2.
							if(posY - (pathPoints[pathIndex][1] * 16 + 16) < speed) {
								stepSize = posY - (pathPoints[pathIndex][1] * 16 + 16);
							}
							break;
						case 1:
							if(pathPoints[pathIndex][1] * 16 + 16 - posY < speed) {
								stepSize = pathPoints[pathIndex][1] * 16 + 16 - posY;
							}
							break;
						case 2:
							if(posX - (pathPoints[pathIndex][0] * 16 + 8) < speed) {
								stepSize = posX - (pathPoints[pathIndex][0] * 16 + 8);
							}
							break;
						case 3:
							if(pathPoints[pathIndex][0] * 16 + 8 - posX < speed) {
								stepSize = pathPoints[pathIndex][0] * 16 + 8 - posX;
							}
					}

					moveBy(stepSize, false);
				}
			} else if(pathIndex == 0) {
				// Entry 0 is not walked to; once the index reaches it, the actor stands and the
				// route is dropped.
				standStill();
				pathPoints = null;
				return true;
			}
		} else {
			// Each step moves 4 pixels on both axes. e.g. deltaX 10 and deltaY 3 do not fit any
			// diagonal branch, so the call returns true at once.
			int deltaX = posX - targetX;
			int deltaY = posY - targetY;
			if(deltaX > 4 && deltaY > 4) {
				posX -= 4;
				posY -= 4;
			} else if(deltaX < -4 && deltaY > 4) {
				posX += 4;
				posY -= 4;
			} else if(deltaX < -4 && deltaY < -4) {
				posX += 4;
				posY += 4;
			} else {
				if(deltaX <= 4 || deltaY >= -4) {
					pathPoints = null;
					return true;
				}

				posX -= 4;
				posY += 4;
			}
		}

		return false;
	}

	void updateAi() {
		if(!aiEnabled) {
			advanceFrame();
		} else {
			int currentCol = getColumn();
			// turn back when wandering more than 50 pixels away from the center
			if((posY > centerY + 50 && currentCol == 1 || posY < centerY - 50 && currentCol == 0 || posX > centerX + 50 && currentCol == 3 || posX < centerX - 50 && currentCol == 2) && isInRow(1)) {
				setState(currentCol, 0, -1);
			}

			// A step blocked by screen.tryStep also makes the actor stand, which starts the
			// turn-around below.
			if(!moveBy(2, true) && isInRow(1)) {
				setState(currentCol, 0, -1);
			}

			// While standing, the actor turns back at once and ticks are counted; after about
			// eleven it walks again, sometimes in a random column.
			if(isInRow(0)) {
				if(standTicks == 0) {
					currentCol = Util.oppositeDirection(currentCol);
					setState(currentCol, 0, -1);
				}

				if(standTicks <= 10) {
					++standTicks;
				}

				if(standTicks > 10) {
					if(Util.random(100) > 50) {
						currentCol = Util.random(3);
					}

					setState(currentCol, 1, -1);
					// Resetting to 0 makes the next stop turn around again.
					standTicks = 0;
				}
			}

			advanceFrame();
		}
	}

	boolean moveBy(int distance, boolean checkBounds) {
		// Only row 1, walking, moves; standing or other rows leave the position unchanged and
		// return false.
		if(action / 4 != 1) {
			return false;
		} else {
			// Any nonzero answer from tryStep for the current facing blocks the step.
			if(checkBounds && screen.tryStep(this, getColumn()) != 0) {
				return false;
			} else {
				switch(action % 4) {
					case 0:
						posY -= distance;
						return true;
					case 1:
						posY += distance;
						return true;
					case 2:
						posX -= distance;
						return true;
					case 3:
						posX += distance;
					default:
						return true;
				}
			}
		}
	}
}
