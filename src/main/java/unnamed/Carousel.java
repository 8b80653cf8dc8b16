/*
 * Lays out a ring of image segments over 360 degrees and draws the part around a selected angle as
 * a scrolling backdrop. A layout method fills the segment images and their start angles. select
 * then copies the segments covering a window of laneHeight degrees centred on the angle, and works
 * out how far into the first one the window begins. draw places them from that offset and, unless
 * the game is in state 4, adds a tiled side image behind them and a tiled ground strip below.
 * select returns early for a repeated angle, which reset undoes by storing -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Carousel {
    public Image[] segmentImages;
    public int segmentCount;
    public Image centerImage;
    /**
     * Start angle of each segment, ascending from 0; after a layout every value is below 360.
     */
    public int[] segmentAngles;
    public Image[] visibleImages;
    public int visibleCount;
    public int selectedAngle;
    /**
     * Pixels from the left edge of the first visible segment to the window start; draw begins at
     * minus this value.
     */
    public int scrollOffset;
    public int baseY;
    
    public GameScreen game;
    public int spinOffset;
    public Image sideImage;
    /**
     * Ground strip width, the segment count times the first segment's width; it is static and set
     * in layoutRandom.
     */
    public static int loopWidth;
    public static int centerWidth;

    public Carousel(GameScreen g) {
        segmentImages = new Image[36];
        segmentAngles = new int[36];
        visibleImages = new Image[10];
        game = g;
    }
    
    public final void reset() {
        spinOffset = 0;
        segmentCount = 0;
        selectedAngle = -1;
        visibleCount = 0;
        baseY = GameScreen.horizonY;
    }

    public final void layoutRandom(Image[] srcImages, long seed) {
        int prevVariant = -1;
        int variant = 0;
        int angle = 0;
        int screenWidth = GameScreen.screenWidth;
        StorageUtil.seedRandom(seed);
        segmentCount = 0;
        while (angle < 360) {
            variant = StorageUtil.nextRandom(4);
            while (variant == prevVariant) {
                variant = StorageUtil.nextRandom(4);
            }
            Image img = srcImages[variant];
            segmentImages[segmentCount] = img;
            segmentAngles[segmentCount] = angle;
            // Each segment spans width * laneHeight / screenWidth degrees, so a screen-wide image
            // covers laneHeight degrees. Steps must be positive for the loop to end, and must
            // reach 360 within 36 segments to fit the arrays.
            angle += img.getWidth() * game.laneHeight() / screenWidth;
            segmentCount++;
            prevVariant = variant;
        }
        centerImage = srcImages[4];
        // An overshoot scales every start by 360 / angle. Example: starts 0, 100, 200, 300 with a
        // total of 400 become 0, 90, 180, 270.
        if (angle > 360) {
            for (int i = 0; i < segmentCount; i++) {
                segmentAngles[i] = (segmentAngles[i] * 360) / angle;
            }
        }
        sideImage = srcImages[5];
        loopWidth = segmentCount * segmentImages[0].getWidth();
        centerWidth = centerImage.getWidth();
    }

    /**
     * Same ring layout with one image repeated; centerImage, sideImage and the static widths are
     * left as they were.
     */
    public final void layoutUniform(Image copyFrom) {
        int screenWidth = GameScreen.screenWidth;
        int angle = 0;
        segmentCount = 0;
        while (angle < 360) {
            segmentImages[segmentCount] = copyFrom;
            segmentAngles[segmentCount] = angle;
            angle += copyFrom.getWidth() * game.laneHeight() / screenWidth;
            segmentCount++;
        }
        if (angle > 360) {
            for (int i = 0; i < segmentCount; i++) {
                segmentAngles[i] = (segmentAngles[i] * 360) / angle;
            }
        }
    }

    /**
     * Example: laneHeight 60 and angle 100 give the window 70 to 130. With starts 0, 45, 90, 135,
     * startIdx is 1 and endIdx is 2, so segments 1 and 2 are copied.
     */
    public final void select(int angle) {
        int startIdx = 0;
        int endIdx = 0;
        int nextAngle = 0;
        int i = 0;
        if (angle == this.selectedAngle) {
            return;
        }
        this.selectedAngle = angle;
        visibleCount = 0;
        angle -= game.laneHeight() / 2;
        nextAngle = this.selectedAngle + (game.laneHeight() / 2);
        if (angle < 0) {
            angle += 360;
        }
        if (nextAngle > 360) {
            nextAngle -= 360;
        }
        i = 0;
        while (i < segmentCount) {
            if (segmentAngles[i] <= angle) {
                startIdx = i;
            }
            if (segmentAngles[i] >= angle) {
                break;
            }
            i++;
        }
        i = 0;
        while (i < segmentCount && segmentAngles[i] < nextAngle) {
            endIdx = i;
            i++;
        }
        visibleCount = 0;
        // When endIdx is not above startIdx, the copy runs from startIdx to the last segment and
        // then from segment 0 to endIdx, joining the ring across 360; visibleImages holds 10.
        if (endIdx > startIdx) {
            for (i = startIdx; i <= endIdx; i++) {
                visibleImages[visibleCount++] = segmentImages[i];
            }
        } else {
            for (i = startIdx; i < segmentCount; i++) {
                visibleImages[visibleCount++] = segmentImages[i];
            }
            for (i = 0; i <= endIdx; i++) {
                visibleImages[visibleCount++] = segmentImages[i];
            }
        }
        if (startIdx < segmentCount - 1) {
            nextAngle = segmentAngles[startIdx + 1] - segmentAngles[startIdx];
        } else {
            nextAngle = 360 - segmentAngles[startIdx];
        }
        // Continuing the example with 90-pixel segments, the span is 45 degrees, so scrollOffset
        // is (70 - 45) * 90 / 45 = 50 and drawing starts at x = -50.
        scrollOffset = angle - segmentAngles[startIdx];
        scrollOffset *= segmentImages[startIdx].getWidth();
        scrollOffset /= nextAngle;
    }

    public final void draw(Graphics g) {
        int[][] clipRect;
        (clipRect = new int[2][2])[0][0] = 0;
        clipRect[0][1] = 0;
        clipRect[1][0] = (GameScreen.sideWidth);
        clipRect[1][1] = (game.hudY());
        if (game.state == 4) {
            int curX = -scrollOffset;
            if (baseY < 60) {
                for (int i = 0; i < visibleCount; i++) {
                    GameScreen.drawClipped(g, visibleImages[i], clipRect, curX, 0, clipRect[1][0], clipRect[1][1], 0, 60 - (baseY));
                    curX += visibleImages[i].getWidth();
                }
            } else {
                for (int i = 0; i < visibleCount; i++) {
                    GameScreen.drawClipped(g, visibleImages[i], clipRect, curX, 0, visibleImages[i].getWidth(), visibleImages[i].getHeight(), 0, 0);
                    curX += visibleImages[i].getWidth();
                }
            }
            return;
        }
        
        // Angle covered by one side image tile.
        int period = sideImage.getWidth() * 360 / (4 * (GameScreen.sideWidth));
        // One turn maps to 4 * sideWidth pixels of side image. Example: sideWidth 120 and a
        // 240-pixel image give a period of 180. A window start of 200 leaves 20 degrees, which is
        // 20 * 480 / 360 = 26 pixels. With spinOffset 0, the first tile draws from source x 26 and
        // the next starts at x 214.
        int sideAngle = this.selectedAngle - (game.laneHeight() / 2);
        if (sideAngle < 0) {
            sideAngle += 360;
        }
        sideAngle %= period;
        sideAngle *= 4 * (GameScreen.sideWidth);
        sideAngle /= 360;
        sideAngle += spinOffset;
        int sideOffset = sideAngle % sideImage.getWidth();
        int blockX = 0;
        while (blockX < GameScreen.sideWidth) {
            if (blockX == 0) {
                GameScreen.drawClipped(g, sideImage, clipRect, blockX, 0, sideImage.getWidth(), sideImage.getHeight(), sideOffset, 0);
                blockX += sideImage.getWidth() - sideOffset;
            } else {
                GameScreen.drawClipped(g, sideImage, clipRect, blockX, 0, sideImage.getWidth(), sideImage.getHeight(), 0, 0);
                blockX += sideImage.getWidth();
            }
        }
        blockX = -scrollOffset;
        for (int i = 0; i < visibleCount; i++) {
            GameScreen.drawClipped(g, visibleImages[i], clipRect, blockX, baseY - visibleImages[i].getHeight(), visibleImages[i].getWidth(), visibleImages[i].getHeight(), 0, 0);
            blockX += visibleImages[i].getWidth();
        }
        centerImage.getWidth();
        int startAngle = 0;
        startAngle = this.selectedAngle - (game.laneHeight() / 2);
        if (startAngle < 0) {
            startAngle += 360;
        }
        sideAngle = loopWidth * startAngle / 360 % centerWidth;
        // X position where the ground strip wraps around to its first segment.
        int wrapX = Integer.MAX_VALUE;
        // Example: loopWidth 720, start 330 and laneHeight 60 give wrapX 60. With 64-pixel tiles
        // the phase is 660 % 64 = 20, so tiles go at -20 and 44, then restart at 60 and 124.
        if (startAngle + game.laneHeight() > 360) {
            wrapX = loopWidth * (360 - startAngle) / 360;
        }
        int curX = -sideAngle;
        while (true) {
            while (curX < GameScreen.sideWidth) {
                // Reaching wrapX realigns the tiles to start exactly there, and only once, since
                // wrapX is then cleared.
                if (curX >= wrapX) {
                    curX = wrapX;
                    wrapX = Integer.MAX_VALUE;
                    continue;
                }
                GameScreen.drawClipped(g, (centerImage), clipRect, (curX), baseY,(centerImage.getWidth()),(clipRect[1][1] - baseY), 0, 0);
                curX += centerImage.getWidth();
            }
            return;
        }
    }
}
