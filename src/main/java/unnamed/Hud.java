package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's images behind the logo screen on a thread of its own, then starts the game, or
 * shows the error screen when one cannot be loaded. The images are served by id from memory after.
 * While it loads, it is also the progress bar the logo screen draws.
 */
public final class Hud implements Runnable {

    public static Image logo;
    public static Hud progressBar;

    // Id and variant pairs; variant 0 is /<id>.png and any other /<id>_<variant>.png
    private static final int[] IMAGES = new int[]{
        4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 35, 0, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 35, 1, 10, 0, 10, 3,
        11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 19, 0, 20, 0, 21, 0, 22, 0,
        11, 1, 12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1,
        11, 3, 12, 3, 13, 3, 14, 3, 15, 3, 16, 3, 17, 3, 18, 3, 19, 3, 20, 3, 21, 3, 22, 3,
        36, 0, 37, 0, 38, 0, 39, 0, 40, 0, 41, 0, 42, 0, 49, 0, 50, 0, 51, 0, 54, 0};

    private final GameMIDletSMITH midlet;
    private final SplashCanvas splash;
    private final Hashtable images = new Hashtable();
    private int loaded;

    public Hud(GameMIDletSMITH midlet, PendingScreen pending, SplashCanvas splash) {
        this.midlet = midlet;
        this.splash = splash;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        // Starts as the logo's name and is updated before each load, so the error names the file
        // that failed.
        String name = "/1.png";
        try {
            logo = Image.createImage(name);
            // Set only after the logo has loaded.
            progressBar = this;
            // loaded counts array entries, two per image, and draw divides by the array length.
            for (loaded = 0; loaded < IMAGES.length; loaded += 2) {
                splash.repaint();
                name = "/" + IMAGES[loaded] + (IMAGES[loaded + 1] == 0 ? "" : "_" + IMAGES[loaded + 1]) + ".png";
                images.put(new Integer(IMAGES[loaded] * 16 + IMAGES[loaded + 1]), Image.createImage(name));
            }
        } catch (Exception e) {
            midlet.initOrShowError(2, name);
            return;
        }
        midlet.initOrShowError(0, null);
    }

    /**
     * Null for an id or variant that was not loaded.
     */
    public final Image loadImage(int id, int variant) {
        return (Image) images.get(new Integer(id * 16 + variant));
    }

    /**
     * Draws the bar filled as far as the loading has come.
     */
    public final void draw(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xFF0000);
        g.drawRect(x, y, width, height);
        // With 61 pairs the array holds 122 entries. At width 100 and loaded 61, the fill is 100 *
        // 61 / 122 = 50.
        g.fillRect(x, y, width * loaded / IMAGES.length, height);
    }

    /**
     * The game reports its start-up steps here; they are written to the log.
     */
    public final void notifyEvent(int kind, int code) {
        System.out.println("event " + kind + " " + code);
    }
}
