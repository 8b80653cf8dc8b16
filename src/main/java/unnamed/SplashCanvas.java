/*
 * Runs a canvas through three phases: a logo with a progress bar until startPlayback, then a timed
 * intro of seven scenes drawn on its own thread, then the game loop. In the game loop, run
 * re-queues itself with callSerially to drive GameScreen one frame at a time. Key events become
 * bits in the world's pressedKeys, heldKeys and tapFlags. The state field picks what paint and the
 * key handlers do, stopped halts the frame chain, and hiddenFlag replaces everything with a
 * suspend message. It draws its own 16-pixel soft key bar below the game area and passes soft key
 * presses to a stored listener.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    // Stores a reference to the game back end.
    public GameScreen world;
    // Set while frame scheduling is paused.
    public volatile boolean stopped;
    
    /**
     * Selects what paint and the keys do: 1 plays the intro, 2 paints the world, and keys reach
     * the world only outside states 0 and 1.
     */
    public int state;
    /**
     * Command reported to the MIDlet when a key with code -100 is pressed.
     */
    public Command actionCommand;
    private static final int SOFTKEY_HEIGHT = 16;
    private static final int SOFTKEY_TEXT_SIZE = 8;
    private static final int SOFTKEY_LEFT_PADDING = 1;
    private static final int SOFTKEY_RIGHT_PADDING = 1;
    private static final int SOFTKEY_PADDING = 1;
    private static final int SOFTKEY_BG_COLOR = 0x000000;
    private static final int SOFTKEY_TEXT_COLOR = 0xFF0000;

    /**
     * Size 8 is the value of Font.SIZE_SMALL.
     */
    private static final Font softKeyFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, SOFTKEY_TEXT_SIZE);
    
    private CommandListener commandListener;
    private Command leftCommand;
    private Command rightCommand;
    // Width of the game area in pixels.
    public static int screenWidth;
    // Height of the game area above the soft key bar.
    public static int screenHeight;
    // Left edge of the game viewport.
    public static int clipX;
    // Top edge of the game viewport.
    public static int clipY;
    /**
     * Half of the size given to setup; the intro scenes centre on it.
     */
    public static int centerY;
    public static int centerX;
    private GameMIDletSMITH midlet;
    /**
     * True from construction until startPlayback; meanwhile paint shows only the logo and the
     * progress bar.
     */
    public boolean showingLogo=false;
    public Image logoImage = null;
    private Font boldFont;

    // Set while the suspend message is shown.
    public static boolean hiddenFlag=false;

    /**
     * Set when the canvas is hidden during the logo. startPlayback copies it into stopped, so the
     * intro begins paused, and run then skips the intro sound.
     */
    public boolean notShown=false;
    // Sound played when the intro starts.
    private int introSound;
    /**
     * Scene index worked out from the intro clock; each scene lasts 3 * 950 = 2850 ms.
     */
    public int stage = 0;
    /**
     * Origin of the intro clock; a skip moves it back, and scene 5 moves it back a further second.
     */
    public long startTime;
    private int elapsed;
    /**
     * Scene that drawIntro shows, from 0 to 6; runIntro sets it to -1 first, so scene 0 counts as
     * a change.
     */
    private int frame;
    /**
     * Asks runIntro to repaint. Most scenes clear it after one paint; scenes 3 and 4 leave it set,
     * so they are redrawn on every pass and animate.
     */
    private boolean dirty;
    /**
     * How far a wide scene image pans, its width minus the screen width; it is computed with
     * textRightX and the line positions when a panning scene loads its image.
     */
    private int scrollRange;
    private int textRightX;
    private int line1Y;
    private int line2Y;

    /**
     * Makes this canvas current before setting full-screen mode; with state 0 and showingLogo set,
     * paint shows only the logo until startPlayback.
     */
    public SplashCanvas(GameMIDletSMITH m) {
        this.state = 0;
        this.showingLogo=true;
        Display.getDisplay(m).setCurrent(this);
        this.midlet = m;
        setFullScreenMode(true);
    }

    /**
     * Must run before startGame or the intro, which read world and the static geometry; a null g
     * keeps the earlier world.
     */
    public final void setup(GameScreen g, GameMIDletSMITH m, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        clipY = 0;
        clipX = 0;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        this.midlet = m;
        if (g != null) {
            world = g;
        }
    }

    /**
     * Starts the game frame chain; world must already have been given to setup.
     */
    public final void startGame() {
        world.attachView(this);
        world.setState(1);
        scheduleFrame();
    }

    /**
     * Serves two callers: the thread from startPlayback in state 1, which plays the intro and then
     * calls shutdownWait, and callSerially, which runs one game frame per call.
     */
    public final void run(){
        if (state == 1) {
            try {
                if (this.introSound >= 0 && !this.notShown) {
                    GameMIDletSMITH.playSound(this.introSound, 1);
                }
                this.midlet.skipIntro = false;
                runIntro();
                midlet.shutdownWait();
                return;
            } catch (Exception ex) {
                return;
            }
        }
        try {
            // frameTime covers runFrame alone, from stamp to lastSample.
            world.stamp = System.currentTimeMillis();
            // The frame count goes up by one every frame, whatever happens in the game.
            world.frameCount++;
            world.runFrame();
            world.lastSample = System.currentTimeMillis();
            world.frameTime = world.lastSample - world.stamp;
            // The next frame is queued before the 40 ms sleep; the chain ends when paused or when
            // reset sets state 0.
            if (!stopped && state != 0) {
                GameMIDletSMITH.display.callSerially(this);
                Thread.sleep(40L);
            }
            return;
        } catch (Exception e) {
            // A failed frame re-queues at once, without sleeping, so an exception does not end the
            // loop unless paused.
            if (!stopped) {
                GameMIDletSMITH.display.callSerially(this);
                return;
            }
            return;
        }
    }

    /**
     * Clears every key mask so no key stays held across the pause; an already queued frame still
     * runs once but does not queue another.
     */
    public final void pause() {
        if (world != null) {
            world.pressedKeys = 0;
            world.heldKeys = 0;
            world.tapFlags = 0;
        }
        stopped = true;
    }

    /**
     * Queues a frame only when stopped, and scheduleFrame clears stopped, so repeated calls start
     * a single chain.
     */
    public final void resume() {
        if (stopped) {
            scheduleFrame();
        }
    }

    public final void scheduleFrame() {
        stopped = false;
        GameMIDletSMITH.display.callSerially(this);
    }

    public final void paint(Graphics g) {
        if (state== 1) {
            // Entering the intro drops any suspend screen.
            hiddenFlag=false;
        }
        if (hiddenFlag) {
            // The suspend screen also covers the 16-pixel soft key bar.
            int x = screenHeight + 16;
            g.setColor(0);
            g.setClip(clipX, clipY, screenWidth, x);
            g.fillRect(clipX, clipY, screenWidth, x);
            g.setColor(0xFFFFFF);
            g.drawString(Constants.TEXT_SUSPEND, screenWidth >> 1, x >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        
        if (showingLogo) {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (null != Hud.logo) {
                g.drawImage(Hud.logo, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (null != Hud.progressBar) {
                Hud.progressBar.draw(g, 16, (getHeight() >> 1) + 8, getWidth() - 32, 12);
            }
            return;
        }
        
        // In state 0 only the soft key bar is drawn; in states 1 and 2 it is drawn over the intro
        // or the world.
        if (this.state == 1) {
            drawIntro(g);
        } else if (this.state == 2) {
        
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        world.paint(g);
        world.paintMessages(g);
        }
        
        drawSoftKeys(g);
    }

    /**
     * Ends the game loop by setting state 0: the queued frame stops re-queuing even though stopped
     * is false.
     */
    public final void reset() {
        // The error screen can end the MIDlet before any world was set up.
        if (world != null) {
            world.loading = false;
        }
        stopped = false;
        state = 0;
        System.gc();
    }

    public final void showNotify() {
        if (midlet != null) {
            midlet.resumeGame();
        }
        notShown=false;
    }


    /**
     * While GameMIDletSMITH.busy is set, nothing changes beyond notShown. Otherwise the suspend
     * screen is armed, a running intro is marked for repaint and the MIDlet is suspended.
     */
    public final void hideNotify() {
        if (showingLogo) {
            notShown=true;
        }
        if (GameMIDletSMITH.busy) {
            return;
        }
        if (!GameMIDletSMITH.busy && !hiddenFlag) {
            hiddenFlag = true;
            if (1 == state) {
                dirty=true;
            }
        }
        if (midlet != null) {
				midlet.suspendGame();
        }
    }

    public final void keyPressed(int keyCode) {
        
        // The star key leaves the suspend screen and restarts the paused frame loop. It then falls
        // through to normal key handling.
        if(hiddenFlag&&KEY_STAR==keyCode){
            notShown=false;
            hiddenFlag=false;
            GameMIDletSMITH.busy=false;
            midlet.startApp();
            repaint();
            resume();
        }
        
        // Soft keys are checked first and work even when paused or during the intro.
        if (handleSoftKey(keyCode)) {
            return;
        }

        if ( keyCode == -100) {
            midlet.commandAction(actionCommand, this);
            return;
        }

        // While stopped, no other key reaches the game, though soft keys and code -100 above still
        // work.
        if (stopped) {
            return;
        }
        // Fire or 5 during the intro asks runIntro to skip the current scene.
        if( this.state == 1 && ((FIRE == getGameAction(keyCode) ) || (KEY_NUM5 == keyCode) ) ) {
           midlet.skipIntro = true;
        }

        if (this.state != 1 && this.state != 0) {
            int vKey = getGameAction(keyCode);
            // The hash key stops the playing sound, flips sound and vibration and saves the
            // options. It also sets its own bit below.
            if (keyCode == KEY_POUND) {
                GameMIDletSMITH.soundManager.stop();
                midlet.toggleSound(true);
                midlet.toggleVibration(true);
                midlet.saveOptions();
            }

            // Game actions give up 1, down 2, left 4, right 8 and fire 0x10, set in both
            // pressedKeys and heldKeys. Bits are only ORed, so a key that also matches a case
            // below sets its bit twice harmlessly.
            switch (vKey) {
                case LEFT:
                        world.pressedKeys |= 4;
                        world.heldKeys |= 4;
                        break;
                case RIGHT:
                        world.pressedKeys |= 8;
                        world.heldKeys |= 8;
                        break;
                case UP:
                        world.pressedKeys |= 1;
                        world.heldKeys |= 1;
                        break;
                case DOWN:
                        world.pressedKeys |= 2;
                        world.heldKeys |= 2;
                        break;
                case FIRE:
                        world.pressedKeys |= 0x10;
                        world.heldKeys |= 0x10;
                        break;
                default:
            }

            // Digit keys add their own bit. 5, 8 and 2 also set fire, down and up. 4 and 6 set
            // only left and right, with no digit bit.
            switch (keyCode) {
                case KEY_POUND:
                    world.pressedKeys |= 0x8000;
                    world.heldKeys |= 0x8000;
                    return;
                case KEY_STAR:
                    world.pressedKeys |= 0x10000;
                    world.heldKeys |= 0x10000;
                    break;
                case KEY_NUM5:
                    world.pressedKeys |= 0x200;
                    world.heldKeys |= 0x200;
                    world.pressedKeys |= 0x10;
                    world.heldKeys |= 0x10;
                    return;
                case KEY_NUM9:
                    world.pressedKeys |= 0x2000;
                    world.heldKeys |= 0x2000;
                    return;
                case KEY_NUM7:
                    world.pressedKeys |= 0x800;
                    world.heldKeys |= 0x800;
                    return;
                case KEY_NUM4:
                    world.pressedKeys |= 4;
                    world.heldKeys |= 4;
                    return;
                case KEY_NUM0:
                    world.pressedKeys |= 0x4000;
                    world.heldKeys |= 0x4000;
                    return;
                case KEY_NUM6:
                    world.pressedKeys |= 8;
                    world.heldKeys |= 8;
                    return;
                case KEY_NUM1:
                    world.pressedKeys |= 0x20;
                    world.heldKeys |= 0x20;
                    return;
                case KEY_NUM8:
						world.pressedKeys |= 0x1000;
                        world.heldKeys |= 0x1000;
                        world.pressedKeys |= 2;
                        world.heldKeys |= 2;
                        break;
                case KEY_NUM3:
                    world.pressedKeys |= 0x80;
                    world.heldKeys |= 0x80;
                    return;
                case KEY_NUM2:
                    world.pressedKeys |= 0x40;
                    world.heldKeys |= 0x40;
                    world.pressedKeys |= 1;
                    world.heldKeys |= 1;
                    return;
                default:
            }
        }
    }

    /**
     * Release clears the key's bits from heldKeys and pressedKeys and records them in tapFlags,
     * all under world.lock. Digits 4, 6, 8 and 2 also tap and unhold the matching direction bit,
     * but pressedKeys keeps that bit unless the game action case cleared it.
     */
    public final void keyReleased(int keyCode) {
        if (this.state != 1 && this.state != 0) {
            synchronized (this.world.lock) {
                int vKey2 = getGameAction(keyCode);
                switch (vKey2) {
                    case LEFT: world.tapFlags |= 4;
                            world.heldKeys &= ~4;
                            world.pressedKeys &= ~4;
                            break;
                    case RIGHT: world.tapFlags |= 8;
                            world.heldKeys &= ~8;
                            world.pressedKeys &= ~8;
                            break;
                    case UP: world.tapFlags |= 1;
                            world.heldKeys &= ~1;
                            world.pressedKeys &= ~1;
                            break;
                    case DOWN: world.tapFlags |= 2;
                            world.heldKeys &= ~2;
                            world.pressedKeys &= ~2;
                            break;
                    case FIRE: world.tapFlags |= 0x10;
                            world.heldKeys &= ~0x10;
                            world.pressedKeys &= ~0x10;
                            break;
                    default:
                }
                switch (keyCode) {
                    case KEY_POUND: world.tapFlags |= 0x8000;
                            world.heldKeys &= ~0x8000;
                            world.pressedKeys &= ~0x8000;
                            break;
                    case KEY_STAR: world.tapFlags |= 0x10000;
                            world.heldKeys &= ~0x10000;
                            world.pressedKeys &= ~0x10000;
                            break;
                    case KEY_NUM5: world.tapFlags |= 0x200;
                            world.heldKeys &= ~0x200;
                            world.pressedKeys &= ~0x200;
                            break;
                    case KEY_NUM9: world.tapFlags |= 0x2000;
                            world.heldKeys &= ~0x2000;
                            world.pressedKeys &= ~0x2000;
                            break;
                    case KEY_NUM7: world.tapFlags |= 0x800;
                            world.heldKeys &= ~0x800;
                            world.pressedKeys &= ~0x800;
                            break;
                    case KEY_NUM4: world.tapFlags |= 0x100;
                            world.heldKeys &= ~0x100;
                            world.tapFlags |= 4;
                            world.heldKeys &= ~4;
                            world.pressedKeys &= ~0x100;
                            break;
                    case KEY_NUM0: world.tapFlags |= 0x4000;
                            world.heldKeys &= ~0x4000;
                            world.pressedKeys &= ~0x4000;
                            break;
                    case KEY_NUM6: world.tapFlags |= 0x400;
                            world.heldKeys &= ~0x400;
                            world.tapFlags |= 8;
                            world.heldKeys &= ~8;
                            world.pressedKeys &= ~0x400;
                            break;
                    case KEY_NUM1: world.tapFlags |= 0x20;
                            world.heldKeys &= ~0x20;
                            world.pressedKeys &= ~0x20;
                            break;
                    case KEY_NUM8: world.tapFlags |= 0x1000;
                            world.heldKeys &= ~0x1000;
                            world.tapFlags |= 2;
                            world.heldKeys &= ~2;
                            world.pressedKeys &= ~0x1000;
                            break;
                    case KEY_NUM3: world.tapFlags |= 0x80;
                            world.heldKeys &= ~0x80;
                            world.pressedKeys &= ~0x80;
                            break;
                    case KEY_NUM2: world.tapFlags |= 0x40;
                            world.heldKeys &= ~0x40;
                            world.tapFlags |= 1;
                            world.heldKeys &= ~1;
                            world.pressedKeys &= ~0x40;
                            break;
                    default:
                }
            }
        }
    }

    /**
     * Ends the logo phase and plays the intro on a new thread, which enters run with state 1; a
     * canvas hidden during the logo starts the intro paused.
     */
    public final void startPlayback() {
        this.showingLogo = false;
        this.state = 1;
        this.stopped = notShown;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Paints the scene in frame; any failure, such as a missing image, ends the paint silently.
     */
    private void drawIntro(Graphics g) {
        try {
            g.setFont(this.boldFont);

            g.fillRect(0, 0, screenWidth, screenHeight);

            switch(frame){
                case 0:
                    if(logoImage == null){
                        logoImage = Image.createImage("/1.png");
                    }
                        
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                    // The reference is dropped after drawing, so every repaint of this scene loads
                    // the image again.
                    logoImage = null;
                    dirty = false;

                break;
                case 1:
                    logoImage = Image.createImage("/t1.png");
                        int cl = g.getColor();
                        g.setColor(0xFFFFFF);
                        Font wf = this.boldFont;
                        g.setFont(wf);
                        String[] wtStr = OptionMenuCanvas.wrapText(Constants.TEXT_INTRO_CAPTION, screenWidth, wf);
                        int wtHeight = wtStr.length*wf.getHeight();
                        // Image and caption are centred together. Example: screenHeight 160, two
                        // 14-pixel lines and an 80-pixel image give yp 26, so the text starts at
                        // 110.
                        int yp=((screenHeight-wtHeight-logoImage.getHeight())/2);
                        g.drawImage(logoImage, (screenWidth-logoImage.getWidth())/2, yp, Graphics.TOP|Graphics.LEFT);
                        yp+=logoImage.getHeight()+4;
                        for (int n=0; n<wtStr.length; n++){
                        g.drawString(wtStr[n], screenWidth/2, yp+n*wf.getHeight(), Graphics.TOP | Graphics.HCENTER);}
                        g.setColor(cl);
                    logoImage = null;
                    dirty = false;
                break;

                case 2:
                    logoImage = Image.createImage("/t5.png");
                        
                        Font wt = this.boldFont;
                        int c = g.getColor();
                        g.setColor(0xFFFFFF);
                        g.setFont(wt);
                        String[] wtstr = OptionMenuCanvas.wrapText(Constants.TEXT_INTRO_CAPTION, screenWidth, this.boldFont);
                        int wtheight = wtstr.length*this.boldFont.getHeight();
                        int ypos=((screenHeight-wtheight-logoImage.getHeight())/2);
                        g.drawImage(logoImage, (screenWidth-logoImage.getWidth())/2, ypos, Graphics.TOP|Graphics.LEFT);
                        ypos+=logoImage.getHeight()+4;
                        for (int n=0; n<wtstr.length; n++){
                        g.drawString(wtstr[n], screenWidth/2, ypos+n*this.boldFont.getHeight(), Graphics.TOP | Graphics.HCENTER);}
                        g.setColor(c);
                        logoImage = null;
                        dirty = false;
                    break;

                case 3:
                    // Loaded once per scene and kept across repaints, since runIntro clears
                    // logoImage only when the scene changes.
                    if(logoImage == null){
                        logoImage = Image.createImage("/t2.png");
                        scrollRange = logoImage.getWidth() - screenWidth;
                        textRightX = screenWidth - this.boldFont.stringWidth(Constants.TEXT_SCENE3_LINE2);
                        line1Y = centerY + logoImage.getHeight()/2 + 2 - 0;
                        line2Y = line1Y + g.getFont().getHeight();
                    }
                    // The image scrolls in over one scene length (3 * 950 ms).
                    int scroll = ((this.elapsed - 9 * 950) * this.scrollRange) / (3 * 950);
                    // Anchored on its right at screenWidth + scroll, the image pans from its right
                    // edge at the screen edge to its left edge at 0 as scroll goes from 0 to
                    // scrollRange. Example: a 400-pixel image on a 176-pixel screen gives
                    // scrollRange 224. Halfway, scroll 112 places it from -112 to 288, and the
                    // text has moved 56 pixels.
                    g.drawImage(logoImage, this.screenWidth + scroll, this.centerY - 0, Graphics.VCENTER | Graphics.RIGHT);
                    String text1p1 = Constants.TEXT_SCENE3_LINE1;
                    String text1p2 = Constants.TEXT_SCENE3_LINE2;
                    // 9975 ms is 1425 ms, half a scene, after scene 3 begins, so the second half
                    // shows the alternative lines.
                    if (this.elapsed > 9975) 
                    {
						text1p1 = Constants.TEXT_SCENE3_ALT_LINE1;
                        text1p2 = Constants.TEXT_SCENE3_ALT_LINE2;
                    }
                    g.setColor(0xFF0000);
                        int scl=scroll/2;
                    g.drawString(text1p1, textRightX - scl, line1Y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(text1p2, textRightX - scl, line2Y, Graphics.TOP | Graphics.LEFT);
                break;

                case 4:
                    if(logoImage== null){
                        logoImage = Image.createImage("/t3.png");
                        scrollRange = logoImage.getWidth() - screenWidth;
                        textRightX = screenWidth - this.boldFont.stringWidth(Constants.TEXT_SCENE4_LINE2);
                        line1Y = centerY + logoImage.getHeight()/2 + 2 - 0;
                        line2Y = line1Y + g.getFont().getHeight();
                    }
                        scroll = ((this.elapsed - 12 * 950) * this.scrollRange) / (3 * 950);
                    g.drawImage(logoImage, this.screenWidth + scroll, this.centerY - 0, Graphics.VCENTER | Graphics.RIGHT);
                    g.setColor(0xFF0000);
                        scl=scroll/2;
                    g.drawString(Constants.TEXT_SCENE4_LINE1, textRightX - scl, line1Y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Constants.TEXT_SCENE4_LINE2, textRightX - scl, line2Y, Graphics.TOP | Graphics.LEFT);
                break;

                case 5:
                        g.setColor(0xFF0000);
                    g.drawString(Constants.TEXT_SCENE5, this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
                        // On the first paint of this scene, or after a hide, the clock moves a
                        // second forward, so the scene ends 1000 ms early.
                        if(dirty) 
                        this.startTime -=1000;
                                
                    dirty = false;
                break;
                
                case 6:
                    g.setColor(0xFFFFFF);
                    // The last scene has a white background, which drawSoftKeys matches.
                    g.fillRect(0,0, screenWidth,screenHeight);
                    if(logoImage == null){
                        logoImage = Image.createImage("/t4.png");
                    }
                        
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                    logoImage = null;
                    dirty = false;
                    break;
            }
        } catch (Exception e) {
        }    
    }

    /**
     * Each pass derives the scene from the clock, repaints when dirty and waits 20 ms. The intro
     * ends once the clock reaches 7 * 2850 = 19950 ms, or on a skip from scene 3 on.
     */
    private void runIntro() {
        // Starts the clock so that the scene in frame begins now; on a first run frame is still 0.
        startTime = System.currentTimeMillis() - frame * (3 * 950);
        isShown();
        this.frame = -1;
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        while (frame < 7) {
            if (midlet.skipIntro) {
                // From scene 3 on a skip ends the intro; before that it moves the clock to the
                // start of the next scene. Example: in scene 1, startTime becomes now minus 5700
                // ms, so this pass computes stage 2.
                if (frame >= 3){
                    break;
                }

                startTime = System.currentTimeMillis() - (frame + 1) * (3 * 950);
                midlet.skipIntro = false;
            }

            elapsed = (int)(System.currentTimeMillis() - startTime);

            // While paused the loop keeps spinning without waiting; on resume the clock is moved on
            // by the pause, so the intro goes on from the scene it was in.
            if (!stopped) 
            {
				stage = elapsed / (3 * 950);
               
                if (stage != frame) 
                {
						dirty = true;
						logoImage = null;
						frame = stage;
                }
                
                if (frame >= 7) 
                {
                    break;
                }

                if (dirty) 
                {
                    repaint();
                    // serviceRepaints makes the paint finish before the loop reads the clock
                    // again.
                    serviceRepaints();
                }

                try {
                    synchronized (this) {
                        this.wait(20);
                    }
                } catch (Exception localException) {
                }


            } 
        }
        
        // Drops the image and font once the intro ends.
        logoImage = null;
        boldFont = null;
    }

    /**
     * Fills the bar below screenHeight and draws the left label flush left and the right label
     * flush right, 1 pixel in from the edges.
     */
    public final void drawSoftKeys(Graphics g) {
        g.setClip(0, screenHeight, screenWidth, SOFTKEY_HEIGHT);
        g.setColor(SOFTKEY_BG_COLOR);

        if (state == 1) {
            // From the last intro scene on, the bar is white to match it.
            if (frame >= (7 - 1)) {
                g.setColor(0xFFFFFF);
            }
        }

        g.fillRect(0, screenHeight, screenWidth, SOFTKEY_HEIGHT);
        g.setColor(SOFTKEY_TEXT_COLOR);
        g.setFont(softKeyFont);

        Command cmd = leftCommand;
        if (cmd != null) {
            g.drawString(cmd.getLabel(), SOFTKEY_LEFT_PADDING,
                screenHeight + SOFTKEY_HEIGHT - SOFTKEY_PADDING,
                Graphics.BOTTOM | Graphics.LEFT);
        }

        cmd = rightCommand;
        if (cmd != null) {
            g.drawString(cmd.getLabel(), screenWidth - SOFTKEY_RIGHT_PADDING,
                screenHeight + SOFTKEY_HEIGHT - SOFTKEY_PADDING,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The first command takes the left soft key and the second the right; later ones are ignored
     * until one is removed. Only the bar is repainted.
     */
    public final void addCommand(Command cmd) {
    	if (cmd != null) {
	        if (leftCommand == null) {
	            leftCommand = cmd;
	        } else if (rightCommand == null) {
	            rightCommand = cmd;
	        }
	        repaint(0, screenHeight, screenWidth, SOFTKEY_HEIGHT);
    	}
    }

    /**
     * Compared by reference; a removal frees the slot for the next addCommand.
     */
    public final void removeCommand(Command cmd) {
        if (leftCommand == cmd) {
            leftCommand = null;
        }
        if (rightCommand == cmd) {
            rightCommand = null;
        }
        repaint(0, screenHeight, screenWidth, SOFTKEY_HEIGHT);
    }

    /**
     * Stored here for handleSoftKey, which calls it directly, so it must be set before a soft key
     * with a command is pressed.
     */
    public final void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    /**
     * Maps codes -6 and -7 to the left and right commands. True means the key was consumed; an
     * empty slot lets the key fall through to normal handling.
     */
    private boolean handleSoftKey(int keyCode) {
        Command cmd = null;

        switch (keyCode) {
            case -6: {
                cmd = leftCommand;
                break;
            }

            case -7: {
                cmd = rightCommand;
                break;
            }
        }

        if (cmd != null) {
            commandListener.commandAction(cmd, this);
            repaint(0, screenHeight, screenWidth, SOFTKEY_HEIGHT);
            return true;
        } else {
            return false;
        }
    }
}
