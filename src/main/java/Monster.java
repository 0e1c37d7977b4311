/**
 * Monster is a hostile unit whose stats come from a UnitDatabase entry scaled by level, set up by
 * initStats, which the constructor calls. updateMonster runs one tick of behaviour. A dead unit
 * (hp 0) counts down to a respawn at its centre point. Otherwise status effects apply first, then
 * a state machine runs: 0 wanders near the centre, 1 engages the hero with melee or one skill, and
 * 3 pauses after tryMove. takeDamage lowers hp, makes this the hero's target and credits
 * experience from computeExperience when hp reaches 0. onDeath spawns item and gold Effects
 * snapped to the 16-pixel grid.
 */
public class Monster extends Actor {
    public int typeIndex;
    public int level;
    public MonsterPattern behavior;
    public UnitStats unitType;
    /**
     * Rewritten by each takeDamage call that gets past the hp check: true when the hero's evasion
     * roll raised the damage.
     */
    boolean criticalHit = false;
    public boolean active = true;
    public int aiState = 0;
    public int attackMode = 0;
    int moveDirection = 0;
    int pendingSkill = 0;
    /**
     * -1 until the first hit; takeDamage then stores the attack direction here.
     */
    public int hitDirection = -1;
    /**
     * Set back to 0 when the unit respawns.
     */
    int fadeState = -1;
    int fadeTimer = 0;
    boolean skillUsed = false;
    boolean inRange = false;
    boolean flying = false;
    Target combatTarget = null;
    public int hitAnimTicks = 0;
    /**
     * 4 is the resting value. A value below 4 means a countdown is running, and it is put back to
     * 4 when it reaches 0.
     */
    public int stateTimer = 4;
    boolean canRespawn = true;
    /**
     * Ticks counted down while hp is 0; the unit respawns when it reaches 0.
     */
    int respawnTimer = 100;
    Item heldItem = null;
    BattleEffect projectile = null;

    public Monster(GameScreen2 screen, int typeIndex, int id, int x, int y, int level) {
        // UnitDatabase.units is read here, before initStats can load it, so the table must already
        // be loaded when a Monster is built.
        super(screen, UnitDatabase.units[typeIndex].spriteId, id, x, y, 0);
        this.typeIndex = typeIndex;
        this.level = level;
        this.initStats();
    }

    /**
     * Each dropTable row is read as {item, itemLevel, chance}. The chance is doubled under
     * Purchase.doubleRate and compared with a roll of Collision.random(100), so a row with chance
     * 30 drops when the roll is below 30. Drop positions are snapped down to a multiple of 16,
     * e.g. posX 37 becomes 32.
     */
    public void onDeath() {
        for (int i = 0; i < this.unitType.dropTable.length; ++i) {
            int chance = Purchase.doubleRate ? this.unitType.dropTable[i][2] * 2 : this.unitType.dropTable[i][2];
            if (chance > Collision.random(100)) {
                Effect drop = new Effect(1, this.posX / 16 * 16, this.posY / 16 * 16);
                drop.item = this.unitType.dropTable[i][0];
                drop.itemLevel = this.unitType.dropTable[i][1];
                this.screen.addEffect(drop);
            }
        }

        // flagStates holds extra drop rules as {typeIndex, item, itemLevel, chance}. Only entries
        // whose first value matches this unit's typeIndex are rolled.
        int count = this.screen.flagStates.size();

        for (int i = 0; i < count; ++i) {
            int[] entry = (int[]) this.screen.flagStates.elementAt(i);
            if (entry[0] == this.typeIndex) {
                int chance = Purchase.doubleRate ? entry[3] * 2 : entry[3];
                if (chance > Collision.random(100)) {
                    Effect drop = new Effect(1, this.posX / 16 * 16, this.posY / 16 * 16);
                    drop.item = entry[1];
                    drop.itemLevel = entry[2];
                    this.screen.addEffect(drop);
                }
            }
        }

        Effect gold = new Effect(2, this.posX / 16 * 16, this.posY / 16 * 16);
        // The gold amount is stored in the effect's item field: level*3 plus random(level*4). At
        // level 5 that is 15 plus random(20), doubled under Purchase.doubleDrops.
        gold.item = this.level * 3 + Collision.random(this.level * 4);
        if (Purchase.doubleDrops) {
            gold.item *= 2;
        }

        this.screen.addEffect(gold);
    }

