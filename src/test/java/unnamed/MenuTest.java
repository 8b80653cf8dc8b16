/*
 * Four tests run in name order against one MIDlet started at the main menu, each choosing an item
 * by its index and expecting a screen number. They check the option flags in GameMIDletSMITH, in
 * the sound manager and in the copy stored in record 2 of s.dat.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu's screens, in one running MIDlet; quit runs last since it ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static GameMIDletSMITH midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = Phone.startToMenu();
    }

    /**
     * Reads the first four booleans of record 2; the test looks only at the first two.
     */
    private static boolean[] storedOptions() throws Exception {
        DataInputStream in = StorageUtil.openRecordStream("s.dat", 2);
        boolean[] flags = new boolean[4];
        for (int i = 0; i < 4; i++) {
            flags[i] = in.readBoolean();
        }
        return flags;
    }

    @Test
    public void a_optionsFlipKeepOrRestoreAndAreReadAtStart() throws Exception {
        Phone.choose(2);
        Phone.waitForScreen(4);
        // On the options screen LEFT sets the selected option off and RIGHT sets it on, while FIRE
        // on the second row switches vibration from on to off; the label follows the flag.
        Phone.action(Canvas.LEFT);
        assertFalse(GameMIDletSMITH.optionFlags[0]);
        assertFalse(GameMIDletSMITH.soundManager.m_fMusic);
        assertEquals(Constants.optionOffLabels[0], midlet.mainCanvas.getSelectedItem());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertFalse(GameMIDletSMITH.optionFlags[1]);
        assertFalse(GameMIDletSMITH.soundManager.m_fVibrate);
        // Select returns to the main menu and writes the flags to the record.
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(1);
        assertFalse(storedOptions()[0]);
        assertFalse(storedOptions()[1]);

        // back puts back the values from before the screen was opened, and stores them
        Phone.choose(2);
        Phone.waitForScreen(4);
        Phone.action(Canvas.RIGHT);
        assertTrue(GameMIDletSMITH.optionFlags[0]);
        Phone.command(midlet.backCommand);
        Phone.waitForScreen(1);
        assertFalse(GameMIDletSMITH.optionFlags[0]);
        assertFalse(storedOptions()[0]);

        // the start-up after loading reads the stored flags back
        GameMIDletSMITH.optionFlags[0] = true;
        GameMIDletSMITH.optionFlags[1] = true;
        Method loadOptions = GameMIDletSMITH.class.getDeclaredMethod("loadOptions");
        loadOptions.setAccessible(true);
        loadOptions.invoke(midlet);
        assertFalse(GameMIDletSMITH.optionFlags[0]);
        assertFalse(GameMIDletSMITH.optionFlags[1]);
    }

    @Test
    public void b_helpTopicTextAndBack() throws Exception {
        Phone.choose(3);
        Phone.waitForScreen(13);
        // The second help topic opens screen 44 with that topic as the subtitle and its text as
        // the message.
        Phone.choose(1);
        Phone.waitForScreen(44);
        assertEquals(Constants.helpTexts[1], midlet.message);
        assertEquals(Constants.helpTopics[1], midlet.subtitle);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(13);
        Phone.command(midlet.backCommand);
        Phone.waitForScreen(1);
    }

    @Test
    public void c_aboutAndBackToMenu() throws Exception {
        Phone.choose(4);
        Phone.waitForScreen(9);
        Phone.command(midlet.selectCommand);
        Phone.waitForScreen(1);
    }

    @Test
    public void d_quitNoGoesBackYesSaysGoodbyeThenEnds() throws Exception {
        Phone.choose(5);
        Phone.waitForScreen(0);
        // The first quit answer returns to the main menu; the second shows screen 92, and select
        // there ends the MIDlet, leaving display null.
        Phone.choose(0);
        Phone.waitForScreen(1);
        Phone.choose(5);
        Phone.waitForScreen(0);
        Phone.choose(1);
        Phone.waitForScreen(92);
        Phone.command(midlet.selectCommand);
        assertNull(GameMIDletSMITH.display);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletSMITH);
    }
}
