/*
 * Turns a cast magic into positioned sub-effects, moves them every frame, and applies their hit
 * boxes to monsters or the hero. spawnEffects looks up the Item for the effect's magicId and does
 * the per-type caster setup. It asks buildTargets for start points, creates one BattleEffect per
 * point, scales it with scaleByLevel and puts it into battle.battleEffects or
 * battle.sortedEffects. updateEffects walks both lists merged, advances animation, timers and
 * movement by item type, and calls applyHitEffect while an effect is in mode 1. applyHitEffect
 * limits repeat hits per monster id through canTarget and recordTarget, and limits hero hits
 * through belowHitLimit and countHit. The caster's attacking, pending and effectType flags are
 * shared state that both spawning and updating read and clear.
 */
import java.util.Vector;

public class MoveEffects
{
	GameScreen2 battle;
	byte defaultStep = 4;
	
	int stageCount = 9;
	/**
	 * Running totals changed by applyStageChange, one per type index 0 to 6 in declaration order.
	 */
	public int passiveMaxHp, passiveMaxMp, passiveAttack, passiveDefense, passiveMagicPower, passiveMagicResist, passiveEvasion;
	
	public MoveEffects (GameScreen2 battle)
	{
		this.battle = battle;
	}
	
	/**
	 * Adds stages to the total chosen by type; stages may be negative, nothing is clamped, and a
	 * type outside 0 to 6 changes nothing.
	 */
	public void applyStageChange (int type, int stages)
	{
		switch (type)
		{
		case 0:
			passiveMaxHp += stages;
			break;
		case 1:
			passiveMaxMp += stages;
			break;
		case 2:
			passiveAttack += stages;
			break;
		case 3:
			passiveDefense += stages;
			break;
		case 4:
			passiveMagicPower += stages;
			break;
		case 5:
			passiveMagicResist += stages;
			break;
		case 6:
			passiveEvasion += stages;
			break;
		}
	}
	
	/** Scales the effect's power, range and amount by its level. */
	public void scaleByLevel (BattleEffect effect)
	{
		Item effectItem = MagicManager.getMagic (effect.magicId);
		
		// Integer math, and level 1 gives the base values. With basePower 10 at level 3: 10 / 2 *
		// 2 + 10 = 20; with basePower 1 the half rounds to 0, so power never grows.
		effect.power = effectItem.basePower / 2 * (effect.level - 1) + effectItem.basePower;
		// Range grows by a fifth of baseDuration per level. With baseDuration 4, 4 / 5 is 0, so
		// range stays 4 at every level.
		effect.range = effectItem.baseDuration / 5 * (effect.level - 1) + effectItem.baseDuration;
		effect.amount = effectItem.baseAmount / 2 * (effect.level - 1) + effectItem.baseAmount;
	}
	