    /**
     * Returns the hp actually removed. It returns 0 when the unit is already dead or the final
     * damage is not positive. Physical hits are reduced by defense plus defenseBuff, others by
     * magicResist plus magicResistBuff.
     */
    public int takeDamage(int power, boolean physical, int direction) {
        if (this.hp == 0) {
            return 0;
        } else {
            int damage;
            if (physical) {
                damage = power - this.defense - this.defenseBuff;
                this.hitDirection = direction;
                // While the hero is in state 0 or 1, directions 0 and 1 are swapped before they
                // are stored as hitDirection. Other directions are stored unchanged.
                if (this.screen.hero.getRow() == 0 || this.screen.hero.getRow() == 1) {
                    if (this.hitDirection == 0) {
                        this.hitDirection = 1;
                    } else if (this.hitDirection == 1) {
                        this.hitDirection = 0;
                    }
                }

                this.hitAnimTicks = 0;
            } else {
                damage = power - this.magicResist - this.magicResistBuff;
                this.hitDirection = direction;
                this.hitAnimTicks = 0;
            }

            // A roll below the hero's evasion adds a third, e.g. 30 becomes 40, and marks the hit
            // critical.
            if (Collision.random(100) < this.screen.hero.evasion) {
                damage += damage / 3;
                this.criticalHit = true;
            } else {
                this.criticalHit = false;
            }

            // Uses the hero's defense to spread the result around its value. With defense 4 the
            // damage drops by 10 and then gains random(20).
            damage = damage - this.screen.hero.defense * 5 / 2;
            damage += Collision.random(this.screen.hero.defense * 5);
            // Hits that end at zero or below change no hp and set no target, but hitDirection,
            // hitAnimTicks and criticalHit have already been updated.
            if (damage <= 0) {
                return 0;
            } else {
                this.hp -= damage;
                this.screen.hero.target = this;
                // hp is clamped to exactly 0 because the rest of the class tests hp == 0 for
                // death: the early return above and the respawn branch in updateMonster.
                if (this.hp <= 0) {
                    this.hp = 0;
                    this.screen.hero.target = null;
                    int experience = this.computeExperience();
                    this.screen.hero.experience += experience;
                    this.screen.hero.pushExp(experience);
                    // A level-up happens only when experience strictly exceeds nextLevelExp;
                    // reaching it exactly does not trigger one.
                    if (this.screen.hero.experience > this.screen.hero.nextLevelExp) {
                        this.screen.hero.effectFrame = 0;
                        this.screen.hero.effectType = -99;
                        this.screen.hero.effectAnim = this.screen.upAnim;
                        this.screen.hero.levelUp();
                    }
                }

                return damage;
            }
        }
    }

    /**
     * Halves the sum of the four combat stats. With attack 10, defense 6, magicPower 4 and
     * magicResist 4, total is 12. A normal roll gives 12-1=11 plus random(2); an evasion roll
     * gives 12-2=10 plus random(3). Purchase.doubleExperience doubles the result.
     */
    public int computeExperience() {
        int base = 0;
        int total = (base + this.attack + this.defense + this.magicPower + this.magicResist) / 2;
        int result;
        if (this.screen.hero.evasion > Collision.random(100)) {
            result = total - total / 6;
            result += Collision.random(result / 3);
        } else {
            result = total - total / 10;
            result += Collision.random(result / 5);
        }

        return Purchase.doubleExperience ? result * 2 : result;
    }

    /**
     * Each stat is base*level/5 + base in integer arithmetic, so base 20 at level 3 gives
     * 20*3/5=12, then 32. hp and mp start full, and the behaviour pattern is taken from the unit's
     * pattern index.
     */
    public void initStats() {
        if (UnitDatabase.patterns == null) {
            UnitDatabase.loadPatterns();
        }

        if (UnitDatabase.units == null) {
            UnitDatabase.loadUnits();
        }

        this.unitType = UnitDatabase.units[this.typeIndex];
        this.maxHp = this.unitType.maxHp * this.level / 5 + this.unitType.maxHp;
        this.maxMp = this.unitType.maxMp * this.level / 5 + this.unitType.maxMp;
        this.attack = this.unitType.attack * this.level / 5 + this.unitType.attack;
        this.defense = this.unitType.defense * this.level / 5 + this.unitType.defense;
        this.magicPower = this.unitType.magicPower * this.level / 5 + this.unitType.magicPower;
        this.magicResist = this.unitType.magicResist * this.level / 5 + this.unitType.magicResist;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.behavior = UnitDatabase.patterns[this.unitType.pattern];
        this.flying = this.behavior.flying;
    }

