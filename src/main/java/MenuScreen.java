/*
 * Runs the in-game pause menu as a single shared instance. tick routes each frame's input to a
 * handler chosen by screen and subState. drawOverlay repaints the static layout and the current
 * page only while needsRedraw is set, then draws the animated parts on every call. Handlers and
 * painters pass data only through shared fields such as cursor, subCursor, column, mode, choice,
 * itemTotal, offsetX/offsetY and selectedRecord, and their meaning changes from page to page. The
 * system menu, the trade panels opened by openPanel and a typed text screen (startText,
 * updateText, paintTitle) each have their own entry points. handleCommand must run on a tab change
 * so the page's data exists before it is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Created on the first getInstance call, which also runs init.
    */
   private static MenuScreen instance;
   /**
    * Top-level page. tick dispatches 0 main menu, 2 skill list, 3 equipment, 4 map, 5 enhancement,
    * 6 shop and 7 list view. The system menu reuses it with 0, 1, 2, 3 and 13. changeScreen stores
    * it through a byte cast.
    */
   public int screen;
   /**
    * Step inside the current page: in equipment, 0 picks a slot, 1 a bag cell and 2 an action.
    * Painters switch on it too, so a new value needs both a handler case and a drawing case.
    */
   public int subState;
   /**
    * Highlighted main-menu tab, from 0 to maxMenuIndex. Pages are identified as menuIndex + 1,
    * which is matched against field 1 of pageLayouts and passed to handleCommand.
    */
   public int menuIndex;
   /**
    * Shared cursor whose meaning depends on the page: system-list row, equipment slot, shop grid
    * row, enhancement node 0 to 9, skill grid cell or list row. handleEnhance sets it to -1 on
    * exit so painters hide the highlight.
    */
   private int cursor;
   /**
    * Second cursor: bag grid row, shop grid column, help scroll line, or the yes/no option on
    * system pages.
    */
   private int subCursor;
   /**
    * Bag grid column 0 to 5, purchase quantity 1 to 100 in shops, or quick-slot index 0 to 3 on
    * the skill page.
    */
   private int column;
   /**
    * Row of actionSlots for action lists (0 or 1 from equipment, 3 from enhancement). Shops store
    * the total purchase price here, and the skill upgrade prompt stores yes/no.
    */
   private int mode;
   /**
    * Index within actionSlots[mode]. Shop and skill handlers also store 1 (refused) or 2 (done)
    * here, so the dismissed dialog knows whether to return to the grid.
    */
   private int choice;
   /**
    * Factor in the sale price of action 9; setSubState(9) puts it back to 1.
    */
   private int multiplier = 1;
   /**
    * Hero animation frame for the previews, wrapped to 0 after the last frame of sequence 1.
    */
   private int animFrame;
   /**
    * On the map page offsetX/offsetY are the scroll position in pixels. On equipment, shop and
    * skill pages they hold the kind and index of the item in the detail panel, and offsetX 0 means
    * no detail.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Field 3 of the shown record, passed to GameData.computeOffset when base stats are printed.
    */
   private int enhanceLevel;
   /**
    * Field 4 of the shown record: how many socket entries, from field 5 onward, drawOverlay lists.
    */
   private int socketCount;
   private int statId;
   /**
    * Reused per page: the inventory record picked for an action, the skillTable indices built by
    * countVisible, or the flag indices built by loadBagItems.
    */
   private short[] selectedRecord;
   /**
    * Last tab index, so there are six tabs 0 to 5; handleMainMenu wraps between 0 and this value.
    */
   public static int maxMenuIndex = 5;
   /**
    * Pages opened from the system list, in display order. Each value is both a screen number
    * handled by handleSystemInput and the frameTable[7] row used as its label.
    */
   private static final byte[] menuOptions = new byte[]{1, 2, 3, 13};
   /**
    * Sprite rows addressed as [group][entry] and passed to DrawUtil.drawSpriteRow. It is null here
    * and must be filled before any painter runs.
    */
   public static short[][][] frameTable = null;
   public static FrameAnimation dialogSheet;
   public static FrameAnimation iconSheet;
   public static FrameAnimation portraitSheet;
   public static FrameAnimation uiSheet;
   public static FrameAnimation titleSheet;
   /**
    * Room rectangles from /data/wm.d. Fields 0 to 3 are x, y, width and height in 30-pixel cells,
    * and a field 4 of -2 gets the second legend colour in drawMap.
    */
   private short[][] mapRooms;
   /**
    * Pairs [first, last] of room indices; drawMap picks the pair holding GameData.levelIndex.
    */
   private short[][] roomRanges;
   /**
    * Set by input in tick, changeScreen, init and refresh. drawOverlay repaints the static page
    * only while it is set, then clears it.
    */
   public static boolean needsRedraw = true;
   /**
    * Number of entries in the list the current page walks (skills, bag tab, shop row, flags).
    * paintTitle also reuses it as the line within the current text page.
    */
   private int itemTotal = 0;
   private int scrollTop = 0;
   /**
    * Action lists chosen by mode. Values are action codes read in handleEquipMenu and
    * handleEnhance (3, 6, 7, 9), and code minus 3 picks the label row in frameTable[5].
    */
   private static final byte[][] actionSlots = new byte[][]{{6, 9}, {7, 9}, {9}, {3}};
   /**
    * Set when a dialog closes over an action. drawInventory then repaints its main block once,
    * even in a subState that normally skips it.
    */
   private boolean pendingRepaint = false;
   /**
    * Anchor values chosen by field 5 of a layout number record (shape type 3).
    */
   public static int[] numberAnchors = new int[]{24, 24, 24};
   /**
    * RGB colours indexed by layout records and by the detail panels; entries 0, 1 and 7 form the
    * detail banner.
    */
   public static int[] palette = new int[]{0, 16777215, 9329185, 13532494, 2494208, 5711902, 14996176, 15966854, 9581661};
   /**
    * Layout records drawn by drawLayout. Field 1 is the page (0 for every page, otherwise
    * menuIndex + 1), and the fields from 2 on are a drawShapes record. For example,
    * {1,1,0,132,71,60,92,0,1,7} is a page-1 banner at 132,71 sized 60 by 92 in palette[0],
    * palette[1] and palette[7].
    */
   public static short[][] pageLayouts = new short[][]{
           {0,0,5,0,120,160,0},
           {1,1,0,132,71,60,92, 0,1,7},
           {1,1,0,47,71,76,90, 0,1,7},
           {1,1,0,47,167,147,52, 0,1,7},
           {1,1,5,2,38,43,0},
           {1,1,1,103,51,76,68, 13,0,5,8,8},
           {1,1,1,203,51,171,68, 13,3,3,8,8},
           {1,1,0,51,132,68,22, 8,8},
           {1,1,0,136,145,52,16, 8,8},
           {1,1,10,1,0,4,0,55,58,0,19,0},
           {1,1,10,1,4,3,0,55,157,0,16,0},
           {1,1,10,1,8,3,0,126,157,0,16,0},
           {1,1,10,1,0,1,0,140,147,0,0,0},
           {1,2,8,203,11,58,70,95,39},
           {1,2,0,54,180,135,47, 0,1,7},
           {1,2,5,3,65,43,0},
           {1,2,5,13,120,160,0},
           {1,3,8,202,11,60,87,93,31},
           {1,3,8,301,11,78,151,32,0},
           {1,3,5,11,108,65},
           {1,3,8,602,12,45,181,26,24},
           {1,3,5,4,92,43,0},
           {1,4,5,5,120,43,0},
           {1,5,0,59,70,122,102 ,5,6},
           {1,5,0,54,180,135,47 ,5,6},
           {1,5,5,6,146,43,0},
           {1,5,5,15,120,160,0},
           {1,6,8,604,12,44,71,26,24},
           {1,6,5,7,174,43,0}};

   /**
    * Help text shown five lines at a time, so the help scroll stops at length - 5, which is 17 for
    * these 22 lines.
    */
   public final String[] helpLines = new String[]{"<操作","说明>","","方向键：","上下左右","数字键","2,4,6,8","控制方向","","中心键：","数字键5：","攻击/对话","","快捷栏：","数字键","1,3,7,9","使用快捷栏","","左软键","确定/菜单","右软键","返回/系统"};
   /**
    * Set by openPanel. panelKind 0 prices in gold at 20 per unit of item field 2; kind 1 prices in
    * items of kind 9 index 0 at 1 per unit. panelIndex chooses the shopData row.
    */
   private int panelKind;
   private int panelIndex;
   /**
    * Highest enhanced node in the left column (nodes 0 to 4) and in the right column (5 to 9). A
    * node is accepted only as last + 1, so with {0, 5} the next allowed nodes are 1 and 6.
    */
   public static short[] lastEnhanced = new short[]{0, 5};
   /**
    * Per enhancement node: current level and cost per level. A step costs level × unit gold and
    * needs a level below 8, so the first step costs 1 × 200 and the next 2 × 200 = 400.
    */
   public static int[][] enhanceStats = new int[][]{{1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}, {1, 200}};
   /**
    * Set by drawSkillPage when the selected skill's text has more than 20 glyphs; drawOverlay then
    * scrolls it.
    */
   public static boolean scrollDescription = false;
   /**
    * Scroll counter for the skill text. It runs from -30 up past 50 and restarts at -30, and every
    * skill cursor move resets it.
    */
   public static int scrollAnim = 0;
   /**
    * Stat ids read by drawStats: entries 0 to 5 fill the two-column grid and entries 6 and 7 the
    * two rows drawn higher up.
    */
   private static final byte[] statIds = new byte[]{8, 10, 9, 11, 2, 5, 16, 0, 1, 3, 15, 13, 12, 14};
   /**
    * When true, drawYesNoButtons leaves out the first label once and clears the flag.
    */
   private boolean suppressYes;
   /**
    * Colour lists for drawPanel, indexed by shape. For ring shapes, entry 0 is not a colour but
    * the shape drawn inside the rings: shape 4 = {1, 0, 7034414, 0} draws three rings and then
    * shape 1 within them.
    */
   private static final int[][] shapeColors = new int[][]{
           {6629906, 13986671, 13986671, 13986671, 13986671},
           {2165765, 2889999, 4008735, 4732969, 5127726},
           {987146, 1318687, 1783613, 2115154, 2313820},
           {2374725, 3887960, 5993330, 7440772, 8164493},
           {1, 0, 7034414, 0},
           {2, 0, 7034414, 0},
           {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726},
           {14, 16777215, 7809025, 0},
           {8939581, 13742458, 16777215},
           {3823706, 6651771, 14931887},
           {6621456, 15642240, 14507264, 11278080, 6621456},
           {6621456, 16706433, 16635651, 14507264, 6621456},
           {80480, 8437998, 32989, 89249, 80480},
           {3, 0, 7034414, 0},
           {5579535, 7683613, 9129767, 9129767, 9852972},
           {20, 0, 7034414, 0},
           {20, 0, 7034414, 0},
           {20, 0, 8158332, 0},
           {16711493, 16711493, 16711493, 16711493, 16711493},
           {24, 0, 0, 0},
           {7809025, 7809025, 7809025, 7809025, 7809025},
           {16491848, 16491848, 16491848, 16491848, 16491848},
           {21, 0, 8158332, 0},
           {18, 0, 8158332, 0},
           {0, 0, 0, 0, 0},
           {24, 0, 8158332, 0},
           {25, 0, 8158332, 0},
           {0, 13986671, 0, 13986671},
           {18, 0, 12071936, 16711493},
           {21, 0, 12071936, 16491848},
           {20, 0, 12071936, 16764268},
           {6629906, 9000244, 12424296, 14794634, 806761}};
   /**
    * True from startText until release.
    */
   public static boolean loading = false;
   /**
    * Glyph codes per line of the typed text, or null when the text screen shows only an image.
    */
   private short[][] textLines;
   /**
    * Frames added to elapsed per update; at normal speed one glyph appears every 4 frames.
    */
   private byte frameSpeed;
   /**
    * Length of the text screen in frames: 4 per glyph, or 60 when there is no text.
    */
   private short totalFrames;
   private short elapsed;
   /**
    * Line being typed, and the last glyph shown on it.
    */
   private byte lineIndex;
   private byte glyphIndex;
   private Image background;
   /**
    * Five 4-field records; the constructor marks field 0 of each with -1.
    */
   private short[][] slots;

   /**
    * Switches the system menu page. The four pages opened from the list start with subCursor 0, so
    * yes/no prompts default to the first option and help starts at its top line. Returning to 0
    * keeps subCursor.
    */
   private void openSystemPage(int page) {
      this.screen = page;
      switch(page) {
      case 1:
      case 2:
      case 3:
      case 13:
         this.subCursor = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Returns the system menu to its list with the first entry highlighted.
    */
   public final void resetSystemMenu() {
      this.screen = 0;
      this.cursor = 0;
      this.subCursor = 0;
      this.column = 0;
   }

   /**
    * Handles one frame of system menu input for the page in screen. Each branch returns after
    * acting on one press, so at most one key is handled per frame.
    */
   public final void handleSystemInput() {
      switch(this.screen) {
      case 0: {
         int count = menuOptions.length;
         // While a dialog is shown, only the dismiss mask 12304 is acted on, and every other key
         // is ignored that frame.
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               GameWorld.requestRedraw();
               return;
            }
            break;
         }

         if (Flags.isJustPressed(8)) {
            // Wraps: from 0 the cursor goes to count - 1, the fourth entry, and the next line
            // wraps the other way.
            this.cursor = --this.cursor < 0 ? count - 1 : this.cursor;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.cursor = ++this.cursor >= count ? 0 : this.cursor;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            this.openSystemPage(menuOptions[this.cursor]);
            return;
         }

         // Mask 8192 leaves the system menu through GameWorld.setState(1).
         if (Flags.isJustPressed(8192)) {
            GameWorld.getInstance().setState(1);
            return;
         }
         break;
      }
      case 1:
         // Save page. Closing the result dialog returns to the list.
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               this.openSystemPage(0);
               return;
            }
            break;
         }

         if (Flags.isJustPressed(8)) {
            this.subCursor = 0;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.subCursor = 1;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            // subCursor 0 saves and 1 returns to the list.
            switch(this.subCursor) {
            case 0:
               // The file name depends on lastSlot. The result is reported through TextPanel, and
               // the page stays open.
               if (GameData.getInstance().saveGame(GameData.lastSlot == 0 ? "yjlr_1" : "yjlr_2")) {
                  TextPanel.getInstance().setText(5, "存档成功!".toCharArray());
                  return;
               }
               TextPanel.getInstance().setText(5, "存档失败!".toCharArray());
               return;
            case 1:
               this.openSystemPage(0);
               break;
            default:
               break;
            }
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.openSystemPage(0);
            return;
         }
         break;
      case 2:
         // Volume page: adjustVolume changes MidiPlayer.volume directly, so there is nothing to
         // confirm.
         adjustVolume();
         if (Flags.isJustPressed(8192)) {
            this.openSystemPage(0);
            return;
         }
         break;
      case 3:
         if (Flags.isJustPressed(8)) {
            this.subCursor = --this.subCursor < 0 ? 0 : this.subCursor;
            return;
         }

         if (Flags.isJustPressed(4)) {
            // Clamped to helpLines.length - 5 so the last screen still shows five lines.
            this.subCursor = ++this.subCursor >= this.helpLines.length - 5 ? this.helpLines.length - 5 : this.subCursor;
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.openSystemPage(0);
            return;
         }
         break;
      // Exit prompt: option 0 switches the display to SplashScreen2, option 1 returns to the list.
      case 13:
         if (Flags.isJustPressed(8)) {
            this.subCursor = 0;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.subCursor = 1;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            switch(this.subCursor) {
            case 0:
               Flags.getInstance().switchTo(SplashScreen2.getInstance());
               return;
            case 1:
               this.openSystemPage(0);
               break;
            default:
               break;
            }
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.openSystemPage(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Exit prompt painter: panel shape 15, title frameTable[7][12] and two options 30 pixels apart,
    * the selected one in the highlight colour.
    */
   private static void drawChoiceMenu(Graphics g, int cursor) {
      drawPanel(g, 15, 58, 118, 124, 96);
      DrawUtil.drawSpriteRow(g, frameTable[7][12], 0, 120, 139, 2);

      for(byte option = 0; option < 2; ++option) {
         g.setColor(cursor == option ? 16705972 : 10385735);
         DrawUtil.drawSpriteRow(g, frameTable[7][9 + option], -1, 120, 160 + option * 30, 2);
      }

   }

   /**
    * Same layout as drawChoiceMenu with the title frameTable[7][8]; drawn for the save page.
    */
   private static void drawSaveConfirm(Graphics g, int cursor) {
      drawPanel(g, 15, 58, 118, 124, 96);
      DrawUtil.drawSpriteRow(g, frameTable[7][8], 0, 120, 139, 2);

      for(byte option = 0; option < 2; ++option) {
         g.setColor(cursor == option ? 16705972 : 10385735);
         DrawUtil.drawSpriteRow(g, frameTable[7][9 + option], -1, 120, 160 + option * 30, 2);
      }

   }

   /**
    * Mirrors handleSystemInput: each page value selects its painter, and subCursor carries the
    * choice.
    */
   public final void drawSystemMenu(Graphics g) {
      switch(this.screen) {
      case 0:
         this.drawSystemList(g, this.cursor);
         return;
      case 1:
         drawSaveConfirm(g, this.subCursor);
         return;
      case 2:
         drawVolumeBars(g);
         break;
      case 3:
         this.drawHelpPage(g, this.subCursor);
         return;
      case 13:
         drawChoiceMenu(g, this.subCursor);
         return;
      default:
         break;
      }
   }

   /**
    * Rows are spread over 171 pixels by integer division. With four options the highlight tops are
    * 75, 117, 160 and 203, and labels sit 10 pixels lower. Style 0 is used only for an option
    * value of 5.
    */
   private void drawSystemList(Graphics g, int selected) {
      drawPanel(g, 17, 32, 56, 176, 208);
      this.drawYesNoButtons(g, 32, 56, 176, 208);
      int count = menuOptions.length;

      for(byte option = 0; option < count; ++option) {
         if (option == selected) {
            drawPanel(g, 1, 90, 75 + 171 * option / menuOptions.length, 60, 18);
         }

         if (menuOptions[option] == 5) {
            DrawUtil.drawSpriteRow(g, frameTable[7][menuOptions[option]], 0, 120, 85 + 171 * option / menuOptions.length, 2);
         } else {
            DrawUtil.drawSpriteRow(g, frameTable[7][menuOptions[option]], 1, 120, 85 + 171 * option / menuOptions.length, 2);
         }
      }

   }

   /**
    * Static save-slot painter with three pages: 0 the two slots 65 pixels apart, 1 a two-option
    * list, and 2 a confirm with options 20 pixels apart. Slot data comes from GameData.saveData.
    */
   public static void drawSaveSlots(Graphics g, int page, int selected) {
      switch(page) {
      case 0:
         drawPanel(g, 30, 32, 56, 176, 208);
         DrawUtil.drawText(g, "返回", 203, 254, 40, 16439945);
         DrawUtil.drawSpriteRow(g, frameTable[7][1], 3, 120, 92, 3);

         for(byte slot = 0; slot < 2; ++slot) {
            drawPanel(g, 29, 75, 120 + slot * 65, 90, 40);
            if (slot == selected) {
               drawPanel(g, 28, 65, 120 + slot * 65, 110, 40);
               g.setColor(16252764);
               g.drawRect(64, 119 + slot * 65, 111, 41);
            }

            g.setColor(selected == slot ? 10434364 : 0);
            // Field 0 of a save record equal to 0 marks it empty, and the slot then shows a label
            // and its 1-based number. Otherwise field 2 is printed and field 1 picks the wnTable
            // sprite row.
            if (GameData.saveData[slot][0] == 0) {
               DrawUtil.drawSpriteRow(g, frameTable[8][2], -1, 120, 138 + slot * 65, 2);
               DrawUtil.drawNumber(g, slot + 1, 140, 138 + slot * 65, 1, 6);
            } else {
               DrawUtil.drawNumber(g, GameData.saveData[slot][2], 142, 141 + slot * 65, 1, 10);
               DrawUtil.drawSpriteRow(g, frameTable[1][12], -1, 145, 135 + slot * 65, 0);
               DrawUtil.drawSpriteRow(g, GameData.wnTable[GameData.saveData[slot][1]], -1, 84, 135 + slot * 65, 0);
            }
         }
         break;
      case 1:
         drawPanel(g, 29, 70, 118, 100, 96);

         for(byte option = 0; option < 2; ++option) {
            g.setColor(selected == option ? 10434364 : 0);
            DrawUtil.drawSpriteRow(g, frameTable[8][option], -1, 120, 150 + option * 30, 2);
         }
         break;
      case 2:
         drawPanel(g, 29, 70, 118, 100, 96);
         DrawUtil.drawSpriteRow(g, frameTable[8][1], 0, 120, 139, 2);

         for(byte option = 0; option < 2; ++option) {
            g.setColor(selected == option ? 10434364 : 0);
            DrawUtil.drawSpriteRow(g, frameTable[7][9 + option], -1, 120, 160 + option * 20, 2);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Private so instances come only from getInstance.
    */
   private MenuScreen() {
      this.suppressYes = false;
      this.frameSpeed = 1;
      this.totalFrames = 0;
      this.elapsed = 0;
      this.slots = new short[5][4];

      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index][0] = -1;
      }

   }

   /**
    * Lazily creates the shared instance. init runs on the first call, so resources load on first
    * use.
    */
   public static MenuScreen getInstance() {
      if (instance == null) {
         instance = new MenuScreen();
         instance.init();
      }

      return instance;
   }

   /**
    * Order matters: map data first, then the four sprite sheets under /j/, then GameData and its
    * number images, and the menu state reset last.
    */
   private void init() {
      this.loadData();
      needsRedraw = true;
      uiSheet = FrameAnimation.load("/j/ui");
      titleSheet = FrameAnimation.load("/j/title");
      iconSheet = FrameAnimation.load("/j/ut");
      portraitSheet = FrameAnimation.load("/j/p");
      // Called for its side effect of creating GameData before its number images are loaded.
      GameData.getInstance();
      GameData.loadNumberImages();
      this.resetState();
   }

   /**
    * Reads the map tables once; later calls do nothing because mapRooms is then non-null.
    * roomRanges precedes mapRooms in the stream. An IOException is ignored, leaving whatever was
    * read so far.
    */
   private void loadData() {
      if (this.mapRooms == null) {
         DataInputStream stream;
         stream = new DataInputStream(this.getClass().getResourceAsStream("/data/wm.d"));

         try {
            this.roomRanges = GraphicsUtil.readShortMatrix(stream, this.roomRanges);
            this.mapRooms = GraphicsUtil.readShortMatrix(stream, this.mapRooms);
            stream.close();
         } catch (IOException e) {
         }

      }
   }

   /**
    * Called once per frame for the in-game menu. A non-zero Flags.inputMask marks the page for a
    * full repaint; screen 1 has no handler here.
    */
   public final void tick() {
      if (Flags.inputMask != 0) {
         needsRedraw = true;
      }

      switch(this.screen) {
      case 0:
         this.handleMainMenu();
         break;
      case 2:
         this.handleSkillUpgrade();
         break;
      case 3:
         this.handleEquipMenu();
         break;
      case 4:
         this.moveMap();
         break;
      case 5:
         this.handleEnhance();
         break;
      case 6:
         this.handleShopBuy();
         break;
      case 7:
         this.handleConfirm();
      }

   }

   /**
    * Sets itemTotal for bag tab cursor + 1 (8 maps to 9) as one past the last entry with a
    * non-zero count, so empty gaps inside the list still count: counts {3, 0, 2, 0, 0} give 3.
    * Also resets the grid to its first cell.
    */
   private void resetSelection() {
      this.itemTotal = 0;
      int tab;
      if ((tab = this.cursor + 1) == 8) {
         tab = 9;
      }

      for(int index = GameSession.inventory[tab].length - 1; index >= 0; --index) {
         if (GameSession.inventory[tab][index][2] != 0) {
            this.itemTotal = index + 1;
            break;
         }
      }

      this.scrollTop = 0;
      this.subCursor = 0;
      this.column = 0;
   }

   /**
    * Equipment page. subState 0 moves between slot positions, 1 walks the 6-wide bag grid of the
    * slot's tab, and 2 runs an action chosen from actionSlots[mode]. Paths that break out of the
    * switch end with setSubState(nextState).
    */
   private void handleEquipMenu() {
      int nextState;
      switch(this.subState) {
      case 0:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
            }

            return;
         }

         // Mask 2 moves 0 to 1, toggles within the pairs 1/2 and 3/4, and cycles 7 to 6 to 5 with
         // 5 going back to 7. Every move reruns resetSelection so itemTotal matches the new slot's
         // tab.
         if (Flags.isJustPressed(2)) {
            if (this.cursor == 0) {
               this.cursor = 1;
            } else if (this.cursor > 0 && this.cursor < 5) {
               if (this.cursor % 2 == 0) {
                  this.cursor = this.cursor - 1;
               } else {
                  this.cursor = this.cursor + 1;
               }
            } else if (this.cursor == 5) {
               this.cursor = 7;
            } else if (this.cursor > 5) {
               --this.cursor;
            }

            this.resetSelection();
            return;
         }

         // Mask 8 climbs: 1 or 2 to 0, 3 or 4 to 1 or 2, 5 to 3, 6 to 0 and 7 to 4; from 0 it
         // leaves for the main menu.
         if (Flags.isJustPressed(8)) {
            if (this.cursor == 0) {
               this.cursor = 0;
               this.changeScreen(0);
            } else if (this.cursor == 1 || this.cursor == 2) {
               this.cursor = 0;
            } else if (this.cursor == 3 || this.cursor == 4) {
               this.cursor -= 2;
            } else if (this.cursor == 7) {
               this.cursor = 4;
            } else if (this.cursor == 5) {
               this.cursor = 3;
            } else if (this.cursor == 6) {
               this.cursor = 0;
            }

            this.resetSelection();
            return;
         }

         // Mask 4 descends: 0 to 1, 1 or 2 to 3 or 4, 3 to 5 and 4 to 7. From 5, 6 or 7 it opens
         // the bag grid instead.
         if (Flags.isJustPressed(4)) {
            if (this.cursor == 0) {
               this.cursor = 1;
            } else if (this.cursor != 1 && this.cursor != 2) {
               if (this.cursor == 3) {
                  this.cursor = 5;
               } else if (this.cursor == 4) {
                  this.cursor = 7;
               } else {
                  this.setSubState(1);
                  this.resetSelection();
               }
            } else {
               this.cursor += 2;
            }

            this.resetSelection();
            return;
         }

         // Mask 1 mirrors mask 2: 0 to 2, toggles the pairs, and cycles 5 to 6 to 7 with 7 going
         // back to 5.
         if (Flags.isJustPressed(1)) {
            if (this.cursor == 0) {
               this.cursor = 2;
            } else if (this.cursor > 0 && this.cursor < 5) {
               if (this.cursor % 2 == 0) {
                  this.cursor = this.cursor - 1;
               } else {
                  this.cursor = this.cursor + 1;
               }
            } else if (this.cursor == 7) {
               this.cursor = 5;
            } else if (this.cursor > 4) {
               ++this.cursor;
            }

            this.resetSelection();
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.cursor = 0;
            this.resetSelection();
            this.changeScreen(0);
            return;
         }

         if (Flags.isJustPressed(4112)) {
            this.setSubState(1);
            this.resetSelection();
            return;
         }

         return;
      case 1: {
         int tab;
         if ((tab = this.cursor + 1) == 8) {
            tab = 9;
         }

         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               // pendingRepaint makes drawInventory repaint its main block once after the dialog,
               // even in states it normally skips.
               this.pendingRepaint = true;
            }

            return;
         }

         // Bag grid: the entry index is subCursor * 6 + column. Moving up from the first row
         // returns to slot selection.
         if (Flags.isJustPressed(8)) {
            if (this.subCursor == 0) {
               nextState = 0;
               break;
            }

            --this.subCursor;
            return;
         }

         if (Flags.isJustPressed(4)) {
            // Moves down only when the cell below in the same column holds an entry. With 10
            // entries, row 0 column 5 cannot move, since 6 + 5 = 11.
            if ((this.subCursor + 1) * 6 + this.column < this.itemTotal) {
               ++this.subCursor;
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            if (this.column > 0) {
               --this.column;
            }

            return;
         }

         if (Flags.isJustPressed(1)) {
            // Moves right while a later entry exists, capped at column 5.
            if (this.subCursor * 6 + this.column < this.itemTotal - 1) {
               this.column = ++this.column > 5 ? 5 : this.column;
            }

            return;
         }

         // Tab 9 entries open the action list (mode 1) only when itemTable field 4 is 0; entries
         // from other tabs always open it with mode 0. selectedRecord refers to the same array as
         // the inventory row.
         if (Flags.isJustPressed(4112) && this.subCursor * 6 + this.column < this.itemTotal) {
            switch(tab) {
            case 9:
               switch(GameData.itemTable[tab][GameSession.inventory[tab][this.subCursor * 6 + this.column][1]][4]) {
               case 0:
                  this.mode = 1;
                  this.selectedRecord = GameSession.inventory[tab][this.subCursor * 6 + this.column];
                  this.setSubState(2);
                  break;
               default:
                  break;
               }
               return;
            default:
               this.mode = 0;
               this.selectedRecord = GameSession.inventory[tab][this.subCursor * 6 + this.column];
               nextState = 2;
               this.setSubState(nextState);
               return;
            }
         }

         if (Flags.isJustPressed(8192)) {
            nextState = 0;
            break;
         }

         return;
      }
      case 2:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               this.pendingRepaint = true;
            }

            return;
         }

         if (Flags.isJustPressed(8)) {
            // choice wraps around the current action list in both directions.
            this.choice = --this.choice < 0 ? actionSlots[this.mode].length - 1 : this.choice;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.choice = ++this.choice >= actionSlots[this.mode].length ? 0 : this.choice;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            int action = actionSlots[this.mode][this.choice];
            switch(action) {
            // Action 3 needs record field 3 below 3 and then moves to subState 3.
            case 3:
               if (this.selectedRecord[3] < 3) {
                  this.setSubState(3);
                  return;
               }

               TextPanel.getInstance().setText(5, "不可继续强化!".toCharArray());
               return;
            case 6:
               // Equip needs itemTable field 1 to be at most GameSession.heroLevel. After equip or
               // use, mode 0 returns to slot selection and mode 1 to the bag grid.
               if (GameData.itemTable[this.selectedRecord[0]][this.selectedRecord[1]][1] <= GameSession.heroLevel) {
                  GameSession.getInstance().equipItem(this.selectedRecord);
                  this.resetSelection();
                  TextPanel.getInstance().setText(5, "装备成功！".toCharArray());
               } else {
                  TextPanel.getInstance().setText(5, "等级不足,无法装备！".toCharArray());
               }

               this.setSubState(this.mode == 0 ? 0 : 1);
               return;
            case 7:
               // Use is refused when hero hp is already at or above stat 7.
               if (GameSession.hero.hp < GameSession.hero.getStat((byte)7)) {
                  GameSession.getInstance().useItem(this.selectedRecord[0], this.selectedRecord[1]);
                  this.resetSelection();
                  TextPanel.getInstance().setText(5, "物品使用成功！".toCharArray());
               } else {
                  TextPanel.getInstance().setText(5, "生命值已满！".toCharArray());
               }

               this.setSubState(this.mode == 0 ? 0 : 1);
               return;
            case 9:
               GameSession.getInstance();
               // Sale price is itemTable field 2 × multiplier × 5, so field 2 = 30 with multiplier
               // 1 sells one unit for 150 gold. One unit is removed and the list recounted.
               GameSession.addGold(GameData.itemTable[this.selectedRecord[0]][this.selectedRecord[1]][2] * this.multiplier * 5);
               GameSession.getInstance().consumeItem(this.selectedRecord[0], this.selectedRecord[1], 1);
               TextPanel.getInstance().setText(5, "出售成功！".toCharArray());
               this.resetSelection();
               this.setSubState(1);
               return;
            // Any other code repaints the slot view and returns to subState 0.
            default:
               this.pendingRepaint = true;
               this.setSubState(0);
               return;
            }
         }

         // Back goes to slot selection from mode 0 and to the bag grid from mode 1.
         if (Flags.isJustPressed(8192)) {
            if (this.mode == 0) {
               nextState = 0;
            } else {
               nextState = 1;
            }

            break;
         }

         return;
      default:
         return;
      }

      this.setSubState(nextState);
   }

   /**
    * Paints the equipment page: detail fields for the chosen record, two visible rows of the bag
    * tab, the eight equipped icons and the cursor frame, plus the action list in subState 2.
    */
   private void drawInventory(Graphics g) {
      int tab;
      if ((tab = this.cursor + 1) == 8) {
         tab = 9;
      }

      // States 0-4, 8 and 9 always draw the main block. Any other state draws it only once, when
      // pendingRepaint is set, and that clears the flag.
      l1: {
         switch(this.subState) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 8:
         case 9:
            break;
         default:
            if (!this.pendingRepaint) {
               break l1;
            }

            this.pendingRepaint = false;
         }

         short[] record = null;
         switch(this.subState) {
         case 0:
            if (this.cursor < 0) {
               this.cursor = 0;
            }

            // Slot cursor + 1 indexes equippedItems. Cursor 8 has no record and clears the detail
            // fields below.
            if (this.cursor != 8) {
               record = GameSession.equippedItems[this.cursor + 1];
            }
            break;
         case 1:
            record = GameSession.inventory[tab][this.subCursor * 6 + this.column];
            break;
         default:
            record = this.selectedRecord;
         }

         if (this.subState == 0 && this.cursor == 8) {
            // offsetX 0 tells drawOverlay to skip the detail panel.
            this.offsetX = 0;
            this.socketCount = 0;
         } else {
            // Record fields: 0 kind, 1 index into itemTable, 2 count, 3 passed to computeOffset, 4
            // socket count, and 5 onward the socket entries.
            this.offsetX = record[0];
            this.offsetY = record[1];
            this.enhanceLevel = record[3];
            this.socketCount = record[4];
         }

         // First visible row is subCursor - 1, at least 0 and at most rows - 3, where rows =
         // (itemTotal + 5) / 6. With 20 entries rows is 4, so subCursor 3 gives 2, which is
         // clamped to 1.
         this.scrollTop = this.subCursor - 1;
         this.scrollTop = this.scrollTop <= 0 ? 0 : (this.scrollTop > (this.itemTotal + 5) / 6 - 3 && (this.itemTotal + 5) / 6 - 3 >= 0 ? (this.itemTotal + 5) / 6 - 3 : this.scrollTop);
         short[][] items = GameSession.inventory[tab];

         for(byte row = 0; row < 2; ++row) {
            for(byte col = 0; col < 6; ++col) {
               int x = 48 + col * 26;
               int y = 183 + row * 24;
               // Cells past the tab's array are skipped, and entries with count 0 draw nothing.
               if ((this.scrollTop + row) * 6 + col < items.length) {
                  this.drawIconWithCount(g, items[(this.scrollTop + row) * 6 + col][0], items[(this.scrollTop + row) * 6 + col][1], items[(this.scrollTop + row) * 6 + col][2], x, y);
               }
            }
         }

         // x/y offsets of the eight equipment slots
         short[] slotOffsets = new short[]{82, 19, 35, 40, 128, 40, 35, 73, 128, 73, 53, 105, 85, 105, 117, 105};

         for(byte slot = 0; slot < 8; ++slot) {
            int x = 32 + slotOffsets[slot << 1];
            int y = 51 + slotOffsets[(slot << 1) + 1];
            // The eighth icon is always kind 9 index 0, not an equipped item.
            if (slot == 7) {
               drawIcon(g, 9, 0, x, y);
            } else {
               drawIcon(g, GameSession.equippedItems[slot + 1][0], GameSession.equippedItems[slot + 1][1], x, y);
            }
         }

         if (this.screen == 3) {
            if (this.subState == 0) {
               // Highlight frame: centred on the slot in subState 0, otherwise on the grid cell,
               // with cells 26 pixels wide and 22 pixels apart.
               drawPanel(g, 100, 32 + slotOffsets[this.cursor << 1] + 8, 51 + slotOffsets[(this.cursor << 1) + 1] + 10, 30, 30);
            } else {
               drawPanel(g, 100, 56 + this.column * 26, 192 + this.subCursor * 22, 26, 24);
            }
         }
      }

      switch(this.subState) {
      case 2:
         // Action panel height grows by 24 per option and stays centred on y 125: two options give
         // top 79 and height 92.
         drawPanel(g, 15, 56, 145 - (24 * actionSlots[this.mode].length >> 1) - 42, 128, 44 + 24 * actionSlots[this.mode].length);
         this.drawYesNoButtons(g, 56, 145 - (24 * actionSlots[this.mode].length >> 1) - 42, 128, 44 + 24 * actionSlots[this.mode].length);

         for(byte option = 0; option < actionSlots[this.mode].length; ++option) {
            g.setColor(option == this.choice ? 16705972 : 10385735);
            DrawUtil.drawSpriteRow(g, frameTable[5][actionSlots[this.mode][option] - 3], -1, 120, 130 - ((actionSlots[this.mode].length >> 1) - option) * 24, 2);
         }
      case 1:
      case 3:
      default:
      }
   }

   /**
    * Stores the subState and reloads hero stats on every path. Entering 1 resets the cell if it is
    * past itemTotal and falls back to 0 when the tab is empty; entering 9 resets multiplier.
    */
   private void setSubState(int state) {
      this.subState = state;
      switch(state) {
      case 1:
         if (this.subCursor * 6 + this.column >= this.itemTotal) {
            this.subCursor = 0;
            this.column = 0;
         }

         if (this.itemTotal <= 0) {
            this.setSubState(0);
            return;
         }
         break;
      case 9:
         this.multiplier = 1;
      }

      GameSession.hero.loadStats();
   }

   /**
    * Places the hero near the view centre: hero position × 3 / 64, plus the mapRooms entry for
    * GameData.stageId, minus 120 and 176. A hero at posX 640 adds 30 pixels.
    */
   private void centerMap() {
      this.offsetX = -120 + this.mapRooms[GameData.stageId][0] + (GameSession.hero.posX * 3 >> 6);
      this.offsetY = -176 + this.mapRooms[GameData.stageId][1] + (GameSession.hero.posY * 3 >> 6);
   }

   /**
    * Scrolls 6 pixels per frame in one held direction, checked in the order of masks 8, 4, 2 and
    * 1. Exit is checked only when nothing is held.
    */
   private void moveMap() {
      if (Flags.isHeld(8)) {
         this.offsetY -= 6;
      } else if (Flags.isHeld(4)) {
         this.offsetY += 6;
      } else if (Flags.isHeld(2)) {
         this.offsetX -= 6;
      } else if (Flags.isHeld(1)) {
         this.offsetX += 6;
      } else if (Flags.isJustPressed(8192)) {
         this.changeScreen(0);
      }

   }

   /**
    * Draws the rooms of the current range in three passes, outer outlines, then inner borders,
    * then fills, so each pass covers the previous one across all rooms. Cells are 30 pixels,
    * shifted 25 up and by the scroll offsets.
    */
   private void drawMap(Graphics g) {
      short firstRoom = 0;
      int roomCount = 0;

      for (int range = 0; range < roomRanges.length; ++range) {
         // A range [first, last] holds its last room too. If several ranges contain the level, the
         // last match wins. With no match roomCount stays 0 and no rooms are drawn.
         if (GameData.levelIndex >= roomRanges[range][0]
                 && GameData.levelIndex <= roomRanges[range][1]) {
            firstRoom = roomRanges[range][0];
            roomCount = roomRanges[range][1] - roomRanges[range][0] + 1;
         }
      }

      // Clips to the inside of the map frame while rooms are drawn; the clip is widened back to
      // the page rectangle before the legend.
      drawPanel(g, 4, 45, 83, 150, 124);
      g.setClip(48, 86, 144, 118);

      int room;
      for (room = firstRoom; room < firstRoom + roomCount; ++room) {
         g.setColor(14203016);
         g.drawRect(
                 mapRooms[room][0] * 30 - offsetX - 1,
                 -25 + mapRooms[room][1] * 30 - offsetY - 1,
                 mapRooms[room][2] * 30 + 2,
                 mapRooms[room][3] * 30 + 2);
      }

      for (room = firstRoom; room < firstRoom + roomCount; ++room) {
         g.setColor(7353876);
         g.drawRect(
                 mapRooms[room][0] * 30 - offsetX,
                 -25 + mapRooms[room][1] * 30 - offsetY,
                 mapRooms[room][2] * 30,
                 mapRooms[room][3] * 30);
         g.setColor(13339725);
         g.drawRect(
                 mapRooms[room][0] * 30 - offsetX + 1,
                 -25 + mapRooms[room][1] * 30 - offsetY + 1,
                 mapRooms[room][2] * 30 - 2,
                 mapRooms[room][3] * 30 - 2);
      }

      for (room = firstRoom; room < firstRoom + roomCount; ++room) {
         // Fill colour: the current room, rooms with field 4 = -2, or the default.
         if (GameData.levelIndex == room) {
            g.setColor(239);
         } else if (mapRooms[room][4] == -2) {
            g.setColor(61184);
         } else {
            g.setColor(16310416);
         }

         g.fillRect(
                 mapRooms[room][0] * 30 - offsetX + 2,
                 -25 + mapRooms[room][1] * 30 - offsetY + 2,
                 mapRooms[room][2] * 30 - 3,
                 mapRooms[room][3] * 30 - 3);
      }

      g.setClip(32, 56, 176, 208);
      g.setColor(239);
      // Legend swatches use the same two colours as the room fills.
      g.fillRect(51, 207, 16, 16);
      DrawUtil.drawText(g, "主角", 76, 207, 20, 10385735);
      g.setColor(61184);
      g.fillRect(149, 207, 16, 16);
      DrawUtil.drawText(g, "任务", 174, 207, 20, 10385735);
   }

   /**
    * Builds the data a tab needs before it is shown; the command is menuIndex + 1. Commands 1 and
    * 5 need nothing here.
    */
   public final void handleCommand(int command) {
      switch(command) {
      case 2:
         this.countVisible();
         break;
      case 3:
         this.resetSelection();
         break;
      case 4:
         this.centerMap();
         break;
      case 5:
      case 8:
      default:
         break;
      case 6:
         this.countRecords();
         break;
      case 7:
         this.loadBagItems();
      }

   }

   private void handleMainMenu() {
      // Tab changes wrap between 0 and maxMenuIndex and rebuild that tab's data at once.
      if (Flags.isJustPressed(2)) {
         this.menuIndex = --this.menuIndex < 0 ? maxMenuIndex : this.menuIndex;
         this.handleCommand(this.menuIndex + 1);
      } else if (Flags.isJustPressed(1)) {
         this.menuIndex = ++this.menuIndex > maxMenuIndex ? 0 : this.menuIndex;
         this.handleCommand(this.menuIndex + 1);
      } else if (Flags.isJustPressed(8192)) {
         GameWorld.getInstance().setState(1);
      } else if (Flags.isJustPressed(4116) && this.menuIndex + 1 != 1) {
         this.changeScreen(this.menuIndex + 1);
      }

   }

   /**
    * Steps MidiPlayer.volume within 0 to 8 and calls setTrack with the current track after each
    * change.
    */
   public static void adjustVolume() {
      if (Flags.isJustPressed(1)) {
         if (MidiPlayer.volume < 8) {
            ++MidiPlayer.volume;
            MidiPlayer.setTrack(MidiPlayer.track);
         }
      } else if (Flags.isJustPressed(2)) {
         if (MidiPlayer.volume > 0) {
            --MidiPlayer.volume;
            MidiPlayer.setTrack(MidiPlayer.track);
         }
      }

   }

   /**
    * Stat grid: stat & 1 picks x 85 or 156, and stat / 2 the row, 17 pixels apart from y 176. The
    * level is printed twice, at 90,81 and at 170,152.
    */
   private static void drawStats(Graphics g) {
      for(byte stat = 0; stat < 6; ++stat) {
         DrawUtil.drawNumber(g, GameSession.hero.getStat(statIds[stat]), 85 + (stat & 1) * 71, 176 + stat / 2 * 17, 2, 6);
      }

      DrawUtil.drawNumber(g, GameSession.experience, 87, 138, 2, 6);

      for(byte stat = 0; stat < 2; ++stat) {
         DrawUtil.drawNumber(g, GameSession.hero.getStat(statIds[stat + 6]), 90, 101 + stat * 17, 2, 6);
      }

      DrawUtil.drawNumber(g, GameSession.heroLevel, 90, 81, 2, 6);
      DrawUtil.drawNumber(g, GameSession.heroLevel, 170, 152, 2, 6);
   }

   private static void drawGold(Graphics g) {
      DrawUtil.drawNumber(g, GameSession.gold, 105, 232, 1, 6);
   }

   /**
    * Zeros every page cursor, including menuIndex, and returns to the main menu page.
    */
   private void resetState() {
      this.screen = 0;
      this.subState = 0;
      this.menuIndex = 0;
      this.cursor = 0;
      this.subCursor = 0;
      this.column = 0;
      this.mode = 0;
      this.choice = 0;
   }

   /**
    * Opens a page with fresh cursors. Screen 0 asks GameWorld to redraw; screen 2 falls back to 0
    * when itemTotal is 0 and otherwise starts with subCursor 1.
    */
   public final void changeScreen(int target) {
      this.screen = (byte)target;
      this.subState = 0;
      this.cursor = 0;
      this.subCursor = 0;
      this.column = 0;
      this.mode = 0;
      this.choice = 0;
      switch(target) {
      case 0:
         GameWorld.requestRedraw();
         break;
      case 2:
         if (this.itemTotal == 0) {
            this.changeScreen(0);
            return;
         }

         this.subCursor = 1;
         break;
      default:
         break;
      }

      needsRedraw = true;
   }

   /**
    * Splits pageLayouts into rows shared by every page (field 1 = 0) and rows for menuIndex + 1.
    * It strips the first two fields and draws the shared set first, so page shapes overlay it.
    */
   private void drawLayout(Graphics g) {
      int length;
      short[][] common = new short[length = pageLayouts.length][];
      short[][] page = new short[length][];
      int commonCount = 0;
      int pageCount = 0;

      int index;
      for(index = 0; index < length; ++index) {
         if (pageLayouts[index][1] == 0) {
            common[commonCount] = new short[pageLayouts[index].length - 2];
            System.arraycopy(pageLayouts[index], 2, common[commonCount], 0, common[commonCount].length);
            ++commonCount;
         } else if (pageLayouts[index][1] == this.menuIndex + 1) {
            page[pageCount] = new short[pageLayouts[index].length - 2];
            System.arraycopy(pageLayouts[index], 2, page[pageCount], 0, page[pageCount].length);
            ++pageCount;
         }
      }

      this.drawShapes(g, common, commonCount);
      this.drawShapes(g, page, pageCount);
   }

   // Each record starts with a shape type followed by its parameters.
   private void drawShapes(Graphics g, short[][] shapes, int total) {
      for(int n = 0; n < total; ++n) {
         int lineX = 0;
         int lineY = 0;
         switch(shapes[n][0]) {
         // Banner: x, y, width and height, then palette indices for the nested fills.
         case 0: {
            short x = shapes[n][1];
            short y = shapes[n][2];
            short w = shapes[n][3];
            short h = shapes[n][4];
            int[] colors = new int[shapes[n].length - 5];

            for(int k = 0; k < colors.length; ++k) {
               colors[k] = palette[shapes[n][5 + k]];
            }

            drawBanner(g, x, y, w, h, colors);
            break;
         }
         // Grid of banners: field 1 packs columns × 100 + rows, so 203 means 2 columns of 3 rows.
         // Each step adds the size plus the gap.
         case 1: {
            int columns = shapes[n][1] / 100;
            int rows = shapes[n][1] % 100;
            short x = shapes[n][2];
            short y = shapes[n][3];
            short w = shapes[n][4];
            short h = shapes[n][5];
            short gapX = shapes[n][6];
            short gapY = shapes[n][7];
            int[] colors = new int[shapes[n].length - 8];

            for(int k = 0; k < colors.length; ++k) {
               colors[k] = palette[shapes[n][8 + k]];
            }

            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < columns; ++col) {
                  drawBanner(g, x + col * (w + gapX), y + row * (h + gapY), w, h, colors);
               }
            }
            break;
         }
         // Number: value, position, size index and an index into numberAnchors.
         case 3: {
            short value = shapes[n][1];
            short x = shapes[n][2];
            short y = shapes[n][3];
            short sizeIndex = shapes[n][4];
            short anchorIndex = shapes[n][5];
            DrawUtil.drawNumber(g, value, x, y, sizeIndex, numberAnchors[anchorIndex]);
            break;
         }
         case 4: {
            short cell = shapes[n][1];
            short x = shapes[n][2];
            short y = shapes[n][3];
            short anchor = shapes[n][4];
            iconSheet.drawCell(g, cell, x, y, anchor);
            break;
         }
         case 5: {
            short frame = shapes[n][1];
            short x = shapes[n][2];
            short y = shapes[n][3];
            iconSheet.drawFrame(g, frame, x, y);
            break;
         }
         // Line run: direction 0 is horizontal at y field 3, otherwise vertical at x field 2.
         // Segment k has length field 4 + 2k and colour field 5 + 2k. The first start comes from
         // field 2 or 3, and later starts advance by field 2 + 2k, the previous segment's length
         // field, so segments join end to end.
         case 7: {
            short direction = shapes[n][1];
            int dataLength = shapes[n].length - 4;

            for(int seg = 0; seg < dataLength >> 1; ++seg) {
               g.setColor(palette[shapes[n][4 + (seg << 1) + 1]]);
               if (direction == 0) {
                  int endX = (lineX += shapes[n][2 + (seg << 1)]) + shapes[n][4 + (seg << 1)];
                  short fixedY;
                  lineY = fixedY = shapes[n][3];
                  g.drawLine(lineX, lineY, endX, fixedY);
               } else {
                  if (seg == 0) {
                     lineY += shapes[n][3];
                  } else {
                     lineY += shapes[n][2 + (seg << 1)];
                  }

                  int endY = lineY + shapes[n][4 + (seg << 1)];
                  short fixedX;
                  lineX = fixedX = shapes[n][2];
                  g.drawLine(lineX, lineY, fixedX, endY);
               }
            }
            break;
         }
         // Frame grid: field 1 packs columns × 100 + rows, then frame, x, y and steps. The page-2
         // record {8,203,11,58,70,95,39} draws frame 11 at 58,70, 153,70, 58,109, and so on for 2
         // × 3 cells.
         case 8: {
            int columns = shapes[n][1] / 100;
            int rows = shapes[n][1] % 100;
            short frame = shapes[n][2];
            short x = shapes[n][3];
            short y = shapes[n][4];
            short stepX = shapes[n][5];
            short stepY = shapes[n][6];

            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < columns; ++col) {
                  iconSheet.drawFrame(g, frame, x + col * (0 + stepX), y + row * (0 + stepY));
               }
            }
            break;
         }
         // Outline rings: one drawRect per colour, each inset 1 pixel.
         case 9: {
            short x = shapes[n][1];
            short y = shapes[n][2];
            short w = shapes[n][3];
            short h = shapes[n][4];
            int[] colors = new int[shapes[n].length - 5];

            for(int k = 0; k < colors.length; ++k) {
               colors[k] = palette[shapes[n][5 + k]];
               g.setColor(colors[k]);
               g.drawRect(x + k, y + k, w - (k << 1), h - (k << 1));
            }
            break;
         }
         // Sprite-row run: count rows of frameTable[group] starting at first. Positions advance
         // before each draw, so page 1's {10,1,0,4,0,55,58,0,19,0} draws rows 0 to 3 at y 77, 96,
         // 115 and 134.
         case 10: {
            short group = shapes[n][1];
            short first = shapes[n][2];
            short count = shapes[n][3];
            short style = shapes[n][4];
            int x = shapes[n][5];
            int y = shapes[n][6];
            short stepX = shapes[n][7];
            short stepY = shapes[n][8];
            short anchor = shapes[n][9];

            for(int k = 0; k < count; ++k) {
               x += stepX;
               y += stepY;
               DrawUtil.drawSpriteRow(g, frameTable[group][k + first], style, x, y, anchor);
            }
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Works in two parts. While needsRedraw is set, the layout and the page for screen are drawn
    * once and the flag cleared; on screen 0 the page is the preview of tab menuIndex + 1. The
    * animated part after that runs on every call.
    */
   public final void drawOverlay(Graphics g) {
      if (needsRedraw) {
         drawLayout(g);
         switch (screen) {
         case 0:
            switch(menuIndex + 1) {
            case 1:
               drawStats(g);
               break;
            case 4:
               drawMap(g);
               break;
            case 2:
               drawSkillPage(g);
               break;
            case 5:
               drawSkillSlots(g);
               break;
            case 3:
               drawInventory(g);
               break;
            case 6:
               drawShopPage(g);
               break;
            }
            break;
         case 1:
            drawStats(g);
            break;
         case 2:
            drawSkillPage(g);
            break;
         case 4:
            drawMap(g);
            break;
         case 5:
            drawSkillSlots(g);
            break;
         case 6:
            drawShopPage(g);
            break;
         case 3:
            drawInventory(g);
         }

         needsRedraw = false;
      }

      int panelY = 0;
      // The else branch is the stats preview, for screen 1 or tab 1 with subState 0 and no dialog;
      // it animates the hero inside its frame.
      if ((screen != 1 && menuIndex + 1 != 1) || subState != 0 || GameWorld.dialogOpen) {
         // Equipment in slot or grid selection: an animated hero clipped to 52 by 56, then the
         // item detail panel. The panel sits at y 156 for slots 0 to 4 in subState 0 and at y 71
         // otherwise.
         if (((screen == 3 || menuIndex + 1 == 3) && (subState == 0 || subState == 1))) {
            DrawUtil.setClipEnabled(true);
            DrawUtil.setClipRect(98, 94, 52, 56);
            iconSheet.drawFrame(g, 0, 120, 160);
            animFrame = ++animFrame > GameSession.hero.getSequenceLength(1) - 1 ? 0 : animFrame;
            GameSession.hero.drawAbsolute(g, 1, animFrame, 122, 147);
            DrawUtil.setClipEnabled(false);
            panelY = 71;
            if (cursor < 5 && subState == 0) {
               panelY = 156;
            }

            if (screen == 3) {
               short[] record = null;
               // Same record choice as drawInventory.
               int tab = cursor + 1;
               switch (subState) {
                  case 0:
                     if (cursor != 8) {
                        record = GameSession.equippedItems[cursor + 1];
                     }
                     break;
                  case 1:
                     if (tab == 8) {
                        tab = 9;
                     }

                     record = GameSession.inventory[tab][subCursor * 6 + column];
                     break;
                  default:
                     record = selectedRecord;
               }

               // offsetX comes from drawInventory: 0 hides the panel, and 9 hides the level line
               // and the sockets.
               if (offsetX != 0) {
                  drawBanner(g, 44, panelY, 156, 75, new int[]{palette[0], palette[1], palette[7]});
                  drawItemIcon(g, offsetX, offsetY, 54, panelY + 10, 0);
                  if (offsetX != 9) {
                     g.setColor(6965292);
                     DrawUtil.drawSpriteRow(g, frameTable[1][12], -1, 144, panelY + 10, 0);
                     DrawUtil.drawNumber(g, GameData.itemTable[offsetX][offsetY][1], 119, panelY + 11, 1, 0);
                  }

                  g.setColor(6965292);

                  int line;
                  // itemTable field 5 counts stat pairs at fields 6 + 2i (stat id) and 7 + 2i
                  // (base value), three per row, 64 pixels apart with 13 pixels between rows.
                  for (line = 0; line < GameData.itemTable[offsetX][offsetY][5]; ++line) {
                     statId = GameData.itemTable[offsetX][offsetY][6 + (line << 1)];
                     DrawUtil.drawSpriteRow(g, frameTable[2][statId], -1, 54 + (line % 3 << 6), panelY + 40 + line / 3 * 13, 0);
                     DrawUtil.drawNumber(g, GameData.computeOffset(statId, GameData.itemTable[offsetX][offsetY][7 + (line << 1)], enhanceLevel), 86 + (line % 3 << 6), panelY + 41 + line / 3 * 13, 1, 0);
                  }

                  // Socket stats continue the same grid after the base stats, and each socket
                  // field is an index into itemTable[9]. A socket entry of 0 stops the listing.
                  if (offsetX != 9) {
                     line = GameData.itemTable[offsetX][offsetY][5];
                     g.setColor(16711680);
                     int socket = 0;

                     while (socket < socketCount) {
                        if (record[5 + socket] == 0) {
                           return;
                        }

                        statId = GameData.itemTable[9][record[5 + socket]][6];
                        DrawUtil.drawSpriteRow(g, frameTable[2][statId], -1, 54 + (line % 3 << 6), panelY + 40 + line / 3 * 13, 0);
                        DrawUtil.drawNumber(g, GameData.computeOffset(statId, GameData.itemTable[9][record[5 + socket]][7], 0), 86 + (line % 3 << 6), panelY + 41 + line / 3 * 13, 1, 0);
                        ++socket;
                        ++line;
                     }
                  }
               }
            }
         } else if (screen == 2 && subState == 0 && !GameWorld.dialogOpen && offsetX == 0 && scrollDescription) {
            g.setColor(15901319);
            g.fillRect(57, 185, 128, 38);
            ++scrollAnim;
            if (scrollAnim > 50) {
               scrollAnim = -30;
            }

            DrawUtil.setClipBounds(57, 185, 128, 38);
            drawSkillDetail(g, -scrollAnim);
            DrawUtil.setClipBounds(-1, -1, -1, -1);
         }
      } else {
         DrawUtil.setClipEnabled(true);
         DrawUtil.setClipRect(132, 71, 60, 80);
         animFrame = ++animFrame > GameSession.hero.getSequenceLength(1) - 1 ? 0 : animFrame;
         iconSheet.drawFrame(g, 16, 162, 143);
         GameSession.hero.drawAbsolute(g, 1, animFrame, 160, 133);
         DrawUtil.setClipEnabled(false);
      }

   }

   public final void drawHelpPage(Graphics g, int cursor) {
      drawPanel(g, 17, 32, 56, 176, 208);
      drawPanel(g, 13, 54, 100, 130, 135);
      DrawUtil.drawText(g, "返回", 203, 254, 40, 16439945);
      drawScrollbar(g, 140, cursor, this.helpLines.length - 5, 37, 97);
      DrawUtil.drawSpriteRow(g, frameTable[7][7], 1, 107, 80, 0);
      g.setColor(16777215);

      for(byte line = 0; line < 5; ++line) {
         if (line + cursor < this.helpLines.length) {
            g.drawString(this.helpLines[line + cursor], 120, 108 + line * 25, 17);
         }
      }

   }

   /**
    * Same layout as drawHelpPage for SplashScreen2.infoLines, with SplashScreen2.menuIcons[4] as
    * the title.
    */
   public final void drawListPage(Graphics g, int cursor) {
      drawPanel(g, 17, 32, 56, 176, 208);
      drawPanel(g, 13, 54, 100, 130, 135);
      DrawUtil.drawText(g, "返回", 203, 254, 40, 16439945);
      drawScrollbar(g, 140, cursor, SplashScreen2.infoLines.length - 5, 37, 97);
      DrawUtil.drawSpriteRow(g, SplashScreen2.menuIcons[4], 0, 120, 85, 2);
      g.setColor(16777215);

      for(byte line = 0; line < 5; ++line) {
         if (line + cursor < SplashScreen2.infoLines.length) {
            g.drawString(SplashScreen2.infoLines[line + cursor], 120, 108 + line * 25, 17);
         }
      }

   }

   /**
    * The shop page size is the length of shopData row 0.
    */
   private void countRecords() {
      this.itemTotal = GameData.shopData[0].length;
   }

   /**
    * Shop tab. In the grid, cursor is the row and subCursor the column, the reverse of the bag
    * grid; the entry is cursor * 6 + subCursor. subState 1 picks a quantity in column and keeps
    * the total price in mode.
    */
   private void handleShopBuy() {
      switch(this.subState) {
      case 0:
         if (Flags.isJustPressed(8)) {
            if (this.cursor != 0) {
               --this.cursor;
               return;
            }

            this.changeScreen(0);
            return;
         }

         if (Flags.isJustPressed(4)) {
            // Moves down only when the same column of the next row holds an entry.
            if ((this.cursor + 1) * 6 + this.subCursor < this.itemTotal) {
               ++this.cursor;
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            // Left from column 0 wraps to 5 only when cursor * 6 + 5 < itemTotal - 1. With 8
            // entries row 0 wraps to 5; with 6 it stays at 0.
            this.subCursor = --this.subCursor < 0 ? (this.cursor * 6 + 5 < this.itemTotal - 1 ? 5 : 0) : this.subCursor;
            return;
         }

         if (Flags.isJustPressed(1)) {
            if (this.cursor * 6 + this.subCursor < this.itemTotal - 1) {
               // Moves right while a later entry exists, wrapping after column 5 back to 0.
               this.subCursor = ++this.subCursor > 5 ? 0 : this.subCursor;
            }

            return;
         }

         if (Flags.isJustPressed(4112) && this.cursor * 6 + this.subCursor < this.itemTotal) {
            this.subState = 1;
            this.column = 1;
            // Opens the quantity prompt at 1 unit. The price is itemTable field 2 × 20 per unit,
            // so field 2 = 15 gives 300.
            this.mode = GameData.itemTable[GameData.shopData[0][this.cursor * 6 + this.subCursor][0]][GameData.shopData[0][this.cursor * 6 + this.subCursor][1]][2] * 20;
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.changeScreen(0);
         }
         break;
      case 1:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               // Dismissing the purchase message returns to the grid when choice is 1 or 2.
               switch(this.choice) {
               case 1:
                  this.subState = 0;
                  return;
               case 2:
                  this.subState = 0;
                  return;
               default:
                  return;
               }
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            // Quantity wraps between 1 and 100 and the total is recomputed: 3 units at field 2 =
            // 15 cost 900.
            this.column = --this.column < 1 ? 100 : this.column;
            this.mode = this.column * GameData.itemTable[GameData.shopData[0][this.cursor * 6 + this.subCursor][0]][GameData.shopData[0][this.cursor * 6 + this.subCursor][1]][2] * 20;
            return;
         }

         if (Flags.isJustPressed(1)) {
            this.column = ++this.column > 100 ? 1 : this.column;
            this.mode = this.column * GameData.itemTable[GameData.shopData[0][this.cursor * 6 + this.subCursor][0]][GameData.shopData[0][this.cursor * 6 + this.subCursor][1]][2] * 20;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            // Buys column units when gold covers mode and stores choice 2; otherwise stores choice
            // 1.
            if (GameSession.gold < this.mode) {
               TextPanel.getInstance().setText(5, "金钱不足！".toCharArray());
               this.choice = 1;
            } else {
               TextPanel.getInstance().setText(5, "购买成功！".toCharArray());
               GameSession.getInstance();
               GameSession.addGold(-this.mode);
               GameSession.getInstance().addItem(GameData.createEntry(GameData.shopData[0][this.cursor * 6 + this.subCursor][0], GameData.shopData[0][this.cursor * 6 + this.subCursor][1], this.column));
               this.choice = 2;
            }

            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.subState = 0;
         }
      default:
      }
   }

   /**
    * Eight bars, the first volume of them filled. Bar i is (i + 1) × 2 pixels high at y 146 + (7 -
    * i) × 2, so every bar ends at y 162.
    */
   public static void drawVolumeBars(Graphics g) {
      drawPanel(g, 17, 32, 56, 176, 208);
      DrawUtil.drawText(g, "返回", 203, 254, 40, 16439945);
      DrawUtil.drawSpriteRow(g, frameTable[7][11], 1, 96, 77, 0);

      for(int bar = 0; bar < 8; ++bar) {
         DrawUtil.fillColorRect(g, bar < MidiPlayer.volume ? 16776960 : 0, 80 + bar * 10 + 4, 146 + (7 - bar) * 2, 9, (1 + bar) * 2);
      }

   }

   /**
    * Loading screen: the current hint wraps at 230 / charWidth characters per line, 19 for
    * 12-pixel glyphs, with anchor 20 (TOP | LEFT). progress × 10 is shown as a percentage, so 7
    * shows 70.
    */
   public static void drawLoading(Graphics g, int progress) {
      DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
      g.setColor(16777215);
      byte perLine = (byte)(230 / KeyState.charWidth);

      for(byte index = 0; index < GameWorld.hintTexts[GameWorld.hintIndex].length; ++index) {
         g.drawChar(
                 GameWorld.hintTexts[GameWorld.hintIndex][index],
                 5 + KeyState.charWidth * (index % perLine),
                 10 + KeyState.fontHeight + KeyState.fontHeight * (index / perLine),
                 20
         );
      }

      DrawUtil.drawText(g, new StringBuffer().append("加载中     ").append(progress * 10).append("%").toString(), 235, 317 - KeyState.fontHeight, 24, 3689850);
   }

   /**
    * Ten enhancement nodes, 0 to 4 in the left column and 5 to 9 in the right, lit up to
    * lastEnhanced. On screen 5 the cursor node is highlighted and its hunterEntries pairs are
    * listed two per row. subState 1 adds the action panel.
    */
   private void drawSkillSlots(Graphics g) {
      short[][] positions = new short[][]{
              {75, 80}, {92, 93}, {65, 104}, {79, 118}, {79, 138},
              {139, 80}, {156, 93}, {129, 104}, {143, 118}, {143, 138}
      };

      int index;
      for(index = 0; index < 5; ++index) {
         if (lastEnhanced[0] >= index) {
            uiSheet.drawFrame(g, 2, positions[index][0], positions[index][1]);
         } else {
            uiSheet.drawFrame(g, 0, positions[index][0], positions[index][1]);
         }

         // Right node index + 5 is lit while lastEnhanced[1] exceeds index + 4, that is, up to and
         // including lastEnhanced[1].
         if (lastEnhanced[1] > index + 4) {
            uiSheet.drawFrame(g, 3, positions[index + 5][0], positions[index + 5][1]);
         } else {
            uiSheet.drawFrame(g, 1, positions[index + 5][0], positions[index + 5][1]);
         }
      }

      switch(this.subState) {
      case 0:
      case 1:
         if (this.screen == 5 && this.cursor > -1) {
            if (this.cursor < 5) {
               uiSheet.drawFrame(g, 2, positions[this.cursor][0], positions[this.cursor][1]);
            } else {
               uiSheet.drawFrame(g, 3, positions[this.cursor][0], positions[this.cursor][1]);
            }

            short[] entry = GameData.hunterEntries[this.cursor];
            if (this.cursor < 5) {
               DrawUtil.drawSpriteRow(g, frameTable[6][4], 3, 62, 186, 0);
            } else {
               DrawUtil.drawSpriteRow(g, frameTable[6][5], 3, 62, 186, 0);
            }

            for(index = 0; index < entry[1]; ++index) {
               this.statId = entry[2 + (index << 1)];
               DrawUtil.drawSpriteRow(g, frameTable[2][this.statId], 3, 62 + (index % 2 << 6), 186 + index / 2 * 13 + 13, 0);
               DrawUtil.drawNumber(g, entry[3 + (index << 1)], 100 + (index % 2 << 6), 186 + index / 2 * 13 + 13, 1, 0);
            }
         }
      case 2:
      default:
         switch(this.subState) {
         case 1:
            // Mode 3 has a single option, giving a panel top of 133 and a height of 68.
            drawPanel(g, 15, 56, 145 - 12 * actionSlots[this.mode].length, 128, 44 + 24 * actionSlots[this.mode].length);
            this.drawYesNoButtons(g, 56, 145 - 12 * actionSlots[this.mode].length, 128, 44 + 24 * actionSlots[this.mode].length);

            for(byte option = 0; option < actionSlots[this.mode].length; ++option) {
               g.setColor(option == this.choice ? 16705972 : 10385735);
               DrawUtil.drawSpriteRow(g, frameTable[5][actionSlots[this.mode][option] - 3], -1, 120, 160 - ((actionSlots[this.mode].length >> 1) - option) * 24, 2);
            }
         case 2:
         default:
         }
      }
   }

   /**
    * Collects flag indices 1 to textData.length - 1 whose flag is above 0 and below 99, or equal
    * to -1. Positive flags come first, then -1 flags, each group from the highest index down.
    */
   private void loadBagItems() {
      this.itemTotal = 0;

      byte index;
      for (index = 1; index < GameData.textData.length; ++index) {
         if ((GameData.flags[index] > 0 && GameData.flags[index] < 99) || GameData.flags[index] == -1) {
            ++this.itemTotal;
         }
      }

      this.selectedRecord = new short[this.itemTotal];
      int filled = 0;

      for (index = (byte) (GameData.textData.length - 1); index > 0; --index) {
         if (GameData.flags[index] > 0 && GameData.flags[index] < 99) {
            this.selectedRecord[filled] = index;
            ++filled;
         }
      }
      for (index = (byte) (GameData.textData.length - 1); index > 0; --index) {
         if (GameData.flags[index] == -1) {
            this.selectedRecord[filled] = index;
            ++filled;
         }
      }

   }

   /**
    * Enhancement page. subState 0 moves over two columns of five nodes, and subState 1 confirms
    * action 3 from actionSlots[3].
    */
   private void handleEnhance() {
      int action;
      switch(this.subState) {
      case 0:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
            }

            return;
         }

         // Up from the top of either column (0 or 5) leaves the page; cursor -1 then hides the
         // highlight in the painters.
         if (Flags.isJustPressed(8)) {
            if (this.cursor != 0 && this.cursor != 5) {
               --this.cursor;
               return;
            }

            this.changeScreen(0);
            this.cursor = -1;
            return;
         }

         if (Flags.isJustPressed(4)) {
            if (this.cursor != 4 && this.cursor != 9) {
               ++this.cursor;
            }
         } else if (Flags.isJustPressed(2)) {
            // Masks 2 and 1 both jump to the same row of the other column.
            if (this.cursor > 4) {
               this.cursor = this.cursor - 5;
            } else {
               this.cursor = this.cursor + 5;
            }
         } else if (Flags.isJustPressed(1)) {
            if (this.cursor > 4) {
               this.cursor = this.cursor - 5;
            } else {
               this.cursor = this.cursor + 5;
            }
         } else if (Flags.isJustPressed(4112)) {
            if (enhanceStats[this.cursor][0] < 8) {
               this.mode = 3;
               this.subState = 1;
               return;
            }

            TextPanel.getInstance().setText(5, "无法再次进化!".toCharArray());
            return;
         } else if (Flags.isJustPressed(8192)) {
            this.changeScreen(0);
            return;
         }
         break;
      case 1:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               this.pendingRepaint = true;
            }

            return;
         }

         if (Flags.isJustPressed(8)) {
            this.choice = --this.choice < 0 ? actionSlots[this.mode].length - 1 : this.choice;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.choice = ++this.choice >= actionSlots[this.mode].length ? 0 : this.choice;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            action = actionSlots[this.mode][this.choice];
            switch(action) {
            case 3:
               if (enhanceStats[this.cursor][0] < 8) {
                  if (this.cursor > 4) {
                     // Nodes are enhanced in order within their column: only lastEnhanced + 1 is
                     // accepted, and a refusal returns to subState 0.
                     if (this.cursor != lastEnhanced[1] + 1) {
                        TextPanel.getInstance().setText(5, "暂时不可强化!".toCharArray());
                        this.subState = 0;
                        return;
                     }
                  } else if (this.cursor != lastEnhanced[0] + 1) {
                     TextPanel.getInstance().setText(5, "暂时不可强化!".toCharArray());
                     this.subState = 0;
                     return;
                  }

                  // Cost is level × unit. On success the node becomes its column's last enhanced
                  // node and its level rises by one.
                  if (GameSession.gold >= enhanceStats[this.cursor][0] * enhanceStats[this.cursor][1]) {
                     if (this.cursor > 4) {
                        lastEnhanced[1] = (short)this.cursor;
                     } else {
                        lastEnhanced[0] = (short)this.cursor;
                     }

                     GameSession.gold -= enhanceStats[this.cursor][0] * enhanceStats[this.cursor][1];
                     enhanceStats[this.cursor][0]++;
                     TextPanel.getInstance().setText(5, "强化成功!".toCharArray());
                  } else {
                     TextPanel.getInstance().setText(5, "金钱不足!".toCharArray());
                  }
               } else {
                  TextPanel.getInstance().setText(5, "不可继续强化!".toCharArray());
               }

               this.subState = 0;
            default:
               return;
            }
         } else if (Flags.isJustPressed(8192)) {
            this.subState = 0;
            return;
         }
      case 2:
      default:
         return;
      }
   }

   /**
    * Shop painter for shopData row 0: an icon grid 26 by 24 pixels, the highlight, and on screen 6
    * the highlighted entry's detail with price field 2 × 20. subState 1 adds the quantity panel.
    */
   private void drawShopPage(Graphics g) {
      switch(this.subState) {
      case 0:
      case 1:
         drawBanner(g, 40, 174, 160, 54, new int[]{palette[0], palette[1], palette[7]});
         if (this.cursor > -1) {
            drawPanel(g, 100, 54 + this.subCursor * 26, 81 + this.cursor * 24, 22, 22);
         }

         byte index;
         for(index = 0; index < this.itemTotal; ++index) {
            drawIcon(g, GameData.shopData[0][index][0], GameData.shopData[0][index][1], 45 + index % 6 * 26, 72 + index / 6 * 24);
         }

         if (this.screen == 6) {
            // The detail's kind and index are written into offsetX/offsetY, which drawOverlay also
            // reads.
            this.offsetX = GameData.shopData[0][this.cursor * 6 + this.subCursor][0];
            this.offsetY = GameData.shopData[0][this.cursor * 6 + this.subCursor][1];
            drawItemIcon(g, this.offsetX, this.offsetY, 45, 177, 0);
            DrawUtil.drawNumber(g, GameData.itemTable[this.offsetX][this.offsetY][1], 139, 178, 1, 24);
            g.setColor(6965292);
            DrawUtil.drawSpriteRow(g, frameTable[1][0], -1, 100, 177, 0);
            DrawUtil.drawSpriteRow(g, frameTable[3][7], -1, 144, 177, 0);
            DrawUtil.drawNumber(g, GameData.itemTable[this.offsetX][this.offsetY][2] * 20, 172, 178, 1, 20);

            for(index = 0; index < GameData.itemTable[this.offsetX][this.offsetY][5]; ++index) {
               g.setColor(6965292);
               DrawUtil.drawSpriteRow(g, frameTable[2][GameData.itemTable[this.offsetX][this.offsetY][6 + (index << 1)]], -1, 45 + (index & 1) * 97, 198 + (index >> 1) * 12, 0);
               DrawUtil.drawNumber(g, GameData.itemTable[this.offsetX][this.offsetY][7 + (index << 1)], 85 + (index & 1) * 85, 199 + (index >> 1) * 12, 1, 0);
            }
         }

         drawGold(g);
      default:
         switch(this.subState) {
         case 1:
            drawPanel(g, 15, 56, 106, 128, 111);
            this.drawYesNoButtons(g, 56, 106, 128, 111);
            g.setColor(6965292);
            DrawUtil.drawSpriteRow(g, frameTable[3][7], -1, 120, 136, 3);
            drawItemIcon(g, GameData.shopData[0][this.cursor * 6 + this.subCursor][0], GameData.shopData[0][this.cursor * 6 + this.subCursor][1], 120, 150, 3);
            g.setColor(6965292);
            DrawUtil.drawSpriteRow(g, frameTable[3][3], -1, 82, 156, 0);
            DrawUtil.drawSpriteRow(g, frameTable[3][4], -1, 82, 172, 0);
            DrawUtil.drawNumber(g, this.column, 144, 162, 1, 3);
            DrawUtil.drawNumber(g, this.mode, 154, 177, 1, 3);
         case 2:
         case 3:
         default:
         }
      }
   }

   /**
    * Opens a trade panel for shopData[index]. resetState clears the cursors and
    * GameWorld.transitionFlag is set; handleShopInput clears the flag on exit.
    */
   public final void openPanel(int kind, int index) {
      this.panelKind = kind;
      this.panelIndex = index;
      this.itemTotal = GameData.shopData[index].length;
      this.resetState();
      GameWorld.transitionFlag = true;
      this.subState = 0;
   }

   /**
    * Same grid and quantity logic as handleShopBuy, but on shopData[panelIndex], with up clamped
    * at row 0 and the price factor taken from panelKind.
    */
   public final void handleShopInput() {
      switch(this.subState) {
      case 0:
         if (Flags.isJustPressed(8)) {
            this.cursor = --this.cursor < 0 ? 0 : this.cursor;
            return;
         }

         if (Flags.isJustPressed(4)) {
            if ((this.cursor + 1) * 6 + this.subCursor < this.itemTotal) {
               ++this.cursor;
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            this.subCursor = --this.subCursor < 0 ? (this.cursor * 6 + 5 < this.itemTotal - 1 ? 5 : 0) : this.subCursor;
            return;
         }

         if (Flags.isJustPressed(1)) {
            if (this.cursor * 6 + this.subCursor < this.itemTotal - 1) {
               this.subCursor = ++this.subCursor > 5 ? 0 : this.subCursor;
            }

            return;
         }

         if (Flags.isJustPressed(4112) && this.cursor * 6 + this.subCursor < this.itemTotal) {
            this.subState = 1;
            this.column = 1;
            this.mode = GameData.itemTable[GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][0]][GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][1]][2] * (this.panelKind == 0 ? 20 : 1);
            return;
         }

         if (Flags.isJustPressed(8192)) {
            GameWorld.transitionFlag = false;
            return;
         }
         break;
      case 1:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               switch(this.choice) {
               case 1:
                  this.subState = 0;
                  return;
               case 2:
                  this.subState = 0;
               default:
                  return;
               }
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            this.column = --this.column < 1 ? 100 : this.column;
            this.mode = this.column * GameData.itemTable[GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][0]][GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][1]][2] * (this.panelKind == 0 ? 20 : 1);
            return;
         }

         if (Flags.isJustPressed(1)) {
            this.column = ++this.column > 100 ? 1 : this.column;
            this.mode = this.column * GameData.itemTable[GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][0]][GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][1]][2] * (this.panelKind == 0 ? 20 : 1);
            return;
         }

         if (Flags.isJustPressed(4112)) {
            switch(this.panelKind) {
            case 0:
               if (GameSession.gold < this.mode) {
                  TextPanel.getInstance().setText(5, "金钱不足！".toCharArray());
                  this.choice = 1;
                  return;
               }

               TextPanel.getInstance().setText(5, "购买成功！".toCharArray());
               GameSession.getInstance();
               GameSession.addGold(-this.mode);
               GameSession.getInstance().addItem(GameData.createEntry(GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][0], GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][1], this.column));
               break;
            case 1:
               // Kind 1 pays with mode units of item kind 9 index 0 instead of gold.
               if (GameSession.getInstance().hasItem(9, 0, this.mode)) {
                  TextPanel.getInstance().setText(5, "购买成功！".toCharArray());
                  GameSession.getInstance().consumeItem(9, 0, this.mode);
                  GameSession.getInstance().addItem(GameData.createEntry(GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][0], GameData.shopData[this.panelIndex][this.cursor * 6 + this.subCursor][1], this.column));
               } else {
                  TextPanel.getInstance().setText(5, "翡翠不足！".toCharArray());
               }
               break;
            default:
               return;
            }

            // Both kind 1 outcomes reach here and set choice 2, so dismissing either message
            // returns to the grid.
            this.choice = 2;
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.subState = 0;
            return;
         }
      case 2:
      default:
         return;
      }
   }

   /**
    * Screen 7 list: up at the top leaves, and down stops at itemTotal - 1. While a dialog is open
    * it calls TextPanel.skip each frame and asks for a redraw once the dialog has closed.
    */
   private void handleConfirm() {
      if (!GameWorld.dialogOpen) {
         if (Flags.isJustPressed(8)) {
            if (this.cursor <= 0) {
               this.changeScreen(0);
               return;
            }

            --this.cursor;
            return;
         }

         if (Flags.isJustPressed(4) && this.itemTotal > 0) {
            this.cursor = ++this.cursor > this.itemTotal - 1 ? (byte)(this.itemTotal - 1 < 0 ? 0 : this.itemTotal - 1) : this.cursor;
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.changeScreen(0);
            return;
         }
      } else {
         TextPanel.getInstance().skip();
         if (!GameWorld.dialogOpen) {
            GameWorld.requestRedraw();
         }
      }

   }

   private void countVisible() {
      this.itemTotal = 0;

      short index;
      for(index = 0; index < GameData.skillTable.length; ++index) {
         if (GameData.skillTable[index][1] < 0) {
            // A negative field 1 names a bit of learnedSkills that must be set; -3 tests mask 8. A
            // non-negative field 1 is a level requirement compared with heroLevel.
            if ((GameSession.learnedSkills & 1 << -GameData.skillTable[index][1]) != 0) {
               ++this.itemTotal;
            }
         } else if (GameData.skillTable[index][1] <= GameSession.heroLevel) {
            ++this.itemTotal;
         }
      }

      // Two passes: the first sizes the array, and the second fills it with skillTable indices in
      // table order. Both passes must use the same test so the counts agree.
      this.selectedRecord = new short[this.itemTotal];
      this.itemTotal = 0;

      for(index = 0; index < GameData.skillTable.length; ++index) {
         if (GameData.skillTable[index][1] < 0) {
            if ((GameSession.learnedSkills & 1 << -GameData.skillTable[index][1]) != 0) {
               this.selectedRecord[this.itemTotal] = index;
               ++this.itemTotal;
            }
         } else if (GameData.skillTable[index][1] <= GameSession.heroLevel) {
            this.selectedRecord[this.itemTotal] = index;
            ++this.itemTotal;
         }
      }

      // offsetX 0 lets drawOverlay show the scrolling skill text, which requires offsetX == 0.
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * Skill page. subState 0 walks a two-column grid (even cursor left, odd right, rows 2 apart, at
    * most cursor 5), 1 assigns the skill to a quick slot, and 2 confirms an upgrade.
    */
   private void handleSkillUpgrade() {
      switch(this.subState) {
      case 0:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
            }

            return;
         }

         if (Flags.isJustPressed(8)) {
            // Every move restarts the description scroll at -30.
            scrollAnim = -30;
            if (this.cursor != 0 && this.cursor != 1) {
               this.cursor -= 2;
               return;
            }

            this.changeScreen(0);
            return;
         }

         if (Flags.isJustPressed(4)) {
            scrollAnim = -30;
            if (this.cursor != 4 && this.cursor != 5 && this.cursor + 2 < this.itemTotal) {
               this.cursor += 2;
               return;
            }
         } else if (Flags.isJustPressed(2)) {
            scrollAnim = -30;
            if (this.cursor % 2 == 0) {
               this.cursor = this.cursor + 1 < this.itemTotal ? this.cursor + 1 : this.cursor;
            } else {
               this.cursor = this.cursor - 1;
            }
         } else if (Flags.isJustPressed(1)) {
            scrollAnim = -30;
            if (this.cursor % 2 == 0) {
               this.cursor = this.cursor + 1 < this.itemTotal ? this.cursor + 1 : this.cursor;
            } else {
               this.cursor = this.cursor - 1;
            }
         } else if (Flags.isJustPressed(4112)) {
            // GameSession.levels is indexed by skill index; a level of 5 or more is refused.
            if (GameSession.levels[this.selectedRecord[this.cursor]] >= 5) {
               TextPanel.getInstance().setText(5, "该技能已满级".toCharArray());
               return;
            }

            this.subState = 2;
            this.mode = 0;
            return;
         } else if (Flags.isJustPressed(480)) {
            // Keys 1/3/7/9 open the quick-slot row (drawQuickSlots) for the selected skill.
            this.subState = 1;
            return;
         } else if (Flags.isJustPressed(8192)) {
            this.changeScreen(0);
            return;
         }
         break;
      case 1:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               this.subState = 0;
            }

            return;
         }

         if (Flags.isJustPressed(2)) {
            this.column = --this.column < 0 ? 0 : this.column;
            return;
         }

         if (Flags.isJustPressed(1)) {
            this.column = ++this.column > 3 ? 3 : this.column;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            // Quick slots store {11, skill index, 0}; drawIcon draws kind 11 from skillTable.
            GameSession.quickSlots[this.column] = new short[]{11, this.selectedRecord[this.cursor], 0};
            this.subState = 0;
            return;
         }

         if (Flags.isJustPressed(8192)) {
            this.subState = 0;
            return;
         }
         break;
      case 2:
         if (GameWorld.dialogOpen) {
            if (Flags.isJustPressed(12304)) {
               GameWorld.dialogOpen = false;
               this.subState = 0;
               // The level rises only when the success message (choice 2) is dismissed, and skills
               // with skillTable field 0 = -1 also reload hero stats.
               switch(this.choice) {
               case 2:
                  GameSession.levels[this.selectedRecord[this.cursor]]++;
                  if (GameData.skillTable[this.selectedRecord[this.cursor]][0] == -1) {
                     GameSession.hero.loadStats();
                  }
               default:
                  return;
               }
            }

            return;
         }

         if (Flags.isJustPressed(8)) {
            this.mode = 0;
            return;
         }

         if (Flags.isJustPressed(4)) {
            this.mode = 1;
            return;
         }

         if (Flags.isJustPressed(4112)) {
            switch(this.mode) {
            case 0:
               // Cost is current level × skillTable field 7, taken at once on confirm: level 2
               // with field 7 = 150 costs 300.
               if (GameSession.gold < GameSession.levels[this.selectedRecord[this.cursor]] * GameData.skillTable[this.selectedRecord[this.cursor]][7]) {
                  TextPanel.getInstance().setText(5, "金钱不足！".toCharArray());
                  this.choice = 1;
                  return;
               }

               GameSession.getInstance();
               GameSession.addGold(-GameSession.levels[this.selectedRecord[this.cursor]] * GameData.skillTable[this.selectedRecord[this.cursor]][7]);
               TextPanel.getInstance().setText(5, "技能升级成功".toCharArray());
               this.choice = 2;
               return;
            case 1:
               this.subState = 0;
               return;
            default:
               return;
            }
         }

         if (Flags.isJustPressed(8192)) {
            this.subState = 0;
         }
      }

   }

   /**
    * Draws the skill name, its field 1 when positive, and the text in rows of 10 glyphs 12 pixels
    * wide and 13 apart. top = offset + 194, so the fixed offset -8 starts at 186.
    */
   private void drawSkillDetail(Graphics g, int offset) {
      int top = offset + 160 - 109 + 143;
      g.setColor(6965292);
      DrawUtil.drawSpriteRow(g, GameData.skillNames[this.selectedRecord[this.cursor]], -1, 59, top, 0);
      if (GameData.skillTable[this.selectedRecord[this.cursor]][1] > 0) {
         DrawUtil.drawNumber(g, GameData.skillTable[this.selectedRecord[this.cursor]][1], 140, top + 1, 1, 0);
      }

      for(int index = 0; index < GameData.skillTexts[this.selectedRecord[this.cursor]].length; ++index) {
         DrawUtil.drawGlyph(g, GameData.skillTexts[this.selectedRecord[this.cursor]][index], -1, 59 + index % 10 * 12, top + 13 + index / 10 * 13);
      }

   }

   /**
    * Draws one icon per skillTable entry in two columns 95 pixels apart. On screen 2, texts over
    * 20 glyphs switch to scrolling in drawOverlay and shorter ones are drawn here. subState 1 adds
    * the quick slots and 2 the confirm panel.
    */
   private void drawSkillPage(Graphics g) {
      short index;
      switch(this.subState) {
      case 0:
      case 1:
      case 2:
         for(index = 0; index < GameData.skillTable.length; ++index) {
            drawIcon(g, 11, index, 64 + (index & 1) * 95, 77 + (index >> 1) * 39);
         }

         if (this.screen == 2) {
            if (GameData.skillTexts[this.selectedRecord[this.cursor]].length > 20) {
               scrollDescription = true;
            } else {
               scrollDescription = false;
            }

            if (!scrollDescription) {
               DrawUtil.setClipBounds(57, 185, 128, 38);
               drawSkillDetail(g, -8);
               DrawUtil.setClipBounds(-1, -1, -1, -1);
            }

            drawPanel(g, 100, 72 + (this.cursor & 1) * 94, 83 + (this.cursor >> 1) * 40, 30, 30);
         }
      default:
         switch(this.subState) {
         case 1:
            this.drawQuickSlots(g, 90, this.column);
            return;
         case 2:
            int offset = 0;
            drawPanel(g, 15, 70, 116 + offset, 100, 68);
            this.drawYesNoButtons(g, 70, 116 + offset, 100, 68);
            g.setColor(16705972);
            DrawUtil.drawSpriteRow(g, frameTable[3][1], -1, 120, 150 + offset, 2);
         default:
         }
      }
   }

   /**
    * Four quick slots 32 pixels apart. Kinds 0 and 11 draw without a count; other kinds show the
    * current inventory count and draw empty at 0.
    */
   private void drawQuickSlots(Graphics g, int y, int selected) {
      drawPanel(g, 16, 16, y, 208, 100);
      this.drawYesNoButtons(g, 16, y, 208, 100);
      g.setColor(16705972);
      DrawUtil.drawSpriteRow(g, frameTable[3][5], -1, 120, y + 33, 3);

      for(int slot = 0; slot < 4; ++slot) {
         switch(GameSession.quickSlots[slot][0]) {
         case 0:
         case 11:
            drawIcon(g, GameSession.quickSlots[slot][0], GameSession.quickSlots[slot][1], 72 + (slot << 5), y + 55);
            break;
         default:
            short kind = GameSession.quickSlots[slot][0];
            short index = GameSession.quickSlots[slot][1];
            GameSession.getInstance();
            this.drawIconWithCount(g, kind, index, GameSession.getItemCount(GameSession.quickSlots[slot][0], GameSession.quickSlots[slot][1]), 72 + (slot << 5), y + 55);
         }

         if (selected == slot) {
            g.setColor(16777215);
            g.drawRect(67 + slot * 33, y + 53, 20, 20);
            g.setColor(15914139);
            g.drawRect(67 + slot * 33, y + 54, 18, 18);
         }
      }

   }

   public static void drawIcon(Graphics g, int kind, int index, int x, int y) {
      switch(kind) {
      // Kind 0 is empty. Kind 11 takes its frame from skillTable field 5, and every other kind from
      // itemTable field 0.
      case 0:
         return;
      case 11:
         portraitSheet.drawFrame(g, GameData.skillTable[index][5], x, y);
         break;
      default:
         portraitSheet.drawFrame(g, GameData.itemTable[kind][index][0], x, y);
      }
   }

   /**
    * Counts of 0 or below draw an empty slot; otherwise the count is printed 5 pixels up and left
    * of the icon.
    */
   public final void drawIconWithCount(Graphics g, int kind, int index, int count, int x, int y) {
      if (count > 0) {
         drawIcon(g, kind, index, x, y);
         DrawUtil.drawNumber(g, count, x - 5, y - 5, 5, 0);
      } else {
         drawIcon(g, 0, 0, x, y);
      }

   }

   public final void refresh() {
      this.resetState();
      needsRedraw = true;
   }

   /**
    * The yes label is placed at x + 5 and the no label at x + w - 5, both 10 pixels above the box
    * bottom.
    */
   private void drawYesNoButtons(Graphics g, int x, int y, int w, int h) {
      if (!this.suppressYes) {
         DrawUtil.drawText(g, "是", x + 5, y + h - 10, 36, 16439945);
      } else {
         this.suppressYes = false;
      }

      DrawUtil.drawText(g, "否", x + w - 5, y + h - 10, 40, 16439945);
   }

   /**
    * The track is height - 18 pixels high. Thumb top = y + 8 + position × (height - 24) / total,
    * so the help page (140, 17) at position 8 gives y + 62. No thumb is drawn when total is 1 or
    * less.
    */
   private static void drawScrollbar(Graphics g, int height, int position, int total, int x, int y) {
      g.setColor(4274735);
      g.drawRect(x + 3, y + 9, 6, height - 18);
      g.setColor(10851705);
      g.drawRect(x + 4, y + 9, 4, height - 18);
      g.setColor(723979);
      g.fillRect(x + 5, y + 9, 3, height - 18);
      if (total > 1) {
         g.setColor(16777215);
         g.fillRect(x + 2, y + 8 + position * (height - 24) / total, 8, 10);
      }

   }

   /**
    * Nested filled rectangles, each 1 pixel smaller on every side, with the last colour innermost.
    * Three colours on 156 by 75 end with 152 by 71 at x + 2, y + 2.
    */
   public static void drawBanner(Graphics g, int x, int y, int w, int h, int[] colors) {
      for (int i = 0; i < colors.length; ++i) {
         g.setColor(colors[i]);
         g.fillRect(x + i, y + i, w - (i << 1), h - (i << 1));
      }
   }

   /**
    * Draws a framed shape styled by shapeColors[shape]. Several styles recurse into the shape
    * number stored in their entry 0.
    */
   public static void drawPanel(Graphics g, int shape, int x, int y, int w, int h) {
      int layer;
      switch (shape) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 14:
      case 18:
      case 21:
      case 24:
      case 31:
         // Two 1-pixel lines at the top, then each further colour fills from y + layer, narrowing
         // by one pixel per side.
         g.setColor(shapeColors[shape][0]);
         g.fillRect(x, y, w, 1);
         g.setColor(shapeColors[shape][1]);
         g.fillRect(x, y + 1, w, 1);

         for(layer = 2; layer < shapeColors[shape].length; ++layer) {
            g.setColor(shapeColors[shape][layer]);
            g.fillRect(x + (layer - 2), y + layer, w - 2 * (layer - 2), h - layer);
         }
         break;
      case 4:
      case 5:
      case 7:
      case 13:
      case 20:
      case 22:
      case 23:
      case 25:
      case 28:
      case 29:
         // Rings in colours 1 onward, then the nested shape from entry 0 inside them.
         for(layer = 0; layer < shapeColors[shape].length - 1; ++layer) {
            g.setColor(shapeColors[shape][layer + 1]);
            g.fillRect(x + layer, y + layer, w - (layer << 1), h - (layer << 1));
         }

         drawPanel(g, shapeColors[shape][0], x + (shapeColors[shape].length - 1), y + (shapeColors[shape].length - 1), w - 2 * (shapeColors[shape].length - 1), h - 2 * (shapeColors[shape].length - 1));
         break;
      case 6:
         g.setColor(shapeColors[shape][0]);
         g.fillRect(x, y, w, h);
         g.setColor(shapeColors[shape][1]);
         g.fillRect(x + 1, y + 1, w - 2, 1);
         g.fillRect(x + 1, y + 1, 1, h - 2);
         g.setColor(shapeColors[shape][2]);
         g.fillRect(x + 2, y + h - 2, w - 3, 1);
         g.fillRect(x + w - 2, y + 2, 1, h - 3);
         g.setColor(shapeColors[shape][3]);
         g.fillRect(x + 3, y + 3, w - 6, h - 6);
         g.setColor(shapeColors[shape][4]);
         g.fillRect(x + 4, y + 4, w - 8, 1);

         for(layer = 5; layer < shapeColors[shape].length; ++layer) {
            g.setColor(shapeColors[shape][layer]);
            g.fillRect(x + (layer - 5) + 3, y + 3 + (layer - 5), w - 2 * (layer - 5) - 6, h - 6 - (layer - 5));
         }
         break;
      case 8:
      case 9:
         for(layer = 0; layer < shapeColors[shape].length; ++layer) {
            g.setColor(shapeColors[shape][layer]);
            g.fillRect(x, y + layer, w, 1);
         }
         break;
      case 10:
      case 11:
      case 12:
         // Skipped for a non-positive width; each colour is a line one row down and one pixel
         // further left.
         if (w <= 0) {
            return;
         }

         for(layer = 0; layer < shapeColors[shape].length; ++layer) {
            g.setColor(shapeColors[shape][layer]);
            g.drawLine(x + 5 - layer, y + layer, x - layer + 4 + w, y + layer);
         }
         break;
      case 15:
      case 16:
      case 17:
      case 19:
      case 27:
      case 30:
         // Shrinks the box by 7 at the top and 6 at the bottom before the rings. drawPanel(g, 15,
         // 58, 118, 124, 96) gets y 125 and h 83, three rings, then shape 20 at 61,128 sized 118
         // by 77.
         y += 7;
         h -= 13;
         layer = 0;

         int inner;
         for(inner = 0; inner < shapeColors[shape].length - 1; ++inner) {
            g.setColor(shapeColors[shape][inner + 1]);
            g.fillRect(x + inner, y + inner, w - (inner << 1), h - (inner << 1));
         }

         drawPanel(g, shapeColors[shape][0], x + (shapeColors[shape].length - 1), y + (shapeColors[shape].length - 1), w - 2 * (shapeColors[shape].length - 1), h - 2 * (shapeColors[shape].length - 1));
         DrawUtil.setClipEnabled(true);
         DrawUtil.setClipRect(x + 16, 0, w - 30, 1000);
         DrawUtil.setClipEnabled(false);
         break;
      case 26:
         layer = 0;

         // Shape 26 delegates to the shape in its entry 0.
         drawPanel(g, shapeColors[shape][0], x, y, w, h);
         break;
      case 100:
         // Selection outlines centred on x, y.
         g.setColor(16777215);
         g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
         g.setColor(15914139);
         g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
         break;
      case 101:
         g.setColor(38539);
         g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
         g.setColor(7077876);
         g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
      }

   }

   /**
    * Kind 0 draws nothing; otherwise it draws the item's name row in the colour from
    * GameData.getColor.
    */
   public static void drawItemIcon(Graphics g, int kind, int index, int x, int y, int align) {
      if (kind == 0) {
         return;
      }

      g.setColor(GameData.getColor(kind, index));
      DrawUtil.drawSpriteRow(g, GameData.itemNames[kind][index], -1, x, y, align);
   }

   /**
    * Draws the name, then DrawUtil.drawAligned and the value at right + 12, where right = x + name
    * length × 12. Align 1 and 2 raise y by 6, and align 2 also moves x left by 6 per glyph, half
    * the name width.
    */
   public final void drawItemSlot(Graphics g, int kind, int index, int x, int y, int value, int align) {
      drawItemIcon(g, kind, index, x, y, align);
      switch(align) {
      case 1:
         y -= 6;
         break;
      case 2:
         y -= 6;
         x -= GameData.itemNames[kind][index].length * 6;
         break;
      }

      int right = x + GameData.itemNames[kind][index].length * 12;
      DrawUtil.drawAligned(g, 3, right + 12, y + 6, 1, 10);
      DrawUtil.drawNumber(g, value, right + 12, y + 6, 1, 6);
   }

   /**
    * Loads /id/tt<textId>.s when textId is at least 0 and sizes the screen at 4 frames per glyph;
    * a negative id gives a 60-frame screen. A non-negative imageId loads /j/tt<imageId> as the
    * background.
    */
   private void loadText(byte textId, byte imageId) {
      if (textId >= 0) {
         DataInputStream stream = new DataInputStream(this
                 .getClass().getResourceAsStream(
                         new StringBuffer().append("/id/tt").append(textId).append(".s").toString()
                 )
         );

         try {
            this.textLines = GraphicsUtil.readShortMatrix(stream, this.textLines);
            stream.close();
         } catch (Exception e) {
         }

         this.totalFrames = 0;
         for (int i = 0; i < this.textLines.length; i++) {
            this.totalFrames += this.textLines[i].length * 4;
         }
         this.lineIndex = 0;
         this.glyphIndex = 0;
      } else {
         this.totalFrames = 60;
      }

      this.elapsed = 0;
      if (imageId >= 0) {
         this.background = GraphicsUtil.loadImage(new StringBuffer().append("/j/tt").append(imageId).toString());
      }

   }

   /**
    * Marks loading, then prepares the text screen.
    */
   public final void startText(byte textId, byte imageId) {
      loading = true;
      loadText(textId, imageId);
   }

   public final void paintTitle(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if (this.background != null) {
         DrawUtil.drawImageInScreen(g, this.background, 0, 120, 0, 17);
      }

      if (this.textLines != null) {
         itemTotal = lineIndex % 4;
         scrollTop = lineIndex / 4 * 4;
         g.setColor(16777215);
         for (int line = 0; line <= itemTotal; line++) {
            if (line == itemTotal) {
               for (int ch = 0; ch <= this.glyphIndex; ch++) {
                  // Lines are centred on x 120 at 14 px per glyph. A 6-glyph line starts at 120-42
                  // = 78. Only the glyphs up to glyphIndex are shown on the line being typed.
                  DrawUtil.drawGlyph(g, this.textLines[this.scrollTop + line][ch], -1, 120 - this.textLines[this.scrollTop + line].length * 7 + ch * 14, 124 + line * 20);
               }
            } else {
               for (int ch = 0; ch < this.textLines[this.scrollTop + line].length; ch++) {
                  DrawUtil.drawGlyph(g, this.textLines[this.scrollTop + line][ch], -1, 120 - this.textLines[this.scrollTop + line].length * 7 + ch * 14, 124 + line * 20);
               }
            }
         }
      }

      // Once the time has run out, a prompt is drawn at the bottom-left.
      if (this.elapsed > totalFrames) {
         g.setColor(16777215);
         DrawUtil.drawSpriteRow(g, frameTable[8][4], -1, 1, 307, 0);
      }
   }

   /**
    * Advances the text screen. Holding mask 16 adds 4 × frameSpeed frames and one glyph per call;
    * otherwise, with frameSpeed 1, one glyph appears every 4 calls. A finished text screen
    * releases itself, while an image-only one waits for mask 4112.
    */
   public final void updateText() {
      if (elapsed > totalFrames) {
         if (textLines != null) {
            this.release();
            return;
         } else if (Flags.isJustPressed(4112)) {
             this.release();
             return;
         }
      } else {
         if (Flags.isHeld(16) && this.textLines != null) {
            this.elapsed += (frameSpeed << 2);
            this.glyphIndex++;
         } else{
            this.elapsed += frameSpeed;
            if (this.elapsed % 4 == 0) {
                this.glyphIndex++;
            }
        }

         if (this.textLines != null && this.glyphIndex >= this.textLines[this.lineIndex].length) {
            this.glyphIndex = 0;
            this.lineIndex++;

            // Every four lines, and at the end, the calling thread sleeps 1000 ms; reaching the
            // last line also releases the text.
            if (this.lineIndex % 4 == 0 || this.lineIndex >= this.textLines.length) {
               if (this.lineIndex >= this.textLines.length) {
                  this.release();
               }

               try {
                  Thread.sleep(1000L);
               } catch (Exception e) {
               }

               return;
            }
         }
      }

   }

   /**
    * Ends the text screen: clears loading and drops the text and the image.
    */
   private void release() {
      loading = false;
      this.background = null;
      this.textLines = null;
   }
}
