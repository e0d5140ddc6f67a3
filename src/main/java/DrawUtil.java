/*
 * Provides static MIDP drawing helpers for whole images, rotated or mirrored image regions, digits
 * cut from strips in GameData.numberImages, bitmap font glyphs, outlined text and health bars. Two
 * independent clip settings are shared state. setClipEnabled and setClipRect feed the image-region
 * methods. setClipBounds feeds drawNumber and the per-pixel glyph test. Most methods end by
 * resetting the Graphics clip, either to the 240x320 screen or to a 30000x30000 rectangle. Callers
 * therefore must not rely on a clip they set before the call. The glyph bitmap data is read once
 * from /j/font.u when the class initialises.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具类.
 */
public final class DrawUtil {

	/**
	 * Together with clipX..clipH, this holds an optional clip rectangle that only
	 * drawRotatedRegion and drawClippedRegion apply, and only while the flag is true.
	 */
	private static boolean clipEnabled;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;

	//数字图形区域尺寸索引表. 用于根据索引获取指定数字的宽高与不带任何空位的宽
	private static final byte[][] sizeTable;
	/**
	 * Scratch copy of the value in drawNumber; dividing it by 10 until it reaches 0 counts the
	 * digits without touching the value that is drawn.
	 */
	private static int number;

	/**
	 * Glyph bitmaps, 18 bytes per glyph index, filled by loadFont; fontPos is the read cursor that
	 * drawGlyph moves through one glyph.
	 */
	private static byte[] fontData;
	private static int fontPos;

	//辅助变量; 临时坐标x,y
	private static int pixX;
	private static int pixY;

	//裁切矩形的上下左右边界
	private static int areaTop;
	private static int areaBottom;
	private static int areaLeft;
	private static int areaRight;

	//字形调色板: 每套11种颜色, 依次对应字形的每一行
	private static final int[][] palette;

	static {
		clipEnabled = false;

		// Each row index is also the index into GameData.numberImages, where digit cells sit side
		// by side, each one full width wide.
		sizeTable = new byte[][]{
				//{全宽, 全高, 单个数字间隔}
				{18, 22, 18}, {6, 8, 7}, {6, 7, 5},
				{12, 17, 12}, {9, 12, 9}, {5, 7, 4},
				{24, 31, 20}
		};

		// drawGlyph picks a row with its colorIndex (0..4) and then uses entry r as the colour of
		// glyph row r.
		palette = new int[][]{
				/* 第一套 */
				{16710624, 16710624, 16510922, 16112550, 16112550,
						15577193, 15577193, 15577193, 14909011, 14241873, 14241873},

				/* 第二套 */
				{11009530, 11009530, 11009530, 5961978, 3142650,
						253943, 253943, 253943, 46320, 298474, 298474},

				/* 第三套 */
				{16727454, 16727454, 16727454, 16588409, 16588409,
						16725760, 16725760, 16725760, 16725760, 16725760, 16725760},

				/* 第四套 */
				{0, 0, 0, 0, 0,
						0, 0, 0, 0, 0, 0},

				/* 第五套 */
				{16711680, 16711680, 16711680, 16711680, 16711680,
						16711680, 16711680, 16711680, 16711680, 16711680, 16711680}
		};

		// The font is loaded here, so it is read only once, before any glyph can be drawn.
		loadFont();
	}