    public void updateMonster() {
        if (this.hp == 0) {
            // After 100 dead ticks the unit comes back at full hp, visible, at its centre point,
            // with fadeState 0.
            --this.respawnTimer;
            if (this.respawnTimer == 0) {
                this.hp = this.maxHp;
                this.respawnTimer = 100;
                this.fadeState = 0;
                this.visible = true;
                this.posX = this.centerX;
                this.posY = this.centerY;
            }

        } else {
            // Status 0 and 2 hold the unit in row 0 and return early, so no AI step or
            // advanceFrame runs that tick. Status 1 and 3 drain hp every third tick.
            if (this.statusType != -1) {
                switch (this.statusType) {
                    case 0:
                    case 2:
                        if (!this.isInRow(0)) {
                            this.setState(this.getDirection(), 0, -1);
                        }

                        return;
                    case 1:
                    case 3:
                        if (GameScreen2.tickCount % 3 == 0) {
                            // The drain is statusValue/2 plus random(statusValue), e.g. 4 plus
                            // random(8) for 8. It is applied only when hp stays above it, so it
                            // never kills.
                            int drain = this.statusValue / 2 + Collision.random(this.statusValue);
                            if (this.hp > drain) {
                                this.hp -= drain;
                                this.pushDamage(drain);
                            }
                        }
                }
            }

            int rangePenalty;
            // State 0: wander near the centre point until the hero comes within range.
            if (this.aiState == 0) {
                if (!this.behavior.passive) {
                    // Every fifth tick, and with a roll that passes more often at higher
                    // aggression, the unit picks a new walking direction.
                    if (GameScreen2.tickCount % 5 == 0 && Collision.random(100) - this.behavior.aggression <= 30) {
                        this.moveDirection = Collision.random(3);
                        this.setState(this.moveDirection, 1, -1);
                    }

                    // Stops the unit when it is beyond half the pattern range from its centre and
                    // still heading further out. tryMove maps direction 1 to +y, so with range 64
                    // and centerY 100, walking in direction 1 stops once posY passes 132.
                    if (this.posY > this.centerY + this.behavior.range / 2 && this.moveDirection == 1 || this.posY < this.centerY - this.behavior.range / 2 && this.moveDirection == 0 || this.posX > this.centerX + this.behavior.range / 2 && this.moveDirection == 3 || this.posX < this.centerX - this.behavior.range / 2 && this.moveDirection == 2) {
                        this.standStill();
                    }

                    if (!this.moveBy(this.unitType.speed, true)) {
                        this.standStill();
                    }
                } else {
                    this.standStill();
                }

                // Switches to engaging only if the pattern allows attacks and the hero is alive.
                if (this.isHeroInRange(this.behavior.range) && this.behavior.canAttack && this.screen.hero.hp > 0) {
                    this.aiState = 1;
                }
            } else if (this.aiState == 1) {
                // State 1 acts only while the hero is within range and no combatTarget is set.
                if (this.isHeroInRange(this.behavior.range) && this.combatTarget == null) {
                    rangePenalty = 0;
                    // When not mid-attack the unit falls back to melee. Being already within
                    // chaseRange lowers the skill chance below by 30 points.
                    if (!this.attacking) {
                        this.attackMode = 0;
                        if (this.isHeroInRange(this.behavior.chaseRange)) {
                            this.inRange = false;
                            rangePenalty = 30;
                        }
                    }

                    // A skill is used at most once per engagement; skillUsed is cleared only when
                    // the unit returns to state 0.
                    if (this.behavior.canUseSkill && !this.skillUsed) {
                        if (!this.attacking && Collision.random(100) < this.behavior.aggression - rangePenalty) {
                            this.attackMode = 1;
                            // Picks one skillTable row, read as {magic id, power}.
                            int[] skill = this.unitType.skillTable[Collision.random(50) % this.unitType.skillTable.length];
                            this.heldItem = MagicManager.getMagic(skill[0]);
                            // Magic of type 13 is not cast; the unit stays in melee mode.
                            if (this.heldItem.type == 13) {
                                this.attackMode = 0;
                            } else {
                                this.projectile = new BattleEffect(this.screen, this.heldItem.aniId, this.heldItem.id, -1);
                                this.projectile.power = skill[1];
                                this.screen.moveEffects.scaleByLevel(this.projectile);
                                if (this.projectile == null) {
                                    this.attackMode = 0;
                                }

                                this.attacking = true;
                            }
                        }
                    } else {
                        this.attackMode = 0;
                    }

                    // Starts a 4-tick pause on a high roll while the unit is free to act. While
                    // stateTimer is below 4 the condition holds every tick, so the countdown
                    // finishes before any attack resumes.
                    if (Collision.random(100) - this.behavior.aggression > 60 && this.canAttackNow() || this.stateTimer != 4) {
                        --this.stateTimer;
                        if (this.stateTimer == 0) {
                            this.standStill();
                            this.stateTimer = 4;
                        }
                    } else {
                        // Mode 0 closes to chaseRange and melees (row 2). Mode 1 closes to the
                        // projectile's range and casts (row 3) through moveEffects.spawnEffects.
                        switch (this.attackMode) {
                            case 0:
                                if (this.approachTarget(this.behavior.chaseRange) && this.canAttackNow()) {
                                    if (this.screen.hero.hp <= 0 && !this.behavior.passive) {
                                        this.tryMoveTo(this.centerX, this.centerY, true);
                                    }

                                    this.setState(this.directionTo(this.screen.hero.posX, this.screen.hero.posY), 2, 1);
                                }
                                break;
                            case 1:
                                // Leaving range before the cast cancels the attack, so a new mode
                                // is chosen on a later tick.
                                if (!this.approachTarget(this.projectile.range)) {
                                    this.attacking = false;
                                    break;
                                }

                                if (this.canAttackNow()) {
                                    this.skillUsed = true;
                                    this.setState(this.directionTo(this.screen.hero.posX, this.screen.hero.posY), 3, 1);
                                    this.screen.moveEffects.spawnEffects(this.projectile, this);
                                }
                        }
                    }
                } else if (this.behavior.passive) {
                    // Hero out of range or another target set: passive units drop straight back to
                    // wandering.
                    this.aiState = 0;
                    this.skillUsed = false;
                } else if (this.tryMoveTo(this.centerX, this.centerY, !this.behavior.flying)) {
                    this.aiState = 0;
                    this.skillUsed = false;
                    if (this.behavior.moveMode != -1) {
                        this.hp = this.maxHp;
                        this.mp = this.maxMp;
                    }
                }
            } else if (this.aiState == 3) {
                // State 3 is entered from tryMove; after 4 ticks the unit resumes engaging.
                --this.stateTimer;
                if (this.stateTimer == 0) {
                    this.aiState = 1;
                    this.stateTimer = 4;
                }
            }

            this.advanceFrame();
        }
    }

