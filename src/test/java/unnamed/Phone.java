package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
        // Three fixed options first, the given options after them, and the MIDlet class name last.
        final String[] args = new String[options.length + 4];
        args[0] = "--usesystemclassloader";
        // Keeps the records in memory rather than in files.
        args[1] = "--rms";
        args[2] = "memory";
        System.arraycopy(options, 0, args, 3, options.length);
        args[args.length - 1] = "com.ixvovio.game.GameMIDletSMITH";
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread, so a MIDlet that never ends does not keep the JVM running.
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
    public static GameMIDletSMITH startToMenu(String... options) throws Exception {
        start(options);
        waitFor(new Condition() {
            public boolean holds() {
                // Screen 1 is the main menu.
                if (midlet.screenState == 1) {
                    return true;
                }
                // The 5 key is pressed on every 50 ms poll while the intro is in state 1, until
                // the menu shows.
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
                // -9 marks a MIDlet or game that does not exist yet.
                fail("timed out waiting, on screen " + (midlet == null ? -9 : midlet.screenState) + ", showing " + current()
                        + ", game state " + (midlet == null || midlet.gameCore == null ? -9 : midlet.gameCore.state));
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
                // Play has shown only once loading has also ended.
                return midlet.gameCore.state == 3 && !midlet.gameCore.loading;
            }
        }, 10000);
    }

    /** Covers the game canvas with another screen, as the phone does for a call, until it has paused. */
    public static void cover(final SplashCanvas canvas) throws Exception {
        GameMIDletSMITH.display.setCurrent(new Form("Incoming call"));
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof Form && canvas.stopped;
            }
        }, 5000);
    }

    public static Displayable current() {
        return GameMIDletSMITH.display == null ? null : GameMIDletSMITH.display.getCurrent();
    }

    /** Runs the action on the phone's event thread, as the phone delivers keys and commands. */
    private static void onPhone(final Runnable action) throws InterruptedException {
        // An array, so the runnable can set the flag. After 10 seconds the wait gives up without
        // failing, and the caller goes on.
        final boolean[] ran = new boolean[1];
        GameMIDletSMITH.display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    synchronized (ran) {
                        ran[0] = true;
                        ran.notifyAll();
                    }
                }
            }
        });
        synchronized (ran) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                // Waits in steps of 100 ms so the deadline is checked again.
                ran.wait(100);
            }
        }
    }

    /**
     * Presses and releases a key on the shown canvas; on the game canvas it is held for a few
     * frames, as a finger would, since a release clears what the frames have not yet seen.
     */
    public static void key(final int keyCode) throws InterruptedException {
        // The shown screen must be a Canvas; a Form throws ClassCastException here.
        final Canvas canvas = (Canvas) current();
        if (canvas instanceof SplashCanvas) {
            onPhone(new Runnable() {
                public void run() {
                    ((SplashCanvas) canvas).keyPressed(keyCode);
                }
            });
            // The 300 ms hold lets the game's frames see the key before the release clears it.
            Thread.sleep(300);
            onPhone(new Runnable() {
                public void run() {
                    ((SplashCanvas) canvas).keyReleased(keyCode);
                }
            });
        } else {
            onPhone(new Runnable() {
                public void run() {
                    ((OptionMenuCanvas) canvas).keyPressed(keyCode);
                }
            });
        }
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void action(int gameAction) throws InterruptedException {
        // The key code depends on the canvas, so it is asked for rather than fixed.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void command(final Command command) throws InterruptedException {
        // Taken before posting, so the command goes to the screen shown when command was called.
        final Displayable screen = current();
        onPhone(new Runnable() {
            public void run() {
                midlet.commandAction(command, screen);
            }
        });
    }

    /** Moves the menu cursor down to the item and selects it. */
    public static void choose(int index) throws InterruptedException {
        // Counts DOWN presses from wherever the cursor is now, so the index holds only when the
        // cursor is on the first item.
        for (int i = 0; i < index; i++) {
            action(Canvas.DOWN);
        }
        command(midlet.selectCommand);
    }
}