	/** Spawns the sub-effects of a magic cast by the given actor.
	 * 
	 * @param actor: the entity invoking the power. */
	public void spawnEffects (BattleEffect effect, Actor actor)
	{
		BattleEffect[] subEffect;
		Vector<int[]> targets;
		Item effectItem = MagicManager.getMagic(effect.magicId);
		int i;
		
		// Set before buildTargets and the sub-effects read effect.actor.
		effect.actor = actor;
		
		if (actor.spriteType == 1) {
		}
		
		// Type -2 only stores its power as the actor's combo bonus and ends the attack; no
		// sub-effects are spawned.
		if (effectItem.type == -2) {
			actor.comboBonus = effect.power;
			actor.attacking = false;
			return;
		}
		
		if (effectItem.type == 1
				|| effectItem.type == 0) {
			// the actor is already casting
			if (actor.effectType != -1)
			{
				actor.attacking = false;
				return;
			}
			
			actor.effectType = effectItem.id;
			// Second argument example: params {p0, 10, 5} at level 3 gives 10 + 5 * 2 = 20.
			actor.addToCounter (effectItem.params[0], effectItem.params[1]
			                + effectItem.params[2] * (effect.level - 1));
		}

		if (effectItem.type == 13)
		{
		}
		
		// The level-scaled range is passed as the area that type 7 uses as its search radius
		// around the caster.
		targets = buildTargets (effectItem.type, effect.range, effect.actor);
		// An empty target list spawns nothing, so the cast has no visible effect.
		subEffect = new BattleEffect [targets.size()];
		
		for (i = 0; i < subEffect.length; i++) {
			// Each sub-effect copies source, sprite, magic and side from the parent; the parent
			// itself is never added to either list.
			subEffect[i] = new BattleEffect (effect.source,
					effect.spriteId, effect.magicId, effect.side);

			subEffect[i].level = effect.level;
			subEffect[i].actor = effect.actor;
			// Recomputed from the item, so every sub-effect gets the same level-scaled power,
			// range and amount.
			scaleByLevel (subEffect[i]);
			int[] point = targets.elementAt (i);
			subEffect[i].setPosition (point[0], point[1]);
			subEffect[i].setStart (point[0], point[1]);
			
			// Setting done to true lets a sub-effect move at once; the others wait in
			// updateEffects until their caster's animation has finished.
			switch (effectItem.type)
			{
			case 0:
				// Index 0 is the point above the caster and 1 the point below, matching the order
				// from buildTargets; updateEffects uses getDirection 0 to keep the effect above.
				subEffect[i].setState (i, 0, -1);
				subEffect[i].timer = effectItem.baseDuration;
				subEffect[i].done = true;
				subEffect[i].hits = 2;
				break;
			case 1:
				subEffect[i].setState (0, 0, -1);
				subEffect[i].done = true;
				subEffect[i].timer = effectItem.baseDuration;
				break;
			case 2:
				subEffect[i].setState (actor.getDirection(), 0, 3);
				subEffect[i].pending = true;
				subEffect[i].step = 6;
				subEffect[i].hits = 2;
				break;
			case 3:
				subEffect[i].setState (0, 0, 1);
				break;
			case 4:
				subEffect[i].setState (0, 0, 1);
				break;
			case 5:
				subEffect[i].setState (0, 0, 1);
				// Type 5 counts down over its level-scaled range rather than baseDuration.
				subEffect[i].timer = subEffect[i].range;
				subEffect[i].pending = true;
				break;
			case 6:
				subEffect[i].setState (4, 0, 2);
				subEffect[i].queueState (battle.hero.getDirection(), 0, 1);
				// Type 6 holds the caster's pending flag; the projectile takes it over in
				// updateEffects once it starts moving.
				actor.pending = true;
				subEffect[i].step = 8;
				subEffect[i].hits = 2;
				break;
			case 7:
				subEffect[i].setState (0, 0, 1);
				subEffect[i].hits = 2;
				subEffect[i].step = 6;
				if (subEffect[i].side == -1) {
					// An enemy-side caster stays pending until the effect's animation loop ends,
					// where updateEffects clears it.
					subEffect[i].actor.pending = true;
				}
				break;
			case 8:
				subEffect[i].setState (actor.getDirection(), 0, -1);
				subEffect[i].step = 3;
				subEffect[i].hits = 2;
				break;
			case 9:
				int direction = 0;
				// Picks the fall speed used by updateEffects: indices 3, 13 and 23 get direction
				// 2, multiples of 5 get 1, the rest 0. For example i = 10 gives 1 and i = 7 gives
				// 0.
				if (i == 3 || i == 13 || i == 23)
					direction = 2;
				else if (i % 5 == 0)
					direction = 1;
				subEffect[i].timer = effectItem.baseDuration;
				subEffect[i].setState (direction, 0, -1);
				subEffect[i].done = true;
				break;
			case 10:
				subEffect[i].setState (0, 0, -1);
				// staggered start for each sub-effect
				subEffect[i].timer = 100 + (i + 1) * 20;
				subEffect[i].hits = 2;
				subEffect[i].done = true;
				break;
			case 11:
			case 15:
				subEffect[i].setState (0, 0, 1);
				subEffect[i].hits = 2;
				subEffect[i].actor.pending = true;
				break;
			case 12:
				subEffect[i].setState (1, 0, -1);
				subEffect[i].pending = true;
				subEffect[i].done = true;
				subEffect[i].step = 6;
				subEffect[i].hits = 2;
				break;
			case 14:
				subEffect[i].setState (0, 0, 1);
				subEffect[i].done = true;
				subEffect[i].hits = 2;
				break;
			}
			
			// updateEffects merges both lists and removes from the one an effect came from.
			if (effectItem.depthSorted) {
				battle.sortedEffects.addElement (subEffect[i]);
			} else {
				battle.battleEffects.addElement (subEffect[i]);
			}
		}
	}
	
