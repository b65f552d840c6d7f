/*
 * Runs the whole game on one full-screen canvas. A background thread drives a fixed-rate loop that
 * calls an update step and then a paint step, each picked by screenState; while screenState is
 * STATE_GAME, subScreen chooses among the town map, the class and the in-game menu. Key and touch
 * callbacks only raise static flags, which the update methods read and then drop with clearKeys.
 * setScreen and setSubScreen reset shared per-screen state and load what the next screen needs.
 * Progress is stored in RMS record stores: one holds three archive markers, and one per save slot
 * holds a record that its save and load methods write and read in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable for its own game thread, so drawing, state updates and the music
 * checks all share the fields below and are driven from run().
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * The layout math centres against these two values. For example, (240 - 176) / 2 = 32 is the
     * left edge of every 176-pixel menu panel, and the touch hit boxes in pointerPressed are fixed
     * coordinates for this 240×320 size.
     */
    public static int screenWidth = 240;       // 屏幕宽度
    public static int screenHeight = 320;      // 屏幕高度
    /**
     * keyPressed, keyReleased and pointerPressed ignore input while this is true. setSubScreen
     * sets it back to false when it enters the town map or the class.
     */
    public static boolean inputLocked = false; // 是否锁定输入
    /**
     * Set once in the constructor. paint installs it on the Graphics every frame, and the
     * text-centering math across the class measures with it.
     */
    public static Font font;                   // 全局字体

    /**
     * screenState holds only the menu and loading values. STATE_TOWN_MAP, STATE_CLASS,
     * STATE_GAME_MENU and STATE_RETURN_CONFIRM are stored in subScreen while screenState is
     * STATE_GAME.
     */
    public static final byte STATE_INTRO =0,        // 开头启动界面
            STATE_PRESS_KEY=1,    // 按任意键
            STATE_MENU=2,         // 主菜单
            STATE_EXIT=3,         // 退出界面
            STATE_SETTINGS=4,     // 设置
            STATE_INFO=5,         // 游戏介绍
            STATE_COMPANY_INFO=6, // 公司信息
            STATE_START_MENU=7,   // 开始游戏菜单
            STATE_ARCHIVES=8,     // 存档选择
            STATE_LOADING=10,      // 进入游戏前的过渡
            STATE_GAME=11,         // 游戏主画面（子画面管理）
            STATE_TOWN_MAP=12,     // 子画面（GameScene）
            STATE_CLASS=13,        // 子画面（GameScreen）
            STATE_OPTIONS=14,      // 未使用
            STATE_GAME_MENU=15,    // 子画面（MenuScreen）
            STATE_RETURN_CONFIRM=17; // 子画面：返回主菜单确认
    /**
     * Stays -1 only until the constructor calls setScreen(STATE_INTRO). No case in either dispatch
     * switch matches -1, so nothing is updated or drawn for that value.
     */
    private int screenState = -1;  // 当前界面
    /**
     * Meaningful only while screenState is STATE_GAME. setSubScreen assigns it last, after the
     * view objects for the new value have been prepared.
     */
    public int subScreen = -1;     // 游戏内子界面索引
    /**
     * Reset to 0 by both screen switches and wrapped back to 0 after 600 in run(). Blinking
     * effects test it with (frameCount / 4) % 2 or frameCount % 4.
     */
    public static int frameCount = 0;  // 帧计数
    /**
     * The minimum gap between frames in run(). 50 ms allows at most 20 update-and-paint cycles per
     * second.
     */
    private static int frameDelay = 50;// 每帧间隔（毫秒）
    /**
     * The owning MIDlet. exitGame uses it for platformRequest and destroyApp, and the intro screen
     * receives it.
     */
    private QTBJ midlet = null;   // MIDlet
    private Thread gameThread = null;   // 游戏线程

    /* 输入标志 */
    //确定
    public static boolean keyOk = false,
            //取消
            keyBack = false;

    //对应ok
    public static boolean keySelect = false,
            keyLeft = false,
            keyRight = false,
    keyUp = false,
            keyDown = false,
    //*
    keyStar = false,
            keyHash = false,
    keyHeld = false,
    key0 = false,
            key1 = false,
            key2 = false,
            key3 = false,
            key4 = false,
            key5 = false,
    key6 = false,
            key7 = false,
            key8 = false,
            key9 = false;
    /**
     * Static, so the static stopMusic can reach it. startMusic creates it lazily, and stopMusic
     * closes it and sets it to null, so the next start builds a fresh player.
     */
    public static Player bgmPlayer = null;  // 背景音乐播放器
    /**
     * Holds the stream of the current MIDI resource. It is opened only when startMusic has to
     * create a new player.
     */
    private InputStream midiStream = null;  // MIDI输入流
    /**
     * Chooses the resource "/Sound/<track>.mid". It starts at the int default 0, and only
     * setMusicTrack changes it.
     */
    private int musicTrack;                 //音乐曲目
    /**
     * run() reads this on every unpaused frame: true keeps the player started, false stops it. The
     * settings screen toggles it, and finishTitle copies the title screen's choice into it.
     */
    public boolean soundOn = false;         // 声音状态

    /**
     * Replaced on every setScreen. What each index holds depends on the state that loaded it, so a
     * paint method must run only in the state whose images it expects.
     */
    private Image images[];                 // 通用图像数组,加载背景图
    /**
     * One cursor shared by the main menu (0–5), the start menu (0–1) and the archive list (0–2).
     * setScreen does not reset it, which is how the archive pick reaches setScreen(STATE_GAME) to
     * choose which slot to load.
     */
    public int menuCursor;                  // 菜单光标位置
    /**
     * Loaded lazily by paintExit, because setScreen sets all three to null on every state change.
     */
    private Image lastImage, outImage, exitImage;  // UI 图像缓存
    /**
     * False shows the first exit page; true shows the second page, whose OK and Back both end the
     * MIDlet.
     */
    private boolean endingShown = false;          // 是否已显示结束
    /**
     * Shared text cache. While it is null, drawStoryText or drawContactInfo rebuilds it and resets
     * textScroll. Both screen switches set it to null, so each info screen builds its own text.
     */
    private String textLines[];                   // 多行文本
    /**
     * Index of the first wrapped line drawn. updateStoryScroll changes it within the limits
     * described there.
     */
    public int textScroll;                        // 滚动位置
    //每页行数
    public int linesPerPage = 7;
    /**
     * Reloaded from "Menu/19" on every setScreen, whatever the new state is.
     */
    public Image menuBackground;                  // 背景图

    private Image extraImages[];                  // 额外图像资源

    /**
     * Six ints saved and restored verbatim as part of each slot record, 24 bytes after the script
     * table.
     */
    public int mapPosition[] = { 0, 0, 0, 0, 0, 0 };

    /**
     * Seven slots. [0] equal to 0 means createHeroScripts builds a script for that slot, and [1] is
     * the line it resumes at.
     */
    public int heroScriptSlots[][] = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

    /**
     * Built by createHeroScripts with one entry per row of heroScriptSlots. An entry is null where
     * that row's flag is non-zero.
     */
    public ScriptInterpreter[] heroScripts;

    /**
     * addItem raises this the first time item 15 is added. It is saved with each slot.
     */
    public boolean hasSpecialItem = false;  //是否获得过 15 号道具
    public boolean tutorialActive = true;
    public int dayCount = 0;

    /**
     * Exists only while screenState is STATE_INTRO. finishTitle disposes of it and sets it to
     * null.
     */
    private TitleScreen titleScreen;        // 片头画面
    /**
     * Row 0 holds the vertical offset of each of the four title characters and row 1 holds its
     * direction (0 = moving down, 1 = moving up). The staggered starting values 0, 4, 8, 12 keep
     * the characters out of step.
     */
    int[][] bounceOffsets = { { 0, 4, 8, 12 }, { 0, 0, 0, 0 } };  //主菜单文字跳动
    /**
     * Rebuilt on each entry to STATE_GAME_MENU and dropped on every setSubScreen and on entering
     * STATE_MENU.
     */
    MenuScreen menuScreen;
    /**
     * The class view. It is kept non-null while subScreen is STATE_CLASS and dropped when the town
     * map is entered.
     */
    public GameScreen classScreen;
    /**
     * The town-map view. It is dropped on every setScreen and on entering the class.
     */
    public GameScene sceneScreen;
    int spareInt;
    /**
     * 0 opens the in-game menu from the town map; 1 opens it from the class.
     */
    public int menuMode = 0;         //MenuScreen 的模式
    /**
     * Static. hideNotify sets it; pressing the 5 key or any touch inside the screen clears it.
     * While it is set, run() skips updates and music but still repaints, so the pause banner
     * appears.
     */
    public static boolean paused;     //游戏暂停
    public String message = "";
    public boolean needsRedraw = false;
    /**
     * Three [flag, academy] pairs. A non-zero flag means the slot has a save, and [1] indexes
     * academyNames for the label; for example, 10 shows the last name. All six ints are stored as
     * 24 bytes in the "dataDcun" store.
     */
    public static int[][] archiveSlots = { { 0, 0 }, { 0, 0 }, { 0, 0 } }; //档位标记
    /**
     * Set by checkSaveData. The constructor reads archive markers only when it is true.
     */
    boolean hasSaveData = false;        //存档数据标记
    /**
     * The archive menu sets this to true when the chosen slot is marked. setScreen(STATE_GAME)
     * loads the slot picked by menuCursor and then clears it again.
     */
    boolean archiveLoaded = false;      //是否从存档进入

    /**
     * Ten place descriptions, indexed 0–9.
     */
    public static final String placeDescriptions[] = {
            "这里可以通往全国各地知名的书院。",
            "自己工作的地方，可以进行教学任务或升职考核。",
            "骑马赛马的地方，有几率提高自己的体力上限，消耗银两、学识和魅力。体力上限+2，银两-10，学识-1，魅力-3",
            "博览群书的地方，可以恢复自己的学识，消耗银两和体力。学识+8，银两-17，体力-1",
            "欣赏水墨画作的地方，有几率提高自己的学识上限，消耗银两、体力和魅力。学识上限+1，银两-15，体力-1，魅力-1",
            "可以完全恢复体力，消耗银两。体力回满，银两-25",
            "才子们交流学识的地方，有几率提高自己的魅力上限，消耗银两、体力和学识。魅力上限+1，银两-9，体力-7，学识-4",
            "吃饭的地方，可以恢复自己的体力，消耗银两。体力+20，银两-5",
            "可以购买许多有用的东西，消耗体力。体力-5",
            "欣赏风景放松心情，可以恢复自己的魅力，消耗银两和体力。魅力+5，银两-22，体力-19"
    };

    /**
     * Eleven names, indexed 0–10. paintArchiveMenu indexes this with archiveSlots[slot][1], so any
     * stored value outside 0–10 would throw while the archive list is drawn.
     */
    public static final String academyNames[] = { "万松书院", "尼山书院", "崇绮书院", "石鼓书院", "嵩阳书院", "九宗书院", "集贤书院", "越秀书院",
            "茅山书院", "丽正书院", "大地图" };

    /**
     * The order is significant. The font and the intro state are set before the thread starts, so
     * the first update sees STATE_INTRO with titleScreen already built. The archive markers are
     * read afterwards, from the constructing thread.
     */
    public MainCanvas(QTBJ midlet) {
        setFullScreenMode(true);              // 全屏
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Builds the TitleScreen that the first update and paint delegate to.
        setScreen(STATE_INTRO);
        gameThread = new Thread(this);
        gameThread.start();
        // The markers are read only when the "dataDcun" store already has a record; otherwise
        // archiveSlots keeps its all-zero contents and every slot shows as empty.
        checkSaveData();                      // 检测存档
        if (hasSaveData) loadArchiveSlots();
    }

    /* ==================== 画面绘制 ==================== */

    // 片头画面
    private void paintIntro(Graphics stage) {
        // The intro delegates its drawing entirely to the title screen built by
        // setScreen(STATE_INTRO).
        titleScreen.paint(stage);
    }

    //提示按任意键
    private void paintPressAnyKey(Graphics stage) {
        // White is the colour for the blinking prompt drawn below.
        stage.setColor(255, 255, 255);

        // Centres the logo. For example, a 200-pixel-wide image on the 240-pixel screen lands at x
        // = 20.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // The second image is centred horizontally and sits on the bottom edge of the screen.
        stage.drawImage(images[1], (screenWidth - images[1].getWidth()) / 2, screenHeight - images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
        // The prompt shows while frameCount / 4 is even: it is visible on frames 0–3, hidden on
        // 4–7, and so on, about every 200 ms at the 50 ms frame gap.
        if (((frameCount / 4) % 2) == 0) {
            stage.drawString("按任意键继续", (screenWidth - font.stringWidth("按任意键继续")) / 2, screenHeight - font.getHeight() - 4,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    //重置主菜单文字的跳动偏移
    public void resetBounceOffsets() {
        // Restores the staggered start so that a newly selected label begins its bounce from the
        // same positions each time.
        bounceOffsets = (new int[][] { { 0, 4, 8, 12 }, { 0, 0, 0, 0 } });
    }

    /**
     * Draws the logo, a four-character label cut from images[1] in the row chosen by menuCursor,
     * with each character bouncing on its own, and a pair of arrow images on either side. This
     * paint step also advances the bounce, so the animation moves once per painted frame.
     */
    private void paintMenu(Graphics stage) {
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Each row is {x, y, width, height} of one label strip in images[1]. Only the y and height
        // columns are read, with the row picked by menuCursor 0–5; for example, cursor 2 gives y
        // 40 and height 19.
        int srcTable[][] = { { 0, 0, 80, 20 }, { 0, 20, 80, 20 }, { 0, 40, 80, 19 }, { 0, 59, 80, 20 }, { 0, 79, 80, 19 }, { 0, 98, 80, 20 } };
        // Centres images[1] horizontally. Each 20-pixel character is then placed at startX + i *
        // 20.
        int startX = (screenWidth - images[1].getWidth()) / 2;
        // The label sits 40 pixels above the bottom edge, which matches the touch boxes at y
        // 264–266 in pointerPressed.
        int startY = screenHeight - 40;
        // Four characters, each 20 pixels wide, make an 80-pixel strip.
        for (int i = 0; i < 4; i++) {
            // 每个字在 0~12 之间上下往返
            if (bounceOffsets[1][i] == 0) {
                if (bounceOffsets[0][i] < 12) {
                    bounceOffsets[0][i]++;
                } else {
                    bounceOffsets[1][i] = 1;
                }
            } else {
                if (bounceOffsets[0][i] > 0) {
                    bounceOffsets[0][i]--;
                } else {
                    bounceOffsets[1][i] = 0;
                }
            }
            // The source x steps by 20 for each character. The destination y ranges from startY -
            // 5 to startY + 7 as the offset moves from 0 to 12.
            stage.drawRegion(images[1], 0 + i * 20, srcTable[menuCursor][1], 20, srcTable[menuCursor][3], Sprite.TRANS_NONE, startX + i * 20,
                    startY - 5 + bounceOffsets[0][i], Graphics.TOP | Graphics.LEFT);
        }
        // With i fixed at 0, the arrows sit at fixed positions: the plain one at startX + 95 and
        // the mirrored one at startX - 30.
        int i = 0;
        stage.drawImage(images[2], (startX + 80) + 15 - i, startY + 3, Graphics.TOP | Graphics.LEFT);
        stage.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), Sprite.TRANS_MIRROR, (startX - 30) + i, startY + 3,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Has no body.
     */
    public static void idle() {//空方法
    }

    // 绘制图像及其水平镜像
    public void drawWithMirror(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, (x + img.getWidth()), y, Graphics.TOP | Graphics.LEFT);
    }

    // 设置菜单
    private void paintSettings(Graphics stage) {
        // Settings page: background logo, the mirrored panel, the back-button label, and two
        // centred lines of text showing the music state and how to change it.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // 32 on a 240-pixel screen, the left edge of the 176-pixel panel.
        int drawBaseX = (screenWidth - 176) / 2;
        int drawBaseY = (screenHeight - images[1].getHeight()) / 2;
        this.drawWithMirror(stage, images[1], drawBaseX, drawBaseY);

        int panelWidth = 176;
        // Puts the back label 121 pixels into the panel and 20 pixels above the panel's bottom.
        // With the base at 32 that is x 153, inside the touch box at x 148–206.
        int buttonOffsetX = panelWidth - 55;
        int buttonOffsetY = images[1].getHeight() - 20;
        // Row 2 of the button strip is the 50×14 cell at source y 28.
        drawMenuRow(stage, images[2], 2, drawBaseX + buttonOffsetX, drawBaseY + buttonOffsetY);

        String statusText1;
        // Shows the current soundOn value. updateSettings flips that value, and run() applies it
        // to the player on the next unpaused frame.
        if (soundOn) {
            statusText1 = "音乐：<开>";
        } else {
            statusText1 = "音乐：<关>";
        }

        // Centred horizontally in the panel, 20 pixels above the panel's vertical middle. The hint
        // below is drawn 20 pixels below the middle.
        GameUtil.drawOutlinedString(stage, statusText1, drawBaseX + (panelWidth - font.stringWidth(statusText1)) / 2, drawBaseY
                        + (images[1].getHeight() - font.getHeight()) / 2 - 20, 0, 0xFFFFFF, 0x000000);
        String statusText2 = "<按左右键调整>";
        GameUtil.drawOutlinedString(stage, statusText2, drawBaseX + (panelWidth - font.stringWidth(statusText2)) / 2, drawBaseY
                        + (images[1].getHeight() - font.getHeight()) / 2 + 20, 0, 0xFFFFFF, 0x000000);

    }

    //退出界面
    private void paintExit(Graphics stage) {
        // Clears the whole screen to black first, because both exit pages draw over it.
        stage.setColor(0, 0, 0);
        stage.fillRect(0, 0, screenWidth, screenHeight);

        int yOffset;
        // Loaded lazily here because setScreen set it to null; both pages draw their buttons from
        // this one sheet.
        if (this.exitImage == null) {
            this.exitImage = GameUtil.loadImage("logo/exit");
        }
        // First page: the "last" image with two button backgrounds and two icons. Once endingShown
        // is set, the "out" image replaces it, with text labels instead of icons.
        if (!this.endingShown) {
            if (this.lastImage == null) {
                this.lastImage = GameUtil.loadImage("logo/last");
            }
            stage.drawImage(this.lastImage, (screenWidth - this.lastImage.getWidth()) / 2, (screenHeight - this.lastImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            // The buttons sit 40 pixels above the bottom edge, y 280 on a 320-pixel screen.
            yOffset = screenHeight - 40;
            // The 39×19 left button background goes at x 10 and the right one at 240 - 39 - 10 =
            // 191. These match the touch boxes for OK and Back in pointerPressed.
            stage.drawRegion(this.exitImage, 0, 0, 39, 19, Sprite.TRANS_NONE, 10, yOffset, Graphics.TOP | Graphics.LEFT);
            stage.drawRegion(this.exitImage, 39, 0, 39, 19, Sprite.TRANS_NONE, screenWidth - 39 - 10, yOffset, Graphics.TOP | Graphics.LEFT);
            // The icons are drawn 13 pixels into each button and 3 pixels down.
            stage.drawRegion(this.exitImage, 78, 5, 13, 13, Sprite.TRANS_NONE, 10 + 13, yOffset + 3, Graphics.TOP | Graphics.LEFT);
            stage.drawRegion(this.exitImage, 92, 6, 12, 12, Sprite.TRANS_NONE, screenWidth - 39 + 13 - 10, yOffset + 3, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            if (this.outImage == null) {
                this.outImage = GameUtil.loadImage("logo/out");
            }
            stage.drawImage(this.outImage, (screenWidth - this.outImage.getWidth()) / 2, (screenHeight - this.outImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            // The same button positions as the first page, so the touch boxes stay valid after
            // endingShown changes.
            yOffset = screenHeight - 40;
            stage.drawRegion(this.exitImage, 0, 0, 39, 19, Sprite.TRANS_NONE, 10, yOffset, Graphics.TOP | Graphics.LEFT);
            stage.drawRegion(this.exitImage, 39, 0, 39, 19, Sprite.TRANS_NONE, screenWidth - 39 - 10, yOffset, Graphics.TOP | Graphics.LEFT);
            // The 29-pixel labels are inset 5 pixels into each 39-pixel button.
            stage.drawRegion(this.exitImage, 104, 4, 29, 14, Sprite.TRANS_NONE, 10 + 5, yOffset + 3, Graphics.TOP | Graphics.LEFT);
            stage.drawRegion(this.exitImage, 133, 4, 29, 13, Sprite.TRANS_NONE, screenWidth - 39 + 5 - 10, yOffset + 3, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    //更新开始游戏菜单逻辑。
    private void updateContinueMenu() {
        // Two entries that wrap: -1 becomes 1 and 2 becomes 0. keyLeft and keyRight are raised by
        // the up and down keys, as mapped in keyPressed.
        if (keyLeft || key2) {
            // Clearing the flags first makes one press move the cursor once, rather than once per
            // frame while the key is held.
            clearKeys();
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 1;
            }
        }
        if (keyRight || key8) {
            clearKeys();
            menuCursor++;
            if (menuCursor > 1) {
                menuCursor = 0;
            }
        }
        // Entry 0 opens the archive list. Entry 1 goes straight to loading, which starts from
        // Settings defaults as long as archiveLoaded is false; setScreen(STATE_GAME) sets it back
        // to false after each slot load.
        if (keySelect || key5 || keyOk) {
            clearKeys();
            switch (menuCursor) {
                case 0:
                    setScreen(STATE_ARCHIVES);
                    break;
                case 1:
                    setScreen(STATE_LOADING);
                    break;
            }
        }
        // Back returns to the main menu with the cursor on its first entry.
        if (keyBack) {
            clearKeys();
            menuCursor = 0;
            setScreen(STATE_MENU);
        }
    }

    /**
     * Three slots that wrap from 0 to 2 and back. The cursor value is kept through loading, and
     * setScreen(STATE_GAME) uses it to choose loadSlot1, loadSlot2 or loadSlot3.
     */
    private void updateArchiveMenu() {
        if (keyLeft || key2) {
            clearKeys();
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 2;
            }
        }
        if (keyRight || key8) {
            clearKeys();
            menuCursor++;
            if (menuCursor > 2) {
                menuCursor = 0;
            }
        }
        if (keySelect || key5 || keyOk) {
            clearKeys();
            // Both branches go to loading. Only a marked slot sets archiveLoaded, so an empty slot
            // starts a new game on the Settings defaults.
            if (archiveSlots[menuCursor][0] != 0) {
                archiveLoaded = true;
                setScreen(STATE_LOADING);
                System.out.println("通过读取记录");
            } else {
                archiveLoaded = false;
                setScreen(STATE_LOADING);
                System.out.println("通过无存档记录进入游戏");
            }
        }
        // Back returns to the start menu with its cursor reset to 0.
        if (keyBack) {
            clearKeys();
            menuCursor = 0;
            setScreen(STATE_START_MENU);
        }
    }

    //绘制存档菜单
    private void paintArchiveMenu(Graphics stage) {
        // Draws the panel and then three stacked slot boxes, each a 79-pixel frame plus its
        // mirror. The frame and the colour of the label show whether the slot holds a save and
        // whether it is selected.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // The same 32-pixel panel origin as the other menu pages; pointerPressed recomputes it to
        // hit-test the slots.
        int drawBaseX = (screenWidth - 176) / 2;
        int drawBaseY = (screenHeight - images[1].getHeight()) / 2;
        this.drawWithMirror(stage, images[1], drawBaseX, drawBaseY);
        int panelWidth = 176;
        int buttonOffsetX = panelWidth - 55;
        int buttonOffsetY = images[1].getHeight() - 20;
        drawMenuRow(stage, images[2], 2, drawBaseX + buttonOffsetX, drawBaseY + buttonOffsetY);
        // Slot boxes start 50 pixels into the panel and repeat every 50 pixels, each 39 tall. For
        // example, slot 2's top edge is at base + 150.
        int slotTopY = 50;
        int slotHeight = 39;
        int slotSpacing = 50;
        int itemSpacingX = 9;
        String[] archivePrefix = { "存档一　", "存档二　", "存档三　" };

        // Runs once per entry in archiveSlots, which is three.
        for (int slot = 0; slot < archiveSlots.length; slot++) {
            int slotX = drawBaseX + itemSpacingX;
            int slotY = drawBaseY + slotTopY + slot * slotSpacing;
            // Empty slot: the plain frame comes from source y 117. When selected, the highlight
            // frame from y 78 is drawn over it only when frameCount % 4 == 0, one frame in four,
            // which gives a flicker.
            if (archiveSlots[slot][0] == 0) {
                stage.drawRegion(images[3], 0, 117, 79, 39, Sprite.TRANS_NONE, slotX, slotY, Graphics.TOP | Graphics.LEFT);
                stage.drawRegion(images[3], 0, 117, 79, 39, Sprite.TRANS_MIRROR, slotX + 79, slotY, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == slot) {
                    if (frameCount % 4 == 0) {
                        stage.drawRegion(images[3], 0, 78, 79, 39, Sprite.TRANS_NONE, slotX, slotY, Graphics.TOP | Graphics.LEFT);
                        stage.drawRegion(images[3], 0, 78, 79, 39, Sprite.TRANS_MIRROR, slotX + 79, slotY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Centred inside the 158-pixel-wide box, which is two 79-pixel halves; the
                    // selected slot uses the pink text colour.
                    GameUtil.drawOutlinedString(stage, "无存档", slotX + (158 - font.stringWidth("无存档")) / 2, slotY + (slotHeight - font.getHeight()) / 2,
                            0, 0xFF99CC, 0x000000);
                } else {
                    GameUtil.drawOutlinedString(stage, "无存档", slotX + (158 - font.stringWidth("无存档")) / 2, slotY + (slotHeight - font.getHeight()) / 2,
                            0, 0xFFFFFF, 0x000000);
                }
            } else {
                // Saved slot: the plain frame comes from y 39 and the highlight from y 0, with the
                // same one-in-four flicker.
                stage.drawRegion(images[3], 0, 39, 79, 39, Sprite.TRANS_NONE, slotX, slotY, Graphics.TOP | Graphics.LEFT);
                stage.drawRegion(images[3], 0, 39, 79, 39, Sprite.TRANS_MIRROR, slotX + 79, slotY, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == slot) {
                    if (frameCount % 4 == 0) {
                        stage.drawRegion(images[3], 0, 0, 79, 39, Sprite.TRANS_NONE, slotX, slotY, Graphics.TOP | Graphics.LEFT);
                        stage.drawRegion(images[3], 0, 0, 79, 39, Sprite.TRANS_MIRROR, slotX + 79, slotY, Graphics.TOP | Graphics.LEFT);
                    }
                    // The label is the slot prefix plus the academy name at index
                    // archiveSlots[slot][1], measured as one string so the whole label is centred.
                    GameUtil.drawOutlinedString(stage, archivePrefix[slot] + academyNames[archiveSlots[slot][1]], slotX
                                    + (158 - font.stringWidth(archivePrefix[slot] + academyNames[archiveSlots[slot][1]])) / 2,
                            slotY + (slotHeight - font.getHeight()) / 2, 0, 0xFF99CC, 0x000000);
                } else {
                    GameUtil.drawOutlinedString(stage, archivePrefix[slot] + academyNames[archiveSlots[slot][1]], slotX
                                    + (158 - font.stringWidth(archivePrefix[slot] + academyNames[archiveSlots[slot][1]])) / 2,
                            slotY + (slotHeight - font.getHeight()) / 2, 0, 0xFFFFFF, 0x000000);
                }
            }
        }
    }

    // 开始游戏菜单绘制
    private void paintContinueMenu(Graphics stage) {
        // Draws two buttons stacked 40 pixels apart, with a label cut from images[4]. The selected
        // button's label is then drawn again from the highlighted column.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int drawBaseX = (screenWidth - 176) / 2;
        int drawBaseY = (screenHeight - images[1].getHeight()) / 2;
        this.drawWithMirror(stage, images[1], drawBaseX, drawBaseY);
        int panelWidth = 176;
        int buttonOffsetX = panelWidth - 55;
        int buttonOffsetY = images[1].getHeight() - 20;
        drawMenuRow(stage, images[2], 2, drawBaseX + buttonOffsetX, drawBaseY + buttonOffsetY);

        // Each button is the 51-pixel images[3] followed by its mirror, 102 pixels wide.
        // pointerPressed hit-tests the same 102×17 box at base + 37.
        for (int buttonIndex = 0; buttonIndex < 2; ++buttonIndex) {
            stage.drawImage(images[3], drawBaseX + 37, drawBaseY + 80 + (buttonIndex * 40), Graphics.TOP | Graphics.LEFT);
            stage.drawRegion(images[3], 0, 0, 51, 17, Sprite.TRANS_MIRROR, drawBaseX + 37 + 51, drawBaseY + 80 + (buttonIndex * 40), Graphics.TOP | Graphics.LEFT);
            // Label rows sit 24 pixels apart in images[4], each 12 tall: button 0 reads y 0 and
            // button 1 reads y 24, from the plain column at x 0.
            stage.drawRegion(images[4], 0, 0 + (buttonIndex * 2 * 12), 59, 12, Sprite.TRANS_NONE,
                    drawBaseX + 37 + 21, drawBaseY + 82 + (buttonIndex * 40), Graphics.TOP | Graphics.LEFT);
        }
        // Overdraws the selected button's label with the column starting at x 59, at the same
        // spot.
        stage.drawRegion(images[4], 59, 0 + (menuCursor * 2 * 12), 59, 12, Sprite.TRANS_NONE, drawBaseX + 37 + 21,
                drawBaseY + 82 + (menuCursor * 40), Graphics.TOP | Graphics.LEFT);
    }

    //公司信息面板
    private void paintCompanyInfo(Graphics stage) {
        // The same layout as the info page, but with the contact text. Both screens share
        // textLines and textScroll, and setScreen clears the text so each page builds its own.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int drawBaseX = (screenWidth - 176) / 2;
        int buttonOffsetY = (screenHeight - images[1].getHeight()) / 2;
        this.drawWithMirror(stage, images[1], drawBaseX, buttonOffsetY);
        int panelWidth = 176;
        int buttonOffsetX = panelWidth - 55;
        int buttonOffsetYPos = images[1].getHeight() - 20;
        drawMenuRow(stage, images[2], 2, drawBaseX + buttonOffsetX, buttonOffsetY + buttonOffsetYPos);
        stage.setColor(255, 255, 255);
        // A white 160×160 box starting 8 pixels into the panel and 40 pixels down, behind the
        // black text.
        stage.fillRect(drawBaseX + (panelWidth - 160) / 2, buttonOffsetY + 40, 160, 160);
        // The text origin is 15 pixels in and 50 pixels down, 7 pixels inside the left edge of the
        // white box. Colour 0 is black.
        drawContactInfo(stage, drawBaseX + 15, buttonOffsetY + 50, 0);
        // The same 13×11 arrow, rotated 270 and 90 degrees, marks previous and next. The two sit
        // 30 pixels apart on the back button's row.
        stage.drawRegion(images[3], 0, 0, 13, 11, Sprite.TRANS_ROT270, drawBaseX + (panelWidth - 50) / 2,
                buttonOffsetY + (images[1].getHeight() - 20), Graphics.TOP | Graphics.LEFT);
        stage.drawRegion(images[3], 0, 0, 13, 11, Sprite.TRANS_ROT90, drawBaseX + (panelWidth - 50) / 2 + 30,
                buttonOffsetY + (images[1].getHeight() - 20), Graphics.TOP | Graphics.LEFT);
    }

    //游戏介绍
    private void paintInfoPanel(Graphics stage) {
        // Game-introduction page. It shares the panel, the white text box and the scroll arrows
        // with the company page; only the text source differs.
        stage.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int drawBaseX = (screenWidth - 176) / 2;
        int drawBaseY = (screenHeight - images[1].getHeight()) / 2;
        this.drawWithMirror(stage, images[1], drawBaseX, drawBaseY);
        int panelWidth = 176;
        int buttonOffsetX = panelWidth - 55;
        int buttonOffsetY = images[1].getHeight() - 20;
        drawMenuRow(stage, images[2], 2, drawBaseX + buttonOffsetX, drawBaseY + buttonOffsetY);
        stage.setColor(255, 255, 255);
        stage.fillRect(drawBaseX + (panelWidth - 160) / 2, drawBaseY + 40, 160, 160);
        drawStoryText(stage, drawBaseX + 15, drawBaseY + 50, 0);
        stage.drawRegion(images[3], 0, 0, 13, 11, Sprite.TRANS_ROT270, drawBaseX + (panelWidth - 50) / 2,
                drawBaseY + (images[1].getHeight() - 20), Graphics.TOP | Graphics.LEFT);
        stage.drawRegion(images[3], 0, 0, 13, 11, Sprite.TRANS_ROT90, drawBaseX + (panelWidth - 50) / 2 + 30,
                drawBaseY + (images[1].getHeight() - 20), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Dispatches drawing on screenState. STATE_LOADING draws nothing; it lasts a single update
     * because updateState starts the game as soon as it sees that state.
     */
    protected void paint(Graphics stage) {
        // Installs the shared font on every paint, because the text-centering math measures with
        // it.
        stage.setFont(font);
        switch (screenState) {
            case STATE_INTRO:
                paintIntro(stage);
                break;
            case STATE_PRESS_KEY:
                paintPressAnyKey(stage);
                break;
            case STATE_MENU:
                paintMenu(stage);
                break;
            case STATE_EXIT:
                paintExit(stage);
                break;
            case STATE_SETTINGS:
                paintSettings(stage);//设置菜单
                break;
            case STATE_INFO:
                paintInfoPanel(stage);
                break;
            case STATE_COMPANY_INFO:
                paintCompanyInfo(stage);
                break;
            case STATE_START_MENU:
                paintContinueMenu(stage);
                break;
            case STATE_ARCHIVES:
                paintArchiveMenu(stage);
                break;
            case STATE_LOADING:
                break;
            case STATE_GAME:
                paintSubScreen(stage);
                break;

        }
        // Resets the clip to the whole screen, so a clip left by a view cannot cut off the pause
        // banner below.
        stage.setClip(0, 0, screenWidth, screenHeight);
        stage.setColor(0xff0000);         //红色
        stage.setColor(0, 0, 0);
        // The pause banner is a black strip one font-height tall across the vertical middle, with
        // white centred text. It is drawn over whatever the state painted.
        if (paused) {                     //暂停提示
            stage.setColor(0, 0, 0);
            stage.fillRect(0, (screenHeight - font.getHeight()) / 2, screenWidth, font.getHeight());
            stage.setColor(0xffffff);
            stage.drawString("按5键继续", (screenWidth - font.stringWidth("按5键继续")) / 2, (screenHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    //绘制游戏介绍文本
    public void drawStoryText(Graphics g, int x, int y, int baseColor) {
        if (textLines == null) {
            textScroll = 0;
            String content = "";
            content = content + "游戏名称：\n";
            content = content + "情天宝鉴之英台缘\n";
            content = content + "游戏介绍：\n";
            content = content
                    + "　　自从祝英台女扮男装在书院完成学业之后，有一次她突发奇想，既然能在书院读书，那能不能留在书院任教呢？于是她试探着向书院提交了一份自荐书，令她没有想到的是，书院官方居然顺利的通过了她的请求！就这样，祝英台即将开始她的教学之旅，然而她的无心之举竟然在冥冥之中为自己敲定了一段传世姻缘。\n";
            content = content + "游戏玩法：\n";
            content = content
                    + "　　您扮演的是我们的主人公祝英台，通过在书院上课提升等级、赚取银两（等级越高，完成一堂课的收入就越多），再利用不同场所恢复和提升自身的各项属性（体力、魅力、学识），当您的等级和魅力获得不同程度的提升的时候，到达某个书院的某个场景就会触发祝英台的恋爱故事，而且游戏里可是有七大帅哥在等待着祝英台去发现哦~\n";
            content = content + "操作说明：\n";
            content = content + "　　在菜单中，导航键左、右或数字键4、6选择选项，确认键或5键选择。\n";
            content = content
                    + "　　在大地图中，导航键或数字键2、4、6、8移动指针，确认键、数字键5或左软键选择，右软键调出系统菜单。\n";
            content = content
                    + "　　在上课游戏中，导航键左、右切换课堂房间，数字键1~9对应学生、书籍以及颜料位置，左软键调出系统菜单。\n";
            // The 140-pixel wrap width fits inside the 160-pixel white box when drawn 7 pixels in
            // from its left edge (7 + 140 = 147).
            textLines = GameUtil.wrapText(content, 140);
        }
        g.setColor(baseColor);
        // Draws linesPerPage lines starting at textScroll, at the given origin, in the shared
        // font.
        GameUtil.drawLines(g, textLines, x, y, textScroll, linesPerPage, font);
    }

    /**
     * The same lazy build-then-draw pattern as drawStoryText, over the contact lines; the two
     * methods share textLines and textScroll.
     */
    private void drawContactInfo(Graphics g, int x, int y, int baseColor) {
        if (textLines == null) {
            textScroll = 0;
            String content = "";
            content = content + "公司信息:\n";
            content = content + "示例游戏工作室\n";
            content = content + "客服电话\n";
            content = content + "000-00000000\n";
            content = content + "客服邮箱\n";
            content = content + "service@mail.example\n";
            textLines = GameUtil.wrapText(content, 140);
        }
        g.setColor(baseColor);
        GameUtil.drawLines(g, textLines, x, y, textScroll, linesPerPage, font);
    }

    // 绘制游戏内子界面
    private void paintSubScreen(Graphics g) {
        // Only the town map, the class and the in-game menu draw here. STATE_RETURN_CONFIRM has no
        // case, so nothing is drawn for it in this switch.
        switch (subScreen) {
            case STATE_TOWN_MAP:
                if (sceneScreen != null) {
                    sceneScreen.paintScene(g);
                }
                break;

            case STATE_CLASS:
                paintClassScreen(g);
                break;

            case STATE_GAME_MENU:
                if (menuScreen != null) {
                    menuScreen.paint(g);
                }
                break;

        }
    }

    // 绘制课堂界面
    private void paintClassScreen(Graphics g) {
        // classScreen must be non-null while subScreen is STATE_CLASS; setSubScreen guarantees
        // this.
        classScreen.drawCurrentScreen(g);
    }

    // 游戏主循环线程
    public void run() {
        // Starting lastTime at 0 makes the first pass meet the frame gap at once.
        long lastTime = 0;
        while (true) {
            // The loop spins between frames; yielding gives other threads a turn during the wait.
            Thread.yield();
            try {
                // Measured from the start of the previous frame. If a frame takes longer than 50
                // ms, the next one starts at once.
                if (System.currentTimeMillis() - lastTime >= frameDelay) {
                    lastTime = System.currentTimeMillis();
                    // Skips updates while paused but still repaints, so the pause banner appears
                    // on screen.
                    if (!paused) {
                        updateState();
                    }
                    repaint();
                    // Blocks until the pending paint has run, so an update never overlaps a paint
                    // of the previous state.
                    serviceRepaints();
                    frameCount++;
                    // Wraps the counter after 600. The blink tests (frameCount / 4) % 2 and
                    // frameCount % 4 give the same result on frame 0 as on frame 4, so their
                    // pattern continues unbroken across the wrap.
                    if (frameCount > 600) frameCount = 0;
                    // While paused the music checks are skipped, leaving the player as hideNotify
                    // left it, stopped.
                    if (paused) continue;
                    // Applied every unpaused frame. stopMusic does nothing when no player exists,
                    // and startMusic creates a player only when none exists.
                    if (!soundOn) {
                        stopMusic();
                    } else {
                        startMusic();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    //切换子界面
    public void setSubScreen(int subState) {
        // Both screen switches reset the counter and text; the in-game menu is always dropped here
        // and rebuilt only by its own case below.
        frameCount = 0;
        textLines = null;
        menuScreen = null;

        // Each case prepares the view for its sub-screen. A value without a case, such as
        // STATE_RETURN_CONFIRM, still becomes subScreen below with no view prepared.
        switch (subState) {
            case STATE_TOWN_MAP:
                // The town map and the class are never kept together: entering one drops the other. An
                // existing view of the same kind is reused, not rebuilt.
                classScreen = null;
                if (sceneScreen == null) {
                    sceneScreen = new GameScene(this);
                }
                // Entering the town map or the class is what lifts inputLocked.
                inputLocked = false; // 解除输入锁定
                break;

            case STATE_CLASS:
                sceneScreen = null;
                if (classScreen == null) {
                    classScreen = new GameScreen(this);
                }
                // As with the town map, input is unlocked on entering the class.
                inputLocked = false; // 解除输入锁定
                break;

            // The in-game menu is rebuilt on every entry. menuMode 0 passes false; any other value
            // passes true.
            case STATE_GAME_MENU:
                if (menuMode == 0) {
                    menuScreen = new MenuScreen(this, false);
                } else {
                    menuScreen = new MenuScreen(this, true);
                }
                break;
        }
        // Assigned after the views are ready, so the other branches that test subScreen can rely
        // on the matching view.
        subScreen = subState;
    }

    // 切换界面
    public void setScreen(int screenState) {
        // Switches the top-level screen. It clears the key flags, text and image caches and the
        // scene view, then loads the images and objects the new state's paint and update methods
        // index. Each state's image array has a fixed length and order that its paint method
        // depends on.
        this.screenState = screenState;
        frameCount = 0;
        // Dropping the flags keeps the key press that caused the switch from also acting on the
        // new screen.
        clearKeys();
        textLines = null;
        // Every cached image is released before the new state's images load, so images from two
        // screens are never held together.
        images = null;
        lastImage = null;
        outImage = null;
        exitImage = null;
        menuBackground = null;
        // sceneScreen is discarded on every screen change. STATE_GAME rebuilds it through
        // setSubScreen(STATE_TOWN_MAP).
        sceneScreen = null;

        // The background is reloaded on every switch, whatever the target state.
        menuBackground = GameUtil.loadImage("Menu/19");  //画面背景

        switch (screenState) {
            case STATE_INTRO:
                // The intro gets the MIDlet and QTBJ.screen; its key and touch input is forwarded
                // by keyPressed and pointerPressed.
                titleScreen = new TitleScreen(midlet, QTBJ.screen);
                break;

            case STATE_PRESS_KEY:
                // The press-any-key page uses two images: the logo, centred, and a second image on
                // the bottom edge.
                images = new Image[2];
                images[0] = GameUtil.loadImage("Menu/logo0");
                images[1] = GameUtil.loadImage("Menu/logo" + 1);
                break;

            case STATE_MENU:
                // Coming back to the main menu drops the game views, and resetBounceOffsets
                // restarts the title animation.
                menuScreen = null;
                classScreen = null;
                resetBounceOffsets();
                images = new Image[3];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/6");
                images[2] = GameUtil.loadImage("Menu/0");
                break;

            case STATE_SETTINGS:
                images = new Image[3];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/2");
                images[2] = GameUtil.loadImage("Menu/1");
                break;

            case STATE_INFO:
                // Fits the page to the 140-pixel text area. For example, a 20-pixel font gives 7
                // lines.
                linesPerPage = 140 / font.getHeight();
                images = new Image[4];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/2");
                images[2] = GameUtil.loadImage("Menu/1");
                images[3] = GameUtil.loadImage("Menu/7");
                break;
            case STATE_COMPANY_INFO:
                linesPerPage = 140 / font.getHeight();
                images = new Image[4];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/2");
                images[2] = GameUtil.loadImage("Menu/1");
                images[3] = GameUtil.loadImage("Menu/7");
                break;
            case STATE_START_MENU:
                // The start menu needs five images: the logo, the panel half, the button strip,
                // the button frame and the label sheet.
                images = new Image[5];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/2");
                images[2] = GameUtil.loadImage("Menu/1");
                images[3] = GameUtil.loadImage("Menu/11");
                images[4] = GameUtil.loadImage("Menu/10");
                break;
            case STATE_ARCHIVES:
                // images[3] is the slot-frame sheet; paintArchiveMenu cuts its plain and highlight
                // frames at y 0, 39, 78 and 117.
                images = new Image[4];
                images[0] = GameUtil.loadImage("Menu/logo" + 0);
                images[1] = GameUtil.loadImage("Menu/2");
                images[2] = GameUtil.loadImage("Menu/1");
                images[3] = GameUtil.loadImage("Menu/4");
                break;

            // Order matters here. The Settings arrays and defaults come first. loadItemData then
            // fills Settings.records before any slot load calls addItem, which copies from those
            // records. createHeroScripts runs last so it sees heroScriptSlots as loaded.
            case STATE_GAME:
                Settings.initArrays();     //初始化数组
                Settings.initDefaults();   //系统设定
                loadItemData();            //读取道具数据

                // Only an archive-menu pick sets archiveLoaded. menuCursor still holds the chosen
                // slot, 0–2, because setScreen never resets it.
                if (archiveLoaded) {
                    System.out.println("有存档" + menuCursor);
                    if (menuCursor == 0) loadSlot1();
                    if (menuCursor == 1) loadSlot2();
                    if (menuCursor == 2) loadSlot3();
                    // Cleared straight after loading, so a later entry into STATE_GAME without an
                    // archive pick starts fresh.
                    archiveLoaded = false;
                }
                createHeroScripts();
                // Ends in the town map; setSubScreen builds sceneScreen there, since this method
                // set it to null above.
                setSubScreen(STATE_TOWN_MAP);
                break;
        }


    }

    //片头结束后进入按任意键界面
    private void finishTitle() {
        // Acts whenever TitleScreen.finished is false. It copies the sound choice into soundOn,
        // disposes of the title screen and moves on to the press-any-key page. Because setScreen
        // changes the state, this runs once.
        if (!TitleScreen.finished) {
            keyOk = false;
            soundOn = TitleScreen.soundChoice;
            titleScreen.dispose();
            titleScreen = null;
            setScreen(STATE_PRESS_KEY);
        }
    }

    //更新主菜单选中逻辑
    private void updateMenu() {
        // Six entries that wrap (-1 becomes 5, 6 becomes 0). The flags are raised by the left and
        // right keys or 4 and 6, as mapped in keyPressed. Each move restarts the bounce so the new
        // label begins from the staggered positions.
        if (keyUp || key4) {
            clearKeys();
            resetBounceOffsets();
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 5;
            }
        }
        if (keyDown || key6) {
            clearKeys();
            resetBounceOffsets();
            menuCursor++;
            if (menuCursor > 5) {
                menuCursor = 0;
            }
        }
        if (keySelect || key5 || keyOk) {
            clearKeys();
            // 0 opens the start menu, 1 calls exitGame(true), 2 opens settings, 3 the game
            // introduction, 4 the company page and 5 the exit page. These match the label strips
            // in srcTable.
            switch (menuCursor) {
                case 0:
                    setScreen(STATE_START_MENU);
                    break;
                case 1:
                    exitGame(true);
                    break;
                case 2:
                    setScreen(STATE_SETTINGS);
                    break;
                case 3:
                    setScreen(STATE_INFO);
                    break;
                case 4:
                    setScreen(STATE_COMPANY_INFO);
                    break;
                case 5:
                    setScreen(STATE_EXIT);
                    break;
            }
        }
    }

    //更新设置逻辑
    private void updateSettings() {
        // Any of these four keys flips the music setting; run() starts or stops the player on the
        // next unpaused frame.
        if (keyUp || key4 || keyDown || key6) {
            clearKeys();
            soundOn = !soundOn;
        }
        if (keyBack) {
            clearKeys();
            setScreen(STATE_MENU);
        }
    }

    //更新文本滚动
    private void updateStoryScroll() {
        // Previous stops at 0. Next moves only when GameUtil.maxScroll is at least linesPerPage,
        // and stops once textScroll reaches maxScroll - linesPerPage + 3. For example, maxScroll
        // 20 with 8 lines per page lets textScroll reach 15.
        if (keyLeft || key2) {
            clearKeys();
            if (textScroll > 0) {
                textScroll--;
            }
        }
        if (keyRight || key8) {
            clearKeys();
            if (GameUtil.maxScroll >= linesPerPage) {
                if (textScroll >= (GameUtil.maxScroll - linesPerPage) + 3) {
                    // 已到底部
                } else {
                    textScroll++;
                }
            }
        }
        // Back returns to the main menu; setScreen clears textLines, so the text is rebuilt the
        // next time a page is opened.
        if (keyBack) {
            clearKeys();
            setScreen(STATE_MENU);
        }
    }

    // 重置游戏数据
    public void resetGameData() {
        // Replaces the arrays with fresh zeroed ones rather than clearing them in place, and drops
        // the built scripts. createHeroScripts must run again before they are used.
        heroScripts = null;
        hasSpecialItem = false;
        tutorialActive = true;
        dayCount = 0;
        mapPosition = new int[] { 0, 0, 0, 0, 0, 0 };
        heroScriptSlots = (new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } });

    }

    // 按 heroScriptSlots 创建主角脚本
    public void createHeroScripts() {
        // Always allocates seven entries; the loop below fills each row of heroScriptSlots, which
        // also has seven rows.
        heroScripts = new ScriptInterpreter[7];

        for (int slotIndex = 0; slotIndex < heroScriptSlots.length; ++slotIndex) {
            if (heroScriptSlots[slotIndex][0] == 0) {
                // The resource name comes from the slot number, so slot 3 reads "Tou/3". The
                // script then resumes at the saved line from column 1.
                this.heroScripts[slotIndex] = new ScriptInterpreter(this, ("Tou/" + slotIndex));
                this.heroScripts[slotIndex].lineIndex = this.heroScriptSlots[slotIndex][1];
            } else {
                // A non-zero flag leaves the slot without a script, so readers of heroScripts must
                // allow null entries.
                this.heroScripts[slotIndex] = null;
            }
        }
    }

    // 开始游戏
    private void startGame() {
        // Reached from STATE_LOADING on the frame after the loading screen is set.
        setScreen(STATE_GAME);
    }

    //更新游戏状态
    private void updateState() {
        // Picks the update step for the current screen. Each handler reads the static key flags
        // and clears them once it acts.
        switch (screenState) {
            case STATE_INTRO:
                finishTitle();
                break;
            case STATE_PRESS_KEY:
                // keyHeld is raised by any accepted key press, or by a touch anywhere on this
                // page.
                if (keyHeld) {
                    clearKeys();
                    setScreen(STATE_MENU);
                }
                break;
            case STATE_MENU:
                updateMenu();
                break;
            case STATE_EXIT:
                updateExitScreen();
                break;
            case STATE_SETTINGS:
                updateSettings();
                break;
            case STATE_INFO:
                updateStoryScroll();
                break;
            case STATE_COMPANY_INFO:
                updateStoryScroll();
                break;
            case STATE_START_MENU:
                updateContinueMenu();
                break;
            case STATE_ARCHIVES:
                updateArchiveMenu();
                break;
            case STATE_LOADING:
                startGame();
                break;
            case STATE_GAME:
                updateSubScreen();
                break;

        }
    }

    //更新退出界面
    private void updateExitScreen() {
        // First page: OK returns to the main menu and Back moves to the second page. Because
        // clearKeys runs before endingShown flips, the same press cannot also fire the second-page
        // check below in this call.
        if (!endingShown) {
            if (keyOk) {
                clearKeys();
                setScreen(STATE_MENU);
                lastImage = null;
                outImage = null;
                exitImage = null;
            }
            if (keyBack) {
                clearKeys();
                endingShown = true;
                lastImage = null;
            }
        }
        // Second page: OK calls exitGame(true) and Back calls exitGame(false); both end the
        // MIDlet.
        if (endingShown) {
            if (keyOk) {
                clearKeys();
                exitGame(true);
            }
            if (keyBack) {
                clearKeys();
                exitGame(false);
            }
        }
    }

    // 更新课堂界面
    private void updateClassScreen() {
        // Runs the class's own update first. OK then opens the in-game menu in mode 1.
        classScreen.updateScreen();

        // Checked after the class update has used the frame's keys. OK then sets menuMode 1, so
        // the menu is built in its class mode.
        if (keyOk) {
            clearKeys();
            menuMode = 1;
            setSubScreen(STATE_GAME_MENU);
        }
    }

    private void updateNothing() {
    }

    private void paintNothing(Graphics stage) {
    }

    // 绘制占位界面
    private void paintPlaceholder(Graphics stage) {
        paintNothing(stage);

    }

    // 更新子界面
    private void updateSubScreen() {
        // Picks the update for the current sub-screen. The town map and the in-game menu give
        // their own view the keys first, then check Back here.
        switch (subScreen) {
            case STATE_TOWN_MAP:
                // The view handles the frame's keys first; a Back press still raised afterwards
                // opens the in-game menu in mode 0.
                if (sceneScreen != null) {
                    sceneScreen.handleKey();
                }

                // Back from the town map opens the in-game menu in mode 0.
                if (keyBack) {
                    clearKeys();
                    menuMode = 0;
                    setSubScreen(STATE_GAME_MENU);
                }
                break;

            case STATE_CLASS:
                updateClassScreen();
                break;

            case STATE_GAME_MENU:
                updateMenuScreen();
                break;

            case STATE_RETURN_CONFIRM:
                // OK returns to the main menu. Back goes back to the in-game menu.
                if (keyOk) {
                    clearKeys();
                    // Drops extraImages before switching back to the main menu, which also
                    // releases the game views.
                    clearExtraImages(true);
                    setScreen(STATE_MENU);
                }
                if (keyBack) {
                    clearKeys();
                    // Goes back to the in-game menu; setSubScreen builds a new MenuScreen using
                    // the current menuMode.
                    setSubScreen(STATE_GAME_MENU);
                }
                break;
        }
    }

    //更新 MenuScreen 子界面
    private void updateMenuScreen() {
        // The menu view gets the frame's keys first; a Back press still raised afterwards returns
        // to the town map.
        if (menuScreen != null) {
            menuScreen.update();
        }
        // Back from the in-game menu always returns to the town map.
        if (keyBack) {
            clearKeys();
            setSubScreen(STATE_TOWN_MAP);
        }
    }

    // 清除额外图像
    private void clearExtraImages(boolean discard) {
        // Drops the reference to the extra images.
        extraImages = null;
    }

    // 暂停通知
    protected void hideNotify() {
        // Called when the canvas is hidden. It pauses once and stops the music; the key flags are
        // cleared every time, so a key held during the switch does not stay raised.
        if (!paused) {
            paused = true;
            stopMusic();
        }
        clearKeys();
    }

    // 键盘事件
    public void keyPressed(int keyCode) {
        // Intro keys go to the title screen before the pause and lock checks, so the intro
        // receives every key press.
        if (screenState == STATE_INTRO) titleScreen.keyPressed(keyCode);
        // digit5 is the 5 key (Canvas.KEY_NUM5). While paused it only resumes the game, and the
        // press is consumed.
        if (keyCode == GameUtil.digit5 && paused) {
            // While paused only the 5 key has any effect: it resumes, and nothing else sees that
            // press.
            paused = false;
            return;
        }
        if (paused) return;
        if (inputLocked) return;   // 锁定时屏蔽输入

        // Raised by every accepted key; the press-any-key page only tests this flag.
        keyHeld = true;
        switch (keyCode) {
            // Codes 21 and 22 are listed as literals next to the GameUtil constants; both they and
            // the named keys raise keyOk or keyBack.
            case GameUtil.keySoftLeftAlt:
            case GameUtil.keyLeftSoft:
            case 21:
                keyOk = true;
                break;
            case GameUtil.keySoftRightAlt:
            case GameUtil.keyRightSoft:
            case GameUtil.keyGameA:
            case 22:
                keyBack = true;
                break;
            case GameUtil.keyFire:
                keySelect = true;
                break;
            // The four directions are crossed: up raises keyLeft, down raises keyRight, left
            // raises keyUp and right raises keyDown. As a result the main menu's keyUp and keyDown
            // follow the left and right keys, and the other menus' keyLeft and keyRight follow up
            // and down.
            case GameUtil.keyUp:
                keyLeft = true;
                break;
            case GameUtil.keyDown:
                keyRight = true;
                break;
            case GameUtil.keyLeft:
                keyUp = true;
                break;
            case GameUtil.keyRight:
                keyDown = true;
                break;
            case GameUtil.keyStar:
                keyStar = true;
                break;
            case GameUtil.keyHash:
                keyHash = true;
                break;
            case GameUtil.digit0:
                key0 = true;
                break;
            case GameUtil.digit1:
                key1 = true;
                break;
            case GameUtil.digit2:
                key2 = true;
                break;
            case GameUtil.digit3:
                key3 = true;
                break;
            case GameUtil.digit4:
                key4 = true;
                break;
            case GameUtil.digit5:
                key5 = true;
                break;
            case GameUtil.digit6:
                key6 = true;
                break;
            case GameUtil.digit7:
                key7 = true;
                break;
            case GameUtil.digit8:
                key8 = true;
                break;
            case GameUtil.digit9:
                key9 = true;
                break;
            default:
                break;
        }
    }

    /**
     * Lowers the flag matching the released key, with the same crossed direction mapping as
     * keyPressed. There is no pause check here, so flags still drop while paused; only inputLocked
     * blocks releases.
     */
    public void keyReleased(int keyCode) {
        if (inputLocked) return;   // 锁定时屏蔽输入

        // Any release drops keyHeld, even if another key is still down.
        keyHeld = false;
        switch (keyCode) {
            case GameUtil.keySoftLeftAlt:
            case GameUtil.keyLeftSoft:
            case 21:
                keyOk = false;
                break;
            case GameUtil.keySoftRightAlt:
            case GameUtil.keyRightSoft:
            case GameUtil.keyGameA:
            case 22:
                keyBack = false;
                break;
            case GameUtil.keyFire:
                keySelect = false;
                break;
            case GameUtil.keyUp:
                keyLeft = false;
                break;
            case GameUtil.keyDown:
                keyRight = false;
                break;
            case GameUtil.keyLeft:
                keyUp = false;
                break;
            case GameUtil.keyRight:
                keyDown = false;
                break;
            case GameUtil.keyStar:
                keyStar = false;
                break;
            case GameUtil.keyHash:
                keyHash = false;
                break;
            case GameUtil.digit0:
                key0 = false;
                break;
            case GameUtil.digit1:
                key1 = false;
                break;
            case GameUtil.digit2:
                key2 = false;
                break;
            case GameUtil.digit3:
                key3 = false;
                break;
            case GameUtil.digit4:
                key4 = false;
                break;
            case GameUtil.digit5:
                key5 = false;
                break;
            case GameUtil.digit6:
                key6 = false;
                break;
            case GameUtil.digit7:
                key7 = false;
                break;
            case GameUtil.digit8:
                key8 = false;
                break;
            case GameUtil.digit9:
                key9 = false;
                break;
            default:
                break;
        }
    }

    /**
     * Drops every input flag, keyHeld included. Handlers call it as soon as they act, so one press
     * gives one action rather than one per frame while the key is held.
     */
    public static void clearKeys() {      //清除按键
        keyOk = false;
        keyBack = false;
        keySelect = false;
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        keyStar = false;
        keyHash = false;
        keyHeld = false;
        key0 = false;
        key1 = false;
        key2 = false;
        key3 = false;
        key4 = false;
        key5 = false;
        key6 = false;
        key7 = false;
        key8 = false;
        key9 = false;
    }

    // 播放背景音乐
    private void startMusic() {
        // Builds the player once from "/Sound/<track>.mid" and asks it to loop without end (-1).
        // Later calls reach setLoopCount on a player that is already started, which the MMAPI
        // rejects; the empty catch then skips the remaining calls and the player keeps playing.
        try {
            if (bgmPlayer == null) {
                midiStream = getClass().getResourceAsStream("/Sound/" + musicTrack + ".mid");
                bgmPlayer = Manager.createPlayer(midiStream, "audio/midi");
            }
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.realize();
            bgmPlayer.prefetch();

            bgmPlayer.start();
        } catch (Exception e) {
        }
    }

    // 设置音轨
    private void setMusicTrack(int track) {
        // Closes any current player so the next startMusic opens the newly chosen track.
        try {
            if (bgmPlayer != null) {
                bgmPlayer.close();
                bgmPlayer = null;
            }
        } catch (Exception e) {
        }
        // Takes effect only when startMusic next builds a player.
        musicTrack = track;
    }

    // 停止播放背景音乐
    public static void stopMusic() {
        // Stops, rewinds and closes the player, then drops it so the next start builds a new one;
        // only MediaException is caught here.
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.setMediaTime(0);
                bgmPlayer.close();
                bgmPlayer = null;
            }
        } catch (MediaException e) {
        }
    }

    // 退出游戏，flag 为 true 时先打开链接
    public void exitGame(boolean flag) {
        // With flag true the music is silenced, the platform is asked to open an address, and the
        // MIDlet is destroyed; with flag false the music is silenced and the MIDlet is destroyed.
        // Any exception is swallowed.
        try {
            if (flag) {
                if (soundOn) {
                    soundOn = false;
                    stopMusic();
                }
                midlet.platformRequest("http://portal.example/go/game");
                midlet.destroyApp(false);
            } else {
                if (soundOn) {
                    soundOn = false;
                    stopMusic();
                }
                midlet.destroyApp(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cuts one 50×14 cell from a strip where row n starts at y = n * 14; for example, row 2 is
     * read from y 28.
     */
    public void drawMenuRow(Graphics stage, Image img, int row, int tx, int ty) {
        stage.drawRegion(img,
                0, (row * 14),
                50, 14,
                Sprite.TRANS_NONE,
                tx, ty,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 79×25 frame, then a 37×14 label from the offsets table placed 21 pixels in and 8
     * pixels down.
     */
    public void drawMenuItem(Graphics stage, Image img, int index, int tx, int ty) {
        // Ten labels, index 0–9: two per row at x 0 and 42, with rows starting at y 25 in steps of
        // 14. For example, index 3 reads (42, 39).
        int offsets[][] = { { 0, 25, 37, 14 }, { 42, 25, 37, 14 }, { 0, 39, 37, 14 }, { 42, 39, 37, 14 }, { 0, 53, 37, 14 }, { 42, 53, 37, 14 }, { 0, 67, 37, 14 },
                { 42, 67, 37, 14 }, { 0, 81, 37, 14 }, { 42, 81, 37, 14 } };

        stage.drawRegion(img, 0, 0, 79, 25, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);

        stage.drawRegion(img, offsets[index][0], offsets[index][1], offsets[index][2], offsets[index][3], 0, tx + 21, ty + 8,
                Graphics.TOP | Graphics.LEFT);


    }

    //读取道具数据
    public void loadItemData() {
        // Reads "/Tou/daoju.bin" as an int count followed by records of: a byte index, two UTF
        // strings, a byte type and eight shorts. These replace Settings.records.
        try {
            DataInputStream dataInputStream = null;
            InputStream inputStream = getClass().getResourceAsStream("/" + "Tou/daoju.bin");
            dataInputStream = new DataInputStream(inputStream);

            int itemCount = dataInputStream.readInt();
            // The array is sized by the count read from the file. addItem copies from it by item
            // index, so saved item indices must be below this count.
            Settings.records = new Hero[itemCount];
            for (int i = 0; i < itemCount; i++) {
                Settings.records[i] = new Hero();
                Settings.records[i].index = dataInputStream.readByte();
                Settings.records[i].name = dataInputStream.readUTF();
                Settings.records[i].description = dataInputStream.readUTF();
                Settings.records[i].type = dataInputStream.readByte();
                Settings.records[i].price = dataInputStream.readShort();
                Settings.records[i].staminaBonus = dataInputStream.readShort();
                Settings.records[i].knowledgeBonus = dataInputStream.readShort();
                Settings.records[i].charmBonus = dataInputStream.readShort();
                Settings.records[i].experience = dataInputStream.readShort();
                Settings.records[i].speed = dataInputStream.readShort();
                Settings.records[i].fillBonus = dataInputStream.readShort();
                Settings.records[i].delayBonus = dataInputStream.readShort();
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
            return;
        } catch (IOException e) {
            // 捕获任何 IO 异常
            e.printStackTrace();
        }
    }

    //累计已装备道具的属性加成
    public void computeStats() {
        // Rebuilds the seven bonus totals from zero: stamina, knowledge, charm, experience, speed,
        // fill and delay, in that order. An item's bonuses are added once for each slot holding
        // its index; for example, slots {2, -1, 2} with an item of index 2 and staminaBonus 5 give
        // 10.
        Settings.statBonus = new int[] { 0, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < Settings.items.size(); i++) {
            Hero hero = (Hero) Settings.items.elementAt(i);

            for (int slot = 0; slot < Settings.slots.length; slot++) {

                // An entry of -1 marks an empty slot. An item whose index sits in two slots is
                // added twice. Its count does not scale the bonus.
                if (Settings.slots[slot] != -1 && Settings.slots[slot] == hero.index) {
                    Settings.statBonus[0] += hero.staminaBonus;
                    Settings.statBonus[1] += hero.knowledgeBonus;
                    Settings.statBonus[2] += hero.charmBonus;
                    Settings.statBonus[3] += hero.experience;
                    Settings.statBonus[4] += hero.speed;
                    Settings.statBonus[5] += hero.fillBonus;
                    Settings.statBonus[6] += hero.delayBonus;
                }
            }
        }
    }

    //添加道具，已有则累加数量
    public void addItem(int itemIndex, int quantity) {
        // Needs loadItemData to have filled Settings.records first. A copy is built, but if an
        // entry with the same index is already in the list only its count grows and the copy is
        // discarded; for example, adding item 4 twice, with quantities 2 and 3, leaves one entry
        // with count 5.
        if (itemIndex == 15 && !hasSpecialItem) {
            hasSpecialItem = true;
        }
        Hero hero = new Hero();
        hero.copyFrom(Settings.records[itemIndex]);
        hero.count = quantity;

        for (int i = 0; i < Settings.items.size(); i++) {
            Hero existingHero = (Hero) Settings.items.elementAt(i);
            if (existingHero.index == itemIndex) {
                existingHero.count += quantity;
                return;
            }
        }
        Settings.items.addElement(hero);
    }

    /**
     * itemIndex is a position in Settings.items, not a record index. With an empty list nothing
     * happens. Only items with a price of 0 or more are used: for example, price 7 lowers count by one and
     * adds 3 to silver through integer division. The entry stays in the list even when its
     * count reaches zero.
     */
    public void useItem(int itemIndex) {
        if (Settings.items.size() > 0) {
            // An itemIndex at or past the list size makes elementAt throw.
            Hero hero = (Hero) Settings.items.elementAt(itemIndex);
            if (hero.price >= 0) {
                hero.count--;
                Settings.silver += hero.price / 2;
            }
        }
    }


    //检测存档位记录是否存在
    public void checkSaveData() {
        // Opens "dataDcun", creating it if it is missing, and sets hasSaveData by whether it holds
        // any record. If opening fails, hasSaveData keeps its previous value.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("dataDcun", true);
            if (recordStore.getNumRecords() > 0) {
                hasSaveData = true;
            } else {
                hasSaveData = false;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //保存存档位标记
    public void saveArchiveSlots() {
        // Writes the three markers as six ints, 24 bytes. The first save adds the store's first
        // record, which is number 1; later saves overwrite record 1.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("dataDcun", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            for (int slot = 0; slot < archiveSlots.length; slot++) {
                for (int index = 0; index < archiveSlots[slot].length; index++) {
                    dataOutputStream.writeInt(archiveSlots[slot][index]);
                }
            }
            byte[] recordData = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //读取存档位标记
    public void loadArchiveSlots() {
        // Reads record 1 back in the same order saveArchiveSlots writes it, into the existing
        // archiveSlots arrays. An empty store leaves them unchanged.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("dataDcun", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                for (int slot = 0; slot < archiveSlots.length; slot++) {
                    for (int index = 0; index < archiveSlots[slot].length; index++) {
                        archiveSlots[slot][index] = dataInputStream.readInt();
                    }
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 of this slot's store in exactly the order saveSlot1 writes it: heroScriptSlots as
     * 7×2 ints, 6 mapPosition ints, two booleans, dayCount, an item count with index/count int
     * pairs, nine Settings ints, then Settings.slots, counts and statBonus at their current lengths.
     * Those array lengths must equal the ones used when saving, or every later field is misread.
     * If reading fails part way, the fields already read keep their new values.
     */
    public void loadSlot1() {
        try {
            // Opening with create set to true makes an empty store if none exists; with no records
            // nothing is read, and every field keeps its default.
            RecordStore recordStore = RecordStore.openRecordStore("datarsmq", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                // Example size before the three trailing arrays: 56 bytes of heroScriptSlots, 24 of
                // stats, 2 booleans, 4 for dayCount, 4 for the count, 8 per item and 36 for the
                // nine ints. With 3 items that comes to 150 bytes.
                for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                    for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                        heroScriptSlots[slot][index] = dataInputStream.readInt();
                    }
                }
                for (int index = 0; index < mapPosition.length; index++) {
                    mapPosition[index] = dataInputStream.readInt();
                }
                hasSpecialItem = dataInputStream.readBoolean();
                tutorialActive = dataInputStream.readBoolean();
                dayCount = dataInputStream.readInt();
                int itemCount = dataInputStream.readInt();
                for (int index = 0; index < itemCount; index++) {
                    int itemIndex = dataInputStream.readInt();
                    int quantity = dataInputStream.readInt();
                    // addItem merges entries with the same index, so two saved entries for one
                    // index load as a single entry with their counts summed.
                    addItem(itemIndex, quantity);
                }
                Settings.rank = dataInputStream.readInt();
                Settings.stamina = dataInputStream.readInt();
                Settings.maxStamina = dataInputStream.readInt();
                Settings.charm = dataInputStream.readInt();
                Settings.maxCharm = dataInputStream.readInt();
                Settings.knowledge = dataInputStream.readInt();
                Settings.maxKnowledge = dataInputStream.readInt();
                Settings.silver = dataInputStream.readInt();
                Settings.experience = dataInputStream.readInt();
                for (int index = 0; index < Settings.slots.length; index++) {
                    Settings.slots[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.counts.length; index++) {
                    Settings.counts[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.statBonus.length; index++) {
                    Settings.statBonus[index] = dataInputStream.readInt();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //保存游戏进度
    public void saveSlot1() {
        // Writes the same fields, in the same order, that loadSlot1 reads. The scene is asked to
        // save its state first, so anything it stores before serialisation is included.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("datarsmq", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            if (this.sceneScreen != null) {
                this.sceneScreen.saveState();  //保存状态
            }
            for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                    dataOutputStream.writeInt(heroScriptSlots[slot][index]);
                }
            }
            for (int index = 0; index < mapPosition.length; index++) {
                dataOutputStream.writeInt(mapPosition[index]);
            }
            dataOutputStream.writeBoolean(hasSpecialItem);
            dataOutputStream.writeBoolean(tutorialActive);
            dataOutputStream.writeInt(dayCount);
            // Only the index and count of each item are saved; at load time addItem copies the
            // other fields from Settings.records.
            dataOutputStream.writeInt(Settings.items.size());
            for (int i = 0; i < Settings.items.size(); i++) {
                Hero item = (Hero) Settings.items.elementAt(i);
                dataOutputStream.writeInt(item.index);
                dataOutputStream.writeInt(item.count);
            }
            dataOutputStream.writeInt(Settings.rank);
            dataOutputStream.writeInt(Settings.stamina);
            dataOutputStream.writeInt(Settings.maxStamina);
            dataOutputStream.writeInt(Settings.charm);
            dataOutputStream.writeInt(Settings.maxCharm);
            dataOutputStream.writeInt(Settings.knowledge);
            dataOutputStream.writeInt(Settings.maxKnowledge);
            dataOutputStream.writeInt(Settings.silver);
            dataOutputStream.writeInt(Settings.experience);
            for (int index = 0; index < Settings.slots.length; index++) {
                dataOutputStream.writeInt(Settings.slots[index]);
            }
            for (int index = 0; index < Settings.counts.length; index++) {
                dataOutputStream.writeInt(Settings.counts[index]);
            }
            for (int index = 0; index < Settings.statBonus.length; index++) {
                dataOutputStream.writeInt(Settings.statBonus[index]);
            }
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            // The first save adds record 1; later saves overwrite it in place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * The same record layout and read order as loadSlot1, from the "datarsmqq" store.
     * setScreen(STATE_GAME) calls it when menuCursor is 1.
     */
    public void loadSlot2() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("datarsmqq", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                    for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                        heroScriptSlots[slot][index] = dataInputStream.readInt();
                    }
                }
                for (int index = 0; index < mapPosition.length; index++) {
                    mapPosition[index] = dataInputStream.readInt();
                }
                hasSpecialItem = dataInputStream.readBoolean();
                tutorialActive = dataInputStream.readBoolean();
                dayCount = dataInputStream.readInt();
                int itemCount = dataInputStream.readInt();
                for (int index = 0; index < itemCount; index++) {
                    int itemIndex = dataInputStream.readInt();
                    int quantity = dataInputStream.readInt();
                    addItem(itemIndex, quantity);
                }
                Settings.rank = dataInputStream.readInt();
                Settings.stamina = dataInputStream.readInt();
                Settings.maxStamina = dataInputStream.readInt();
                Settings.charm = dataInputStream.readInt();
                Settings.maxCharm = dataInputStream.readInt();
                Settings.knowledge = dataInputStream.readInt();
                Settings.maxKnowledge = dataInputStream.readInt();
                Settings.silver = dataInputStream.readInt();
                Settings.experience = dataInputStream.readInt();
                for (int index = 0; index < Settings.slots.length; index++) {
                    Settings.slots[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.counts.length; index++) {
                    Settings.counts[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.statBonus.length; index++) {
                    Settings.statBonus[index] = dataInputStream.readInt();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * The same layout as saveSlot1, written to "datarsmqq"; it must stay field-for-field in step
     * with loadSlot2.
     */
    public void saveSlot2() {        //保存游戏进度
        try {
            RecordStore recordStore = RecordStore.openRecordStore("datarsmqq", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (this.sceneScreen != null) {
                this.sceneScreen.saveState();  //保存状态
            }
            for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                    dataOutputStream.writeInt(heroScriptSlots[slot][index]);
                }
            }
            for (int index = 0; index < mapPosition.length; index++) {
                dataOutputStream.writeInt(mapPosition[index]);
            }
            dataOutputStream.writeBoolean(hasSpecialItem);
            dataOutputStream.writeBoolean(tutorialActive);
            dataOutputStream.writeInt(dayCount);
            dataOutputStream.writeInt(Settings.items.size());
            for (int i = 0; i < Settings.items.size(); i++) {
                Hero item = (Hero) Settings.items.elementAt(i);
                dataOutputStream.writeInt(item.index);
                dataOutputStream.writeInt(item.count);
            }
            dataOutputStream.writeInt(Settings.rank);
            dataOutputStream.writeInt(Settings.stamina);
            dataOutputStream.writeInt(Settings.maxStamina);
            dataOutputStream.writeInt(Settings.charm);
            dataOutputStream.writeInt(Settings.maxCharm);
            dataOutputStream.writeInt(Settings.knowledge);
            dataOutputStream.writeInt(Settings.maxKnowledge);
            dataOutputStream.writeInt(Settings.silver);
            dataOutputStream.writeInt(Settings.experience);
            for (int index = 0; index < Settings.slots.length; index++) {
                dataOutputStream.writeInt(Settings.slots[index]);
            }
            for (int index = 0; index < Settings.counts.length; index++) {
                dataOutputStream.writeInt(Settings.counts[index]);
            }
            for (int index = 0; index < Settings.statBonus.length; index++) {
                dataOutputStream.writeInt(Settings.statBonus[index]);
            }
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The same record layout as loadSlot1, from the "datarsmqqq" store. setScreen(STATE_GAME)
     * calls it when menuCursor is 2.
     */
    public void loadSlot3() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("datarsmqqq", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                    for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                        heroScriptSlots[slot][index] = dataInputStream.readInt();
                    }
                }
                for (int index = 0; index < mapPosition.length; index++) {
                    mapPosition[index] = dataInputStream.readInt();
                }
                hasSpecialItem = dataInputStream.readBoolean();
                tutorialActive = dataInputStream.readBoolean();
                dayCount = dataInputStream.readInt();
                int itemCount = dataInputStream.readInt();
                for (int index = 0; index < itemCount; index++) {
                    int itemIndex = dataInputStream.readInt();
                    int quantity = dataInputStream.readInt();
                    addItem(itemIndex, quantity);
                }
                Settings.rank = dataInputStream.readInt();
                Settings.stamina = dataInputStream.readInt();
                Settings.maxStamina = dataInputStream.readInt();
                Settings.charm = dataInputStream.readInt();
                Settings.maxCharm = dataInputStream.readInt();
                Settings.knowledge = dataInputStream.readInt();
                Settings.maxKnowledge = dataInputStream.readInt();
                Settings.silver = dataInputStream.readInt();
                Settings.experience = dataInputStream.readInt();
                for (int index = 0; index < Settings.slots.length; index++) {
                    Settings.slots[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.counts.length; index++) {
                    Settings.counts[index] = dataInputStream.readInt();
                }
                for (int index = 0; index < Settings.statBonus.length; index++) {
                    Settings.statBonus[index] = dataInputStream.readInt();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //存档
    public void saveSlot3() {
        // The same layout as saveSlot1, written to "datarsmqqq"; it must stay in step with
        // loadSlot3.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("datarsmqqq", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (this.sceneScreen != null) {
                this.sceneScreen.saveState();  //保存状态
            }
            for (int slot = 0; slot < heroScriptSlots.length; slot++) {
                for (int index = 0; index < heroScriptSlots[slot].length; index++) {
                    dataOutputStream.writeInt(heroScriptSlots[slot][index]);
                }
            }
            for (int index = 0; index < mapPosition.length; index++) {
                dataOutputStream.writeInt(mapPosition[index]);
            }
            dataOutputStream.writeBoolean(hasSpecialItem);
            dataOutputStream.writeBoolean(tutorialActive);
            dataOutputStream.writeInt(dayCount);
            dataOutputStream.writeInt(Settings.items.size());
            for (int i = 0; i < Settings.items.size(); i++) {
                Hero item = (Hero) Settings.items.elementAt(i);
                dataOutputStream.writeInt(item.index);
                dataOutputStream.writeInt(item.count);
            }
            dataOutputStream.writeInt(Settings.rank);
            dataOutputStream.writeInt(Settings.stamina);
            dataOutputStream.writeInt(Settings.maxStamina);
            dataOutputStream.writeInt(Settings.charm);
            dataOutputStream.writeInt(Settings.maxCharm);
            dataOutputStream.writeInt(Settings.knowledge);
            dataOutputStream.writeInt(Settings.maxKnowledge);
            dataOutputStream.writeInt(Settings.silver);
            dataOutputStream.writeInt(Settings.experience);
            for (int index = 0; index < Settings.slots.length; index++) {
                dataOutputStream.writeInt(Settings.slots[index]);
            }
            for (int index = 0; index < Settings.counts.length; index++) {
                dataOutputStream.writeInt(Settings.counts[index]);
            }
            for (int index = 0; index < Settings.statBonus.length; index++) {
                dataOutputStream.writeInt(Settings.statBonus[index]);
            }
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    //触摸抬起时清除按键
    protected void pointerReleased(int x, int y1) {
        // Lifting a finger drops every flag, so a touch acts as a press that ends when the finger
        // lifts.
        this.clearKeys();
    }

    //触摸按下：按当前界面把点击区域映射为按键
    protected void pointerPressed(int x, int y) {
        // While paused, any touch on the screen resumes the game, and that touch does nothing
        // else.
        if (GameUtil.contains(x, y, 0, 0, screenWidth, screenHeight) && paused) {
            paused = false;
            return;
        }
        if (paused) return;
        if (inputLocked) return;
        int startX;
        int startY;
        int areaWidth;
        int areaHeight;
        // Turns a touch into the same flags the keys raise, using fixed boxes laid out for the
        // 240×320 screen, so the update methods handle keys and touch alike.
        switch (screenState) {
            case STATE_INTRO:
                if (titleScreen != null) {
                    titleScreen.pointerPressed(x, y);
                }
                break;

            // The whole screen counts, and the update step checks keyHeld.
            case STATE_PRESS_KEY:
                startX = 0;
                startY = 0;
                areaWidth = screenWidth;
                areaHeight = screenHeight;
                if (GameUtil.contains(x, y, startX, startY, areaWidth, areaHeight)) {
                    keyHeld = true;
                }
                break;

            case STATE_MENU:
                // Three boxes along the bottom: the left one raises keyUp (previous label), the
                // middle one keySelect, and the right one keyDown (next label).
                int menuLeft = 38;
                int menuTop = 266;
                int menuWidth = 29;
                int menuHeight = 49;
                if (GameUtil.contains(x, y, menuLeft, menuTop, menuWidth, menuHeight))
                    keyUp = true;
                int selectLeft = 77;
                int selectTop = 264;
                int selectWidth = 86;
                int selectHeight = 50;
                if (GameUtil.contains(x, y, selectLeft, selectTop, selectWidth, selectHeight))
                    keySelect = true;
                int downLeft = 171;
                int downTop = 264;
                int downWidth = 34;
                int downHeight = 51;
                if (GameUtil.contains(x, y, downLeft, downTop, downWidth, downHeight))
                    keyDown = true;
                break;

            case STATE_EXIT:
                // The boxes cover the two bottom-corner buttons that paintExit draws at x 10 and
                // 191.
                int okLeft = 4;
                int okTop = 246;
                int okWidth = 61;
                int okHeight = 71;
                if (GameUtil.contains(x, y, okLeft, okTop, okWidth, okHeight))
                    keyOk = true;
                int cancelLeft = 176;
                int cancelTop = 247;
                int cancelWidth = 60;
                int cancelHeight = 69;
                if (GameUtil.contains(x, y, cancelLeft, cancelTop, cancelWidth, cancelHeight))
                    keyBack = true;
                break;

            case STATE_SETTINGS:
                // A tap on the central text area raises keyUp, which updateSettings treats as a
                // toggle of the music setting.
                int soundAreaLeft = 66;
                int soundAreaTop = 127;
                int soundAreaWidth = 115;
                int soundAreaHeight = 78;
                if (GameUtil.contains(x, y, soundAreaLeft, soundAreaTop, soundAreaWidth, soundAreaHeight))
                    keyUp = true;
                int backLeftSettings = 148;
                int backTopSettings = 240;
                int backWidthSettings = 58;
                int backHeightSettings = 27;
                if (GameUtil.contains(x, y, backLeftSettings, backTopSettings, backWidthSettings, backHeightSettings))
                    keyBack = true;
                break;

            case STATE_INFO:
            case STATE_COMPANY_INFO:
                // The previous and next arrows and the back label, shared by both text pages; they
                // raise the flags updateStoryScroll reads.
                int prevLeft = 86;
                int prevTop = 245;
                int prevWidth = 26;
                int prevHeight = 19;
                if (GameUtil.contains(x, y, prevLeft, prevTop, prevWidth, prevHeight))
                    keyLeft = true;
                int nextLeft = 119;
                int nextTop = 245;
                int nextWidth = 22;
                int nextHeight = 21;
                if (GameUtil.contains(x, y, nextLeft, nextTop, nextWidth, nextHeight))
                    keyRight = true;
                int backLeft = 148;
                int backTop = 240;
                int backWidth = 58;
                int backHeight = 27;
                if (GameUtil.contains(x, y, backLeft, backTop, backWidth, backHeight))
                    keyBack = true;
                break;

            case STATE_START_MENU:
                // The first tap on a button that is not selected only moves the cursor and
                // returns; a tap on the selected button raises keySelect. The box is 102×17 at
                // base + 37; with base 32 that covers x 69–170.
                if (images != null) {
                    startX = (screenWidth - 176) / 2;
                    startY = (screenHeight - images[1].getHeight()) / 2;
                    for (int menuItem = 0; menuItem < 2; menuItem++) {
                        int menuItemY = startY + 80 + menuItem * 40;
                        if (GameUtil.contains(x, y, startX + 37, menuItemY, 102, 17)) {
                            if (menuCursor != menuItem) {
                                menuCursor = menuItem;
                                return;
                            }
                            keySelect = true;
                        }
                    }
                    int backLeftContinue = 148;
                    int backTopContinue = 240;
                    int backWidthContinue = 58;
                    int backHeightContinue = 27;
                    if (GameUtil.contains(x, y, backLeftContinue, backTopContinue, backWidthContinue, backHeightContinue)) {
                        keyBack = true;
                    }
                }
                break;

            case STATE_ARCHIVES:
                if (images != null) {
                    startX = (screenWidth - 176) / 2;
                    startY = (screenHeight - images[1].getHeight()) / 2;
                    // Uses the same two-tap rule as the start menu, with the 158×39 slot boxes
                    // from paintArchiveMenu.
                    for (int archiveIndex = 0; archiveIndex < archiveSlots.length; archiveIndex++) {
                        int archiveX = startX + 9;
                        int archiveY = startY + 50 + archiveIndex * 50;
                        int archiveWidth = 158;
                        int archiveHeight = 39;
                        if (GameUtil.contains(x, y, archiveX, archiveY, archiveWidth, archiveHeight)) {
                            if (menuCursor != archiveIndex) {
                                menuCursor = archiveIndex;
                                return;
                            }
                            keySelect = true;
                        }
                    }
                    int backLeftArchives = 148;
                    int backTopArchives = 240;
                    int backWidthArchives = 58;
                    int backHeightArchives = 27;
                    if (GameUtil.contains(x, y, backLeftArchives, backTopArchives, backWidthArchives, backHeightArchives)) {
                        keyBack = true;
                    }
                }
                break;

            // Passes touches to the view for the current sub-screen. STATE_RETURN_CONFIRM has no
            // case, so a touch there has no effect.
            case STATE_GAME:
                switch (subScreen) {
                    case STATE_TOWN_MAP:
                        if (sceneScreen != null) {
                            sceneScreen.handlePointer(x, y);
                        }
                        break;

                    case STATE_CLASS:
                        if (classScreen != null) {
                            classScreen.onPointerPressed(x, y);
                        }
                        break;

                    case STATE_GAME_MENU:
                        if (menuScreen != null) {
                            menuScreen.onPointerPressed(x, y);
                        }
                        break;
                }
                break;

        }
    }

}
