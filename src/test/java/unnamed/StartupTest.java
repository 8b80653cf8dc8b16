package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartupTest {

    @Test
    public void logoAndProgressThenIntroThenMainMenu() throws Exception {
        final GameMIDletSMITH midlet = Phone.start();
        // State 1 of the splash screen is the intro.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return midlet.splashScreen != null && midlet.splashScreen.state == 1;
            }
        }, 20000);
        // the loader drew the logo and a full bar before the intro took over
        assertNotNull(Hud.logo);
        // The bar is drawn full, 100 wide and 10 high. Pixel (99, 5) is in its last column and
        // must be pure red once the alpha byte is masked off.
        Image frame = Image.createImage(176, 40);
        Hud.progressBar.draw(frame.getGraphics(), 0, 0, 100, 10);
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 99, 5, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        assertSame(midlet.splashScreen, Phone.current());

        // the phone covers the intro with another screen and shows it again: the intro goes on
        final SplashCanvas canvas = midlet.splashScreen;
        Phone.cover(canvas);
        Thread.sleep(2000);
        final int stage = canvas.stage;
        GameMIDletSMITH.display.setCurrent(canvas);
        // Unlike play in PlayTest, the intro keeps running: its stage must advance within 6 s and
        // hiddenFlag stays clear.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return canvas.stage > stage;
            }
        }, 6000);
        assertFalse(SplashCanvas.hiddenFlag);

        // 5 skips scene by scene; from scene 3 it ends the intro
        int scenes = 0;
        while (midlet.screenState != 1) {
            midlet.splashScreen.keyPressed(Canvas.KEY_NUM5);
            scenes++;
            // Gives each scene 200 ms to switch before the next key.
            Thread.sleep(200);
        }
        assertTrue("skipped " + scenes, scenes >= 3);
        assertSame(midlet.mainCanvas, Phone.current());
        // The main menu opens with New Game selected.
        assertEquals(Constants.textNewGame, midlet.mainCanvas.getSelectedItem());
        assertNotNull(midlet.gameCore);
    }
}
