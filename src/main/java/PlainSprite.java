import javax.microedition.lcdui.Image;

/**
 * Map object of kind 5: a person; nameTable gives its title.
 */
public final class PlainSprite extends Sprite {

    public PlainSprite(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
        super(image, tiles, parts, sequences, boxes);
    }

    public void readData(byte[] data) {
    }

    public void updateState() {
    }
}
