/*
 * Sets up a level by resetting shared static state, then filling the board's slot arrays and the
 * game's first seven units from one of nine hard-coded stage builders. loadLevel sets the order of
 * steps. It stores the GameScreen in world, because setSprite reads images from it. It then resets
 * all 16 slots and 7 towers to defaults, commits every unit's brain, runs the chosen stage builder
 * and finally recounts activeCount and pendingCount from the towers. Each builder configures
 * towers through small setters that write into Unit and its UnitBrain, so the order of calls
 * inside a tower block matters. The other public methods are used during play: fire rolls a random
 * hit against the active player, processTurn and computeAim steer a unit along its waypoints, and
 * the getters expose the counters.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

public final class LevelSetup {

    /**
     * resetState sets this to 1; stages 2, 4, 5 and 7 raise it to 2, and the other stages leave it
     * at 1.
     */
    public static int   phase;

    /**
     * Running count kept by setEnabled as a tower's flags[5] moves between zero and nonzero;
     * loadLevel overwrites it at the end with a recount of towers whose brain stepCount is
     * positive.
     */
    private static int  activeCount;
    /**
     * Towers counted as active whose stateCode is not 1; only loadLevel's recount writes a value
     * other than zero, and getPendingCount reads it.
     */
    public static int   pendingCount;
    /**
     * Zeroed by resetState; nothing in this class writes any other value, and getTotal returns it.
     */
    public static int   total;
    /**
     * Set by markDirty and cleared only by resetState, so it stays true until the next level load.
     */
    public static boolean dirty;

    /**
     * Screen of the level being loaded; it must be set before any setSprite call, since that
     * method reads world.bodyImages.
     */
    private static GameScreen world;

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private LevelSetup() {}

    public static final int gridIndex(GameScreen g) {
        // Example: chapter 2 and mission 1 give 2*3+1 = 7. The mission has to stay below 3 for this
        // to be unique.
        return (g.currentChapter() - 0) * 3 + g.currentMission();
    }

    /**
     * Levels 0 to 8 pick a stage builder; any other value skips the switch, leaving every slot and
     * tower at the defaults from resetState before the counts are taken.
     */
    public static final void loadLevel(GameScreen g, int level) {
        // Has to come before resetState, because resetting each slot calls setSprite, which reads
        // images through world.
        world = g;
        resetState(g);
        int count = world.units.length;
        // Walks every unit in world.units, not only the seven towers, so units past index 6 also
        // get their flags set and brain committed even though no stage builder touches them.
        for (int i = 0; i < count; i++) {
            Unit u = world.units[i];
            u.setFlags(false, true);
            u.brain.commit();
        }
        switch (level) {
            case 0: buildStage0(g); break;
            case 1: buildStage1(g); break;
            case 2: buildStage2(g); break;
            case 3: buildStage3(g); break;
            case 4: buildStage4(g); break;
            case 5: buildStage5(g); break;
            case 6: buildStage6(g); break;
            case 7: buildStage7(g); break;
            case 8: buildStage8(g); break;
        }
        // Recount from scratch: setEnabled has already moved activeCount during reset and
        // building, including decrements for towers still enabled from the previous level, so the
        // final values come only from this loop. Example: stage 0 gives towers 1 to 4 positive
        // cooldowns and only tower 4 a stateCode other than 1, so those towers add 4 to
        // activeCount and 1 to pendingCount.
        activeCount  = 0;
        pendingCount = 0;
        for (int i = 0; i < 7; i++) {
            Unit u = getTower(g, i);
            // A positive stepCount, written by setCooldown in the builders, is what makes a tower
            // count here; flags[5] is not checked.
            if (u.brain.stepCount > 0) {
                activeCount++;
                if (u.stateCode != 1) {
                    pendingCount++;
                }
            }
        }
    }

    /**
     * Only sets the flag; g is not read.
     */
    public static final void markDirty(GameScreen g) {
        dirty = true;
    }

    public static final int getPendingCount(GameScreen g) {
        return pendingCount;
    }

    /**
     * Reads the health that fire lowers, looking up activePlayer() on each call so it follows
     * whichever player is active at that moment.
     */
    public static final int getHealth(GameScreen g) {
        return g.activePlayer().health;
    }

    public static final int getTotal(GameScreen g) {
        return total;
    }

    /**
     * Counters are zeroed before the towers are reset, so setEnabled(u, 0) on a tower still
     * enabled from an earlier level takes activeCount below zero for a while; loadLevel's recount
     * sets the final value.
     */
    private static final void resetState(GameScreen g) {
        setPhase(g, 1);
        activeCount = 0;
        pendingCount = 0;
        total = 0;
        dirty = false;
        // The bounds 16 and 7 match the ranges getSlotArray and getTower accept, so neither
        // returns null inside these loops.
        for (int i = 0; i < 16; i++) {
            int[] slot = getSlotArray(g, i);
            initSlot(slot);
        }
        for (int i = 0; i < 7; i++) {
            Unit u = getTower(g, i);
            initTower(u);
        }
    }

    private static final void setPhase(GameScreen g, int p) {
        phase = p;
    }

    /**
     * Returns null for indices outside 0 to 15 instead of throwing; every call in this class
     * passes 0 to 15, so the result is used without a check.
     */
    private static final int[] getSlotArray(GameScreen g, int idx) {
        int[] slot = null;
        ScreenController board = g.board;
        if (!(idx < 0 || idx >= 16)) {
            slot = board.entries[idx];
        }
        return slot;
    }

    /**
     * Same guard for the seven towers: any index outside 0 to 6 gives null.
     */
    private static final Unit getTower(GameScreen g, int idx) {
        Unit t = null;
        if (!(idx < 0 || idx >= 7)) {
            t = g.units[idx];
        }
        return t;
    }

    /**
     * Default slot: position (50, 0), kind 0 and sprite 3; setSprite also reads sprite 3's image
     * width, so that image must exist in world.bodyImages.
     */
    private static final void initSlot(int[] token) {
        setPosition(token, 50, 0);
        setKind(token, 0);
        setSprite(token, 3);
    }

    /**
     * Slot token layout used throughout this class: [0] and [1] hold the two position values, [2]
     * and [4] the sprite index, [3] half the sprite width and [5] the kind.
     */
    public static final void setPosition(int[] token, int cell, int level) {
        token[1] = level;
        token[0] = cell;
    }

    public static final void setKind(int[] token, int type) {
        token[5] = type;
    }

    /**
     * Both sprite entries get the same index, and token[3] is the image width halved with integer
     * division; a width of 31 gives 15.
     */
    public static final void setSprite(int[] token, int idx) {
        token[2] = idx;
        token[4] = idx;
        token[3] = world.bodyImages[idx].getWidth() / 2;
    }

    /**
     * Restores every field the stage builders set, so a tower no stage touches ends up with no
     * waypoints, mode 0, state 0 and, through setEnabled(t, 0), a hidden tile.
     */
    private static final void initTower(Unit t) {
        t.brain.reset();
        resetTargets(t);
        setOrientation(t, 50, 0);
        setMode(t, 0);
        setUpgradeLevel(t, 0, 0);
        setSize(t, 8, 12, 15);
        setAttackMode(t, 0);
        setState(t, 0, 1);
        setEnabled(t, 0);
    }

    private static final void setUpgradeLevel(Unit tw, int level, int unused) {
        tw.upgradeLevel = level;
    }

    private static final void setState(Unit tw, int state, int handoff) {
        tw.stateCode = state;
    }

    /**
     * Mode 0 clears the target to -1. Modes 1 and 2 aim at waypoint 0, which setTarget only
     * accepts once a waypoint exists, so the builders add waypoints before calling this. Any other
     * mode stores direction and keeps the old target.
     */
    public static final void setMode(Unit tw, int mode) {
        tw.direction = mode;
        switch (mode) {
            case 0:
                setTarget(tw, -1);
                break;
            case 1:
            case 2:
                setTarget(tw, 0);
                break;
        }
    }

    private static final void setSize(Unit u, int sx, int sy, int sz) {
        u.sizeX = sx;
        u.sizeY = sy;
        u.sizeZ = sz;
    }

    /**
     * Passes the mode straight to the brain; every stage tower uses 3 and initTower uses 0.
     */
    private static final void setAttackMode(Unit tw, int mode) {
        tw.brain.setState(mode);
    }

    /**
     * This setter and the two after it each write one weight and a lower and upper bound into the
     * brain; the stages always pass the pairs (2000, 5000), (2000, 8000) and (1, 3), with the
     * lower bound first.
     */
    private static final void setAttackParams(Unit u, int idleW, int min, int max) {
        UnitBrain t = u.brain;
        t.waitWeight = idleW;
        t.MinFollow = min;
        t.MaxFollow = max;
    }

    private static final void setRangeParams(Unit u, int restW, int minWait, int maxWait) {
        UnitBrain t = u.brain;
        t.restWeight = restW;
        t.MinPause = minWait;
        t.MaxPause = maxWait;
    }

    private static final void setBulletParams(Unit u, int fleeW, int minIdle, int maxIdle) {
        UnitBrain t = u.brain;
        t.fleeWeight = fleeW;
        t.idleMin = minIdle;
        t.idleMax = maxIdle;
    }

    /**
     * range is the threshold fire compares its random roll against, and bonus is the health taken
     * on a hit; the stages use 0, 256 or 341 for range and 0, 5 or 10 for bonus.
     */
    private static final void setBulletCount(Unit u, int range, int bonus) {
        UnitBrain t = u.brain;
        t.range = range;
        t.bonus = bonus;
    }

    /**
     * Does nothing for an inactive unit or when the roll exceeds brain.range, so a larger range
     * makes a hit at least as likely. On a hit, the active player's health drops by brain.bonus,
     * the screen flash starts at the current elapsed time, and vibration and sound 5 play. A tower
     * with range 0 and bonus 0 still flashes and plays sound on a roll of 0, without taking
     * health.
     */
    public static final void fire(Unit u) {
        GameScreen game = u.game;
        boolean canShoot = u.active;
        if (!canShoot) {
            return;
        }
        int roll = StorageUtil.nextRandom(1024);
        if (roll > u.brain.range) {
            return;
        }
        game.activePlayer().health -= u.brain.bonus;
        GameScreen.flashing = true;
        GameScreen.flashStart = game.elapsed;
        GameMIDletSMITH.soundManager.vibrate(500);
        GameMIDletSMITH.playSound(5, 0);
    }

    /**
     * setMode(u, 0) drops the target first. A unit with no steps left has its brain switched to
     * state 1 at once, while one with steps remaining only gets pendingEvent set, leaving the
     * switch to code that reads that flag.
     */
    public static final void processTurn(Unit u) {
        UnitBrain b = u.brain;
        setMode(u, 0);
        if (b.stepCount <= 0) {
            b.setState(1);
        } else {
            b.pendingEvent = true;
        }
    }

    /**
     * Writes brain.stepCount; loadLevel counts a tower as active only when this is positive, and
     * each tower the stages build gets at least 1.
     */
    private static final void setCooldown(Unit u, int cycles) {
        u.brain.stepCount = cycles;
    }

    /**
     * activeCount changes only on a transition: zero to nonzero adds one, nonzero to zero takes
     * one, and repeating the same status leaves it alone. The tile's visibility then follows the
     * new status.
     */
    public static final void setEnabled(Unit u, int status) {
        if (u.flags[5] != 0) {
            if (status == 0) {
                activeCount--;
            }
        }
        else if (status != 0) {
            activeCount++;
        }
        u.flags[5] = status;
        u.tile.visible = status != 0;
    }

    /**
     * The angle is kept twice, in degrees and multiplied by 1024; 250 degrees gives angleFixed
     * 256000. The builders pass the same pair as the tower's first waypoint, so each tower starts
     * on waypoint 0.
     */
    private static final void setOrientation(Unit u, int dist, int deg) {
        u.angleFixed = deg * 1024;
        u.angle = deg;
        u.radius = dist;
    }

    /**
     * With the count at 0, setTarget(u, -1) is still accepted, because -1 is always in range, so
     * the target is cleared whatever the old count was.
     */
    private static final void resetTargets(Unit u) {
        u.waypointCount = 0;
        setTarget(u, -1);
    }

    /**
     * An index out of range is ignored and the old target stays; -1 is accepted and means no
     * target, which getWaypoint turns into null.
     */
    public static final void setTarget(Unit u, int idx) {
        if (-1 <= idx && idx < u.waypointCount) {
            u.target = idx;
        }
    }

    public static final int getTarget(Unit u) {
        return u.target;
    }

    /**
     * Holds at most four waypoints, and a fifth call is dropped silently. It writes into the
     * unit's existing waypoint arrays, storing [0]=x and [1]=y. computeAim reads [1] as an angle
     * in degrees, matching the second argument of setOrientation.
     */
    private static final void addWaypoint(Unit u, int x, int y) {
        int[] t = null;
        if (!(u.waypointCount >= 4)) {
            t = u.waypoints[u.waypointCount];
            t[1] = y;
            t[0] = x;
            u.waypointCount++;
        }
    }

    /**
     * Returns null for -1 and for any index at or beyond waypointCount.
     */
    public static final int[] getWaypoint(Unit u, int idx) {
        int[] waypoint = null;
        if (!(idx < 0 || idx >= u.waypointCount)) {
            waypoint = u.waypoints[idx];
        }
        return waypoint;
    }

    // Writes the signed turn (degrees * 1024) toward the current waypoint to delta[0]; returns the facing (1 or 2).
    public static final int computeAim(Unit u, int[] delta) {
        int target = getTarget(u);
        int[] wp = getWaypoint(u, target);
        int turn;
        int facing;
        // With no waypoint there is no turn: direction 0 maps to facing 1 and 3 to facing 2, while
        // 1 and 2 pass through unchanged.
        if (wp == null) {
            turn = 0;
            facing = u.direction;
            if (facing == 0) {
                facing = 1;
            } else if (facing == 3) {
                facing = 2;
            }
        } else {
            // Adding 360 before the modulo keeps the difference non-negative as long as the unit's
            // angle is at most 360 above the waypoint's; the result is 0 to 359 degrees, then
            // multiplied by 1024.
            int t = (wp[1] + 360 - u.angle) % 360 * 1024;
            // Differences under 180 degrees give facing 1 and a positive turn; 180 or more becomes
            // the negative turn the other way. Example: angle 250 toward waypoint 90 gives
            // (90+360-250)%360 = 200, so t = 204800, not under 184320, giving facing 2 and turn
            // 204800-368640 = -163840. Angle 110 toward 220 gives 110, so facing 1 and turn
            // 112640.
            if (t < 180 * 1024) {
                facing = 1;
                turn = t;
            } else {
                facing = 2;
                turn = t - 360 * 1024;
            }
        }
        // delta may be null when the caller only wants the facing.
        if (delta != null) {
            delta[0] = turn;
        }
        return facing;
    }

    /**
     * Every builder fills its first few slot tokens with kind, sprite and position, then
     * configures towers from index 1 upward; tower 0, towers 5 and 6, and unlisted slots keep the
     * resetState defaults. In each tower block, setOrientation matches the first waypoint,
     * waypoints come before setMode(u, 1) so target 0 is accepted, and setEnabled comes last,
     * raising activeCount once per tower.
     */
    private static final void buildStage0(GameScreen g) {
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 200);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 340);
        sA = getSlotArray(g, 2);
        setKind(sA, 0);
        setSprite(sA, 3);
        setPosition(sA, 800, 30);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 150);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 1000, 250);
        addWaypoint(twA, 1000, 250);
        addWaypoint(twA, 1000, 90);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 1, 2000, 8000);
        setAttackParams(twA, 2, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        // Range 0 and bonus 0, shared by towers 1 to 3 here, mean hits from these towers take no
        // health.
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 1100, 110);
        addWaypoint(twA, 1100, 110);
        addWaypoint(twA, 1100, 220);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 3, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 600, 70);
        addWaypoint(twA, 600, 70);
        addWaypoint(twA, 600, 300);
        addWaypoint(twA, 300, 70);
        addWaypoint(twA, 300, 300);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 1, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 450, 300);
        addWaypoint(twA, 450, 300);
        addWaypoint(twA, 200, 70);
        addWaypoint(twA, 450, 70);
        // Tower 4 is the only tower in this stage with upgrade level 1, state 3 and a nonzero hit
        // setup: range 341, bonus 10 and cooldown 10.
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
    }

    /**
     * Phase stays 1. It fills five slots and four towers. Towers 3 and 4 have states 3 and 2, so
     * the recount adds 2 to pendingCount, and tower 3 uses all four waypoint places.
     */
    private static final void buildStage1(GameScreen g) {
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 350);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 30);
        sA = getSlotArray(g, 2);
        setKind(sA, 0);
        setSprite(sA, 2);
        setPosition(sA, 800, 130);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 1);
        setPosition(sA, 800, 260);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 0);
        setPosition(sA, 400, 300);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 1000, 100);
        addWaypoint(twA, 1000, 100);
        addWaypoint(twA, 1000, 240);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 1, 2000, 8000);
        setAttackParams(twA, 2, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 400, 350);
        addWaypoint(twA, 400, 350);
        addWaypoint(twA, 400, 200);
        addWaypoint(twA, 200, 200);
        addWaypoint(twA, 200, 100);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 450, 300);
        addWaypoint(twA, 450, 300);
        addWaypoint(twA, 200, 80);
        addWaypoint(twA, 450, 80);
        addWaypoint(twA, 200, 340);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 1000, 200);
        addWaypoint(twA, 1000, 200);
        addWaypoint(twA, 1000, 100);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
    }

    /**
     * Raises phase to 2 before placing anything. It fills four slots and three towers, and towers
     * 2 and 3 have state 3, so two of them count as pending.
     */
    private static final void buildStage2(GameScreen g) {
        setPhase(g, 2);
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 320);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 3);
        setPosition(sA, 800, 340);
        sA = getSlotArray(g, 2);
        setKind(sA, 0);
        setSprite(sA, 2);
        setPosition(sA, 800, 140);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 0);
        setPosition(sA, 400, 90);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 300, 250);
        addWaypoint(twA, 300, 250);
        addWaypoint(twA, 300, 170);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 1000, 200);
        addWaypoint(twA, 1000, 200);
        addWaypoint(twA, 300, 200);
        addWaypoint(twA, 800, 110);
        addWaypoint(twA, 300, 110);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 1000, 90);
        addWaypoint(twA, 1000, 90);
        addWaypoint(twA, 1000, 190);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
    }

    /**
     * Phase stays 1. It fills five slots and three towers, whose states are 4, 2 and 2, so every
     * tower built here adds to pendingCount.
     */
    private static final void buildStage3(GameScreen g) {
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 130);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 150);
        sA = getSlotArray(g, 2);
        setKind(sA, 0);
        setSprite(sA, 2);
        setPosition(sA, 800, 300);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 1);
        setPosition(sA, 800, 320);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 20);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 1000, 150);
        addWaypoint(twA, 1000, 150);
        addWaypoint(twA, 1000, 210);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 15);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 400, 280);
        addWaypoint(twA, 400, 280);
        addWaypoint(twA, 400, 80);
        addWaypoint(twA, 200, 20);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 1000, 190);
        addWaypoint(twA, 1000, 190);
        addWaypoint(twA, 400, 310);
        addWaypoint(twA, 400, 100);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 10);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
    }

    /**
     * Phase 2, five slots and three towers. Tower 1 is the only state-1 tower, with range and
     * bonus 0, so the other two count as pending; slot 4, not slot 2, carries kind 0.
     */
    private static final void buildStage4(GameScreen g) {
        setPhase(g, 2);
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 200);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 310);
        sA = getSlotArray(g, 2);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 70);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 120);
        sA = getSlotArray(g, 4);
        setKind(sA, 0);
        setSprite(sA, 3);
        setPosition(sA, 800, 140);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 1000, 140);
        addWaypoint(twA, 1000, 140);
        addWaypoint(twA, 1000, 180);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 1, 2000, 8000);
        setAttackParams(twA, 2, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 400, 220);
        addWaypoint(twA, 400, 220);
        addWaypoint(twA, 1000, 310);
        addWaypoint(twA, 1000, 60);
        addWaypoint(twA, 200, 60);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 15);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 800, 110);
        addWaypoint(twA, 800, 110);
        addWaypoint(twA, 300, 70);
        addWaypoint(twA, 300, 240);
        addWaypoint(twA, 1000, 50);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
    }

    /**
     * Public, unlike the other builders, but it still depends on world being set, since setSprite
     * reads it. Phase 2, five slots of kind 1 and four towers, three of them pending, with states
     * 4, 2 and 2.
     */
    public static final void buildStage5(GameScreen g) {
        setPhase(g, 2);
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 0);
        setPosition(sA, 400, 220);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 240);
        sA = getSlotArray(g, 2);
        setKind(sA, 1);
        setSprite(sA, 3);
        setPosition(sA, 800, 30);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 80);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 120);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 1000, 200);
        addWaypoint(twA, 1000, 200);
        addWaypoint(twA, 1000, 160);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 3, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 300, 120);
        addWaypoint(twA, 300, 120);
        addWaypoint(twA, 300, 260);
        addWaypoint(twA, 800, 0);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 15);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 1000, 80);
        addWaypoint(twA, 1000, 80);
        addWaypoint(twA, 1000, 240);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 800, 250);
        addWaypoint(twA, 800, 250);
        addWaypoint(twA, 200, 250);
        addWaypoint(twA, 800, 80);
        addWaypoint(twA, 200, 80);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 5);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
    }

    /**
     * Phase stays 1. All five slots are kind 1 and four towers are built; towers 2 to 4 have
     * states 4, 3 and 2, so three count as pending. Tower 2's first waypoint sits at angle 0.
     */
    private static final void buildStage6(GameScreen g) {
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 0);
        setPosition(sA, 400, 220);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 210);
        sA = getSlotArray(g, 2);
        setKind(sA, 1);
        setSprite(sA, 1);
        setPosition(sA, 800, 60);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 140);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 160);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 200, 300);
        addWaypoint(twA, 200, 300);
        addWaypoint(twA, 200, 60);
        addWaypoint(twA, 800, 300);
        addWaypoint(twA, 800, 60);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 1, 1);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 1, 2000, 8000);
        setAttackParams(twA, 2, 2000, 5000);
        setBulletParams(twA, 0, 1, 3);
        setBulletCount(twA, 0, 0);
        setCooldown(twA, 1);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 200, 0);
        addWaypoint(twA, 200, 0);
        addWaypoint(twA, 800, 100);
        addWaypoint(twA, 300, 200);
        addWaypoint(twA, 800, 300);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 10);
        setCooldown(twA, 15);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 1000, 200);
        addWaypoint(twA, 1000, 200);
        addWaypoint(twA, 1000, 300);
        addWaypoint(twA, 300, 200);
        addWaypoint(twA, 300, 300);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 200, 50);
        addWaypoint(twA, 200, 50);
        addWaypoint(twA, 200, 250);
        addWaypoint(twA, 800, 50);
        addWaypoint(twA, 800, 250);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 10);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
    }

    /**
     * Phase 2. All four towers have states other than 1, so each adds to pendingCount; towers 3
     * and 4 use a cooldown of 3.
     */
    private static final void buildStage7(GameScreen g) {
        setPhase(g, 2);
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 1);
        setPosition(sA, 800, 230);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 300);
        sA = getSlotArray(g, 2);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 60);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 70);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 160);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 800, 70);
        addWaypoint(twA, 800, 70);
        addWaypoint(twA, 300, 170);
        addWaypoint(twA, 300, 250);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 10);
        setCooldown(twA, 20);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 1000, 230);
        addWaypoint(twA, 1000, 230);
        addWaypoint(twA, 1000, 160);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 400, 250);
        addWaypoint(twA, 400, 250);
        addWaypoint(twA, 400, 60);
        addWaypoint(twA, 200, 0);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 5);
        setCooldown(twA, 3);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 800, 30);
        addWaypoint(twA, 800, 30);
        addWaypoint(twA, 800, 310);
        addWaypoint(twA, 300, 120);
        addWaypoint(twA, 300, 260);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 2, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 341, 5);
        setCooldown(twA, 3);
        setEnabled(twA, 1);
    }

    /**
     * Phase stays 1. As in stage 7, all four towers have states other than 1, and here each one
     * uses range 256.
     */
    private static final void buildStage8(GameScreen g) {
        int[] sA;
        sA = getSlotArray(g, 0);
        setKind(sA, 1);
        setSprite(sA, 2);
        setPosition(sA, 800, 210);
        sA = getSlotArray(g, 1);
        setKind(sA, 1);
        setSprite(sA, 0);
        setPosition(sA, 400, 250);
        sA = getSlotArray(g, 2);
        setKind(sA, 1);
        setSprite(sA, 4);
        setPosition(sA, 400, 290);
        sA = getSlotArray(g, 3);
        setKind(sA, 1);
        setSprite(sA, 5);
        setPosition(sA, 800, 50);
        sA = getSlotArray(g, 4);
        setKind(sA, 1);
        setSprite(sA, 1);
        setPosition(sA, 800, 130);
        Unit twA;
        twA = getTower(g, 1);
        setOrientation(twA, 800, 110);
        addWaypoint(twA, 800, 110);
        addWaypoint(twA, 400, 40);
        addWaypoint(twA, 400, 240);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 4, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 10);
        setCooldown(twA, 20);
        setEnabled(twA, 1);
        twA = getTower(g, 2);
        setOrientation(twA, 800, 250);
        addWaypoint(twA, 800, 250);
        addWaypoint(twA, 800, 20);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 5);
        setCooldown(twA, 10);
        setEnabled(twA, 1);
        twA = getTower(g, 3);
        setOrientation(twA, 300, 150);
        addWaypoint(twA, 300, 150);
        addWaypoint(twA, 300, 320);
        setUpgradeLevel(twA, 1, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 5);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
        twA = getTower(g, 4);
        setOrientation(twA, 1000, 130);
        addWaypoint(twA, 1000, 130);
        addWaypoint(twA, 1000, 40);
        addWaypoint(twA, 300, 340);
        addWaypoint(twA, 300, 80);
        setUpgradeLevel(twA, 0, 0);
        setState(twA, 3, 11);
        setMode(twA, 1);
        setAttackMode(twA, 3);
        setRangeParams(twA, 2, 2000, 8000);
        setAttackParams(twA, 1, 2000, 5000);
        setBulletParams(twA, 3, 1, 3);
        setBulletCount(twA, 256, 5);
        setCooldown(twA, 5);
        setEnabled(twA, 1);
    }
}
