/*
 * Runs one game screen. Each runFrame clamps the frame time, applies any pending state change,
 * then updates units, aiming and input in the play states. paint draws either the board (state 3)
 * or a depth-sorted first-person playfield (state 4), with a scrolling message ticker along the
 * bottom strip. setState only records a change and sets loading, and the next runFrame performs it
 * through applyStateChange, so images and commands for a state are set up before its first update.
 * Two player records share the screen, picked by usingFirstPlayer, each with its own mission and
 * chapter fields. Progress and saved games go to the "s.dat" record store as int sequences that
 * start with marker 42, or 41 when cleared.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * While true, paintTimer fills the timer strip red; it turns itself off once elapsed is more
     * than 500 past flashStart.
     */
    public static boolean flashing = false;
    public static int flashStart;
    /**
     * Set when a shot is taken in state 4 and cleared by paintPlayfield 100 ticks after the
     * trigger tick. While set, handleState ignores further shots and the end image is blacked out.
     */
    public boolean busy;
    /**
     * tryEndGame and handleState will not end a round until tickCount is at least 8000 past this
     * value.
     */
    public static int pauseStart;
    /**
     * The time at which loading began while a message was being timed. paintMessages later adds
     * the loading time to startMillis so the ticker does not jump ahead.
     */
    public long messageStart;
    public long stamp;
    /**
     * Clamped to 100..250 at the start of each runFrame and used as that frame's delta.
     */
    public long frameTime;
    public long lastSample;
    public int frameCount;
    /**
     * The state before the last setState that changed it. applyStateChange uses it to skip setup
     * when coming back from state 6 and to choose which old state to tear down.
     */
    public int previousState;
    /**
     * States acted on here: 1 loads a level and moves to 3; 2, 3 and 4 are updated every frame; 8
     * opens the menu; 12 shows the end dialog and waits for handleAction.
     */
    public int state;
    /**
     * True from setState until the next runFrame has applied the change. While it is true, paint
     * shows only the loading text and updateCommands defers its work.
     */
    public boolean loading;
    /**
     * The sum of clamped frame deltas over every runFrame, used to time the red timer flash.
     */
    public int elapsed;
    /**
     * Advances only through update, so it counts play time in states 2 to 4. Shot cooldowns and
     * the end delay are measured against it.
     */
    public int tickCount;
    public long lastMessageTime;
    /**
     * Key bits pressed this frame: 1 up, 2 down, 4 left, 8 right, 16 select. runFrame clears them
     * after each update, so a press acts in one frame only.
     */
    public int pressedKeys;
    /**
     * The same bit layout as pressedKeys, for keys held down, so movement repeats every frame
     * while a key stays down.
     */
    public int heldKeys;
    public int tapFlags;
    /**
     * Upgrade timers of the active player, each stored in units of 2000 by saveTimers.
     */
    public int[] savedTimers;
    public boolean[] levelFlags;
    public int savedChapter;
    public int savedMission;
    public int savedWeapon;
    /**
     * The first player's chapter and mission. otherChapter and otherMission hold the second
     * player's, and currentChapter and currentMission choose between them.
     */
    public int chapter;
    public int mission;
    public int otherChapter;
    public int otherMission;
    public ScreenController board;
    public GameState[] players;
    public Unit[] units;
    /**
     * Image ids and their loaded images, indexed by an entry's column 4. Heads are drawn in state
     * 4 and bodies in the other states.
     */
    public int[] bodyIds;
    public int[] headIds;
    public Image[] bodyImages;
    public Image[] headImages;
    /**
     * The variant passed to the image loader: 0 normally, 1 in phase 2, and 3 in phase 2 while in
     * state 4.
     */
    public int imageSet;
    /**
     * When false and the second player is active, the end of a round writes the saved game.
     */
    public boolean synced;
    public boolean usingFirstPlayer;
    public int stage;
    /**
     * The base time of the message now on the ticker. The scroll offset is measured from it.
     */
    public long startMillis;
    /**
     * True while the ticker strip is showing. hudY then raises the view bottom by 16, and paint
     * clears only down to playAreaBottom.
     */
    public boolean overlayOn;
    /**
     * A sticky message waits until 2000 ms after the last message ended before it scrolls.
     */
    public boolean messageSticky;
    public boolean messagePending;
    /**
     * The ticker queue. Entry 0 is the message scrolling now, and addMessage keeps at most 9
     * entries.
     */
    public String[] messages;
    public int messageCount;
    public String pendingText;
    public Image backgroundImage;
    public Image tileImage;
    public ScrollTile messageBox;
    public Image playfieldImage;
    public Image endImage;
    public boolean displayReady;
    public boolean displayEnabled;
    public int bonus;
    public int bestLevel;
    /**
     * Two fixed image resource ids.
     */
    public static final int[] resourceIds = new int[]{50, 51};
    /**
     * These layout values are static and are set together by computeLayout from the canvas size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int messageWidth;
    public static int sideWidth;
    public static int hudTop;
    public static int gameWidth;
    public static int horizonY;
    public static int bannerY;
    public static int rightEdge;
    public static int bannerTextY;
    public static int leftEdge;
    public SplashCanvas view;
    /**
     * A new stream and buffer are created for each serializeGame or saveProgress call.
     */
    private DataOutputStream dataOut;
    private ByteArrayOutputStream byteBuffer;
    /**
     * A drawing area as [[originX, originY], [width, height]]. attachView sets it to the whole
     * canvas.
     */
    public int[][] clipRect;
    public GameMIDletSMITH midlet;
    public Object lock;
    /**
     * Marks that updateCommands was called during loading, so paint rebuilds the commands once
     * loading ends.
     */
    public boolean commandsPending;
    // Quarter-wave sine table, values read as unsigned bytes
    public static final byte[] angleTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1};

    /**
     * For example, lane 1 gives 40 and lane 3 gives 42.
     */
    public static final int laneX(int lane) {
        return 40 + lane - 1;
    }

    /**
     * 45 in state 4 and 90 otherwise, the same view spans that bearingX uses for mode 4 and for
     * other modes.
     */
    public final int laneHeight() {
        return this.state == 4 ? 45 : 90;
    }

    /**
     * The top of the 16-pixel ticker and banner strip. States 3 and 4 reserve 32 pixels at the
     * bottom, other states 16. For example, a 320-pixel screen gives 288 in state 3 and 304 in
     * state 2.
     */
    public final int playAreaBottom() {
        if (this.state != 3 && this.state != 4) {
            return screenHeight - 16;
        } else {
            return screenHeight - 32;
        }
    }

    public final int statusBarY() {
        return this.playAreaBottom() + 0;
    }

    /**
     * The bottom of the visible view. It is 16 pixels higher while the ticker overlay is on, so
     * sprites never cover the strip.
     */
    public final int hudY() {
        return hudTop - (this.overlayOn ? 16 : 0);
    }

    /**
     * 7 for a compact player and 5 otherwise. finishLevel refills the player's bonus to this
     * count.
     */
    public final int levelCount() {
        return this.activePlayer().compact ? 7 : 5;
    }

    /**
     * The players must exist before resetState runs, because saveTimers and resetLevel reach the
     * active player's crosshair and upgrades. The id and image arrays must exist before loadTiles
     * fills them.
     */
    public GameScreen(GameMIDletSMITH midlet) {
        this.savedTimers = new int[5];
        this.levelFlags = new boolean[3];
        this.players = new GameState[2];
        this.bodyIds = new int[6];
        this.headIds = new int[6];
        this.bodyImages = new Image[6];
        this.headImages = new Image[6];
        this.usingFirstPlayer = true;
        this.messages = new String[10];
        this.pendingText = null;
        this.backgroundImage = null;
        this.tileImage = null;
        this.messageBox = new ScrollTile();
        this.playfieldImage = null;
        this.endImage = null;
        this.lock = new Object();
        this.commandsPending = false;
        this.midlet = midlet;
        this.clipRect = new int[2][2];
        this.board = new ScreenController(this);
        // A single index builds the two players first, then is reset to build the seven units.
        int index = 0;

        while (true) {
            if (index >= 2) {
                this.units = new Unit[7];
                index = 0;

                while (true) {
                    if (index >= 7) {
                        this.loadImages();
                        this.resetState(false);
                        return;
                    }

                    this.units[index] = new Unit(this, index);
                    ++index;
                }
            }

            this.players[index] = new GameState(this);
            ++index;
        }
    }

    /**
     * Uses fixed image ids. The message box takes its tile image with the value 11, so tileImage
     * must be loaded before setImage is called.
     */
    public final void loadImages() {
        this.backgroundImage = GameMIDletSMITH.imageLoader.loadImage(37, 0);
        this.tileImage = GameMIDletSMITH.imageLoader.loadImage(36, 0);
        this.messageBox.setImage(this.tileImage, 11);
        this.playfieldImage = GameMIDletSMITH.imageLoader.loadImage(49, 0);
        this.endImage = GameMIDletSMITH.imageLoader.loadImage(54, 0);
    }

    /**
     * clipRect covers the whole canvas, so paintBanner and the timer background drawn through it
     * are limited only to the screen.
     */
    public final void attachView(SplashCanvas view) {
        this.view = view;
        this.clipRect[0][0] = 0;
        this.clipRect[0][1] = 0;
        this.clipRect[1][0] = SplashCanvas.screenWidth;
        this.clipRect[1][1] = SplashCanvas.screenHeight;
    }

    /**
     * Must run after the canvas size is known. For example, a 320-pixel-high screen gives hudTop
     * 304 and horizonY 60*304/130+5, which is 140+5, or 145.
     */
    public final void computeLayout() {
        screenWidth = SplashCanvas.screenWidth;
        screenHeight = SplashCanvas.screenHeight;
        messageWidth = screenWidth;
        sideWidth = screenWidth;
        hudTop = screenHeight - 16;
        gameWidth = screenWidth;
        horizonY = 60 * hudTop / 130 + 5;
        bannerY = screenHeight - 16;
        rightEdge = screenWidth;
        bannerTextY = bannerY + 5;
        leftEdge = sideWidth;
    }

    /**
     * saveTimers(true) first puts the level back to its defaults, then snapshots the timers. After
     * that, frame, time and key counters go back to zero.
     */
    public final void resetState(boolean full) {
        this.saveTimers(true);
        this.frameCount = 0;
        this.elapsed = 0;
        this.tickCount = 0;
        this.lastMessageTime = 0L;
        this.frameTime = 0L;
        this.lastSample = 0L;
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.tapFlags = 0;
    }

    /**
     * In states 3 and 4, an ended round stops the update first. Each visible unit then runs its
     * brain and moves by delta, and aiming follows. In state 3 the first board handler that
     * consumes the frame stops the rest. In state 4, firing is tried before movement. Anything not
     * consumed, and every state-2 frame, reaches handleState.
     */
    public final void update(int delta) {
        this.tickCount += delta;
        GameState player = this.activePlayer();
        switch(this.state) {
            case 3:
                if (this.tryEndGame()) {
                    return;
                }

                int index;
                for(index = 0; index < 7; ++index) {
                    if (this.units[index].tile.visible) {
                        this.units[index].brain.update();
                        this.units[index].advance(delta);
                    }
                }

                if (player.crosshair.active) {
                    player.crosshair.updateAim();
                }

                if (this.board.handleMotion()) {
                    return;
                }

                if (this.board.handleSteer()) {
                    return;
                }

                if (this.board.handleDrop()) {
                    return;
                }

                if (this.board.handleFire()) {
                    return;
                }
                break;
            case 4:
                if (this.tryEndGame()) {
                    return;
                }

                for(index = 0; index < 7; ++index) {
                    if (this.units[index].tile.visible) {
                        this.units[index].brain.update();
                        this.units[index].advance(delta);
                    }
                }

                player.crosshair.updateAim();
                if (this.tryFire()) {
                    return;
                }

                if (this.handleMoveInput()) {
                    return;
                }
        }

        if (this.handleState()) {
            return;
        }

    }

    /**
     * Takes the banner for the current grid. The plain or alt variant follows the compact flag,
     * and the non-combo pair is used only when both total and pending count are zero.
     */
    public final String describeState() {
        GameState player = this.activePlayer();
        int grid = LevelSetup.gridIndex(this);
        String text;
        if (LevelSetup.getTotal(this) == 0 && LevelSetup.getPendingCount(this) == 0) {
            if (player.compact) {
                text = Constants.bannerAlt[grid];
            } else {
                text = Constants.bannerPlain[grid];
            }
        } else if (player.compact) {
            text = Constants.bannerComboAlt[grid];
        } else {
            text = Constants.bannerComboPlain[grid];
        }

        return text;
    }

    /**
     * The screen is cleared first. Deferred commands are then added, and the content for the
     * current state is drawn. Any exception is caught here, so a failed draw ends just this frame.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(0);
            if (this.overlayOn && !this.loading) {
                graphics.fillRect(0, 0, screenWidth, this.playAreaBottom());
            } else {
                graphics.fillRect(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
            }

            // Commands requested while loading were only marked pending. They are built on the
            // first painted frame after loading ends.
            if (!this.loading && this.commandsPending) {
                this.commandsPending = false;
                this.updateCommands(true);
            }

            if (this.loading) {
                if (!this.commandsPending) {
                    this.updateCommands(true);
                }

                // The loading text is centered horizontally, with its top at the vertical middle
                // of the canvas.
                int centerX = SplashCanvas.screenWidth >> 1;
                int centerY = SplashCanvas.screenHeight >> 1;
                graphics.setColor(16711680);
                graphics.drawString(Constants.loadingText, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            } else if (this.state == 3) {
                this.board.render(graphics);
            } else if (this.state == 4) {
                this.paintPlayfield(graphics);
            }
            return;
        } catch (Exception e) {
        }

    }

    /**
     * Play continues while total is at most 0, health is above 0 and something is pending.
     * Otherwise it waits for 8000 ticks past pauseStart. For example, with pauseStart 1000 the
     * round ends once tickCount reaches 9000. The state-4 sprites or the state-3 board are then
     * torn down and the screen moves to state 12.
     */
    public final boolean tryEndGame() {
        GameState player = this.activePlayer();
        if (LevelSetup.getTotal(this) <= 0 && LevelSetup.getHealth(this) > 0 && LevelSetup.getPendingCount(this) > 0) {
            return false;
        } else if (this.tickCount - pauseStart < 8000) {
            return false;
        } else {
            if (state == 4) {
                this.clearSprites();
            } else if (state == 3) {
                this.board.reset();
            }
            this.resetRound();
            // Only the second player, when not synced, writes the saved game at round end.
            if (!this.usingFirstPlayer && !this.synced) {
                this.midlet.writeSavedGame();
            }

            player.crosshair.leave();
            this.setState(12);
            return true;
        }
    }

    /**
     * While the round is still running, the select bit (16) acts according to the state. Once it
     * has ended, this uses the same 8000-tick delay and teardown as tryEndGame.
     */
    public final boolean handleState() {
        GameState player = this.activePlayer();
        if (LevelSetup.getTotal(this) <= 0 && LevelSetup.getHealth(this) > 0 && LevelSetup.getPendingCount(this) > 0) {
            switch(this.state) {
                case 2:
                    if ((this.pressedKeys & 16) != 0) {
                        this.resetRound();
                        this.updateCommands(false);
                        this.setState(3);
                        return true;
                    }
                    break;
                case 3:
                    if ((this.pressedKeys & 16) != 0) {
                        // A select press is consumed even when the player is neither active nor in
                        // state 9 and nothing happens.
                        if (player.m_fActive || player.m_iState == 9) {
                            // Player state 4 enters the crosshair once and refreshes the commands
                            // so back replaces pause. Any other qualifying state switches the
                            // screen to state 4.
                            if (player.m_iState == 4) {
                                if (player.crosshair.active) {
                                    return false;
                                }

                                player.crosshair.enter();
                                this.updateCommands(false);
                            } else {
                                this.setState(4);
                            }
                        }

                        return true;
                    }
                    break;
                case 4:
                    // A shot needs player state 9 and no shot still in progress. It records the
                    // trigger tick that paintPlayfield uses to clear busy 100 ticks later.
                    if ((this.pressedKeys & 16) != 0 && player.m_iState == 9) {
                        if (!this.busy) {
                            this.busy = true;
                            GameMIDletSMITH.playSound(3, 0);
                            player.crosshair.m_TriggerTick = this.tickCount;
                            player.crosshair.checkHover();
                            // Hovering over the target unit when firing locks its brain.
                            if (player.crosshair.m_fHover) {
                                Unit target = this.units[player.targetIndex];
                                if (!target.brain.locked) {
                                    target.brain.locked = true;
                                }
                            }
                        }

                        return true;
                    }
                    break;
                case 5:
                    return true;
            }

            return false;
        } else {
            if (this.tickCount - pauseStart < 8000) {
                return false;
            } else {
                if (state == 4) {
                    this.clearSprites();
                } else if (state == 3) {
                    this.board.reset();
                }
                this.resetRound();
                if (!this.usingFirstPlayer && !this.synced) {
                    this.midlet.writeSavedGame();
                }

                player.crosshair.leave();
                this.setState(12);
                return true;
            }
        }
    }

    /**
     * The view is paused before the midlet is asked to switch to state 44 with the text and
     * subtitle.
     */
    public final void showDialog(String text, boolean flag, String subtitle) {
        this.view.pause();
        this.midlet.changeStateWithSubtitle(44, text, flag, subtitle);
    }

    /**
     * synchronized, so key events that call runFrame through handleAction do not overlap a regular
     * frame. For example, a frameTime of 40 becomes 100 and one of 400 becomes 250.
     */
    public final synchronized void runFrame() {
        this.frameTime = Math.max(this.frameTime, 100L);
        this.frameTime = Math.min(this.frameTime, 250L);
        int delta = (int)this.frameTime;
        this.elapsed += delta;
        // The pending state's setup runs before the switch, so a new state is fully set up before
        // its first update.
        if (this.loading) {
            this.applyStateChange();
            this.loading = false;
        }

        switch(this.state) {
            case 1:
                // State 1 prepares a new level: it clears the ticker and flash, loads the level
                // for the current grid, and queues state 3.
                this.resetRound();
                flashing = false;
                LevelSetup.loadLevel(this, LevelSetup.gridIndex(this));
                this.setState(3);
                this.view.repaint();
                return;
            case 2:
            case 3:
            case 4:
                this.update(delta);
                // Keys pressed this frame are dropped after update so they are not acted on twice.
                this.pressedKeys = 0;
                this.tapFlags = 0;
                this.view.repaint();
                return;
            case 8:
                this.openMenu(0);
        }

    }

    /**
     * Resets the view and hands control to the midlet's state 1.
     */
    public final void openMenu(int menu) {
        this.view.reset();
        this.midlet.applyState(1);
    }

    /**
     * In the play states, a select action sets bit 16 and runs a frame at once. In state 12, the
     * first player goes to the menu through state 8. The second player has the level finished and
     * the game saved, and the result tells the caller where to go: 37 if the level was not
     * cleared, 1 after the last grid (8), and 26 to go on to the next level. -1 is returned
     * otherwise.
     */
    public final int handleAction(int action) {
        byte result = -1;
        switch(this.state) {
            case 2:
            case 3:
            case 4:
                this.pressedKeys |= 16;
                this.runFrame();
                break;
            case 12:
                if (this.usingFirstPlayer) {
                    this.setState(8);
                    this.runFrame();
                    break;
                }

                this.view.reset();
                // The grid is checked before finishLevel advances the mission and chapter.
                boolean lastGrid = false;
                if (LevelSetup.gridIndex(this) == 8) {
                    lastGrid = true;
                }

                boolean cleared = this.finishLevel();
                this.midlet.writeSavedGame();
                if (!cleared) {
                    return 37;
                }

                if (lastGrid) {
                    this.clearSavedGame();
                    result = 1;
                } else {
                    this.setState(1);
                    result = 26;
                }
        }

        return result;
    }

    /**
     * Commands are rebuilt from scratch. During loading this is deferred through commandsPending.
     * skPlacement decides whether select is added before or after the pause/back command.
     */
    public final void updateCommands(boolean refresh) {
        // All three commands are removed first so repeated calls never add duplicates.
        Displayable display = this.view;
        display.removeCommand(this.midlet.selectCommand);
        display.removeCommand(this.midlet.pauseCommand);
        display.removeCommand(this.midlet.backCommand);
        if (this.loading) {
            this.commandsPending = true;
        } else {
            if (GameMIDletSMITH.skPlacement == 0) {
                display.addCommand(this.midlet.selectCommand);
            }

            // Pause is offered only on the board with the crosshair inactive. Every other case
            // gets back, and actionCommand records which one is in place.
            if (this.state == 3 && !this.activePlayer().crosshair.active) {
                display.addCommand(this.midlet.pauseCommand);
                this.view.actionCommand = this.midlet.pauseCommand;
            } else {
                display.addCommand(this.midlet.backCommand);
                this.view.actionCommand = this.midlet.backCommand;
            }

            if (GameMIDletSMITH.skPlacement == 1) {
                display.addCommand(this.midlet.selectCommand);
            }

        }
    }

    /**
     * A repeated request for the same state while a change is pending is ignored. Leaving state 6
     * records 6 as previousState, so returning from it skips re-setup.
     */
    public final void setState(int newState) {
        // A second change before the first has been applied records the still-unapplied state as
        // previousState.
        if (!this.loading || newState != this.state) {
            if (this.state != newState) {
                this.previousState = this.state;
            }

            this.state = newState;
            this.loading = true;
        }
    }

    /**
     * Commands are rebuilt only when the state really changed. Each play state then loads what it
     * needs and clears key bits, so a key from the previous state does not act in the new one.
     */
    public final void applyStateChange() {
        boolean changed = false;
        if (this.state != this.previousState) {
            changed = true;
        }

        if (changed) {
            this.updateCommands(true);
        }

        switch(this.state) {
            case 2:
                // Coming back from state 6 keeps the existing setup.
                if (this.previousState == 6) {
                    break;
                }

                // Leaving the board for state 2 resets the board.
                if (this.previousState == 3) {
                    this.board.reset();
                }

                this.pressedKeys = 0;
                this.heldKeys = 0;
                this.tapFlags = 0;
                this.updateCommands(true);
                return;
            // The tile load uses the current player's level, because loadTiles writes it back to
            // mission or otherMission.
            case 3:
                if (this.previousState == 6) {
                    break;
                }

                this.board.setup();
                this.loadTiles(this.currentMission());
                this.pressedKeys = 0;
                this.heldKeys = 0;
                this.tapFlags = 0;
                return;
            case 4:
                if (this.previousState == 6) {
                    break;
                }

                // Leaving the board for the playfield resets the board before startRound sets up
                // the sprites.
                if (this.previousState == 3) {
                    this.board.reset();
                }

                this.startRound();
                this.loadTiles(this.currentMission());
                this.pressedKeys = 0;
                this.heldKeys = 0;
                this.tapFlags = 0;
                break;
            case 12:
                // The end dialog opens only on the frame the state changed to 12, not again on
                // repeated applies.
                if (changed) {
                    this.showDialog(this.describeState(), true, null);
                    return;
                }
        }

    }

    /**
     * Writes record 3 holding only marker 41, which readGame does not treat as a save.
     */
    public final void clearSavedGame() {
        StorageUtil.writeRecord("s.dat", 3, this.serializeGame(true));
    }

    /**
     * Always stores players[1], the second player. The field order must match readGame exactly,
     * including upgrades[0] written again after the loop. An IOException ends writing early, and
     * whatever bytes were written are still returned.
     */
    public final byte[] serializeGame(boolean clear) {
        GameState player = this.players[1];

        try {
            this.byteBuffer = new ByteArrayOutputStream();
            this.dataOut = new DataOutputStream(this.byteBuffer);
            if (clear) {
                this.dataOut.writeInt(41);
            } else {
                this.dataOut.writeInt(42);
                this.dataOut.writeBoolean(player.compact);
                this.dataOut.writeInt(this.otherChapter);
                this.dataOut.writeInt(this.stage);
                this.dataOut.writeInt(player.crosshair.weaponType);
                this.dataOut.writeInt(this.currentMission());

                for(int i = 0; i < 5; ++i) {
                    this.dataOut.writeInt(player.upgrades[i]);
                }

                this.dataOut.writeInt(player.upgrades[0]);
                this.dataOut.writeInt(player.m_iMisses);
                this.dataOut.writeInt(player.kills);
                this.dataOut.writeInt(player.escapes);
                this.dataOut.writeInt(player.bonus);
                this.dataOut.writeInt(player.ammo);
                this.dataOut.writeInt(player.ammoReserve);
                this.dataOut.writeInt(player.ammoClip);
                this.dataOut.writeInt(player.m_iState);
                this.dataOut.writeInt(player.m_fActive ? 1 : 0);
            }
        } catch (IOException e) {
        }

        return this.byteBuffer.toByteArray();
    }

    /**
     * Only marker 42 counts as a save. With apply false this only checks for one. The mission is
     * restored into otherMission, which is the second player's mission.
     */
    public final boolean readGame(DataInputStream stream, boolean apply) {
        // The field order mirrors serializeGame. An IOException partway through leaves found false
        // while the fields already read keep their new values.
        boolean found = false;
        GameState player = this.players[1];

        try {
            int marker;
            if ((marker = stream.readInt()) == 42) {
                if (apply) {
                    player.compact = stream.readBoolean();
                    this.otherChapter = stream.readInt();
                    this.stage = stream.readInt();
                    player.crosshair.weaponType = stream.readInt();
                    this.otherMission = stream.readInt();

                    for(int i = 0; i < 5; ++i) {
                        player.upgrades[i] = stream.readInt();
                    }

                    player.upgrades[0] = stream.readInt();
                    player.m_iMisses = stream.readInt();
                    player.kills = stream.readInt();
                    player.escapes = stream.readInt();
                    player.bonus = stream.readInt();
                    player.ammo = stream.readInt();
                    player.ammoReserve = stream.readInt();
                    player.ammoClip = stream.readInt();
                    player.m_iState = stream.readInt();
                    player.m_fActive = stream.readInt() == 1;
                    // player.reset runs only after every field has been read.
                    player.reset();
                }

                found = true;
            }
        } catch (IOException e) {
        }

        return found;
    }

    /**
     * area is [[originX, originY], [width, height]], and x and y are relative to its origin. A
     * negative x or y trims the left or top and moves the source start. For example, x = -10,
     * width 50, srcX 0 becomes x 0, width 40, srcX 10. The width and height are then cut to fit
     * both the area and the image.
     */
    public static final void drawClipped(Graphics graphics, Image image, int[][] area, int x, int y, int width, int height, int srcX, int srcY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (image != null) {
            if (x < 0) {
                width += x;
                srcX -= x;
                x = 0;
            }

            if (y < 0) {
                height += y;
                srcY -= y;
                y = 0;
            }

            if (x + width > area[1][0]) {
                width = area[1][0] - x;
            }

            if (y + height > area[1][1]) {
                height = area[1][1] - y;
            }

            if (srcX + width > image.getWidth()) {
                width = image.getWidth() - srcX;
            }

            if (srcY + height > image.getHeight()) {
                height = image.getHeight() - srcY;
            }

            if (width > 0 && height > 0) {
                graphics.setClip(area[0][0] + x, area[0][1] + y, width, height);
                // Offsetting by the source position and clipping to the target shows only the
                // wanted part.
                graphics.drawImage(image, area[0][0] + x - srcX, area[0][1] + y - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The caller's clip is put back even when nothing was drawn or the image was null.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void startRound() {
        Carousel compass = this.board.compass;
        this.clearSprites();
        // Phase 2 uses image variant 3 for the compass backdrop.
        byte variant = 0;
        if (LevelSetup.phase == 2) {
            variant = 3;
        }

        this.board.extraImages[0] = GameMIDletSMITH.imageLoader.loadImage(10, variant);
        this.pendingText = null;
        int angle = 0;
        // The view angle is kept across the relayout unless the round starts from state 2, in
        // which case the compass stays at its reset angle.
        if (this.previousState != 2) {
            angle = compass.selectedAngle;
        }

        compass.reset();
        compass.layoutUniform(this.board.extraImages[0]);
        if (this.previousState != 2) {
            compass.select(angle);
        }

        // Column 2 of each board entry is copied into column 4, the image index that drawSprite
        // reads.
        for(int i = 0; i < 16; ++i) {
            this.board.entries[i][4] = this.board.entries[i][2];
        }

        // Each unit is placed again in its own slot for the new round.
        for(int i = 0; i < 7; ++i) {
            this.units[i].setSlot(this.units[i].slot);
        }

        this.activePlayer().crosshair.enter();
    }

    /**
     * Clears the ticker, drops the compass backdrop image and releases all seven units.
     */
    public final void clearSprites() {
        this.resetRound();

        int i;
        for(i = 0; i < 1; ++i) {
            this.board.extraImages[i] = null;
        }

        for(i = 0; i < 7; ++i) {
            this.units[i].release();
        }

    }

    /**
     * Drawing goes back to front: the compass backdrop, then units and board entries interleaved
     * by depth, then the scope frame at the crosshair bounds. Black fills mask everything outside
     * the frame, and the timer strip, bottom bar, banner, health, charge and target marker come
     * last.
     */
    public final void paintPlayfield(Graphics graphics) {
        Carousel compass = this.board.compass;
        int[][] bounds = new int[2][2];
        int[][] area = new int[2][2];
        GameState player = this.activePlayer();
        Crosshair crosshair = player.crosshair;
        compass.draw(graphics);
        int[] origin;
        (origin = area[0])[0] = 0;
        origin[1] = 0;
        area[1][0] = sideWidth;
        int viewHeight = area[1][1] = this.hudY();
        crosshair.getBounds(bounds);
        // For example, radii 5, 9, 7 are sorted as follows. 5 goes in first. 9 is larger than 5,
        // so it shifts 5 right, giving [9, 5]. 7 is not larger than 9 but is larger than 5, giving
        // [9, 7, 5].
        int count = this.units.length;
        Unit[] sorted = new Unit[count];

        // Insertion sort of the units by depth, farthest first
        for(int i = 0; i < count; ++i) {
            Unit unit = this.units[i];

            for(int j = 0; j < i; ++j) {
                if (unit.radius > sorted[j].radius) {
                    // Copies the tail one place right to make room. The last slot is still empty
                    // at this point, so nothing is lost.
                    System.arraycopy(sorted, j, sorted, j + 1, count - j - 1);
                    sorted[j] = unit;
                    unit = null;
                    break;
                }
            }

            if (unit != null) {
                sorted[i] = unit;
            }
        }

        int next = 0;

        // Entries are visited in board.order. Before each entry, every unit deeper than it (radius
        // above entry[0]) is drawn, so nearer things cover farther ones.
        for(int entryIndex = 0; entryIndex < 16; ++entryIndex) {
            int[] entry = this.board.entries[this.board.order[entryIndex]];

            while(next < count && entry[0] < sorted[next].radius) {
                if (sorted[next].tile.visible) {
                    sorted[next].paint(graphics, compass.selectedAngle);
                }

                ++next;
            }

            // Entries with column 5 at zero are not drawn.
            if (entry[5] != 0) {
                this.drawSprite(entry, graphics, compass.selectedAngle, this.state, this.overlayOn, this.currentMission());
            }
        }

        // Units nearer than every entry are drawn last.
        for(; next < count; ++next) {
            if (sorted[next].tile.visible) {
                sorted[next].paint(graphics, compass.selectedAngle);
            }
        }

        // In player state 9, the end image is replaced by a black box of its size for up to 100
        // ticks after a trigger, which gives a firing flash.
        if (player.m_iState == 9) {
            if (this.busy) {
                if (this.tickCount - crosshair.m_TriggerTick > 100) {
                    this.busy = false;
                }

                graphics.setColor(0);
                graphics.fillRect(bounds[0][0], bounds[0][1], this.endImage.getWidth(), this.endImage.getHeight());
            } else {
                drawClipped(graphics, this.endImage, area, bounds[0][0], bounds[0][1], this.endImage.getWidth(), this.endImage.getHeight(), 0, 0);
            }
        } else {
            drawClipped(graphics, this.playfieldImage, area, bounds[0][0], bounds[0][1], this.playfieldImage.getWidth(), this.playfieldImage.getHeight(), 0, 0);
        }

        // Four black fills cover the area above, left of, below and right of the frame. Each one
        // sets only the area fields it needs and relies on the earlier values, so their order
        // matters.
        graphics.setColor(0);
        if (bounds[0][1] > 0) {
            area[1][1] = bounds[0][1];
            graphics.fillRect(area[0][0], area[0][1], area[1][0], area[1][1]);
        }

        if (bounds[0][0] > 0) {
            area[1][0] = bounds[0][0];
            area[1][1] = crosshair.m_iHeight;
            area[0][1] = bounds[0][1];
            graphics.fillRect(area[0][0], area[0][1], area[1][0], area[1][1]);
        }

        if (bounds[1][1] < viewHeight) {
            area[0][1] = bounds[1][1];
            area[1][1] = viewHeight - area[0][1];
            // The left fill narrowed the width, so it is set back to the full side width.
            area[1][0] = sideWidth;
            graphics.fillRect(area[0][0], area[0][1], area[1][0], area[1][1]);
        }

        if (bounds[1][0] < sideWidth) {
            area[0][0] = bounds[1][0];
            area[1][0] = sideWidth - area[0][0];
            area[0][1] = bounds[0][1];
            area[1][1] = crosshair.m_iHeight;
            graphics.fillRect(area[0][0], area[0][1], area[1][0], area[1][1]);
        }

        // The timer strip is filled before the background bar is drawn over it.
        this.paintTimer(graphics);
        drawClipped(graphics, this.backgroundImage, this.clipRect, 0, bannerY, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0);
        if (this.pendingText != null) {
            this.paintBanner(graphics, this.pendingText, true);
        }

        player.paintHealth(graphics);
        player.paintCharge(graphics);
        crosshair.checkHover();
        // The target marker is shown when hovering over a locked target, or over any target in
        // player state 9.
        if (crosshair.m_fHover && (this.units[player.targetIndex].brain.locked || player.m_iState == 9)) {
            this.units[player.targetIndex].paintTarget(graphics);
        }

    }

    /**
     * The strip is black, or red while flashing is still within 500 of flashStart. Once it is past
     * that, flashing is switched off for later frames.
     */
    public final void paintTimer(Graphics graphics) {
        graphics.setColor(0);
        if (flashing) {
            if (this.elapsed - flashStart > 500) {
                flashing = false;
            } else {
                graphics.setColor(16711680);
            }
        }

        graphics.fillRect(0, bannerY, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
    }

    /**
     * Only one direction acts per frame, checked in the order left, right, up, down. At the left
     * or right screen edge, the view rotates 3 degrees instead of moving the crosshair. It returns
     * true whenever a direction key is down, even if the crosshair is at the top or bottom and
     * does not move.
     */
    public final boolean handleMoveInput() {
        boolean moved = true;
        Carousel compass = this.board.compass;
        int[][] bounds = new int[2][2];
        int angle = compass.selectedAngle;
        GameState player = this.activePlayer();
        player.crosshair.getBounds(bounds);
        if ((this.heldKeys & 4) == 0 && (this.pressedKeys & 4) == 0) {
            if ((this.heldKeys & 8) == 0 && (this.pressedKeys & 8) == 0) {
                if ((this.heldKeys & 1) == 0 && (this.pressedKeys & 1) == 0) {
                    if ((this.heldKeys & 2) == 0 && (this.pressedKeys & 2) == 0) {
                        moved = false;
                    } else if (bounds[1][1] < hudTop - 0) {
                        player.crosshair.moveDown();
                    }
                } else if (bounds[0][1] > 0) {
                    player.crosshair.moveUp();
                }
            } else if (bounds[1][0] < sideWidth) {
                player.crosshair.moveRight();
            } else {
                angle += 3;
                if (angle > 360) {
                    angle -= 360;
                }

                this.board.setAngle(angle);
            }
        } else if (bounds[0][0] > 0) {
            player.crosshair.moveLeft();
        } else {
            // For example, angle 1 becomes -2 and is wrapped to 358.
            angle -= 3;
            if (angle < 0) {
                angle += 360;
            }

            this.board.setAngle(angle);
        }

        return moved;
    }

    /**
     * Needs select pressed, an active player, at least one bonus shot and 3000 ticks since the
     * last trigger. It returns false in every case, so update goes on to movement and handleState
     * in the same frame.
     */
    public final boolean tryFire() {
        GameState player = this.activePlayer();
        if ((this.pressedKeys & 16) == 0) {
            return false;
        }
        if (player.m_fActive) {
            if (player.bonus < 1) {
                return false;
            }
            if (this.tickCount - player.crosshair.m_TriggerTick < 3000) {
                return false;
            }

            // Visible units are tried in index order. Each one tried reacts to hit or miss, and
            // the first hit stops the loop.
            for (int i = 0; i < 7; ++i) {
                if (this.units[i].tile.visible) {
                    boolean hit = player.crosshair.fire(i, true);
                    this.units[i].brain.reactToShot(hit);
                    if (hit) {
                        break;
                    }
                }
            }

            // A shot costs one bonus whether it hit or not.
            --player.bonus;
            return false;
        }
        return false;
    }

    /**
     * The image id of the weapon icon for player states 2 and 4; -1, which has no image, for any
     * other state.
     */
    public static final int weaponIconIndex(int state) {
        return state == 2 ? 39 : state == 4 ? 40 : -1;
    }

    /**
     * Puts the restored player's weapon state back on top of a rebuilt level.
     */
    public final void restoreState() {
        GameState player = this.activePlayer();
        player.setState(player.m_iState);
    }

    /**
     * players[0] when usingFirstPlayer is true, else players[1].
     */
    public final GameState activePlayer() {
        return this.usingFirstPlayer ? this.players[0] : this.players[1];
    }

    /**
     * Nothing matches until the display is ready. The first key always matches. The second matches
     * only when bonus equals levelCount minus 4 (3 for a compact player) and there are no kills. A
     * matching name is queued on the ticker and shown.
     */
    public final boolean checkSpecialName(String name) {
        long now = System.currentTimeMillis();
        boolean matched = false;
        if (!this.displayReady) {
            return false;
        } else {
            if (name.equals(Constants.keyFirstMessage)) {
                matched = true;
            } else if (name.equals(Constants.keySecondMessage)) {
                GameState player = this.activePlayer();
                if (player.bonus == this.levelCount() - 4 && player.kills == 0) {
                    matched = true;
                }
            }

            if (matched) {
                this.addMessage(name, true, true, false);
            }

            return matched;
        }
    }

    /**
     * The title for the current grid, in the compact or normal variant.
     */
    public final String levelTitle() {
        int grid = LevelSetup.gridIndex(this);
        return this.activePlayer().compact ? Constants.titleAlt[grid] : Constants.titleNormal[grid];
    }

    public final int currentMission() {
        return this.usingFirstPlayer ? this.mission : this.otherMission;
    }

    public final int currentChapter() {
        return this.usingFirstPlayer ? this.chapter : this.otherChapter;
    }

    /**
     * Head and body ids are fixed. Only the image variant changes with phase and state. The given
     * level is also recorded as the active player's mission.
     */
    public final void loadTiles(int level) {
        this.bodyIds[0] = 21;
        this.bodyIds[1] = 11;
        this.bodyIds[2] = 12;
        this.bodyIds[3] = 13;
        this.bodyIds[4] = 14;
        this.bodyIds[5] = 15;
        this.headIds[0] = 22;
        this.headIds[1] = 16;
        this.headIds[2] = 17;
        this.headIds[3] = 18;
        this.headIds[4] = 19;
        this.headIds[5] = 20;
        this.imageSet = 0;
        if (LevelSetup.phase == 2) {
            this.imageSet = 1;
            if (this.state == 4) {
                this.imageSet = 3;
            }
        }

        for(int i = 0; i < 6; ++i) {
            this.bodyImages[i] = GameMIDletSMITH.imageLoader.loadImage(this.bodyIds[i], this.imageSet);
            this.headImages[i] = GameMIDletSMITH.imageLoader.loadImage(this.headIds[i], this.imageSet);
        }

        if (this.usingFirstPlayer) {
            this.mission = level;
        } else {
            this.otherMission = level;
        }

    }

    /**
     * Puts stage and both chapters back to 0, mission to 0 and weapon type to 1, then restores the
     * default timers.
     */
    public final void resetLevel() {
        this.stage = 0;
        this.chapter = 0;
        this.otherChapter = 0;
        this.loadTiles(0);
        this.activePlayer().crosshair.weaponType = 1;
        this.setDefaultTimers();
    }

    /**
     * Timers are stored divided by 2000, so any remainder is lost. For example, 4500 is stored as
     * 2 and comes back as 4000 from restoreTimers.
     */
    public final void saveTimers(boolean reset) {
        if (reset) {
            this.resetLevel();
            this.levelFlags[0] = true;
            this.levelFlags[1] = false;
            this.levelFlags[2] = false;
        }

        GameState player = this.activePlayer();

        for(int i = 0; i < 5; ++i) {
            this.savedTimers[i] = player.upgrades[i] / 2000;
        }

        this.savedChapter = this.otherChapter;
        // The stored chapter is the active player's.
        this.savedChapter = this.usingFirstPlayer ? this.chapter : this.otherChapter;
        this.savedWeapon = player.crosshair.weaponType;
    }

    /**
     * Both players' chapters are set from the saved one, but tiles and mission are reloaded only
     * for the first player.
     */
    public final void restoreTimers() {
        GameState player = this.activePlayer();

        for(int i = 0; i < 5; ++i) {
            player.upgrades[i] = this.savedTimers[i] * 2000;
        }

        this.otherChapter = this.chapter = this.savedChapter;
        if (this.usingFirstPlayer) {
            this.loadTiles(this.savedMission);
        }

        player.crosshair.weaponType = this.savedWeapon;
    }

    /**
     * upgrades[0] takes the rest of a total that grows with bonus. For example, bonus 0 gives
     * 40000 minus 30000, or 10000. Bonus 9 adds 9*120000/270, or 4000, giving 14000.
     */
    public final void setDefaultTimers() {
        GameState player = this.activePlayer();
        player.upgrades[1] = 4000;
        player.upgrades[2] = 10000;
        player.upgrades[3] = 6000;
        player.upgrades[4] = 10000;
        player.upgrades[0] = 40000 + this.bonus * 120000 / 270;
        player.upgrades[0] -= player.upgrades[1] + player.upgrades[2] + player.upgrades[3] + player.upgrades[4];
    }

    /**
     * Refills the player and resets stats whether or not the level was cleared. Only a cleared
     * level adds 4000 to timer 4 and advances the mission modulo 3. The chapter also advances
     * after mission 2 and saves a new best.
     */
    public final boolean finishLevel() {
        GameState player = this.activePlayer();
        boolean cleared = false;
        if (LevelSetup.getPendingCount(this) == 0 && LevelSetup.getTotal(this) == 0) {
            cleared = true;
        }

        // These refills happen before the cleared check, so a failed level also starts fresh.
        player.bonus = this.levelCount();
        player.kills = 0;
        player.m_iMisses = 0;
        player.ammo = 10;
        player.ammoReserve = 10;
        player.ammoClip = 10;
        player.m_iState = 9;
        player.crosshair.weaponType = 1;
        if (player.compact) {
            player.maxHealth = 80;
            player.health = 80;
        } else {
            player.maxHealth = 100;
            player.health = 100;
        }

        if (!cleared) {
            return false;
        }

        player.upgrades[4] += 4000;
        // Reads the second player's mission and chapter, matching handleAction calling this only
        // when usingFirstPlayer is false. For example, chapter 0 moves to 1, and a new best is
        // saved if 1 exceeds bestLevel. Chapter 2 wraps to 0.
        if (this.otherMission == 2) {
            int nextLevel;
            if ((nextLevel = (this.otherChapter + 1) % 3) > this.bestLevel) {
                this.bestLevel = nextLevel;
                this.saveProgress(false);
            }

            this.chapter = nextLevel;
            this.otherChapter = nextLevel;
            player.escapes = 0;
        }

        // The mission advances modulo 3, so mission 2 goes back to 0.
        this.loadTiles((this.otherMission + 1) % 3);
        return cleared;
    }

    /**
     * Writes record 4 with marker 42, the first player's five upgrades, bonus and bestLevel, in
     * the order loadProgress reads them. The result is true only when writing reached the end
     * without an IOException.
     */
    public final boolean saveProgress(boolean clear) {
        boolean saved = false;

        try {
            this.byteBuffer = new ByteArrayOutputStream();
            this.dataOut = new DataOutputStream(this.byteBuffer);
            if (clear) {
                this.dataOut.writeInt(41);
            } else {
                this.dataOut.writeInt(42);

                for(int i = 0; i < 5; ++i) {
                    this.dataOut.writeInt(this.players[0].upgrades[i]);
                }

                this.dataOut.writeInt(this.bonus);
                this.dataOut.writeInt(this.bestLevel);
            }

            StorageUtil.writeRecord("s.dat", 4, this.byteBuffer.toByteArray());
            saved = true;
        } catch (IOException e) {
        }

        return saved;
    }

    /**
     * Any marker other than 42 resets bonus and bestLevel. An IOException keeps whatever values
     * were read before it.
     */
    public final void loadProgress() {
        int marker = 0;

        try {
            DataInputStream stream;
            if ((marker = (stream = StorageUtil.openRecordStream("s.dat", 4)).readInt()) == 42) {
                for(int i = 0; i < 5; ++i) {
                    this.players[0].upgrades[i] = stream.readInt();
                }

                this.bonus = stream.readInt();
                this.bestLevel = stream.readInt();
            } else {
                this.resetProgress();
            }
        } catch (IOException e) {
        }

    }

    public final void setDisplayFlags(boolean ready, boolean enabled) {
        this.displayReady = ready;
        this.displayEnabled = enabled;
    }

    public final void resetProgress() {
        this.bonus = 0;
        this.bestLevel = 0;
    }

    /**
     * Empties the ticker queue and restarts its timing from now.
     */
    public final void resetRound() {
        this.startMillis = System.currentTimeMillis();
        this.overlayOn = false;
        this.messagePending = false;
        this.messageSticky = false;
        this.messageCount = 0;
        this.messageStart = 0L;
    }

    /**
     * A null text empties the queue and cancels a pending show. A text already queued returns at
     * once without changing any flag. When 9 messages are queued, a new text is dropped, but the
     * sticky and show flags are still applied. With show set, timing restarts unless the ticker is
     * already scrolling.
     */
    public final void addMessage(String text, boolean show, boolean urgent, boolean sticky) {
        int index = 0;

        while(true) {
            if (index >= this.messageCount || this.messages[index].equals(text)) {
                if (index < this.messageCount) {
                    return;
                }

                if (text != null) {
                    if (this.messageCount < 9) {
                        for(index = 0; index < this.messageCount && !this.messages[index].equals(text); ++index) {
                        }

                        if (index == this.messageCount) {
                            this.messages[this.messageCount++] = text;
                        }
                    }
                } else {
                    this.messageCount = 0;
                }

                this.messageSticky = sticky;
                if (text == null) {
                    this.startMillis = 0L;
                    this.messagePending = false;
                }

                if (show) {
                    this.messagePending = true;
                    if (!this.overlayOn) {
                        this.startMillis = System.currentTimeMillis();
                        this.messageStart = 0L;
                    }
                }

                return;
            }

            ++index;
        }
    }

    public final void paintMessages(Graphics graphics) {
        long now = System.currentTimeMillis();
        // During loading, only the moment loading began is recorded.
        if (this.loading) {
            if (this.messageStart == 0L) {
                this.messageStart = now;
            }

        } else {
            // The time spent loading is added to startMillis so the scroll resumes where it
            // paused.
            if (this.messageStart > 0L) {
                this.startMillis += now - this.messageStart;
                this.messageStart = 0L;
            }

            int shown = (int)(now - this.startMillis);
            // The ticker runs only in states 2 to 5. Any other state clears it.
            if (this.state == 2 || this.state == 3 || this.state == 5 || this.state == 4) {
                if (this.messageCount > 0) {
                    // A sticky message waits while less than 2000 ms have passed since the last
                    // message ended, and its start keeps moving forward to now.
                    if (!this.overlayOn && this.messageSticky && now - this.lastMessageTime < 2000L) {
                        this.startMillis = now;
                    } else {
                        String text = this.messages[0];
                        // The distance the text travels: in from the right edge until its tail
                        // leaves the left edge.
                        int travel = messageWidth + graphics.getFont().stringWidth(text);
                        if (this.overlayOn || this.messagePending) {
                            this.overlayOn = true;
                            this.messagePending = false;
                            graphics.setColor(0);
                            graphics.fillRect(0, this.playAreaBottom(), messageWidth, 16);
                            if (shown > 0) {
                                // Ticker scrolls 35 pixels per second
                                int offset = 35 * shown / 1000;
                                // For example, with a 240-pixel width and 120-pixel text, travel
                                // is 360. After 4000 ms the offset is 140, so the text starts at x
                                // 100 and the clip is 140 wide.
                                int left = 0 + messageWidth - offset;
                                // A finished message shifts the queue. The next one starts now,
                                // the overlay closes when the queue is empty, and lastMessageTime
                                // starts the sticky wait.
                                if (offset >= travel) {
                                    if (this.messageCount > 0) {
                                        for(int i = 1; i < this.messageCount; ++i) {
                                            this.messages[i - 1] = this.messages[i];
                                        }

                                        --this.messageCount;
                                        this.startMillis = now;
                                    }

                                    if (this.messageCount <= 0) {
                                        this.overlayOn = false;
                                    }

                                    this.lastMessageTime = now;
                                    return;
                                }

                                int[][] rect = new int[2][2];
                                String visible = null;
                                if (offset < messageWidth) {
                                    rect[0][0] = left;
                                    rect[0][1] = this.playAreaBottom();
                                    rect[1][0] = offset;
                                    rect[1][1] = 16;
                                    visible = text;
                                } else {
                                    int overflow = travel - messageWidth;
                                    rect[0][0] = 0;
                                    rect[0][1] = this.playAreaBottom();
                                    rect[1][0] = messageWidth;
                                    rect[1][1] = 16;
                                    // Past the full width, leading characters are dropped in
                                    // proportion to the overflow. For example, at offset 300 with
                                    // a 20-character text, the start is 60*20/120, or 10.
                                    int start = (offset - messageWidth) * text.length() / overflow;
                                    visible = text.substring(start, text.length());
                                }

                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.setColor(16711680);
                                graphics.setClip(rect[0][0], rect[0][1], rect[1][0], rect[1][1]);
                                graphics.drawString(visible, rect[0][0], this.playAreaBottom(), Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                        } else {
                            // With no overlay and nothing pending, a queued message appears after
                            // a 5000 ms wait.
                            int waited = (int)(now - this.startMillis);
                            if (waited > 5000) {
                                this.overlayOn = true;
                                this.startMillis = now;
                            }
                        }
                    }
                }
            } else {
                this.resetRound();
            }
        }
    }

    /**
     * While messages are queued, the banner shows only for a sticky message within 2000 ms of the
     * last ticker message and with the overlay off. keepBackground false clears the strip first.
     * The text is drawn red from the strip's left edge, clipped to clipRect.
     */
    public final void paintBanner(Graphics graphics, String text, boolean keepBackground) {
        int[][] rect = new int[2][2];
        long now = System.currentTimeMillis();
        if (this.messageCount > 0) {
            if (!this.messageSticky) {
                return;
            }

            if (now - this.lastMessageTime >= 2000L) {
                return;
            }

            if (this.overlayOn) {
                return;
            }
        }

        rect[0][0] = 0;
        rect[0][1] = this.playAreaBottom();
        rect[1][0] = messageWidth;
        rect[1][1] = 16;
        if (!keepBackground) {
            graphics.setColor(0);
            graphics.fillRect(rect[0][0], rect[0][1], rect[1][0], rect[1][1]);
        }

        if (text != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setColor(16711680);
            graphics.setClip(this.clipRect[0][0], this.clipRect[0][1], this.clipRect[1][0], this.clipRect[1][1]);
            graphics.drawString(text, 0, this.playAreaBottom(), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Wraps once only, so it is correct for -360 to 719. For example, -30 gives 330 and 370 gives
     * 10.
     */
    public static final int normalizeAngle(int angle) {
        if (angle < 0) {
            angle += 360;
        } else if (angle > 359) {
            angle -= 360;
        }

        return angle;
    }

    // Fixed-point sine of an angle in degrees, scaled to 1024
    public static final int sineFixed(int angle) {
        // The angle is folded to 0..90 by symmetry. The sign is set by the lower half (mirrored)
        // and by a negative input. For example, 270 folds to 90 with mirrored set, giving -1024,
        // and 150 folds to 30.
        boolean mirrored = false;
        boolean negative = false;
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }

        if (angle >= 360) {
            angle %= 360;
        }

        if (angle > 180) {
            angle = 360 - angle;
            mirrored = true;
        }

        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }

        int index;
        int value;
        if ((index = angle * 90 / 90) < 90) {
            // Adding 256 and taking modulo 256 reads the stored byte as 0..255.
            value = (angleTable[index] + 256) % 256;
        } else {
            // The table covers indices 0 to 89, so 90 degrees uses 256 directly. Shifting left by
            // 2 then gives 1024.
            value = 256;
        }

        if (mirrored) {
            value *= -1;
        }

        if (negative) {
            value *= -1;
        }

        return value << 2;
    }

    public final void drawSprite(int[] sprite, Graphics graphics, int angle, int mode, boolean overlay, int level) {
        Image image;
        // The image index comes from the entry's column 4: heads in mode 4, bodies otherwise.
        if (mode == 4) {
            image = this.headImages[sprite[4]];
        } else {
            image = this.bodyImages[sprite[4]];
        }

        // The view area ends above the ticker strip when the overlay is on.
        int viewHeight = hudTop - (overlay ? 16 : 0);
        int[][] area = new int[2][2];
        int[] origin;
        (origin = area[0])[0] = 0;
        origin[1] = 0;
        area[1][0] = sideWidth;
        area[1][1] = viewHeight;
        int width = image.getWidth();
        int height = image.getHeight();
        int x = bearingX(sprite[1], angle, mode, width);

        // Sprites entirely off the screen horizontally are skipped.
        if (x <= screenWidth && x + width >= 0) {
            int y = depthY(sprite[0], height);
            drawClipped(graphics, image, area, x, y, width, height, 0, 0);
        }
    }

    /**
     * The screen x of something at the bearing, seen at the view angle: mode 4 spans 45 degrees
     * over twice the loop width, other modes 90 degrees over the loop width.
     */
    public static final int bearingX(int bearing, int angle, int mode, int width) {
        // start is the bearing at the left screen edge. For example, angle 30 in a mode other than
        // 4 gives 30-45, which wraps to 345.
        int start = angle - (mode == 4 ? 45 : 90) / 2;
        int loop = Carousel.loopWidth * (mode == 4 ? 2 : 1);
        if (start < 0) {
            start += 360;
        }

        int x;
        // For example, with a 720-pixel loop, bearing 0 and start 345 give (0-345)*720/360, or
        // -690. A 40-pixel-wide sprite still ends left of 0, so it wraps to 30.
        if ((x = (bearing - start) * loop / 360) < 0 && x + width < 0) {
            x += loop;
        }
        return x;
    }

    /**
     * The top of something of the height standing at the depth.
     */
    public static final int depthY(int depth, int height) {
        // Nearer things (smaller depth) sit lower, and the two ranges meet at depth 400. For
        // example, with horizonY 145 and height 40, depth 1300 gives 105, depth 400 gives 122 and
        // depth 200 gives 128.
        int top = horizonY - height;
        if (depth >= 400) {
            return top + (1300 - depth) * 17 / 900;
        }
        return top + (17 + (400 - depth) * 6 / 200);
    }

}
