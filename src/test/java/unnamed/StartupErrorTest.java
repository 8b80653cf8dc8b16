/*
 * Moves one image out of the build output so that startup fails. It checks that the error text is
 * shown on the main canvas and that the exit command clears the display and ends the midlet.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartupErrorTest {

    @Test
    public void missingImageShowsErrorScreenAndExitEndsTheMidlet() throws Exception {
        File image = new File("target/classes/37.png");
        File away = new File("target/classes/37.png.away");
        // Stops the test at once if the rename fails, since startup would then succeed.
        assertTrue(image.renameTo(away));
        try {
            final GameMIDletSMITH midlet = Phone.start();
            Phone.waitForScreen(35);
            assertEquals(Constants.resourceErrorText, midlet.message);
            assertSame(midlet.mainCanvas, Phone.current());
            Phone.command(midlet.exitCommand);
            assertEquals(null, GameMIDletSMITH.display);
            assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletSMITH);
        } finally {
            // Puts the image back even when an assertion fails, so later tests can start normally.
            away.renameTo(image);
        }
    }
}
