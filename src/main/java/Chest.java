import javax.microedition.lcdui.Image;

/**
 * Map object of kind 4: a chest, opened once, that gives its drop group.
 */
public final class Chest extends Sprite {
    public boolean locked, opened;
    /** The drop group it gives, for GameData.spawnEffects. */
    public int message;
    public int eventId;

    public Chest(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
        super(image, tiles, parts, sequences, boxes);
    }

    public void readData(byte[] data) {
    }

    public void updateState() {
    }
}
