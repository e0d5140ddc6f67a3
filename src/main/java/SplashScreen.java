/*
 * Runs the startup splash as a singleton screen driven by the script table, which holds four
 * shorts per row with the row's state first. update moves step through the rows and calls
 * loadPhase to load each row's state. paint draws the logo named by the row's third entry, then
 * the state's own content: timed logos and scenes, the sound prompt, a blinking press-any-key
 * line, or the hand animation. load must run before paint and update touch the images. Once step
 * runs past the last row, update restores music and switches to SplashScreen2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {
    /**
     * Reused across states: it gains 40 per update against timings in states 0 and 3, and cycles 0
     * to 31 as the blink timer in state 2.
     */
    public int frame = 0;
    private static SplashScreen self;
    /**
     * Current row's state: 0 timed logo and scenes, 1 sound prompt, 2 press any key, 3 hand
     * animation.
     */
    private static int state;
    public Image logoImages[];		//Logo大图
    public Image sceneImages[];	//画面图
    /**
     * With this table, step 0 shows the sound prompt over logo 0 and step 1 plays the hand
     * animation with no logo; the time column is read only by state 0.
     */
    public static final short[] script   = { 	//logo脚本标记(		状态,				时间,			信息, 			目标跳板	)
        1,				2000,			0,				-1,
        3, 				5000,			-1,			6		};
    public static short step = 0;
    /**
     * Pairs of time and image index; the single -1 holds no pair, so paint skips scenes and update
     * treats the scene list as finished.
     */
    public static final short[] sceneScript   = { //画面图脚本标记(时间,		图片索引)
        -1
    };
    public static int sceneIndex = 0;
    /**
     * Sizes logoImages, so it must exceed every logo index in the third column of script.
     */
    public static short logoCount  = 1;
    public static short sceneCount  = 0;

    public static Image bgImage;
    /**
     * Indexed by the logo index from the current script row.
     */
    public int[] bgColors     = {		//Logo + 画面 对应的背景颜色
                                     0x000000,	0xffffff,
                                     0xffffff,	0xffffff,
                                     0x000000,
                                 };
    public int[] sceneColors     = {		//Logo + 画面 对应的背景颜色
                                       0x000000,	0xffffff,
                                       0xffffff,	0xffffff,
                                       0x000000,
                                   };
    public FrameAnimation askSprite;
    public Image introImage, introOverlay;
    //-- 举手标志
    public Image handImages[];
    public Image handBackground;
    public static short handRow     = 0;
    /**
     * Each row holds image indices for three columns, with -1 left blank; row 0 is the opening
     * pose, rows 1 to 4 loop, and the last row is the closing pose.
     */
    public int[][] handLayout = {		{ 0, 1, 2},
                                        {-1, 0,-1},
                                        { 3, 5, 4},
                                        { 5, 0, 5},
                                        { 4, 5, 3},
                                        { 6, 0, 6}	};
    /**
     * 0, 1 and 2 select the opening, looping and closing rows; reaching 3 ends the hand step.
     */
    public static short handPhase    = 0;

    private SplashScreen() {
    }

    public static SplashScreen getInstance() {
        if(self == null) {
            self =new SplashScreen();
        }
        return self;
    }

    /**
     * Needs load to have run, since it walks handImages.
     */
    public void release() {
        askSprite = null;
        sceneImages = null;
        logoImages = null;
        handBackground = null;
        for(int i = 0; i < handImages.length; i++) {
            handImages[i] = null;
        }
        bgImage = null;
    }

    public static void loadPhase(int phase) {
        // The guard checks step rather than phase, so callers pass the current step; past the last
        // row, state keeps its old value and update switches screens instead.
        if(step < (script.length >> 2)) {
            state = script[(phase << 2)];
        }
    }

    public void load() {
        loadPhase(0);
        askSprite = FrameAnimation.load("/logo/soundAsk");
        int len = script.length >> 2;
        logoImages = new Image[logoCount];
        // Only rows whose third entry is not -1 load an image, named by that index.
        for(int i = 0; i < len; i++) {
            int index = script[(i << 2) + 2];
            if(index > -1) {
                logoImages[index] = GraphicsUtil.loadImage("/logo/l" + index);
            }
        }
        // With sceneCount 0 the array is empty and no scene image loads.
        sceneImages = new Image[sceneCount];
        for(int i = 0; i < sceneCount; i++) {
            int index = sceneScript[(i << 1) + 1];
            if(index > -1) {
                sceneImages[index] = GraphicsUtil.loadImage("/logo/logo" + index);
            }
        }
        introImage = GraphicsUtil.loadImage("/logo/l00");
        introOverlay = GraphicsUtil.loadImage("/logo/l000");
        handBackground = GraphicsUtil.loadImage("/logo/lhjbg");
        handImages = new Image[7];
        for(int i = 0; i < handImages.length; i++) {
            handImages[i] = GraphicsUtil.loadImage("/logo/lhj" + i);
        }
    }


    public void paint(Graphics g) {

        // step is -1 after the splash finishes, so nothing is drawn then.
        if((step >= (script.length >> 2)) || (step < 0)) {
            return;
        }
        int index = script[(step << 2) + 2];
        if(index > -1) {
            //logo背景填充
            DrawUtil.fillColorRect(g, bgColors[index], 0, 0, 240, 320);
            if(logoImages[index] != null) {
                // In the sound prompt the logo's bottom sits at the screen centre, leaving room
                // for the prompt below; otherwise it is centred.
                if(state == 1) {
                    DrawUtil.drawImageInScreen(g, logoImages[index], 0, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    //Logo显示
                    DrawUtil.drawImageInScreen(g, logoImages[index], 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
        }
        switch(state) {
        case 0:
            if(sceneScript.length > 1) {
                if(sceneIndex < (sceneScript.length << 1)) {
                    index = sceneScript[(sceneIndex << 1) +1];
                    //---logo_00先于logo_01进行填充
                    DrawUtil.fillColorRect(g, sceneColors[index], 0, 0, 240, 320);
                    if((index > -1) && (sceneImages[index] != null)) {
                        if(sceneIndex > 0) {
                            //Logo显示
                            DrawUtil.drawImageInScreen(g, sceneImages[index], 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            if(introImage != null) {
                                DrawUtil.drawImageInScreen(g, introImage, 0, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            if(introOverlay != null) {
                                DrawUtil.drawImageInScreen(g, introOverlay, 0, 120, 160, Graphics.HCENTER | Graphics.TOP);
                            }
                            DrawUtil.drawImageInScreen(g, sceneImages[index], 0, 120, 160, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
            }
            break;
        case 1:
            if(this.askSprite != null) {
                this.askSprite.drawFrame(g, 0, 120, 320);
                this.askSprite.drawCell(g, 0, 3, 298, 0);
                this.askSprite.drawCell(g, 1, 215, 298, 0);
                DrawUtil.drawText(g, "是否开启音效", 120, 295, Graphics.HCENTER | Graphics.BASELINE, 0xffffff);
                if(this.handImages != null && this.handImages[0] != null) {
                    DrawUtil.drawImageInScreen(g, this.handImages[0], 0, 120, 240, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            break;
        case 2:
            // frame cycles 0 to 31, so the prompt shows for 16 updates and hides for 16.
            if((frame >> 4) % 2 == 0) {
                DrawUtil.drawOutlinedText(g, "-按任意键继续-", 120, 316, Graphics.HCENTER | Graphics.BASELINE, 0xff0000, 0xffffff);
                // 只在底部区域重绘黑色文字
                g.setClip(0, 320 - KeyState.halfFontHeight - 4, 240, KeyState.halfFontHeight + 4);
                DrawUtil.drawText(g, "-按任意键继续-", 120, 316, Graphics.HCENTER | Graphics.BASELINE, 0x000000);
                g.setClip(0, 0, 240, 320);
            }
            break;
        case 3:
            paintHands(g);
            break;
        }
    }

    public void update() {
        switch(state) {
        case 0:
            // Each update counts 40 toward the row's time, so 2000 takes 50 updates.
            frame += 40;
            boolean waitOver = false;
            if(script[step << 2] < 0) {
                frame = 0;
                waitOver = true;
            } else if(script[step << 2] > -1) {
                if(frame >= script[(step << 2) + 1]) {
                    waitOver = true;
                }
            }
            if(waitOver) {
                // A negative scene time skips that scene at once.
                if(sceneScript[sceneIndex << 1] < 0) {
                    frame = 0;
                    sceneIndex ++;
                } else {
                    if(sceneScript.length > 1) {
                        if(frame >= sceneScript[sceneIndex << 1]) {
                            frame = 0;
                            sceneIndex ++;
                        }
                    }
                }
                // Moves to the next script row once every scene pair is used; with the one-entry
                // sceneScript this holds as soon as the wait ends.
                if(sceneIndex >= (sceneScript.length >> 1)) {
                    loadPhase(++step);
                }
            }
            break;
        case 1:
            // 开启音效
            if(Flags.isKeyPressed(4096)) {
                MidiPlayer.volume = 2;
                MidiPlayer.setTrack((byte) 6);
                loadPhase(++step);
            // 关闭音效
            } else if(Flags.isKeyPressed(8208)) {
                MidiPlayer.volume = 0;
                MidiPlayer.setTrack((byte) 1);
                loadPhase(++step);
            }
            break;
        case 2:
            frame = (++frame > 31 ? 0 : frame);
            if(Flags.pressedKey != 0) {
                // Clearing the key stops the same press from being seen again after the step
                // advances.
                Flags.pressedKey = 0;
                loadPhase(++step);
            }
            break;
        case 3:
            updateHands();
            break;
        }
        // frame and step are reset so paint draws nothing, and music restarts on track 1 whichever
        // sound choice was made, keeping the chosen volume.
        if(step >= (script.length >> 2)) {
            frame = 0;
            step = -1;

            MidiPlayer.restartTrack();
            MidiPlayer.setTrack((byte) 1);
            Flags.getInstance().setScreen(SplashScreen2.getInstance());
        } else if(step == -1) {
            step = 0;
        }
    }

    private void paintHands(Graphics g) {
        DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
        DrawUtil.drawImageInScreen(g, handBackground, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        // Three columns at x 50, 120 and 190.
        for(int i = 0; i < 3; i++) {
            int index =  handLayout[handRow][i];
            if(index > -1) {
                DrawUtil.drawImageInScreen(g, handImages[index], 0, 50 + 70 * i, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private void updateHands() {
        if(handPhase == 0) {
            handRow = 0;
        } else if(handPhase == 1) {
            // Rows advance one per update and wrap from the last index back to 1, so the loop
            // shows rows 1 to 4.
            handRow ++;
            if(handRow >= (handLayout.length - 1)) {
                handRow = 1;
            }
        } else {
            handRow = (short)(handLayout.length - 1);
        }
        // Phase lengths in frame units: at 40 per update, phase 0 lasts 20 updates, phase 1 lasts
        // 38 because 37 updates reach only 1480, and phase 2 lasts 20.
        int timeline[]  = {800, 1500, 800};
        frame += 40;
        if(handPhase >= timeline.length) {
            frame = 0;
            // step rises without loadPhase, so state stays 3 and the end check in update switches
            // screens on this same call.
            step ++;
        } else {
            if(frame >= timeline[handPhase]) {
                frame = 0;
                handPhase ++;
            }
        }
    }

}
