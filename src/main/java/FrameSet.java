/*
 * Loads a sprite sheet plus a frame layout from two resources and draws composed frames from it.
 * load reads a region table of four shorts per region and a frame table in which each frame is a
 * list of four-short parts, which draw reads as region index, flags, x offset and y offset, then
 * loads the image. draw places each part of one frame and passes its region to
 * DrawUtil.drawClippedRegion. After release nulls the image and tables, draw has nothing left to
 * work on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
    private short[][] bounds;
    private short[][][] frames;
    public Image image;
    private short flags;
    private int drawX;
    private int drawY;
    /**
     * Per-part scratch values written by draw; after a call they hold the last drawn part's
     * values.
     */
    private int regionIndex;

    private FrameSet(Image image, short[][] bounds, short[][][] frames) {
        this.bounds = bounds;
        this.frames = frames;
        this.image = image;
    }

    public static FrameSet load(String s) {
        FrameSet frameSet = null;
        // If the layout resource is missing, the first read inside the try fails and load returns
        // null instead of throwing.
        DataInputStream stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream(new StringBuffer().append("/a/dl").append(s).append(".c").toString()));
        try {
            int count;
            short[][] bounds = new short[count = stream.readUnsignedByte()][4];
            for(int row = 0; row < count; row++) {
                for(int col = 0; col < 4; col++) {
                    bounds[row][col] = stream.readShort();
                }
            }

            short[][][] frames = new short[stream.readUnsignedByte()][][];
            for(int row = 0; row < frames.length; row++) {
                int partCount = stream.readUnsignedByte();
                frames[row] = new short[partCount][4];
                for(int part = 0; part < partCount; part++) {
                    for(int value = 0; value < 4; value++) {
                        frames[row][part][value] = stream.readShort();
                    }
                }
            }
            stream.close();
            Image image = GraphicsUtil.loadImage(new StringBuffer().append("/a/").append(s).toString());
            frameSet = new FrameSet(image, bounds, frames);
        } catch (Exception e) {

        }
        return frameSet;
    }

    public final void draw(Graphics graphics, int frame, int x, int y) {
        for(int part = 0; part < frames[frame].length; part++) {
            regionIndex = frames[frame][part][0];
            flags = frames[frame][part][1];
            drawX = x + frames[frame][part][2];
            drawY = y + frames[frame][part][3];
            // Flag values above 3 shift x left by the region's bounds[0] unless bit 2 is set, and
            // shift y up by bounds[1] when bit 1 is set. Values 0 to 3 use the swapped pair: bit 1
            // moves x by bounds[1] and bit 2 moves y by bounds[0]. With bounds {10, 6}, flags 5,
            // part offsets 0 and origin (100, 50), the part lands at (90, 44).
            if (flags > 3) {
                drawX -= bounds[regionIndex][0];
                if ((flags & 2) != 0) {
                    drawX += bounds[regionIndex][0];
                }
                if ((flags & 1) != 0) {
                    drawY -= bounds[regionIndex][1];
                }
            } else {
                if ((flags & 1) != 0) {
                    drawX -= bounds[regionIndex][1];
                }
                if ((flags & 2) != 0) {
                    drawY -= bounds[regionIndex][0];
                }
            }
            DrawUtil.drawClippedRegion(graphics, image, bounds[regionIndex][2], bounds[regionIndex][3], bounds[regionIndex][1], bounds[regionIndex][0], flags, drawX, drawY);
        }
    }

    public final void release() {
        image = null;
        bounds = null;
        frames = null;
    }
}
