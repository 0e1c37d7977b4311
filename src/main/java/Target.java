/**
 * Animated sprite state. action encodes column plus row times 4, where column is the facing and
 * row the activity. advanceFrame, called once per tick, counts frameTimer down and steps frames.
 * Per-frame delays come from GameScreen2.frameDelays or else stepDelay. When the last frame ends,
 * loopCount and the queued state decide what plays next. setState, queueState and standStill
 * change what advanceFrame plays.
 */
public class Target {
	int posX;
	int posY;
	byte stepDelay = 4;
	byte pauseDelay;
	byte speed;
	byte frameTimer;
	public int targetIndex = -1;
	public boolean active = true;
	GameScreen2 screen;
	int frame;
	int action;
	int queuedState = -1;
	int queuedRepeat = -1;
	byte spriteId = -1;
	int id;
	boolean initialized = false;
	boolean idle = true;
	int spriteType = -1;
	/**
	 * -1 loops forever; otherwise it drops by one after each full pass.
	 */
	int loopCount = 1;
	boolean finished = false;
	int lastState;
	int lastFrame;
	boolean fromCache;
	boolean dirty;
	/**
	 * While set, the animation holds on its last frame.
	 */
	boolean pending;
	boolean visible = true;
	int emote = -1;
	boolean emoteDone;
	boolean overlay;

	public Target() {
		lastState = action;
		lastFrame = frame;
		dirty = true;
		pending = false;
	}

	public Target(int x, int y) {
		lastState = action;
		lastFrame = frame;
		dirty = true;
		pending = false;
		posX = x;
		posY = y;
	}

	public Target(GameScreen2 w, byte z, int tag, int x, int y, int f, int s, byte speed, int animSet) {
		lastState = action;
		lastFrame = frame;
		dirty = true;
		pending = false;
		screen = w;
		spriteType = animSet;
		spriteId = z;
		id = tag;
		posX = x;
		posY = y;
		action = s;
		frame = f;
		this.speed = speed;
		initialized = true;
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void advanceFrame() {
		// The delay table is searched only when the state or frame changed, or dirty is set.
		if(lastState != action || lastFrame != frame || dirty) {
			fromCache = restoreFromCache();
			lastState = action;
			lastFrame = frame;
			dirty = false;
		}

		--frameTimer;
		if(frameTimer == 0) {
			if(frame < screen.animationCache.getFrame(spriteId, spriteType).getFrameCount(action) - 1) {
				++frame;
			} else {
				if(pending) {
					frame = screen.animationCache.getFrame(spriteId, spriteType).getFrameCount(action) - 1;
				} else {
					// e.g. loops 2 ends after the second pass, then switches to the queued state
					// or to row 0 with the same facing.
					if(loopCount != -1) {
						--loopCount;
					}

					// loops used up: switch to the queued state or fall back to the base direction
					if(loopCount == 0) {
						if(queuedState == -1) {
							action %= 4;
							loopCount = 0;
						} else {
							action = queuedState;
							queuedState = -1;
							loopCount = queuedRepeat;
						}
					}

					frame = 0;
				}
			}

			// fromCache still describes the frame shown before this step; the next call sees the
			// new frame and reloads the timer through restoreFromCache.
			if(!fromCache) {
				frameTimer = stepDelay;
			} else {
				frameTimer = pauseDelay;
			}
		}

	}

	/**
	 * True on the final tick of the last frame, since frameTimer 1 means the next advanceFrame
	 * moves on.
	 */
	public boolean isFinished() {
		return frame == screen.animationCache.getFrame(spriteId, spriteType).getFrameCount(action) - 1 && frameTimer == 1;
	}

	public boolean isAtLastFrameAfter(int frames) {
		return frame + frames == screen.animationCache.getFrame(spriteId, spriteType).getFrameCount(action) - 1 && frameTimer == 1;
	}

	public boolean isAtFirstFrame() {
		return frame == 0;
	}

	/**
	 * The first matching {id, state, frame, delay, animSet} entry wins; without one, the timer
	 * falls back to stepDelay.
	 */
	public boolean restoreFromCache() {
		if(GameScreen2.frameDelays != null) {
			int cacheCount = GameScreen2.frameDelays.size();

			// entries: {levelId, state, frame, delay, animSet}
			for(int i = 0; i < cacheCount; ++i) {
				int[] cached = (int[])GameScreen2.frameDelays.elementAt(i);
				if(cached[0] == id && cached[1] == action && cached[2] == frame && cached[4] == spriteType) {
					pauseDelay = (byte)cached[3];
					frameTimer = pauseDelay;
					return true;
				}
			}
		}

		frameTimer = stepDelay;
		return false;
	}

	/**
	 * Applies once the current loops run out, with loops becoming the new loopCount.
	 */
	void queueState(int s, int row, int loops) {
		queuedState = s + row * 4;
		queuedRepeat = loops;
	}

	/**
	 * e.g. s 2 and row 1 give 6; if the sprite has 6 states or fewer, it falls back to 2. The
	 * frame is reset only when action differs from the last state advanceFrame saw.
	 */
	void setState(int s, int row, int loops) {
		queuedRepeat = -1;
		queuedState = -1;
		loopCount = loops;
		action = s + row * 4;
		if(action >= screen.animationCache.getFrame(spriteId, spriteType).getStateCount() || action < 0) {
			action = s;
		}

		if(lastState != action) {
			frame = 0;
		}

	}

	public void standStill() {
		action %= 4;
		loopCount = -1;
	}

	/**
	 * The larger offset decides and ties go vertical, e.g. dx 5 and dy -5 give 0, up.
	 */
	public int directionTo(int targetX, int targetY) {
		int vertDir = targetY - posY > 0 ? 1 : 0;
		int horizDir = targetX - posX > 0 ? 3 : 2;
		return Math.abs(targetX - posX) > Math.abs(targetY - posY) ? horizDir : vertDir;
	}

	/**
	 * Any horizontal offset wins, e.g. dx 1 and dy 100 give 3; the same position gives 0.
	 */
	public int getDirection(int targetX, int targetY) {
		byte result = -1;
		if(targetX - posX > 0) {
			result = 3;
		} else if(targetX - posX < 0) {
			result = 2;
		}

		if(result == -1) {
			result = (byte)(targetY - posY > 0 ? 1 : 0);
		}

		return result;
	}

	public int getRow() {
		return action / 4;
	}

	public boolean isInRow(int s) {
		boolean matches = false;
		if(action / 4 == s) {
			matches = true;
		}

		return matches;
	}

	int getColumn() {
		return action % 4;
	}

	/**
	 * The facing: column 0 up, 1 down, 2 left, 3 right.
	 */
	public int getDirection() {
		return action % 4;
	}
}
