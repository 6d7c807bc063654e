/*
 * Serves as the MIDlet entry point and as a holder of static game state, constants and helpers
 * used across the game. On its first start, startApp builds the GameScreen canvas, makes it the
 * current display and starts a thread whose run() stays inside gcanvas.runLoop(). Every later
 * startApp only resumes playback, and pauseApp suspends it. setGameScreen must run before
 * setFullScreenMode, because the latter forwards the flag to the stored GameBase. The class also
 * holds codes for sex, side, school, weapon and script module types, label tables indexed by those
 * codes, and random-number and colour helpers.
 */
package game;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameBase;

/**
 * 类说明：自定义MainMIDlet，包含游戏必要数据、方法
 */
public class MainMIDlet extends MIDlet implements Runnable {

    /**
     * 静态数据
     */
    public static MainMIDlet instance;  // 1. 单例模式声明的实例

    /**
     * Stays null until the first startApp, so startApp uses its null check to tell a first start
     * from a resume.
     */
    public static GameScreen gcanvas;// 2.游戏画布

    //调试开关，是否打印调试信息。
    public static final boolean debug = false;

    //Memory
    public static final boolean showMemory = false;

    //FPS
    public static final boolean showFPS = false;

    /**
     * 是否是全屏幕模式
     */
    public static boolean fullScreenMode = true;

    public static final int INTERVAL = 50;  // 2. 游戏线程正常运行速率

    /*
     * 小字体及其高度
     */
    public static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Measured once, when the class loads; Skill.drawDetails uses it to place its text panel one
     * small-font line below the skill name.
     */
    public static final int FONT_SMALL_HEIGHT = FONT_SMALL.getHeight();

    /**
     * 屏幕的宽和高
     */
    public static final int WIDTH = 240;
    /**
     * Fixed logical screen size; Actor.render clips parts against the same 240 by 320 bounds,
     * written there as literals.
     */
    public static final int HEIGHT = 320;

    //原点坐标
    public static int ORIGIN_X;
    /**
     * Written only through setOriginXY.
     */
    public static int ORIGIN_Y;

    /**
     * 调试信息
     */
    public static Vector pvMessDebug = new Vector();

    public static int framenum = 0;

    /**
     * Kept apart from gcanvas and null until setGameScreen stores a GameBase; setFullScreenMode
     * dereferences it.
     */
    static private GameBase gameScreen;

    /**
     * 数值常量
     */
    public static final int SEX_NUM = 2;
    public static final int SEX_MALE = 1;
    public static final int SEX_FAMALE = 2;

    public static final int HOST_NUM = 2;
    public static final int HOST_FRIEND = 1;
    public static final int HOST_ENEMY = 2;

    public static final int ROLE_SCHOOL_NUM = 3;
    public static final int ROLE_SCHOOL_EAST = 1;
    public static final int ROLE_SCHOOL_WEST = 2;
    public static final int ROLE_SCHOOL_DEMON = 3;

    /**
     * Weapon codes 1 to 14 index STRING_WEAPON_TYPE directly, and code 0 lands on its first label;
     * Skill reads a weapon bit mask in which code i sits at bit WEAPON_TYPE_NUM - i.
     */
    public static final int WEAPON_TYPE_None = 0;
    public static final int WEAPON_TYPE_NUM = 14;
    public static final int WEAPON_TYPE_Gong = 1;   // 弓
    public static final int WEAPON_TYPE_Nu = 2;     // 弩
    public static final int WEAPON_TYPE_AnQi = 3;   // 暗器
    public static final int WEAPON_TYPE_MoZhang = 4;// 魔杖
    public static final int WEAPON_TYPE_QuanTao = 5;// 拳套
    public static final int WEAPON_TYPE_QuanZhang = 6;// 权杖
    public static final int WEAPON_TYPE_Dao = 7;
    public static final int WEAPON_TYPE_Jian = 8;
    public static final int WEAPON_TYPE_Fu = 9;
    public static final int WEAPON_TYPE_ChangZhang = 10;//长杖
    public static final int WEAPON_TYPE_Gun = 11;
    public static final int WEAPON_TYPE_Qiang = 12;
    public static final int WEAPON_TYPE_Ji = 13;
    public static final int WEAPON_TYPE_DaFu = 14;


    public static final int SCRIPT_MODULE_TYPE_PROP = 1;   // 道具
    public static final int SCRIPT_MODULE_TYPE_EQUI = 2;   // 装备
    public static final int SCRIPT_MODULE_TYPE_MONEY = 3;  // 金钱
    public static final int SCRIPT_MODULE_TYPE_SKILL = 4;  // 技能
    public static final int SCRIPT_MODULE_TYPE_MONSTER = 5;// 怪物


    /**
     * 武器类型名称，按武器类型编号排列
     */
    public static final String[] STRING_WEAPON_TYPE = {
        "防具", "弓", "弩", "暗器", "魔杖", "拳套", "权杖", "刀", "剑", "斧", "长杖", "棍", "枪", "戟", "大斧"
    };

