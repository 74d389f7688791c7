import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas {
    GameMidlet midlet;
    public static GameData gameData;
    public Thread thread;
    boolean fontMeasured;
    public boolean stopped = false;
    int screenWidth;
    int screenHeight;
    int cursorX;
    int cursorY;
    int offsetX;
    int offsetY;
    int nation;
    int stage;
    int fontHeight;
    int charWidth;
    /**
     * 32, 1 and 8 are FACE_MONOSPACE, STYLE_BOLD and SIZE_SMALL.
     */
    Font font = Font.getFont(32, 1, 8);
    /**
     * These static fields have one copy shared by all instances, and each startGame call resets or
     * replaces them.
     */
    public static int morale;
    public static int bonusCap;
    public static int gold;
    public static int idlePeople;
    public static int idleMax;
    public static int funds;
    public static int[] counters;
    public static int[] buildingBonus;
    public static int[] caps;
    public static int[] records;
    public static boolean[] flags;
    /* 48 columns per row; codes 3..23 are buildings */
    public static byte[] mapTiles;
    /* number of each building type on the map */
    public static int[] bonuses;
    /* workers needed per building type */
    public static int[] buildCosts2;
    public boolean attacking;
    public boolean moving;
    public boolean showMap;
    public boolean selecting;
    public int allianceYears;
    public int selectedIndex;
    public boolean ready;
    boolean buildingSelected;
    boolean paused;
    boolean confirmPending;
    int menuIndex;
    int subMenuIndex;
    int dialogIndex;
    int dialogValue;
    int[][] unitStats = {{40, 40, 70, 70, 70}, {50, 50, 40, 80, 80}, {40, 40, 60, 60, 40}, {25, 25, 80, 80, 50},
            {40, 40, 60, 25, 60}};
    int[][] unitCosts = {{10, 10, 10, 10, 10}, {20, 20, 30, 15, 15}, {20, 20, 15, 15, 30}, {30, 30, 20, 15, 15},
            {20, 20, 15, 30, 15}};
    int[] unitHealth = {10, 10, 15, 2, 5};
    int[] unitAttack = {8, 8, 8, 20, 6};
    int[] unitDefense = {10, 10, 6, 20, 4};
    int[] rankWeights = {10, 7, 3};
    int[] rankBonuses = {10, 7, 3};
    String[] warnings = {"粮食不足以支持军队开销，请尽快处理！",
            "军粮不足，发生军队暴动！",
            "民心值过低，请尽快提高民心值以防暴动！",
            "平民对您的统治十分不满，发生动乱！",
            "粮食不够闲人食用，请尽快解决！",
            "大量闲人没有饭吃，四处哄抢，发生恐慌！"};
    int[] buildTimers;
    int redClickCount;
    int[] tileColors = {11200, 8032, 9632, 11232};
    int buildProgress;
    String[] buildingNames;
    String[] buildingDescriptions;
    String[] monthNames;
    String[] goodsNames;
    String[][] menuItems;
    String[][] nationNames = {{"赵国", "魏国", "韩国"},
            {"齐国", "楚国", "燕国", "秦国"},
            {"高丽", "倭国", "大理", "西夏", "辽国"}};
    int[] buildingSizes;
    int[] slots;
    int[] slotRows;
    int[] clipSizes;
    int[] clipOffsets;
    int[] productionRates;
    int[] sellPrices;
    int[] costs;
    int[] buildCosts;
    int[] amounts;
    int[] army;
    boolean busy;
    boolean attackPending;
    boolean showCredits;
    boolean longPressed;
    boolean buildMode;
    boolean hudHidden;
    boolean inDetailView;
    boolean inSubPanel;
    int dialogType;
    boolean dragging;
    int selectedItem;
    boolean assignMode;
    int cursor;
    boolean confirmExit;
    int actionTarget;
    boolean canRetreat;
    boolean actionStarted;
    boolean actionValid;
    boolean eventPending;
    boolean warPending;
    boolean showWarning;
    boolean showEvent;
    boolean showResult;
    boolean infoMode;
    int actionCode;
    int currentPage;
    int[] mapSize;
    int frameCount;
    int tickCount;
    int armyIndex;
    int eventTimer;
    int animFrame;
    String statusText;
    String message;
    String tipText;
    Image baseImage;
    Image backgroundImage2;
    Image backgroundImage;
    Image buildingImage;
    Image backgroundImage3;
    Image addImage;
    Image bannerImage;
    Image logoImage;
    Image[] seasonImages;
    String[][] strengthLabels = {{"强", "较强", "较弱", "弱"},
            {"强", "较强", "中等", "较弱", "弱"},
            {"极强", "强", "较强", "较弱", "弱", "极弱"}};
    GameTickTask gameTask;
    Timer timer;
    Unit[] playerUnits;
    Unit[] enemyUnits;
    Unit2[] armies;
    InputStream battleStream;
    Random random;
    public int[] cityHistory;
    public int[] armyHistory;

    public BattleCanvas(GameMidlet midlet) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.redClickCount = 1;
        this.fontHeight = 1;
        this.charWidth = 1;
        this.midlet = midlet;
    }

    public void startGame(boolean newGame, int code) {
        // busy stays true while the whole game state is rebuilt.
        this.busy = true;
        this.fontMeasured = false;
        this.message = null;
        // The code packs two values into its digits: 21 gives nation 1 and stage 2.
        this.nation = code % 10;
        this.stage = code / 10;
        // The map is 352 by 304 pixels, and its far corner is also the starting cursor position.
        this.mapSize = new int[]{352, 4 * 76};
        this.cursorX = this.mapSize[0];
        this.cursorY = this.mapSize[1];
        this.counters = new int[3];
        this.bonuses = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
        this.buildTimers = new int[]{0, 0, 0, 0, 0, 0,};
        // 16*49*3 = 2352, which is 49 rows of 48 tiles. loadMap and updateCounts both index a tile
        // as row*48 + column.
        this.mapTiles = new byte[16 * 49 * 3];
        this.attacking = false;
        this.moving = false;
        this.showMap = false;
        this.selecting = false;
        this.buildingSelected = false;
        this.paused = false;
        this.confirmPending = false;
        this.armyIndex = -1;
        this.selectedIndex = 0;
        this.allianceYears = 0;
        this.buildProgress = 0;
        this.currentPage = 0;
        this.buildingDescriptions = new String[]{"可用来建筑", "可用来建筑", "城市的水源", "生产粮食，耗费劳动力2人，每年产量为80", "闲人住宅，可容纳闲人20个", "城市通商的基本需求", "建成后才可买卖商品，耗费劳动力10人，每年提交一定税收", "集市的升级建筑，可交易更多货物，耗费劳动力20人", "在树林旁建造，生产木材，耗费劳动力5人，每月产木20", "在矿山旁建造，生产铁块，耗费劳动力5人，每月产铁20", "生产草料，耗费劳动力5人，每月产草20", "生产布料，耗费劳动力5人，每月产布20", "伐木场之升级，劳动力15，每季产弓20，消耗木材80", "冶炼厂之升级，劳动力15，每季产铠甲20，消耗铁块80", "畜牧场之升级，劳动力15，每季产马20，消耗草料80", "织布厂之升级，劳动力15，每季产水靠20，消耗布料80", "新兵驻扎营地，可容纳500新兵", "新兵配备弓箭后变为弓兵，可容纳500弓兵", "新兵配备铠甲后变为步兵，可容纳500步兵", "新兵配备马匹后变为骑兵，可容纳500骑兵", "新兵配备水靠后变为水兵，可容纳500水兵", "村落的升级建筑，工作人数45，可容纳更多人口，增加人口增长率和税收", "王朝的象征，工作人数100，人口容纳量及增长率和税收量都将提高", "城镇的政治中心，工作人数15，人口增长率和税收量较低", "可以提供木材", "可以提供铁矿石", "保护城市不受外敌骚扰", " ", " ", " ", " ", " ", "保护城市不受外敌骚扰",};
        this.buildingNames = new String[]{"空地", "空地", "河流", "田地", "院落", "道路", "集市", "贸易市场", "伐木场", "冶炼厂", "畜牧场", "织布场", "制弓所", "防具所", "马场", "制衣厂", "兵营", "弓兵营", "步兵营", "骑兵营", "水兵营", "城镇", "皇宫", "村落", "树木", "矿山", "城墙", "城墙", "城墙", "城墙", "城墙", "城墙", "城门",};
        this.menuItems = new String[][]{{"建设", "税率", "散粮"}, {"征兵", "解散", "升级"}, {"馈赠", "同盟", "战争", "购买", "贩卖"}};
        this.goodsNames = new String[]{"粮食", "木材", "铁块", "草料", "布匹", "弓箭", "铠甲", "马匹", "水靠",};
        this.monthNames = new String[]{"一月    冬", "二月    冬", "三月    春", "四月    春", "五月    春", "六月    夏", "七月    夏", "八月    夏", "九月    秋", "十月    秋", "十一月  秋", "十二月  冬",};
        this.buildCosts2 = new int[]{2, 20, 0, 10, 20, 5, 5, 5, 5, 15, 15, 15, 15, 500, 500, 500, 500, 500, 45, 100, 15};
        this.buildCosts = new int[]{10, 120, 5, 200, 500, 100, 200, 250, 150, 400, 800, 1000, 600, 200, 300, 300, 300, 300, 800, 2000,};
        this.buildingSizes = new int[]{16, 16, 16, 16, 16, 16, 32, 32, 48, 48, 48, 48, 48, 48, 48, 48, 32, 32, 32, 32, 32, 64, 64, 64, 16, 32, 16, 16, 16, 16, 16, 16, 32,};
        this.slots = new int[]{0, 16, 32, 112, 32, 32, 48, 48, 104, 80, 80, 104, 104, 80, 80, 0, 48, 112, 120, 104, 104, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 16,};
        this.slotRows = new int[]{0, 0, 32, 80, 48, 16, 0, 32, 0, 0, 72, 48, 24, 24, 48, 48, 64, 64, 64, 80, 64, 0, 0, 0, 0, 16, 64, 64, 64, 64, 64, 64, 64,};
        this.clipSizes = new int[]{2424, 2424, 2424, 2416, 2424, 2424, 2424, 3216, 816};
        this.clipOffsets = new int[]{1010, 1215, 1212, 1014, 1220, 1010, 1216, 819, 208};
        this.productionRates = new int[]{5, 30, 40, 50, 35, 50, 60, 70, 55};
        this.sellPrices = new int[]{3, 10, 15, 20, 12, 20, 25, 30, 22};
        this.attackPending = false;
        this.showCredits = false;
        this.longPressed = false;
        this.buildMode = false;
        this.hudHidden = false;
        this.inDetailView = false;
        this.infoMode = false;
        this.inSubPanel = false;
        this.dialogType = 0;
        this.dragging = false;
        this.selectedItem = 0;
        this.assignMode = false;
        this.cursor = 0;
        this.confirmExit = false;
        this.actionTarget = 0;
        this.canRetreat = false;
        this.actionStarted = false;
        this.actionValid = false;
        this.showWarning = false;
        this.showEvent = false;
        this.showResult = false;
        this.eventPending = false;
        this.warPending = false;
        // java.util.Random with a fixed seed gives the same sequence in every game started.
        this.random = new Random(10000);
        this.actionCode = -1;
        this.amounts = new int[]{0, 0, 0, 0, 0, 0,};
        this.army = new int[]{0, 0, 0, 0, 0, 0,};
        this.idleMax = 0;
        this.buildingBonus = new int[]{0, 0, 0, 0, 0,};
        this.caps = new int[5];
        this.armies = new Unit2[this.nation + 3];
        int i = 0;
        // nationNames[nation] has exactly nation + 3 names, so this loop makes one entry per name.
        // nation must be 0, 1 or 2, or the name lookup runs past the table.
        while (i < this.nation + 3) {
            this.armies[i] = new Unit2(this.nationNames[this.nation][i], 1000 + this.nextRandom(500), 1000 + this.nextRandom(500), 30 + i * 10, this.nation);
            ++i;
        }
        this.playerUnits = new Unit[5];
        this.enemyUnits = new Unit[5];
        i = 0;
        while (i < 5) {
            // The third argument runs 0..4 for player units and 5..9 for enemy units, filled in
            // pairs in one pass.
            this.playerUnits[i] = new Unit(this, 0, i, false, this.nextRandom(2));
            this.enemyUnits[i] = new Unit(this, 0, 5 + i, false, this.nextRandom(2));
            ++i;
        }
        if (newGame) {
            this.battleStream = this.getClass().getResourceAsStream("/Screen.txt");
            this.loadMap(this.battleStream);
            i = 0;
            while (i < 3) {
                this.counters[i] = 0;
                ++i;
            }
            i = 0;
            while (i < 5) {
                this.caps[i] = 0;
                ++i;
            }
            this.morale = 100;
            this.gold = 20;
            this.idlePeople = 5;
            this.bonusCap = 0;
            this.funds = 10000;
            this.costs = new int[9];
            this.costs[0] = 350;
        } else {
            this.costs = new int[9];
            // A saved game skips Screen.txt. The counts below are rebuilt from the tile map as it
            // stands after sm.load().
            SaveManager sm = new SaveManager();
            sm.load();
            sm = null;
        }
        this.updateCounts();
        // A town counts 1 and a palace counts 2, so one palace plus one town passes 3.
        this.loadBaseImage(this.bonuses[18] + (2 * this.bonuses[19]));
        // center the view on the cursor, clamped at the map's top-left corner
        this.offsetX = this.cursorX - 16*(screenWidth/32) < 0 ? 0 : this.cursorX - 16*(screenWidth/32);
        this.offsetY = this.cursorY - 16*(screenHeight/32) < 0 ? 0 : this.cursorY - 16*(screenHeight/32);
        this.computeRanking();

        this.cityHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0,};
        this.armyHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0,};
        // Integer division groups counters[1] in threes: 0 and 1 give 0, 2..4 give 1, and 11 gives
        // 4.
        this.setLayout((this.counters[1] + 1) / 3);
        this.timer = new Timer();
        this.gameTask = new GameTickTask(this);
        // The tick starts at once and repeats every 100 ms. It is already running before busy is
        // cleared below.
        this.timer.schedule(this.gameTask, 0, 100);
        this.busy = false;
        this.repaint();
    }

    private void releaseResources() {
        // Stops the repeating tick first, then drops every image reference this canvas holds.
        this.gameTask.cancel();
        this.gameTask = null;
        this.backgroundImage2 = null;
        this.backgroundImage = null;
        this.buildingImage = null;
        this.addImage = null;
        this.bannerImage = null;
        this.backgroundImage3 = null;
        this.baseImage = null;
        this.logoImage = null;
        this.seasonImages = null;
    }

    // Counts the buildings on the map and derives barracks capacity and the idle population limit.
    private void updateCounts() {
        int i = 0;
        while (i < this.bonuses.length) {
            this.bonuses[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 48*48) {
            // Only codes 3..23 are counted, each into bonuses[code - 3]. Empty land, river, trees,
            // mines, walls, gates and every negative code are skipped. Only the first 48 rows are
            // scanned, though the array holds 49.
            if (this.mapTiles[i] > 2 && this.mapTiles[i] < 24) {
                int n = this.mapTiles[i] - 3;
                this.bonuses[n] = this.bonuses[n] + 1;
            }
            ++i;
        }
        i = 0;
        while (i < 5) {
            // Barracks are tile codes 16..20, counted in bonuses 13..17. Each one holds 500
            // troops, so two archer camps give buildingBonus[1] = 1000.
            this.buildingBonus[i] = 500 * this.bonuses[13 + i];
            ++i;
        }
        // The result is the smaller of two limits. The first is courtyards at 20 each, towns at
        // 45, palaces at 100 and villages at 15. The second is 5000 per village, 10000 per town
        // and 50000 per palace, minus the five caps entries. Example: 3 courtyards, 1 village and
        // all caps at zero give min(75, 5000) = 75. The value goes negative once the caps add up
        // to more than the second limit.
        this.idleMax = Math.min(buildCosts2[1] * this.bonuses[1] + buildCosts2[18] * this.bonuses[18] + buildCosts2[19] * this.bonuses[19] + buildCosts2[20] * this.bonuses[20],
                5000 * bonuses[20] + 10000 * bonuses[18] + 50000 * bonuses[19] - caps[0] - caps[1] - caps[2] - caps[3] - caps[4]);
    }

    // Reads the tile map: each character sets one tile code, a newline starts the next 48-tile row.
    private void loadMap(InputStream stream) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        try {
            // Any character not handled below, carriage return included, is ignored and does not
            // move the column. A line longer than 48 characters runs on into the next row's tiles.
            while ((n = stream.read()) != -1) {
                switch (n) {
                    case 48: {
                        this.mapTiles[n3 * 48 + n2] = 0;
                        ++n2;
                        break;
                    }
                    case 49: {
                        this.mapTiles[n3 * 48 + n2] = 1;
                        ++n2;
                        break;
                    }
                    case 50: {
                        this.mapTiles[n3 * 48 + n2] = 2;
                        ++n2;
                        break;
                    }
                    case 51: {
                        this.mapTiles[n3 * 48 + n2] = 24;
                        ++n2;
                        break;
                    }
                    case 52: {
                        this.mapTiles[n3 * 48 + n2] = -25;
                        ++n2;
                        break;
                    }
                    case 53: {
                        this.mapTiles[n3 * 48 + n2] = 25;
                        ++n2;
                        break;
                    }
                    case 54: {
                        this.mapTiles[n3 * 48 + n2] = -23;
                        ++n2;
                        break;
                    }
                    case 55: {
                        this.mapTiles[n3 * 48 + n2] = 23;
                        ++n2;
                        break;
                    }
                    case 56: {
                        this.mapTiles[n3 * 48 + n2] = 5;
                        ++n2;
                        break;
                    }
                    case 57: {
                        // Character '9' writes two tiles, this one and the one directly above it.
                        // It needs a row above, so it must not appear in the first line of the
                        // file.
                        this.mapTiles[n3 * 48 + n2] = 26;
                        this.mapTiles[(n3 - 1) * 48 + n2] = -26;
                        ++n2;
                        break;
                    }
                    case 97: {
                        this.mapTiles[n3 * 48 + n2] = -32;
                        ++n2;
                        break;
                    }
                    case 98: {
                        this.mapTiles[n3 * 48 + n2] = 32;
                        ++n2;
                        break;
                    }
                    case 10: {
                        n2 = 0;
                        ++n3;
                    }
                }
            }
        } catch (IOException ioException) {
        }
        // A read error ends loading without notice. Tiles read before it keep their codes and the
        // rest stay 0.
        this.battleStream = null;
    }

}
