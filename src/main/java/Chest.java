import javax.microedition.lcdui.Image;

/**
 * Map object of kind 4: a chest, opened once, that gives its drop group.
 */
public final class Chest extends Sprite {
    public boolean locked, opened;
    /** The drop group it gives, for GameData.spawnDrops. */
    public int message;
    public int eventId;

    public Chest(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
        super(image, tiles, parts, sequences, boxes);
    }

    /** Byte 12 the drop group, 13 locked; the event flag is the id pair (objectId). */
    public void readData(byte[] data) {
        message = data[12];
        locked = data[13] != 0;
        eventId = objectId;
        updateState();
    }

    public void updateState() {
        opened = GameData.eventFlags[objectId];
    }
}