    /**
     * Units with moveMode -1 are not moved. Otherwise the unit steps 4 pixels per step while
     * screen.tryStep returns 0, so steps 3 moves at most 12 pixels. It then stands and enters
     * state 3.
     */
    public void tryMove(int direction, int steps) {
        if (this.behavior.moveMode != -1) {
            for (int step = 0; step < steps && this.screen.tryStep(this, direction) == 0; ++step) {
                switch (direction) {
                    case 0:
                        this.posY -= 4;
                        break;
                    case 1:
                        this.posY += 4;
                        break;
                    case 2:
                        this.posX -= 4;
                        break;
                    case 3:
                        this.posX += 4;
                }
            }

            this.standStill();
            this.aiState = 3;
        }
    }

    /**
     * Returns true when the hero is already within range. Otherwise a non-passive unit turns
     * toward the hero (only when standing or walking), steps at its speed and returns false.
     */
    public boolean approachTarget(int range) {
        if (this.isHeroInRange(range)) {
            return true;
        } else {
            if (!this.behavior.passive) {
                if (this.canAttackNow()) {
                    this.setState(this.directionTo(this.screen.hero.posX, this.screen.hero.posY), 1, -1);
                }

                this.moveBy(this.unitType.speed, !this.behavior.flying);
            }

            return false;
        }
    }

    public boolean isHeroInRange(int range) {
        boolean inRange = false;
        if (Collision.withinRange(this.posX, this.posY, this.screen.hero.posX, this.screen.hero.posY, range)) {
            inRange = true;
        }

        return inRange;
    }

    /**
     * Free to start a new action: standing or walking.
     */
    public boolean canAttackNow() {
        return this.isInRow(0) || this.isInRow(1);
    }
}
