/*
 * Global settings flags, the about and help text, and the level, chapter and event name tables,
 * all held as static fields of a class that cannot be instantiated. resetState puts the shared
 * state byte back to 2.
 */
package game;

public class GameConstants {
    public static byte state;
    public static String channelCode = "XX";
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = true;
    public static boolean fullScreen = false;
    public static boolean logEnabled = false;
    /**
     * Set for a build played on the keypad: the tutorial hints then keep naming number keys even on
     * a touch screen.
     */
    public static boolean keypadMode = false;
    public static String[] infoLines = {
        "\\y2游戏名称", "\\y1生存法则", "\\y1-胜利大逃亡", "\\y2版本号", "\\y11.0.0", "", "\\y2开发商", "\\y1示例开发", "工作室", "", 
        "\\y2某发行商代理发行", "\\y2客服联系人", "\\y1张三", "\\y2电话", "\\y10000000000", "\\y2email", "\\y1support@publisher.example"
    };
    /**
     * Each inner array starts with a bracketed heading, followed by that section's lines.
     */
    public static String[][] helpSections = {
        {
            "\\y2【游戏描述】",
            "故事描述主角旅途中遇到意外的情况，在面对各种险情的时候，通过对各种知识的消化和了解，对资源的组合应用……最终保全自身，逃出升天的故事。"
        }, {
            "\\y2【使用规则】",
            "\\y1使用\\y2数字键盘\\y1或\\y2导航键盘\\y1进行游戏操作，根据屏幕中出现的\\y2按键提示\\y1进行游戏。"
        }, {
            "\\y2【菜单操作】", "\\y22：\\y1向上移动选项", "\\y28：\\y1向下移动选项", "\\y24：\\y1向左移动选项", "\\y26：\\y1向右移动选项",
            "\\y25：\\y1确定当前选项", "\\y2左软键：\\y1确定", "\\y2右软键：\\y1返回"
        }, {
            "\\y2【基本操作】", "\\y24：\\y1左移动", "\\y26：\\y1右移动", "\\y25：\\y1使用物品/操作开关", "\\y28：\\y1下蹲", "\\y21：\\y1左跳跃",
            "\\y23：\\y1右跳跃", "\\y22：\\y1跳跃", "\\y1下蹲后按\\y22\\y1键站立"
        }, {
            "\\y2【其它操作】", "\\y2左软键：\\y1菜单", "\\y2右软键：\\y1背包"
        }
    };
    public static String[] endMessages = {"\\y1游戏结束"};
    /**
     * Each pair holds two values. The first runs 1 to 3, and the second restarts at 1 within each
     * group, so the second pair of group 2 is {2, 2}.
     */
    public static final byte[][] levelIndexTable = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {3, 1}, {3, 2}};
    public static final String[] menuItems = {"开始游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出游戏"};
    public static final String[] chapterNames = {"众神盛宴", "森林惊变", "追逐仙子", "魔王末日"};
    /**
     * Row lengths 2, 4 and 2 equal the numbers of levelIndexTable pairs whose first value is 1, 2
     * and 3.
     */
    public static final String[][] eventTitles = {{"险境逃生", "险情拦路"}, {"上下求索", "险情重重", "无处藏身", "水火汹汹"}, {"逃亡时间", "跑！快跑！"}};
    /**
     * Five rows: the first three hold two empty strings each, the last two hold one.
     */
    public static String[][] blankSlots = {{"", ""}, {"", ""}, {"", ""}, {""}, {""}};

    /**
     * Overwrites state unconditionally, whatever value it held before.
     */
    public static void resetState() {
        state = 2;
    }

    /**
     * Only static members exist, so no instances are created outside this class.
     */
    private GameConstants() {
    }
}
