/*
 * Static helpers shared across the game: an inclusive random range, big-endian integer packing,
 * degree-based trigonometry on tables scaled to 1024, length-prefixed array reading and writing
 * over Data streams, and decoding of packed coordinate pairs. The longest path rebuilds a PNG in
 * memory. loadImage reads a compact ".p" resource into the middle of a buffer, writePngChunks
 * fills the signature, IHDR, PLTE header and IEND around it using writeInt and crc32, and
 * Image.createImage decodes the result. The dataStream field and the lazily filled CRC table
 * persist between calls.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

	/**
	 * One generator serves every randomRange call.
	 */
	private static Random random = new Random();
	private static int pngSignature = -1991225785;
	private static int pngSignatureTail = 218765834;
	private static int ihdrType = 1229472850;
	/**
	 * Set by loadImage while a ".p" resource is read and reset to null after a successful decode.
	 */
	public static DataInputStream dataStream = null;
	/**
	 * Filled on the first crc32 call; crcTableReady then goes from 0 to 1 so the 256 entries are
	 * computed only once.
	 */
	private static long[] crcTable = new long[256];
	private static int crcTableReady = 0;
	/**
	 * The angle functions index this by degree 0 to 45 and compare it against ratios scaled by
	 * 1024, the value of the last entry.
	 */
	public static final short[] atanTable = { 0, 17, 35, 53, 71, 89, 107,
			125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352,
			372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639,
			664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1024 };

	/**
	 * Indexed by degree 0 to 90, with 1024 at 90; sinFromDegrees and cosFromDegrees fold the other
	 * quadrants onto it.
	 */
	public static final int[] sinTable = { 0, 17, 35, 53, 71, 89, 107, 124,
			142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
			366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557,
			572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736,
			748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
			886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973,
			979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018,
			1020, 1021, 1022, 1023, 1023, 1024 };

	public static int randomRange(int min, int max) {
		// Inclusive at both ends: randomRange(3, 5) reduces a non-negative random value modulo 3
		// and yields 3, 4 or 5.
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	private static short unsignedByte(byte value) {
		return (short) (value & 0xFF);
	}

	public static int bytePairToInt(byte high, byte low) {
		// Gives a big-endian signed 16-bit value, since the short cast sign-extends the high byte:
		// (0x12, 0x34) gives 0x1234, but (0xFF, 0x01) gives -256 | 1 = -255.
		return (short) (unsignedByte(high) << 8) | unsignedByte(low);
	}

	/**
	 * Loads an image from a ".p" resource by rebuilding the PNG headers
	 * around the stored data; falls back to the ".png" resource.
	 */
	public static Image loadImage(String path) {
		byte[] sizeHeader = new byte[4];
		try {
			dataStream = new DataInputStream(path
					.getClass().getResourceAsStream(
							new StringBuffer().append(path).append(".p")
									.toString()));
			dataStream.readFully(sizeHeader);
			// The resource starts with a four-byte big-endian length, followed by width and height
			// as signed shorts and the palette entry count as an unsigned byte.
			int dataLength = readInt(sizeHeader, 0);
			int width = dataStream.readShort();
			int height = dataStream.readShort();
			int paletteSize = dataStream.readByte() & 0xFF;
			// The buffer is the stored length plus 48; data goes in from offset 41 and stops 12
			// bytes before the end, leaving room for IEND. Example: stored 1000 gives 1048 bytes,
			// 995 of them read into offsets 41 to 1035, and IEND at 1036 to 1047.
			dataLength += 48;
			byte[] pngData = new byte[dataLength];
			dataStream.readFully(pngData, 41, dataLength - 41 - 12);
			// Fills exactly the header and trailer ranges that readFully left empty.
			writePngChunks(pngData, dataLength, width, height, paletteSize);
			Image image = Image.createImage(pngData, 0, dataLength);
			// The stream is closed and cleared only on this success path.
			dataStream.close();
			dataStream = null;
			return image;
		} catch (Exception e) {
			// Any failure above, a missing ".p" resource included, falls back to the ".png"
			// resource; an IOException there yields null.
			try {
				return Image.createImage(new StringBuffer().append(path)
						.append(".png").toString());
			} catch (IOException e1) {
				return null;
			}
		}
	}

	// Writes the PNG signature, the IHDR chunk, the PLTE chunk header and the IEND chunk.
	private static void writePngChunks(byte[] png, int length,
			int width, int height, int paletteSize) throws IOException {
		byte[] tempBuffer;

			// Offsets follow the PNG layout: 8-byte signature at 0, IHDR length 13 at 8, type at
			// 12, width and height at 16 and 20.
			GraphicsUtil.writeInt(png, 0, pngSignature);
			GraphicsUtil.writeInt(png, 4, pngSignatureTail);
			GraphicsUtil.writeInt(png, 8, 13);
			GraphicsUtil.writeInt(png, 12, ihdrType);
			GraphicsUtil.writeInt(png, 16, width);
			GraphicsUtil.writeInt(png, 20, height);
			// Bit depth at 24 and the four remaining IHDR bytes at 25 to 28 match createIhdrChunk
			// byte for byte, so the CRC stored at 29 fits.
			png[24] = 8;
			GraphicsUtil.writeInt(png, 25, 50331648);
			// A PNG chunk CRC covers type and data but not the length, which is why the 17-byte
			// copy starts with the type.
			tempBuffer = createIhdrChunk(width, height);
			GraphicsUtil.writeInt(png, 29, (int) crc32(tempBuffer,
					tempBuffer.length));
			// Only the PLTE length (three bytes per entry) and type are written here, at 33 and
			// 37; the palette bytes themselves come from the stored data starting at 41.
			GraphicsUtil.writeInt(png, 33, paletteSize * 3);
			GraphicsUtil.writeInt(png, 37, 1347179589);
			// The last 12 bytes form IEND: zero length, type and a fixed CRC.
			GraphicsUtil.writeInt(png, length - 12, 0);
			GraphicsUtil.writeInt(png, length - 8, 1229278788);
			GraphicsUtil.writeInt(png, length - 4, -1371381630);
	}

	/**
	 * Mirrors PNG bytes 12 to 28: type, width, height and the five one-byte IHDR fields. writeInt
	 * only stores into the array, so the catch is never reached.
	 */
	private static byte[] createIhdrChunk(int width, int height) {
		byte[] chunk = new byte[17];
			try {
				GraphicsUtil.writeInt(chunk, 0, ihdrType);
				GraphicsUtil.writeInt(chunk, 4, width);
				GraphicsUtil.writeInt(chunk, 8, height);
				chunk[12] = 8;
				GraphicsUtil.writeInt(chunk, 13, 50331648);
			}catch(IOException e) {
				
			}
		return chunk;
	}

	private static int readInt(byte[] data, int offset) {
		// Each shifted byte is masked, so a negative byte's sign extension cannot spill into
		// higher bytes; {0, 0, 1, 0xF4} gives 500.
		return (data[(offset + 0)] << 24 & 0xFF000000
				| data[(offset + 1)] << 16 & 0xFF0000
				| data[(offset + 2)] << 8 & 0xFF00
				| data[(offset + 3)] << 0 & 0xFF);
	}

	private static void writeInt(byte[] data, int offset,
			int value) throws IOException {
		// The unsigned shift plus mask stores the most significant byte first, the inverse of
		// readInt.
		data[offset] = (byte) (value >>> 24 & 0xFF);
		data[(offset + 1)] = (byte) (value >>> 16 & 0xFF);
		data[(offset + 2)] = (byte) (value >>> 8 & 0xFF);
		data[(offset + 3)] = (byte) (value >>> 0 & 0xFF);
	}

	private static long crc32(byte[] data, int length) {
		// Each table entry runs eight shift-and-XOR rounds on its own index.
		if (crcTableReady == 0) {
			for (int j = 0; j < 256; j++) {
				long l = j;
				for (int k = 0; k < 8; k++)
					l = ((int) (l & 1L) == 0) ? l >> 1 : 3988292384L
							^ l >> 1;
				crcTable[j] = l;
			}
			crcTableReady = 1;
		}
		long l = 4294967295L;
		// Starts from all ones, folds in one byte per step through the table and inverts at the
		// end, the CRC-32 framing PNG uses; & 0xFF keeps the index in 0 to 255 although data[i] is
		// signed.
		for (int i = 0; i < length; i++)
			l = crcTable[((int) ((l ^ data[i]) & 0xFF))]
					^ l >> 8;
		return l ^ 0xFFFFFFFFL;
	}

	public static int compareInts(int a, int b) {
		if (a < b) {
			return -1;
		}
		if (a > b) {
			return 1;
		}
		return 0;
	}

	public static int computeStride(int base, int level) {
		// Example: base 5 at level 3 gives 5 × 12 = 60.
		return base * (9 + level);
	}

	// Approximate angle in degrees of the vector (x, y), searched in steps of 4 in the tangent table.
	public static final int angleFromVectorWide(int x, int y) {
		int i = Math.abs(x);
		int j = Math.abs(y);
		int k;
		// Equal magnitudes, the zero vector included, skip the division and give 45, so (0, 0)
		// returns 45 and (-10, 10) returns 180 - 45 = 135.
		if (i < j) {
			// Dividing the smaller magnitude by the larger keeps the ratio below 1024; when x is
			// the smaller one, the angle found is mirrored as 90 minus it.
			k = (i << 10) / j;
			// Picks the highest block start (36, 24, 12 or 0) whose entry is at most the ratio;
			// the inner search then begins there in steps of 4.
			for (byte index = 3; index >= 0; index--) {
				if (k < atanTable[index * 12])
					continue;
				for (int l = index * 12; l < 46; l += 4) {
					// Takes the first stepped index whose entry exceeds the ratio: (10, 0) gives
					// ratio 0, atanTable[0] is not greater, atanTable[4] = 71 is, so the result is
					// 4.
					if (k < atanTable[l]) {
						k = 90 - l;
						break;
					}
					// The stepping ends at 44, whose entry 988 can be at or below a ratio up to
					// 1023; on that last step the angle becomes 45.
					k = l > 41 ? 45 : k;
				}
				break;
			}
		} else if (i > j) {
			k = (j << 10) / i;
			for (byte index = 3; index >= 0; index--) {
				if (k < atanTable[index * 12])
					continue;
				for (int l = index * 12; l < 46; l += 4) {
					if (k < atanTable[l]) {
						k = l;
						break;
					}
					k = l > 41 ? 45 : k;
				}
				break;
			}
		} else {
			k = 45;
		}
		// Maps the first-quadrant angle to 0 to 360: (x ≥ 0, y < 0) gives 360 - k, (x < 0, y ≥ 0)
		// gives 180 - k, and both negative give 180 + k, so (-10, -10) gives 225.
		if (x >= 0) {
			if (y < 0) {
				k = 360 - k;
			}
		} else if (y >= 0) {
			k = 180 - k;
		} else {
			k += 180;
		}
		return k;
	}

	// Approximate angle in degrees of the vector (x, y), searched degree by degree in the tangent table.
	public static final int angleFromVectorNarrow(int x, int y) {
		int i = Math.abs(x);
		int j = Math.abs(y);
		int k;
		if (i < j) {
			k = (i << 10) / j;
			// Same search with blocks of 6 and single steps; the ratio is always below 1024 here,
			// so atanTable[45] = 1024 exceeds it and no fallback is needed.
			for (byte index = 6; index >= 0; index--) {
				if (k < atanTable[index * 6])
					continue;
				for (int l = index * 6; l < 46; l++) {
					if (k < atanTable[l]) {
						k = 90 - l;
						break;
					}
				}
				break;
			}
		} else if (i > j) {
			k = (j << 10) / i;
			for (byte index = 6; index >= 0; index--) {
				if (k < atanTable[index * 6])
					continue;
				for (int l = index * 6; l < 46; l++) {
					if (k < atanTable[l]) {
						k = l;
						break;
					}
				}
				break;
			}
		} else {
			k = 45;
		}
		if (x >= 0) {
			if (y < 0) {
				k = 360 - k;
			}
		} else if (y >= 0) {
			k = 180 - k;
		} else {
			k += 180;
		}
		return k;
	}

	public static final int cosFromDegrees(int i) {
		// Expects 0 to 360, since other inputs index outside the table; 120 gives -sinTable[30] =
		// -511, about -0.5 × 1024.
		if (i <= 90) {
			return sinTable[(90 - i)];
		}
		if (i <= 180) {
			return -sinTable[(i - 90)];
		}
		if (i <= 270) {
			return -sinTable[(270 - i)];
		}
		return sinTable[(i - 270)];
	}
	
	public static final int sinFromDegrees(int i) {
        // Same folding as cosFromDegrees: 200 gives -sinTable[20] = -350.
        if(i <= 90)
            return sinTable[i];
        if(i <= 180)
            return sinTable[180 - i];
        if(i <= 270)
            return -sinTable[i - 180];
        else
            return -sinTable[360 - i];
    }

	public static boolean[] readBooleanArray(DataInputStream stream, boolean[] template) throws IOException
	{
		// A signed short count precedes one readBoolean per entry, the layout writeBooleanArray
		// produces.
		boolean[] values = new boolean[stream.readShort()];
		for (int j = 0; j < values.length; j++) {
			values[j] = stream.readBoolean();
		}
		return values;
	}

	public static byte[] readByteArray(DataInputStream stream,
			byte[] template) throws IOException {
		byte[] bytes = new byte[stream.readShort()];
		stream.readFully(bytes);
		return bytes;
	}

	public static byte[][] readByteMatrix(DataInputStream stream,
			byte[][] template) throws IOException {
		// The outer count is a short, and each row carries an unsigned-byte length, so a row holds
		// at most 255 entries.
		byte[][] rows = new byte[stream.readShort()][];
		for (int j = 0; j < rows.length; j++) {
			rows[j] = new byte[stream.readUnsignedByte()];
			stream.readFully(rows[j]);
		}
		return rows;
	}

	public static byte[][][] readByteCube(DataInputStream stream,
			byte[][][] template) throws IOException {
		byte[][][] cube = new byte[stream.readShort()][][];
		for (int j = 0; j < cube.length; j++) {
			cube[j] = new byte[stream.readUnsignedByte()][];
			for (int k = 0; k < cube[j].length; k++) {
				cube[j][k] = new byte[stream
						.readUnsignedByte()];
				stream.readFully(cube[j][k]);
			}
		}
		return cube;
	}

	public static String[] readStringArray(DataInputStream stream,
			String[] template) throws IOException {
		// Each string carries its own 2-byte length inside readUTF.
		String[] strings = new String[stream.readShort()];
		for (int j = 0; j < strings.length; j++) {
			strings[j] = stream.readUTF();
		}
		return strings;
	}

	public static short[][] readShortMatrix(DataInputStream stream,
			short[][] template) throws IOException {
		// Rows are an unsigned-byte length followed by big-endian shorts, as writeShortMatrix
		// writes them.
		short[][] rows = new short[stream.readShort()][];
		for (int j = 0; j < rows.length; j++) {
			rows[j] = new short[stream.readUnsignedByte()];
			for (int k = 0; k < rows[j].length; k = (short) (k + 1)) {
				rows[j][k] = stream.readShort();
			}
		}
		return rows;
	}

	public static short[][][] readShortCube(DataInputStream stream,
			short[][][] template) throws IOException {
		short[][][] cube = new short[stream.readShort()][][];
		for (int j = 0; j < cube.length; j++) {
			cube[j] = new short[stream.readUnsignedByte()][];
			for (int k = 0; k < cube[j].length; k = (short) (k + 1)) {
				cube[j][k] = new short[stream
						.readUnsignedByte()];
				for (int m = 0; m < cube[j][k].length; m = (short) (m + 1)) {
					cube[j][k][m] = stream.readShort();
				}
			}
		}
		return cube;
	}

	public static void writeBooleanArray(DataOutputStream stream, boolean[] values) throws IOException
	{
		stream.writeShort(values.length);
		for (int j = 0; j < values.length; j = (short) (j + 1)) {
			stream.writeBoolean(values[j]);
		}
	}

	public static void writeByteArray(DataOutputStream stream, byte[] bytes) throws IOException
	{
		stream.writeShort(bytes.length);
		stream.write(bytes);
	}

	public static void writeShortMatrix(DataOutputStream stream,
			short[][] rows) throws IOException {
		stream.writeShort(rows.length);
		for (int j = 0; j < rows.length; j = (short) (j + 1)) {
			// writeByte keeps only the low 8 bits, so a row longer than 255 entries is read back
			// with a wrong length.
			stream.writeByte(rows[j].length);
			for (int k = 0; k < rows[j].length; k = (short) (k + 1)) {
				stream.writeShort(rows[j][k]);
			}
		}
	}

	public static void writeShortCube(DataOutputStream stream,
			short[][][] cube) throws IOException {
		stream.writeShort(cube.length);
		for (int j = 0; j < cube.length; j = (short) (j + 1)) {
			// The same per-level byte lengths that readShortCube reads back.
			stream.writeByte(cube[j].length);
			for (int k = 0; k < cube[j].length; k = (short) (k + 1)) {
				stream.writeByte(cube[j][k].length);
				for (int m = 0; m < cube[j][k].length; m = (short) (m + 1)) {
					stream.writeShort(cube[j][k][m]);
				}
			}
		}
	}

	public static int[] decodeUnsignedPair(byte[] data) {
		int[] pair = new int[2];
		// Short entries take bytes 2 and 3 as unsigned values. Otherwise (1 + j << 1) means (1 +
		// j) << 1, since + binds tighter, so bytes 2, 3 and 4, 5 form high × 255 + low; 1, 10, 0,
		// 200 gives 265 and 200.
		if (data.length == 4) {
			pair[0] = (data[2] & 0xFF);
			pair[1] = (data[3] & 0xFF);
		} else {
			for (int j = 0; j < pair.length; j++) {
				pair[j] = ((data[(1 + j << 1)] & 0xFF) * 255 + (data[(1 + j << 1 | 0x1)] & 0xFF));
			}
		}
		return pair;
	}

	public static int[] decodeSignedPair(byte[] data) {
		int[] pair = new int[2];
		if (data.length == 4) {
			pair[0] = data[2];
			pair[1] = data[3];
		} else {
			// Signed bytes with a 127 multiplier: bytes 2 to 5 = 2, 5, -1, -3 give 259 and -130.
			pair[0] = (data[2] * 127 + data[3]);
			pair[1] = (data[4] * 127 + data[5]);
		}
		return pair;
	}
}
