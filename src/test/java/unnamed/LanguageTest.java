/*
 * Writes a language file in memory with a known text at every place, loads it into Constants once
 * cut short and once whole, and checks the single texts, the lists and the derived fields against
 * it. Both tests change Constants' static texts for the rest of the JVM. They run in name order,
 * so the cut file is loaded before the whole one.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    /**
     * 57 single texts followed by 14 lists, each list at its built-in length and in load's order.
     */
    private static final int TEXTS = 57;
    private static final int[] LISTS = {2, 2, 2, 2, 2, 2, 3, 9, 9, 9, 9, 9, 9, 6};

    /**
     * A language file in the stream format Constants documents, every text "L" and its place; the
     * first two texts end with secondLine.
     */
    private static byte[] languageFile(String secondLine) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < TEXTS; i++) {
            out.writeUTF("L" + i + (i < 2 ? secondLine : ""));
        }
        for (int i = 0; i < LISTS.length; i++) {
            out.writeInt(LISTS[i]);
            for (int j = 0; j < LISTS[i]; j++) {
                out.writeUTF("L" + i + "." + j);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void a_truncatedFileKeepsTheMenusMatchingTheirLabels() throws Exception {
        // Fourteen bytes hold three whole texts of four bytes each (two length bytes plus two
        // characters) and the length of the fourth. load therefore replaces the first three texts
        // and throws while reading textHelp.
        byte[] whole = languageFile("");
        byte[] part = new byte[14];
        System.arraycopy(whole, 0, part, 0, part.length);
        try {
            Constants.load(new DataInputStream(new ByteArrayInputStream(part)));
            fail("a short file ends in an IOException");
        } catch (IOException expected) {
        }
        assertEquals("L0", Constants.textNewGame);
        assertEquals("Help", Constants.textHelp);
        assertSame(Constants.textNewGame, Constants.mainMenuItems[0]);
        assertSame(Constants.textOptions, Constants.selectListTitle);
        assertEquals(2, Constants.quitChoices.length);
    }

    @Test
    public void b_loadedTextsAreTheMenusLabels() throws Exception {
        // New Game and Resume take two rows each in the main menu, so Options is on its fifth row.
        Constants.load(new DataInputStream(new ByteArrayInputStream(languageFile("\nL"))));
        // keyFirstMessage and keySecondMessage are texts 55 and 56, and KILL_MESSAGES is list 13.
        assertEquals("L55", Constants.brainSignal);
        assertEquals("L56", Constants.MISS_MESSAGE);
        assertEquals("L13.5", Constants.KILL_MESSAGES[5]);

        GameMIDletSMITH midlet = Phone.startToMenu();
        assertEquals("L0", midlet.mainCanvas.getSelectedItem());
        Phone.choose(2);
        Phone.waitForScreen(4);
        // L2.0 is the first item of list 2, optionOnLabels.
        assertEquals("L2.0", midlet.mainCanvas.getSelectedItem());
    }
}