	/**
	 * 渲染整张图像. 支持镜像翻转。
	 */
	private static void drawWholeImage(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
		// Transform 0 takes the plain drawImage path; any other code is drawn through drawRegion
		// over the full image size.
		if (transform == 0) {
			graphics.drawImage(image, x, y, anchor);
		} else {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapRotation(transform), x, y, anchor);
		}
	}

	/**
	 * Limits drawing to the 240x320 screen for this one image, then widens the clip to 30000x30000
	 * again.
	 */
	public static void drawImageInScreen(Graphics graphics, Image image, int rotation, int x, int y, int anchor) {
		graphics.setClip(0, 0, 240, 320);
		drawWholeImage(graphics, image, rotation, x, y, anchor);
		graphics.setClip(0, 0, 30000, 30000);
	}

	/**
	 * 将自定义的变换代码映射为drawRegion所用的变换值.
	 */
	private static final int mapRotation(int rotation) {
		// Codes 1..3 keep width and height, while codes 4..7 turn the region by 90 or 270 degrees
		// and so swap them. Any other code, including 0, draws unchanged.
		switch (rotation) {
			case 1:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
				break;
			case 2:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
				break;
			case 4:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
				break;
			case 5:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
				break;
			case 6:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
				break;
			case 7:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
				break;
			default:
				rotation = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		}

		return rotation;
	}

	/**
	 * 根据镜像旋转绘制图像的一块区域, 可使用已设置的裁切矩形.
	 */
	public static void drawRotatedRegion(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int rotation, int dstX, int dstY) {
		if ((srcW <= 0) || (srcH <= 0)) {
			return;
		}
		// setClip replaces whatever clip the Graphics had, so the stored rectangle is not limited
		// to the screen here.
		if (clipEnabled) {
			graphics.setClip(clipX, clipY, clipW, clipH);
		}

		// With no transform, the clip is cut to the destination rectangle. The whole image is then
		// drawn shifted by (srcX, srcY), so only the source region shows, without using
		// drawRegion.
		if (rotation == 0) {
			graphics.clipRect(dstX, dstY, srcW, srcH);
			graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
		} else {
			graphics.drawRegion(image, srcX, srcY, srcW, srcH, mapRotation(rotation), dstX, dstY, 0);
		}

		graphics.setClip(0, 0, 30000, 30000);
	}

	public static void setClipEnabled(boolean enabled) {
		clipEnabled = enabled;
	}

	public static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * 根据镜像旋转绘制图像的一块区域, 并裁切到屏幕与目标区域内.
	 */
	public static void drawClippedRegion(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int rotation, int dstX, int dstY) {
		if ((srcW <= 0) || (srcH <= 0)) {
			return;
		}

		// Starts from the screen and narrows with clipRect. The stored rectangle and the
		// destination can only shrink the area that is drawn.
		graphics.setClip(0, 0, 240, 320);
		if (clipEnabled) {
			graphics.clipRect(clipX, clipY, clipW, clipH);
		}

		if (rotation == 0) {
			graphics.clipRect(dstX, dstY, srcW, srcH);
			graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
		} else {
			// For codes 4..7 the drawn area is srcH wide and srcW tall. For example, a 10x20
			// source region with code 4 is clipped to a 20-wide, 10-tall box.
			if (rotation < 4) {
				graphics.clipRect(dstX, dstY, srcW, srcH);
			} else {
				graphics.clipRect(dstX, dstY, srcH, srcW);
			}
			graphics.drawRegion(image, srcX, srcY, srcW, srcH, mapRotation(rotation), dstX, dstY, 0);
		}

		graphics.setClip(0, 0, 30000, 30000);
	}

	/**
	 * 绘制GameData.numberImages表中以索引选取的数字素材. 使用TL做为锚点.
	 */
	public static void drawAligned(Graphics graphics, int frame, int x, int y, int index, int align) {
		// The align values are sums of Graphics anchor bits: 3 is HCENTER|VCENTER, 6 is
		// LEFT|VCENTER, 10 is RIGHT|VCENTER, 17 is HCENTER|TOP, 24 is RIGHT|TOP, 33 is
		// HCENTER|BOTTOM, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM. Any other value leaves (x, y)
		// as the top-left corner.
		switch (align) {
			case 3:
				x -= sizeTable[index][2] >> 1;
				y -= sizeTable[index][1] >> 1;
				break;
			case 6:
				y -= sizeTable[index][1] >> 1;
				break;
			case 10:
				x -= sizeTable[index][2];
				y -= sizeTable[index][1] >> 1;
				break;
			case 17:
				x -= sizeTable[index][2] >> 1;
				break;
			case 24:
				x -= sizeTable[index][2];
				break;
			case 33:
				x -= sizeTable[index][2] >> 1;
				y -= sizeTable[index][1];
				break;
			case 36:
				y -= sizeTable[index][1];
				break;
			case 40:
				x -= sizeTable[index][2];
				y -= sizeTable[index][1];
		}
		// Clips to one cell, then shifts the strip left by (frame + 10) cells. With frame 0 and
		// index 0 (width 18) the strip is drawn at x - 180, so cell 10 shows and cells 0..9 are
		// left to drawNumber.
		graphics.setClip(x, y, sizeTable[index][0], sizeTable[index][1]);
		graphics.drawImage(GameData.numberImages[index], x - (frame + 10) * sizeTable[index][0], y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 绘制默认状态图标
	 */
	private static void drawDefaultIcon(Graphics graphics, int x, int y) {
		// Draws a fixed 40x22 region that starts at x 180 of strip 0, with its top-left 20 pixels
		// up and to the left of (x, y).
		drawClippedRegion(graphics, GameData.numberImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
	}

	/**
	 * 使用游戏数字素材, 渲染指定的数字. Align参数为锚点.
	 */
	public static void drawNumber(Graphics graphics, int value, int x, int y, int index, int align) {
		number = value;

		// Passes that count digits move x to the right edge of the number: a full spacing per
		// digit for left anchors, half a spacing for centred ones. Example: value 305 with index 4
		// and align 20 gives x += 27.
		switch (align) {
			case 0:
			case 20:
				do {
					x += sizeTable[index][2];
					number /= 10;
				} while (number != 0);
				break;
			case 3:
				do {
					x += sizeTable[index][2] >> 1;
					number /= 10;
				} while (number != 0);
				y -= sizeTable[index][1] >> 1;
				break;
			case 6:
				do {
					x += sizeTable[index][2];
					number /= 10;
				} while (number != 0);
				y -= sizeTable[index][1] >> 1;
				break;
			// Right-anchored cases and unlisted values such as 24 leave x unchanged, so the last
			// digit ends at x.
			case 10:
				y -= sizeTable[index][1] >> 1;
				break;
			case 17:
				do {
					x += sizeTable[index][2] >> 1;
					number /= 10;
				} while (number != 0);
				break;
			case 33:
				do {
					x += sizeTable[index][2] >> 1;
					number /= 10;
				} while (number != 0);
				y -= sizeTable[index][1];
				break;
			case 36:
				do {
					x += sizeTable[index][2];
					number /= 10;
				} while (number != 0);
				y -= sizeTable[index][1];
				break;
			case 40:
				y -= sizeTable[index][1];
				break;
		}

		int cx, cy, cw, ch;
		// Draws the digits from least to most significant, each one spacing further left. 305 from
		// the example above puts 5 at x+18, 0 at x+9 and 3 at x. Value 0 still draws one 0,
		// because the loop runs before it tests.
		do {
			x -= sizeTable[index][2];

			// When any bound set by setClipBounds is below 1, nothing is limited. Otherwise the
			// clip top is raised to areaTop and the height is cut to areaBottom - y. The
			// horizontal bounds are not applied here.
			if (areaTop < 1 || areaBottom < 1 || areaLeft < 1 || areaRight < 1) {
				cx = x;
				cy = y;
				cw = sizeTable[index][0];
				ch = sizeTable[index][1];
			} else {
				cx = x;
				cy = y > areaTop ? y : areaTop;
				cw = sizeTable[index][0];
				if (y + sizeTable[index][1] > areaBottom) {
					ch = areaBottom - y;
				} else {
					ch = sizeTable[index][1];
				}
			}
			graphics.setClip(cx, cy, cw, ch);
			// Shifting the strip left by digit * width makes cell n show digit n.
			graphics.drawImage(GameData.numberImages[index], x - value % 10 * sizeTable[index][0], y, 20);
		} while ((value /= 10) != 0);

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 填充颜色矩形
	 */
	public static void fillColorRect(Graphics graphics, int color, int x, int y, int w, int h) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * 根据类型绘制状态图标
	 */
	public static void drawStatusIcon(Graphics graphics, int type, int value, int x, int y) {
		switch (type) {
			case 3:
				switch (value) {
					case 0:
						drawDefaultIcon(graphics, x, y);
						break;
					default:
						graphics.setColor(0xFF);
						// Any value other than 0 draws this text at anchor 65 (HCENTER|BASELINE)
						// in colour 0x0000FF.
						graphics.drawString("其他状态", x, y, 65);
						break;
				}
				break;
			case 2:
				// Types 0, 1 and 2 draw the value bottom-centred at (x, y) with strips 3, 0 and 4.
				// Unlisted types draw nothing.
				drawNumber(graphics, value, x, y, 4, 33);
				break;
			case 0:
				drawNumber(graphics, value, x, y, 3, 33);
				break;
			case 1:
				drawNumber(graphics, value, x, y, 0, 33);
		}
	}

	/**
	 * 绘制带描边文字
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
		graphics.setFont(KeyState.font);
		// Draws the text at the eight one-pixel neighbour offsets in the outline colour, then once
		// at (x, y) in the main colour, so the text sits on a one-pixel border.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * 加载/j/font.u文件中的码点字体数据
	 */
	private static void loadFont() {
		if (fontData == null) {
			DataInputStream stream = new DataInputStream(SplashScreen.getInstance().getClass().getResourceAsStream("/j/font.u"));
			try {
				// The resource starts with a 4-byte big-endian length and is followed by that many
				// glyph bytes.
				fontData = new byte[stream.readInt()];
				stream.readFully(fontData);
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 设置矩形. 该矩形用为左上点与宽高, 并转换存储为上下左右边界分别取值.
	 */
	public static void setClipBounds(int left, int top, int width, int height) {
		// Stores edges rather than a size. For example, (10, 20, 100, 50) gives left 10, right
		// 110, top 20 and bottom 70.
		areaTop = top;
		areaBottom = top + height;
		areaLeft = left;
		areaRight = left + width;
	}

	/**
	 * 检查给定的坐标是否在矩形内
	 */
	private static boolean isInsideClip(int x, int y) {
		if (areaTop < 1 || areaBottom < 1 || areaLeft < 1 || areaRight < 1) {
			return true;
		}

		// The comparisons are strict, so pixels that lie on a stored edge are rejected.
		return x > areaLeft && x < areaRight && y > areaTop && y < areaBottom;
	}

	/**
	 * 渲染一个字符(码点), 大小为11x11. 偶数行(从0起)按8位+3位编码, 奇数行按4位+7位编码.
	 */
	public static void drawGlyph(Graphics graphics, int glyph, int colorIndex, int x, int y) {
		// Rows 0..10 read 17 of the 18 bytes. Each pair of rows (22 bits) takes 3 bytes, and row
		// 10 takes the last 2.
		fontPos = glyph * 18;  //每个字符占18个字节
		for (int row = 0; row < 11; row++) {  //每个字符的行数
			// Passing -1 keeps the colour already set on the Graphics for every row.
			if (colorIndex != -1) {
				graphics.setColor(palette[colorIndex][row]);
			}

			if ((row & 1) == 0) {
				//偶数行
				for (int col = 0; col < 8; col++) {
					// Bits are read from the most significant bit down, so bit 7 is column 0.
					if ((fontData[fontPos] & 1 << 7 - col) != 0) {
						pixX = x + col;
						pixY = y + row;
						if (isInsideClip(pixX, pixY)) {
							graphics.drawLine(pixX, pixY, pixX, pixY);
						}
					}
				}

				// Only one increment for even rows. The byte that held columns 8..10 of this row
				// also holds, in its low 4 bits, columns 0..3 of the next odd row.
				fontPos++;

				for (int col = 0; col < 3; col++) {
					if ((fontData[fontPos] & 1 << 7 - col) != 0) {
						pixX = x + col + 8;
						pixY = y + row;
						if (isInsideClip(pixX, pixY)) {
							graphics.drawLine(pixX, pixY, pixX, pixY);
						}
					}
				}
			} else {
				//奇数行
				for (int col = 0; col < 4; col++) {
					if ((fontData[fontPos] & 1 << 3 - col) != 0) {
						pixX = x + col;
						pixY = y + row;
						if (isInsideClip(pixX, pixY)) {
							graphics.drawLine(pixX, pixY, pixX, pixY);
						}
					}
				}

				fontPos++;

				// The top 7 bits of the next byte hold columns 4..10. After this the cursor moves
				// past that byte, ready for the next even row.
				for (int col = 0; col < 7; col++) {
					if ((fontData[fontPos] & 1 << 7 - col) != 0) {
						pixX = x + col + 4;
						pixY = y + row;
						if (isInsideClip(pixX, pixY)) {
							graphics.drawLine(pixX, pixY, pixX, pixY);
						}
					}
				}

				fontPos++;
			}
		}
	}

	/**
	 * 以指定的colorIndex横向依次绘制一串字符(码点), 按align对齐到指定位置
	 */
	public static void drawSpriteRow(Graphics graphics, short[] glyphs, int colorIndex, int x, int y, int align) {
		// Glyphs advance 12 pixels, so len*6 is half the row width and 6 or 12 is about half or
		// all of the glyph height. Align 2 falls through into case 1 and is centred on both axes.
		// Align 1 centres vertically only, and align 3 centres horizontally and rests on y. Other
		// values use top-left.
		switch (align) {
			case 2:
				x -= glyphs.length * 6;
			case 1:
				y -= 6;
				break;
			case 3:
				x -= glyphs.length * 6;
				y -= 12;
		}

		for (int idx = 0; idx < glyphs.length; idx++) {
			drawGlyph(graphics, glyphs[idx], colorIndex, x, y);
			x += 12;
		}
	}

	/**
	 * 绘制血条
	 */
	public static void drawHpBar(Graphics graphics, int value, int max, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		// Positions are world coordinates converted by the camera. drawRect covers a 26x4 outline
		// around the 24x2 grey track.
		graphics.drawRect(x - GameWorld.cameraX - 13, y - GameWorld.cameraY - 2, 25, 3);
		graphics.setColor(0x444444);
		graphics.fillRect(x - GameWorld.cameraX - 12, y - GameWorld.cameraY - 1, 24, 2);
		graphics.setColor(0xF23A1F);
		// The fill is value * 24 / max pixels wide; for example, 50 of 200 gives 6. max must not
		// be 0. A value above max runs past the track.
		graphics.fillRect(x - GameWorld.cameraX - 12, y - GameWorld.cameraY - 1, value * 24 / max, 1);
		graphics.setColor(0x9D2719);
		graphics.fillRect(x - GameWorld.cameraX - 12, y - GameWorld.cameraY, value * 24 / max, 1);
		graphics.setClip(0, 0, 30000, 30000);
	}
}
