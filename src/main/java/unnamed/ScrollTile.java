/*
 * Draws one frame of a horizontal strip of equal-width frames at its position less an anchor. It
 * clips the graphics to that frame and restores the caller's clip afterwards; draw does nothing
 * until visible is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTile {
    public int frame;
    private int frameCount;
    public int width;
    public int height;
    private Image stripImage;
    public boolean visible;

    public int posX;
    public int posY;
    public int anchorX;
    public int anchorY;
    // The corner last drawn at, which the hit tests read
    public int x;
    public int y;

    public ScrollTile() {
        frame = 0;
        stripImage = null;
        posX = 0;
        posY = 0;
    }

    public final void setImage(Image img, int frames) {
        stripImage = img;
        if (frames > 0 && img != null) {
            // With a frame count of zero or less, or a null image, the old frame size is kept but
            // the image is still replaced.
            width = img.getWidth() / frames;
            height = img.getHeight();
            frameCount = frames;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void draw(Graphics g) {
        if (visible && stripImage != null) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            int drawX = x = posX - anchorX;
            int drawY = y = posY - anchorY;
            int frameOffset = 0;
            g.setClip(drawX, drawY, width, height);
            // Shifting the strip left by frame * width brings that frame under the clip; with
            // 16-pixel frames, frame 2 draws the strip 32 pixels left.
            frameOffset = frame * width;
            g.drawImage(stripImage, drawX - frameOffset, drawY, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }
}
