/*
 * Plays one game on the emulated phone through its keys and commands, with every test sharing the
 * one midlet and game core that startGame creates. The tests run in name order and each starts
 * where the last left off. a starts a level and shoots a unit through the scope. b backs out of
 * that play into the pause menu and ends the game there. c then starts a fresh game to check the
 * suspend screen and the # toggle. Reordering or running one test alone changes the screen each
 * one starts from.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A level played through the keys, then the pause menu and the suspend screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Set once in startGame and shared by all three tests, so each test sees the state the
     * previous one left.
     */
    private static GameMIDletSMITH midlet;
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        // Returns the midlet once it has started. The game core is read from it only after this
        // call.
        midlet = Phone.startToMenu();
        game = midlet.gameCore;
    }

    /** New Game through the player choice, its text, the instructions, level select and intro. */
    static void newGame() throws Exception {
        // Each input waits for the next screen number before the next input is sent, so no key
        // lands on a screen that is still changing.
        Phone.choose(0);
        Phone.waitForScreen(90);
        Phone.choose(0);
        Phone.waitForScreen(91);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(22);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(15);
        Phone.choose(0);
        Phone.waitForScreen(26);
        // The highlighted level-select item must be the titleNormal entry at the game's current
        // grid index, so the list opens on the level that will be played.
        assertEquals(Constants.titleNormal[LevelSetup.gridIndex(game)], midlet.mainCanvas.getSelectedItem());
        Phone.command(midlet.selectCommand);
        Phone.waitForPlay();
    }

    /**
     * Scans the first seven units and keeps the visible one that is not in stateCode 1 and has the
     * largest positive brain.stepCount. Because the comparison is strict, a tie keeps the earlier
     * unit. It returns null when no unit qualifies. The tests read stepCount as the unit's hit
     * points.
     */
    static Unit target() {
        Unit best = null;
        for (int i = 0; i < 7; i++) {
            Unit u = game.units[i];
            if (u.tile.visible && u.stateCode != 1 && u.brain.stepCount > 0 && (best == null || u.brain.stepCount > best.brain.stepCount)) {
                best = u;
            }
        }
        return best;
    }

    @Test
    public void a_levelBuildsUnitsWalkAndAShotHitsInTheScope() throws Exception {
        newGame();
        assertTrue(LevelSetup.pendingCount > 0);
        Unit target = target();
        assertNotNull(target);
        // Holds angle and radius in pairs, with unit i at 2*i and 2*i+1, so the units can be
        // compared after they have had time to move.
        int[] place = new int[14];
        for (int i = 0; i < 7; i++) {
            place[2 * i] = game.units[i].angle;
            place[2 * i + 1] = game.units[i].radius;
        }
        Thread.sleep(3000);
        boolean moved = false;
        for (int i = 0; i < 7; i++) {
            // Only visible units count, and a change in either angle or radius of one unit is
            // enough.
            moved |= game.units[i].tile.visible && (place[2 * i] != game.units[i].angle || place[2 * i + 1] != game.units[i].radius);
        }
        assertTrue("a unit walked", moved);

        // 1 takes the rifle, FIRE looks through its scope
        GameState player = game.activePlayer();
        Phone.key(Canvas.KEY_NUM1);
        // State 2 is the state RulesTest also sets directly before it shoots.
        assertEquals(2, player.m_iState);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 4;
            }
        }, 5000);
        int hitPoints = target.brain.stepCount;
        int shots = player.bonus;
        // The loop fires at most as many times as the player's bonus allows and stops as soon as
        // the target's stepCount drops.
        for (int shot = 0; shot < shots && target.brain.stepCount == hitPoints; shot++) {
            // Waits until 3000 ticks have passed since the crosshair's last trigger tick, giving
            // up after 10 s.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return game.tickCount - game.activePlayer().crosshair.m_TriggerTick >= 3000;
                }
            }, 10000);
            // Turns the board to the target's angle, and the 150 ms sleep lets a frame run before
            // the crosshair is moved.
            game.board.setAngle(target.angle);
            Thread.sleep(150);
            // Centres the crosshair on the tile. For example, a tile at x 50 with width 16 gives
            // 58.
            player.crosshair.m_nCenterX = target.tile.x + target.tile.width / 2;
            player.crosshair.m_nCenterY = target.tile.y + target.tile.height / 2;
            Phone.action(Canvas.FIRE);
        }
        assertTrue("the target was hit", target.brain.stepCount < hitPoints);
        assertTrue(game.bonus > 0);
        assertTrue(player.bonus < shots);
    }

    @Test
    public void b_pauseMenuReturnsInstructionsOptionsAndEndsTheGame() throws Exception {
        // Backs out of the scope left by test a, then waits for state 3 with loading finished
        // before opening the pause menu.
        Phone.command(midlet.backCommand);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.state == 3 && !game.loading;
            }
        }, 5000);
        Phone.command(midlet.pauseCommand);
        Phone.waitForScreen(25);
        assertEquals(4, Constants.pauseMenuItems.length);
        Phone.choose(0);
        Phone.waitForScreen(24);
        // Taken as final so the anonymous condition can compare against it. A later tickCount
        // proves that play runs again after the first item.
        final int ticks = game.tickCount;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.tickCount > ticks;
            }
        }, 5000);
        Phone.command(midlet.pauseCommand);
        Phone.waitForScreen(25);
        Phone.choose(1);
        Phone.waitForScreen(22);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(25);
        // Items 1 and 2 each open a screen that select closes back to the pause menu. Item 3
        // leaves the game for screen 0.
        Phone.choose(2);
        Phone.waitForScreen(4);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(25);
        Phone.choose(3);
        Phone.waitForScreen(0);
        Phone.choose(1);
        Phone.waitForScreen(1);
    }

    @Test
    public void c_hiddenCanvasSuspendsPlayAndStarResumes() throws Exception {
        // Starts from the screen test b ended on.
        newGame();
        // the phone covers the game with another screen, as for a call, then shows it again
        final SplashCanvas canvas = midlet.splashScreen;
        // While the canvas is covered and after it is shown again, the hidden flag stays set and
        // tickCount does not move. Only the star key clears the flag and lets ticks run again.
        Phone.cover(canvas);
        assertTrue(SplashCanvas.hiddenFlag);
        int ticks = game.tickCount;
        Thread.sleep(500);
        GameMIDletSMITH.display.setCurrent(canvas);
        Phone.waitForScreen(24);
        Thread.sleep(500);
        assertTrue(SplashCanvas.hiddenFlag);
        assertEquals(ticks, game.tickCount);
        Phone.key(Canvas.KEY_STAR);
        assertFalse(SplashCanvas.hiddenFlag);
        Thread.sleep(500);
        assertTrue(game.tickCount > ticks);

        // # flips sound and vibration in play and stores them
        boolean sound = GameMIDletSMITH.optionFlags[0];
        // Key code 35 is the '#' key, the value of Canvas.KEY_POUND.
        Phone.key(35);
        assertEquals(!sound, GameMIDletSMITH.optionFlags[0]);
        assertEquals(!sound, GameMIDletSMITH.soundManager.m_fMusic);
        // The stored flag is the first byte of record 2 in "s.dat", where nonzero means on.
        assertEquals(!sound, StorageUtil.readRecord("s.dat", 2)[0] != 0);
    }
}
