/*
 * Holds a frame-sequence animation parsed from a ".a" resource plus its image: cells (rectangles
 * in the image), frames (lists of placed cells) and sequences (frame indices, one per tick). load
 * builds the arrays in order and uses the static flagTable and two cursors only while parsing.
 * Afterwards those cursors are reset and the table is dropped. Drawing resolves sequence, then
 * frame, then cell, and passes each part to DrawUtil with its flip or rotation code. advanceFrame,
 * called through update, moves frameIndex within the current sequence.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧序列动画
 *
 */
public final class FrameAnimation extends Sprite {
	/**
	 * Scan positions into flagTable[0] and flagTable[1] during one load. Both must be 0 when a
	 * load starts, which load restores on success and failure.
	 */
	private static int firstCursor;
	private static int secondCursor;

	private int cellIndex;
	private int drawX2;
	private int drawY2;
	private byte flipMode;
	private int frameIndex2;

	public short[][] sequences2;
	public byte[][] cells;
	public byte[][][] frames;
	/**
	 * flagTable[0] lists cell numbers that take 6 bytes. flagTable[1] lists (frame, part) byte
	 * pairs that take 6 bytes. Entries not listed take 4.
	 */
	public static byte[][] flagTable = new byte[2][];
	/** For a portrait sheet: the side it stands on (0 left, 1 right) and its /f/ number. */
	public byte align;
	public short sheetId;

	static {
		firstCursor = 0;
		secondCursor = 0;
	}

	private FrameAnimation(Image image, byte[][] cells, byte[][][] frames, short[][] sequences2) {
		super(image);
		this.cells = cells;
		this.frames = frames;
		this.sequences2 = sequences2;
		this.kind = 9;
	}

	public final void readData(byte[] record) {
	}

	public final void updateState() {
	}