	/** Advances all effects, applies their hits and removes finished ones. */
	public void updateEffects()
	{
		// The merged order is what lets index z be mapped back to the source list on removal.
		Vector vector = battle.mergeBattleEffects (battle.battleEffects, battle.sortedEffects);

		// z only advances when an effect stays; after a removal the next element has shifted into
		// slot z.
		for (int z = 0; z != vector.size(); )
		{
			BattleEffect effect = (BattleEffect) vector.elementAt (z);
			Item currentItem = MagicManager.getMagic (effect.magicId);

			// the effect waits for its caster before it starts
			if (!effect.done && effect.active)
			{
				// A caster that stopped attacking cancels its waiting effect, which is then
				// removed on a later pass through the inactive branch.
				if (!effect.actor.attacking)
					effect.active = false;
				else if (effect.actor.isInRow (2)
						&& currentItem.type == 4)
				{
					if (effect.actor.attacking)
						effect.done = true;
					effect.actor.attacking = false;
				}

				// When the caster's animation finishes during an attack, the effect is released.
				// For types 0, 7, 8, 11 and 15 the caster keeps attacking, because the effect's
				// own branch clears that flag later.
				if (effect.actor.isFinished())
				{
					if (effect.actor.attacking)
						effect.done = true;

					if (currentItem.type != 8
							&& currentItem.type != 7
							&& currentItem.type != 0
							&& currentItem.type != 11
							&& currentItem.type != 15)
						effect.actor.attacking = false;
				}
				z++;
			} else
			{
				effect.advanceFrame();

				// The end of the animation loop ends the effect and frees its caster.
				if (effect.loopCount == 0)
				{
					effect.active = false;
					effect.actor.attacking = false;

					if (effect.side == -1) {
						effect.actor.pending = false;
					}
				}
				
				if (effect.active)
				{

				if (effect.timer > 0)
				{
					if (currentItem.type == 0
						|| currentItem.type == 1) {
						// When params[0] is 0 and the caster's shield is 0, the timer is forced to
						// 1 and then drops to 0 below. On the next frame the effect ends and the
						// caster can cast again.
						if (currentItem.params[0] == 0 && effect.actor.shield == 0) {
							effect.timer = 1;
						}
					}
	
					// Types 10, 11 and 15 count their timers inside their own branches below.
					if (currentItem.type != 10
							&& currentItem.type != 11
							&& currentItem.type != 15)
					{
						effect.timer--;
					}
				} else
				if (effect.timer == 0) {
					// Releasing effectType and the counters lets spawnEffects accept the next type
					// 0 or 1 cast from this actor.
					if (currentItem.type == 0
							|| currentItem.type == 1) {
						effect.actor.effectType = -1;
						effect.actor.resetCounters();
					}
					effect.active = false;
				}
				// Advanced before the switch because the hit-box step below may skip the rest of
				// the loop body.
				z++;

				switch (currentItem.type)
				{
				case 0:
					// Stays glued to the caster each frame, one pixel above or below depending on
					// direction.
					effect.posX = effect.actor.posX;
					if (effect.actor.attacking && effect.actor.isInRow (0)) {
						effect.actor.attacking = false;
					}

					if (effect.getDirection() == 0) {
						effect.posY = effect.actor.posY - 1;
					} else {
						effect.posY = effect.actor.posY + 1;
					}
					break;
				case 1:
					if (effect.actor.attacking && effect.actor.isInRow (0)) {
						effect.actor.attacking = false;
					}
					
					effect.posX = effect.actor.posX;
					effect.posY = effect.actor.posY + 1;
					
					break;
				case 2:
				case 12:
					// Moves step pixels a frame while within range of a point 15 pixels above its
					// start. Leaving that range ends both the effect and the caster's attack.
					if (Collision.inRange (effect.posX, effect.posY,
							effect.startX,
							effect.startY - 15,
							effect.range)) {
						switch (effect.getDirection())
						{
							case 0:
								effect.posY = effect.posY - effect.step;
								break;
							case 1:
								effect.posY = effect.posY + effect.step;
								break;
							case 2:
								effect.posX = effect.posX - effect.step;
								break;
							case 3:
								effect.posX = effect.posX + effect.step;
								break;
						}
					} else {
						effect.actor.attacking = false;
						effect.active = false;
					}
					break;
				case 3:
					// Heals once the effect is in mode 1 with its animation finished, capping hp
					// at maxHp and recording the amount in battle.shownHeal.
					if (effect.mode == 1 && effect.isFinished())
					{
						effect.actor.hp += (effect.power);
						battle.shownHeal = effect.power;

						if (effect.actor.hp
						> effect.actor.maxHp)
							effect.actor.hp = effect.actor.maxHp;
					}
					break;
				case 6:
					if (Collision.inRange (effect.posX, effect.posY,
							effect.startX,
							effect.startY - 15,
							effect.range)) {
						// Action 4 is the state set at spawn; while in it the projectile stays put
						// and keeps its pending flag cleared.
						if (effect.action == 4) {
							effect.pending = false;
						} else {
							// After the queued state starts, the projectile flies only while it or
							// its caster is pending; when neither is, it ends.
							if (effect.actor.pending || effect.pending) {
								// take over the caster's pending flag
								if (!effect.pending)
									effect.actor.pending = false;
								effect.pending = true;
								switch (effect.getDirection())
								{
									case 0:
										effect.posY = effect.posY - effect.step;
										break;
									case 1:
										effect.posY = effect.posY + effect.step;
										break;
									case 2:
										effect.posX = effect.posX - effect.step;
										break;
									case 3:
										effect.posX = effect.posX + effect.step;
										break;
								}
							} else {
								effect.active = false;
							}
						}
					} else {
						effect.active = false;
					}
					break;
				case 7:
					// A player-side type 7 effect frees the caster at once instead of waiting for
					// the effect to end.
					if (effect.side == 1) {
						effect.actor.attacking = false;
					}
					break;
				case 8:
					// Same flight as type 2, but range is measured from the start point itself and
					// the spawn step is 3.
					if (Collision.inRange (effect.posX, effect.posY,
							effect.startX,
							effect.startY,
							effect.range)) {
						switch (effect.getDirection())
						{
							case 0:
								effect.posY = effect.posY - effect.step;
								break;
							case 1:
								effect.posY = effect.posY + effect.step;
								break;
							case 2:
								effect.posX = effect.posX - effect.step;
								break;
							case 3:
								effect.posX = effect.posX + effect.step;
								break;
						}
					} else {
						effect.actor.attacking = false;
						effect.active = false;
					}
					break;
				case 9:
					// Only the left and bottom edges are checked, because these effects fall down
					// and to the left from the top and right of the view. Direction 1 adds 3 to
					// the step and direction 2 adds 6.
					if (effect.posX > battle.camX - 30
							&& effect.posY < battle.camY + GameScreen2.canvas.canvasHeight + 30)
					{
						effect.timer--;
						switch (effect.getDirection())
						{
						case 0: // down left
							effect.posX = effect.posX - effect.step;
							effect.posY = effect.posY + effect.step;
							break;
						case 1: // down left
							effect.posX = effect.posX - (effect.step + 3);
							effect.posY = effect.posY + (effect.step + 3);
							break;
						case 2: // down left
							effect.posX = effect.posX - (effect.step + 6);
							effect.posY = effect.posY + (effect.step + 6);
							break;
						}
					} else {
						effect.timer--;
						
						// Once off screen the effect keeps recycling to its spawn point while the
						// hero still attacks. When the hero stops, a hero in action 41 is set to
						// state 42 and the effect ends.
						if (battle.hero.action == 41
								&& effect.timer <= 1)
							effect.actor.attacking = false;
						
						if (!battle.hero.attacking) {
							if (battle.hero.action == 41)
								battle.hero.setState (42, 0, 1);
							effect.active = false;
						} else {
							// restart from the spawn point
							effect.posX = effect.startX;
							effect.posY = effect.startY;
						}
					}
					
					break;
				case 10:
					int steps = 6;
					// Above 100 the timer is only the staggered delay set at spawn.
					if (effect.timer > 100){
						effect.timer--;
					}else if (effect.timer == 100) {
						effect.timer--;
						int deltaX = battle.hero.posX - effect.posX;
						int deltaY = battle.hero.posY - effect.posY;

						// aim once at the player's position
						int quadrant = 0;
						// Quadrants match the movement below: 0 is right and down, 1 left and
						// down, 2 left and up, 3 right and up. The deltas are made non-negative.
						if (deltaX >= 0
								&& deltaY >= 0) {
							quadrant = 0;
						} else if (deltaX < 0
								&& deltaY >= 0) {
							deltaX = deltaX * -1;
							quadrant = 1;
						} else if (deltaX < 0
								&& deltaY < 0) {
							deltaX = deltaX * -1;
							deltaY = deltaY * -1;
							quadrant = 2;
						} else if (deltaX >= 0
								&& deltaY < 0) {
							deltaY = deltaY * -1;
							quadrant = 3;
						}
							effect.setState (quadrant, 0, -1);
							
							effect.step = 6;
							
							// horizontal step per vertical step of 6, in fixed point
							if (deltaY != 0)
								effect.step = ((deltaX * 1000)
													/ ((deltaY * 1000) / steps));
					} else if (effect.timer > 30) {
						effect.timer--;

							// Divides both axis steps by the same factor to cap the speed while
							// keeping the aim. Step 12 gives (12 + 6) / 6 = 3, so each frame moves
							// 2 vertically and 4 horizontally.
							int accuracy = (effect.step + 6) / 6;
							if (accuracy == 0)
								accuracy++;
							
							switch (effect.getDirection())
							{
							case 0:
								effect.posY += 6 / accuracy;

								effect.posX += effect.step / accuracy;
								break;
							case 1:
								effect.posY += 6 / accuracy;

								effect.posX -= effect.step / accuracy;
								break;
							case 2:
								effect.posY -= 6 / accuracy;

								effect.posX -= effect.step / accuracy;
								break;
							case 3:
								effect.posY -= 6 / accuracy;

								effect.posX += effect.step / accuracy;
								break;
							}
					} else {
						// At timer 30 or below the shot ends after about 70 frames of flight.
						effect.actor.attacking = false;

						effect.active = false;
					}
					break;
				case 11:
				case 15:
					// Above 10 the effect waits, from 10 down to 6 it snaps to the hero's
					// position, and below that it stays where it was. These types end through
					// their animation loop.
					if (effect.timer > 10) {
						effect.timer--;
					} else if (effect.timer > 5) {
						// follow the player
						effect.posX = battle.hero.posX;
						effect.posY = battle.hero.posY;
						effect.timer--;
					}
					break;
				}
				
				// Types 0, 1 and 3 never hit; the others test the hit box of their current
				// animation frame, shifted to world position by adding posX and posY.
				if (currentItem.type != 0
						&& currentItem.type != 1
						&& currentItem.type != 3
						&& effect.mode == 1) {
					Region region = battle.animationCache.getFrame (effect.spriteId, effect.spriteType)
						.getRegion (effect.action, effect.frame);

					// no hit box in this frame
					if (region.x == 0
							&& region.y == 0
							&& region.width == 0
							&& region.height == 0) {
						continue;
					}

					region.x += effect.posX;
					region.y += effect.posY;

					applyHitEffect (region, currentItem, effect);
				}
				} else {
					vector.removeElementAt (z);
					
					// the merged list holds the effects first, then the extra effects
					int size = battle.battleEffects.size();
					
					if (z < size)
						battle.battleEffects.removeElementAt (z);
					else {
						battle.sortedEffects.removeElementAt (z - size);
					}
				}
			}
	 	}	
	}
	
