/*
 * A sprite drawn from the frame tables handed to Sprite; it ignores its map data bytes and keeps
 * no state of its own.
 */
import javax.microedition.lcdui.Image;

/**
 * Map object of kind 3.
 */
public final class StripSprite extends Sprite {

    public StripSprite(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
        super(image, tiles, parts, sequences, boxes);
    }

    public void readData(byte[] data) {
    }

    public void updateState() {
    }
}
