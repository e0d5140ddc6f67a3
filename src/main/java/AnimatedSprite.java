/*
 * Loads and draws an actor built from several sprite parts, with each animation frame laid out
 * from its own list of part placements. loadFrames reads one resource into frameParts, animFrames
 * and boxes, and it must run before any draw or lookup. Every draw and box lookup first maps a
 * sequence position to a frame id through animFrames. The inherited sequence, frameIndex,
 * frameTick and frameDelay fields are the shared state that advanceFrame and nextFrame step and
 * that paint and getBoxValue read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedSprite extends Actor {

    public FrameSet[] parts;
    /**
     * Indexed by frame id, then placement; each placement has four bytes: parts slot, cell number
     * (read as unsigned through & 0xFF), x offset and y offset.
     */
    public byte[][][] frameParts;
    /**
     * animFrames[seq][pos] is the frame id shown at position pos of sequence seq, with one entry
     * per step after run-length expansion.
     */
    public short[][] animFrames;
    private int curFrame, drawX, drawY;

    /**
     * Any FrameSet already in the slot is released before it is replaced.
     */
    public final void setPart(int index, FrameSet part) {
        if (parts[index] != null) {
            parts[index].release();
        }
        parts[index] = part;
    }

    public void paint(Graphics graphics) {
        // Placement offsets are added to the actor position, and the camera is subtracted to turn
        // world coordinates into screen coordinates.
        curFrame = animFrames[sequence][frameIndex];
        for (int i = 0; i < frameParts[curFrame].length; i++) {
            drawX = posX + frameParts[curFrame][i][2] - GameWorld.cameraX;
            drawY = posY + frameParts[curFrame][i][3] - GameWorld.cameraY;
            parts[frameParts[curFrame][i][0]].draw(graphics, frameParts[curFrame][i][1] & 0xFF, drawX, drawY);
        }

    }

    /**
     * Works like paint but takes an explicit sequence, position and world location instead of the
     * actor's own.
     */
    public final void drawAt(Graphics graphics, int seq, int frame, int x, int y) {
        curFrame = animFrames[seq][frame];
        for (int part = 0; part < frameParts[curFrame].length; part++) {
            drawX = x + frameParts[curFrame][part][2] - GameWorld.cameraX;
            drawY = y + frameParts[curFrame][part][3] - GameWorld.cameraY;
            parts[frameParts[curFrame][part][0]].draw(graphics, frameParts[curFrame][part][1] & 0xFF, drawX, drawY);
        }

    }

    /**
     * Skips the camera subtraction, so x and y are screen coordinates.
     */
    public final void drawAbsolute(Graphics graphics, int seq, int frame, int x, int y) {
        curFrame = animFrames[seq][frame];
        for (int part = 0; part < frameParts[curFrame].length; part++) {
            drawX = x + frameParts[curFrame][part][2];
            drawY = y + frameParts[curFrame][part][3];
            parts[frameParts[curFrame][part][0]].draw(graphics, frameParts[curFrame][part][1] & 0xFF, drawX, drawY);
        }

    }

    /**
     * An IOException is swallowed, which leaves whatever arrays were already built in place.
     */
    public final void loadFrames(String name) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a/" + name + ".n"));

        try {
            frameParts = new byte[stream.readShort()][][];
            for (int i = 0; i < frameParts.length; i++) {
                frameParts[i] = new byte[stream.readByte()][4];
                for (int j = 0; j < frameParts[i].length; j++) {
                    for (byte k = 0; k < 4; k++) {
                        frameParts[i][j][k] = stream.readByte();
                    }
                }
            }


            // Run-length encoded sequences: first half holds counts, second half frame ids
            animFrames = new short[stream.readShort()][];
            for (int i = 0; i < animFrames.length; i++) {
                // For example, runs {3,2,7,9} gives the counts 3 and 2, so sum is 5, and the
                // sequence expands to {7,7,7,9,9}.
                short[] runs = new short[stream.readShort()];
                int sum = 0;
                for (int j = 0; j < runs.length; j++) {
                    runs[j] = stream.readShort();
                    if (j < runs.length >> 1) {
                        sum += runs[j];
                    }
                }
                animFrames[i] = new short[sum];
                int pos = 0;
                for (int p = 0; p < runs.length >> 1; p++) {
                    for (int q = 0; q < runs[p]; q++) {
                        animFrames[i][pos] = runs[(runs.length >> 1) + p];
                        pos++;
                    }
                }
            }


            // Box rows are indexed by frame id, not by sequence position, so getBoxValueAt maps
            // through animFrames first.
            boxes = new short[stream.readShort()][];
            for (int i = 0; i < boxes.length; i++) {
                boxes[i] = new short[stream.readShort()];
                for (int j = 0; j < boxes[i].length; j++) {
                    boxes[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException _ex) {
        }
    }

    public final void release() {
    }

    public final int getSequenceLength(int seq) {
        return animFrames[seq].length;
    }

    public final short getBoxValueAt(int seq, int frame, int index) {
        // Uses the frame id, not the position, so positions that repeat a frame share one box row.
        return boxes[animFrames[seq][frame]][index];
    }

    public final short getBoxValue(int index) {
        return boxes[animFrames[sequence][frameIndex]][index];
    }

    public final void advanceFrame() {
        frameTick++;
        // If frameIndex already lies past the end, for example after switching to a shorter
        // sequence, the tick is forced so that nextFrame wraps to 0 at once.
        if (frameIndex >= animFrames[sequence].length) {
            frameTick = frameDelay;
        }
        if (frameTick >= frameDelay) {
            frameTick = 0;
            nextFrame();
        }
    }

    public final boolean isLastFrame() {
        // This is also true when frameIndex lies past the end.
        return frameIndex >= animFrames[sequence].length - 1;
    }

    public final void nextFrame() {
        // Wraps after the last position; in a sequence of length 3 the index goes 0, 1, 2, 0.
        frameIndex = (++frameIndex >= animFrames[sequence].length) ? 0 : frameIndex;
    }
}
