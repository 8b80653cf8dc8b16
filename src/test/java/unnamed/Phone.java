package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher inside the test's JVM and works it the way
 * the phone would: keys on the shown canvas, commands to the MIDlet's listener.
 */
public final class Phone {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static GameMIDletSMITH midlet;

    private Phone() {}

    /**
     * Starts the MIDlet with the given launcher options (such as --propertiesjad FILE) before the
     * class name, with the records kept in memory.
     */
    public static GameMIDletSMITH start(String... options) throws Exception {
        final String[] args = new String[options.length + 4];
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        args[2] = "memory";
        System.arraycopy(options, 0, args, 3, options.length);
        args[args.length - 1] = "com.ixvovio.game.GameMIDletSMITH";
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof GameMIDletSMITH;
            }
        }, 20000);
        midlet = (GameMIDletSMITH) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * Starts the MIDlet and skips the intro with the 5 key until the main menu shows.
     */
    public static GameMIDletSMITH startToMenu() throws Exception {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                if (midlet.screenState == 1) {
                    return true;
                }
                if (midlet.splashScreen != null && midlet.splashScreen.state == 1) {
                    midlet.splashScreen.keyPressed(Canvas.KEY_NUM5);
                }
                return false;
            }
        }, 30000);
        return midlet;
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    public static void waitForScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // the display shows the new screen a moment after the state is set
                return midlet.screenState == screen
                        && (screen == 24 ? current() instanceof SplashCanvas : current() instanceof OptionMenuCanvas);
            }
        }, 10000);
    }

    /** Waits for the game canvas to show play in look mode (game state 3). */
    public static void waitForPlay() throws Exception {
        waitForScreen(24);
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.gameCore.state == 3 && !midlet.gameCore.loading;
            }
        }, 10000);
    }

    public static Displayable current() {
        return GameMIDletSMITH.display.getCurrent();
    }

    /**
     * Presses and releases a key on the shown canvas; on the game canvas it is held for a few
     * frames, as a finger would, since a release clears what the frames have not yet seen.
     */
    public static void key(int keyCode) throws InterruptedException {
        Canvas canvas = (Canvas) current();
        if (canvas instanceof SplashCanvas) {
            ((SplashCanvas) canvas).keyPressed(keyCode);
            Thread.sleep(300);
            ((SplashCanvas) canvas).keyReleased(keyCode);
        } else {
            ((OptionMenuCanvas) canvas).keyPressed(keyCode);
            ((OptionMenuCanvas) canvas).keyReleased(keyCode);
        }
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void action(int gameAction) throws InterruptedException {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void command(Command command) {
        midlet.commandAction(command, current());
    }

    /** Moves the menu cursor down to the item and selects it. */
    public static void choose(int index) throws InterruptedException {
        for (int i = 0; i < index; i++) {
            action(Canvas.DOWN);
        }
        command(midlet.selectCommand);
    }
}
