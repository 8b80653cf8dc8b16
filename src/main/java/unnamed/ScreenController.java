/*
 * Runs one game view built on a Carousel. setup loads two image sets once, lays one out on the
 * carousel, restores or zeroes the view angle and fills order by sorting entries on column 0.
 * render interleaves those entries with units sorted by radius, then draws the crosshair, HUD and
 * banner on top. The handle methods read the heldKeys and pressedKeys bits on world and return
 * whether they acted. Every angle change goes through setAngle. setup must run before render,
 * because render walks the order array that setup fills.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenController {
    /**
     * Subtracted from GameScreen.sideWidth in handleMotion to find the right edge where the
     * crosshair stops moving and the view turns instead.
     */
    public int scopeMargin;
    /**
     * setup fills slots 0 to 5 from one image set, and reset clears all ten slots.
     */
    public Image[] m_vSlots = new Image[10];
    /**
     * Slots 0 to 5 hold variant 0 of the images and slots 10 to 15 hold variant 1; slots 6 to 9
     * and 16 to 19 are never filled here.
     */
    public Image[] allImages = new Image[20];
    public Image[] extraImages = new Image[1];

    public Carousel compass;
    public GameScreen world;
    /**
     * Sixteen rows of six ints: column 0 is the depth used for sorting and painting order, and a
     * nonzero column 5 makes render draw the row.
     */
    public int[][] entries = new int[16][6];
    /**
     * Indices into entries, rebuilt by setup so that larger column-0 values come first.
     */
    public int[] order = new int[16];

    /**
     * handleFire pairs its i-th action with the i-th mask; it builds at most two actions, so only
     * 32 and 64 are ever tested.
     */
    public static final int[] buttonMasks = new int[]{32, 64, 128, 256, 512};
    /**
     * Counts handleSteer calls so that the turning sound plays at most once every 15 calls.
     */
    public static int tickCount = 0;

    public ScreenController(GameScreen g) {
        new ScrollTile();
        this.world = g;
        this.compass = new Carousel(g);
    }

    public final void setup() {
        int savedAngle = 0;
        Carousel carousel = compass;
        GameState gameState = world.activePlayer();
        // Slot 0 is null only before the first load, so later setup calls reuse the loaded images.
        if (allImages[0] == null) {
            for (int i = 0; i < 5; i++) {
                allImages[i] = GameMIDletSMITH.imageLoader.loadImage(4 + i, 0);
            }
            allImages[5] = GameMIDletSMITH.imageLoader.loadImage(35, 0);
            for (int i = 0; i < 5; i++) {
                allImages[10 + i] = GameMIDletSMITH.imageLoader.loadImage(4 + i, 1);
            }
            allImages[15] = GameMIDletSMITH.imageLoader.loadImage(35, 1);
        }
        // Phase 2 takes the second image set starting at index 10; any other phase takes the first
        // set at index 0.
        int setOffset = LevelSetup.phase == 2 ? 10 : 0;
        for (int i = 0; i < 5; i++) {
            m_vSlots[i] = allImages[setOffset + i];
        }
        m_vSlots[5] = allImages[setOffset + 5];
        world.pendingText = null;
        // When returning from state 2 the angle resets to 0; otherwise the current angle is
        // captured before carousel.reset() so it can be applied again.
        if (world.previousState != 2) {
            savedAngle = carousel.selectedAngle;
        }
        carousel.reset();
        // With k equal to half the game width divided by 26, the seed is k times 1000 plus k; a
        // width of 240 gives k = 4 and a seed of 4004, so the same width always gives the same
        // layout.
        long layoutSeed = (GameScreen.gameWidth / 2 / 26) * 1000 + GameScreen.gameWidth / 2 / 26;
        carousel.layoutRandom(m_vSlots, layoutSeed);
        if (world.previousState == 2) {
            setAngle(0);
        } else {
            setAngle(savedAngle);
        }
        gameState.setState(gameState.m_iState);
        // Units return to their baseState except when the previous state was 2.
        if (world.previousState != 2) {
            int count = world.units.length;
            for (int i = 0; i < count; i++) {
                world.units[i].applyState(world.units[i].baseState);
            }
        }
        StorageUtil.seedRandom(System.currentTimeMillis());
        System.currentTimeMillis();
        for (int n = 0; n < 16; n++) {
            order[n] = n;
        }
        // order entries by descending depth value
        for (int n = 0; n < 16; n++) {
            int[] small = entries[order[n]];
            for (int j = n + 1; j < 16; j++) {
                int[] big = entries[order[j]];
                if (big[0] > small[0]) {
                    int t = order[n];
                    order[n] = order[j];
                    order[j] = t;
                    small = entries[order[n]];
                    // After a swap, j becomes n, so the scan restarts at n + 1 and compares
                    // against the new larger head; the strict comparison leaves equal depths
                    // unswapped.
                    j = n;
                }
            }
        }
    }


    public final void render(Graphics g) {
        Carousel carousel = compass;
        GameState gameState = world.activePlayer();
        Crosshair crosshair = gameState.crosshair;
        carousel.draw(g);
        int count = world.units.length;
        // Insertion sort by radius, largest first; the strict comparison keeps units with equal
        // radius in their original order.
        Unit[] sorted = new Unit[count];
        for (int i = 0; i < count; i++) {
            Unit current = world.units[i];
            for (int j = 0; j < i; j++) {
                if (current.radius > sorted[j].radius) {
                    // Shifts the tail right by one so current can take slot j; the copied tail
                    // beyond the i filled slots holds only nulls.
                    System.arraycopy(sorted, j, sorted, j + 1, count - j - 1);
                    sorted[j] = current;
                    current = null;
                    break;
                }
            }
            if (current != null) {
                sorted[i] = current;
            }
        }
        int unitIndex = 0;
        // Before each entry is drawn, every unit whose radius exceeds its depth is painted. With
        // entry depths 9 and 4 and unit radii 7 and 2, the order is entry 9, unit 7, entry 4, then
        // unit 2 in the trailing loop.
        for (int i = 0; i < 16; i++) {
            int[] currentEntry = entries[order[i]];
            while (unitIndex < count && currentEntry[0] < sorted[unitIndex].radius) {
                if (sorted[unitIndex].tile.visible) {
                    sorted[unitIndex].paint(g, carousel.selectedAngle);
                }
                unitIndex++;
            }
            if (currentEntry[5] != 0) {
                world.drawSprite(currentEntry, g, carousel.selectedAngle, world.state, world.overlayOn, world.currentMission());
            }
        }
        // Paints the units whose radius did not exceed any entry's depth.
        while (unitIndex < count) {
            if (sorted[unitIndex].tile.visible) {
                sorted[unitIndex].paint(g, carousel.selectedAngle);
            }
            unitIndex++;
        }
        if (crosshair.active) {
            crosshair.paint(g);
        }
        gameState.paint(g);
        world.paintTimer(g);
        // The background image goes down at bannerY after the scene, so it covers the scene there;
        // the banner and the health and charge bars are then drawn over it.
        g.drawImage(world.backgroundImage, 0, GameScreen.bannerY, Graphics.TOP | Graphics.LEFT);
        if (world.pendingText != null) {
            world.paintBanner(g, world.pendingText, true);
        }
        gameState.paintHealth(g);
        gameState.paintCharge(g);
        // The hover check comes after all drawing and before m_fHover is tested.
        crosshair.checkHover();
        if (gameState.m_iState == 4 && gameState.crosshair.m_fHover) {
            Unit unit = world.units[gameState.targetIndex];
            if (unit.brain.locked) {
                unit.paintTarget(g);
            }
        }
    }

    /**
     * Acts only for weaponType 3 with an active crosshair. Handles one direction per call, with
     * left first, then right, up and down. It returns true even when a held up or down key is
     * blocked by an edge.
     */
    public final boolean handleMotion() {
        boolean handled = true;
        Carousel carousel = compass;
        int[][] bounds = new int[2][2];
        int angle = carousel.selectedAngle;
        GameState gs = world.activePlayer();
        Crosshair crosshair = gs.crosshair;
        if (crosshair.weaponType != 3) {
            return false;
        }
        if (!crosshair.active) {
            return false;
        }
        // From the way it is used here, bounds[0] holds the crosshair's top-left x and y, and
        // bounds[1] holds its bottom-right x and y.
        crosshair.getBounds(bounds);
        if ((world.heldKeys & 4) != 0 || (world.pressedKeys & 4) != 0) {
            boolean atLeftEdge = bounds[0][0] == 0;
            if (atLeftEdge) {
                angle -= 3;
                // Turning wraps the angle: 1 minus 3 gives 358. On the right, 359 plus 3 gives 2,
                // while exactly 360 is kept as it is.
                if (angle < 0) {
                    angle += 360;
                }
                setAngle(angle);
            } else {
                crosshair.moveLeft();
            }
        } else if ((world.heldKeys & 8) != 0 || (world.pressedKeys & 8) != 0) {
            boolean atRightEdge = bounds[1][0] >= GameScreen.sideWidth - scopeMargin;
            if (atRightEdge) {
                angle += 3;
                if (angle > 360) {
                    angle -= 360;
                }
                setAngle(angle);
            } else {
                crosshair.moveRight();
            }
        } else if ((world.heldKeys & 1) != 0 || (world.pressedKeys & 1) != 0) {
            boolean allowUp = bounds[0][1] != 0;
            if (allowUp) {
                crosshair.moveUp();
            }
        } else if ((world.heldKeys & 2) != 0 || (world.pressedKeys & 2) != 0) {
            boolean allowDown = bounds[1][1] < GameScreen.hudTop;
            if (allowDown) {
                crosshair.moveDown();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns false while the crosshair is active. Otherwise it maps weaponType and m_fActive to
     * candidate states, and the first pressed mask wins. With m_fActive true and weaponType 1, the
     * actions are 4 and 9, on masks 32 and 64. Any other weaponType leaves only action 9, on mask
     * 32.
     */
    public final boolean handleFire() {
        int keysChecked = 0;
        GameState state = world.activePlayer();
        Crosshair crosshair = state.crosshair;
        int[] actions = new int[5];
        if (crosshair.active) {
            return false;
        }
        if (state.m_fActive) {
            switch (state.crosshair.weaponType) {
                case 1:
                    actions[keysChecked++] = 4;
                    break;
                case 3:
                    actions[keysChecked++] = 2;
                    break;
            }
        } else {
            switch (state.crosshair.weaponType) {
                case 1:
                    actions[keysChecked++] = 2;
                    break;
                case 3:
                    actions[keysChecked++] = 4;
                    break;
            }
        }
        actions[keysChecked++] = 9;
        for (int i = 0; i < keysChecked; i++) {
            if ((world.pressedKeys & buttonMasks[i]) != 0) {
                state.setState(actions[i]);
                return true;
            }
        }
        return false;
    }

    public final boolean handleSteer() {
        boolean handled = true;
        Carousel c = compass;
        int angle = c.selectedAngle;
        tickCount++;
        // tickCount is not reset while no turn key is down, so after an idle stretch the first
        // turn plays the sound at once.
        if ((world.heldKeys & 4) != 0 || (world.pressedKeys & 4) != 0 || (world.heldKeys & 8) != 0 || (world.pressedKeys & 8) != 0) {
            if (tickCount >= 15) {
                GameMIDletSMITH.playSound(7, 0);
                tickCount = 0;
            }
        }
        if ((world.heldKeys & 4) != 0 || (world.pressedKeys & 4) != 0) {
            angle -= 3;
            if (angle < 0) {
                angle += 360;
            }
            setAngle(angle);
        } else {
            if ((world.heldKeys & 8) != 0 || (world.pressedKeys & 8) != 0) {
                angle += 3;
                if (angle > 360) {
                    angle -= 360;
                }
                setAngle(angle);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Acts only on key bit 16 in state 4, with an active crosshair and at least 1000 world ticks
     * since m_TriggerTick. Each visible unit in index order is fired at, and its brain reacts to
     * the result. The loop stops at the first unit dropped, and the method returns true even if no
     * unit is dropped.
     */
    public final boolean handleDrop() {
        boolean handled = false;
        GameState state = world.activePlayer();
        Crosshair crosshair = state.crosshair;
        if ((world.pressedKeys & 16) != 0) {
            switch (state.m_iState) {
                case 4:
                    if (!crosshair.active) {
                        return false;
                    }
                    if (world.tickCount - crosshair.m_TriggerTick < 1000) {
                        return false;
                    }
                    int total = world.units.length;
                    for (int s = 0; s < total; s++) {
                        if (world.units[s].tile.visible) {
                            boolean dropped = crosshair.fire(s, true);
                            world.units[s].brain.reactToShot(dropped);
                            if (dropped) {
                                break;
                            }
                        }
                    }
                    handled = true;
            }
        }
        return handled;
    }

    /**
     * Puts the weapon away, so play goes on with none chosen.
     */
    public final void deselect() {
        world.activePlayer().setState(0);
    }

    public final void setAngle(int angle) {
        compass.select(angle);
    }

    /**
     * Clears the slots so the next setup refills them, while allImages stays loaded and is not
     * fetched again.
     */
    public final void reset() {
        world.resetRound();
        for (int i = 0; i < 10; i++) {
            m_vSlots[i] = null;
        }
        int total = world.units.length;
        for (int j = 0; j < total; j++) {
            world.units[j].release();
        }
    }
}
