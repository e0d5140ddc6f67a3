/*
 * Draws the game's message box and reveals its text a page at a time. One of several setters picks
 * a layout mode, stores the text and sets GameWorld.dialogOpen; most also reset the reveal
 * counters. paint is then called each frame: it calls advance to reveal one more character and
 * draws the box for the current mode. skip, driven by key input, finishes the current page or
 * turns to the next, and clears dialogOpen once the text is used up. A separate timed title box
 * runs through setTitle, paintTitle and GameWorld.showOverlay.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public  final class TextPanel
{
	private static TextPanel instance;	//单例
	
	/**
	 * Text escapes take three chars: a backslash, a code passed to KeyState.colorOf, and the
	 * character drawn after them.
	 */
	private char[] text;	//当前显示的文字
	private char[] textLine2;	// 第二行文字(用于PAIR模式)
	private char[] textLine3;	// 附加文字(用于FACES_PAIR模式)
	private short[] faceIndices;	// FACES模式的头像帧索引

	private String title;	//屏显字符


	private int pageIndex;	// 翻页计数
	/**
	 * Exclusive end of the revealed text; paint draws from lineStart up to here.
	 */
	private int textPos;		// 当前打印到text的位置
	private int pageChars;	//每页字符数 (2*charsPerLine)
	private int charsPerLine;	// 每行字符数

	private int textX;		// text起始X坐标
        private int phase = 0;
        private int timer = 0;
	private int color = 16777215;	//文字颜色
	private int faceColor = 16777215;	// 头像行颜色
	/**
	 * Copied into color when skip turns a page, so a colour set by an escape carries into the next
	 * page.
	 */
	private int activeColor = 16777215;	// 当前生效的文字颜色(可被 \ 转义改变)
	/**
	 * Counts revealed characters, an escape counting once, so a page ends after every pageChars of
	 * them.
	 */
	private int charCount;	// 逐步+1,用于计算第几页文本
	/**
	 * In mode 9 this field holds the stage index instead.
	 */
	private int lineStart;	//当前正文首行的起始下标

	private int panelHeight;	// 物品列表边框高度

	/**
	 * Rows read from /data/nh.d; lookupPortrait uses columns 0 to 3 as id, group, sheet id and
	 * alignment.
	 */
	public static byte[][] table;	// 头像表
	/**
	 * Selects the layout in paint; -1 adds a portrait to the named text box.
	 */
	private byte mode = 0;	//类型
	private String speaker = "";	// 说话人名字
        private int titleColor;
        private int titleTimer = 0;

	// 私有构造函数
	private TextPanel()
	{
		// The table is static and read only while it is still null, so any further instance reuses
		// it.
		if (table == null)
		{
			// 读取头像表
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/data/nh.d"));
			try
			{
				table = GraphicsUtil.readByteMatrix(dis, table);
				dis.close();
				return;
			}
			catch (IOException e)
			{
				return;
			}
		}

	}

	// 读取实例
	public static TextPanel getInstance()
	{
		if (instance == null)
		{
			instance = new TextPanel();
		}
		return instance;
	}

	//根据mode选择不同样式
	public final void paint(Graphics g)
	{
		// Advancing happens for every mode, including those that draw their text whole, so phase
		// and textPos move on for skip.
		advance();
		switch (mode)
		{
		// Mode -1 has no break: after the portrait it falls into mode 0 to draw the name, and then
		// into modes 2 and 3 to draw the body.
		case -1:
		{	//说话人头像
			if (MenuScreen.dialogSheet != null)
			{
				// align 0 places the portrait at x 0 and align 1 at x 240; other values leave its
				// position as it was.
				switch (MenuScreen.dialogSheet.align)
				{
				case 0:
					MenuScreen.dialogSheet.setPosition(0, 260);
					break;
				case 1:
					MenuScreen.dialogSheet.setPosition(240, 260);
					break;
				default:
					break;
				}
				MenuScreen.dialogSheet.paint(g);
				MenuScreen.dialogSheet.update();
			}
		}
		case 0:
		{	//正文加名字
			// The name box is drawn only for a non-empty speaker; only setSpeakerText changes
			// speaker, so a name stays across later setText calls.
			if (!this.speaker.equals(""))
			{
				if (MenuScreen.dialogSheet != null)
				{
					switch (MenuScreen.dialogSheet.align)
					{
					// align 0 puts the name box against the right edge: 4 characters of width 12
					// give a box 58 px wide at x 182, with the name centred on x 211.
					case 0:
					{
						MenuScreen.getInstance();
						MenuScreen.drawPanel(g, 25, 240 - this.speaker.length() * KeyState.charWidth - 10, 255 - 33, this.speaker.length()
								* KeyState.charWidth + 10, 26);
						DrawUtil.drawText(g, this.speaker, 235 - (this.speaker.length() * KeyState.charWidth >> 1), 236
								- KeyState.halfFontHeight, 17, 16777215);
						break;
					}
					case 1:
					{
						MenuScreen.getInstance();
						MenuScreen.drawPanel(g, 25, 0, 255 - 33, this.speaker.length() * KeyState.charWidth + 10, 26);
						DrawUtil.drawText(g, this.speaker, (this.speaker.length() * KeyState.charWidth >> 1) + 5, 236 - KeyState.halfFontHeight, 17, 16777215);
						break;
					}
					default:
						break;
					}
				}
				else
				{
					MenuScreen.getInstance();
					MenuScreen.drawPanel(g, 25, 0, 255 - 33, this.speaker.length() * KeyState.charWidth + 10, 26);
					DrawUtil.drawText(g, this.speaker, (this.speaker.length() * KeyState.charWidth >> 1) + 5, 236 - KeyState.halfFontHeight, 17, 16777215);
				}
			}
		}
		case 2:
		case 3:
		{	//正文
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 26, 0, 255, 240, 65);
			// cell starts at lineStart so that cell - lineStart is the position on the current
			// page, split into column and row by charsPerLine.
			int cell = this.lineStart;
                        g.setColor(this.color);
			// Draws only what has been revealed on this page. An escape skips the backslash and
			// its code, then draws the character after them. cell counts drawn characters only, so
			// escapes take no column.
			for (int l = this.lineStart; l < this.textPos; l++)
			{
				if ((text[l] == '\\'))
				{	//修改字体颜色
					this.activeColor = KeyState.colorOf(text[l + 1], this.color);
                                        g.setColor(this.activeColor);
					l += 2;
				}
				// Example with charsPerLine 17: page position 20 gives column 3 and row 1, 25 px
				// below the first row.
				g.drawChar(text[l], 15 + this.textX
						+ KeyState.charWidth * ((cell - this.lineStart) % this.charsPerLine), 255 + 22
						- KeyState.halfFontHeight
						+ 25 * ((cell - this.lineStart) / this.charsPerLine), 20);
				cell++;
			}
			//箭头
			if (this.phase == 1 && this.timer > 5)
			{
				g.setColor(65280);
				g.fillTriangle(120, 255 + 60, 115, 255 + 57, 125, 255 + 57);
				return;
			}
			break;
		}
		case 1:
		{	//居中单行
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 32, 138, 176, 52);
			g.setColor(this.color);
                        // The whole text goes on one line centred near x 120, with the same escape
                        // handling as the body text.
                        for(int i = 0 ;i<text.length ;i++)
                        {
                            if ((text[i] == '\\'))
                            {	//修改字体颜色
					this.activeColor = KeyState.colorOf(text[i + 1], this.color);
					g.setColor(this.activeColor);
					i += 2;
                            }
                            g.drawChar(text[i], 120 - (KeyState.charWidth * text.length >> 1) + KeyState.charWidth * i, 120 + 42 - KeyState.halfFontHeight, 20);
                        }
			break;
		}
		case 4:
		{	//双行文字
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 0, 60 + 63, 240, 72);
			g.setColor(this.color);
			int centerX = 120;
                        // Anchor 17 is HCENTER|TOP, so both lines are centred on x 120.
                        g.drawChars(this.text, 0, this.text.length, centerX, 85 + 63 - KeyState.halfFontHeight, 17);
			g.drawChars(this.textLine2, 0, this.textLine2.length, centerX, 109 + 63 - KeyState.halfFontHeight, 17);
			break;
		}
		case 5:
		{	//中间文字
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 33, 131, 174, 56);
			g.setColor(this.color);
                        g.drawChars(this.text, 0, this.text.length, 120, 120 + 40 - KeyState.halfFontHeight, 17);
			break;
		}
		case 6:
		{	// 多行文本
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 33, 106, 174, 101);
                        g.setColor(this.color);
                        // Mode 6 wraps at the charsPerLine that setText computes for 160 px, with
                        // rows fontHeight apart; escapes are not interpreted here.
                        for (short i = 0; i < this.text.length; i++)
                        {
                                g.drawChar(this.text[i], 40 + this.textX + KeyState.charWidth * (i % this.charsPerLine), 120 + KeyState.fontHeight * (i / this.charsPerLine), 20);
                        }
			break;
		}
		case 7:
		{	// FACES 模式 文字 + 头像行
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 0, 60 + 63, 240, 72);
			g.setColor(this.color);
			int centerX = 120;
			g.drawChars(this.text, 0, this.text.length, centerX, 85 + 63 - KeyState.halfFontHeight, 17);
                        g.setColor(this.faceColor);
			// The face row goes under the text line, in faceColor.
			DrawUtil.drawSpriteRow(g, this.faceIndices, -1, centerX, 109 + 63, 2);
			break;
		}
		case 9:
		{	//未能获得的物品列表
			MenuScreen.getInstance();
			// Here lineStart holds the stage index set by showMissedItems.
			MenuScreen.drawPanel(g, 15, 32, 160 - (this.panelHeight >> 1) - 10, 176, this.panelHeight + 12);
			g.setColor(16777215);
			g.drawString("真可惜,未能获得:", 120, 160 - (this.panelHeight >> 1) + 4, 17);
			// Two items per row: even indices at x 85, odd ones at x 173, rows 13 px apart; each
			// entry of stageData for the stage supplies three values to drawItemSlot.
			for (byte i = 0; i < GameData.stageData[this.lineStart].length; i++)
			{
				MenuScreen.getInstance().drawItemSlot
(
						g,
						GameData.stageData[this.lineStart][i][0],
						GameData.stageData[this.lineStart][i][1],
						85 + 88 * (i & 0x01),
						160 - (this.panelHeight >> 1) + 6 + KeyState.fontHeight + ((i >> 1) * 13),
						GameData.stageData[this.lineStart][i][2],
						0);
			}
			break;
		}
		case 10:
		{	// FACES_PAIR 模式 文字 + 头像行 + 附加文字
			MenuScreen.getInstance();
			MenuScreen.drawPanel(g, 15, 0, 60 + 63, 240, 72);
                        g.setColor(this.color);
			g.drawChars(this.text, 0, this.text.length, 120, 85 + 63 - KeyState.halfFontHeight, 17);
			g.setColor(this.faceColor);
			DrawUtil.drawSpriteRow(g, this.faceIndices, -1, 120, 109 + 63, 2);
			// 附加文字
			g.setColor(this.color);
			g.drawChars(this.textLine3, 0, this.textLine3.length, 168, 123 + 40, 17);
			break;
		}
		default:
			break;
		}
	}

	// 显示逐字文字
	private void advance()
	{
		// Phase 0 reveals one character per call; phase 1 only ticks the blink timer until skip
		// resets phase.
		switch (this.phase)
		{
		case 0:
		{	//逐字阶段
			if (text[this.textPos] == '\\')
			{	// 颜色转义占 3 个字符
				this.textPos += 2;
			}
			this.textPos++;
			this.charCount++;
			// A page ends after pageChars revealed characters or at the end of the text; phase 1
			// then waits for skip().
			if (this.charCount % this.pageChars == 0 || this.textPos == this.text.length)
			{
				this.phase = 1;
			}
			break;
		}
		case 1:
		{	//等待阶段
			// timer runs 1 to 10, then wraps to 0, an 11-frame cycle.
			this.timer = ++this.timer > 10 ?  0 : timer;
			break;
		}
		}
	}

	// 按键跳过逐字显示/翻页
	public final void skip()
	{
		// Key handling acts only while Flags.isSet(4112) holds.
		if (Flags.isSet(4112))
		{
			switch (this.phase)
			{
			case 0:
			{
				// Reveals the rest of the page at once, stopping at the same page boundary or text
				// end that advance uses; as a do-while it reveals at least one character.
				do
				{
					if (text[this.textPos] == '\\')
					{	//带命令
						this.textPos += 2;
					}
					this.textPos++;
					this.charCount++;
				} while (this.charCount % this.pageChars != 0 && this.textPos != this.text.length);
				this.phase = 1;
                                break;
			}
			case 1:
			{	//==========[跳过等待]=========
				// The dialog closes only when the whole text is revealed; otherwise the next page
				// starts at textPos and is drawn from the top of the box.
				if (this.textPos == this.text.length)
				{	// 文本完毕
					GameWorld.dialogOpen = false;
				}
				this.lineStart = this.textPos;
				this.pageIndex++;
				this.color = this.activeColor;
				this.phase = 0;
				break;
			}
			}
		}
	}

	// 选择角色和表情
	public static byte lookupPortrait(byte id, byte group, byte emotion)
	{
		// id 0 maps group straight to a mode value: 0 gives 2, 1 gives 3, 2 gives 1; any other
		// group falls through to return 0.
		if (id == 0)
		{
			switch (group)
			{
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 1;
			}
		}
		else
		{
			// Other ids take the first table row matching id and group; the frame sheet is
			// reloaded only when its sheetId differs, then the emotion frame and alignment are
			// set, and -1 selects the portrait layout.
			for (int i = 0; i < table.length; i++)
			{
				if (table[i][0] == id && table[i][1] == group)
				{
					if (MenuScreen.dialogSheet == null || MenuScreen.dialogSheet.sheetId != table[i][2])
					{
						MenuScreen.dialogSheet = FrameAnimation.load("/f/" + table[i][2]);
						MenuScreen.dialogSheet.sheetId = table[i][2];
					}
					MenuScreen.dialogSheet.setFrame(emotion);
					MenuScreen.dialogSheet.align = table[i][3];
					return -1;
				}
			}
		}
		// Also reached when no table row matches.
		return 0;
	}

	//设置文本
	public final void setText(int mode, char[] text)
	{
		this.mode = (byte) mode;
		switch (mode)
		{
		case 0:
		case 1:
		case 4:
		case 5:
		case 7:
		{
			this.color = 0x00FFFFFF;
			break;
		}
		case 2:
		{
			this.color = 0x00FF0000;
			break;
		}
		case 3:
		{
			this.color = 0x00FFFF00;
			break;
		}
		case 6:
		{	// 整段直接显示，每行 160 像素
			this.color = 0x00FFFFFF;
			this.text = text;
			this.phase = 1;
			this.pageIndex = 0;
			// Shown whole: the first skip closes it.
			this.textPos = text.length;
			this.timer = 0;
			this.charCount = 0;
			// Example charWidth 12: 13 characters per line use 156 px, giving textX 2.
			this.charsPerLine = 160 / KeyState.charWidth;
			this.textX = ((160 - KeyState.charWidth * this.charsPerLine) >> 1);
			this.pageChars = this.charsPerLine << 1;
			GameWorld.dialogOpen = true;
			return;
		}
		default:
		{
			this.color = 0x00FFFFFF;
			break;
		}
		}
		this.text = text;
		// activeColor starts equal to color, so a page with no escape keeps the mode colour when
		// skip copies it back.
		this.activeColor = this.color;
		this.charCount = 0;
		//逐字显示
		this.pageIndex = 0;
		//初值
		this.textPos = 0;
		this.lineStart = 0;
		this.phase = 0;
		this.timer = 0;
		this.charsPerLine = 210 / KeyState.charWidth;

		// Example charWidth 12: 17 characters use 204 px, so textX = 3; pageChars 34 gives two
		// lines per page.
		this.textX = ((210 - KeyState.charWidth * this.charsPerLine) >> 1);
		this.pageChars = this.charsPerLine << 1;

		GameWorld.dialogOpen = true;
	}

	//显示未能获得的物品列表
	public final void showMissedItems(int index)
	{
		this.mode = 9;
		this.phase = 1;
		//边框高度
		this.panelHeight = ( (GameData.stageData[index].length + 1 >> 1) * 14 + KeyState.fontHeight + 22);
		this.lineStart = index;
		GameWorld.dialogOpen = true;
	}

	// 设置角色名和文本
	public final void setSpeakerText(int mode, char[] text, String name)
	{
		// The name is stored before setText, so the next paint in modes -1 or 0 draws it.
		this.speaker = name;
		setText(mode, text);
	}

	// 设置头像和文本 (FACES模式) faceColor是头像行颜色
	public final void setFaces(char[] text, short[] faceIndices, int faceColor)
	{
		// Counters are reset as in setText, so skip pages through the text even though paint shows
		// it whole.
		this.mode = 7;
		this.pageIndex = 0;
		this.textPos = 0;
		this.charCount = 0;
		this.lineStart = 0;
		this.phase = 0;
		this.timer = 0;
		this.text = text;
		this.faceIndices = faceIndices;
		this.color = 0X00FFFFFF;
		this.activeColor = 0X00FFFFFF;
		this.faceColor = faceColor;
		this.charsPerLine = 210 / KeyState.charWidth;
		this.pageChars = this.charsPerLine << 1;
                GameWorld.dialogOpen = true;
        }

	// 设置头像和文本 + 附加文字 (FACES_PAIR模式)
	public final void setFacesAndLine(char[] text, short[] faceIndices, char[] line3, int faceColor)
	{
		this.mode = 10;
		this.pageIndex = 0;
		this.textPos = 0;
		this.charCount = 0;
		this.lineStart = 0;
		this.phase = 0;
		this.timer = 0;
		this.text = text;
		this.faceIndices = faceIndices;
		this.textLine3 = line3;
		this.color = 0X00FFFFFF;
		this.activeColor = 0X00FFFFFF;
		this.faceColor = faceColor;
		this.charsPerLine = 210 / KeyState.charWidth;
		this.pageChars = this.charsPerLine << 1;
                GameWorld.dialogOpen = true;
        }

	// 设置双行文本 (PAIR模式: text=第一行, line2=第二行)
	public final void setPair(char[] text, char[] line2)
	{
		// Both lines are drawn whole; only text drives the reveal counters that skip uses.
		this.mode = 4;
		this.pageIndex = 0;
		this.textPos = 0;
		this.charCount = 0;
		this.lineStart = 0;
		this.phase = 0;
		this.timer = 0;
		this.text = text;
		this.textLine2 = line2;
		this.color = 0X00FFFFFF;
		this.activeColor = 0X00FFFFFF;
		this.charsPerLine = 210 / KeyState.charWidth;
		this.pageChars = this.charsPerLine << 1;
                GameWorld.dialogOpen = true;
        }

	// 设置标题并倒计帧
	public final void setTitle(String title, int duration)
	{
		// duration counts paintTitle calls; showOverlay stays on until it runs out.
		this.titleColor = 0X00FFFFFF;
		this.title = title;
		this.titleTimer = duration;
		GameWorld.showOverlay = true;
	}

	//绘制标题
	public final void paintTitle(Graphics g)
	{//边框结构
		MenuScreen.getInstance();
                // A box eight characters wide, centred on x 120.
                MenuScreen.drawPanel(g, 26, 120 - (KeyState.charWidth << 2), 10, KeyState.charWidth << 3,
				30);
		g.setColor(this.titleColor);

		g.drawString(this.title, 120, 25 - KeyState.halfFontHeight, 17);
                // Counts down once per draw; at zero or below the overlay is turned off, so a
                // duration of 0 or less still shows one frame.
                this.titleTimer--;
                if (titleTimer <= 0)
                {
                    this.titleTimer = 0;
                    GameWorld.showOverlay = false;
                }
	}
}
