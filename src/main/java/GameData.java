import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

    public static short[][][] effectEntries;
    public static short[][] hunterEntries;
    public static short[][][] extraEntries;
    public static final int[] palette = new int[]{16777215, 2062620, 5583508, 16753922, 0};
    public static byte[][] efData = (byte[][]) null;

    /**
     * Loads once; later calls return while efData is set.
     */
    public static void loadEffect() {
        if(efData != null) {
            return;
        } else {
            try {
                DataInputStream stream;
                efData = GraphicsUtil.readByteMatrix(stream = new DataInputStream(((Object) Flags.getInstance()).getClass().getResourceAsStream("/data/cef.d")), efData);
                stream.close();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reloads on every call; failures are ignored and leave hunterEntries as it was.
     */
    public static void loadBlackHole() {
        try {
            DataInputStream stream;
            hunterEntries = GraphicsUtil.readShortMatrix(stream = new DataInputStream(((Object) Flags.getInstance()).getClass().getResourceAsStream("/data/hun.d")), hunterEntries);
            stream.close();
        } catch (Exception e) {

        }
    }

    public static void loadGameData() {
        try {
            DataInputStream stream = new DataInputStream(((Object) Flags.getInstance()).getClass().getResourceAsStream("/data/im.d"));
            int i = 0;
            effectEntries = new short[10][][];
            extraEntries = new short[10][][];
            // Group 0 is a one-cell placeholder; groups 1 to 9 are read extra-then-effect, which
            // must match the order in the file.
            for(extraEntries[0] = new short[][]{{0}}, effectEntries[0] = new short[][]{{0}}, i = 1; i < 10; i++) {
                extraEntries[i] = GraphicsUtil.readShortMatrix(stream, extraEntries[i]);
                effectEntries[i] = GraphicsUtil.readShortMatrix(stream, effectEntries[i]);
            }

            stream.close();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }
    }

    public static int getColor(int group, int index) {
        // Column 3 of an effect entry must be 0 to 4 to index palette.
        return palette[effectEntries[group][index][3]];
    }

    public static void spawnEffects(int group) {
        for(int i = 0; i < GameData2.stageData[group].length; i++) {
            int roll;
            // Roll 0 to 999 against column 3, so column 3 acts as a chance in thousandths.
            if((roll = GraphicsUtil.randomRange(0, 999)) < GameData2.stageData[group][i][3]) {
                GraphicsUtil.randomRange(10, 20);
                GraphicsUtil.randomRange(0, 359);
                // Roll is below column 3, so the value lies from base up to under twice base; base
                // 10, threshold 500, roll 250 gives 10*250/500+10 = 15.
                int value = (GameData2.stageData[group][i][2] * roll / GameData2.stageData[group][i][3]) + GameData2.stageData[group][i][2];
                GameSession.getInstance().addItem(createEntry(GameData2.stageData[group][i][0], GameData2.stageData[group][i][1], value));
                GameSession.queueEvent(GameData2.stageData[group][i][0], GameData2.stageData[group][i][1], value);
            }
        }
    }

    public static short[] createEntry(int type, int id, int amount) {
        short[] entry;
        (entry = new short[5 + (type == 9 ? (short)0 : (type == 10 ? (short)0 : effectEntries[type][id][4]))])[0] = (short) type;
        entry[1] = (short) id;
        entry[2] = (short)amount;
        entry[3] = 0;
        entry[4] = (type == 10 ? (short)0 : effectEntries[type][id][4]);
        return entry;
    }

    public static int computeOffset(int kind, int base, int level) {
        int i0 = 0;
        switch(kind) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Shift binds looser than multiply: base 20, level 3 gives 20 + (60 >> 2) = 35;
                // other kinds give 20 + 9 = 29.
                i0 = base + (base * level >> 2);
                break;
            default:
                i0 = base + 3 * level;
        }
        return i0;
    }
}
