/*
 * Keeps a two-layer tile map in memory and draws the visible part through an off-screen ring
 * buffer a little larger than the 240x320 screen. load reads the tilesets and map file and marks
 * the buffer for a full redraw. scrollTo then either refills the buffer through jumpTo or, for
 * small moves, draws only the columns and rows coming into view. Each tile goes to its map
 * position modulo the buffer size, so paint copies the buffer out in up to four pieces to undo the
 * wrap. tileAt reads a separate per-cell index layer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public  final class TileMap
{
	public byte mapId;	//地图id

	/**
	 * Two bytes per cell, layer 0 then layer 1, in row-major order; the low 6 bits are the tile
	 * number and bits 0x80 and 0x40 the flip flags.
	 */
	private byte[] cellData;	//地图数据 Tile（每格两层）
	/**
	 * One byte per cell, row-major, read by tileAt.
	 */
	private byte[] cellIndex;	//索引数据
	private int mapWidth; 		// 地图宽度
	private int mapHeight;		// 地图高度

	private int tilesPerRowA;	// tilesetA 中每行有多少片
	private int tilesPerRowB;	// tilesetB 中每行有多少片
	public static byte tileWidth;		//地图Tile宽度
	public static byte tileHeight;	//地图Tile高度

	public int pixelWidth;			//map pixel width
	public int pixelHeight;			//map pixel height

	public String tilesetNameA;	// 地图图块 A
	public String tilesetNameB;	// 地图图块 B

	public Image tilesetA;
	public Image tilesetB;
	private static TileMap instance;

	// 从内存释放地图数据和图像
	public final void releaseImages()
    {
		cellData = null;
		cellIndex = null;
		tilesetA = null;
		tilesetB = null;
		buffer = null;
		bufGraphics = null;
    }

	// 从Tile的属性位解析出翻转变换
	private static int flipBits(int attr)
	{
		// 0x80 alone gives 1, 0x40 alone 2, both 3 and neither 0; drawCell passes the value as the
		// transform to DrawUtil.drawRotatedRegion.
		if ((attr & 0x80) != 0)
		{
			if ((attr & 0x40) != 0)
			{
				return 3;
			}
			return 1;
		}
		if ((attr & 0x40) != 0)
		{
			return 2;
		}
		return 0;
	}
	//========== 镜头/缓冲区 ==========
	// 滚动：用缓冲区 + 增量更新避免每帧重绘全屏
	private int viewX, viewY;		// 上次滚动时的对齐视口坐标（= tile × tileSize）
	private int viewPixelW, viewPixelH;	// 屏幕可见宽高
	private int bufWidth, bufHeight;	// 缓冲区像素宽高
	private int bufCols, bufRows;		// 缓冲区列/行数（tile 个数）
	private int camX, camY;		// 当前相机位置
	private int bufOriginX, bufOriginY;	// padding 对应的像素偏移（tile 对齐）
	private Graphics bufGraphics;
	private Image buffer;
	private boolean needsRedraw = true;	// 首次进入地图的相机必须先整屏重绘

	// 重建camera缓冲区
	private void allocBuffer(int padX, int padY)
	{// 屏幕可见宽/高
                this.viewPixelW = 240;
                viewPixelH = 320;
		// 缓冲区列/行数（四舍五入 + padding）
		bufCols = (viewPixelW + (tileWidth >> 1)) / tileWidth + padX;
		bufRows = (viewPixelH + (tileHeight >> 1)) / tileHeight + padY;
		bufWidth = bufCols * tileWidth;
		bufHeight = bufRows * tileHeight;
		bufOriginX = padX * tileWidth;
		bufOriginY = padY * tileHeight;
		// Sizes come from the static tile size at call time, which the constructor sets to 16.
		buffer = Image.createImage(bufWidth, bufHeight);
		bufGraphics = buffer.getGraphics();
	}
	// 相机移动(让Map刷新)
	public final void scrollTo(int targetX, int targetY)
	{
		// 移动距离过大时整屏重绘
		if (Math.abs(targetX - camX) * bufHeight + Math.abs(targetY - camY) * bufWidth > bufHeight * bufWidth)
		{
			needsRedraw = true;
		}
		if (needsRedraw)
		{
			jumpTo(targetX, targetY);
			needsRedraw = false;
			return;
		}
		camX = targetX;
		camY = targetY;
		// 横向：往右超过 buffer 右边界
		if (targetX > viewX + bufOriginX)
		{
			while (camX > viewX + bufOriginX)
			{
				// 绘制一整列（bufRows 格）
				drawColumns(tileXEnd(), tileY(), rowsLeft(), offsetX(), offsetY());
				viewX += tileWidth;
			}
		}else if (targetX < viewX)
		{  //往左
			do
			{
				// Going left, viewX moves first, so the column drawn is the new left-hand one.
				viewX -= tileWidth;
				drawColumns(tileX(), tileY(), rowsLeft(), offsetX(), offsetY());
			} while (camX < viewX);
		}
		// 纵向
		if (targetY > viewY + bufOriginY)
		{	//往下
			while (camY > viewY + bufOriginY)
			{
				int endY = tileYEnd();
				drawRows(tileX(), endY, colsLeft(), offsetX(), offsetY());
				this.viewY += tileHeight;
			}
		}
		else if (targetY < viewY)
		{	//往上
			do
                        {
				viewY -= tileHeight;
				drawRows(tileX(), tileY(), colsLeft(), offsetX(), offsetY());
                        }while (viewY > camY);
		}
	}
	// 缓冲区 绘制一列tiles
	//col 列号 (tile) ; row 起始行号 ; tiles - 到缓冲区底边前的tile数 ; offsetX - 写入缓冲区的列 X (像素) ; offsetY - 写入缓冲区的起始行 Y (像素)
	private void drawColumns(int col, int row, int tiles, int offsetX, int offsetY)
	{
		// A column wraps vertically: the first rowsLeft tiles go from offsetY down to the buffer
		// bottom and the rest from y 0. With viewY 64 and 22 rows, 18 tiles start at y 64 and 4 at
		// y 0.
		for (int i = 0; i < tiles; ++i)
		{
			int py = offsetY + i * tileHeight;
			drawCell(bufGraphics, 0, row + i, col, offsetX, py);
			drawCell(bufGraphics, 1, row + i, col, offsetX, py);
		}
		for (int i = tiles; i < bufRows; ++i)
		{
			int py = (i - tiles) * tileHeight;
			drawCell(bufGraphics, 0, row + i, col, offsetX, py);
			drawCell(bufGraphics, 1, row + i, col, offsetX, py);
		}
	}

	// 缓冲区 绘制一行tiles
	//col 起始列号 (tile) ; row 行号 ; tiles - 到缓冲区右边前的tile数 ; offsetX - 写入缓冲区的起始列 X (像素) ; offsetY - 写入缓冲区的行 Y (像素)
	private void drawRows(int col, int row, int tiles, int offsetX, int offsetY)
	{
		// Same split as drawColumns, done across the row at colsLeft.
		for (int i = 0; i < tiles; ++i)
		{
			int px = offsetX + i * tileWidth;
			drawCell(bufGraphics, 0, row, col + i, px, offsetY);
			drawCell(bufGraphics, 1, row, col + i, px, offsetY);
		}
		for (int i = tiles; i < bufCols; ++i)
		{
			int px = (i - tiles) * tileWidth;
			drawCell(bufGraphics, 0, row, col + i, px, offsetY);
			drawCell(bufGraphics, 1, row, col + i, px, offsetY);
		}
	}
	// viewX 的 tile 列号
	private int tileX()
	{
		return viewX / tileWidth;
	}

	// viewY 的 tile 行号
	private int tileY()
	{
		return viewY / tileHeight;
	}

	// offsetX/Y:  viewX/viewY 在环形缓冲区中的写入起点（像素）
	private int offsetX()
	{
		return viewX % bufWidth;
	}

	private int offsetY()
	{
		return viewY % bufHeight;
	}

	// 从 viewX 到 bufWidth 边界之间还能放下的整列数
	private int colsLeft()
	{
		return (bufWidth - viewX % bufWidth) / tileWidth;
	}

	// 从 viewY 到 bufHeight 边界之间还能放下的整行数
	private int rowsLeft()
	{
		return (bufHeight - viewY % bufHeight) / tileHeight;
	}

	// viewX+bufWidth 是结束点的 tile 列号
	private int tileXEnd()
	{
		return (viewX + bufWidth) / tileWidth;
	}

	//viewY+bufHeight 是结束点的 tile 行号
	private int tileYEnd()
	{
		return (viewY + bufHeight) / tileHeight;
	}

	// 把buffer的地图数据绘制到当前图片上
	public final void paint(Graphics g, int destX, int destY)
	{
		// Example camX 300: vx 28 and w1 244, so both right-hand pieces get width -4 and are
		// skipped.
		int vx = camX % bufWidth;
		int vy = camY % bufHeight;
		int w1 = bufWidth - vx;
		int h1 = bufHeight - vy;
		// 缓冲区绕圈(toroidal)读取四段拼接 — 左上/右上/左下/右下
		drawTileRegion(g, buffer, vx, vy, w1, h1, 0, destX, destY);
		drawTileRegion(g, buffer, 0, vy, viewPixelW - w1, h1, 0, destX + w1, destY);
		drawTileRegion(g, buffer, vx, 0, w1, viewPixelH - h1, 0, destX, destY + h1);
		drawTileRegion(g, buffer, 0, 0, viewPixelW - w1, viewPixelH - h1, 0, destX + w1, destY + h1);
	}

	// 把 buffer清空
	public final void paintBuffer()
	{
		DrawUtil.fillColorRect(bufGraphics, 0, 0, 0, bufWidth, bufHeight);
	}

	/** 整屏重绘 buffer */
	public final void jumpTo(int targetX, int targetY)
	{
		int startRow = targetY / tileHeight;
		int startCol = targetX / tileWidth;
		int endRow = startRow + bufRows;
		int endCol = startCol + bufCols;
		for (int row = startRow; row < endRow; ++row)
		{
			// Each tile goes to the same wrapped slot that the incremental draws use, so scrollTo
			// can carry on from here.
			int py = row * tileHeight % bufHeight;
			for (int col = startCol; col < endCol; ++col)
			{
				int px = col * tileWidth % bufWidth;
				drawCell(bufGraphics, 0, row, col, px, py);
				drawCell(bufGraphics, 1, row, col, px, py);
			}
		}
		//视口起点贴到 tile 边界
		viewX = targetX / tileWidth * tileWidth;
		viewY = targetY / tileHeight * tileHeight;
		camX = targetX;
		camY = targetY;
	}

	// 裁剪后绘制缓冲区的一块区域
	private void drawTileRegion(Graphics g, Image src, int sx, int sy, int w, int h, int transform, int dx, int dy)
	{
		// Empty pieces are dropped, and larger ones are cut to the screen size.
		if (w <= 0 || h <= 0) return;
		// 只取屏幕可见部分
		if (w > viewPixelW) w = viewPixelW;
		if (h > viewPixelH) h = viewPixelH;
		DrawUtil.drawClippedRegion(g, src, sx, sy, w, h, transform, dx, dy);
	}

	// 私有构造函数
	// 初始的tile尺寸是16*16
	private TileMap()
	{
		tileWidth = 16;
		tileHeight = 16;
	}

	// 读取map实例
	public static TileMap getInstance()
	{
		if (instance == null)
		{
			instance = new TileMap();
		}
		return instance;
	}

	//绘制Tile
	private void drawCell(Graphics g2d, int layer, int targetRow, int targetCol, int destX, int destY)
	{
		// Cells outside the map leave the buffer as it was.
		if (targetRow < 0 || targetRow >= mapHeight || targetCol < 0 || targetCol >= mapWidth)
		{
			return;
		}
		byte attr = cellAt(targetCol, targetRow, layer);
		byte cellVal = (byte) (attr & 63);
		switch (layer)
		{
		case 0:
		{
			// On the base layer tile 63 is a black fill; on layer 1 it means no tile.
			if (cellVal == 63)
			{
				g2d.setColor(0);
				DrawUtil.fillColorRect(g2d, 0, destX, destY, tileWidth, tileHeight);
				return;
			}
			// Source position from the tile number: tile 21 in a tileset 8 tiles wide is at x 80,
			// y 32.
			DrawUtil.drawRotatedRegion(g2d, tilesetA, cellVal % tilesPerRowA * tileWidth, cellVal / tilesPerRowA * tileHeight, tileWidth, tileHeight, flipBits(attr),
					destX, destY);
			return;
		}
		case 1:
		{
			if (cellVal != 63)
			{
				DrawUtil.drawRotatedRegion(g2d, tilesetB, cellVal % tilesPerRowB * tileWidth, cellVal / tilesPerRowB * tileHeight, tileWidth, tileHeight, flipBits(attr),
						destX, destY);
			}
			break;
		}
		default:
			break;
		}
	}

	// 载入地图Tiles和属性
	public final void load()
	{
		loadImages();  //载入地图Tiles
		// readMap runs after loadImages, and the tile counts below need the loaded tileset images.
		readMap("/map/m" + this.mapId + ".m");//一个tile 16*16
		tilesPerRowA = tilesetA.getWidth() / 16;
		tilesPerRowB = tilesetB.getWidth() / 16;
	}

	/**
	 * 载入地图Tiles
	 */
	private void loadImages()
	{
		tilesetA = GraphicsUtil.loadImage("/map/" + tilesetNameA);
		tilesetB = GraphicsUtil.loadImage("/map/" + tilesetNameB);
                // The buffer is kept across map loads; releaseImages clears it, so it is
                // reallocated here.
                if (buffer==null)
		    allocBuffer(2, 2);
		needsRedraw = true;
	}

	// 查看cell的值
	private byte cellAt(int targetCol, int targetRow, int layer)
	{
		if (targetCol < 0 || targetRow < 0 || targetCol >= mapWidth || targetRow >= mapHeight)
		{
			return 0;
		}
		switch (layer)
		{
		case 0:
		{
			// By precedence the index is (col + row * mapWidth) << 1: col 3, row 2 and width 10
			// give 46 for layer 0 and 47 for layer 1.
			return cellData[(targetCol + targetRow * mapWidth << 1)];
		}
		case 1:
		{
			return cellData[(targetCol + targetRow * mapWidth << 1) + 1];
		}
		default:
			return 0;
		}
	}

	// 获取tile的索引数据
	public final byte tileAt(int targetCol, int targetRow)
	{
		if (targetCol < 0 || targetRow < 0 || targetCol >= mapWidth || targetRow >= mapHeight)
			return -2;
		return cellIndex[mapWidth * targetRow + targetCol];
	}

	// 读入地图计算大小
	private final void readMap(String fileName)
	{
		try
		{
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(fileName));
			// File layout: width and height as unsigned bytes, then 2 * w * h layer bytes, then w
			// * h index bytes.
			mapWidth = (stream.readByte() & 255);
			mapHeight = (stream.readByte() & 255);
			tileWidth = 16;
			tileHeight = 16;
			pixelWidth = (tileWidth * mapWidth);
			pixelHeight = (tileHeight * mapHeight);
			cellData = new byte[mapWidth * mapHeight << 1];
			cellIndex = new byte[mapWidth * mapHeight];
			stream.readFully(this.cellData);
			stream.readFully(this.cellIndex);
			stream.close();
			return;
		}
		catch (Exception e)
		{
		}
	}
}