	/** Applies the hit box of an effect to the monsters or to the player,
	 * depending on the effect's side. */
	public void applyHitEffect (Region region, Item item,
			BattleEffect effect)
	{
		// Player-side effects test every monster; each monster's frame box is moved to world
		// coordinates before the intersection test.
		if (effect.side == 1) {
			int size = battle.monsters.size();
			
			for (int i = 0; i < size; i++) {
				Monster monster = (Monster) battle.monsters.elementAt (i);
				Region targetBox = battle.animationCache.getFrame (monster.spriteId,
										monster.spriteType)
							.getRegion (monster.action, monster.frame);

				// add region to monster location
				targetBox.x += monster.posX;
				targetBox.y += monster.posY;

				if (Collision.intersects (
						targetBox.x, targetBox.y, targetBox.width, targetBox.height,
						region.x, region.y, region.width, region.height)
							&& canTarget (monster.id, effect, item.type)) {
					// A dead monster is passed over; the monsters after it are still hit.
					if (monster.hp <= 0)
						continue;
					
					// A status is applied when Collision.random(100) is below params[2]; for
					// example, params[2] of 30 applies it on draws 0 to 29. The status value and
					// timer come from params[0] and params[1].
					if (item.effect != -1) {
						if (Collision.random (100) < item.params[2]) {
							monster.statusType = item.effect;
							monster.statusValue = item.params[0];
							monster.statusTimer = item.params[1];
						}
					}

					// Type 5 deals no damage and is not recorded, so its per-target limit in
					// canTarget is never reached.
					if (item.type != 5) {
						// Damage adds the hero's magic power and buff to the effect's power,
						// whichever actor cast it.
						int level_power = battle.hero.magicPower
								+ effect.power + battle.hero.magicPowerBuff;
						int damage = monster.takeDamage(level_power, false, 2);

						recordTarget (monster.id, effect);
						
						// Only a nonzero hit sets hitFlag and knocks the monster one step in the
						// effect's direction.
						if (damage != 0) {
							battle.hitFlag = true;
							monster.tryMove (effect.getDirection(), 1);
						}
						
						// A critical hit is passed to pushDamage as a negative number.
						if (monster.criticalHit) {
							damage *= -1;
						}
							monster.pushDamage (damage);
					}
			}
			}
		} else if (effect.side == -1) {
			// The hero cannot be hit by enemy effects while in action 41.
			if (battle.hero.action == 41) {
				return;
			}
			
			Region targetBox = battle.animationCache.getFrame (battle.hero.spriteId, battle.hero.spriteType)
					.getRegion (battle.hero.action, battle.hero.frame);
			
			// add region to player location
			targetBox.x += battle.hero.posX;
			targetBox.y += battle.hero.posY;

			if (Collision.intersects (targetBox.x, targetBox.y, targetBox.width, targetBox.height,
						region.x, region.y, region.width, region.height)
							&& belowHitLimit (effect, item.type)) {
				if (battle.hero.hp <= 0)
					return;
				
				countHit (effect);
				
				if (item.effect != -1) {
					if (Collision.random (100) < item.params[2]) {
						battle.hero.statusType = item.effect;
						battle.hero.statusValue = item.params[0];
						battle.hero.statusTimer = item.params[1];
					}
				}

				// Enemy damage uses the casting actor's magic power and buff plus the effect's
				// power.
				int damage = effect.actor.magicPower + effect.power + effect.actor.magicPowerBuff;

				int dealt = battle.hero.takeDamage (damage, false);
				
				if (dealt != 0) {
					battle.hitFlag = true;
					battle.hero.setState (battle.hero.getDirection(), 6, 1);
				}
				
				if (battle.hero.critical) {
					dealt *= -1;
				}

				battle.hero.pushDamage (dealt);
				
				// On death the hero is set to state row 7 and marked pending, and the caster stops
				// attacking.
				if (battle.hero.hp <= 0) {
					effect.actor.attacking = false;
					
					battle.hero.setState (battle.hero.getDirection(), 7, 1);
					battle.hero.pending = true;
				}
			}
		}
		
		else if (effect.side == 0) {
			
		}
	}

