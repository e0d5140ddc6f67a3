/*
 * Defines the base of the animated game objects: a world position, a facing angle, a collision box
 * and shared frame data that draw images from tiles. sequences lists frame ids, parts lists the
 * tiles placed in each frame, tiles holds each tile's size and source position in image, and boxes
 * gives each frame's box values. advanceFrame and nextFrame step through the current sequence,
 * paint draws the current frame relative to the GameWorld camera and then any face effect, and
 * load fills a sprite from packed bytes before handing the same bytes to the subclass through
 * readData. States 6 and 7 freeze position changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    /**
     * World coordinates; every drawing and visibility test subtracts GameWorld.cameraX and
     * cameraY.
     */
    public int posX, posY;
    /**
     * angle is in degrees, and its default of 270 is the angle setDirection gives direction 0.
     * sequence indexes sequences.
     */
    public int   angle = 270, sequence;
    public byte  direction;
    /**
     * Box edges as offsets from the position. isOnScreen uses them, and collidesWith uses them on
     * the other sprite.
     */
    public short top, bottom, left, right;
    public boolean enabled = false, hidden = false;
    public int   state = 0;
    public byte[][] tiles;
    public byte[][][] parts;
    public byte[][] sequences;
    public short[][] boxes;
    public Image image;
    public short objectId = 0;
    /**
     * frameDelay is the number of advanceFrame calls per frame step, and frameTick counts towards
     * it.
     */
    public byte kind, frameDelay = 2, frameTick = 0,
    mode = 0;
    public int frameIndex;

    public final void setAngle(int dx, int dy) {

        // The facing changes here, but direction stays stale until updateDirection is called.
        angle = GraphicsUtil.angleFromVectorNarrow(dx, dy);

    }

    public Sprite(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {

        this.image = image;
        this.tiles = tiles;
        this.parts = parts;
        this.sequences = sequences;
        this.boxes = boxes;

    }

    public Sprite(Image image) {

        this.image = image;

    }

    public Sprite() {
    }

    public int getFrameCount(int idx) {

        return sequences[idx].length;
    }

    /**
     * Ignored while isFrozen is true, as is move.
     */
    public final void setPosition(int x, int y) {

        if (!isFrozen()) {

            posX = x;
            posY = y;

        }
    }

    /**
     * Maps angle to one of four directions: (45,135] gives 1, (135,225] gives 2, (225,315] gives
     * 0, and anything else, including 0 to 45 and above 315, gives 3. The four right angles set by
     * setDirection map back to their own codes, for example 270 gives 0.
     */
    public final void updateDirection() {

        if (angle > 45 && angle <= 135) {

            direction = 1;

        } else if (angle > 135 && angle <= 225) {

            direction = 2;

        } else if (angle <= 315 && angle > 45) {

            direction = 0;

        } else {

            direction = 3;

        }

    }

    /**
     * Codes 4 to 7 set diagonal angles. updateDirection never returns them, so they do not survive
     * a round trip. Codes outside 0 to 7 change direction but leave angle alone.
     */
    public final void setDirection(byte direction) {

        this.direction = direction;

        switch (direction) {

        case 0x00:
            angle = 270;
            return;
        case 0x01:
            angle = 90;
            return;
        case 0x02:
            angle = 180;
            return;
        case 0x03:
            angle = 0;
            return;
        case 0x04:
            angle = 225;
            return;
        case 0x05:
            angle = 315;
            return;
        case 0x06:
            angle = 135;
            return;
        case 0x07:
            angle = 45;
            return;
        }

    }

    /**
     * pairs holds x and y. data needs at least 12 bytes: [0] sequence, [1] flags, [2..9] four byte
     * pairs for top, bottom, left, right, and [10..11] objectId. Bit 0 of the flags hides the
     * sprite, and the lowest set bit among bits 1 to 7 gives kind.
     */
    public final void load(short[] pairs, byte[] data) {

        setPosition(pairs[0], pairs[1]);

        sequence = data[0];

        hidden = (0x01 & data[1]) != 0;
        // For example, a flag byte of 0x05 sets hidden from bit 0 and, from bit 2, gives kind 3.
        kind = lowestBitIndex(data[1]);

        // kind 2 and every kind outside 3 to 5, including 0 when none of bits 1 to 7 is set, read
        // the four stored pairs. Kinds 3 to 5 copy the current frame's box from sequence, which
        // was just set, so boxes, sequences and frameIndex must be valid by then.
        switch (kind) {

        default:

        case 0x0002:

            top = (short) GraphicsUtil.bytePairToInt(data[2], data[3]);
            bottom = (short) GraphicsUtil.bytePairToInt(data[4], data[5]);
            left = (short) GraphicsUtil.bytePairToInt(data[6], data[7]);
            right = (short) GraphicsUtil.bytePairToInt(data[8], data[9]);
            break;

        case 0x0003:
        case 0x0004:
        case 0x0005:

            top = getBoxValue(0);
            bottom = getBoxValue(1);
            left = getBoxValue(2);
            right = getBoxValue(3);

            if (top > bottom || left > right) {

                // An inverted box is zeroed so that the default box below replaces it.
                top = bottom = left = right = 0;

            }
            break;

        }

        // The default box runs from 35 above to 8 below the position and 23 to each side, making
        // it 46 wide and 43 tall.
        if (top == 0 && bottom == 0 && left == 0 && right == 0) {

            bottom = 8;
            left = -23;
            right = 23;
            top = -35;

        }

        objectId = (short) GraphicsUtil
                .bytePairToInt(data[10], data[11]);

        // Called last so the subclass sees position, box, kind and objectId already set.
        readData(data);

    }

    /**
     * Scans bits 1 to 7 of the unsigned byte and returns the lowest set bit's index plus one, or 0
     * if none is set. Bit 0 is skipped. For example, 0x06 returns 2, and 0x80 returns 8.
     */
    public static byte lowestBitIndex(byte b) {

        int value = b & 0x00ff;
        byte idx = 1;

        for (; idx < 8; idx++) {

            if ((value & (1 << idx)) != 0) {

                return (byte) (idx + 1);

            }

        }

        return 0;

    }

    public abstract void readData(byte[] data);

    public final void move(int dx, int dy) {

        if (!isFrozen()) {

            this.posX += dx;
            this.posY += dy;

        }

    }

    /**
     * Steps the frame once every frameDelay calls: with a delay of 2 the frame changes on every
     * second call. If frameIndex has run past a shorter sequence, the tick is forced so nextFrame
     * wraps to 0 on this call.
     */
    public void advanceFrame() {

        frameTick++;

        if (frameIndex >= sequences[sequence].length) {

            frameTick = frameDelay;

        }

        if (frameTick >= frameDelay) {

            frameTick = 0;
            nextFrame();

        }

    }

    public final void setSequence(int idx) {

        sequence = idx;
        frameIndex = 0;
        frameTick = 0;

    }

    public final int getDuration(int seqId) {
        // Counts update ticks: 5 frames at delay 2 last 10 ticks.
        return getSequenceLength(seqId) * frameDelay;
    }

    public int getSequenceLength(int idx) {

        return sequences[idx].length;

    }

    public boolean isLastFrame() {

        if (frameIndex >= sequences[sequence].length - 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setSequenceIfDifferent(int idx) {

        if (sequence != idx) {
            setSequence(idx);
        }

    }

    public void nextFrame() {

        // Wraps to frame 0 after the last frame, so sequences loop. An index already past the end
        // also resets to 0.
        ++frameIndex;
        frameIndex = frameIndex >= sequences[sequence].length ? 0 : frameIndex;

    }

    /**
     * Scratch values shared by paint and paintPart, and meaningful only during one of those calls.
     */
    private int boxX, boxY, frameId;

    private byte transform;

    private int tileIndex;

    /**
     * Draws an arbitrary frame at a given world point without touching the sprite's own sequence
     * or frameIndex; paintEffect uses this for face effects. Part offsets and tile source
     * positions come through GraphicsUtil's pair decoders rather than the byte layout that paint
     * reads.
     */
    public void paintPart(Graphics g, int seqId, int frameIdx, int xx, int yy) {

        frameId = sequences[seqId][frameIdx] & 0x00ff;

        for (int partIdx = 0; partIdx < parts[frameId].length; partIdx++) {

            boxX = xx + GraphicsUtil.decodeSignedPair(parts[frameId][partIdx])[0] - GameWorld.cameraX;
            boxY = yy + GraphicsUtil.decodeSignedPair(parts[frameId][partIdx])[1] - GameWorld.cameraY;

            transform = parts[frameId][partIdx][1];
            tileIndex = parts[frameId][partIdx][0] & 0x00ff;

            int[] comp = new int[2];

            comp[0] = GraphicsUtil.decodeUnsignedPair(tiles[tileIndex])[0];
            comp[1] = GraphicsUtil.decodeUnsignedPair(tiles[tileIndex])[1];

            if (transform > 3) {

                boxX -= tiles[tileIndex][0] & 0x00ff;

                if ((transform & 0x02) != 0) {

                    boxX += tiles[tileIndex][0] & 0x00ff;

                }

                if ((transform & 0x01) != 0) {

                    boxY -= tiles[tileIndex][1] & 0x00ff;

                }

            } else {

                if ((transform & 0x01) != 0) {

                    boxX -= tiles[tileIndex][1] & 0x00ff;

                }

                if ((transform & 0x02) != 0) {

                    boxY -= tiles[tileIndex][0] & 0x00ff;

                }
            }

            DrawUtil.drawClippedRegion(g, image, comp[0], comp[1],
                    tiles[tileIndex][1] & 0x00ff, tiles[tileIndex][0] & 0x00ff, transform, boxX, boxY);

        }

    }

    public void paint(Graphics g) {

        frameId = sequences[sequence][frameIndex] & 0x00ff;

        for (int partIdx = 0; partIdx < parts[frameId].length; partIdx++) {

            // A part entry holds the tile index in byte 0 and the transform in byte 1. With four
            // bytes the x and y offsets are single signed bytes, and otherwise they are pairs of
            // bytes.
            if (parts[frameId][partIdx].length == 4) {

                boxX = posX + parts[frameId][partIdx][2] - GameWorld.cameraX;
                boxY = posY + parts[frameId][partIdx][3] - GameWorld.cameraY;

            } else {

                // Pairs combine as high*127+low, so bytes 1 and 10 give an offset of 137.
                boxX = posX
                        + (parts[frameId][partIdx][2] * 0x007f + parts[frameId][partIdx][3])
                        - GameWorld.cameraX;
                boxY = posY
                        + (parts[frameId][partIdx][4] * 0x007f + parts[frameId][partIdx][5])
                        - GameWorld.cameraY;

            }

            transform = parts[frameId][partIdx][1];
            tileIndex = parts[frameId][partIdx][0] & 0x00ff;

            int[] comp = new int[2];

            // A four-byte tile has its source x and y in bytes 2 and 3. A longer one stores them
            // as pairs in bytes 2 to 5, combined as high*255+low, so bytes 1 and 4 give 259. Bytes
            // 0 and 1 are the sizes passed to drawClippedRegion.
            if (tiles[tileIndex].length == 4) {

                for (int i = 2; i < 4; i++) {

                    comp[i - 2] = tiles[tileIndex][i] & 0x00ff;

                }

            } else {

                for (int i = 0; i < comp.length; i++) {

                    comp[i] = (tiles[tileIndex][(i + 1) << 1] & 0x00ff)
                            * 0x00ff
                            + (tiles[tileIndex][((i + 1) << 1) + 1] & 0x00ff);

                }

            }

            // For a transform above 3, byte 0 shifts x and byte 1 shifts y, the reverse of 0 to
            // 3. When bit 1 is also set, the x shift cancels out.
            if (transform > 3) {

                boxX -= tiles[tileIndex][0] & 0x00ff;

                if ((transform & 0x02) != 0) {

                    boxX += tiles[tileIndex][0] & 0x00ff;

                }

                if ((transform & 0x01) != 0) {

                    boxY -= tiles[tileIndex][1] & 0x00ff;

                }

            } else {

                if ((transform & 0x01) != 0) {

                    boxX -= tiles[tileIndex][1] & 0x00ff;

                }

                if ((transform & 0x02) != 0) {

                    boxY -= tiles[tileIndex][0] & 0x00ff;

                }

            }

            DrawUtil.drawClippedRegion(g, image, comp[0], comp[1],
                    tiles[tileIndex][1] & 0x00ff, tiles[tileIndex][0] & 0x00ff, transform, boxX,
                    boxY);

        }

        // Face effects are drawn after every part, so they sit on top of the sprite.
        paintEffect(g);
    }

    /**
     * Builds a fresh subclass from the source's image and frame arrays for types 3, 4, 5, 7 and 8.
     * Both 7 and 8 yield a Hero. Any other type yields null, which callers must handle.
     */
    public static Sprite createByType(int type, Sprite source) {

        switch (type) {

        case 3:

            return new StripSprite(source.image, source.tiles, source.parts, source.sequences, source.boxes);

        case 4:

            return new Chest(source.image, source.tiles, source.parts, source.sequences, source.boxes);

        case 5:

            return new PlainSprite(source.image, source.tiles, source.parts, source.sequences, source.boxes);

        case 7:
        case 8:

            return new Hero(source.image, source.tiles, source.parts, source.sequences, source.boxes);

        default:

            return null;

        }
    }

    public final boolean isInState1456() {

        if (state != 0x0001
                && state != 0x0004
                && state != 0x0005
                && state != 0x0006) {

            return false;

        } else {

            return true;

        }
    }

    public final boolean isInState2456() {

        if (state != 0x0002
                && state != 0x0004
                && state != 0x0005
                && state != 0x0006) {

            return false;

        } else {

            return true;

        }

    }

    public final boolean isInState3456() {

        if (state != 0x0003
                && state != 0x0004
                && state != 0x0005
                && state != 0x0006) {

            return false;

        } else {

            return true;

        }

    }

    public final boolean isInState56() {

        if (state != 0x0005 && state != 0x0006) {

            return false;

        } else {

            return true;

        }

    }

    /**
     * While this returns true, setPosition and move have no effect.
     */
    public final boolean isFrozen() {

        if (state != 0x0007 && state != 0x0006) {

            return false;

        } else {

            return true;

        }

    }

    /**
     * Hidden sprites count as visible only when kind is 2, and state 1 counts as visible
     * regardless of position. Otherwise the box, shifted by the position, must overlap the 240 by
     * 320 camera view. For example, with the camera at 0, posX 250 and left -23 give 227, which is
     * still inside.
     */
    public boolean isOnScreen() {

        if (hidden && kind != 2) {

            return false;

        }

        if (state == 1) {

            return true;

        }

        if (right + this.posX <= GameWorld.cameraX
                || left + this.posX >= GameWorld.cameraX + 240
                || top + this.posY >= GameWorld.cameraY + 320
                || bottom + this.posY <= GameWorld.cameraY) {

            return false;

        }

        return true;

    }

    public final void setVisible(boolean flag) {

        hidden = !flag;

    }

    public final boolean collidesWith(int xx, int yy, Sprite sprite) {

        // Compares this sprite's current-frame box entries 4 to 7, moved by (xx, yy), with the
        // other sprite's fixed top, bottom, right and left. The inequalities are strict, so boxes
        // that only touch do not collide.
        if (getBoxValue(0x0004) + yy < sprite.bottom
                + sprite.posY
                && getBoxValue(0x0005) + yy > sprite.top
                + sprite.posY
                && getBoxValue(0x0006) + xx < sprite.right
                + sprite.posX
                && getBoxValue(0x0007) + xx > sprite.left
                + sprite.posX) {

            return true;

        } else {

            return false;

        }

    }

    public final boolean collidesWithCurrent(int xx, int yy, Sprite sprite) {

        // Same test, but the other sprite's box also comes from its current frame instead of its
        // fixed edges.
        if (getBoxValue(0x0004) + yy < sprite
                .getBoxValue(0x0005)
                + sprite.posY
                && getBoxValue(0x0005) + yy > sprite
                        .getBoxValue(0x0004)
                        + sprite.posY
                && getBoxValue(0x0006) + xx < sprite
                        .getBoxValue(0x0007)
                        + sprite.posX
                && getBoxValue(0x0007) + xx > sprite
                        .getBoxValue(0x0006)
                        + sprite.posX) {

            return true;

        } else {

            return false;

        }

    }

    public short getBoxValue(int idx) {

        // Looks up the box row of the current frame's id. Indices 0 to 3 are read by load and 4 to
        // 7 by the collision tests.
        return boxes[(sequences[sequence][frameIndex] & 0x00ff)][idx];

    }

    public short getBoxValueAt(int seqId, int frameIdx, int idx) {

        return boxes[(sequences[seqId][frameIdx] & 0x00ff)][idx];

    }

    public abstract void updateState();

    public void tick() {

        advanceFrame();

    }

    public void release() {

        // After this call, paint, frame stepping and box lookups cannot run until the arrays are
        // set again.
        tiles = null;
        parts = null;
        sequences = null;
        boxes = null;
        image = null;

    }

    /**
     * Chooses a name table by kind: 5 uses nameTable, 7 and 8 use enemyNames, 6 uses heroNames,
     * and any other kind yields an empty string without reading idx.
     */
    public static String getLabel(byte kind, byte idx) {

        switch (kind) {

        case 0x0005:

            return GameData.nameTable[idx];

        case 0x0007:
        case 8:

            return GameData.enemyNames[idx];

        case 0x0006:

            return GameData.heroNames[idx];

        default:

            return "";

        }
    }

    /**
     * State of the face effect started by startEffect and drawn by paintEffect. effectEnd is
     * measured in Flags.tickBase units.
     */
    private byte effectId = 0,
            effectFrame = 0;

    private int effectEnd;

    private boolean effectActive = false;

    private byte effectTick = 0;

    /**
     * Draws the face effect 63 pixels above the sprite's position. It ends when
     * Flags.tickBase passes effectEnd or when the sequence runs out, whichever comes first.
     */
    public final void paintEffect(Graphics g) {

        if (effectActive) {

            if (effectEnd < Flags.tickBase) {

                effectActive = false;
                return;

            }

            if (effectFrame < GameData.faceSprites.getFrameCount(effectId)) {

                GameData.faceSprites.paintPart(g, effectId,
                        effectFrame, posX, posY - 63);

                // The tick cycles 1, 2, ... up to frameDelay, then 0, and the frame advances when
                // it equals frameDelay. With a delay of 2 that is every third call after the first
                // step, which is slower than the effectEnd estimate. effectTick is not reset
                // between effects.
                effectTick = ++effectTick > GameData.faceSprites.frameDelay ? 0
                        : effectTick;

                if (effectTick == GameData.faceSprites.frameDelay) {

                    ++effectFrame;

                }

            } else {

                effectActive = false;

            }
        }

    }

    /**
     * Starts the face effect at the given frame and sets the shared faceSprites object's sequence
     * and frame to match. The cast requires faceSprites to be a FrameSprite.
     */
    public final void startEffect(int seqId, int frame) {

        effectId = (byte) seqId;
        effectFrame = (byte) frame;
        effectActive = true;
        GameData.faceSprites.setSequence(seqId);
        ((FrameSprite) GameData.faceSprites).frameIndex = frame;
        // The end time allows frameDelay ticks for each remaining frame: with 6 frames, a start
        // frame of 2 and a delay of 2, it ends 8 ticks from now.
        effectEnd = (Flags.tickBase + ((GameData.faceSprites.getFrameCount(seqId) - frame) * GameData.faceSprites.frameDelay));

    }
}
