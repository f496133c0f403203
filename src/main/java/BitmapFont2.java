/*
 * Holds an image sheet cut into rectangular frames and draws one frame at a time. The constructor
 * reads the frame table and then the image from one stream. Callers set glyphIndex and then read
 * its size or draw it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont2 {

    private int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int[] frameWidth;
    private int[] frameHeight;
    public int glyphIndex;
    private Image sheet;

    public BitmapFont2(DataInputStream stream)
            throws
                IOException {
        // Stream layout: an unsigned 16-bit frame count, then four unsigned 16-bit values per
        // frame (x, y, width, height), then the encoded image.
        frameCount = stream.readUnsignedShort();
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        frameWidth = new int[frameCount];
        frameHeight = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameX[i] = stream.readUnsignedShort();
            frameY[i] = stream.readUnsignedShort();
            frameWidth[i] = stream.readUnsignedShort();
            frameHeight[i] = stream.readUnsignedShort();
        }

        sheet = Image.createImage(stream);
    }

    public final int getWidth() {
        return frameWidth[glyphIndex];
    }

    public final int getHeight() {
        return frameHeight[glyphIndex];
    }

    public final void draw(int x, int y, Graphics graphics) {
        int clpx = graphics.getClipX();
        int clpy = graphics.getClipY();
        int clpw = graphics.getClipWidth();
        int clph = graphics.getClipHeight();
        // Clipping to the frame and shifting the whole sheet by the frame's origin puts just that
        // frame at (x, y). The saved clip is restored afterwards.
        graphics.clipRect(x, y, frameWidth[glyphIndex], frameHeight[glyphIndex]);
        graphics.drawImage(sheet, x - frameX[glyphIndex], y - frameY[glyphIndex], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clpx, clpy, clpw, clph);
    }

}