	/** @return true while the effect has not reached its hit limit */
	boolean belowHitLimit (BattleEffect effect, int type) {
		// Types 2, 10, 11, 12 and 15 allow hitCount 0 and stop once it reaches 1. All other types
		// get limit 0, so they return false whenever hitCount is 0. The test is equality, so a
		// count already above the limit returns true.
		int hitLimit = 0;
		if (type == 10 || type == 11 || type == 12 || type == 2 || type == 15) {
			hitLimit = 1;
		}
		
		if (effect.hitCount == hitLimit)
			return false;
		return true;
	}

	void countHit (BattleEffect effect) {
		effect.hitCount++;
	}
	
	/** Counts a hit of the effect on the target with the given id. */
	void recordTarget (int targetId, BattleEffect effect) {
		// Linear search by id: a known target has its count raised, and a new one is appended as
		// {id, 1}.
		int size = effect.targets.size();
		int i;
		
		for (i = 0; i < size; i++) {
			int[] index = (int[]) effect.targets.elementAt (i);
			if (index[0] == targetId) {
				index[1]++;
				break;
			}
		}
		
		if (i == size) {
			int[] index = new int [] {targetId, 1};
			effect.targets.addElement (index);
		}
	}
	
	/** @return false if the effect already hit the target with the given id
	 * as often as its type allows */
	boolean canTarget (int targetId, BattleEffect effect, int item) {
		
		// Created lazily here; applyHitEffect calls recordTarget only after this check, so
		// recordTarget always finds a list.
		if (effect.targets == null) {
			effect.targets = new Vector<int[]>(3);
		}
		
		int hitLimit = 0; 
		// Types 8 and 9 are never limited. Records start at 1, so the default limit of 0 never
		// matches and leaves the other unlisted types unlimited as well.
		if (item != 8 && item != 9) {
			if (item == 14 || item == 2
					|| item == 4
					|| item == 5 || item == 11
					|| item == 15
					) {
				hitLimit = 1;
				
			} else if (item == 6
					|| item == 7) {
				// Types 6 and 7 stop after two hits on the same id; for example, the third overlap
				// with a monster whose count is 2 returns false.
				hitLimit = 2;
			}
			
			int size = effect.targets.size();
			
			for (int index = 0; index < size; index++) {
				int[] target = (int[]) effect.targets.elementAt (index);
				// [0] = target id, [1] = hit count
				if (target[0] == targetId && target[1] == hitLimit) {
					return false;
				}
			}
			
			return true;
		}
		
		return true;
	}
	
