/*
 * Drives the title side of the game on a 240x320 canvas. runLoop calls update and repaints every
 * 50 ms. setState moves between logo, loading, sound prompt, menu, settings, help and credits by
 * running the old state's exit hook, freeing memory and then running the new state's enter hook.
 * Key presses become single bits, may be rewritten through keyMap, are recorded in keyState and
 * are routed by state to a handler. Music comes from one shared Player built from MIDI bytes that
 * the loading task reads. Timer tasks advance the logo and the intro, so the state can change off
 * the frame thread.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that runs the title screens as a state machine. The states are -3 logo, -2 loading, -1
 * sound prompt, 0 intro, 1 menu, 2 game, 3 settings, 4 help and 5 credits. Subclasses supply the
 * game state hooks and onLoaded.
 */
public abstract class GameBase
        extends Canvas
        implements PlayerListener {

    /**
     * Set at the start of every paint, so the render methods and static draw helpers must run
     * inside paint; between paints it still holds the last paint's Graphics.
     */
    public static Graphics graphics;

    /**
     * Starts at -5, which no exit case in setState matches, so the constructor's setState(-3) runs
     * only the enter hook.
     */
    public int state = -5;

    public boolean transitioning = false;

    /**
     * Shared by the main menu and settings, and both enter hooks reset it to 0. freeMenuImages
     * reads it when the menu is left, to tell which item was chosen.
     */
    public static int menuIndex = 0;

    /**
     * Holds whichever list is on screen: the six main menu labels or the two settings lines.
     * drawMenu sizes the reveal from its length and isMenuReady sets its goal from it, so a longer
     * list takes longer before keys are accepted.
     */
    public static String[] menuItems;

    /**
     * Read from ResourceLoader.hasRecordStores() on each menu entry. When false, the continue item
     * is drawn grey and onMenuKey steps over it.
     */
    public boolean canContinue;

    /**
     * initMenu copies indices 0 to 5 as the main menu; setupSettings builds its lines from 6, 7
     * and 8.
     */
    public static final String[] menuLabels = {"新的旅途", "继续征途", "设置", "帮助", "关于", "退出", "声音:", "震动:关", "震动:开", "保存", "读取进度", "主菜单"};
    /**
     * x,y slide targets: slideStart for the left portrait and slideEnd for the right one.
     */
    public static final int[] slideStart = {0, 113};
    public static final int[] slideEnd = {66, 94};
    public static final int[] menuPos = {202, 105}; // 主菜单位置坐标
    public static int animFrame = 0; //动画进度帧
    public static int menuReveal = 0; // 菜单逐行显示进度（从0开始）

    /**
     * The index is the track number passed to playTrack; the menu plays track 0.
     */
    public static final String[] midiFiles = {"bg.mid", "fight.mid"};
    /**
     * Filled by loadMidiData on the loading task. A null entry makes the ByteArrayInputStream in
     * playTrack throw; playTrack catches this and leaves player null.
     */
    public static byte[][] midiData;
    public static Player player;
    /**
     * -1 means there is no live player. closePlayer resets it, and playTrack sets it after a
     * successful build.
     */
    public static int currentTrack = -1;
    /**
     * Holds the level setVolume last received, replaced by the VolumeControl's answer when a
     * player exists. Zero also serves as the sound-off switch.
     */
    public static int volume;
    /**
     * enterLogo fills index 1, the image renderLogo draws, and exitLogo drops the array.
     */
    public Image[] logoImages;
    public static final int[] bounceHeights = {1, 4, 2, 8}; // 每个条纹厚度
    /**
     * These are instance fields, so positions and speeds carry over from one painted logo frame to
     * the next and start again only in a new GameBase.
     */
    public int[] bounceY = {6, 4, 3, 30}; // 每个条纹初始位置
    public int[] bounceSpeed = {6, 4, -3, -2}; // 每条纹移动速度（正：下移；负：上移）
    /**
     * Indices follow characterImageNames: 0 is drawn as the title at top centre, 1 and 2 at the
     * portrait positions and 3 as the full-screen background. loadImages fills it during loading,
     * freeMenuImages drops it before a game, and initMenu and enterCredits reload it when it is
     * null.
     */
    public static Image[] characterImages;
    /**
     * Loaded only by loadImages. drawMenu draws it above and below the menu and uses its size for
     * the clip.
     */
    public static Image menuFrame;
    public static final String[] characterImageNames = {"zi.png", "nv.png", "nan.png", "bg.png"};
    /**
     * Rises by 5 per painted loading frame, so it reaches 100 after 20 paints, about one second at
     * the loop's 50 ms rate.
     */
    public int loadProgress = 0; // 加载进度
    /**
     * Index 0 is drawn once at top centre and index 1 at each pair of cloudPositions. exitLoading
     * sets the array to null.
     */
    public Image[] cloudImages = new Image[2];
    /**
     * Written on the loading Timer thread and read by updateLoading on the frame thread.
     */
    public boolean loaded = false;
    /**
     * x,y pairs for four cloud images.
     */
    public static final int[] cloudPositions = {10, 10, 130, 170, 60, 150, 180, 260};
    /**
     * Start positions of the left and right portraits. renderTitle draws them here unmoved, and
     * the slide in drawIntroAnim starts from them.
     */
    public static final int[] leftPortraitPos = {30, 70};
    public static final int[] rightPortraitPos = {100, 70};
    /**
     * Set by the answer to the sound prompt and toggled in settings; vibrate does nothing while it
     * is false.
     */
    public static boolean vibrateEnabled = true;
    /**
     * Valid pages are 1 to 3, enforced in onHelpKey.
     */
    public int helpPage; // 1：文本帮助，2：冒险状态帮助，3：攻击状态帮助
    /**
     * Each name is loaded as "/" + name + ".png". Index 0 is the diagram frame on pages 2 and 3;
     * index 2 is laid over it on page 2 and index 1 on page 3.
     */
    public static final String[] helpImageNames = {"photo", "att", "reck"};
    public TextArea helpPanel;
    public Image[] helpImages;
    /**
     * Counts frames since help or credits was entered. Both screens share it, and each enter hook
     * resets it.
     */
    private int tick;
    /**
     * Top-left corner of helpImages[0] centred on the screen. Every diagram coordinate in the
     * tables below is relative to it, and negative values reach left of the picture.
     */
    public static int[] helpOrigin;
    /**
     * x,y pairs giving the nine yellow dots on page 2; attackLines gives seven on page 3.
     */
    public static final int[] statusLines = {14, 92, 52, 92, 32, 98, 32, 120,
            32, 128, 32, 136, 14, 128, 52, 128, 32, 107};
    public static final int[] attackLines = {14, 92, 32, 98, 32, 120, 32, 128,
            32, 136, 14, 128, 52, 128};
    /**
     * Colour n is used for shape n and for label n, so the array lengths must cover both, as
     * renderHelp notes.
     */
    public static final int[] statusColors = {0xFDBD39, 0x5EF400, 0x82F7FE,
            0xCC93FE, 0xCC93FE};
    public static final int[] attackColors = {0xFDBD39, 0xFE9A74, 0x82F7FE,
            0xCC93FE, 0x5EF400, 0x5EF400};
    /**
     * Each row is one polyline of x,y pairs. Rows 0 and 1 have two points, rows 3 and 4 have four,
     * and row 2 has nine.
     */
    public static final int[][] statusShapes = {{14, 92, -40, 92},
            {52, 92, 120, 92},
            {32, 120, 14, 128, 32, 136, 52, 128, 32, 120, 32, 107, 65, 107, 65,
                    150, 120, 150},
            {32, 98, 25, 98, 25, 128, 32, 126},
            {25, 113, 0, 113, 0, 160, -40, 160}};
    public static final int[][] attackShapes = {{32, 120, -40, 120},
            {14, 128, 5, 128, 5, 160, -40, 160},
            {52, 128, 120, 128}, {32, 136, 32, 160, 120, 160},
            {32, 98, 25, 98, 25, 128, 32, 126},
            {25, 98, 25, 92, 25, 92, 0, 92, 0, 70, -40, 70}};
    /**
     * Label n is drawn at pair n of statusLabelPos; the page 3 tables pair up the same way.
     */
    public static final String[] statusLabels = {"确定/菜单", "取消/返回", "移动",
            "确定"};
    public static final int[] statusLabelPos = {14, 92, 56, 92, 70, 150, 0,
            160};
    public static final String[] attackLabels = {"普通攻击", "物品", "技能",
            "逃跑", "重复动作"};
    public static final int[] attackLabelPos = {10, 120, 0, 160, 70, 128, 70,
            160, 10, 70};
    public static final int[] pageIndicatorPos = {120, 295};
    /**
     * The scrolling credits panel. enterCredits builds it, and exitCredits drops it together with
     * the two sprites.
     */
    public TextArea introPanel;
    public Actor leftSprite;
    public Actor rightSprite;
    /**
     * Static, so one false value ends runLoop for good; the exit item in selectMenuItem is what
     * clears it here.
     */
    public static boolean running = true;
    /**
     * One Timer thread runs all tasks in order, so the loading work scheduled in enterLoading
     * delays any task queued after it.
     */
    public static Timer scheduler = new Timer();
    /**
     * Bitmask of held keys using the mapped values from mapKeyCode.
     */
    public static int keyState = 0;
    /**
     * Null means mapped keys pass through unchanged. initKeyMap and mapKey fill it, and
     * clearKeyMap sets it back to null.
     */
    public Hashtable keyMap;
    /**
     * A fixed command set. addCommand places OK commands left and BACK commands right, and
     * drawSoftKeys compares against commands[0] by identity.
     */
    public Command[] commands = {
            new Command(" ", Command.OK, 1),
            new Command("确定", Command.OK, 1),
            new Command("菜单", Command.OK, 1),
            new Command("自动", Command.OK, 1),
            new Command("是", Command.OK, 1),
            new Command("退出", Command.BACK, 1),
            new Command("返回", Command.BACK, 1),
            new Command("否", Command.BACK, 1)};
    /**
     * Slot 0 is the left soft key (OK commands) and slot 1 the right (BACK commands).
     */
    public Command[] softKeys = new Command[2];

    /**
     * This runs inside the superclass constructor, so the logo state is entered before any
     * subclass field initialiser has run. The 3 s logo timer starts counting here.
     */
    public GameBase() {
        MainMIDlet.setGameScreen(this);
        setState(-3);
    }

    public final void runLoop() {
        // Both start at 0, so the first pass already meets the 50 ms test and runs a frame at
        // once.
        long lastTime = 0;
        long startTime = 0;
        while (running) {
            lastTime = System.currentTimeMillis();
            // Runs one frame every 50 ms, about 20 per second. Between frames it sleeps for the
            // rest of the 50 ms, and an interrupt only re-checks the time.
            if (lastTime >= startTime + 50) {
                //       开始游戏循环
                startTime = lastTime;
                // Wraps to 0 instead of overflowing to a negative value. The blink tests read bit
                // 2 of this counter, so the text toggles every 4 frames (200 ms).
                MainMIDlet.framenum = (MainMIDlet.framenum < Integer.MAX_VALUE) ? (MainMIDlet.framenum + 1) : 0;
                // update, repaint and serviceRepaints run in that order, so the frame's paint
                // finishes before the next time check and a slow paint pushes the next frame back.
                update();
                repaint(0, 0, 240, 320);
                serviceRepaints();
                //      结束游戏循环
                continue;
            }
            try {
                // Every time at or past startTime + 50 took the frame branch above, so this sleeps
                // a positive time until the next frame is due.
                Thread.sleep(startTime + 50 - lastTime);
            } catch (InterruptedException exception) {
                continue;
            }
        }
        // Setting running to false is the only way out of the loop, and it always ends the
        // application.
        MainMIDlet.instance.destroyApp(true);
    }

    /**
     * States -3, -1, 0, 1 and 3 do nothing per frame: they change through keys or timers and are
     * drawn by render. State 2 calls the subclass's enterGame on every frame.
     */
    public final void update() {
        if (this.transitioning) {
            return;
        }
        try {
            switch (state) {
                case -3: // 启动logo
                case -1: // 声音提示
                    break;
                case -2: // 加载界面更新
                    updateLoading();
                    break;
                case 0: // 开场动画更新
                    return;
                case 2: // 游戏逻辑更新
                    enterGame();
                    break;
                case 4: // 帮助界面更新
                    updateHelp();
                    break;
                case 5: // 关于界面更新
                    updateCredits();
                default:
                    break;
            }
        } catch (Exception exception) {
            MainMIDlet.debugCatch(exception);
        }
    }

    public void paint(Graphics g) {
        // Stored before the transition check, so any static helper called later in this paint sees
        // this paint's Graphics.
        graphics = g;

        if (this.transitioning) {
            return;
        }
        render();
    }

    /**
     * Sets transitioning first so that update, paint and handleKey skip their work while one
     * state's resources are released and the next state's are built. The exit hook runs before
     * state changes, then MainMIDlet.free(), then the enter hook. The flag is cleared even if a
     * hook throws, so after a failure the new state can run half initialised.
     */
    public final void setState(int newState) {
        transitioning = true;
        try {
            switch (state) {
                case -3:
                    exitLogo();
                    break;
                case -2: // 退出加载
                    exitLoading();
                    break;
                case 1: // 退出菜单
                    freeMenuImages();
                    break;
                case 2: // 退出游戏
                    exitGame();
                    break;
                case 4: // 退出帮助界面，释放资源
                    exitHelp();
                    break;
                case 5: // 退出关于界面，释放资源
                    exitCredits();
                    break;
            }
            // Runs between the hooks, after the old state has dropped its references and before
            // the new one loads its resources.
            MainMIDlet.free();
            // state is updated before the enter hook runs, so checks made from inside the hook,
            // such as the timer task in enterIntro, compare against the new state.
            state = newState;
            switch (newState) {
                case -3:
                    enterLogo();
                    break;
                case -2: // 进入加载
                    enterLoading();
                    break;
                case -1: // 声音提示
                    enterTitle();
                    break;
                case 0: // 开场动画
                    enterIntro();
                    break;
                case 1: // 进入菜单，初始化资源
                    // initMenu loads the images and starts track 0 before setupMenuCommands
                    // installs the soft key and the key table.
                    initMenu();
                    setupMenuCommands();
                    break;
                case 2: // 进入游戏
                    enterGameMenu();
                    break;
                case 3: // 设置
                    setupSettings();
                    setupSettingsCommands();
                    break;
                case 4: // 帮助
                    enterHelp();
                    setupHelpCommands();
                    break;
                case 5: // 关于
                    enterCredits();
                    setupCreditsCommands();
                    break;
            }
        } catch (Exception e) {
            MainMIDlet.debugCatch(e);
        }
        this.transitioning = false;
    }

    /**
     * Draws in two passes: the state's own screen first, then the soft key icons on top, so the
     * screen never covers its icons.
     */
    public final void render() {
        try {
            switch (state) {
                case -3: // 绘制启动画面
                    renderLogo();
                    break;
                case -2: // 绘制加载界面
                    renderLoading();
                    break;
                case -1: // 绘制声音提示
                    renderSoundPrompt();
                    break;
                case 0:  // 绘制标题界面
                    renderTitle();
                    break;
                case 1: // 绘制主菜单
                    drawIntroAnim();
                    break;
                case 2: // 绘制游戏界面
                    renderGame();
                    break;
                case 3: // 绘制设置界面
                    renderSettings();
                    break;
                case 4: // 绘制帮助界面
                    renderHelp();
                    break;
                case 5: // 绘制关于界面
                    renderCredits();
                default:
                    break;
            }
            // States -3, -2 and 0 draw no soft key icons.
            switch (state) {
                case -3:
                case -2:
                    break;
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    drawSoftKeys(); // 启动和加载阶段不绘制软键
                    break;

            }
        } catch (Exception e) {
            MainMIDlet.debugCatch(e);
        }
    }

    /**
     * The bit is set before handleKey, so a handler, or the next update that reads keyState,
     * already sees this key as held.
     */
    public void keyPressed(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        setKeyFlag(mappedKey, true);
        handleKey(mappedKey);
    }

    /**
     * Left empty: held keys reach updateHelp and updateCredits through keyState, which stays set
     * until a key is released.
     */
    public void keyRepeated(int paramInt) {
    }

    public void keyReleased(int paramInt) {
        // Clears every flag, not just the released key. Code that tests keyState therefore sees
        // nothing held once any key is let go.
        keyState = 0;
    }

    public final int mapKeyCode(int keyCode) {
        /* 将系统按键映射到游戏按键 */
        int mappedKey;
        // Values 0 to 12 are read as game actions, and 35, 42 and 48 to 57 as keypad characters,
        // because both kinds arrive through this one switch.
        switch (keyCode) {
            case -7:    // 软键2（右软键）
                // Each mapped value is a single distinct bit, so several keys can be held in
                // keyState at once. A game action maps to 1 << action: UP 1 gives 2, DOWN 6 gives
                // 64, FIRE 8 gives 256. The soft keys are bits 13 and 14, '#' and '*' bits 16 and
                // 17, and digits 0 to 9 bits 18 to 27.
                mappedKey = 16384;
                break;
            case -6:    // 软键1（左软键）
                mappedKey = 8192;
                break;
            case 0:    // 无游戏动作
                mappedKey = 0;
                break;
            case 1:     // 上
                mappedKey = 2;
                break;
            case 2:     // 左
                mappedKey = 4;
                break;
            case 5:     // 右
                mappedKey = 32;
                break;
            case 6:     // 下
                mappedKey = 64;
                break;
            case 8:     // 确定
                mappedKey = 256;
                break;
            case 9:     // GAME_A
                mappedKey = 512;
                break;
            case 10:    // GAME_B
                mappedKey = 1024;
                break;
            case 11:    // GAME_C
                mappedKey = 2048;
                break;
            case 12:    // GAME_D
                mappedKey = 4096;
                break;
            case 35:    // #
                mappedKey = 65536;
                break;
            case 42:    // *
                mappedKey = 131072;
                break;
            case 48:    // 0
                mappedKey = 262144;
                break;
            case 49:    // 1
                mappedKey = 524288;
                break;
            case 50:    // 2
                mappedKey = 1048576;
                break;
            case 51:    // 3
                mappedKey = 2097152;
                break;
            case 52:    // 4
                mappedKey = 4194304;
                break;
            case 53:    // 5
                mappedKey = 0x800000;
                break;
            case 54:    // 6
                mappedKey = 0x1000000;
                break;
            case 55:    // 7
                mappedKey = 0x2000000;
                break;
            case 56:    // 8
                mappedKey = 0x4000000;
                break;
            case 57:    // 9
                mappedKey = 0x8000000;
                break;
            default:
                // Any other code is run through getGameAction and mapped once more. Game actions
                // are 0, 1, 2, 5, 6 and 8 to 12, which all have cases here, so the recursion goes
                // only one level deep. An unmapped key ends as 0.
                mappedKey = mapKeyCode(getGameAction(keyCode));
                break;
        }
        // The table from mapKey rewrites the result. The menu installs it and nothing here removes
        // it, so the same rewrites stay active in settings and help.
        if (keyMap != null) {
            // Example: with the menu's table installed, '5' maps to 8388608 and is then rewritten
            // to 8192, and '2' maps to 1048576 and is then rewritten to 2.
            Integer nKeyCode = ((Integer) keyMap.get(new Integer(mappedKey)));
            mappedKey = nKeyCode != null ? (nKeyCode).intValue() : mappedKey;
        }
        return mappedKey;
    }

    public static void setKeyFlag(int key, boolean pressed) {
        if (pressed) {
            // OR adds this bit and keeps every other held key.
            keyState |= key;
        } else {
            // XOR with all ones is bitwise NOT, so only the given bits are cleared.
            keyState &= (key ^ 0xFFFFFFFF);
        }
    }

    public final void enterLogo() throws IOException {
        logoImages = new Image[2];
        logoImages[1] = Image.createImage("/dxhd.png"); //创建图像
        // The logo waits on a Timer of its own: the loading task that this one schedules on
        // scheduler is lost on MicroEmulator, whose Timer misses a task scheduled from its own
        // thread.
        new Timer().schedule(new TimerTask() {
            public final void run() {
                // This runs on the Timer thread after 3 s. The state check, made under the same
                // lock as a key press's, stops a second advance when a key has already left the logo.
                synchronized (GameBase.this) {
                    if (state == -3) {
                        // From -3 this moves to -2, the loading state.
                        setState(state + 1);
                    }
                }
            }
        }, 3000); // logo展示3秒
    }

    public final void exitLogo() {
        logoImages = null;
    }

    public final void renderLogo() {
        int y;
        int imageY;
        int stripCount;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        // imageY holds the left x of the centred logo and y its top; the strips are placed from
        // these.
        imageY = (240 - logoImages[1].getWidth()) >> 1;
        y = (320 - logoImages[1].getHeight()) >> 1;
        graphics.drawImage(logoImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        /* Bouncing strips */
        stripCount = bounceHeights.length;
        // Strips are drawn from last to first in the current colour, which is still the white set
        // for the background.
        while (--stripCount >= 0) {
            graphics.fillRect(imageY, y + bounceY[stripCount], logoImages[1].getWidth(), bounceHeights[stripCount]);
            // A strip turns back when its next step would leave the range 0 to the logo height. On
            // that frame it does not move. The strips use the white background colour, so they
            // blank bands across the logo.
            if ((bounceY[stripCount] + bounceSpeed[stripCount]) < 0 || (bounceY[stripCount] + bounceSpeed[stripCount]) > logoImages[1].getHeight()) {
                // Example: strip 3 starts at y 30 with speed -2 and reaches 0 after 15 frames. On
                // the next frame the test sees -2, so the speed flips to 2 and the strip stays at
                // 0.
                bounceSpeed[stripCount] = -bounceSpeed[stripCount];
            } else {
                (bounceY)[stripCount] += bounceSpeed[stripCount];
            }
        }
        graphics.setColor(0);
        if (((MainMIDlet.framenum >> 2) & 1) == 1) {
            graphics.drawString("按任意键继续", 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void initMenu() {
        menuReveal = 0; // 重置逐行显示计数
        menuIndex = 0; // 重置菜单选择
        // 复制菜单标签到菜单项数组
        menuItems = new String[6]; // 仅显示前6项

        // Copies rather than shares, so later writes to menuItems never reach menuLabels.
        int i = menuItems.length;
        while (--i >= 0) {
            menuItems[i] = menuLabels[i];
        }

        // 加载角色图像（如果尚未加载）
        if (characterImages == null) {
            characterImages = new Image[characterImageNames.length];
            int n = characterImageNames.length;
            while (--n >= 0) {
                try {
                    characterImages[n] = Image.createImage(new StringBuffer().append("/").append(characterImageNames[n]).toString());
                } catch (Exception e) {
                    MainMIDlet.debugCatch(e);
                }
            }
        }
        // When track 0 already has a live player this only resumes it, so returning from settings,
        // help or credits does not restart the music.
        playTrack(0); // 播放菜单背景音乐
        canContinue = ResourceLoader.hasRecordStores(); // 检查进度记录
    }

    public static void freeMenuImages() {
        // Images are dropped only when leaving for the game (items 0 and 1). Settings, help and
        // credits draw characterImages, and setState still holds the chosen menuIndex when this
        // exit hook runs.
        if (menuIndex == 0 || menuIndex == 1) {
            characterImages = null;
        }
    }

    public final void setupMenuCommands() {
        clearSoftKeys(); // 清除软键
        // Only the left command is added, so the menu shows no right icon.
        addCommand(commands[1]); // 确定

        // initKeyMap clears any previous table first, so each menu entry starts from the same
        // digit-to-direction table before the confirm mapping is added.
        initKeyMap(); // 初始化按键映射
        // 8388608 is the '5' key bit and 256 is FIRE. Both become the left soft key bit 8192, so
        // each screen checks only 8192 to confirm.
        mapKey(new int[]{8388608, 256}, 8192); // 将5键和确定键映射为左软键
    }

    public final void onMenuKey(int keyCode) {
        // Keys that arrive before the reveal ends are dropped, not queued. menuItems is null only
        // before the first initMenu.
        if (menuItems != null && isMenuReady(menuItems)) {
            switch (keyCode) {
                case 64: // 下
                    // Index 1 is skipped when there is no saved progress. Going down from 0 lands
                    // on 2, and going up from 2 lands on 0.
                    menuIndex += menuIndex < menuItems.length - 1 ? 1 : 0;
                    if (menuIndex == 1 && !canContinue) {
                        menuIndex++;
                    }
                    break;
                case 2: // 上
                    menuIndex -= menuIndex > 0 ? 1 : 0;
                    if (menuIndex == 1 && !canContinue) {
                        menuIndex--;
                    }
                    break;
                case 8192: // 确定
                    selectMenuItem(menuIndex);
                    break;
            }
        }
    }

    /**
     * Each portrait moves from its start toward its slide target by a tenth of the gap per frame,
     * with the division rounded toward zero. The left one goes from (30, 70) by (-3, +4) per frame
     * to (0, 110), and the right one from (100, 70) by (-3, +2) to (70, 90), so they stop short of
     * the targets' y values 113 and 94.
     */
    public final void drawIntroAnim() {
        // 绘制背景图像
        drawBackground(graphics);

        // 仅当图像已加载时绘制
        if (characterImages != null) {
            // 绘制标题图像
            graphics.drawImage(characterImages[0],
                    240 >> 1,
                    10,
                    Graphics.TOP | Graphics.HCENTER);

            // 绘制滑动角色
            graphics.drawImage(characterImages[1],
                    leftPortraitPos[0] - (leftPortraitPos[0] - slideStart[0]) / 10 * animFrame,
                    leftPortraitPos[1] - (leftPortraitPos[1] - slideStart[1]) / 10 * animFrame,
                    Graphics.TOP | Graphics.LEFT);
            // The right portrait slides toward slideEnd by the same rule.
            graphics.drawImage(characterImages[2],
                    rightPortraitPos[0] - (rightPortraitPos[0] - slideEnd[0]) / 10 * animFrame,
                    rightPortraitPos[1] - (rightPortraitPos[1] - slideEnd[1]) / 10 * animFrame,
                    Graphics.TOP | Graphics.LEFT);
        }
        // animFrame is static and nothing shown resets it, so the slide plays only on the first
        // menu entry. The frame that raises it to 10 draws no menu; drawing starts on the next
        // frame.
        if (animFrame < 10) {
            animFrame++;
        } else if (animFrame == 10) {
            // drawMenu also advances menuReveal, so the rows start to unfold only after the
            // portraits have finished moving.
            drawMenu(graphics, menuItems, menuPos[0], menuPos[1], menuIndex);
        }
    }

    /**
     * Both counters must have reached their ends. Settings reuses this with two items and
     * animFrame already at 10, so there it waits only for menuReveal to reach 4.
     */
    public static final boolean isMenuReady(String[] items) {
        // Input waits until the slide is done and the reveal has grown by half a line per frame.
        // With 6 items that takes 12 frames of drawMenu.
        return animFrame == 10 && menuReveal == items.length * 2;
    }

    public final void drawMenu(Graphics g, String[] menuItems, int centerX, int topY, int selectedIndex) {
        g.setFont(MainMIDlet.FONT_SMALL);

        // 统一动态逐行显示逻辑
        if (menuReveal < menuItems.length * 2) {
            // Grows by one half row per call. Only painting calls this, so the reveal speed
            // follows the paint rate, one step per 50 ms frame.
            menuReveal++;
        }
        int menuWidth = g.getFont().stringWidth(menuItems[0]);
        // Only the first item's width is measured. The fill is the wider of the frame width minus
        // 4 and that item's width plus 4.
        menuWidth = (menuFrame.getWidth() - 4) > menuWidth + 4 ? menuFrame.getWidth() - 4 : menuWidth + 4;
        // 绘制菜单顶部边框
        g.drawImage(menuFrame, centerX, topY, Graphics.TOP | Graphics.HCENTER);
        // The clip grows by half a font height each frame to reveal rows one by one. It is reset
        // to the full 240x320 screen at the end because clipRect only narrows the current clip.
        g.clipRect(centerX - menuFrame.getWidth() / 2, topY, menuFrame.getWidth(),
                menuReveal * g.getFont().getHeight() / 2 + menuFrame.getHeight() * 2 + 6);
        // The fill is centred on centerX, starts under the top frame and is one font height per
        // item plus 6 high; the clip above hides whatever is not yet revealed.
        g.setColor(0xCD9D21);
        g.fillRect(centerX - menuWidth / 2, topY + menuFrame.getHeight(),
                menuWidth, menuItems.length * g.getFont().getHeight() + 6);
        int j = menuItems.length;
        while (--j >= 0) {
            g.setColor(0x5B3201); // 默认未选中颜色
            if (selectedIndex == j) {
                g.setColor(0xFF2D2D); // 选中颜色
            }
            /* 无进度记录时标灰不可用的选项 */
            if ((menuItems[j].equals("继续征途") || menuItems[j].equals("读取进度")) && !canContinue) {
                // Grey is set last, so it overrides the selection colour; onMenuKey steps over the
                // greyed continue item.
                g.setColor(105, 105, 105);
            }
            // Rows sit at fixed positions, 15 px below topY and FONT_SMALL_HEIGHT + 1 apart,
            // whatever the reveal; only the clip hides rows not yet reached.
            g.drawString(menuItems[j], centerX, topY + 15 + (MainMIDlet.FONT_SMALL_HEIGHT + 1) * j,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // 绘制菜单底部边框
        g.drawImage(menuFrame, centerX, topY + menuReveal * g.getFont().getHeight() / 2 + menuFrame.getHeight() + 6,
                Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
    }

    public final void selectMenuItem(int index) {
        switch (index) {
            case 0:
                // setState runs the menu's exit hook while menuIndex is still 0 or 1, so
                // freeMenuImages drops the menu images before the game's enter hook runs.
                setState(2);
                break;
            case 1:
                // Items 0 and 1 both enter state 2.
                setState(2);
                break;
            case 2:
                // Settings, help and credits keep characterImages, because their screens draw
                // them.
                setState(3);
                break;
            case 3:
                setState(4);
                break;
            case 4:
                setState(5);
                break;
            case 5:
                // This only ends the frame loop; runLoop then destroys the application.
                running = false;
                break;
        }
    }

    /**
     * Runs on the loading Timer task. Each file is read fully into memory, so playTrack can build
     * a new player from the bytes at any time.
     */
    public static final void loadMidiData() {
        midiData = new byte[midiFiles.length][];

        try {
            int n = midiFiles.length;
            // Files are read last to first. A missing resource throws out of the loop, and that
            // entry and every lower entry stay null.
            while (--n >= 0) {
                // The class of "" is String, and a name with a leading "/" is looked up from the
                // root of the application's resources. A missing file gives null, and the read
                // below then throws.
                InputStream stream = "".getClass().getResourceAsStream("/" + midiFiles[n]);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead = stream.read(buffer);
                // read returns -1 at end of stream, which also ends this loop.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesRead = stream.read(buffer);
                }
                midiData[n] = outputStream.toByteArray();
                stream.close();
                outputStream.close();
            }
        } catch (Exception exception) {
            MainMIDlet.debugCatch(exception);
        }
    }

    public static void playTrack(int track) {
        // For the same track with a live player, playback only resumes. currentTrack is set only
        // after a player is fully built, so a failed attempt is retried on the next call.
        if (currentTrack == track) {
            if (player != null) {
                startPlayback();
                return;
            }
        } else if (player != null) {
            closePlayer();
        }
        try {
            // realize comes first because a VolumeControl is only available from a realized
            // player; setVolume then starts playback at the stored level.
            player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), "audio/midi");
            player.realize();
            // Events are sent to MainMIDlet.gcanvas, and closePlayer removes the same listener.
            player.addPlayerListener(MainMIDlet.gcanvas);
            setVolume(volume);
            startPlayback();
            currentTrack = track;
        } catch (Exception exception) {
            // currentTrack keeps its old value, so the next call for the same track finds player
            // null and tries again.
            player = null;
            MainMIDlet.debugCatch(exception);
        }
    }

    public static void startPlayback() {
        // A volume of 0 means sound is off, so nothing starts.
        if (player != null && player.getState() != Player.STARTED && volume != 0) {
            try {
                player.start();
            } catch (MediaException exception) {
                MainMIDlet.debugCatch(exception);
            }
        }
    }

    public static void stopPlayback() {
        // PREFETCHED is the state a stopped player returns to.
        if (player != null && player.getState() != Player.PREFETCHED) {
            try {
                player.stop();
            } catch (MediaException exception) {
                MainMIDlet.debugCatch(exception);
            }
        }
    }

    public static void closePlayer() {
        // Closing also resets currentTrack, so the next playTrack builds a new player.
        if (player != null && player.getState() != Player.CLOSED) {
            player.removePlayerListener(MainMIDlet.gcanvas);
            player.close();
            player = null;
            currentTrack = -1;
            // As in setState, MainMIDlet.free() follows the release of the player.
            MainMIDlet.free();
        }
    }

    public static void setVolume(int level) {
        // The requested level is stored first. With a player present it is replaced by the level
        // the VolumeControl actually applied, whose range is 0 to 100.
        volume = level;
        if (level == 0) {
            // Zero stops the player but keeps it, so raising the volume later resumes the same
            // track from where it stopped.
            stopPlayback();
        } else if (player != null) {
            startPlayback();
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // Example: if setLevel returns 72 for a request of 70, volume becomes 72 and settings
            // shows 7.
            volume = vc.setLevel(level);
        }
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Losing the audio device pauses playback and getting it back resumes it. END_OF_MEDIA asks
     * for a start again. An ERROR closes the player, and the next playTrack builds a new one.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            stopPlayback();
        } else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            startPlayback();
        } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
            startPlayback();
        } else if (event.equals(PlayerListener.ERROR)) {
            closePlayer();
        }
    }

    public static void resumePlayback() {
        startPlayback();
    }

    public static void suspendPlayback() {
        stopPlayback();
    }

    /**
     * Music stops while the canvas is hidden and resumes when shown; startPlayback still skips it
     * when the volume is 0.
     */
    public void hideNotify() {
        stopPlayback();
    }

    public void showNotify() {
        startPlayback();
    }

    public final void advanceState() {
        // Relies on the state numbers being consecutive; from the logo, -3, it gives the loading
        // state, -2.
        setState(state + 1);
    }

    public static final void drawBackground(Graphics g) {
        // Index 3 is the full screen background.
        g.drawImage(characterImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void loadImages() {
        // Unlike initMenu, one failed image ends the loop. Entries below it and menuFrame stay
        // null, and drawMenu needs menuFrame.
        characterImages = new Image[characterImageNames.length];
        try {
            int n = characterImageNames.length;
            while (--n >= 0) {
                characterImages[n] = Image.createImage(new StringBuffer().append("/").append(characterImageNames[n]).toString());
            }
            menuFrame = Image.createImage("/caidan1.png"); // 菜单边框
        } catch (IOException exception) {
            MainMIDlet.debugCatch(exception);
        }
    }

    /**
     * Runs on the loading Timer thread after music and images are read and before loaded is set,
     * so the loading screen stays up until the subclass's own loading returns.
     */
    public abstract void onLoaded();

    public final void enterLoading() {
        try {
            cloudImages[0] = Image.createImage("/feiqu.png");
            cloudImages[1] = Image.createImage("/yun.png");
        } catch (IOException exception) {
            MainMIDlet.debugCatch(exception);
        }
        // Loading runs on the Timer thread. loaded is set only after onLoaded returns, and
        // updateLoading also waits for the bar to fill, so at least 20 painted frames pass.
        scheduler.schedule(new TimerTask() {
            public final void run() {
                loadMidiData();
                loadImages();
                onLoaded();
                loaded = true;
            }
        }, 0);
    }

    public final void updateLoading() {
        // Both conditions are needed. If loading takes 3 s, the bar is full after about 1 s and
        // the state changes on the first frame after loaded is set; a fast load still waits for 20
        // paints.
        if (loaded && loadProgress >= 100) {
            // -1 is the sound prompt.
            setState(-1);
        }
    }

    public final void exitLoading() {
        cloudImages = null;
    }

    public final void renderLoading() {
        int n;
        graphics.setColor(0x94DBFF);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(cloudImages[0], 240 >> 1, 30, Graphics.TOP | Graphics.HCENTER);
        n = cloudPositions.length / 2;
        while (--n >= 0) {
            // (n << 1) is the x index of pair n, so n = 2 draws a cloud at (60, 150).
            graphics.drawImage(cloudImages[1], cloudPositions[(n << 1) + 0], cloudPositions[(n << 1) + 1], Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(0xFFFFFF);
        // Shift binds looser than minus, so x = (240-104) >> 1 = 68 and y = 288. The 100 px inner
        // bar at x = 70, y = 290 leaves a 2 px border inside the 104x8 box.
        graphics.fillRect(240 - 104 >> 1, 320 - 32 + 0, 104, 8);
        graphics.setColor(0xC892C6);
        // Progress advances in render, 5 per painted frame, and is capped at 100.
        loadProgress = loadProgress >= 100 ? 100 : loadProgress + 5;
        graphics.fillRect((240 - 104 >> 1) + 2, 320 - 32 + 2, loadProgress, 4);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("www.publisher.example", 120, 320 - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void onTitleKey(int keyCode) {
        switch (keyCode) {
            case 8192:// 确认键：是
                // Yes sets volume 80 and vibration on; no mutes both. Either choice goes straight
                // to the menu, state 1.
                setVolume(80);
                vibrateEnabled = true;
                // When no player exists yet, setVolume only stores the level. initMenu's
                // playTrack(0) then builds the player and applies the level, staying silent for 0.
                setState(1);
                break;
            case 16384:// 右软键：否
                setVolume(0);
                vibrateEnabled = false;
                setState(1);
                break;
        }
    }

    public final void enterTitle() {
        // Yes takes the left slot and No the right, matching the 8192 and 16384 keys in
        // onTitleKey.
        clearSoftKeys();
        addCommand(commands[4]); // 是
        addCommand(commands[7]); // 否
    }

    public static void renderSoundPrompt() {
        drawBackground(graphics);
        GameScreen.drawOutlinedText(graphics, "是否要打开声音和震动", 120, 160, 17, 0xFDE332, 0xB9721F);
    }

    public final void enterIntro() {
        scheduler.schedule(new TimerTask() { //计时器动画提示
            public final void run() {
                // The task checks the state first, because a key press in state 0 may already have
                // moved to the menu.
                if (state == 0) {
                    setState(1);
                }
            }
        }, 2000); // 动画提示两秒
    }

    public static void renderTitle() {
        drawBackground(graphics);
        graphics.drawImage(characterImages[0],
                240 >> 1,
                10,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(characterImages[1], leftPortraitPos[0], leftPortraitPos[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(characterImages[2], rightPortraitPos[0], rightPortraitPos[1],
                Graphics.TOP | Graphics.LEFT);
    }

    public final void advanceToIntro() {
        // Goes to the menu, state 1.
        setState(1);
    }

    public static final void vibrate(int duration) {
        if (!vibrateEnabled) {
            return;
        }
        // duration is in milliseconds, as Display.vibrate takes it.
        Display.getDisplay(MainMIDlet.instance).vibrate(duration);
    }

    /**
     * Runs with animFrame already at 10, so only the row reveal replays, and isMenuReady waits for
     * 4 half rows.
     */
    public static void setupSettings() {
        menuReveal = 0; // 重置逐行显示计数
        menuIndex = 0; // 重置菜单选择
        // 复制设置选项到菜单项数组
        menuItems = new String[2]; // 仅前2项：音量控制和震动开关
        // Shows the volume in tens, so 80 is displayed as 8.
        menuItems[0] = "" + menuLabels[6] + getVolume() / 10; // 声音:
        if (vibrateEnabled) {
            menuItems[1] = menuLabels[8]; // 震动:开
        } else {
            menuItems[1] = menuLabels[7]; // 震动:关
        }
    }

    /**
     * Portraits are placed using animFrame, which is 10 once the menu has accepted input, so they
     * stay at the end of the slide.
     */
    public final void renderSettings() {
        /* 绘制背景图像 */
        drawBackground(graphics);
        /* 绘制标题图标 */
        graphics.drawImage(characterImages[0], 240 >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        /* 绘制左侧角色 */
        graphics.drawImage(characterImages[1],
                leftPortraitPos[0] - (leftPortraitPos[0] - slideStart[0]) / 10 * animFrame,
                leftPortraitPos[1] - (leftPortraitPos[1] - slideStart[1]) / 10 * animFrame,
                Graphics.TOP | Graphics.LEFT);
        /* 绘制右侧角色 */
        graphics.drawImage(characterImages[2],
                rightPortraitPos[0] - (rightPortraitPos[0] - slideEnd[0]) / 10 * animFrame,
                rightPortraitPos[1] - (rightPortraitPos[1] - slideEnd[1]) / 10 * animFrame,
                Graphics.TOP | Graphics.LEFT);
        /* 绘制菜单 */
        drawMenu(graphics, menuItems, menuPos[0], menuPos[1], menuIndex);
    }

    public final void setupSettingsCommands() {
        clearSoftKeys();
        // 确定 goes on the left and 返回 on the right; onSettingsKey treats the right soft key as back
        // to the menu.
        addCommand(commands[1]);
        addCommand(commands[6]);
    }

    public final void onSettingsKey(int keyCode) {
        if (isMenuReady(menuItems)) {
            switch (keyCode) {
                case 2: // 上
                    menuIndex -= menuIndex > 0 ? 1 : 0;
                    break;
                case 4: // 左
                    if (menuIndex == 0) {
                        // Volume moves in steps of 10 within 0 to 100. The label is rebuilt from
                        // getVolume(), so it shows the level the device accepted.
                        if (getVolume() > 0) {
                            // Example: from 80, left calls setVolume(70) and the line becomes
                            // "声音:7"; with a player present, the label shows whatever level the
                            // control accepted.
                            setVolume(getVolume() - 10);
                            menuItems[0] = "" + menuLabels[6] + (getVolume() / 10);
                        }
                    }
                    break;
                case 8192: // 确定
                    // Because the menu's key table stays active, '5' and FIRE also arrive here as
                    // 8192 and toggle vibration.
                    if (menuIndex == 1) { // 切换震动
                        if (vibrateEnabled) {
                            vibrateEnabled = false;
                            menuItems[1] = menuLabels[7];
                        } else {
                            vibrateEnabled = true;
                            menuItems[1] = menuLabels[8];
                        }
                    }
                    break;
                case 32: // 右
                    if (menuIndex == 0) {
                        if (getVolume() < 100) {
                            setVolume(getVolume() + 10);
                            menuItems[0] = "" + menuLabels[6] + (getVolume() / 10);
                        }
                    }
                    break;
                case 64: // 下
                    // Down stops at item 1, the last of the two lines.
                    menuIndex += menuIndex < menuItems.length - 1 ? 1 : 0;
                    break;
                case 16384: // 软键2（返回）
                    // initMenu resets menuIndex and menuReveal while animFrame stays 10, so the
                    // menu returns without the slide.
                    setState(1);
                    break;
            }
        }
    }

    public final void setupHelpCommands() {
        clearSoftKeys();
        // The blank command holds the left slot so no left icon is drawn; only back on the right
        // does anything.
        addCommand(commands[0]);
        addCommand(commands[6]);
    }

    public final void enterHelp() {
        /* 创建帮助文本面板 */
        helpPanel = new TextArea("    在“龙云”一个学武之风盛行的大陆的存在着3个王国，分别是：在沙漠中富有侵略性的皑国；在丘陵中弱小的宣国；在大陆中心富饶的洛国。皑国一直希望能攻占洛国富饶而肥沃的土地，不过在宣国和洛国的联合下一直没能成功。" +
                "\n    大陆平静了好多年，终于于云游元年1018年宣国国王突然以洛国谋害其公主为由在宣和洛的边界上大量聚集军队，大战一触即发。可一向与宣交好的洛国为什么会做出谋害宣公主的事情呢，是真的还是另有阴谋呢，皑国这时在做什么呢？而公主又到底在哪呢？……" +
                "\n", MainMIDlet.FONT_SMALL, 240 - 10 - 10, 320 - 35 - 30);
        // The panel is 220 by 255 px at (10, 35): 10 px margins at the sides, 35 px above for the
        // title drawn at y 5, and 30 px below for the page indicator at y 295.
        helpPanel.color = 0;
        helpPanel.setPosition(10, 35); // 绘制位置
        helpPanel.setAnchor(Graphics.TOP | Graphics.LEFT);
        helpPanel.setAlignMode(0);
        // setState calls setupHelpCommands again after this hook, with the same result.
        setupHelpCommands(); // 设置软键
        helpPage = 1; // 初始页面为文本帮助
        /* 加载帮助界面所需图像 */
        if (helpImages == null) {
            helpImages = new Image[helpImageNames.length];
            for (int i = 0; i < helpImages.length; i++) {
                try {
                    helpImages[i] = Image.createImage("/" + helpImageNames[i] + ".png");
                } catch (Exception e) {
                }
            }
        }
        /* 计算状态图示坐标 */
        helpOrigin = new int[2];
        // The diagram origin depends on helpImages[0]. Load failures above are swallowed, so a
        // missing first image throws here.
        helpOrigin[0] = (240 - helpImages[0].getWidth()) / 2;
        helpOrigin[1] = (320 - helpImages[0].getHeight()) / 2;
        tick = 0; // 自动滚动计时器重置
    }

    public final void updateHelp() {
        if (helpPage == 1) {
            // tick keeps counting, so once auto scroll starts it stays on for as long as page 1 is
            // shown.
            tick++;
            // Auto scroll starts after 20 ticks, about 1 s, and then moves one step per frame.
            if (tick >= 20) {
                // Example: after 20 ticks the text moves one step per frame. Holding down adds 4
                // more, and holding up takes 5, so holding up still scrolls back 4 per frame.
                helpPanel.scrollBy(1);
            }
            // This is an exact compare, so scrolling happens only while up or down is the sole
            // flag in keyState. It repeats every frame until release.
            switch (keyState) {
                case 2:
                    helpPanel.scrollBy(-5); // 上滚
                    break;
                case 64:
                    helpPanel.scrollBy(4); // 下滚
                    break;
            }
        }
    }

    public final void exitHelp() {
        helpPanel = null;
        helpImages = null; // 释放帮助界面图像
    }

    /**
     * path holds x,y pairs relative to helpOrigin, and needs at least two points to draw anything.
     * A segment whose x changes is drawn again 1 px lower; a vertical one is drawn again 1 px to
     * the right. Every line is 2 px thick.
     */
    public static void drawPolyline(int[] path, int color) {
        graphics.setColor(color);
        // A path of n points draws n - 1 segments; statusShapes[0] has two points and draws one
        // horizontal segment from x 14 to -40 at y 92.
        for (int i = 0; i < (path.length >> 1) - 1; i++) {
            graphics.drawLine(helpOrigin[0] + path[i * 2], helpOrigin[1] + path[i * 2 + 1], helpOrigin[0] + path[(i + 1) * 2], helpOrigin[1] + path[(i + 1) * 2 + 1]);
            if (path[i * 2] != path[(i + 1) * 2]) {
                graphics.drawLine(helpOrigin[0] + path[i * 2], helpOrigin[1] + path[i * 2 + 1] + 1, helpOrigin[0] + path[(i + 1) * 2], helpOrigin[1] + path[(i + 1) * 2 + 1] + 1); // 线条加粗一像素
            } else {
                graphics.drawLine(helpOrigin[0] + path[i * 2] + 1, helpOrigin[1] + path[i * 2 + 1], helpOrigin[0] + path[(i + 1) * 2] + 1, helpOrigin[1] + path[(i + 1) * 2 + 1]);
            }
        }
    }

    public static void drawDots(int[] points) {
        graphics.setColor(0xFFF400); // 黄色
        if (points != null) {
            // One dot per x,y pair: nine for statusLines and seven for attackLines.
            for (int i = 0; i < (points.length >> 1); i++) {
                // The 6 px dot is drawn from (x-2, y-2), so its centre is at (x+1, y+1), the
                // middle of a doubled 2 px line.
                graphics.fillArc(helpOrigin[0] + points[i * 2] - 2, helpOrigin[1] + points[i * 2 + 1] - 2, 2 + 4, 2 + 4, 0, 360); // 绘制圆点（直径6像素）
            }
        }
    }

    public final void renderHelp() {
        drawBackground(graphics);
        switch (helpPage) {
            case 1:
                GameScreen.drawOutlinedText(graphics, "游戏帮助", 240 >> 1, 5, 17, 0xFDE332, 0xB9721F);
                helpPanel.paint(graphics);
                break;
            case 2:
                GameScreen.drawOutlinedText(graphics, "冒险状态", 240 >> 1, 5, 17, 0xFDE332, 0xB9721F);
                if (helpImages != null) {
                    graphics.setFont(MainMIDlet.FONT_SMALL);
                    graphics.drawImage(helpImages[0], helpOrigin[0], helpOrigin[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(helpImages[2], helpOrigin[0] + 10, helpOrigin[1] + 21, Graphics.TOP | Graphics.LEFT);
                    // Each colour array must be at least as long as its shape list and its label
                    // list. Shapes 5 and labels 4 use statusColors (5). Shapes 6 and labels 5 use
                    // attackColors (6).
                    int n = statusShapes.length; // 绘制连线
                    while (--n >= 0) {
                        drawPolyline(statusShapes[n], statusColors[n]);
                    }
                    n = statusLabels.length; // 绘制标签
                    while (--n >= 0) {
                        // Example: label 3 at (0, 160) has x 0, so it is right-anchored and its
                        // text lies wholly left of the picture. Label 1 at (56, 92) is
                        // left-anchored and starts at x 56.
                        graphics.setColor(statusColors[n]);
                        // A point right of x = 40 gets a TOP|LEFT label; any other gets TOP|RIGHT.
                        // Both are lifted by font height plus 2 so the label sits above its point.
                        graphics.drawString(statusLabels[n], helpOrigin[0] + statusLabelPos[(n << 1) + 0], helpOrigin[1] + statusLabelPos[(n << 1) + 1] - MainMIDlet.FONT_SMALL_HEIGHT - 2, statusLabelPos[(n << 1) + 0] > 40 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                    }
                    // The dots are drawn after the lines and labels, so they sit on top of the
                    // line ends.
                    drawDots(statusLines);
                }
                break;
            case 3:
                GameScreen.drawOutlinedText(graphics, "攻击状态", 240 >> 1, 5, 17, 0xFDE332, 0xB9721F);
                if (helpImages != null) {
                    graphics.setFont(MainMIDlet.FONT_SMALL);
                    graphics.drawImage(helpImages[0], helpOrigin[0], helpOrigin[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(helpImages[1], helpOrigin[0] + 10, helpOrigin[1] + 21, Graphics.TOP | Graphics.LEFT);
                    int n = attackShapes.length; // 绘制连线
                    while (--n >= 0) {
                        drawPolyline(attackShapes[n], attackColors[n]);
                    }
                    n = attackLabels.length; // 绘制标签
                    while (--n >= 0) {
                        graphics.setColor(attackColors[n]);
                        graphics.drawString(attackLabels[n], helpOrigin[0] + attackLabelPos[(n << 1) + 0], helpOrigin[1] + attackLabelPos[(n << 1) + 1] - MainMIDlet.FONT_SMALL_HEIGHT - 2, attackLabelPos[(n << 1) + 0] > 40 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                    }
                    drawDots(attackLines);
                }
                break;
        }
        // Pages 2 and 3 set the small font; resetting it here gives the indicator the default font
        // on every page.
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(0x000080);
        // Drawn as "1/3" to "3/3", centred at (120, 295).
        graphics.drawString(new StringBuffer().append(helpPage).append("/").append(3).toString(), pageIndicatorPos[0], pageIndicatorPos[1], Graphics.TOP | Graphics.HCENTER);
        // Arrows blink with the frame counter. One image is rotated by transforms 5 (ROT90) and 6
        // (ROT270) for left and right. Each arrow is hidden at its end of the 1 to 3 page range,
        // matching the limits in onHelpKey.
        if (((MainMIDlet.framenum >> 2) & 0x1) == 1) {
            if (helpPage != 1) {
                // The arrows sit 6 px outside the edges of the indicator text, with its width
                // measured in FONT_SMALL.
                graphics.drawRegion(ResourceLoader.systemImages[4], 0, 0,
                        ResourceLoader.systemImages[4].getWidth(),
                        ResourceLoader.systemImages[4].getHeight(),
                        5,
                        (240 - MainMIDlet.FONT_SMALL.stringWidth(new StringBuffer().append(helpPage).append("/").append(3).toString())) / 2 - 6,
                        pageIndicatorPos[1] + MainMIDlet.FONT_SMALL_HEIGHT / 3,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if (helpPage != 3) {
                graphics.drawRegion(ResourceLoader.systemImages[4], 0, 0,
                        ResourceLoader.systemImages[4].getWidth(),
                        ResourceLoader.systemImages[4].getHeight(),
                        6,
                        (240 + MainMIDlet.FONT_SMALL.stringWidth(new StringBuffer().append(helpPage).append("/").append(3).toString())) / 2 + 6,
                        pageIndicatorPos[1] + MainMIDlet.FONT_SMALL_HEIGHT / 3,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void onHelpKey(int keyCode) {
        switch (keyCode) {
            case 32: // 右：下一页
                // Example: right on page 3 adds 0, so the page stays 3 and the right arrow stays
                // hidden.
                helpPage += helpPage < 3 ? 1 : 0;
                break;
            case 4: // 左：上一页
                helpPage -= helpPage > 1 ? 1 : 0;
                break;
            case 16384: // 软键2（返回）
                setState(1); // 返回菜单
                break;
        }
    }

    public final void enterCredits() {
        introPanel = new TextArea("产品名称：快意恩仇\n版本号：V1.0\n发行商：\n  星河软件有限公司\n  www.publisher.example\n客服电话:\n  010-55501234\n客服E-mail:\n  service@publisher.example\n " +
                "\n工作人员：\n  技术：\n    张三\n    李四\n    赵六\n  策划：\n    钱七\n    孙八\n    周九\n  美术：\n    吴十\n    郑一\n    冯二\n    陈甲\n" +
                "  音乐：\n    褚乙\n  测试：\n    周九\n    卫丙\n \n  云游品牌: www.publisher.example\n  快意恩仇: game.publisher.example",
                MainMIDlet.FONT_SMALL, 240 - 20, 320 - 30);
        // The credits panel is 220 by 290 px, centred on the screen by its HCENTER|VCENTER anchor.
        introPanel.color = 0;
        introPanel.setPosition(240 >> 1, 320 >> 1);
        introPanel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
        // As with help, setState sets the same soft keys again after this hook.
        setupCreditsCommands(); // 设置软键
        leftSprite = new Actor(RoleSprite.roleNames[0],
                RoleSprite.attackFrames[0], RoleSprite.spriteFrames[0],
                new Image[]{ResourceLoader.rolImages[RoleSprite.imageIndices[0]]}, 0x08080812);
        // Both sprites get moving 1 and dir 1 before their first render; their frames come from
        // RoleSprite entries 0 and 1.
        leftSprite.moving = 1;
        leftSprite.dir = 1;
        rightSprite = new Actor(RoleSprite.roleNames[1],
                RoleSprite.attackFrames[1], RoleSprite.spriteFrames[1],
                new Image[]{ResourceLoader.rolImages[RoleSprite.imageIndices[1]]}, 0x08080812);
        rightSprite.moving = 1;
        rightSprite.dir = 1;
        // Images are reloaded only when absent. renderCredits draws nothing until they are
        // present.
        if (characterImages == null) {
            characterImages = new Image[characterImageNames.length];
            int n = characterImageNames.length;
            while (--n >= 0) {
                try {
                    characterImages[n] = Image.createImage(new StringBuffer().append("/").append(characterImageNames[n]).toString());
                } catch (Exception e) {
                }
            }
        }
        tick = 0; // 初始化自动滚动计时器
    }

    public final void setupCreditsCommands() {
        clearSoftKeys();
        addCommand(commands[0]);
        addCommand(commands[6]);
    }

    public final void exitCredits() {
        introPanel = null;
        leftSprite = null;
        rightSprite = null;
    }

    public final void renderCredits() {
        if (characterImages != null) {
            drawBackground(graphics);
            introPanel.paint(graphics); // 绘制说明文本
            // The two sprites stand 16 px apart near the bottom right of the screen.
            leftSprite.render(graphics, 200, 280); // 在屏幕右下方绘制左侧角色动画
            rightSprite.render(graphics, 216, 280); // 在屏幕右下方绘制右侧角色动画
        }
    }

    public final void updateCredits() {
        // Same scrolling rule as the help text: auto scroll after 20 ticks, and exact-match up and
        // down keys.
        tick++; // 计时器递增
        if (tick >= 20) {
            introPanel.scrollBy(1); // 自动向下滚动
        }
        switch (keyState) {
            case 2: // 上键：向上滚动
                introPanel.scrollBy(-5);
                break;
            case 64: // 下键：向下滚动
                introPanel.scrollBy(4);
                break;
        }
    }

    public final void onCreditsKey(int keyCode) {
        switch (keyCode) {
            // Only the right soft key does anything here, because the left slot holds the blank
            // command.
            case 16384:
                setState(1);
                break;
        }
    }

    /**
     * Hooks for state 2, supplied by the subclass. enterGameMenu is the enter hook, enterGame is
     * called every frame by update, renderGame paints, exitGame is the exit hook, and onGameKey
     * receives the mapped keys.
     */
    public abstract void enterGameMenu();

    public abstract void enterGame();

    public abstract void renderGame();

    public abstract void exitGame();

    public abstract void onGameKey(int keyCode);

    public final void handleKey(int keyCode) {
        if (this.transitioning) {
            return;
        }
        try {
            switch (state) {
                // Any key skips the logo early. The pending timer then sees the changed state and
                // does nothing; the lock keeps the two from both advancing.
                case -3:
                    synchronized (this) {
                        if (state == -3) advanceState();
                    }
                    break;
                case -2:     // 加载
                    break;
                case -1:     // 声音提示
                    onTitleKey(keyCode);
                    break;
                case 0:
                    // Any key in state 0 goes to the menu before the 2 s timer would.
                    advanceToIntro();
                    break;
                case 1:     // 主菜单
                    onMenuKey(keyCode);
                    break;
                case 2:    // 主逻辑
                    onGameKey(keyCode);
                    break;
                case 3:    // 设置
                    onSettingsKey(keyCode);
                    break;
                case 4:    // 帮助
                    onHelpKey(keyCode);
                    break;
                case 5:    // 关于
                    onCreditsKey(keyCode);
                default:
                    break;
            }
        } catch (Exception exception) {
            MainMIDlet.debugCatch(exception);
        }
    }

    public final void initKeyMap() {
        // Digits 2, 8, 4 and 6 become up, down, left and right, so screens that use this table
        // test only the direction bits.
        clearKeyMap();
        mapKey(new int[]{1048576}, 2); // 映射2键为上
        mapKey(new int[]{67108864}, 64); // 映射8键为下
        mapKey(new int[]{4194304}, 4);    // 映射4键为左
        mapKey(new int[]{16777216}, 32);  // 映射6键为右
    }

    /**
     * Every key in from maps to to; mapping a key again overwrites the earlier entry.
     */
    public final void mapKey(int[] from, int to) {
        if (keyMap == null) {
            // Created on first use, so mapKey on a null table starts an empty one.
            keyMap = new Hashtable();
        }
        int n = from.length;
        while (--n >= 0) {
            keyMap.put(new Integer(from[n]), new Integer(to));
        }
    }

    public final void clearKeyMap() {
        keyMap = null;
    }

    public final void clearSoftKeys() {
        // A fresh empty pair, so a state that adds only one command shows only that icon.
        softKeys = new Command[2];
    }

    public final void drawSoftKeys() {
        // commands[0] is the blank command. It holds the left slot on help and credits without
        // drawing an icon.
        if (softKeys[0] != null && softKeys[0] != commands[0]) {
            graphics.drawImage(ResourceLoader.systemImages[16], 6, 320 - 6, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Any BACK command draws the right icon, since none of them is the blank command.
        if (softKeys[1] != null) {
            graphics.drawImage(ResourceLoader.systemImages[6], 240 - 6, 320 - 6, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void addCommand(Command label) {
        // OK commands go to the left slot and BACK commands to the right. A later add replaces the
        // earlier one, and other types are ignored.
        switch (label.getCommandType()) {
            case Command.BACK:
                softKeys[1] = label;
                break;
            case Command.OK:
                softKeys[0] = label;
                break;
        }
    }

}
