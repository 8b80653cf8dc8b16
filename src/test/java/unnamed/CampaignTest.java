/*
 * Three tests share one MIDlet, started once at the main menu, and run in name order, each
 * beginning on the screen the previous one left. They drive the screens through Phone and check
 * the campaign record, record 3 of s.dat, after saving and after a reset.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The campaign: started from Resume, saved from the pause menu, continued, lost, and reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * Static because each later test continues the session the earlier ones leave behind.
     */
    private static GameMIDletSMITH midlet;
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = Phone.startToMenu();
        game = midlet.gameCore;
    }

    /**
     * True when record 3 of s.dat reads back as a game; the false passed to readGame matches the
     * serializeGame(false) that writes the record in b.
     */
    static boolean saved() throws Exception {
        return game.readGame(StorageUtil.openRecordStream("s.dat", 3), false);
    }

    @Test
    public void a_resumeWithoutSaveStartsTheCampaignAndSaves() throws Exception {
        // With no save yet, Resume (main menu item 1) goes to screen 90, and its second entry
        // leads to the compact player checked below.
        Phone.choose(1);
        Phone.waitForScreen(90);
        Phone.choose(1);
        Phone.waitForScreen(91);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(22);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(26);
        // The first level offered is titleAlt[0], the compact list's title for level 0.
        assertEquals(Constants.titleAlt[0], midlet.mainCanvas.getSelectedItem());
        Phone.command(midlet.selectCommand);
        Phone.waitForPlay();
        assertEquals(0, LevelSetup.gridIndex(game));
        assertTrue(game.activePlayer().compact);
        assertEquals(80, game.activePlayer().health);

        // The fourth pause entry saves straight away, with no question, since no save exists yet;
        // screen 7 follows.
        Phone.command(midlet.pauseCommand);
        Phone.waitForScreen(25);
        Phone.choose(3);
        Phone.waitForScreen(7);
        assertTrue(saved());
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(25);
        // The fifth pause entry asks on screen 0, and its second answer goes back to the main
        // menu.
        Phone.choose(4);
        Phone.waitForScreen(0);
        Phone.choose(1);
        Phone.waitForScreen(1);
    }

    @Test
    public void b_continueTheSaveThenLoseIt() throws Exception {
        // the save holds the level after the first one
        game.usingFirstPlayer = false;
        game.otherMission = 1;
        StorageUtil.writeRecord("s.dat", 3, game.serializeGame(false));
        game.otherMission = 0;

        Phone.choose(1);
        // With a save, Resume shows screen 28 instead of 90, and its first entry continues.
        Phone.waitForScreen(28);
        Phone.choose(0);
        Phone.waitForScreen(26);
        assertEquals(Constants.titleAlt[1], midlet.mainCanvas.getSelectedItem());
        Phone.command(midlet.selectCommand);
        Phone.waitForPlay();
        assertEquals(1, LevelSetup.gridIndex(game));
        assertTrue(game.activePlayer().compact);

        // a save that exists is overwritten only after the question
        Phone.command(midlet.pauseCommand);
        Phone.waitForScreen(25);
        Phone.choose(3);
        // Now that a save exists, saving stops at screen 21 before screen 7.
        Phone.waitForScreen(21);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(7);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(25);
        Phone.choose(0);
        Phone.waitForPlay();

        // the armed units shoot until no health is left; the round ends in game over
        while (game.activePlayer().health > 0) {
            for (int i = 0; i < 7; i++) {
                if (game.units[i].tile.visible && game.units[i].brain.bonus > 0) {
                    LevelSetup.fire(game.units[i]);
                }
            }
        }
        Phone.waitForScreen(44);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(37);
        // Retry, the first entry of screen 37, restarts the same level, 1, with the compact
        // player's full 80 health.
        Phone.choose(0);
        Phone.waitForScreen(26);
        Phone.command(midlet.selectCommand);
        Phone.waitForPlay();
        assertEquals(1, LevelSetup.gridIndex(game));
        assertEquals(80, game.activePlayer().health);
    }

    @Test
    public void c_gameOverMainMenuThenResetErasesTheSave() throws Exception {
        // Setting health to zero directly is enough to bring the game-over screen.
        game.activePlayer().health = 0;
        Phone.waitForScreen(44);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(37);
        Phone.choose(1);
        Phone.waitForScreen(1);

        Phone.choose(1);
        Phone.waitForScreen(28);
        // The second entry of screen 28 resets. After confirming on screen 38, the campaign starts
        // over at screen 90, the screen reached without a save, and the record no longer reads as
        // a game.
        Phone.choose(1);
        Phone.waitForScreen(38);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(90);
        assertFalse(saved());
    }
}