	/** Builds the start points of the sub-effects for the given magic type. */
	public Vector buildTargets (int type, int area, Actor actor) {
		// Types with no case here, including 13, return an empty list, so spawnEffects creates
		// nothing for them.
		Vector<int[]> targets = new Vector<int[]>();
		int[] target = new int[2];
		
		switch (type) {
			case 0:
				// Two separate arrays are needed because the list keeps references, and both
				// points must survive.
				target[0] = actor.posX;
				target[1] = actor.posY - 1;
				targets.addElement (target);
				
				target = new int[2];
				target[0] = actor.posX;
				target[1] = actor.posY + 1;
				targets.addElement (target);
				break;
			case 1:
			case 3:
				target[0] = actor.posX;
				target[1] = actor.posY + 1;
				targets.addElement (target);
				break;
			case 2:
			case 6:
				// A direction outside 0 to 3 leaves the point at 0, 0.
				switch (actor.getDirection()) {
				case 0:
					target[0] = actor.posX;
					target[1] = actor.posY - 30;
					break;
				case 1:
					target[0] = actor.posX;
					target[1] = actor.posY + 1;
					break;
				case 2:
					target[0] = actor.posX - 15;
					target[1] = actor.posY - 15;
					break;
				case 3:
					target[0] = actor.posX + 15;
					target[1] = actor.posY - 15;
					break;
				}
				targets.addElement (target);
				break;
			case 4:
			case 5:
				switch (actor.getDirection()) {
				case 0:
					target[0] = actor.posX;
					target[1] = actor.posY - 20;
					break;
				case 1:
					target[0] = actor.posX;
					target[1] = actor.posY + 15;
					break;
				case 2:
					target[0] = actor.posX - 30;
					target[1] = actor.posY + 1;
					break;
				case 3:
					target[0] = actor.posX + 30;
					target[1] = actor.posY + 1;
					break;
				}
					
				targets.addElement (target);
				break;
			case 7:
				// the player's side aims at monsters in range, others at the player
				if (actor.spriteType == 1) {
					for (int i = 0; i < battle.monsters.size(); i++) {
						if (Collision.inRange (actor.posX, actor.posY,
								((Target) battle.monsters.elementAt (i)).posX,
								((Target) battle.monsters.elementAt (i)).posY, area)) {
							int[] aim = new int[2];
							aim[0] = ((Target) battle.monsters.elementAt (i)).posX;
							aim[1] = ((Target) battle.monsters.elementAt (i)).posY + 1;
							targets.addElement (aim);
						}
					}
				} else {
					target[0] = battle.hero.posX;
					target[1] = battle.hero.posY + 1;
					targets.addElement (target);
				}
				// With no monster in range the caster's attack ends at once and spawnEffects gets
				// an empty list.
				if (targets.size() == 0)
					actor.attacking = false;
				break;
			case 8:
				// Four points 30 pixels out: above, below, and to the left and right lowered by
				// 15.
				for (int i = 0; i < 4; i++) {
					int[] aim = new int[2];
					aim[0] = actor.posX;
					aim[1] = actor.posY;
					
					switch (i) {
					case 0:
						aim[1] -= 30;
						break;
					case 1:
						aim[1] += 30;
						break;
					case 2:
						aim[0] -= 30;
						aim[1] += 15;
						break;
					case 3:
						aim[0] += 30;
						aim[1] += 15;
						break;
					}
					targets.addElement (aim);
				}
				break;
			case 9:
				// points spread along the top and the right edge of the view
				for (int i = 0; i < 30; i++) {
					int[] aim = new int[2];
					// The first five of each ten points lie above the top edge and the last five
					// beyond the right edge. Each block of ten is pushed 40 more pixels out. For
					// example, i = 12 gives x = camX + 2 * canvasWidth / 5 - random(10) + offset
					// and y = camY - offset, where offset is 40 + random(20).
					if (i % 10 < 5) {
						int offset = i / 10 * 40 + Collision.random (20);
						aim[0] = battle.camX + i % 5 * GameScreen2.canvas.canvasWidth / 5 - Collision.random (10) + offset;
						aim[1] = battle.camY - offset;
					} else if (i % 10 < 10) {
						int offset = i / 10 * 40 + Collision.random (20);
						aim[0] = battle.camX + GameScreen2.canvas.canvasWidth + offset;
						aim[1] = battle.camY + i % 5 * GameScreen2.canvas.canvasHeight / 5 - Collision.random (10) + offset;
					}
					targets.addElement (aim);
				}
				break;
			case 10:
				// A fan of four points below the caster, 60 and 20 pixels to each side.
				for (int i = 0; i < 4; i++) {
					int[] aim = new int[2];
					aim[0] = actor.posX;
					aim[1] = actor.posY;
					
					switch (i) {
					case 0:
						aim[0] -= 60;
						aim[1] += 5;
						break;
					case 1:
						aim[0] -= 20;
						aim[1] += 25;
						break;
					case 2:
						aim[0] += 20;
						aim[1] += 25;
						break;
					case 3:
						aim[0] += 60;
						aim[1] += 5;
						break;
					}
					targets.addElement (aim);
				}
				break;
			case 11:
				// A player-side caster gets no points for type 11 or 15; otherwise four stacked
				// points sit on the hero.
				if (actor.spriteType == 1) {
					break;
				}
				
				for (int i = 0; i < 4; i++) {
					int[] aim = new int[2];
					aim[0] = battle.hero.posX;
					aim[1] = battle.hero.posY + 1;
					
					targets.addElement (aim);
				}
				break;
			case 12:
				target[0] = actor.posX - 36;
				target[1] = actor.posY - 13;
				targets.addElement (target);
				break;
			case 14:
				// Three points 30, 60 and 90 pixels out in the facing direction.
				for (int i = 0; i < 3; i++) {
					int[] coverage = new int[2];
					
					switch (actor.getDirection()) {
					case 0:
						coverage[0] = actor.posX;
						coverage[1] = actor.posY - 30 * (i + 1);
						break;
					case 1:
						coverage[0] = actor.posX;
						coverage[1] = actor.posY + 30 * (i + 1);
						break;
					case 2:
						coverage[0] = actor.posX - 30 * (i + 1);
						coverage[1] = actor.posY;
						break;
					case 3:
						coverage[0] = actor.posX + 30 * (i + 1);
						coverage[1] = actor.posY;
						break;
					}
						
					targets.addElement (coverage);
				}
				break;
			case 15: {
				if (actor.spriteType == 1) {
					break;
				}
				
				int[] aim = new int[2];
				aim[0] = battle.hero.posX;
				aim[1] = battle.hero.posY + 1;
				targets.addElement (aim);
				break;
			}
		}
		
		return targets;
	}
}