	/**
	 * Only the hidden flag is checked; the position is not compared with the screen.
	 */
	public final boolean isOnScreen() {
		if (hidden) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The search runs from the cursor to count and compares entries as unsigned bytes. A hit moves
	 * the cursor on by one place, not to the hit, so entries passed over stay in later searches.
	 */
	private static boolean consumeFlag(int group, int count, int[] key) {
		boolean found = false;
		int idx;
		if (group == 0) {
			for (idx = firstCursor; idx < count; idx++) {
				if ((flagTable[0][idx] & 255) == key[0]) {
					found = true;
					++firstCursor;
					break;
				}
			}
		} else {
			for (idx = secondCursor; idx < count; idx++) {
				if (((flagTable[1][idx << 1]) & 255) == key[0] && ((flagTable[1][(idx << 1) + 1]) & 255) == key[1]) {
					found = true;
					++secondCursor;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * 从文件中加载动画与它相关的资源, 并构造一个FrameAnimation实例.
	 */
	public static FrameAnimation load(String name) {
		FrameAnimation result = null;
		DataInputStream stream = null;
		try {
			// Stream layout: two shorts for the table lengths, then both tables, then a byte cell
			// count and the cells, then a byte frame count, with each frame holding a byte part
			// count and its parts, then a byte sequence count and the sequences.
			stream = new DataInputStream(Flags.getInstance().getClass().getResourceAsStream(new StringBuffer().append(name).append(".a").toString()));
			short firstLen = stream.readShort();
			short secondLen = stream.readShort();
			if (flagTable == null) {
				flagTable = new byte[2][];
			}

			flagTable[0] = new byte[firstLen];
			// The second table holds two bytes per entry, so its short length counts pairs.
			flagTable[1] = new byte[secondLen << 1];

			int table;
			for (table = 0; table < 2; table++) {
				stream.readFully(flagTable[table]);
			}

			byte[][] cells = new byte[stream.readUnsignedByte()][];
			int cell;
			for (cell = 0; cell < cells.length; cell++) {
				if (consumeFlag(0, firstLen, new int[]{cell})) {
					cells[cell] = new byte[6];
				} else {
					cells[cell] = new byte[4];
				}

				stream.readFully(cells[cell]);
			}

			byte[][][] frames = new byte[stream.readUnsignedByte()][][];
			for (int frame = 0; frame < frames.length; frame++) {
				int numParts = stream.readUnsignedByte();
				frames[frame] = new byte[numParts][];
				for (int part = 0; part < numParts; part++) {
					if (consumeFlag(1, secondLen, new int[]{frame, part})) {
						frames[frame][part] = new byte[6];
					} else {
						frames[frame][part] = new byte[4];
					}

					stream.readFully(frames[frame][part]);
				}
			}

			short[][] sequences = new short[stream.readUnsignedByte()][];
			for (int seq = 0; seq < sequences.length; seq++) {
				int seqLen;
				short[] seqData = new short[seqLen = stream.readUnsignedByte()];
				int total = 0;
				for (int idx = 0; idx < seqLen; idx++) {
					// Counts and frame indices are unsigned, 0..255.
					seqData[idx] = (short) stream.readUnsignedByte();
					// The first half of a sequence record gives repeat counts and the second half
					// gives frame indices. Only the counts are summed to size the expanded array.
					if (idx < seqLen >> 1) {
						total += seqData[idx];
					}
				}

				sequences[seq] = new short[total];
				int outIdx = 0;
				// Expands runs: record [2, 1, 5, 7] gives frame 5 twice, then frame 7 once, as [5,
				// 5, 7]. With an odd length the last byte is left out.
				for (int pair = 0; pair < seqLen >> 1; pair++) {
					for (int rep = 0; rep < seqData[pair]; rep++) {
						sequences[seq][outIdx++] = seqData[(seqLen >> 1) + pair];
					}
				}
			}

			//重置消费指针
			firstCursor = 0;
			secondCursor = 0;

			//释放解析用的临时数据
			flagTable = null;
			// flagTable is left null here and is built again at the start of the next load.
			stream.close();

			// The image is looked up by the same name that the data came from.
			Image image = GraphicsUtil.loadImage(name); //加载动画纹理

			result = new FrameAnimation(image, cells, frames, sequences);
		} catch (Exception ignored) {
			// A failed parse must not leave the cursors mid-file for the next load, nor the
			// stream open.
			firstCursor = 0;
			secondCursor = 0;
			try {
				stream.close();
			} catch (Exception e) {
			}
		}

		// Returns null when reading or image loading throws.
		return result;
	}

	public final void paint(Graphics graphics) {
		if (!hidden) {
			// sequences2 stores frame numbers per tick, so repeated entries hold a frame on screen
			// for several ticks.
			frameIndex2 = sequences2[sequence][frameIndex];
			for (int part = 0; part < frames[frameIndex2].length; part++) {
				drawX2 = posX + GraphicsUtil.decodeSignedPair(frames[frameIndex2][part])[0];
				drawY2 = posY + GraphicsUtil.decodeSignedPair(frames[frameIndex2][part])[1];
				// Part byte 0 picks the cell and byte 1 is the DrawUtil transform code. Cell byte
				// 0 is used as the height and byte 1 as the width.
				flipMode = frames[frameIndex2][part][1];
				cellIndex = (frames[frameIndex2][part][0]) & 255;
				int[] size = new int[]{GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[0], GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[1]};
				// These shifts make the offset mark the same corner after a flip. For codes 1..3,
				// a horizontal mirror (bit 0) moves the cell left by its width, and a vertical
				// flip (bit 1) moves it up by its height. For codes 4..7 the swapped sizes are
				// used instead.
				if (flipMode > 3) {
					drawX2 -= cells[cellIndex][0] & 255;
					if ((flipMode & 2) != 0) {
						drawX2 += cells[cellIndex][0] & 255;
					}

					if ((flipMode & 1) != 0) {
						drawY2 -= cells[cellIndex][1] & 255;
					}
				} else {
					if ((flipMode & 1) != 0) {
						drawX2 -= cells[cellIndex][1] & 255;
					}
					if ((flipMode & 2) != 0) {
						drawY2 -= cells[cellIndex][0] & 255;
					}
				}
				// paint goes through drawRotatedRegion, which applies only the stored DrawUtil
				// clip. drawFrame and paintPart go through drawClippedRegion, which also limits
				// drawing to the screen.
				DrawUtil.drawRotatedRegion(graphics, image, size[0], size[1], (cells[cellIndex][1]) & 255, (cells[cellIndex][0]) & 255, flipMode, drawX2, drawY2);
			}
		}
	}

	public final int getSequenceLength(int sequence) {
		return sequences2[sequence].length;
	}

	/** Shows a portrait's emotion: its sequence. */
	public final void setFrame(byte emotion) {
		setSequenceIfDifferent(emotion);
	}

	public final void update() {
		advanceFrame();
	}

	/**
	 * 获取索引广义帧(状态)对应的序列长度(广义帧数)
	 */
	public final int getFrameCount(int sequence) {
		return sequences2[sequence].length;
	}

	/**
	 * 播放广义帧动画. frameTick将在每次调用时递增. 当frameTick达到每帧延时后, 播放下一帧.
	 */
	public final void advanceFrame() {
		frameTick++;
		// After a switch to a shorter sequence, frameIndex can lie past the end. Forcing the delay
		// makes nextFrame run on this tick and wrap the index to 0.
		if (frameIndex >= sequences2[sequence].length) {
			frameTick = frameDelay;
		}

		if (frameTick >= frameDelay) {
			frameTick = 0;
			nextFrame();
		}
	}

	/**
	 * 若当前帧为当前广义帧序列中的最后一帧, 则返回{@code true}, 否则返回{@code false}.
	 */
	public final boolean isLastFrame() {
		// This is also true when frameIndex already lies past the end.
		if (frameIndex >= sequences2[sequence].length - 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将广义帧序列推进到下一帧.
	 */
	public final void nextFrame() {
		// Wraps to 0 after the last entry. With length 3, index 2 becomes 0.
		frameIndex = ++frameIndex >= sequences2[sequence].length ? 0 : frameIndex;
	}

	/**
	 * 释放动画资源.
	 */
	public final void release() {
		// After this no draw, frame or length method can be used, because they all dereference
		// these arrays.
		cells = null;
		frames = null;
		sequences2 = null;
		image = null;
	}

	/**
	 * 渲染动画元素.
	 */
	public final void drawCell(Graphics graphics, int cell, int x, int y, int flip) {
		// The drawn rectangle is width cell[1] by height cell[0], taken from position (cell[2],
		// cell[3]) in the image.
		DrawUtil.drawClippedRegion(graphics, image, cells[cell][2] & 255, cells[cell][3] & 255, cells[cell][1] & 255, cells[cell][0] & 255, flip, x, y);
	}

	/**
	 * 渲染广义帧.
	 */
	public final void drawFrame(Graphics graphics, int frame, int x, int y) {
		for (int part = 0; part < frames[frame].length; part++) {
			drawX2 = x + GraphicsUtil.decodeSignedPair(frames[frame][part])[0];
			drawY2 = y + GraphicsUtil.decodeSignedPair(frames[frame][part])[1];
			flipMode = frames[frame][part][1];
			cellIndex = frames[frame][part][0] & 255;
			int[] size = new int[]{GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[0], GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[1]};
			if (flipMode > 3) {
				drawX2 -= cells[cellIndex][0] & 255;
				if ((flipMode & 2) != 0) {
					drawX2 += cells[cellIndex][0] & 255;
				}

				if ((flipMode & 1) != 0) {
					drawY2 -= cells[cellIndex][1] & 255;
				}
			} else {
				if ((flipMode & 1) != 0) {
					drawX2 -= cells[cellIndex][1] & 255;
				}
				if ((flipMode & 2) != 0) {
					drawY2 -= cells[cellIndex][0] & 255;
				}
			}

			DrawUtil.drawClippedRegion(graphics, image, size[0], size[1], cells[cellIndex][1] & 255, cells[cellIndex][0] & 255, flipMode, drawX2, drawY2);
		}
	}

	/**
	 * 渲染指定动画与序列指定帧的一部分, 并使用偏移坐标(x, y)减去全局相机坐标作为偏差校正.
	 */
	public final void paintPart(Graphics graphics, int sequence, int seqIndex, int x, int y) {
		frameIndex2 = sequences2[sequence][seqIndex] & 255;
		for (int part = 0; part < frames[frameIndex2].length; part++) {
			// Offsets are added to a world position and the camera is subtracted, so (x, y) is
			// given in world coordinates.
			drawX2 = x + GraphicsUtil.decodeSignedPair(frames[frameIndex2][part])[0] - GameWorld.cameraX;
			drawY2 = y + GraphicsUtil.decodeSignedPair(frames[frameIndex2][part])[1] - GameWorld.cameraY;
			flipMode = frames[frameIndex2][part][1];
			cellIndex = frames[frameIndex2][part][0] & 255;
			int[] size = new int[]{GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[0], GraphicsUtil.decodeUnsignedPair(cells[cellIndex])[1]};
			if (flipMode > 3) {
				drawX2 -= cells[cellIndex][0] & 255;
				if ((flipMode & 2) != 0) {
					drawX2 += cells[cellIndex][0] & 255;
				}

				if ((flipMode & 1) != 0) {
					drawY2 -= cells[cellIndex][1] & 255;
				}
			} else {
				if ((flipMode & 1) != 0) {
					drawX2 -= cells[cellIndex][1] & 255;
				}
				if ((flipMode & 2) != 0) {
					drawY2 -= cells[cellIndex][0] & 255;
				}
			}

			DrawUtil.drawClippedRegion(graphics, image, size[0], size[1], (cells[cellIndex][1]) & 255, (cells[cellIndex][0]) & 255, flipMode, drawX2, drawY2);
		}
	}
}
