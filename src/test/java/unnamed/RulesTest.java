/*
 * Tests the game rules by setting the game's fields directly and calling level, shooting,
 * end-of-round, save and progress methods on the one shared game core. The tests run in name order
 * and some carry state forward: e leaves the second player active with its restored upgrades, and
 * g reads that player's upgrades[4] and continues from there. Most tests first reload level 2 so
 * their counts start from the same numbers.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, worked on the running game's own objects while it waits in the main
 * menu, where no frames run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    private static GameMIDletSMITH midlet;
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = Phone.startToMenu();
        game = midlet.gameCore;
    }

    /**
     * Places the unit's tile at 50,40 with size 16x32. The crosshair's x is then 55, inside the
     * tile, or 120, beyond it, with y at 50. The unit's brain reacts to whatever fire reports, and
     * that result is returned.
     */
    private static boolean shootAt(int index, boolean onTarget) {
        Unit unit = game.units[index];
        unit.tile.x = 50;
        unit.tile.y = 40;
        unit.tile.width = 16;
        unit.tile.height = 32;
        Crosshair crosshair = game.activePlayer().crosshair;
        crosshair.m_nX = onTarget ? 55 : 120;
        crosshair.m_nY = 50;
        boolean hit = crosshair.fire(index, false);
        unit.brain.reactToShot(hit);
        return hit;
    }

    /**
     * Wraps saved bytes so readGame can read them back.
     */
    private static DataInputStream stream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void a_levelCountsTargetsOnlyOfThisLevel() {
        LevelSetup.loadLevel(game, 5);
        assertEquals(3, LevelSetup.pendingCount);
        LevelSetup.loadLevel(game, 2);
        // unit 4 had hit points in level 5; level 2 leaves it out
        assertEquals(2, LevelSetup.pendingCount);
        assertFalse(game.units[4].tile.visible);
        assertTrue(game.units[1].tile.visible);
        // Unit 1 is shown with stateCode 1, the code that target() in PlayTest passes over. It is
        // the unit test b hits last.
        assertEquals(1, game.units[1].stateCode);
    }

    @Test
    public void b_hitsKillATargetAndABystanderCountsAgainst() {
        LevelSetup.loadLevel(game, 2);
        // These steps put the first player in the same shooting state that key 1 gives in play.
        game.usingFirstPlayer = true;
        GameState player = game.activePlayer();
        player.reset();
        player.setState(2);
        int bonus = game.bonus;
        Unit target = game.units[2];

        // A miss only adds to m_iMisses. The first hit lowers stepCount to 5 and adds one to
        // game.bonus but leaves pendingCount at 2. The second hit kills: pendingCount falls to 1
        // and kills rises to 1.
        assertFalse(shootAt(2, false));
        assertEquals(1, player.m_iMisses);
        assertTrue(shootAt(2, true));
        assertEquals(5, target.brain.stepCount);
        assertEquals(2, LevelSetup.pendingCount);
        assertEquals(bonus + 1, game.bonus);
        assertTrue(shootAt(2, true));
        assertEquals(1, LevelSetup.pendingCount);
        assertEquals(1, player.kills);
        // The last ticker line must equal one of the first half of KILL_MESSAGES. The loop keeps
        // the last index that matches.
        String ticker = game.messages[game.messageCount - 1];
        int kind = -1;
        for (int i = 0; i < Constants.KILL_MESSAGES.length / 2; i++) {
            kind = ticker.equals(Constants.KILL_MESSAGES[i]) ? i : kind;
        }
        assertTrue(ticker, kind >= 0);
        // The kill stamps pauseStart with the current tick, the start that tryEndGame measures its
        // 8000 ticks from in test d.
        assertEquals(game.tickCount, GameScreen.pauseStart);
        // the killed unit dies, and is gone 4 s later
        assertEquals(1, target.brain.state);
        assertEquals(4, target.baseState);
        // Moves 5000 ticks ahead, past the 4 s, so that a single update hides the dead unit's
        // tile.
        game.tickCount += 5000;
        target.brain.update();
        assertFalse(target.tile.visible);

        // Hitting unit 1 raises LevelSetup.total to 1, and finishLevel still returns false.
        assertTrue(shootAt(1, true));
        assertEquals(1, LevelSetup.total);
        assertFalse(game.finishLevel());
    }

    @Test
    public void c_anArmedActiveUnitShootsThePlayer() {
        LevelSetup.loadLevel(game, 2);
        GameState player = game.activePlayer();
        player.reset();
        Unit unit = game.units[3];
        // A range of 1024 keeps the player within reach. One shot takes the reset player's health
        // to 95, and once active is false a second fire leaves it at 95.
        unit.brain.range = 1024;
        GameScreen.flashing = false;
        LevelSetup.fire(unit);
        assertEquals(95, player.health);
        assertTrue(GameScreen.flashing);
        unit.active = false;
        LevelSetup.fire(unit);
        assertEquals(95, player.health);
    }

    @Test
    public void d_theRoundEndsEightSecondsAfterTheLastTargetOrWithoutHealth() {
        LevelSetup.loadLevel(game, 2);
        game.usingFirstPlayer = true;
        game.activePlayer().reset();
        // Nine seconds pass but targets remain, so the round goes on. With none left, 7999 ticks
        // is one short and exactly 8000 ends it in state 12.
        GameScreen.pauseStart = game.tickCount - 9000;
        assertFalse(game.tryEndGame());
        LevelSetup.pendingCount = 0;
        GameScreen.pauseStart = game.tickCount - 7999;
        assertFalse(game.tryEndGame());
        GameScreen.pauseStart = game.tickCount - 8000;
        assertTrue(game.tryEndGame());
        assertEquals(12, game.state);

        LevelSetup.loadLevel(game, 2);
        game.activePlayer().health = 0;
        // Zero health ends the round as soon as tryEndGame is called, even with targets still
        // pending after the reload.
        assertTrue(game.tryEndGame());
    }

    @Test
    public void e_savedGameRoundTripAndMarkers() throws Exception {
        // The second player's values are saved and then cleared, so the assertions can only pass
        // if readGame brings them back.
        game.usingFirstPlayer = false;
        GameState player = game.players[1];
        player.compact = true;
        player.upgrades[4] = 14000;
        game.otherChapter = 2;
        game.otherMission = 1;
        byte[] save = game.serializeGame(false);
        player.compact = false;
        player.upgrades[4] = 0;
        game.otherChapter = 0;
        game.otherMission = 0;

        // readGame with false accepts the save but restores no chapter. Only true brings back
        // chapter 2 and mission 1, which give grid index 7.
        assertTrue(game.readGame(stream(save), false));
        assertEquals(0, game.otherChapter);
        assertTrue(game.readGame(stream(save), true));
        assertTrue(player.compact);
        assertEquals(14000, player.upgrades[4]);
        assertEquals(7, LevelSetup.gridIndex(game));
        // readGame with true refuses a save written with true, and it also refuses a buffer of
        // 1024 zero bytes.
        assertFalse(game.readGame(stream(game.serializeGame(true)), true));
        assertFalse(game.readGame(stream(new byte[1024]), true));
    }

    @Test
    public void f_progressIsStoredAndUnlocksLevels() throws Exception {
        // saveProgress(false) stores bonus and bestLevel, and loadProgress brings both back after
        // they are zeroed.
        game.bonus = 2;
        game.bestLevel = 1;
        game.saveProgress(false);
        game.bonus = 0;
        game.bestLevel = 0;
        game.loadProgress();
        assertEquals(2, game.bonus);
        assertEquals(1, game.bestLevel);

        game.bonus = 1;
        // With bonus 1, state 15 unlocks level 1 but not level 2. applyState(1) then returns to
        // state 1.
        midlet.applyState(15);
        assertTrue(game.levelFlags[1]);
        assertFalse(game.levelFlags[2]);
        midlet.applyState(1);

        // After saveProgress(true), loadProgress gives zero for both values.
        game.saveProgress(true);
        game.loadProgress();
        assertEquals(0, game.bonus);
        assertEquals(0, game.bestLevel);
    }

    @Test
    public void g_aClearedLevelLeadsToTheNextGridIndex() {
        // With no targets pending, finishLevel moves grid index 0 to 1. From mission 2 it moves to
        // 3, sets bestLevel to 1 and adds 4000 to upgrades[4]. With one target pending it refuses
        // and the index stays at 3.
        game.usingFirstPlayer = false;
        game.otherChapter = 0;
        game.otherMission = 0;
        LevelSetup.pendingCount = 0;
        LevelSetup.total = 0;
        assertTrue(game.finishLevel());
        assertEquals(1, LevelSetup.gridIndex(game));
        game.otherMission = 2;
        int timer = game.activePlayer().upgrades[4];
        assertTrue(game.finishLevel());
        assertEquals(3, LevelSetup.gridIndex(game));
        assertEquals(1, game.bestLevel);
        assertEquals(timer + 4000, game.activePlayer().upgrades[4]);

        LevelSetup.pendingCount = 1;
        assertFalse(game.finishLevel());
        assertEquals(3, LevelSetup.gridIndex(game));
    }
}
