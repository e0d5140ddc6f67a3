/*
 * Builds an animation sprite from two resources. loadAnimation reads a ".a" stream holding three
 * count-prefixed tables (4-byte tiles, lists of 4-byte tile references, run-length coded
 * sequences) and expands the sequences. It then loads the image through GraphicsUtil.loadImage and
 * passes the byte tables to the Sprite constructor. readData and updateState do nothing, and
 * isOnScreen reports the inverse of the inherited hidden flag. Any exception while loading makes
 * loadAnimation return null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Animation sprite with tile frames and per-animation frame sequences.
 * Supports loading from .a data files with tile and frame references.
 */
public final class FrameSprite extends Sprite {

    /**
     * Private, so instances come only from loadAnimation; the fifth Sprite argument is always null
     * here.
     */
    private FrameSprite(Image image, byte[][] tiles,
                        byte[][][] parts, byte[][] sequences) {
        super(image, tiles, parts, sequences, null);
    }

    public final void readData(byte[] data) {
    }

    public final void updateState() {
    }

    public final boolean isOnScreen() {
        return !this.hidden;
    }

    /**
     * Loads a FrameSprite from the resource's .a data file and its image.
     * Returns null if loading fails.
     */
    public static FrameSprite loadAnimation(String resourceName) {
        FrameSprite result = null;

        try {
            // A missing ".a" resource gives a null stream, so the first read throws and the catch
            // below turns that into a null result.
            DataInputStream dataStream = new DataInputStream(Midlet.midletInstance
                    .getClass().getResourceAsStream(resourceName + ".a"));

            // Tiles: 4 bytes each
            int tileCount = dataStream.readUnsignedByte();
            // Counts are unsigned bytes, so each table holds 0 to 255 entries, and every tile is
            // exactly four signed bytes.
            byte[][] tileData = new byte[tileCount][4];
            for (int i = 0; i < tileCount; i++) {
                for (int j = 0; j < 4; j++) {
                    tileData[i][j] = dataStream.readByte();
                }
            }

            // Sources: each entry is a list of 4-byte tile references
            int sourceCount = dataStream.readUnsignedByte();
            byte[][][] sourcesData = new byte[sourceCount][][];
            for (int i = 0; i < sourcesData.length; i++) {
                // Each source entry has its own unsigned-byte count of 4-byte references, which
                // may be zero.
                int tileRefs = dataStream.readUnsignedByte();
                sourcesData[i] = new byte[tileRefs][4];
                for (int j = 0; j < tileRefs; j++) {
                    for (int k = 0; k < 4; k++) {
                        sourcesData[i][j][k] = dataStream.readByte();
                    }
                }
            }

            // Run-length encoded sequences: first half holds run lengths, second half the values
            int sequenceCount = dataStream.readUnsignedByte();
            byte[][] sequencesData = new byte[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                int entryLen = dataStream.readUnsignedByte();
                byte[] entry = new byte[entryLen];
                int expandedLen = 0;
                for (int j = 0; j < entryLen; j++) {
                    entry[j] = dataStream.readByte();
                    // The first entryLen >> 1 bytes are run lengths and the next as many are
                    // values; for an odd entryLen the last byte is read but never used. Example:
                    // bytes 2, 3, 7, 9 give length 5 and expand to 7, 7, 9, 9, 9.
                    if (j < entryLen >> 1) {
                        expandedLen += entry[j];
                    }
                }

                sequencesData[i] = new byte[expandedLen];
                int pos = 0;
                for (int j = 0; j < entryLen >> 1; j++) {
                    // Run lengths are signed bytes, and a run of zero or less adds no copies here.
                    for (int k = 0; k < entry[j]; k++) {
                        sequencesData[i][pos++] = entry[(entryLen >> 1) + j];
                    }
                }
            }

            // The stream is closed once all three tables are read, because the image comes from a
            // separate resource.
            dataStream.close();

            // Load source image
            Image sourceImg = GraphicsUtil.loadImage(resourceName);

            // Convert tiles from byte to short
            short[][] shortTileData = new short[tileData.length][];
            for (int i = 0; i < tileData.length; i++) {
                shortTileData[i] = new short[tileData[i].length];
                for (int j = 0; j < tileData[i].length; j++) {
                    shortTileData[i][j] = (short) tileData[i][j];
                }
            }

            // Convert sources from byte to short
            short[][][] shortSourcesData = new short[sourcesData.length][][];
            for (int i = 0; i < sourcesData.length; i++) {
                shortSourcesData[i] = new short[sourcesData[i].length][];

                for (int j = 0; j < sourcesData[i].length; j++) {
                    shortSourcesData[i][j] = new short[sourcesData[i][j].length];

                    for (int k = 0; k < sourcesData[i][j].length; k++) {
                        shortSourcesData[i][j][k] = (short) sourcesData[i][j][k];
                    }
                }
            }

            result = new FrameSprite(sourceImg, tileData, sourcesData, sequencesData);
        } catch (Exception e) {
        }

        // Null when anything before the constructor call threw.
        return result;
    }
}
