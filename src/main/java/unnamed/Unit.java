package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Graphics;

/**
 * One person on the level: where it stands, where it walks and what it does, driven by its brain.
 * Its strip holds two facings of five actions (0 stands, 1 aims and shoots, 2 and 3 walk, 4 dies),
 * each two frames long.
 */
public final class Unit {
    public GameScreen game;
    public int slot;
    public UnitBrain brain;
    public ScrollTile tile;

    // 1 is a bystander, 2 to 4 are targets
    public int stateCode;
    // The facing: 1 right, 2 left, 0 none
    public int direction;
    public int upgradeLevel;
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    // The action now shown, and the ticks spent in it
    public int baseState;
    public int actionAge;

    // The bearing in degrees, the same times 1024, and the distance
    public int angle;
    public int angleFixed;
    public int radius;

    // Up to four [distance, bearing] points and the index of the one walked to, -1 for none
    public int[][] waypoints;
    public int waypointCount;
    public int target;
    // [5] is the enabled flag
    public int[] flags;

    // Only an active unit shoots; onScreen is set while the unit is on screen
    public boolean active;
    public boolean onScreen;

    public Unit(GameScreen g, int index) {
        game = g;
        slot = index;
        brain = new UnitBrain(g, index);
        tile = new ScrollTile();
        waypoints = new int[4][2];
        flags = new int[6];
        target = -1;
    }

    public final void setFlags(boolean onScreen, boolean canShoot) {
        this.onScreen = onScreen;
        active = canShoot;
    }

    public final boolean canTarget() {
        // Neither a removed unit (brain state 0) nor a dying one (1) can be aimed at.
        return brain.state > 1;
    }

    public final void setAction(int facing, int action) {
        direction = facing;
        baseState = action;
        actionAge = 0;
    }

    public final void stopAction() {
        setAction(direction, 0);
    }

    /**
     * Ages the action, walks toward the target waypoint at 5 degrees and 50 distance units a
     * second, and while aiming triggers one shot a second.
     */
    public final void advance(int delta) {
        // With no target waypoint (null) the unit keeps its angle and distance and only ages its
        // action.
        int[] wp = LevelSetup.getWaypoint(this, target);
        if (wp != null && (baseState == 2 || baseState == 3)) {
            int[] turn = new int[1];
            LevelSetup.computeAim(this, turn);
            // In bearing units times 1024 per delta milliseconds; a delta of 100 gives 512, half a
            // degree.
            int step = 5 * 1024 * delta / 1000;
            // The turn is clamped to the step. Adding 360 * 1024 before % keeps the result in
            // 0..368639, since Java's % keeps the sign of the left side. For example, 100 - 512
            // gives 368228, bearing 359.
            angleFixed = (angleFixed + Math.max(-step, Math.min(step, turn[0])) + 360 * 1024) % (360 * 1024);
            angle = angleFixed >> 10;
            // With integer division a delta below 20 ms gives a step of 0, so the unit does not
            // move on that tick. A delta of 100 gives 5.
            step = 50 * delta / 1000;
            radius += Math.max(-step, Math.min(step, wp[0] - radius));
        }
        // Fires when the age crosses a whole second, once per crossing: 900 plus 200 crosses 1000.
        // setAction resets the age, so the first shot comes one second after aiming starts.
        if (baseState == 1 && (actionAge + delta) / 1000 != actionAge / 1000) {
            brain.triggered = true;
        }
        actionAge += delta;
        // Left-facing frames start at 10, after five actions of two frames each, and the frame
        // alternates every 500 ms. Left, action 3, age 700 gives 10 + 6 + 1 = 17.
        tile.frame = (direction == 2 ? 10 : 0) + baseState * 2 + actionAge / 500 % 2;
    }

    public final void applyState(int action) {
        baseState = action;
        onScreen = false;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
        onScreen = false;
    }

    public final void release() {
        tile.setImage(null, 0);
        onScreen = false;
    }

    /**
     * Draws the unit where GameScreen.drawSprite draws a board entry at its bearing and distance:
     * the scope strip in game state 4, else the look strip.
     */
    public final void paint(Graphics g, int viewAngle) {
        boolean scope = game.state == 4;
        tile.setImage(GameMIDletSMITH.imageLoader.loadImage(scope ? 42 : 41, 0), 20);
        int x = GameScreen.bearingX(angle, viewAngle, game.state, tile.width);
        tile.setPosition(x, GameScreen.depthY(radius, tile.height));
        // True when any column of the tile overlaps 0 to screenWidth.
        onScreen = x <= GameScreen.screenWidth && x + tile.width >= 0;
        if (onScreen) {
            tile.draw(g);
        }
    }

    /**
     * Marks the spotted unit with a frame around the box it was last drawn in.
     */
    public final void paintTarget(Graphics g) {
        g.setColor(0xFF0000);
        // drawRect covers width + 1 pixels, so the frame leaves a one-pixel gap on every side of
        // the tile.
        g.drawRect(tile.x - 2, tile.y - 2, tile.width + 3, tile.height + 3);
    }
}
