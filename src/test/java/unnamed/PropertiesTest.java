/*
 * Writes a temporary JAD with three custom properties and starts the midlet with it. It checks
 * that the version, soft-key placement and game-sound switch reach static fields, that sound 0
 * still plays with game sound disabled, and that key -7 acts as select.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PropertiesTest {

    @Test
    public void jadSwapsSoftKeysSilencesGameSoundAndGivesTheVersion() throws Exception {
        // The file is deleted when the JVM exits.
        File jad = File.createTempFile("smith", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Smith\nMIDlet-Vendor: ixvovio\nMIDlet-Version: 2.3\n"
                + "MIDlet-1: Smith, /1.png, com.ixvovio.game.GameMIDletSMITH\n"
                + "JAD_SK_PLACEMENT: 1\nDISABLE-GAME-SOUND: true\n");
        out.close();
        Phone.startToMenu("--propertiesjad", jad.getPath());
        assertEquals("2.3", GameMIDletSMITH.version);
        assertEquals(1, GameMIDletSMITH.skPlacement);
        assertTrue(GameMIDletSMITH.soundDisabled);

        // only sound 0 still reaches a player
        SoundTest.FakePlayer[] players = SoundTest.fakePlayers(GameMIDletSMITH.soundManager, new int[]{1, 1});
        // Cleared the way an ended sound leaves it, so that only the disabled setting decides
        // whether these two calls start a player.
        GameMIDletSMITH.soundManager.m_fActive = false;
        GameMIDletSMITH.playSound(1, 0);
        assertEquals(0, players[1].starts);
        GameMIDletSMITH.playSound(0, 0);
        assertEquals(1, players[0].starts);

        // with placement 1 select sits on the right soft key, where placement 0 puts exit
        Phone.key(-7);
        Phone.waitForScreen(90);
    }
}