    public static final String[] STRING_OWNER_POS = {
        "头", "颈", "胸", "腿", "左手", "右手", "双手", "饰物"
    };
    /**
     * Three labels against SEX_NUM of 2; the third label names both sexes together.
     */
    public static final String[] STRING_OWNER_SEX = {
        "男", "女", "全部"
    };

    //======public method=================================================================================

    /**
     * 随机数工具
     */
    private static final Random RANDOM = new Random();

    /**
     * 构造方法
     */
    public MainMIDlet() {
        // The instance is published as soon as the MIDlet is built, and destroyApp clears it
        // again.
        instance = this;// 单例模式实例
    }

    /**
     * 启动或恢复游戏
     */
    public void startApp() {
        // Canvas, display switch and game thread are created once only; a resume after pauseApp
        // skips this block.
        if (gcanvas == null) {
            gcanvas = new GameScreen();
            Display.getDisplay(this).setCurrent(gcanvas);
            new Thread(this).start();
        }
        // Runs on every start, the first one included.
        GameBase.resumePlayback();
    }

    /**
     * 暂停了调用的方法
     */
    public void pauseApp() {
        GameBase.suspendPlayback();
    }

    /**
     * 销毁——主要用于退出游戏时功能处置
     */
    public void destroyApp(boolean unconditional) {
        // Clearing the instance before notifyDestroyed means code that still reads
        // MainMIDlet.instance afterwards gets null.
        instance = null;
        notifyDestroyed();
    }

    /**
     * 实现接口
     */
    public void run() {
        // The thread started in startApp runs for as long as runLoop keeps running.
        gcanvas.runLoop();
    }

    /**
     * 清理内存
     */
    public static void free() {
        //make gc
        System.gc();
        // Asks for a collection, then yields so that other threads, including the collector, can
        // run.
        Thread.yield();
    }

    public static void setGameScreen(GameBase mainGame) {
        gameScreen = mainGame; // 保存游戏画布
        // Applies the stored flag to the newly set screen, so a mode chosen earlier carries over.
        setFullScreenMode(fullScreenMode);
    }

    /**
     * 是否是全屏幕模式
     */
    public static void setFullScreenMode(boolean _fullScreenMode) {
        // The flag is stored first, but gameScreen must already be set or the call fails.
        fullScreenMode = _fullScreenMode;
        gameScreen.setFullScreenMode(_fullScreenMode);
    }

    /**
     * 设置原点坐标
     *
     * @param originX
     * @param originY
     */
    public static void setOriginXY(int originX, int originY) {
        ORIGIN_X = originX;
        ORIGIN_Y = originY;
    }

    //====== output rol message=== debug============================================================

    /**
     * 输出调试信息，debug方法
     */
    public static void debugPrint(String str) {
    }

    /**
     * 输出调试信息，debug方法，回车换行
     */
    public static void debugPrintln(String str) {
    }

    /**
     * 输出异常跟踪信息，debug方法
     */
    public static void debugCatch(Exception e) {
    }

    /**
     * 输出信息，debug方法
     */
    public static void debugPaint(String str) {
    }

    /**
     * 输出信息，debug方法
     */
    public static void debugAlert(Exception e, String ss) {
    }

    //====工具方法===随机数工具=============================================================================

    /**
     * 获取n个二进制位全1的数字
     */
    public static final int getAllByNum(int byteNum) {
        int rtn = 0;
        // Builds a mask of byteNum one bits, despite the name: 3 gives 7, 14 gives 16383, and 0 or
        // a negative count gives 0.
        while (--byteNum >= 0) {
            rtn = (rtn << 1) + 1;
        }
        return rtn;
    }

    public final static int nextInt(int n) {
        // Masking off the sign bit keeps the remainder in 0 to n-1; n must be positive, since n of
        // 0 throws ArithmeticException.
        return (RANDOM.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * 计算两种颜色之间的渐变过程的色彩
     *
     * @param start
     * @param end
     * @param num
     * @param NumMax
     * @return
     */
    public static final int getDemitintColor(int start, int end, int num, int NumMax) {
        // Per-channel difference between end and start; alpha bits are dropped, so the result is
        // plain RGB.
        int R = ((end >> 16) & 0xFF) - ((start >> 16) & 0xFF);
        int G = ((end >> 8) & 0xFF) - ((start >> 8) & 0xFF);
        int B = ((end >> 0) & 0xFF) - ((start >> 0) & 0xFF);

        // Moves each channel num/NumMax of the way from start to end: start 0x000000, end
        // 0xFF0000, num 1, NumMax 2 gives R = 255/2 = 127, so 0x7F0000; NumMax must not be 0.
        R = num * R / NumMax + ((start >> 16) & 0xFF);
        G = num * G / NumMax + ((start >> 8) & 0xFF);
        B = num * B / NumMax + ((start >> 0) & 0xFF);

        int rtn = (R << 16) + (G << 8) + (B << 0);
        return rtn;
    }

    /**
     * 根据Key得到Value
     *
     * @param h
     * @param key
     * @return
     */
    public static final Object getValueFromHashtable(Hashtable h, Object key) {
        // Returns null when the key is absent, as Hashtable.get does.
        return h.get(key);
    }


}// end of main_MIDlet
