/*
 * Stores a value for each of sixteen key masks and exposes the metrics of a small system font.
 * keyValues holds pairs, a mask at 2n followed by its value at 2n + 1; getValue and setValue reach
 * the value of pair n, pressedIndex returns n for the first pressed mask in table order, and reset
 * restores the starting table. colorOf turns a digit character into a fixed RGB value.
 */
import javax.microedition.lcdui.Font;

public final class KeyState {
    /**
     * Initially every value is -1 except the one paired with mask 16400, which is 0.
     */
    public static short[] keyValues = {16, -1, 8, -1, 4, -1, 2, -1, 1, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1};
    public static final Font font;
    public static final byte fontHeight;
    public static final byte charWidth;
    public static final byte halfFontHeight;

    private static void setValueAt(int index, int value) {
        // Value n sits in the odd slot after its mask: index 3 writes keyValues[7].
        keyValues[(index << 1) + 1] = (short) value;
    }

    public static int getValue(int index) {
        return keyValues[(index << 1) + 1];
    }

    public static int pressedIndex() {
        // Masks are tested in table order and the first pressed one wins, giving its pair number,
        // or -1 when none is pressed; the do-while(false) serves only as a target for break.
        int index = -1;
        do {
            if(Flags.isKeyPressed(16)) {
                index = 0;
                break;
            } else if(Flags.isKeyPressed(8)) {
                index = 1;
                break;
            } else if(Flags.isKeyPressed(4)) {
                index = 2;
                break;
            } else if(Flags.isKeyPressed(2)) {
                index = 3;
                break;
            } else if(Flags.isKeyPressed(1)) {
                index = 4;
                break;
            } else if(Flags.isKeyPressed(4096)) {
                index = 5;
                break;
            } else if(Flags.isKeyPressed(8192)) {
                index = 6;
                break;
            } else if(Flags.isKeyPressed(1024)) {
                index = 7;
                break;
            } else if(Flags.isKeyPressed(2048)) {
                index = 8;
                break;
            } else if(Flags.isKeyPressed(512)) {
                index = 9;
                break;
            } else if(Flags.isKeyPressed(32)) {
                index = 10;
                break;
            } else if(Flags.isKeyPressed(64)) {
                index = 11;
                break;
            } else if(Flags.isKeyPressed(128)) {
                index = 12;
                break;
            } else if(Flags.isKeyPressed(256)) {
                index = 13;
                break;
            } else if(Flags.isKeyPressed(16400)) {
                index = 14;
                break;
            } else if(Flags.isKeyPressed(16384)) {
                index = 15;
            }
        } while(false);
        return index;
    }

    public static void setValue(int index, int value) {
        setValueAt(index, value);
    }

    public static void reset() {
        short[] values = {16, -1, 8, -1, 4, -1, 2, -1, 1, -1, 4096, -1, 8192, -1, 1024, -1, 2048, -1, 512, -1, 32, -1, 64, -1, 128, -1, 256, -1, 16400, 0, 16384, -1};
        keyValues = null;
        // reset swaps in a new array, so a reference taken earlier keeps the old values.
        keyValues = values;
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (byte) font.getHeight();
        charWidth = (byte)font.charWidth('我');
        // The shift rounds half the font height down: a height of 13 gives 6.
        halfFontHeight = (byte)(fontHeight >> 1);
    }

    public static final int colorOf(char key, int defaultValue) {
        // Cases 48 to 55 are the characters '0' to '7'; 'd' and any other character return
        // defaultValue.
        switch(key) {
            case 48:
                return 16777215;
            case 49:
                return 16711680;
            case 50:
                return 16776960;
            case 51:
                return 1113706;
            case 52:
                return 11710458;
            case 53:
                return 65280;
            case 54:
                return 13138687;
            case 55:
                return 16770841;
            case 100:
                return defaultValue;
            default:
                return defaultValue;
        }
    }
}
