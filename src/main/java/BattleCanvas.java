/*
 * Runs a full-screen game with two modes on one canvas: a 48 by 48 tile city map where buildings
 * are placed, dismantled and managed through nested menus, and a 16 by 16 tile battle between up
 * to five player and five enemy units. startGame must run first; it builds the tables, loads the
 * map or a save and schedules a GameTickTask every 100 ms. keyPressed sends keys either to the
 * map's layered flags, which updateLogic advances and resetStates unwinds, or, while inBattle is
 * set, to handleKey, updateState and fight. paint draws paintMap or paintScene, and the busy flag
 * suspends painting and key handling while state is rebuilt.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas for the city-building map. updateLogic advances its menus, build
 * placement and dismantling from a set of mode flags.
 * Battle screen; the player's and the enemy's five units fight on a tile map whose unit
 * coordinates are in pixels.
 * Because this is a FullCanvas, the soft keys reach keyPressed as -6 and -7.
 * 游戏画面
 */
public class BattleCanvas extends FullCanvas {
    /**
     * Owning midlet. The help screens build midlet.form and midlet.exitCommand and attach the
     * midlet as command listener, but only while midlet.form is still null.
     */
    GameMidlet midlet;
    public static SaveManager gameData;
    public Thread thread;
    /**
     * Cleared by startGame so that the next paint measures the font once and derives fontHeight,
     * charWidth and charsPerLine from it. Until then those keep the placeholder values set in the
     * constructor.
     */
    boolean fontMeasured;
    public boolean stopped = false;
    int screenWidth;  // 屏幕宽度
    int screenHeight; // 屏幕高度
    /**
     * Map cursor in pixels, always moved in 16-pixel steps. cursorX / 16 is the column, and
     * cursorY * 3 equals row * 48 because cursorY is row * 16, so cursorX / 16 + cursorY * 3 is
     * the cell index used throughout.
     */
    int cursorX;
    int cursorY;
    int viewX; // 屏幕位置
    int viewY;
    /**
     * Ones digit of the startGame code. It selects the row of nationNames and strengthLabels and
     * fixes the rival count at nation + 3, which every loop over armies relies on.
     */
    int nation;
    /**
     * Tens digit of the startGame code. A victory raises it, only upward and only for nations 0
     * and 1, before the save is written.
     */
    int stage;
    /**
     * Starts at 1, like charWidth, so layout arithmetic that divides by these works before the
     * first paint measures the real font.
     */
    int fontHeight;
    int charWidth;
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int morale;           // 民心
    /**
     * Tax percentage, kept in 0..100 by the tax panel. Each point added comes out of morale, and
     * applyTurnEffects turns it into gold as population * taxRate * morale / 10000.
     */
    public static int taxRate;
    // 资源
    public static int population;
    public static int idlePeople; // idle workforce count
    public static int idleMax;    // max idle people cap
    /**
     * Gold. It is clamped at zero after battle defeats and monthly penalties; purchases and gifts
     * are bounded by the panels, which cap the chosen amount at the treasury.
     */
    public static int treasury;
    /**
     * counters[0] is the year, shown as year + 1, and counters[1] the month 0..11. The month picks
     * the season overlay, the winter ground and the monthlyChecks case.
     */
    public static int[] counters;
    /**
     * Capacity per troop type, 500 for each barracks of that type. Indexes match troops, so
     * troopCaps[0] is the recruit camp and 1..4 the trained camps.
     */
    public static int[] troopCaps;
    /**
     * Current troop counts per type. troopCaps holds the matching capacities.
     */
    public static int[] troops;
    public static int[] records;
    public static boolean[] flags;
    /* 48 columns per row; codes 3..23 are buildings */
    /**
     * Map cells use 48 cells per row. A building of code c (build cursor + 3) writes -c into every
     * cell it covers and +c into its bottom-right cell, which acts as its anchor.
     * Row-major, 48 tiles per row.
     */
    public static byte[] mapTiles;
    /* number of each building type on the map */
    public static int[] buildingCounts;
    /* workers needed per building type */
    public static int[] buildWorkers;
    /**
     * Battle flag set while a scheme animation plays. handleKey ignores every key while this or
     * showMap is set.
     */
    public boolean attacking;
    /**
     * Battle flag set while a scheme target is aimed with cursorCol and cursorRow. Confirming then
     * casts the scheme in updateState.
     */
    public boolean moving;
    /**
     * Battle flag set by fight to run the attack animation in paintScene. Like attacking, it makes
     * handleKey ignore input.
     */
    public boolean showMap;
    /**
     * Battle flag set while the player picks the direction of a normal attack by changing the
     * current unit's dx and dy.
     */
    public boolean selecting;
    /**
     * Attack animation counter. paintScene alternates frames on its parity, and fight and scheme
     * casting reset it to 0.
     */
    public int actionStep;
    public int selectedIndex;
    public boolean ready;
    /**
     * Battle menu open. While set, dialogType holds its highlighted entry 0..5, which updateState
     * acts on.
     */
    boolean showMenu;
    boolean showUnitPanel;
    boolean showFacingDialog;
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
    /**
     * Six texts used in pairs: each even entry is the warning for a shortfall and the next odd
     * entry the penalty when it persists. monthlyChecks and showMessage index them by slot.
     */
    String[] warnings = {"粮食不足以支持军队开销，请尽快处理！",
            "军粮不足，发生军队暴动！",
            "民心值过低，请尽快提高民心值以防暴动！",
            "平民对您的统治十分不满，发生动乱！",
            "粮食不够闲人食用，请尽快解决！",
            "大量闲人没有饭吃，四处哄抢，发生恐慌！"};
    /**
     * Per warning slot, how many full lines are still to be shown. updateLogic steps a value down
     * one line per dismiss unless it is a multiple of 10, and 10 on an odd slot marks that its
     * warning finished and the penalty check is armed.
     */
    int[] warningLines;
    int redClickCount;
    int[] tileColors = {11200, 8032, 9632, 11232};
    /**
     * Build mode overlay state: 100 while a placement blockReason is shown through
     * paintEventMessage, 0 otherwise. updateLogic only places a building while it is 0 and no
     * message is up.
     */
    int buildProgress;
    /**
     * Indexed by tile code, so entries 0..32 cover empty land, river, the buildings 3..23, trees,
     * mines, walls and the gate. Build panels index it with cursor + 3.
     */
    String[] buildingNames;
    String[] buildingDescriptions;
    /**
     * Indexed by counters[1].
     */
    String[] monthNames;
    /**
     * Nine goods, indexed like goods, buyPrices and sellPrices. Entries 5..8 are the equipment
     * that turns recruits into troop types 1..4.
     */
    String[] goodsNames;
    /**
     * One row of submenu labels for each command bar entry 0..2. Entry 3 builds its list from
     * nationNames at paint time instead.
     */
    String[][] menuItems;
    /**
     * Rival names per nation, nation + 3 names in row nation, indexed the same way as armies.
     */
    String[][] nationNames = {{"赵国", "魏国", "韩国"},
            {"齐国", "楚国", "燕国", "秦国"},
            {"高丽", "倭国", "大理", "西夏", "辽国"}};
    /**
     * Footprint edge in pixels per tile code; dividing by 16 gives tiles per side, so 48 is a 3 by
     * 3 building and 64 a 4 by 4 settlement.
     */
    int[] buildingSizes;
    /**
     * Pixel position of each tile code's picture in its sheet, paired with spriteRows. Drawing
     * shifts the sheet left and up by these inside a clip so only that picture shows.
     */
    int[] spriteColumns;
    int[] spriteRows;
    /**
     * Packed as width * 100 + height, indexed by tile code - 8, with entry 8 shared by codes
     * 17..20. For example 3216 is a clip 32 wide and 16 tall.
     */
    int[] clipSizes;
    /**
     * Packed the same way as x * 100 + y, the top-left of the building part inside its footprint;
     * 1215 means 12 pixels right and 15 down.
     */
    int[] clipOffsets;
    /**
     * Gold per unit by goods index. Every sale price is lower than the matching buy price, so
     * buying and selling back always loses gold.
     */
    int[] buyPrices;
    int[] sellPrices;
    /**
     * Stock per goodsNames entry. goods[0] feeds people and troops and costs 10 for every soldier
     * sent into battle.
     */
    int[] goods;
    /**
     * Gold per build list cursor 0..19, which is the tile code minus 3.
     */
    int[] buildCosts;
    int[] amounts;     // amounts entered in the current panel
    /**
     * Forces committed to the current battle: army[0..4] per troop type and army[5] the gold taken
     * along, which schemes spend from and finishBattle pays back.
     */
    int[] army;
    /**
     * Set while state is being rebuilt; keyPressed and paint do nothing while it is true.
     */
    boolean busy;
    /**
     * Set when a rival falls and no other army is active. The dismiss that follows saves the game
     * and moves to the victory splash.
     */
    boolean victoryPending;
    boolean showCredits;
    boolean longPressed;
    /**
     * A building is being placed. The cursor then marks the footprint's top-left, and the movement
     * keys keep the whole footprint inside the map.
     */
    boolean buildMode;
    /**
     * Outermost menu layer: the side bar whose four entries are chosen by dialogType.
     */
    boolean commandBarOpen;
    /**
     * Second layer: the submenu list, with its choice in selectedItem.
     */
    boolean menuListOpen;
    /**
     * Fourth layer: the amount editor of a panel, or its yes/no confirmation for domestic and
     * military items.
     */
    boolean inSubPanel;
    /**
     * The same field also holds the highlighted entry of the map pause dialog and of the battle
     * menu.
     */
    int dialogType;    //对话框选择
    /**
     * Third layer: the panel for the chosen submenu entry, with cursor as its list position.
     */
    boolean panelOpen;
    /**
     * Submenu entry. In diplomacy the confirm switch reads 0 as gift, 1 alliance, 2 war, 3 buy and
     * 4 sell.
     */
    int selectedItem;
    /**
     * Fifth layer: yes/no confirmation before a diplomacy action runs.
     */
    boolean confirmOpen;
    /**
     * Position in the open panel: a building 0..19 in the build list, a rival index, a goods
     * index, or a troop row.
     */
    int cursor;
    /**
     * Also arms the two-step yes/no of the tile info dismantle and of the battle menu exit.
     */
    boolean confirmExit;    //退出确认
    int actionTarget;
    /**
     * Whether the current or last battle was started by the player. finishBattle, startBattle and
     * the defeat text branch on it.
     */
    public boolean playerAttacks;
    /**
     * Tile info focus: true for the dismantle button, false for exit.
     */
    boolean dismantleSelected;
    /**
     * Set when the tile under the cursor holds code 3..20, positive or negative.
     */
    boolean canDismantle;
    boolean eventPending;
    boolean warPending;
    boolean showWarning;
    boolean showEvent;
    boolean showResult;
    boolean infoMode;
    /**
     * Event overlay code: 0..9 threat from rival n, 10s arrival, 20s win, 30s rival destroyed, 40s
     * defeat, 50..54 conquest, 55 unrest, 70s alliance made, 80s alliance refused; -1 means none.
     */
    int actionCode;
    /**
     * Pixel scroll of the intel page, stepped back 16 pixels by UP and forward one text line by
     * DOWN.
     */
    int currentPage;
    /**
     * Pixel position where the settlement's 4 by 4 block begins, column 22 and row 19. startGame
     * also puts the cursor there.
     */
    int[] mapSize;
    /**
     * startGame seeds frameCount, tickCount and the other counters with no later use shown here.
     */
    int frameCount;
    int tickCount;
    /**
     * War panel row 0..5, where row 5 is the gold row; it starts at -1 and resetStates sets it to
     * 0.
     */
    int armyIndex;
    int eventTimer;
    int animFrame;
    String statusText;
    String message;    //消息事件
    String tipText;
    /**
     * Settlement picture, loaded from base<n>.png where n grows with the settlement's level.
     */
    Image baseImage;
    Image tileImage;
    /**
     * Sheet of UI pieces: the cursor frame, dialog edges and corners as 8 by 8 cells, status icons
     * and the attack marks.
     */
    Image frameImage;
    Image buildingImage;
    Image battleImage;
    Image addImage;
    Image reduceImage;
    /**
     * Ground tile used instead of tileImage's ground in months 0, 1 and 11.
     */
    Image winterGroundImage;
    /**
     * One overlay per season index (counters[1] + 1) / 3; paintMap wraps index 4 to 0 for the
     * plain overlay.
     */
    Image[] seasonImages;
    /**
     * Rank names per nation. A rank counts how many rivals stand above, so row nation needs nation
     * + 4 entries, which each row has.
     */
    String[][] strengthLabels = {{"强", "较强", "较弱", "弱"},
            {"强", "较强", "中等", "较弱", "弱"},
            {"极强", "强", "较强", "较弱", "弱", "极弱"}};
    /**
     * Scheduled in startGame every 100 ms together with timer; releaseResources cancels both
     * before the canvas is left.
     */
    GameTickTask gameTask;
    Timer timer;
    /**
     * Battle units indexed by troop type, with enemyUnits laid out the same way. A unit takes part
     * only while its alive flag is set.
     */
    Unit[] playerUnits;
    Unit[] enemyUnits;
    /**
     * One rival per nationNames entry, nation + 3 in all, created with values from the seeded
     * random.
     */
    Army[] armies;
    InputStream battleStream;
    /**
     * Fixed seed, so every new game rolls the same random sequence.
     */
    Random random;
    /**
     * Season particle positions set by setSeason: eight in map pixels for season 1, four in screen
     * pixels for season 3, and otherwise only spriteY[0] as the overlay's vertical offset.
     */
    public int[] spriteX;
    public int[] spriteY;

    /**
     * When set, season 1 particles are drawn from the second 10-pixel frame of their sheet.
     */
    public boolean mirrored = false;
    /**
     * Map pause dialog: continue, save, help and return to the main menu, chosen by dialogType.
     */
    boolean dialogOpen;
    /**
     * Set when the realm falls; the next dismiss opens the ending splash.
     */
    boolean endingPending;
    /**
     * Focus of yes/no pairs. In the battle facing dialog, true selects its second entry and facing
     * 1.
     */
    boolean yesSelected;
    /**
     * Picks battle or map handling in keyPressed, keyRepeated and paint.
     */
    boolean inBattle;
    /**
     * An overlay waits to be dismissed by confirm. Most direction keys do nothing while it is set.
     */
    boolean hasMessage;
    /**
     * Cached result of placementBlocked(), refreshed after each cursor move in build mode and
     * after each placement; it also picks the outline colour.
     */
    boolean placementBlocked;
    /**
     * Info box for the tile under the cursor, with an optional dismantle button.
     */
    boolean tileInfoOpen;
    /**
     * Player ranks from computeRanking, each the count of rivals at or above the player.
     */
    int armyLevel;
    int cityLevel;
    int[] costs2 = {10, 7, 3};
    /**
     * One line of a warning text currently shown by showMessage.
     */
    String statusLine;
    String blockReason;
    /**
     * Battle terrain, 16 by 16 row-major. readLevelData stores '5' as -4, so readers take Math.abs
     * before indexing per-terrain tables.
     */
    public static int[] terrainTypes;
    /**
     * Per battle cell; false under a unit. Each move tests the target cell and swaps the flags of
     * old and new cells.
     */
    public static boolean[] passable;
    /**
     * Scheme target offset in cells from the current unit, with cursorRow; its Manhattan length
     * always stays below 4.
     */
    int cursorCol;
    int cursorRow;
    /**
     * Battle view offset in pixels, clamped to 0..256 - screen size whenever it follows a moving
     * unit.
     */
    int scrollX;
    int scrollY;
    /**
     * Action point cost of one step, indexed [unit type][terrain].
     */
    int[][] moveCosts = {{40, 40, 70, 70, 70},
        {50, 50, 40, 80, 80},
        {40, 40, 60, 60, 40},
        {25, 25, 80, 80, 50},
        {40, 40, 60, 25, 60}};
    /**
     * Player unit that takes the keys; key 7 cycles it to the next alive unit.
     */
    int currentUnit;
    Image[] sprites;
    public static int[] statTable;
    public int index;

    // 兵种在各地形的战斗系数
    int[][] terrainFactors = new int[][] {
            { 10, 10, 10, 10, 10 },
            { 20, 20, 30, 15, 15 },
            { 20, 20, 15, 15, 30 },
            { 30, 30, 20, 15, 15 },
            { 20, 20, 15, 30, 15 },
    };

    // 计谋在各地形的威力系数
    int[] attackFactorA = { 10, 10, 15, 2, 5 };
    /**
     * Water scheme factor per terrain, used by type 4 casts.
     */
    int[] attackFactorB = { 8, 8, 8, 20, 6 };
    /**
     * Rockfall factor per terrain, used by type 2 casts.
     */
    int[] attackFactorC = { 10, 10, 6, 20, 4 };

    /**
     * Shared by both sides' attacks. Index 0 is used when the attacker's dx and facing have the
     * same sign, 1 when their product is zero, 2 when the signs differ.
     */
    int[] attackFacingBonus = { 10, 7, 3 };
    /**
     * Picked by the sign of the attacker's dx times the defender's facing, the reverse of
     * attackFacingBonus: index 2 when the signs match, 0 when they differ.
     */
    int[] defenseFacingBonus = { 10, 7, 3 };
    int turn;

    /**
     * Battle cell edge in pixels.
     */
    private final int TILE_SIZE = 16;
    int panelIndex;
    /**
     * Characters per status line, (screen width - 16) / charWidth, set at the first paint. Warning
     * paging divides by it, so monthlyChecks must not run before a paint.
     */
    int charsPerLine;
    boolean pending;
    /**
     * Rival fought in the current battle, set by startBattle and read by finishBattle.
     */
    int enemyArmyIndex;
    int count;
    InputStream inputStreamChoose;
    /**
     * paintScene animates the player's current unit when this is -1, and enemy unit
     * activeEnemyIndex otherwise.
     */
    int activeEnemyIndex;
    /**
     * Scheme effect sheet positions packed as y * 100 + x and indexed by caster type - 1; 11200
     * means 112 down and 0 across.
     */
    int[] effectOffsets = {11200, 8032, 9632, 11232};

    /**
     * Takes the screen size and the midlet only; the game state is built later by startGame.
     */
    public BattleCanvas(GameMidlet midlet) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.redClickCount = 1;
        this.fontHeight = 1;
        this.charWidth = 1;
        this.midlet = midlet;
    }

    /**
     * Splits code into nation (ones digit) and stage (tens digit), so 21 gives nation 1 and stage
     * 2. It rebuilds every table, then either reads /Screen.txt with starting values or loads a
     * save, and finally counts buildings, picks the base image, centres the view, ranks the
     * realms, seeds the season and starts the tick. busy stays set throughout so no key or paint
     * sees half-built state.
     */
    public void startGame(boolean newGame, int code) {
        this.busy = true;
        this.fontMeasured = false;
        this.message = null;
        this.nation = code % 10;
        this.stage = code / 10;
        // 352 and 304 put the settlement block at column 22, row 19.
        this.mapSize = new int[]{352, 4 * 76};
        this.cursorX = this.mapSize[0];
        this.cursorY = this.mapSize[1];
        this.counters = new int[3];
        this.buildingCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
        this.warningLines = new int[]{0, 0, 0, 0, 0, 0,};
        // 49 rows of 48 cells. updateCounts and the defeat teardown scan only the first 48 rows.
        this.mapTiles = new byte[16 * 49 * 3];
        this.attacking = false;
        this.moving = false;
        this.showMap = false;
        this.selecting = false;
        this.showMenu = false;
        this.showUnitPanel = false;
        this.showFacingDialog = false;
        this.armyIndex = -1;
        this.selectedIndex = 0;
        this.actionStep = 0;
        this.buildProgress = 0;
        this.currentPage = 0;
        this.buildingDescriptions = new String[]{"可用来建筑", "可用来建筑", "城市的水源", "生产粮食，耗费劳动力2人，每年产量为80", "闲人住宅，可容纳闲人20个", "城市通商的基本需求", "建成后才可买卖商品，耗费劳动力10人，每年提交一定税收", "集市的升级建筑，可交易更多货物，耗费劳动力20人", "在树林旁建造，生产木材，耗费劳动力5人，每月产木20", "在矿山旁建造，生产铁块，耗费劳动力5人，每月产铁20", "生产草料，耗费劳动力5人，每月产草20", "生产布料，耗费劳动力5人，每月产布20", "伐木场之升级，劳动力15，每季产弓20，消耗木材80", "冶炼厂之升级，劳动力15，每季产铠甲20，消耗铁块80", "畜牧场之升级，劳动力15，每季产马20，消耗草料80", "织布厂之升级，劳动力15，每季产水靠20，消耗布料80", "新兵驻扎营地，可容纳500新兵", "新兵配备弓箭后变为弓兵，可容纳500弓兵", "新兵配备铠甲后变为步兵，可容纳500步兵", "新兵配备马匹后变为骑兵，可容纳500骑兵", "新兵配备水靠后变为水兵，可容纳500水兵", "村落的升级建筑，工作人数45，可容纳更多人口，增加人口增长率和税收", "王朝的象征，工作人数100，人口容纳量及增长率和税收量都将提高", "城镇的政治中心，工作人数15，人口增长率和税收量较低", "可以提供木材", "可以提供铁矿石", "保护城市不受外敌骚扰", " ", " ", " ", " ", " ", "保护城市不受外敌骚扰",};
        this.buildingNames = new String[]{"空地", "空地", "河流", "田地", "院落", "道路", "集市", "贸易市场", "伐木场", "冶炼厂", "畜牧场", "织布场", "制弓所", "防具所", "马场", "制衣厂", "兵营", "弓兵营", "步兵营", "骑兵营", "水兵营", "城镇", "皇宫", "村落", "树木", "矿山", "城墙", "城墙", "城墙", "城墙", "城墙", "城墙", "城门",};
        this.menuItems = new String[][]{{"建设", "税率", "散粮"}, {"征兵", "解散", "升级"}, {"馈赠", "同盟", "战争", "购买", "贩卖"}};
        this.goodsNames = new String[]{"粮食", "木材", "铁块", "草料", "布匹", "弓箭", "铠甲", "马匹", "水靠",};
        this.monthNames = new String[]{"一月    冬", "二月    冬", "三月    春", "四月    春", "五月    春", "六月    夏", "七月    夏", "八月    夏", "九月    秋", "十月    秋", "十一月  秋", "十二月  冬",};
        this.buildWorkers = new int[]{2, 20, 0, 10, 20, 5, 5, 5, 5, 15, 15, 15, 15, 500, 500, 500, 500, 500, 45, 100, 15};
        this.buildCosts = new int[]{10, 120, 5, 200, 500, 100, 200, 250, 150, 400, 800, 1000, 600, 200, 300, 300, 300, 300, 800, 2000,};
        this.buildingSizes = new int[]{16, 16, 16, 16, 16, 16, 32, 32, 48, 48, 48, 48, 48, 48, 48, 48, 32, 32, 32, 32, 32, 64, 64, 64, 16, 32, 16, 16, 16, 16, 16, 16, 32,};
        this.spriteColumns = new int[]{0, 16, 32, 112, 32, 32, 48, 48, 104, 80, 80, 104, 104, 80, 80, 0, 48, 112, 120, 104, 104, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 16,};
        this.spriteRows = new int[]{0, 0, 32, 80, 48, 16, 0, 32, 0, 0, 72, 48, 24, 24, 48, 48, 64, 64, 64, 80, 64, 0, 0, 0, 0, 16, 64, 64, 64, 64, 64, 64, 64,};
        this.clipSizes = new int[]{2424, 2424, 2424, 2416, 2424, 2424, 2424, 3216, 816};
        this.clipOffsets = new int[]{1010, 1215, 1212, 1014, 1220, 1010, 1216, 819, 208};
        this.buyPrices = new int[]{5, 30, 40, 50, 35, 50, 60, 70, 55};
        this.sellPrices = new int[]{3, 10, 15, 20, 12, 20, 25, 30, 22};
        this.victoryPending = false;
        this.showCredits = false;
        this.longPressed = false;
        this.buildMode = false;
        this.commandBarOpen = false;
        this.menuListOpen = false;
        this.infoMode = false;
        this.inSubPanel = false;
        this.dialogType = 0;
        this.panelOpen = false;
        this.selectedItem = 0;
        this.confirmOpen = false;
        this.cursor = 0;
        this.confirmExit = false;
        this.actionTarget = 0;
        this.playerAttacks = false;
        this.dismantleSelected = false;
        this.canDismantle = false;
        this.showWarning = false;
        this.showEvent = false;
        this.showResult = false;
        this.eventPending = false;
        this.warPending = false;
        this.random = new Random(10000);
        this.actionCode = -1;
        this.amounts = new int[]{0, 0, 0, 0, 0, 0,};
        this.army = new int[]{0, 0, 0, 0, 0, 0,};
        this.idleMax = 0;
        this.troopCaps = new int[]{0, 0, 0, 0, 0,};
        this.troops = new int[5];
        // armies needs exactly nation + 3 entries to line up with nationNames[nation]; their
        // random values come from the fixed seed, so they repeat between new games.
        this.armies = new Army[this.nation + 3];
        int i = 0;
        while (i < this.nation + 3) {
            this.armies[i] = new Army(this.nationNames[this.nation][i], 1000 + this.nextRandom(500), 1000 + this.nextRandom(500), 30 + i * 10, this.nation);
            ++i;
        }
        this.playerUnits = new Unit[5];
        this.enemyUnits = new Unit[5];
        i = 0;
        while (i < 5) {
            this.playerUnits[i] = new Unit(this, 0, i, false, this.nextRandom(2));
            this.enemyUnits[i] = new Unit(this, 0, 5 + i, false, this.nextRandom(2));
            ++i;
        }
        if (newGame) {
            // loadMap reads this stream to the end and closes it.
            this.battleStream = this.getClass().getResourceAsStream("/Screen.txt");
            this.loadMap(this.battleStream);
            i = 0;
            while (i < 3) {
                this.counters[i] = 0;
                ++i;
            }
            i = 0;
            while (i < 5) {
                this.troops[i] = 0;
                ++i;
            }
            this.morale = 100;
            this.population = 20;
            this.idlePeople = 5;
            this.taxRate = 0;
            this.treasury = 10000;
            // A new game stocks only food; every other good starts at zero.
            this.goods = new int[9];
            this.goods[0] = 350;
        } else {
            this.goods = new int[9];
            SaveManager sm = new SaveManager();
            sm.load();
            sm = null;
        }
        // Must run before the base image is picked, since that index reads buildingCounts[18] and
        // [19], and before idleMax is needed by any menu.
        this.updateCounts();
        this.loadBaseImage(this.buildingCounts[18] + (2 * this.buildingCounts[19]));
        // center the view on the cursor, clamped at the map's top-left corner
        this.viewX = this.cursorX - 16*(screenWidth/32) < 0 ? 0 : this.cursorX - 16*(screenWidth/32);
        this.viewY = this.cursorY - 16*(screenHeight/32) < 0 ? 0 : this.cursorY - 16*(screenHeight/32);
        this.computeRanking();

        this.spriteX = new int[]{0, 0, 0, 0, 0, 0, 0, 0,};
        this.spriteY = new int[]{0, 0, 0, 0, 0, 0, 0, 0,};
        // Season is (month + 1) / 3: months 2..4 give 1, 5..7 give 2, 8..10 give 3 and month 11
        // gives 4.
        this.setSeason((this.counters[1] + 1) / 3);
        this.timer = new Timer();
        this.gameTask = new GameTickTask(this);
        // From here on the task ticks every 100 ms until releaseResources cancels it.
        this.timer.schedule(this.gameTask, 0, 100);
        this.busy = false;
        this.repaint();
    }

    /**
     * Stops the tick task and timer and drops image references. It must run before the canvas is
     * left, or the timer would keep ticking a hidden canvas.
     */
    private void releaseResources() {
        this.gameTask.cancel();
        this.timer.cancel();
        this.gameTask = null;
        this.tileImage = null;
        this.frameImage = null;
        this.buildingImage = null;
        this.addImage = null;
        this.reduceImage = null;
        this.battleImage = null;
        this.baseImage = null;
        this.winterGroundImage = null;
        this.seasonImages = null;
    }

    // Counts the buildings on the map and derives barracks capacity and the idle population limit.
    void updateCounts() {
        int i = 0;
        while (i < this.buildingCounts.length) {
            this.buildingCounts[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 48*48) {
            // Only codes 3..23 are counted, each into buildingCounts[code - 3]. Empty land, river, trees,
            // mines, walls, gates and every negative code are skipped. Only the first 48 rows are
            // scanned, though the array holds 49.
            if (this.mapTiles[i] > 2 && this.mapTiles[i] < 24) {
                int n = this.mapTiles[i] - 3;
                this.buildingCounts[n] = this.buildingCounts[n] + 1;
            }
            ++i;
        }
        i = 0;
        while (i < 5) {
            // Barracks are tile codes 16..20, counted in buildingCounts 13..17. Each one holds 500
            // troops, so two archer camps give troopCaps[1] = 1000.
            this.troopCaps[i] = 500 * this.buildingCounts[13 + i];
            ++i;
        }
        // The result is the smaller of two limits. The first is courtyards at 20 each, towns at
        // 45, palaces at 100 and villages at 15. The second is 5000 per village, 10000 per town
        // and 50000 per palace, minus the five troops entries. Example: 3 courtyards, 1 village and
        // all troops at zero give min(75, 5000) = 75. The value goes negative once the troops add up
        // to more than the second limit.
        this.idleMax = Math.min(buildWorkers[1] * this.buildingCounts[1] + buildWorkers[18] * this.buildingCounts[18] + buildWorkers[19] * this.buildingCounts[19] + buildWorkers[20] * this.buildingCounts[20],
                5000 * buildingCounts[20] + 10000 * buildingCounts[18] + 50000 * buildingCounts[19] - troops[0] - troops[1] - troops[2] - troops[3] - troops[4]);
    }

    // Reads the tile map: each character sets one tile code, a newline starts the next 48-tile row.
    private void loadMap(InputStream stream) {
        // n is the byte read, n2 the column and n3 the row.
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        try {
            while ((n = stream.read()) != -1) {
                switch (n) {
                    // Cases are character codes: '0'..'9' are 48..57 and 'a', 'b' are 97, 98. '0',
                    // '1' and '2' map to tile codes 0..2 unchanged.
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
                    // Negative codes mark cells covered by a larger picture whose positive code
                    // sits at its anchor.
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
                    // A '9' writes a two-cell wall: its anchor here and a covered cell one row up.
                    case 57: {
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
                    // A newline resets the column. No default case exists, so a carriage return or
                    // any other byte is skipped and files with CRLF endings still load.
                    case 10: {
                        n2 = 0;
                        ++n3;
                    }
                }
            }
        } catch (IOException ioException) {
        }
        // Closed even after a read error, which is swallowed, so a short map leaves later cells as
        // they were.
        try {
            stream.close();
        } catch (IOException ioException) {
        }
        this.battleStream = null;
    }

    // Reads rows of 16 digit characters into terrainTypes; a '5' is stored as -4
    private void readLevelData(InputStream stream) {
        int column = 0;
        int row = 0;
        try {
            int read;
            while ((read = stream.read()) != -1) {
                switch (read) {
                    case '\n':
                        column = 0;
                        row++;
                        break;
                    case '5':
                        terrainTypes[row * 16 + column] = -4;
                        column++;
                        break;
                    // Digits '0'..'4' store terrain 0..4; '5' is stored as -4, which later reads
                    // as terrain 4 through Math.abs.
                    default:
                        terrainTypes[row * 16 + column] = read - '0';
                        column++;
                        break;
                }
            }
        } catch (IOException ignored) {
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }

        battleStream = null;
    }

    /**
     * Zeroes a square of size + 1 cells per side with its top-left at column x, row y, so callers
     * pass the tile count minus 1. There is no bounds check, so the square must lie inside
     * mapTiles.
     */
    private void clearBlock(int x, int y, int size) {
        for (int dy = 0; dy < size + 1; dy++) {
            for (int dx = 0; dx < size + 1; dx++) {
                mapTiles[(y + dy) * 48 + x + dx] = 0;
            }
        }
    }

    /**
     * Loads the map sheets. An IOException is swallowed, so a missing resource stops loading at
     * that point and leaves the rest null.
     */
    public void loadImages() {
        try {
            tileImage = null;
            frameImage = null;
            buildingImage = null;
            addImage = null;
            reduceImage = null;
            winterGroundImage = null;
            seasonImages = null;
            seasonImages = new Image[4];

            for (int i = 0; i < 4; i++) {
                seasonImages[i] = Image.createImage("/w" + String.valueOf(i) + ".png");
            }

            tileImage = Image.createImage("/bg.png");
            frameImage = Image.createImage("/frame.png");
            buildingImage = Image.createImage("/building.png");
            addImage = Image.createImage("/add.png");
            reduceImage = Image.createImage("/re.png");
            winterGroundImage = Image.createImage("/sf.png");
        } catch (IOException ignored) {
        }

    }

    /**
     * Replaces the settlement picture with /base<index>.png, dropping the old reference first so
     * its memory can be reclaimed before the new one loads.
     */
    private void loadBaseImage(int index) {
        try {
            baseImage = null;
            baseImage = Image.createImage("/base" + String.valueOf(index) + ".png");
        } catch (IOException ignored) {
        }

    }

    /**
     * Swaps between map and battle sheets, dropping the other mode's pictures. battle=true loads
     * only battle.png; battle=false reloads the season, building and base pictures.
     */
    private void loadSceneImages(boolean battle) {
        try {
            seasonImages = null;
            buildingImage = null;
            baseImage = null;
            battleImage = null;
            if (!battle) {
                seasonImages = new Image[4];

                for (int i = 0; i < 4; i++) {
                    seasonImages[i] = Image.createImage("/w" + String.valueOf(i) + ".png");
                }

                buildingImage = Image.createImage("/building.png");
                // buildingCounts[19] counts double. For example, 1 and 1 select base3.png.
                int baseIndex = buildingCounts[18] + buildingCounts[19] * 2;
                baseImage = Image.createImage("/base" + String.valueOf(baseIndex) + ".png");
            } else {
                battleImage = Image.createImage("/battle.png");
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Seeds particle positions for the season index. Season 1 puts eight particles at x 768, the
     * map's right edge, each at i * 100 plus up to 67 down; season 3 spreads four across two
     * screen halves at y -10, just above the screen.
     */
    public void setSeason(int season) {
        // busy keeps paint away while the position arrays are half updated.
        busy = true;
        int i;
        if (season == 1) {
            for (i = 0; i < 8; i++) {
                spriteX[i] = 768;
                spriteY[i] = nextRandom(68) + i * 100;
            }
        } else if (season == 3) {
            for (i = 0; i < 4; i++) {
                // i / 2 * screenWidth / 2 is 0 for particles 0 and 1 and half the width for 2 and
                // 3.
                spriteX[i] = nextRandom(screenWidth / 2) + i / 2 * screenWidth / 2;
                spriteY[i] = -10;
            }
        } else {
            // Seasons other than 1 and 3 reset only the first sprite entry.
            spriteY[0] = 0;
        }

        busy = false;
    }

    /**
     * Routes a key. Outside battle, or while a victory or ending is pending, each direction acts
     * on the innermost open map layer; in battle the keys go to handleKey as keypad digits.
     * Nothing happens while busy.
     */
    public void keyPressed(int keyCode) {
        int key = getGameAction(keyCode);
        if (!busy) {
            // Any key clears the message of an open military panel.
            if (!inBattle && panelOpen && !inSubPanel && dialogType == 1 && message != null) {
                message = null;
            }

            // MIDP game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE.
            switch (key) {
                case 1: // UP direction key
                    // A pending victory or ending story blocks direction keys completely. With
                    // inBattle set and nothing pending, they go to handleKey instead.
                    if (victoryPending || endingPending || !inBattle) {
                        // Up and down are also dead while tile info is open, whereas left and
                        // right still move its button focus.
                        if (hasMessage || victoryPending || endingPending || tileInfoOpen) {
                            break;
                        }

                        // In the pause dialog, UP moves through its four entries and wraps from 0
                        // to 3.
                        if (dialogOpen && !confirmExit) {
                            dialogType--;
                            if (dialogType < 0) {
                                dialogType = 3;
                            }
                        } else if (!commandBarOpen) {
                            // The cursor moves a whole cell, and the view follows when the cursor
                            // comes within 32 pixels, two cells, of the top edge.
                            cursorY -= 16;
                            if (cursorY < 0) {
                                cursorY = 0;
                            }

                            if (cursorY - viewY < 32) {
                                viewY = cursorY - 32 < 0 ? 0 : cursorY - 32;
                            }

                            if (buildMode) {
                                if (blockReason != null) {
                                    blockReason = null;
                                }

                                // Any cursor move in build mode drops blockReason and works out
                                // placementBlocked again for the new spot.
                                placementBlocked = placementBlocked();
                            }
                        } else if (confirmOpen || !inSubPanel || dialogType != 2 || selectedItem != 2) {
                            // This branch covers every menu state except the war sub panel, where
                            // UP and DOWN move armyIndex instead.
                            if (panelOpen && !inSubPanel) {
                                // Military panels wrap the cursor to 5 - selectedItem, so
                                // disbanding (1) has rows 0..4 and equipping (2) rows 0..3.
                                if (dialogType == 1 && selectedItem != 0) {
                                    --cursor;
                                    if (cursor < 0) {
                                        cursor = 5 - selectedItem;
                                    }
                                } else if (dialogType == 2) {
                                    --cursor;
                                    if (cursor < 0) {
                                        // Diplomacy wraps the rival list to nation + 2, and the
                                        // goods list to 8 once a trade market exists or to 4
                                        // before.
                                        cursor = selectedItem < 3 ? nation + 2 : (buildingCounts[4] != 0 ? 8 : 4);
                                    }

                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 0 && selectedItem == 0) {
                                    // The build list wraps over its 20 buildings, 0..19.
                                    cursor = (cursor - 1) < 0 ? 19 : (cursor - 1);
                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 3) {
                                    // The intel page scrolls back 16 pixels per press and stops at
                                    // 0.
                                    currentPage -= 16;
                                    if (currentPage < 0) {
                                        currentPage = 0;
                                    }
                                }
                            } else if (menuListOpen && !panelOpen) {
                                if (message != null && !buildMode) {
                                    message = null;
                                }

                                selectedItem--;
                                if (selectedItem < 0) {
                                    // The submenu wraps to its last entry: 2 for the first two
                                    // bars, 4 for diplomacy, nation + 3 for intel, which lists
                                    // home plus one entry per rival.
                                    selectedItem = dialogType < 2 ? 2 : (dialogType == 2 ? 4 : nation + 3);
                                }
                            } else if (commandBarOpen && !menuListOpen) {
                                dialogType--;
                                if (dialogType < 0) {
                                    dialogType = 3;
                                }
                            }
                        } else {
                            // armyIndex cycles 0..5. Index 5 moves amounts[5] in steps of 1000
                            // within the treasury, and the others move within troops.
                            armyIndex--;
                            if (armyIndex < 0) {
                                armyIndex = 5;
                            }

                            if (message != null) {
                                message = null;
                            }
                        }
                    } else {
                        // The handleKey arguments follow the phone keypad digits: 2 up, 4 left, 6
                        // right, 8 down and 5 centre. Keys 55 and 57 are '7' and '9'.
                        this.handleKey(2);
                    }
                    break;
                case 2: // LEFT direction key
                    if (victoryPending || endingPending || !inBattle) {
                        if (hasMessage || victoryPending || endingPending) {
                            break;
                        }

                        // In the exit confirmation, LEFT and RIGHT flip between yes and no.
                        if (dialogOpen && confirmExit) {
                            yesSelected = !yesSelected;
                        } else if (tileInfoOpen) {
                            if (confirmExit) {
                                yesSelected = !yesSelected;
                            } else if (canDismantle) {
                                dismantleSelected = !dismantleSelected;
                            }
                        } else if (!commandBarOpen) {
                            // The view follows when the cursor gets within 32 pixels of the left
                            // edge, stopping at 0.
                            cursorX -= 16;
                            if (cursorX < 0) {
                                cursorX = 0;
                            }

                            if (cursorX - viewX < 32) {
                                viewX = cursorX - 32 < 0 ? 0 : (cursorX - 32);
                            }

                            if (buildMode) {
                                if (blockReason != null) {
                                    blockReason = null;
                                }

                                placementBlocked = placementBlocked();
                            }
                        } else if (confirmOpen) {
                            yesSelected = !yesSelected;
                        } else {
                            if (inSubPanel) {
                                if (dialogType == 2) {
                                    if (selectedItem < 2) {
                                        // These returns leave before the toggle below, so in the
                                        // sub panel yesSelected flips only when dialogType is not 2.
                                        amounts[0] = amounts[0] - 1000 < 0 ? 0 : (amounts[0] - 1000);
                                        return;
                                    }

                                    if (selectedItem == 3) {
                                        // Buying steps down by the same amount RIGHT steps up, a
                                        // tenth of what the treasury can buy plus one, floored at
                                        // 0.
                                        int qty = treasury / (buyPrices[cursor] * 10) + 1;
                                        amounts[0] = amounts[0] - qty < 0 ? 0 : amounts[0] - qty;
                                        return;
                                    }

                                    if (selectedItem == 4) {
                                        // Steps of x / 10 + 1 are never zero, even when x is below
                                        // 10. For example, goods 250 gives steps of 26.
                                        int qty = goods[cursor] / 10 + 1;
                                        amounts[0] = amounts[0] - qty < 0 ? 0 : amounts[0] - qty;
                                    } else if (selectedItem == 2) {
                                        if (message != null) {
                                            message = null;
                                        }
                                        // Troop rows 0..4 step by a tenth of that troop count plus
                                        // one; row 5 steps the gold by 1000.
                                        if (armyIndex < 5) {
                                            amounts[armyIndex] = amounts[armyIndex] - troops[armyIndex] / 10 - 1 < 0 ? 0 : amounts[armyIndex] - troops[armyIndex] / 10 - 1;
                                        } else if (armyIndex == 5) {
                                            amounts[5] = amounts[5] - 1000 < 0 ? 0 : amounts[5] - 1000;
                                        }
                                    }
                                    return;
                                }
                                yesSelected = !yesSelected;
                            } else if (!panelOpen) {
                                // No panel open
                            } else if (dialogType == 0) {
                                if (selectedItem == 0) {
                                    cursor = (cursor - 1) < 0 ? 19 : (cursor - 1);
                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (selectedItem == 1) {
                                    // Counting down from inside the range, the floor works out to
                                    // the larger of -taxRate and -10.
                                    amounts[0] = amounts[0] - 1 < -1 * taxRate ? -1 * taxRate : (amounts[0] - 1 < -10 ? -10 : amounts[0] - 1);
                                } else if (selectedItem == 2) {
                                    // Food handouts step down by population * 10, the same step
                                    // RIGHT uses, floored at 0.
                                    amounts[0] = amounts[0] - population * 10 < 0 ? 0 : (amounts[0] - population * 10);
                                }
                            } else if (dialogType == 1) {
                                if (selectedItem == 0) {
                                    // Recruiting steps down by a tenth of idle people plus one,
                                    // floored at 0.
                                    amounts[0] = amounts[0] - idlePeople / 10 - 1 < 0 ? 0 : (amounts[0] - idlePeople / 10 - 1);
                                } else if (selectedItem == 1) {
                                    if (cursor == 2) {
                                        if (amounts[1] + amounts[2] + amounts[3] + amounts[4] - amounts[0] >= troopCaps[0] - troops[0]) {
                                            message = "\u65b0\u5175\u5175\u8425\u4e0d\u8db3";
                                        }
                                    }
                                    amounts[cursor] = amounts[cursor] - troops[cursor] / 10 - 1 < 0 ? 0 : (amounts[cursor] - troops[cursor] / 10 - 1);
                                } else if (selectedItem == 2) {
                                    // Equipping: cursor 0..3 edits amounts[cursor + 1], stepped by
                                    // a tenth of the matching equipment in goods[cursor + 5] plus
                                    // one.
                                    amounts[cursor + 1] = amounts[cursor + 1] - goods[cursor + 5] / 10 - 1 < 0 ? 0 : (amounts[cursor + 1] - goods[cursor + 5] / 10 - 1);
                                }
                            } else if (dialogType == 2) {
                                if (selectedItem > 2 && cursor > 4 && buildingCounts[4] != 0) {
                                    cursor = cursor - 4;
                                }
                            }
                        }
                    } else {
                        this.handleKey(4);
                    }
                    break;
                case 5: // RIGHT direction key
                    if (victoryPending || endingPending || !inBattle) {
                        if (hasMessage || victoryPending || endingPending) {
                            break;
                        }

                        if (dialogOpen && confirmExit) {
                            yesSelected = !yesSelected;
                        } else if (tileInfoOpen) {
                            if (confirmExit) {
                                yesSelected = !yesSelected;
                            } else if (canDismantle) {
                                dismantleSelected = !dismantleSelected;
                            }
                        } else if (!commandBarOpen) {
                            cursorX += 16;
                            // Outside build mode the cursor stops at 752, the last column; in
                            // build mode the footprint's right edge stops at 768, the map width.
                            if ((!buildMode && cursorX > 752) || (buildMode && cursorX + buildingSizes[cursor + 3] > 768)) {
                                cursorX = buildMode ? 768 - buildingSizes[cursor + 3] : 752;
                            }

                            // The view follows when the footprint's right edge comes within 32
                            // pixels of the screen edge, capped at 768 - screenWidth so it never
                            // shows past the map.
                            if (cursorX + (buildMode ? buildingSizes[cursor + 3] : 0) - viewX > screenWidth - 32) {
                                viewX = cursorX + (buildMode ? buildingSizes[cursor + 3] : 0)+ 32 - screenWidth > 768 - screenWidth
                                        ? 768 - screenWidth : cursorX + (buildMode ? buildingSizes[cursor + 3] : 0) + 32 - screenWidth;
                            }

                            if (buildMode) {
                                if (blockReason != null) {
                                    blockReason = null;
                                }

                                placementBlocked = placementBlocked();
                            }
                        } else if (confirmOpen) {
                            yesSelected = !yesSelected;
                        } else if (inSubPanel) {
                            if (dialogType == 2) {
                                if (selectedItem < 2) {
                                    // Gift and alliance gold step by 1000, up to the whole
                                    // treasury.
                                    amounts[0] = amounts[0] + 1000 > treasury ? treasury : (amounts[0] + 1000);
                                    return;
                                }

                                if (selectedItem == 3) {
                                    // The step is about a tenth of what the treasury can buy at
                                    // buyPrices[cursor], plus one. The top is the full count treasury /
                                    // buyPrices[cursor]. For example, treasury 5000 at price 20 gives
                                    // steps of 26 and a top of 250. buyPrices[cursor] must be
                                    // nonzero.
                                    int qty = treasury / (buyPrices[cursor] * 10) + 1;
                                    amounts[0] = amounts[0] + qty > treasury / buyPrices[cursor] ? treasury / buyPrices[cursor] : (amounts[0] + qty);
                                    return;
                                }

                                if (selectedItem == 4) {
                                    int qty = goods[cursor] / 10 + 1;
                                    // Sales step by a tenth of the stock plus one, capped at the
                                    // stock.
                                    amounts[0] = amounts[0] + qty > goods[cursor] ? goods[cursor] : (amounts[0] + qty);
                                } else if (selectedItem == 2) {
                                    if (message != null) {
                                        message = null;
                                    }
                                    if (armyIndex < 5) {
                                        amounts[armyIndex] = amounts[armyIndex] + troops[armyIndex] / 10 + 1 > troops[armyIndex] ? troops[armyIndex] : (amounts[armyIndex] + troops[armyIndex] / 10 + 1);
                                    } else if (armyIndex == 5) {
                                        // The war gold row is capped at the treasury.
                                        amounts[5] = amounts[5] + 1000 > treasury ? treasury : (amounts[5] + 1000);
                                    }
                                }

                                return;
                            }

                            yesSelected = !yesSelected;
                        } else if (!panelOpen) {
                            // No panel open
                        } else if (dialogType == 0) {
                            if (selectedItem == 0) {
                                cursor = (cursor + 1) > 19 ? 0 : (cursor + 1);
                                if (message != null && !buildMode) {
                                    message = null;
                                }
                            } else if (selectedItem == 1) {
                                // The upper bound is the lower of 100 - taxRate and 10. For
                                // example, taxRate 95 allows at most 5.
                                amounts[0] = amounts[0] + 1 > 100 - taxRate ? 100 - taxRate :(amounts[0] + 1 > 10 ? 10 : (amounts[0] + 1));
                            } else if (selectedItem == 2) {
                                // The step is population * 10, and the cap is the largest multiple of
                                // that step not above goods[0]. For example, population 3 and goods[0]
                                // 100 give steps of 30 and a top of 90.
                                amounts[0] = amounts[0] + population * 10 > goods[0] ? (goods[0] / (population * 10)) * population * 10 : (amounts[0] + population * 10);
                            }
                        } else if (dialogType == 1) {
                            if (selectedItem == 0) {
                                // Recruiting grows by a tenth of idle people plus one, capped by
                                // the smaller of idle people and free recruit room; 55 idle and 30
                                // room give steps of 6 up to 30.
                                amounts[0] = amounts[0] + idlePeople / 10 + 1 > Math.min(troopCaps[0] - troops[0], idlePeople ) ? Math.min(troopCaps[0] - troops[0], idlePeople)
                                        : (amounts[0] + idlePeople / 10 + 1);
                                if (amounts[0] > troopCaps[0] - troops[0]) {
                                    amounts[0] = troopCaps[0] - troops[0];
                                }
                            } else if (selectedItem == 1) {
                                // barracksRoom is the room left after taking troops[0] from
                                // troopCaps[0], minus amounts[1..4], plus amounts[0]. For
                                // example, 100 - 40 - 50 + 10 gives 20. Types other than cursor 0
                                // draw on this room, so they are refused with a message once it
                                // reaches zero.
                                int barracksRoom = troopCaps[0] - troops[0] - amounts[1] - amounts[2] - amounts[3] - amounts[4] + amounts[0];
                                if (cursor > 0 && barracksRoom <= 0) {
                                    message = "\u65b0\u5175\u5175\u8425\u4e0d\u8db3";
                                    return;
                                }
                                // Cursor 0 is capped by troops[0] and also by idleMax - idlePeople.
                                if (cursor == 0) {
                                    amounts[0] = amounts[0] + troops[0] / 10 + 1 > troops[0] ? troops[0] : (amounts[0] + troops[0] / 10 + 1);
                                    if (amounts[0] > idleMax - idlePeople) {
                                        amounts[0] = idleMax - idlePeople;
                                    }
                                } else {
                                    amounts[cursor] = amounts[cursor] + troops[cursor] / 10 + 1 > Math.min(barracksRoom + amounts[cursor], troops[cursor]) ? Math.min(barracksRoom + amounts[cursor], troops[cursor])
                                            : (amounts[cursor] + troops[cursor] / 10 + 1);
                                }
                            } else if (selectedItem == 2) {
                                // Labels for the four trained types, indexed by cursor like
                                // amounts[cursor + 1].
                                String[] names = {"\u5f13\u5175", "\u6b65\u5175", "\u9a91\u5175", "\u6c34\u5175"};
                                // recruitsLeft is troops[0] minus everything already put in amounts[1..4].
                                // It bounds how far one more type can grow.
                                int recruitsLeft = troops[0] - amounts[1] - amounts[2] - amounts[3] - amounts[4];
                                // Three refusals are checked in order: no recruits left to equip,
                                // no barracks room for that type, then no equipment of that kind.
                                if (amounts[1] + amounts[2] + amounts[3] + amounts[4] >= troops[0]) {
                                    message = "\u65b0\u5175\u4e0d\u8db3";
                                } else if (amounts[cursor + 1] >= troopCaps[cursor + 1] - troops[cursor + 1]) {
                                    message = names[cursor] + "\u5175\u8425\u4e0d\u8db3";
                                } else if (amounts[cursor + 1] >= goods[cursor + 5]) {
                                    message = goodsNames[cursor + 5] + "\u4e0d\u8db3";
                                } else {
                                    // The step of goods/10 + 1 is capped by both the goods value
                                    // and the room in recruitsLeft. The result is then capped again by
                                    // troopCaps - troops for that type.
                                    amounts[cursor + 1] = amounts[cursor + 1] + goods[cursor + 5] / 10 + 1 > Math.min(goods[cursor + 5], amounts[cursor + 1] + recruitsLeft) ? Math
                                            .min(goods[cursor + 5], amounts[cursor + 1] + recruitsLeft ) : (amounts[cursor + 1] + goods[cursor + 5] / 10 + 1);
                                    if (amounts[cursor + 1] > troopCaps[cursor + 1] - troops[cursor + 1]) {
                                        amounts[cursor + 1] = troopCaps[cursor + 1] - troops[cursor + 1];
                                    }
                                }
                            }
                        } else if (dialogType == 2) {
                            // With buildingCounts[4] set, cursors 1..4 and 5..8 form two columns, and
                            // LEFT and RIGHT jump 4 between them. Cursor 0 has no partner.
                            if (selectedItem > 2 && cursor < 5 && cursor != 0 && buildingCounts[4] != 0) {
                                cursor = cursor + 4;
                            }
                        }
                    } else {
                        this.handleKey(6);
                    }
                    break;
                case 6: // DOWN direction key
                    if (victoryPending || endingPending || !inBattle) {
                        if (hasMessage || victoryPending || endingPending || tileInfoOpen) {
                            break;
                        }

                        if (dialogOpen && !confirmExit) {
                            dialogType++;
                            if (dialogType > 3) {
                                dialogType = 0;
                            }
                        } else if (!commandBarOpen) {
                            cursorY += 16;
                            // Outside build mode the cursor stops at 736, two cells above the 768
                            // edge; in build mode the footprint stops one cell above it, at 752.
                            if ((!this.buildMode && this.cursorY > 768 - 32) || (this.buildMode && this.cursorY + this.buildingSizes[this.cursor + 3] > 768 - 16)) {
                                cursorY = this.buildMode ? 768 - this.buildingSizes[this.cursor + 3] - 16 : 768 - 32;
                            }

                            // The view follows once the cell or footprint comes within 48 pixels
                            // of the bottom, leaving room for the status bar, and stops at 768 -
                            // screenHeight + 16.
                            if (cursorY + (buildMode ? buildingSizes[cursor + 3] : 16) - viewY > screenHeight - 48) {
                                viewY = cursorY + (buildMode ? buildingSizes[cursor + 3] : 16) + 48 - screenHeight > 768 - screenHeight + 16
                                        ? 768 - screenHeight + 16 : cursorY + (buildMode ? buildingSizes[cursor + 3] : 16) + 48 - screenHeight;
                            }

                            if (buildMode) {
                                if (blockReason != null) {
                                    blockReason = null;
                                }

                                placementBlocked = placementBlocked();
                            }
                        } else if (confirmOpen || !inSubPanel || dialogType != 2 || selectedItem != 2) {
                            if (panelOpen && !inSubPanel) {
                                if (dialogType == 1 && selectedItem != 0) {
                                    cursor++;
                                    if (cursor > 5 - selectedItem) {
                                        cursor = 0;
                                    }
                                } else if (dialogType == 2) {
                                    cursor++;
                                    // These bounds must match the UP wrap targets: nation + 2, or
                                    // 8 or 4 depending on buildingCounts[4].
                                    if (selectedItem < 3 && cursor > nation + 2) {
                                        cursor = 0;
                                    } else if (selectedItem >= 3 && (buildingCounts[4] != 0 && cursor > 8 || buildingCounts[4] == 0 && cursor > 4)) {
                                        cursor = 0;
                                    }

                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 0 && selectedItem == 0) {
                                    cursor = (cursor + 1) > 19 ? 0 : cursor + 1;
                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 3) {
                                    // DOWN scrolls the intel page one text line and stops where
                                    // the 112-pixel panel ends at the 21st line.
                                    currentPage += fontHeight + 1;
                                    if (currentPage + 7 * 16 > 21 * (fontHeight + 1)) {
                                        currentPage = 21 * (fontHeight + 1) - 7 * 16;
                                    }
                                }
                            } else if (menuListOpen && !panelOpen) {
                                if (message != null && !buildMode) {
                                    message = null;
                                }

                                // The submenu wraps to 0 past the same last entries UP wraps to.
                                ++selectedItem;
                                if (dialogType < 2 && selectedItem > 2) {
                                    selectedItem = 0;
                                } else if (dialogType == 2 && selectedItem > 4) {
                                    selectedItem = 0;
                                } else if (dialogType == 3 && selectedItem > nation + 3) {
                                    selectedItem = 0;
                                }
                            } else if (commandBarOpen && !menuListOpen) {
                                dialogType++;
                                if (dialogType > 3) {
                                    dialogType = 0;
                                }
                            }
                        } else {
                            armyIndex++;
                            if (armyIndex > 5) {
                                armyIndex = 0;
                            }

                            if (message != null) {
                                message = null;
                            }
                        }
                    } else {
                        this.handleKey(8);
                    }
                    break;
                case 8: // CENTER Select Key
                    // The left soft key code always reaches updateLogic here, even when inBattle is
                    // set.
                    if (!inBattle || keyCode == -6) {
                        updateLogic();
                    } else {
                        this.handleKey(5);
                    }
                    break;
                default:
                    if (keyCode == -6) { // Left Menu Key
                        if (inBattle) {
                            handleKey(-6);
                            break;
                        }
                        // inBattle is already false at this point. The dialog opens only when no
                        // other overlay or mode is active.
                        if (hasMessage || victoryPending || endingPending || dialogOpen || inBattle || commandBarOpen || tileInfoOpen || buildMode) {
                            // In any of these states the left soft key confirms like the select
                            // key.
                            updateLogic();
                            break;
                        }
                        // Only the bare map opens the pause dialog.
                        dialogOpen = true;
                        break;
                    } else if (keyCode == -7) { // Right Menu Key
                        // No break follows handleKey, so the back handling below still runs on
                        // the same press.
                        if (inBattle) {
                            this.handleKey(-7);
                        }
                        // The right soft key backs out one layer: it closes the innermost open
                        // overlay, and resetStates at that layer's level also clears everything
                        // inside it.
                        if (confirmExit) {
                            confirmExit = false;
                        }

                        if (dialogOpen) {
                            dialogOpen = false;
                        } else if (tileInfoOpen) {
                            tileInfoOpen = false;
                        } else if (buildMode) {
                            buildMode = false;
                            resetStates(0);
                        } else if (confirmOpen) {
                            resetStates(4);
                        } else if (inSubPanel) {
                            resetStates(3);
                        } else if (panelOpen) {
                            resetStates(2);
                        } else if (menuListOpen) {
                            resetStates(1);
                        } else if (commandBarOpen) {
                            resetStates(0);
                        } else if (!hasMessage && !victoryPending && !endingPending && !dialogOpen && !inBattle && !tileInfoOpen && !buildMode) {
                            resetStates(0);
                            // On the bare map it opens the command bar from a fresh state.
                            commandBarOpen = true;
                        }
                    } else if (keyCode == 55 && inBattle) {
                        this.handleKey(7);
                    } else if (keyCode == 57 && inBattle) {
                        this.handleKey(9);
                    }
            }

        }
    }

    /**
     * Lets a held direction key scroll the map or step a value by replaying keyPressed.
     */
    public void keyRepeated(int keyCode) {
        int key = getGameAction(keyCode);
        // Only direction keys auto-repeat, and only while inBattle is false. Held keys therefore
        // never repeat handleKey, select or soft key actions.
        if ((key == 1 || key == 6 || key == 2 || key == 5) && !inBattle) {
            keyPressed(keyCode);
        }

    }

    /**
     * Handles confirm on the map, testing layers from the outermost inward: pause dialog, pending
     * message, tile info, build mode, confirmation, sub panel, panel, submenu and command bar. On
     * the bare map it opens tile info for the cell under the cursor. Each call acts on one layer
     * only.
     */
    private void updateLogic() {
        if (dialogOpen) {
            // handle dialog result
            if (dialogType == 0) {
                dialogOpen = false;
            } else if (dialogType == 1) {
                // busy keeps paint and keys away while the save is written.
                busy = true;
                SaveManager sm = new SaveManager();
                sm.save();
                sm = null;
                dialogOpen = false;
                busy = false;
            } else if (dialogType == 2) {
                // The help form is built and shown only while midlet.form is null.
                if (midlet.form == null) {
                    midlet.exitCommand = new Command("返回", Command.BACK, 0);
                    midlet.form = new Form("帮助");
                    midlet.form.append("所有基础设施都是为了发展成为一个强大的军事帝国做准备，在这个纷扰复杂的世界里，战争也许不能解决所有的问题，但是一个统一的国家对老百姓来说无疑是结束混乱统治、赋税连年的最好方式。游戏中有五种兵种可以控制，兵种在不同的地形上能够发挥不同的能力，所以在游戏中战争不再是只有数量上占有优势才能取胜，如果控制得当，便能以少胜多！\n");
                    midlet.form.append("田地会在每年秋天时收获粮食，建造院落可以提高人口上限，当前闲人数量达到人口上限后，将不再增加，集市与贸易市场将按照当前税率每月交纳税金，低级建筑升级后将仍保持原产量，如伐木场升级为制弓厂后，每月仍产木材20，其他类推。新兵装备高级军需品（如铁甲等）后，可升级为相应的高级兵种，高级兵种在战争中可使用计谋（需耗费金钱），而且攻击防御力大幅增加，战斗过程中，战队的正面攻击防御力最强，背面最弱，具体信息请在战斗中查阅帮助。\n");
                    midlet.form.append("上导向键和\u201c2\u201d键：控制光标上移，上控制键；\n");
                    midlet.form.append("下导向键和\u201c8\u201d键：控制光标下移，下控制键；\n");
                    midlet.form.append("左导向键和\u201c4\u201d键：控制光标左移，左控制键；\n");
                    midlet.form.append("右导向键和\u201c6\u201d键：控制光标右移，右控制键；\n");
                    midlet.form.append("左软键：确认功能键，调出主菜单功能键！\n");
                    midlet.form.append("右软键：返回功能键；\n");
                    midlet.form.append("“5”键和确认键：查看及确认键；\n");
                    midlet.form.append("\n客服Email：\nsupport@mail.example\n客户电话：\n000-00000000\n");
                    midlet.form.addCommand(midlet.exitCommand);
                    midlet.form.setCommandListener(midlet);
                    GameMidlet.setScreen(midlet.form);
                }
            } else if (dialogType == 3) {
                // confirm exit to main menu
                if (!confirmExit || !yesSelected) {
                    // The first confirm arms the question with no selected; the next either closes
                    // the dialog on no or leaves the game on yes.
                    if (confirmExit && !yesSelected) {
                        dialogOpen = false;
                        confirmExit = false;
                    } else {
                        confirmExit = true;
                        yesSelected = false;
                    }
                } else {
                    // Leaving releases the timer and images and hands the screen to the main menu.
                    busy = true;
                    releaseResources();
                    dialogOpen = false;
                    GameCanvas.loadImages();
                    GameMidlet.mainMenu.startTimer();
                    GameMidlet.setScreen(GameMidlet.mainMenu);
                }
            }
        } else {
            if (hasMessage && !buildMode) {
                // dismiss message overlay and process pending clicks
                hasMessage = false;
                statusLine = null;
                // An arrival in the 10s is passed on as code + 10, which rivalMoves turns into a
                // defence against rival code - 20.
                if (actionCode > 9 && actionCode < 20) {
                    rivalMoves(true, actionCode + 10);
                } else if (actionCode >= 30 && actionCode < 40) {
                    // After a rival falls, victory counts only when no army is still active;
                    // otherwise the overlay just closes and actionCode is cleared.
                    victoryPending = true;
                    hasMessage = true;
                    for (int i = 0; i < armies.length; i++) {
                        if (armies[i].active) {
                            victoryPending = false;
                            hasMessage = false;
                            actionCode = -1;
                            break;
                        }
                    }
                } else if (actionCode >= 40 && actionCode < 50) {
                    // In a defence, population must cover 110, 50 and 20 per settlement of each
                    // level. For example, one buildingCounts[19] alone needs 110. If it falls short, the
                    // code moves to the 50s range and the overlay stays up.
                    if (!playerAttacks && population < buildingCounts[19] * 110 + buildingCounts[18] * 50 + buildingCounts[20] * 20) {
                        hasMessage = true;
                        actionCode += 10;
                    } else {
                        actionCode = -1;
                    }
                } else if (actionCode >= 50 && actionCode < 60) {
                    // A conquest or unrest message leads to the ending on the next dismiss.
                    endingPending = true;
                    hasMessage = true;
                } else if (actionCode > 9) {
                    // A threat's code 0..9 stays, so next month's rivalMoves finds it.
                    actionCode = -1;
                }
                if (message != null) {
                    message = null;
                }
                if (victoryPending) {
                    busy = true;
                    victoryPending = false;
                    SaveManager sm = new SaveManager();
                    // The load below sets nation to the saved game's; the stage rule and the
                    // story take the nation just won.
                    int won = nation;
                    if (sm.hasSave()) {
                        sm.load();
                    }
                    // stage rises to won + 1 only for nations 0 and 1 and only upward, capped
                    // below 3.
                    if (stage < 3 && won + 1 > stage && won < 2) {
                        stage = won + 1;
                    }
                    // The save is written whether or not one existed before.
                    sm.save();
                    sm = null;
                    releaseResources();
                    GameCanvas.level = null;
                    // The splash id is nation * 10 + 3, e.g. nation 2 -> 23. The ending path
                    // below uses + 4.
                    GameCanvas.level = new SplashCanvas(midlet, won * 10 + 3, 0);
                    GameMidlet.mainMenu.levelThread = new Thread(GameCanvas.level);
                    GameMidlet.mainMenu.levelThread.start();
                    GameMidlet.setScreen(GameCanvas.level);
                } else if (endingPending) {
                    busy = true;
                    endingPending = false;
                    GameCanvas.level = null;
                    // The ending splash gets actionCode - 50: 0..4 for a conquering rival and 5
                    // for unrest.
                    GameCanvas.level = new SplashCanvas(midlet, nation * 10 + 4, actionCode - 50);
                    GameMidlet.mainMenu.levelThread = new Thread(GameCanvas.level);
                    GameMidlet.mainMenu.levelThread.start();
                    GameMidlet.setScreen(GameCanvas.level);
                    releaseResources();
                }
                // Pending build notices sit in the first six timers. A value that is not a
                // multiple of 10 is stepped down by one and shown, e.g. 23 -> 22. Only one is
                // handled per call, so the overlay chain continues on the next press. A battle
                // just started keeps them until its result is dismissed.
                for (int i = 0; i < 6 && !inBattle; i++) {
                    if (warningLines[i] % 10 != 0) {
                        warningLines[i]--;
                        showMessage(i);
                        return;
                    }
                }
                return;
            }
            if (tileInfoOpen) {
                // The first confirm arms confirmExit. The next either cancels (yesSelected
                // clear) or dismantles.
                if (dismantleSelected && canDismantle) {
                    if (dismantleSelected && canDismantle) {
                        if (!confirmExit) {
                            confirmExit = true;
                        } else if (!yesSelected) {
                            tileInfoOpen = false;
                            dismantleSelected = false;
                            confirmExit = false;
                        } else {
                            // execute dismantle action
                            int buildingIndex = Math.abs(mapTiles[cursorX / 16 + cursorY * 3]);
                            // On a covered cell the anchor is found by scanning a footprint-sized
                            // square down and right from the cursor; the square ending at each
                            // anchor found is cleared.
                            if (mapTiles[cursorX / 16 + cursorY * 3] < 0) {
                                for (int d1 = 0; d1 < buildingSizes[buildingIndex] / 16; d1++) {
                                    for (int d2 = 0; d2 < buildingSizes[buildingIndex] / 16; d2++) {
                                        if (mapTiles[(cursorY + d2 * 16) * 3 + cursorX / 16 + d1]
                                                == buildingIndex) {
                                            clearBlock(
                                                    cursorX / 16 + d1 + 1 - buildingSizes[buildingIndex] / 16,
                                                    cursorY / 16 + d2 + 1 - buildingSizes[buildingIndex] / 16,
                                                    buildingSizes[buildingIndex] / 16 - 1);
                                        }
                                    }
                                }
                            } else {
                                // On the anchor itself, the square ending at the cursor is
                                // cleared.
                                clearBlock(
                                        cursorX / 16 + 1 - buildingSizes[buildingIndex] / 16,
                                        cursorY / 16 + 1 - buildingSizes[buildingIndex] / 16,
                                        buildingSizes[buildingIndex] / 16 - 1);
                            }
                            // buildingCounts is indexed by building code - 3, matching the code written
                            // at placement.
                            buildingCounts[buildingIndex - 3]--;
                            // After code 4 is removed, idleMax is recomputed. Any idle people
                            // above it are dropped, and population drops by the same amount, keeping
                            // population in step with idlePeople.
                            if (buildingIndex == 4) {
                                updateCounts();
                                if (idlePeople > idleMax) {
                                    population -= idlePeople - idleMax;
                                    idlePeople = idleMax;
                                }
                            } else if (buildingIndex < 16) {
                                // Workers return only up to idleMax, and population gains just what was
                                // really added, e.g. old 90, +20, max 100 -> 100 and population +10.
                                int old = idlePeople;
                                idlePeople += buildWorkers[buildingIndex - 3];
                                if (idlePeople > idleMax) {
                                    idlePeople = idleMax;
                                }
                                population += idlePeople - old;
                            } else if (buildingIndex > 15 && buildingIndex < 21) {
                                // Losing barracks shrinks that type's cap. Troops above it return
                                // as idle people, and for trained types their equipment goes back
                                // to goods[type + 4]; losing a type 1 camp with 700 troops and a
                                // new cap of 500 returns 200.
                                troopCaps[buildingIndex - 16] =
                                        500 * buildingCounts[buildingIndex - 3];
                                if (troops[buildingIndex - 16] > troopCaps[buildingIndex - 16]) {
                                    int old = idlePeople;
                                    idlePeople += troops[buildingIndex - 16]
                                            - troopCaps[buildingIndex - 16];
                                    if (buildingIndex > 16) {
                                        goods[buildingIndex - 12] += troops[buildingIndex - 16]
                                                - troopCaps[buildingIndex - 16];
                                    }
                                    troops[buildingIndex - 16] = troopCaps[buildingIndex - 16];
                                    if (idlePeople > idleMax) {
                                        idlePeople = idleMax;
                                    }
                                    population += idlePeople - old;
                                }
                            }
                            yesSelected = false;
                            dismantleSelected = false;
                            tileInfoOpen = false;
                            canDismantle = false;
                            confirmExit = false;
                        }
                    }
                } else {
                    tileInfoOpen = false;
                    dismantleSelected = false;
                    canDismantle = false;
                }
            } else if (buildMode) {
                // Placement runs when no overlay is up at step 0, or to dismiss a message while
                // placementBlocked is false. Any other press only clears the overlay.
                if (!hasMessage && buildProgress == 0 || message != null && !placementBlocked) {
                    // A message up while placement is allowed ends build mode entirely on this
                    // press.
                    if (message != null) {
                        hasMessage = false;
                        statusLine = null;
                        message = null;
                        buildMode = false;
                        buildProgress = 0;
                        resetStates(0);
                    } else if (placementBlocked) {
                        // With placementBlocked set, a blockReason moves buildProgress to 100. Without one,
                        // the "cannot build here" text is shown.
                        if (blockReason != null) {
                            buildProgress = 100;
                        } else {
                            message = "此处不可建筑";
                        }
                        hasMessage = true;
                    } else if (treasury < buildCosts[cursor]) {
                        message = "金钱不足";
                        hasMessage = true;
                    } else if (cursor == 1 || (cursor >= 13 && cursor <= 17)
                            || idlePeople >= buildWorkers[cursor]) {
                        // place building
                        treasury -= buildCosts[cursor];
                        // Courtyards (cursor 1) and barracks (13..17) need no idle workers; the
                        // others need at least buildWorkers[cursor]. buildingCounts here is
                        // indexed by cursor, the tile code minus 3.
                        buildingCounts[cursor]++;
                        // Upgrades retire their base: a trade market (4) replaces a market (3),
                        // and 9..12 replace 5..8, each returning the base's workers to idlePeople.
                        if (cursor == 4 && buildingCounts[3] != 0) {
                            buildingCounts[3]--;
                            idlePeople += buildWorkers[3];
                        } else if (cursor > 8 && cursor < 13 && buildingCounts[cursor - 4] != 0) {
                            buildingCounts[cursor - 4]--;
                            idlePeople += buildWorkers[cursor - 4];
                        }
                        // Codes 3..5 are one cell and are written as the bare positive code.
                        if (cursor < 3) {
                            mapTiles[cursorX / 16 + cursorY * 3] = (byte)(cursor + 3);
                            if (cursor == 0) {
                                idlePeople -= buildWorkers[0];
                            } else if (cursor == 1) {
                                // idleMax is the lower of housing capacity and the settlement
                                // limit (50000/10000/5000 by level) minus everyone counted in
                                // troops[0..4].
                                idleMax = Math.min(
                                        buildWorkers[1] * buildingCounts[1] + buildWorkers[18] * buildingCounts[18] + buildWorkers[19] * buildingCounts[19] + buildWorkers[20] * buildingCounts[20],
                                        50000 * buildingCounts[19] + 10000 * buildingCounts[18] + 5000 * buildingCounts[20]
                                                - troops[0] - troops[1] - troops[2] - troops[3] - troops[4]);
                                population++;
                                idlePeople++;
                            }
                        } else if (cursor < 18) {
                            // Cursors 18 and 19 never reach placement, because the panel upgrades
                            // the settlement in place instead.
                            for (int d1 = 0; d1 < buildingSizes[cursor + 3] / 16; d1++) {
                                for (int d2 = 0; d2 < buildingSizes[cursor + 3] / 16; d2++) {
                                    mapTiles[cursorX / 16 + d2
                                            + (cursorY / 16 + d1) * 48] = (byte)((cursor + 3) * -1);
                                }
                            }
                            mapTiles[cursorX / 16 + buildingSizes[cursor + 3] / 16 - 1
                                    + (cursorY / 16 + buildingSizes[cursor + 3] / 16 - 1) * 48] =
                                    (byte)(cursor + 3);
                            // Barracks take no workers and each raises its type's cap by 500.
                            if (cursor < 13 || cursor > 17) {
                                idlePeople -= buildWorkers[cursor];
                            }
                            if (cursor > 12) {
                                troopCaps[cursor - 13] += 500;
                            }
                        }
                        // The spot is now occupied, so the outline turns red and a repeat
                        // placement there is refused.
                        placementBlocked = placementBlocked();
                    } else {
                        message = "闲置人口不足";
                        hasMessage = true;
                    }
                } else {
                    // Any other press only clears the overlay and stays in build mode.
                    hasMessage = false;
                    statusLine = null;
                    message = null;
                    buildProgress = 0;
                }
            } else if (confirmOpen) {
                // carry out the confirmed action of the current panel
                if (dialogType == 2) {
                    if (yesSelected) {
                        switch (selectedItem) {
                            case 0:
                                treasury -= amounts[0];
                                // A gift adds one goodwill per 10 gold, capped at 100; 300 gold
                                // adds 30.
                                armies[cursor].goodwill += amounts[0] / 10;
                                if (armies[cursor].goodwill > 100) {
                                    armies[cursor].goodwill = 100;
                                }
                                resetStates(2);
                                break;
                            case 1:
                                // An alliance succeeds when a roll of 0..99 is at most goodwill
                                // plus one per 1000 gold. Gold is spent only on success, which
                                // sets 5 treaty years; failure costs 2 goodwill.
                                if (nextRandom(100) <= armies[cursor].goodwill + amounts[0] / 1000) {
                                    treasury -= amounts[0];
                                    armies[cursor].treatyYears = 5;
                                    armies[cursor].goodwill += 3 * amounts[0] / 10000;
                                    if (armies[cursor].goodwill > 100) {
                                        armies[cursor].goodwill = 100;
                                    }
                                    actionCode = 70 + cursor;
                                    hasMessage = true;
                                } else {
                                    armies[cursor].goodwill -= 2;
                                    actionCode = 80 + cursor;
                                    hasMessage = true;
                                }
                                resetStates(0);
                                break;
                            case 2:
                                if (amounts[0] == 0 && amounts[1] == 0 && amounts[2] == 0 && amounts[3] == 0
                                        && amounts[4] == 0) {
                                    resetStates(4);
                                    message = "您还没有指派兵力";
                                    break;
                                }
                                // Each soldier sent needs 10 of goods[0], e.g. 30 soldiers need
                                // 300.
                                if ((amounts[0] + amounts[1] + amounts[2] + amounts[3] + amounts[4]) * 10
                                        <= goods[0]) {
                                    playerAttacks = true;
                                    for (int i = 0; i < 6; i++) {
                                        // army takes all six amounts, gold included, before
                                        // startBattle deducts them from troops, food and treasury.
                                        army[i] = amounts[i];
                                    }
                                    startBattle(cursor);
                                    resetStates(0);
                                    break;
                                }
                                resetStates(4);
                                message = "军粮不足";
                                break;
                            case 3:
                                // The RIGHT key caps amounts[0] at treasury / price, so the cost
                                // fits the treasury of that moment.
                                treasury -= amounts[0] * buyPrices[cursor];
                                goods[cursor] += amounts[0];
                                resetStates(2);
                                break;
                            case 4:
                                treasury += amounts[0] * sellPrices[cursor];
                                goods[cursor] -= amounts[0];
                                resetStates(2);
                                break;
                            default:
                                break;
                        }
                    } else {
                        resetStates(4);
                    }
                }
            } else if (inSubPanel) {
                if (dialogType == 2) {
                    // This only arms confirmOpen. The deal itself runs on the next confirm.
                    confirmOpen = true;
                } else if (dialogType == 0) {
                    if (selectedItem == 1) {
                        if (yesSelected) {
                            // taxRate and morale move in opposite directions by the same amount,
                            // and each is clamped to 0..100.
                            taxRate += amounts[0];
                            if (taxRate > 100) {
                                taxRate = 100;
                            } else if (taxRate < 0) {
                                taxRate = 0;
                            }
                            morale -= amounts[0];
                            if (morale > 100) {
                                morale = 100;
                            } else if (morale < 0) {
                                morale = 0;
                            }
                            resetStates(1);
                        } else {
                            resetStates(3);
                        }
                    } else if (selectedItem == 2) {
                        if (yesSelected) {
                            goods[0] -= amounts[0];
                            if (goods[0] < 0) {
                                goods[0] = 0;
                            }
                            // population must be non-zero here. The integer division truncates, e.g. 250
                            // / 100 -> +2 morale.
                            morale += amounts[0] / population;
                            if (morale > 100) {
                                morale = 100;
                            }
                            resetStates(1);
                        } else {
                            resetStates(3);
                        }
                    }
                } else if (dialogType == 1) {
                    if (!yesSelected) {
                        resetStates(3);
                    } else {
                        switch (selectedItem) {
                            case 0:
                                // Moving people into troops[0] takes them from both idlePeople and
                                // population.
                                troops[0] += amounts[0];
                                idlePeople -= amounts[0];
                                population -= amounts[0];
                                break;
                            case 1:
                                {
                                    // Disbanding: recruits leave troops[0] and return as idle
                                    // people up to idleMax; trained troops in amounts[1..4] drop
                                    // back to recruits and return their equipment to goods[5..8].
                                    troops[0] -= amounts[0];
                                    int old = idlePeople;
                                    idlePeople += amounts[0];
                                    if (idlePeople > idleMax) {
                                        idlePeople = idleMax;
                                    }
                                    population += idlePeople - old;
                                    troops[0] += amounts[1] + amounts[2] + amounts[3] + amounts[4];
                                    goods[5] += amounts[1];
                                    goods[6] += amounts[2];
                                    goods[7] += amounts[3];
                                    goods[8] += amounts[4];
                                    troops[1] -= amounts[1];
                                    troops[2] -= amounts[2];
                                    troops[3] -= amounts[3];
                                    troops[4] -= amounts[4];
                                    break;
                                }
                            case 2:
                                // Equipping turns recruits into types 1..4 one for one, each using
                                // one unit of the matching goods[5..8].
                                troops[0] -= amounts[1] + amounts[2] + amounts[3] + amounts[4];
                                goods[5] -= amounts[1];
                                goods[6] -= amounts[2];
                                goods[7] -= amounts[3];
                                goods[8] -= amounts[4];
                                troops[1] += amounts[1];
                                troops[2] += amounts[2];
                                troops[3] += amounts[3];
                                troops[4] += amounts[4];
                                break;
                            default:
                                break;
                        }
                        resetStates(1);
                    }
                }
            } else if (panelOpen) {
                if (dialogType == 2) {
                    // Buy and sell open even with a fallen rival; gift, alliance and war need it
                    // active.
                    if (selectedItem >= 3 || armies[cursor].active) {
                        resetStates(3);
                        inSubPanel = true;
                    } else {
                        message = nationNames[nation][cursor] + "已经灭亡";
                    }
                } else if (dialogType == 1) {
                    inSubPanel = true;
                } else if (dialogType == 0) {
                    // Items other than the build list open their sub panel. For the build list,
                    // prerequisites are checked before gold and workers: town needs a village,
                    // palace a town, trade market a market, 9..12 their base 5..8, and camps
                    // 14..17 a recruit camp plus their workshop 9..12.
                    if (selectedItem > 0) {
                        inSubPanel = true;
                    } else if (cursor == 18 && buildingCounts[20] == 0) {
                        message = "需在村落的基础上建筑";
                    } else if (cursor == 19 && buildingCounts[18] == 0) {
                        message = "需在城镇的基础上建筑";
                    } else if (cursor == 4 && buildingCounts[3] == 0 && buildingCounts[4] == 0) {
                        message = "请先建造集市";
                    } else if (cursor > 8 && cursor < 13 && buildingCounts[cursor] == 0
                            && buildingCounts[cursor - 4] == 0) {
                        message = "请先建造" + buildingNames[cursor - 4 + 3];
                    } else if (cursor > 13 && cursor < 18 && buildingCounts[13] == 0) {
                        message = "请先建造兵营";
                    } else if (cursor > 13 && cursor < 18 && buildingCounts[cursor - 5] == 0) {
                        message = "请先建造" + buildingNames[cursor - 5 + 3];
                    } else if (treasury < buildCosts[cursor]) {
                        message = "需要" + formatCount(buildCosts[cursor]) + "黄金";
                    } else if (cursor == 18 && idlePeople < buildWorkers[18] - buildWorkers[20]) {
                        message = "需要" + formatCount(buildWorkers[18] - buildWorkers[20]) + "个闲置人口";
                    } else if (cursor == 19 && idlePeople < buildWorkers[19] - buildWorkers[18]) {
                        message = "需要" + formatCount(buildWorkers[19] - buildWorkers[18]) + "个闲置人口";
                    } else if (cursor < 18 && (cursor < 13 || cursor > 17) && cursor != 1
                            && idlePeople < buildWorkers[cursor]) {
                        message = "需要" + formatCount(buildWorkers[cursor]) + "个闲置人口";
                    } else {
                        // Town and palace replace the settlement block at mapSize without build
                        // mode: the 4 by 4 square gets -code and its anchor +code, and only the
                        // worker difference over the old level is charged.
                        if (cursor >= 18) {
                            busy = true;
                            loadBaseImage(cursor - 17);
                            treasury -= buildCosts[cursor];
                            // old is the level being replaced: village (20) for a town, town (18)
                            // for a palace.
                            int old = cursor == 18 ? 20 : 18;
                            idlePeople -= buildWorkers[cursor] - buildWorkers[old];
                            cursorX = mapSize[0];
                            cursorY = mapSize[1];
                            for (int d1 = 0; d1 < 4; d1++) {
                                for (int d2 = 0; d2 < 4; d2++) {
                                    mapTiles[cursorX / 16 + d1
                                            + (cursorY / 16 + d2) * 48] = (byte)((cursor + 3) * -1);
                                }
                            }
                            buildingCounts[cursor] = 1;
                            buildingCounts[old] = 0;
                            mapTiles[cursorX / 16 + 3 + (cursorY / 16 + 3) * 48] = (byte)(cursor + 3);
                            // The view recentres on the settlement, half a screen left and up,
                            // clamped at 0.
                            viewX = cursorX - screenWidth / 32 * 16 < 0 ? 0
                                    : cursorX - screenWidth / 32 * 16;
                            viewY = cursorY - screenHeight / 32 * 16 < 0 ? 0
                                    : cursorY - screenHeight / 32 * 16;
                            resetStates(0);
                            busy = false;
                            return;
                        }
                        commandBarOpen = false;
                        buildMode = true;
                        // The footprint starts inside the map, as RIGHT and DOWN keep it.
                        if (cursorX + buildingSizes[cursor + 3] > 768) {
                            cursorX = 768 - buildingSizes[cursor + 3];
                        }
                        if (cursorY + buildingSizes[cursor + 3] > 768 - 16) {
                            cursorY = 768 - buildingSizes[cursor + 3] - 16;
                        }
                        placementBlocked = placementBlocked();
                    }
                }
            } else if (menuListOpen) {
                // Military items need a recruit camp, and equipping also needs at least one
                // trained camp.
                if (dialogType == 1 && buildingCounts[13] == 0) {
                    message = "请先建军营";
                } else if (dialogType == 1 && selectedItem == 2 && buildingCounts[14] == 0
                        && buildingCounts[15] == 0 && buildingCounts[16] == 0 && buildingCounts[17] == 0) {
                    message = "请先建高级军营";
                } else if (dialogType == 2 && selectedItem < 3 && counters[0] < 7) {
                    // Gift, alliance and war open only from counters[0] 7, the eighth year.
                    message = (nation == 0 ? "战国" : nation == 1 ? "帝国" : "皇朝") + "8年后才可执行";
                } else if (dialogType != 2 || selectedItem <= 2 || buildingCounts[3] != 0 || buildingCounts[4] != 0) {
                    if (dialogType == 3 && selectedItem > 0 && !armies[selectedItem - 1].active) {
                        message = nationNames[nation][selectedItem - 1] + "已被灭国";
                    } else {
                        resetStates(2);
                        panelOpen = true;
                    }
                } else {
                    // Buy and sell need a market or trade market.
                    message = "请先建集市";
                }
            } else if (commandBarOpen) {
                resetStates(1);
                menuListOpen = true;
            } else {
                // Codes 3..20 can be dismantled, which covers every building except settlements,
                // trees, mines, walls and the gate.
                tileInfoOpen = true;
                int tile = Math.abs(mapTiles[cursorX / 16 + cursorY * 3]);
                if (tile <= 20 && tile >= 3) {
                    canDismantle = true;
                } else {
                    canDismantle = false;
                }
                dismantleSelected = false;
            }
        }
    }

    /**
     * Closes menu layers from the given level outward: 4 the confirmation and all amounts, 3 the
     * sub panel, 2 the panel and its cursor, 1 the submenu, 0 the command bar. Each level includes
     * those above it, so resetStates(2) also clears levels 3 and 4.
     */
    private void resetStates(int level) {
        if (level <= 4) {
            confirmOpen = false;
            yesSelected = false;
            amounts[0] = 0;
            amounts[1] = 0;
            amounts[2] = 0;
            amounts[3] = 0;
            amounts[4] = 0;
            amounts[5] = 0;
            currentPage = 0;
            if (message != null) {
                message = null;
            }
        }

        if (level <= 3) {
            inSubPanel = false;
            armyIndex = 0;
        }

        if (level <= 2) {
            panelOpen = false;
            cursor = 0;
        }

        if (level <= 1) {
            menuListOpen = false;
            selectedItem = 0;
        }

        if (level == 0) {
            commandBarOpen = false;
            dialogType = 0;
        }
    }

    // Returns true when the selected building may not be placed at the cursor;
    // blockReason then holds the reason, if there is one to show.
    private boolean placementBlocked() {
        // An upgrade (cursor 4, or 9 to 12, with its buildingCounts flag set) is checked only against the
        // tile under the cursor offset, not against free space. If the upgrade passes, cursors 9
        // and 10 still fall through to the neighbour check below.
        if (cursor == 4 && buildingCounts[3] != 0
                && mapTiles[(cursorY / 16 + 1) * 48 + cursorX / 16 + 1] != 6) {
            blockReason = "请在集市上升级";
            return true;
        } else if (cursor > 8 && cursor < 13 && buildingCounts[cursor - 4] != 0
                && mapTiles[(cursorY / 16 + 2) * 48 + cursorX / 16 + 2] != cursor - 1) {
            blockReason = "请在" + buildingNames[cursor - 1] + "上升级";
            return true;
        } else if (!((cursor == 4 && buildingCounts[3] != 0)
                || (cursor > 8 && cursor < 13 && buildingCounts[cursor - 4] != 0))) {
            // A new building needs every tile of its square footprint to be 0 or 1. The footprint
            // is buildingSizes[cursor + 3] / 16 tiles per side, so a size of 48 checks 3x3 tiles.
            // A failure here returns with blockReason cleared, so no reason is shown.
            for (int m = 0; m < buildingSizes[cursor + 3] / 16; m++) {
                for (int n = 0; n < buildingSizes[cursor + 3] / 16; n++) {
                    if (mapTiles[cursorX / 16 + m + (cursorY / 16 + n)
                            * 48] != 0
                            && mapTiles[cursorX / 16 + m + (cursorY / 16 + n)
                            * 48] != 1) {
                        blockReason = null;
                        return true;
                    }
                }
            }
        }
        // Only cursors 5 and 9 need trees (24) beside them and 6 and 10 a mine (25); cursor % 4 +
        // 23 gives that code.
        if (cursor != 6 && cursor != 10 && cursor != 5 && cursor != 9) {
            return false;
        }
        // flag stays true until a matching neighbour turns up.
        boolean flag = true;
        byte searchFor = (byte) (cursor % 4 + 23);
        // Each k tests one cell along each of the four sides of the 3 by 3 footprint: left, right,
        // above and below. Math.abs also counts a mine's covered cells.
        for (int k = 0; k < 3; k++) {
            if (flag && (cursorX != 0
                    && Math.abs(mapTiles[(cursorY / 16 + k) * 48
                    + cursorX / 16 - 1]) == searchFor
                    || cursorX / 16 < 45
                    && Math.abs(mapTiles[(cursorY / 16 + k) * 48
                    + cursorX / 16 + 3]) == searchFor
                    || cursorY != 0
                    && Math.abs(mapTiles[(cursorY / 16 - 1) * 48
                    + cursorX / 16 + k]) == searchFor
                    || cursorY / 16 < 45
                    && Math.abs(mapTiles[(cursorY / 16 + 3) * 48
                    + cursorX / 16 + k]) == searchFor)) {
                flag = false;
                break;
            }
            if (flag) {
                blockReason = "请建于"
                        + (searchFor == 24 ? "树林" : "矿山") + "旁";
            }
        }
        return flag;
    }

    /**
     * Battle input in keypad terms: 2, 4, 6 and 8 move the current unit, or steer the attack
     * direction or scheme target while selecting or moving; 5 confirms through updateState; 7
     * switches unit; 9 clears the attack direction. -6 opens the menu or confirms, and -7 backs
     * out or starts aiming a scheme.
     */
    private void handleKey(int key) {
        if (!attacking && !showMap) {
            if (message != null) {
                message = null;
            }

            switch (key) {
                case -7:
                    if (this.showMenu) {
                        if (this.showUnitPanel) {
                            this.showUnitPanel = false;
                        } else if (this.showFacingDialog) {
                            this.showFacingDialog = false;
                        } else {
                            this.showMenu = false;
                            this.dialogType = 0;
                        }
                    } else if (this.moving) {
                        this.moving = false;
                    } else if (this.selecting) {
                        this.selecting = false;
                    } else if (this.playerUnits[this.currentUnit].attackCooldown < 200) {
                        this.message = "计谋还未回复";
                    } else if (this.playerUnits[this.currentUnit].type == 0) {
                        this.message = "新兵没有计谋";
                    } else if (BattleCanvas.treasury < this.playerUnits[this.currentUnit].hp * 3) {
                        this.message = "携带黄金不足";
                    } else {
                        this.cursorCol = 0;
                        this.cursorRow = 0;
                        this.moving = true;
                    }

                    return;
                case -6:
                    if (!this.moving && !this.selecting && !this.showMenu) {
                        this.showMenu = true;
                        this.dialogType = 0;
                    } else {
                        this.updateState();
                    }

                    return;
                case 2:
                    if (this.showMenu && !this.showUnitPanel && !this.showFacingDialog) {
                        this.dialogType = this.dialogType - 1 < 0 ? 5 : this.dialogType - 1;
                    } else if (this.showFacingDialog) {
                        // Up and down flip yesSelected only while showFacingDialog is set; left
                        // and right do so only while confirmExit is set.
                        this.yesSelected = !this.yesSelected;
                    } else if (this.selecting) {
                        // Type 1 can aim a ranged attack up to 3 cells away by Manhattan distance,
                        // kept on the board; every other type picks one adjacent cell.
                        if (this.playerUnits[this.currentUnit].type != 1) {
                            this.playerUnits[this.currentUnit].dy = -1;
                            this.playerUnits[this.currentUnit].dx = 0;
                        } else {
                            if (Math.abs(this.playerUnits[this.currentUnit].dy - 1)
                                    + Math.abs(this.playerUnits[this.currentUnit].dx) < 4) {
                                this.playerUnits[this.currentUnit].dy--;
                            }

                            if (this.playerUnits[this.currentUnit].y / 16
                                    + this.playerUnits[this.currentUnit].dy < 0) {
                                this.playerUnits[this.currentUnit].dy++;
                            }
                        }
                    } else if (this.moving) {
                        if (Math.abs(this.cursorRow - 1) + Math.abs(this.cursorCol) < 4) {
                            this.cursorRow--;
                        }

                        if (this.playerUnits[this.currentUnit].y / 16
                                + this.cursorRow < 0) {
                            this.cursorRow++;
                        }
                    } else if (this.playerUnits[this.currentUnit].y > 0
                            && this.playerUnits[this.currentUnit].actionPoints >= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 - 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]
                            && passable[this.playerUnits[this.currentUnit].x
                                    / 16 + this.playerUnits[this.currentUnit].y - 16]) {
                        // A move needs the destination's terrain cost for this type and a free
                        // target cell. The old cell is freed in passable and the new one taken.
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = true;
                        this.playerUnits[this.currentUnit].y -= 16;
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = false;
                        // scrollY centres the unit, clamped to 0..256 - screenHeight, since the 16
                        // by 16 battle field is 256 pixels tall.
                        this.scrollY = this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 < 256
                                - this.screenHeight ? this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 : 256
                                - this.screenHeight) : 0;
                        // The cost is read at the new position, which is the destination that was
                        // checked.
                        this.playerUnits[this.currentUnit].actionPoints -= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].y > 0
                            && this.playerUnits[this.currentUnit].actionPoints < this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 - 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]) {
                        // Too few action points shows a message; a cell blocked by a unit gives no
                        // feedback.
                        this.message = "行动力不足";
                    }

                    return;
                case 4:
                    if (this.showMenu) {
                        if (this.confirmExit) {
                            this.yesSelected = !this.yesSelected;
                        }
                    } else if (this.selecting) {
                        if (this.playerUnits[this.currentUnit].type != 1) {
                            this.playerUnits[this.currentUnit].dy = 0;
                            this.playerUnits[this.currentUnit].dx = -1;
                        } else {
                            if (Math.abs(this.playerUnits[this.currentUnit].dy)
                                    + Math.abs(this.playerUnits[this.currentUnit].dx - 1) < 4) {
                                this.playerUnits[this.currentUnit].dx--;
                            }

                            if (this.playerUnits[this.currentUnit].x / 16
                                    + this.playerUnits[this.currentUnit].dx < 0) {
                                this.playerUnits[this.currentUnit].dx++;
                            }
                        }
                    } else if (this.moving) {
                        if (Math.abs(this.cursorRow) + Math.abs(this.cursorCol - 1) < 4) {
                            this.cursorCol--;
                        }

                        if (this.playerUnits[this.currentUnit].x / 16
                                + this.cursorCol < 0) {
                            this.cursorCol++;
                        }
                    } else if (this.playerUnits[this.currentUnit].x > 0
                            && this.playerUnits[this.currentUnit].actionPoints >= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    + this.playerUnits[this.currentUnit].x / 16 - 1])]
                            && passable[this.playerUnits[this.currentUnit].x / 16 + this.playerUnits[this.currentUnit].y - 1]) {
                        // Row offset y (row * 16) plus column - 1 gives the cell to the left.
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = true;
                        this.playerUnits[this.currentUnit].x -= 16;
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = false;
                        this.scrollX = this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 < 256
                                - this.screenWidth ? this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 : 256
                                - this.screenWidth) : 0;
                        this.playerUnits[this.currentUnit].actionPoints -= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].x > 0
                            && this.playerUnits[this.currentUnit].actionPoints < this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    + this.playerUnits[this.currentUnit].x / 16 - 1])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 5:
                    this.updateState();

                    return;
                case 6:
                    if (this.showMenu) {
                        if (this.confirmExit) {
                            this.yesSelected = !this.yesSelected;
                        }
                    } else if (this.selecting) {
                        if (this.playerUnits[this.currentUnit].type != 1) {
                            this.playerUnits[this.currentUnit].dy = 0;
                            this.playerUnits[this.currentUnit].dx = 1;
                        } else {
                            if (Math.abs(this.playerUnits[this.currentUnit].dy)
                                    + Math.abs(this.playerUnits[this.currentUnit].dx + 1) < 4) {
                                this.playerUnits[this.currentUnit].dx++;
                            }

                            if (this.playerUnits[this.currentUnit].x / 16
                                    + this.playerUnits[this.currentUnit].dx > 15) {
                                this.playerUnits[this.currentUnit].dx--;
                            }
                        }
                    } else if (this.moving) {
                        if (Math.abs(this.cursorRow) + Math.abs(this.cursorCol + 1) < 4) {
                            this.cursorCol++;
                        }

                        if (this.playerUnits[this.currentUnit].x / 16
                                + this.cursorCol > 15) {
                            this.cursorCol--;
                        }
                    } else if (this.playerUnits[this.currentUnit].x / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints >= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y / 16
                                    * 16 + this.playerUnits[this.currentUnit].x / 16 + 1])]
                            && passable[this.playerUnits[this.currentUnit].x / 16 + this.playerUnits[this.currentUnit].y + 1]) {
                        // Column 15 is the last; the cell to the right is row * 16 + column + 1.
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = true;
                        this.playerUnits[this.currentUnit].x += 16;
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = false;
                        this.scrollX = this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 < 256
                                - this.screenWidth ? this.playerUnits[this.currentUnit].x
                                - this.screenWidth / 32 * 16 : 256
                                - this.screenWidth) : 0;
                        this.playerUnits[this.currentUnit].actionPoints -= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].x / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints < this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    / 16 * 16 + this.playerUnits[this.currentUnit].x / 16 + 1])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 7:
                    if (!this.moving && !this.selecting && !this.showMenu) {
                        for (int i = 0; i < 5; i++) {
                            // Tries the next four units and then the current one again, stopping
                            // at the first alive; if none is alive, currentUnit ends where it
                            // started.
                            this.currentUnit = (this.currentUnit + 1) % 5;
                            if (this.playerUnits[this.currentUnit].alive) {
                                this.scrollX = this.playerUnits[this.currentUnit].x
                                        - this.screenWidth / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].x
                                        - this.screenWidth / 32 * 16 < 256
                                        - this.screenWidth ? this.playerUnits[this.currentUnit].x
                                        - this.screenWidth / 32 * 16 : 256
                                        - this.screenWidth) : 0;
                                this.scrollY = this.playerUnits[this.currentUnit].y
                                        - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].y
                                        - this.screenHeight / 32 * 16 < 256
                                        - this.screenHeight ? this.playerUnits[this.currentUnit].y
                                        - this.screenHeight / 32 * 16 : 256
                                        - this.screenHeight) : 0;
                                break;
                            }
                        }
                    }

                    return;
                case 8:
                    if (this.showMenu && !this.showUnitPanel && !this.showFacingDialog) {
                        this.dialogType = this.dialogType + 1 > 5 ? 0 : this.dialogType + 1;
                    } else if (this.showFacingDialog) {
                        this.yesSelected = !this.yesSelected;
                    } else if (this.selecting) {
                        if (this.playerUnits[this.currentUnit].type != 1) {
                            this.playerUnits[this.currentUnit].dy = 1;
                            this.playerUnits[this.currentUnit].dx = 0;
                        } else {
                            if (Math.abs(this.playerUnits[this.currentUnit].dy + 1)
                                    + Math.abs(this.playerUnits[this.currentUnit].dx) < 4) {
                                this.playerUnits[this.currentUnit].dy++;
                            }

                            if (this.playerUnits[this.currentUnit].y / 16
                                    + this.playerUnits[this.currentUnit].dy > 15) {
                                this.playerUnits[this.currentUnit].dy--;
                            }
                        }
                    } else if (this.moving) {
                        if (Math.abs(this.cursorRow + 1) + Math.abs(this.cursorCol) < 4) {
                            this.cursorRow++;
                        }

                        if (this.playerUnits[this.currentUnit].y / 16
                                + this.cursorRow > 15) {
                            this.cursorRow--;
                        }
                    } else if (this.playerUnits[this.currentUnit].y / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints >= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 + 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]
                            && passable[this.playerUnits[this.currentUnit].x
                                    / 16 + this.playerUnits[this.currentUnit].y + 16]) {
                        // Row 15 is the last; the cell below is passable index + 16.
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = true;
                        this.playerUnits[this.currentUnit].y += 16;
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = false;
                        this.scrollY = this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 < 256
                                - this.screenHeight ? this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 : 256
                                - this.screenHeight) : 0;
                        this.playerUnits[this.currentUnit].actionPoints -= this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].y / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints < this.moveCosts[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 + 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 9:
                    if (!this.moving && !this.selecting && !this.showMenu) {
                        // Clearing the direction makes the next confirm enter selection again.
                        this.playerUnits[this.currentUnit].dx = 0;
                        this.playerUnits[this.currentUnit].dy = 0;
                    }

                    return;
                default:
                    return;
            }
        }

    }

    /**
     * Confirm in battle for the innermost state: the unit panel closes, the facing dialog applies
     * its facing for 150 action points, the menu runs its entry, an aimed scheme is cast, and
     * otherwise a normal attack goes to the enemy at dx, dy. With no direction or no enemy there,
     * selection starts.
     */
    private void updateState() {
        if (showUnitPanel) {
            showUnitPanel = false;
        } else if (showFacingDialog) {
            dialogType = 0;
            // The dialog's second entry, picked when yesSelected is true, gives facing 1; the
            // first gives -1.
            playerUnits[currentUnit].facing = yesSelected ? 1 : -1;
            playerUnits[currentUnit].actionPoints -= 150;
            showFacingDialog = false;
            showMenu = false;
        } else if (showMenu) {
            if (dialogType == 0) {
                showMenu = false;
            } else if (dialogType == 1) {
                showUnitPanel = true;
            } else if (dialogType == 2) {
                showFacingDialog = true;
                yesSelected = playerUnits[currentUnit].facing == 1;
            } else if (dialogType == 3) {
                if (midlet.form == null) {
                    midlet.exitCommand = new Command("返回", Command.BACK, 0);
                    midlet.form = new Form("帮助");
                    midlet.form.append("战斗过程中，每个兵种为一支队伍，每支队伍在不同地形，对不同方向上的敌人的攻击和防御能力不同，可以在主选单中选择变换方向和查看当前控制队伍的属性；攻击和移动需要耗费行动力，不同地形耗费行动力不同，行动力的耗费还与士气值有关；高级兵种计谋值达到200才可使用计谋。\n");
                    midlet.form.append("上导向键和“2”键：控制当前队伍上移，上控制键；\n");
                    midlet.form.append("下导向键和“8”键：控制当前队伍下移，下控制键；\n");
                    midlet.form.append("左导向键和“4”键：控制当前队伍左移，左控制键；\n");
                    midlet.form.append("右导向键和“6”键：控制当前队伍右移，右控制键；\n");
                    midlet.form.append("左软键：确认功能键，调出主菜单功能键！\n");
                    midlet.form.append("右软键：返回功能键，非菜单操作且非选择敌人界面时，为计谋使用键；\n");
                    midlet.form.append("“5”键和确认键：确认键，选定攻击方位后，为普通攻击键；\n");
                    midlet.form.append("“7”键：切换当前控制队伍键；\n");
                    midlet.form.append("“9”键：取消当前攻击方位键，取消后，再按普通攻击键则需重新选择攻击方位；\n");
                    midlet.form.append("\n客服Email：\nhelp@support.example\n客户电话：\n0000-00000000\n");
                    midlet.form.addCommand(midlet.exitCommand);
                    midlet.form.setCommandListener(midlet);
                    GameMidlet.setScreen(midlet.form);
                }
            } else if (dialogType == 4) {
                if (midlet.form == null) {
                    midlet.exitCommand = new Command("返回", Command.BACK, 0);
                    midlet.form = new Form("计谋说明");
                    midlet.form.append("游戏中按右软键可以使用计谋，新兵没有计谋，高级兵种可以使用不同计谋；\n");
                    midlet.form.append("弓兵：火计，范围3×3格，树林中威力加强，水上威力减弱；\n");
                    midlet.form.append("步兵：落石，范围1×1格，丘陵中威力加强，为攻击力最强的计谋；\n");
                    midlet.form.append("骑兵：混乱，范围1×1格，可以大幅度降低敌人的士气，从而降低其攻防能力和移动力；\n");
                    midlet.form.append("水兵：水计，范围3×3格，水上威力加强，单体杀伤力与火计相当，略低于落石；\n");
                    midlet.form.addCommand(midlet.exitCommand);
                    midlet.form.setCommandListener(midlet);
                    GameMidlet.setScreen(midlet.form);
                }
            } else if (dialogType == 5) {
                // The first confirm arms the exit question, no cancels it, and yes leaves the
                // battle for the main menu.
                if (confirmExit && yesSelected) {
                    busy = true;
                    releaseResources();
                    showMenu = false;
                    inBattle = false;
                    GameCanvas.loadImages();
                    GameMidlet.mainMenu.startTimer();
                    GameMidlet.setScreen(GameMidlet.mainMenu);
                } else if (confirmExit && !yesSelected) {
                    showMenu = false;
                    confirmExit = false;
                } else {
                    confirmExit = true;
                    yesSelected = false;
                }
            }
        } else if (moving) {
            // Casting a scheme costs 100 action points and 3 × the caster's hp from army[5].
            // finishBattle() adds army[5] to treasury.
            playerUnits[currentUnit].attackCooldown = 0;
            playerUnits[currentUnit].actionPoints -= 100;
            moving = false;
            actionStep = 0;
            attacking = true;
            army[5] -= 3 * playerUnits[currentUnit].hp;
            // 使用计谋，效果按兵种区分
            int type = playerUnits[currentUnit].type; // 兵种类型
            for (int j = 0; j < 5; j++) { // 敌方五支队伍
                // Enemy unit 0 takes the full effect and the others half, since n divides damage
                // and morale loss; morale drops by 10 or 5.
                int n = j == 0 ? 1 : 2;
                if (type == 1) { // 弓兵
                    if (enemyUnits[j].alive
                            // 3×3 范围
                            && Math.abs(enemyUnits[j].x - (playerUnits[currentUnit].x + cursorCol * TILE_SIZE)) / TILE_SIZE < 2
                            && Math.abs(enemyUnits[j].y - (playerUnits[currentUnit].y + cursorRow * TILE_SIZE)) / TILE_SIZE < 2) {
                        // Multiply before dividing so integer division does not lose the factor.
                        // With hp 100 and factor 15 at n = 1, the damage is 100·2·15/10 = 300. If
                        // y is a multiple of 16, terrainTypes[y + x/16] is row·16 + column. Math.abs
                        // lets negative tile codes use the same terrain column.
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 2 * attackFactorA[Math.abs(terrainTypes[enemyUnits[j].y + enemyUnits[j].x / TILE_SIZE])] / 10 / n;
                        enemyUnits[j].morale -= 10 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        if (enemyUnits[j].hp <= 0) {
                            enemyUnits[j].dead = true;
                        }
                    }
                } else if (type == 2) { // 步兵
                    // Rockfall hits only the enemy exactly at the target cell, for hp * 5 * factor
                    // / 10 / n, and returns after the first hit.
                    if (enemyUnits[j].alive
                            && enemyUnits[j].x == playerUnits[currentUnit].x + cursorCol * TILE_SIZE
                            && enemyUnits[j].y == playerUnits[currentUnit].y + cursorRow * TILE_SIZE) {
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 5 * attackFactorC[Math.abs(terrainTypes[enemyUnits[j].y + enemyUnits[j].x / TILE_SIZE])] / 10 / n;
                        enemyUnits[j].morale -= 10 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        if (enemyUnits[j].hp <= 0) {
                            enemyUnits[j].dead = true;
                            return;
                        }
                        return;
                    }
                } else if (type == 3) { // 骑兵
                    // Confusion only lowers morale, by 40 or 20, floored at 1.
                    if (enemyUnits[j].alive
                            && enemyUnits[j].x == playerUnits[currentUnit].x + cursorCol * TILE_SIZE
                            && enemyUnits[j].y == playerUnits[currentUnit].y + cursorRow * TILE_SIZE) {
                        enemyUnits[j].morale -= 40 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        return;
                    }
                } else if (type == 4) { // 水兵
                    // Water hits the 3 by 3 area around the target like fire, using attackFactorB.
                    if (enemyUnits[j].alive
                            && Math.abs(enemyUnits[j].x - (playerUnits[currentUnit].x + cursorCol * TILE_SIZE)) / TILE_SIZE < 2
                            && Math.abs(enemyUnits[j].y - (playerUnits[currentUnit].y + cursorRow * TILE_SIZE)) / TILE_SIZE < 2) {
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 2 * attackFactorB[Math.abs(terrainTypes[enemyUnits[j].y + enemyUnits[j].x / TILE_SIZE])] / (10 * n);
                        enemyUnits[j].morale -= 10 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        if (enemyUnits[j].hp <= 0) {
                            enemyUnits[j].dead = true;
                        }
                    }
                }
            }
        } else {
            if (selecting) {
                // A nonzero direction attacks the enemy in that cell if one is alive there;
                // otherwise a message says no enemy was found.
                boolean foundEnemy = playerUnits[currentUnit].dx != 0 || playerUnits[currentUnit].dy != 0;
                if (foundEnemy) {
                    boolean hasEnemy = false;
                    for (int j = 0; j < 5; j++) {
                        if (enemyUnits[j].alive
                                && enemyUnits[j].x == playerUnits[currentUnit].dx * TILE_SIZE + playerUnits[currentUnit].x
                                && enemyUnits[j].y == playerUnits[currentUnit].dy * TILE_SIZE + playerUnits[currentUnit].y) {
                            hasEnemy = true;
                            fight(currentUnit, j, true);
                            break;
                        }
                    }
                    if (!hasEnemy) {
                        message = "此处无敌人";
                    }
                } else {
                    // A zero direction points at the unit's own cell.
                    message = "不能攻击自己";
                }
            } else {
                boolean foundEnemy = playerUnits[currentUnit].dx != 0 || playerUnits[currentUnit].dy != 0;
                if (foundEnemy) {
                    boolean hasEnemy = false;

                    for (int i = 0; i < 5; i++) {
                        if (enemyUnits[i].alive
                                && enemyUnits[i].x == playerUnits[currentUnit].dx * TILE_SIZE + playerUnits[currentUnit].x
                                && enemyUnits[i].y == playerUnits[currentUnit].dy * TILE_SIZE + playerUnits[currentUnit].y) {
                            hasEnemy = true;
                            fight(currentUnit, i, true);
                            break;
                        }
                    }
                    if (!hasEnemy) {
                        selecting = true;
                    }
                } else {
                    selecting = true;
                }
            }
        }
    }

    /**
     * Resolves one exchange: player unit player against enemy unit enemy, or, with playerTurn
     * false, enemy unit player against player unit enemy. Strengths come from facing bonus,
     * terrain factor and morale; the defender loses attacker hp * c / (d * 10) + 1, and a survivor
     * may strike back. It starts the attack animation and costs the attacker 30 action points.
     */
    public void fight(int player, int enemy, boolean playerTurn) {
        selecting = false;

        actionStep = 0;
        showMap = true;

        if (playerTurn) {
            // a is 10 when the attacker strikes the way it faces, 7 when dx is 0, and 3 when it
            // strikes behind itself.
            int a = playerUnits[player].dx * playerUnits[player].facing;
            a = a > 0 ? attackFacingBonus[0] : a == 0 ? attackFacingBonus[1] : attackFacingBonus[2];
            // b is 3 for a defender struck from behind, 7 when dx is 0, and 10 for one facing its
            // attacker.
            int b = playerUnits[player].dx * enemyUnits[enemy].facing;
            b = b > 0 ? defenseFacingBonus[2] : b == 0 ? defenseFacingBonus[1] : defenseFacingBonus[0];
            // Example: a 10, terrain factor 20 and morale 100 give c = 10 * 20 * 100 / 1000 = 20.
            int c = a * terrainFactors[playerUnits[player].type][Math.abs(terrainTypes[playerUnits[player].y + playerUnits[player].x / TILE_SIZE])] * playerUnits[player].morale / 1000;
            int d = b * terrainFactors[enemyUnits[enemy].type][Math.abs(terrainTypes[enemyUnits[enemy].y + enemyUnits[enemy].x / TILE_SIZE])] * enemyUnits[enemy].morale / 1000;
            // A morale near its floor of 1 still rounds a strength down to 0; the divisions below
            // take it as 1.
            c = c < 1 ? 1 : c;
            d = d < 1 ? 1 : d;

            // Example: 300 attackers with c 20 against d 10 remove 300 * 20 / 100 + 1 = 61.
            enemyUnits[enemy].hp -= playerUnits[player].hp * c / (d * 10) + 1;

            if (enemyUnits[enemy].hp > 0) {
                if (enemy != 1 && player != 1) {
                    // The counter blow uses the defender's remaining hp with the strengths
                    // swapped.
                    playerUnits[player].hp -= enemyUnits[enemy].hp * d / (c * 10) + 1;
                }
            }

            playerUnits[player].actionPoints -= 30;
        } else {
            int a = enemyUnits[player].dx * enemyUnits[player].facing;
            a = a > 0 ? attackFacingBonus[0] : a == 0 ? attackFacingBonus[1] : attackFacingBonus[2];
            int b = enemyUnits[player].dx * playerUnits[enemy].facing;
            b = b > 0 ? defenseFacingBonus[2] : b == 0 ? defenseFacingBonus[1] : defenseFacingBonus[0];

            int c = a * terrainFactors[enemyUnits[player].type][Math.abs(terrainTypes[enemyUnits[player].y + enemyUnits[player].x / TILE_SIZE])] * enemyUnits[player].morale / 1000;
            int d = b * terrainFactors[playerUnits[enemy].type][Math.abs(terrainTypes[playerUnits[enemy].y + playerUnits[enemy].x / TILE_SIZE])] * playerUnits[enemy].morale / 1000;
            c = c < 1 ? 1 : c;
            d = d < 1 ? 1 : d;

            playerUnits[enemy].hp -= enemyUnits[player].hp * c / (d * 10) + 1;

            if (playerUnits[enemy].hp > 0) {
                if (enemy != 1 && player != 1) {
                    enemyUnits[player].hp -= playerUnits[enemy].hp * d / (c * 10) + 1;
                }
            }

            enemyUnits[player].actionPoints -= 30;
        }

        // dead is set on either side at hp 0 or below; alive is not changed here.
        Unit u = playerTurn ? enemyUnits[enemy] : enemyUnits[player];
        if (u.hp <= 0) {
            u.dead = true;
        }
        u = playerTurn ? playerUnits[player] : playerUnits[enemy];
        if (u.hp <= 0) {
            u.dead = true;
        }
    }

    /**
     * Ends a battle: reloads map images, returns surviving player soldiers to troops and enemy
     * survivors to their army, pays back army[5], cuts goodwill by 20 and ends any treaty, then
     * settles the outcome with its event code. A lost defence also costs population, gold and
     * food, tearing down buildings when idle people run short.
     */
    public void finishBattle(boolean victory) {
        busy = true;
        inBattle = false;

        loadSceneImages(false);

        int cost = 0;
        int survivorStrength = 0;

        armies[enemyArmyIndex].goodwill -= 20;
        if (armies[enemyArmyIndex].goodwill < 0) {
            armies[enemyArmyIndex].goodwill = 0;
        }
        armies[enemyArmyIndex].treatyYears = 0;
        for (int i = 0; i < 5; i++) {
            army[i] = 0;

            if (playerUnits[i].alive) {
                troops[i] += playerUnits[i].hp;
                // cost weighs player survivors, trained types double; a player attack destroys the
                // rival only when cost exceeds its population.
                cost += playerUnits[i].hp * (i == 0 ? 1 : 2);
                playerUnits[i].alive = false;
                playerUnits[i].hp = 0;
            }
            if (enemyUnits[i].alive) {
                armies[enemyArmyIndex].troops[i] += enemyUnits[i].hp;
                survivorStrength += enemyUnits[i].hp * (i == 0 ? 1 : 2);
                enemyUnits[i].alive = false;
                enemyUnits[i].hp = 0;
            }
        }
        // Gold taken into battle and not spent comes back win or lose.
        treasury += army[5];

        if (victory) { // 胜利
            if (!playerAttacks) {
                // Winning a defence pays 2000 gold and 2000 food and rebuilds the rival's forces
                // from its population.
                treasury += 2000;
                goods[0] += 2000;
                // For example, population 1000 gives fp 200: population falls by 600, slot 0 gains
                // 200, and slots 1–4 gain 100 each. The amounts balance only when fp is even.
                int fp = armies[enemyArmyIndex].population / 5;
                armies[enemyArmyIndex].troops[0] += fp;
                armies[enemyArmyIndex].population -= fp * 3;
                for (int i = 1; i < 5; i++) {
                    armies[enemyArmyIndex].troops[i] += fp / 2;
                }
                actionCode = 20 + enemyArmyIndex;
                hasMessage = true;
            } else {
                // If the weighted survivors are within the army's population, the army is rebuilt. Its
                // part values are overwritten, not added. Otherwise the army is removed.
                if (cost <= armies[enemyArmyIndex].population) {
                    treasury += 2000;
                    armies[enemyArmyIndex].troops[0] = armies[enemyArmyIndex].population / 5;
                    armies[enemyArmyIndex].population -= armies[enemyArmyIndex].troops[0] * 3;
                    for (int i = 1; i < 5; i++) {
                        armies[enemyArmyIndex].troops[i] = armies[enemyArmyIndex].troops[0] / 2;
                    }
                    actionCode = 20 + enemyArmyIndex;
                    hasMessage = true;
                } else {
                    armies[enemyArmyIndex].active = false;
                    treasury += 10000;
                    actionCode = 30 + enemyArmyIndex;
                    hasMessage = true;
                }
            }
        } else { // 失败
            // Every defeat costs 2000 gold before the final clamp.
            treasury -= 2000;
            actionCode = 40 + enemyArmyIndex;
            hasMessage = true;

            // The enemy's weighted surviving strength sets the loss: 1× population and idlePeople, 5×
            // treasury, 10× goods.
            if (!playerAttacks) {
                population -= survivorStrength;
                treasury -= 5 * survivorStrength;
                goods[0] -= 10 * survivorStrength;

                idlePeople -= survivorStrength;
                // 人口不足时拆除建筑补足
                if (idlePeople < 0) {
                    // Buildings are torn down in row-major order over the 48 × 48 map until the
                    // refunds cover the deficit. If they never do, idlePeople stays 0.
                    int left = idlePeople;
                    idlePeople = 0;

                    for (int i = 0; i < 48 * 48; i++) {
                        byte tile = mapTiles[i];
                        // Only tiles 3 and 6–15 count. buildWorkers is indexed from tile 3.
                        if (tile == 3 || (tile > 5 && tile < 16)) {
                            left += buildWorkers[tile - 3];
                            // The size in tiles is buildingSizes[tile] / 16. The
                            // block origin is column/row + 1 − size.
                            clearBlock(i % 48 + 1 - buildingSizes[tile] / 16, i / 48 + 1 - buildingSizes[tile] / 16,
                                    buildingSizes[tile] / 16 - 1);
                            if (left >= 0) {
                                idlePeople = left;
                                break;
                            }
                        }
                    }
                    // Counts, caps and idleMax are rebuilt from the map after the teardown.
                    updateCounts();
                }
            }

            // Resource and goods are clamped at zero after all losses.
            if (treasury < 0) {
                treasury = 0;
            }

            if (goods[0] < 0) {
                goods[0] = 0;
            }
        }
        // Both sides' forces have changed, so ranks are recomputed.
        computeRanking();
        busy = false;
    }

    /**
     * Monthly checks of army food, morale and food: a shortfall shows its warning, and one still
     * there at the next check is punished.
     * @param month month index, as counters[1]
     */
    public void monthlyChecks(int month) {
        switch (month) {
            case 0:
                // The upkeep is 5 for each unit across the five counts; for example, 12 units need
                // 60 from goods[0]. A shortfall costs 10 morale and 1000 of the treasury, both floored at 0,
                // and empties goods[0].
                if (warningLines[1] == 10) {
                    if (goods[0] < (troops[0] + troops[1] + troops[2] + troops[3] + troops[4]) * 5) {
                        // The penalty overwrites slot 1 with its own line count, using up the arm
                        // until the next warning sets it to 10 again.
                        warningLines[1] = warnings[1].length() / charsPerLine;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        treasury -= 1000;
                        if (treasury < 0) treasury = 0;
                        goods[0] = 0;
                        showMessage(1);
                    } else {
                        goods[0] -= (troops[0] + troops[1] + troops[2] + troops[3] + troops[4]) * 5;
                        warningLines[1] = 0;
                    }
                }
                break;
            // In month 11 a shortfall in troop upkeep only warns; the penalty comes in month 0 if
            // the warning armed slot 1.
            case 11:
                if (goods[0] < (troops[0] + troops[1] + troops[2] + troops[3] + troops[4]) * 5) {
                    warningLines[0] = warnings[0].length() / charsPerLine;
                    showMessage(0);
                } else {
                    goods[0] -= (troops[0] + troops[1] + troops[2] + troops[3] + troops[4]) * 5;
                }
                break;
            // Morale under 60 warns in month 2; month 3 punishes if it is still under 60, and at
            // exactly 0 the realm falls with code 55.
            case 2:
                if (morale < 60) {
                    warningLines[2] = warnings[2].length() / charsPerLine;
                    showMessage(2);
                }
                break;
            case 3:
                if (warningLines[3] == 0x0a) {
                    if (morale == 0) {
                        this.hasMessage = true;
                        this.actionCode = 55;
                    } else if (morale < 60) {
                        warningLines[3] = warnings[3].length() / charsPerLine;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        treasury -= 1000;
                        if (treasury < 0) treasury = 0;
                        goods[0] -= 1000;
                        if (goods[0] < 0) goods[0] = 0;
                        showMessage(3);
                    } else {
                        warningLines[3] = 0;
                    }
                }
                break;
            // Month 8 warns when food is below 2 per person and otherwise takes it; month 9
            // punishes if the shortfall remains.
            case 8:
                if (goods[0] < population * 2) {
                    warningLines[4] = warnings[4].length() / charsPerLine;
                    showMessage(4);
                } else {
                    goods[0] -= population * 2;
                }
                break;
            case 9:
                if (warningLines[5] == 10) {
                    if (goods[0] < population * 2) {
                        warningLines[5] = warnings[5].length() / charsPerLine;
                        goods[0] = 0;
                        treasury -= 1000;
                        if (treasury < 0) treasury = 0;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        showMessage(5);
                    } else {
                        goods[0] -= population * 2;
                        warningLines[5] = 0;
                    }
                }
                break;
        }
    }

    /**
     * 显示消息
     * @param action 消息索引
     */
    private void showMessage(int action) {
        this.hasMessage = true;
        // lens holds each warning's full-line count, the same value monthlyChecks starts
        // warningLines from.
        int[] lens = new int[6];
        for (int i = 0; i < 6; i++) {
            lens[i] = warnings[i].length() / charsPerLine;
        }
        // Every menu layer is closed so the warning shows on the bare map.
        resetStates(0);
        statusLine = null;
        // warningLines[action] 为剩余的行数，按行截取消息文本
        if (warningLines[action] != 0) {
            // The line shown is lens - remaining; with 3 full lines and 3 left it is characters 0
            // to charsPerLine.
            statusLine = warnings[action]
                    .substring(charsPerLine * (lens[action] - warningLines[action]),
                    charsPerLine * (lens[action] - warningLines[action]) + charsPerLine);
        } else {
            // With no full lines left, the tail after the last full line is shown.
            statusLine = warnings[action]
                    .substring(charsPerLine * (lens[action] - warningLines[action]));
            // Finishing an even-indexed message sets the next odd slot to 10, which is what
            // monthlyChecks cases 0, 3 and 9 test before they apply their penalty.
            if (action % 2 == 0) {
                warningLines[action + 1] = 0x0a;
            }
        }
    }

    /**
     * 应用回合效果
     * @param turn 回合阶段
     */
    public void applyTurnEffects(int turn) {
        if (turn == 0) {
            int prevPeople = idlePeople;
            // Settlements grow idle people: 5 per village, 10 per town and 20 per palace.
            idlePeople += buildingCounts[0x14] * 5 + buildingCounts[0x12] * 10 + buildingCounts[0x13] * 20;
            if (idlePeople > idleMax) {
                idlePeople = idleMax;
            }
            // Gold rises only by the growth that survived the idleMax cap. With 95 idle, a cap of
            // 100 and 20 growth, population gains 5.
            population += idlePeople - prevPeople;
            // With population 200, taxRate 50 and morale 100, this adds 100; integer division drops any
            // remainder.
            treasury += population * taxRate * morale / 10000;
            for (int i = 1; i < 5; i++) {
                // Each producer and its upgrade yield 20 of goods 1..4 scaled by morale; 2 lumber
                // yards at morale 50 give 20.
                goods[i] += (buildingCounts[i + 4] + buildingCounts[i + 8]) * 20 * morale / 100;
            }
        } else if (turn == 1) {
            for (int i = 1; i < 5; i++) {
                // At most buildingCounts[i+8]*20 is converted, and never more than goods[i]/4, so
                // goods[i] is never drawn below zero here. For example, bonus 2 and goods 100 give
                // converted = 25, so goods[i] drops by 100 and goods[i+4] gains 25*morale/100.
                int converted = Math.min(buildingCounts[i + 8] * 20, goods[i] / 4);
                goods[i + 4] += converted * morale / 100;
                goods[i] -= converted * 4;
            }
            int prevPeople = idlePeople;
            // Each courtyard adds one idle person, limited by idleMax.
            idlePeople += buildingCounts[1];
            if (idlePeople > idleMax) {
                idlePeople = idleMax;
            }
            population += idlePeople - prevPeople;
        } else if (turn == 2) {
            // Each field yields 80 food scaled by morale; 3 fields at morale 75 give 180.
            goods[0] += buildingCounts[0] * morale * 80 / 100;
            // Markets pay 1000 and trade markets 2000 each, independent of taxRate.
            treasury += buildingCounts[3] * 1000 + buildingCounts[4] * 2000;
        }
    }

    /**
     * A rival's moves. Not advancing, it rolls a threat for army code. Advancing, a threat still
     * pending under code becomes its arrival (code + 10), and an arrival's code 20 + army starts
     * the defence.
     */
    public void rivalMoves(boolean advancing, int code) {
        if (!advancing) {
            // Both rolls must pass. The enemy's weighted strength has to beat a roll over the
            // player's, where unit type 0 counts once and the others count twice.
            // A player without troops rolls 0.
            if (nextRandom(100) + 1 > armies[code].goodwill
                    && nextRandom(troops[0] + troops[1] * 2 + troops[2] * 2
                    + troops[3] * 2 + troops[4] * 2 + 1) < armies[code].troops[0]
                    + armies[code].troops[1] * 2 + armies[code].troops[2] * 2
                    + armies[code].troops[3] * 2 + armies[code].troops[4] * 2) {
                this.actionCode = code;
                this.hasMessage = true;
                resetStates(0);
                this.pending = false;
            }
        } else if (code > 9 || this.actionCode != code) {
            if (code > 19) {
                // 出兵
                this.playerAttacks = false;
                for (int j = 0; j < 5; j++) {
                    // A defence commits every troop of every type.
                    army[j] = troops[j];
                }
                army[5] = amounts[5];
                this.actionCode = -1;
                // code - 20 is the rival index.
                startBattle(code - 20);
            } else {
                this.actionCode = -1;
            }
        } else {
            // Repeating the same code shows its follow-up message, 10 codes higher.
            this.actionCode += 10;
            this.hasMessage = true;
            resetStates(0);
            this.pending = false;
        }
    }

    /**
     * 开始战斗
     * @param army 敌军索引
     */
    private void startBattle(int army) {
        // busy hides the half-built field from paint and keys.
        this.busy = true;
        passable = null;
        // 256 cells, 16 by 16, all free until units take their places.
        passable = new boolean[0x100];
        for (int i = 0; i < 0x100; i++) {
            passable[i] = true;
        }
        terrainTypes = null;
        terrainTypes = new int[0x100];

        // One of five battle maps, /battle0.txt to /battle4.txt, picked at random.
        this.inputStreamChoose = this.getClass()
            .getResourceAsStream("/battle" + formatCount(nextRandom(5) % 5) + ".txt");

        this.readLevelData(this.inputStreamChoose);
        this.loadSceneImages(true);

        for (int i = 0; i < 5; i++) {
            // 出兵，加入战场
            troops[i] -= this.army[i];
            goods[0] -= this.army[i] * 10;
        }
        treasury -= this.army[5];
        this.enemyArmyIndex = army;

        // 初始化兵力
        for (int i = 0; i < 5; i++) {
            if (this.army[i] != 0) {
                this.playerUnits[i].alive = true;
                this.playerUnits[i].dead = false;
                this.playerUnits[i].hp = this.army[i];
                this.playerUnits[i].type = i;
                playerUnits[i].reset();
                playerUnits[i].facing = nextRandom(2);
                // A zero roll becomes -1, so terrainTypes is never 0.
                if (playerUnits[i].facing == 0) {
                    playerUnits[i].facing = -1;
                }

                // currentUnit ends at the highest committed type, and the view centres on it.
                this.currentUnit = i;
                this.cursorCol = 0;
                this.cursorRow = 0;
                this.scrollX = (this.playerUnits[i].x - this.screenWidth / 32 * 16 > 0 ? (this.playerUnits[i].x
                        - this.screenWidth / 32 * 16)
                        : 0);
                this.scrollY = (this.playerUnits[i].y - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[i].y
                        - this.screenHeight / 32 * 16)
                        : 0);
            }
            // Rival parts of more than 5 soldiers take the field: all of them when the player
            // attacks, three fifths in a defence, so 1000 sends 600.
            if (this.armies[army].troops[i] > 5) {
                this.enemyUnits[i].alive = true;
                this.enemyUnits[i].dead = false;
                this.enemyUnits[i].hp = this.armies[army].troops[i] * (this.playerAttacks ? 5 : 3) / 5;
                this.armies[army].troops[i] -= this.armies[army].troops[i] * (this.playerAttacks ? 5 : 3) / 5;
                this.enemyUnits[i].type = i;
                this.enemyUnits[i].unitId = i + 5;
                enemyUnits[i].reset();
                enemyUnits[i].facing = nextRandom(2);
                if (enemyUnits[i].facing == 0) {
                    enemyUnits[i].facing = -1;
                }
            }
        }

        this.busy = false;
        this.inBattle = true;
    }

    public void paint(Graphics g) {
        if (!this.busy) {
            // 背景
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(this.font);
            // Measured once per game, on the first paint after startGame.
            if (!this.fontMeasured) {
                this.fontHeight = g.getFont().getHeight();
                this.charWidth = g.getFont().stringWidth("按");
                // A zero-width font falls back to 10, so later divisions by charWidth are safe.
                this.charWidth = ((this.charWidth == 0) ? (this.charWidth += 10) : this.charWidth);
                // charsPerLine leaves an 8-pixel margin on each side.
                this.charsPerLine = (this.screenWidth - (0x08 << 1))
                        / ((this.charWidth == 0) ? (this.charWidth + 1) : this.charWidth);

                this.fontMeasured = true;
            }

            if (this.inBattle) {
                // 场景
                paintScene(g);
            } else {
                this.paintMap(g);
            }
        }
        // A garbage collection is requested after every frame.
        System.gc();
    }

	/**
	 * Draws the visible map plus a 48-pixel margin right and below, so anchors just off screen
	 * still draw the parts that reach back into view. Then it adds the season overlay, the open
	 * dialog, menu or panel, and the status bar with gold, food and idle people.
	 */
	private void paintMap(Graphics g)
	{
		int tileIndex = 0;
		// Clamped to the map: 768 pixels wide and 784 tall, which includes row 48.
		int screenRight = viewX + screenWidth + 48 < 768 ? viewX + screenWidth + 48 : 768;
		int screenBottom = viewY + screenHeight + 48 < 784 ? viewY + screenHeight + 48 : 784;
		// 地图共 48 列，每格 16 像素
		for(int y = viewY; y < screenBottom; y += 16)
		{
			for(int x = viewX; x < screenRight; x += 16)
			{
				// With y a multiple of 16, y * 3 equals row * 48, so the index is col + row * 48;
				// x 32, y 64 gives 2 + 192 = 194. This needs viewX and viewY on 16-pixel steps.
				tileIndex = mapTiles[x / 16 + y * 3];
				// Covered cells of settlements (-21..-23) and of a trade market (-7) show the road
				// picture as their ground.
				if(tileIndex < -20 && tileIndex > -24 || tileIndex == -7)
				{
					// Each cell is clipped to 16 by 16 so only its slot of the sheet shows. spriteColumns
					// and spriteRows give the sheet position per tile code.
					g.setClip(x - viewX, y - viewY, 16, 16);
					g.drawImage(tileImage, x - viewX - spriteColumns[5], y - viewY - spriteRows[5], 0);
				}
				else
				{
					// Positive codes 2..23 except road are drawn from their anchor, reaching up
					// and left over their covered cells.
					if(tileIndex >= 2 && tileIndex <= 23 && tileIndex != 5)
					{
						if(tileIndex == 2)
						{
							g.setClip(x - viewX, y - viewY, 16, 16);
							g.drawImage(tileImage, x - viewX - spriteColumns[2], y - viewY - spriteRows[2], 0);
						}
						else if(tileIndex >= 8 && tileIndex != 16)
						{
							if(tileIndex < 16)
							{
								// 3 by 3 buildings (8..15): ground and a base picture fill the
								// 48-pixel square, then the building part is drawn through the
								// clip packed in clipOffsets and clipSizes.
								g.setClip(x - viewX - 32, y - viewY - 32, 48, 48);
								// In months 0, 1 and 11 the ground comes from winterGroundImage instead of
								// slot 0 of tileImage.
								if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0)
								{
									g.drawImage(tileImage, x - viewX - spriteColumns[0], y - viewY - spriteRows[0], 0);
								}
								else
								{
									g.drawImage(winterGroundImage, x - viewX, y - viewY, 0);
								}
								g.drawImage(buildingImage, x - viewX - 32, y - viewY - 32, 0);
								g.setClip(x - viewX - 32 + clipOffsets[tileIndex - 8] / 100, y - viewY - 32 + clipOffsets[tileIndex - 8] % 100, clipSizes[tileIndex - 8] / 100, clipSizes[tileIndex - 8] % 100);
								g.drawImage(buildingImage, x - viewX - 32 + clipOffsets[tileIndex - 8] / 100 - spriteColumns[tileIndex], y - viewY - 32 + clipOffsets[tileIndex - 8] % 100 - spriteRows[tileIndex], 0);
							}
							else if(tileIndex < 21)
							{
								// Troop camps 17..20 share code 16's yard as their base and use
								// clip entry 8 for the building part.
								g.setClip(x - viewX - 16, y - viewY - 16, 32, 32);
								g.drawImage(buildingImage, x - viewX - 16 - spriteColumns[16], y - viewY - 16 - spriteRows[16], 0);
								g.setClip(x - viewX - 16 + clipOffsets[8] / 100, y - viewY - 16 + clipOffsets[8] % 100, clipSizes[8] / 100, clipSizes[8] % 100);
								g.drawImage(buildingImage, x - viewX - 16 + clipOffsets[8] / 100 - spriteColumns[tileIndex], y - viewY - 16 + clipOffsets[8] % 100 - spriteRows[tileIndex], 0);
							}
							else
							{
								// Settlements draw baseImage over their 64-pixel square.
								g.setClip(x - viewX - 48, y - viewY - 48, 64, 64);
								g.drawImage(baseImage, x - viewX - 48, y - viewY - 48, 0);
							}
						}
						else
						{
							g.setClip(x - viewX, y - viewY, 16, 16);
							// One-cell and 2 by 2 buildings (3, 4, 6, 7 and 16): ground, or road
							// under a trade market, then the picture clipped to buildingSizes.
							if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0 || tileIndex == 7)
							{
								g.drawImage(tileImage, x - viewX - spriteColumns[tileIndex == 7 ? 5 : 0], y - viewY - spriteRows[tileIndex == 7 ? 5 : 0], 0);
							}
							else
							{
								g.drawImage(winterGroundImage, x - viewX, y - viewY, 0);
							}
							g.setClip(x - viewX + 16 - buildingSizes[tileIndex], y - viewY + 16 - buildingSizes[tileIndex], buildingSizes[tileIndex], buildingSizes[tileIndex]);
							g.drawImage(buildingImage, x - viewX + 16 - buildingSizes[tileIndex] - spriteColumns[tileIndex], y - viewY + 16 - buildingSizes[tileIndex] - spriteRows[tileIndex], 0);
						}
					}
					else
					{
						// Empty land, covered cells and terrain draw ground first, then the cell's
						// own picture when it has one.
						g.setClip(x - viewX, y - viewY, 16, 16);
						if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0)
						{
							g.drawImage(tileImage, x - viewX - spriteColumns[0], y - viewY - spriteRows[0], 0);
						}
						else
						{
							g.drawImage(winterGroundImage, x - viewX, y - viewY, 0);
						}
						if(tileIndex == 1)
						{
							g.setClip(x - viewX, y - viewY, 16, 16);
							g.drawImage(tileImage, x - viewX - spriteColumns[tileIndex], y - viewY - spriteRows[tileIndex], 0);
						}
						else if(tileIndex == 5)
						{
							g.setClip(x - viewX, y - viewY, 16, 16);
							g.drawImage(tileImage, x - viewX - spriteColumns[5], y - viewY - spriteRows[5], 0);
						}
						else if(tileIndex == 24)
						{
							g.setClip(x - viewX, y - viewY, 16, 16);
							g.drawImage(tileImage, x - viewX - spriteColumns[tileIndex], y - viewY - spriteRows[tileIndex], 0);
						}
						else if(tileIndex == 26)
						{
							// A wall anchor draws two cells tall, over the covered cell above it.
							g.setClip(x - viewX, y - viewY - 16, 16, 32);
							g.drawImage(buildingImage, x - viewX - spriteColumns[tileIndex], y - viewY - 16 - spriteRows[tileIndex], 0);
						}
						else if(tileIndex == 25)
						{
							// Mines draw a 2 by 2 picture from tileImage, up and left of the
							// anchor.
							g.setClip(x - viewX - 16, y - viewY - 16, 32, 32);
							g.drawImage(tileImage, x - viewX - 16 - spriteColumns[tileIndex], y - viewY - 16 - spriteRows[tileIndex], 0);
						}
						else if(tileIndex > 26)
						{
							// Codes above 26 draw a 2 by 2 piece from buildingImage.
							g.setClip(x - viewX - 16, y - viewY - 16, 32, 32);
							g.drawImage(buildingImage, x - viewX - 16 - spriteColumns[tileIndex], y - viewY - 16 - spriteRows[tileIndex], 0);
						}
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Season 1 particles are drawn in map coordinates, so they scroll with the view.
		if((counters[1] + 1) / 3 == 1)
		{
			for(int y = 0; y < 8; y++)
			{
				g.setClip(spriteX[y] - viewX, spriteY[y] - viewY, 10, 10);
				g.drawImage(seasonImages[1], spriteX[y] - viewX - (mirrored ? 10 : 0), spriteY[y] - viewY, 0);
			}
		}
		else if((counters[1] + 1) / 3 == 3)
		{
			// Season 3 particles are drawn in screen coordinates; odd ones use the second 8-pixel
			// frame.
			for(int y = 0; y < 4; y++)
			{
				g.setClip(spriteX[y], spriteY[y], 8, 8);
				g.drawImage(seasonImages[3], spriteX[y] - y % 2 * 8, spriteY[y], 0);
			}
		}
		else
		{
			int season = (counters[1] + 1) / 3 % 4;
			g.drawImage(seasonImages[season], 0, spriteY[0], 0);
			// A second copy one screen height higher fills the gap as spriteY[0] moves down.
			g.drawImage(seasonImages[season], 0, spriteY[0] - screenHeight, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(dialogOpen)
		{
			String[] labels = {"继续游戏", "保存游戏", "游戏帮助", "返回主菜单"};
			drawDialog(g, 96, 96, 4, dialogType, labels, false);
			if(confirmExit)
			{
				drawDialog(g, 112, 66, 1, 0, new String[]{"确定要退出？", " "}, true);
			}
		}
		else if(tileInfoOpen)
		{
			paintTerrainInfo(g);
			if(confirmExit)
			{
				drawDialog(g, 112, 66, 1, 0, null, true);
			}
		}
		else if(buildMode)
		{
			// The building ghost at the cursor follows the same picture rules as placed buildings,
			// but is drawn from the footprint's top-left.
			int mapIndex = cursor + 3;
			if(mapIndex == 2)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(tileImage, cursorX - viewX - spriteColumns[mapIndex], cursorY - viewY - spriteRows[mapIndex], 0);
			}
			else if(mapIndex >= 8 && mapIndex != 16)
			{
				if(mapIndex < 16)
				{
					g.setClip(cursorX - viewX, cursorY - viewY, 48, 48);
					g.drawImage(buildingImage, cursorX - viewX, cursorY - viewY, 0);
					g.setClip(cursorX - viewX + clipOffsets[mapIndex - 8] / 100, cursorY - viewY + clipOffsets[mapIndex - 8] % 100, clipSizes[mapIndex - 8] / 100, clipSizes[mapIndex - 8] % 100);
					g.drawImage(buildingImage, cursorX - viewX + clipOffsets[mapIndex - 8] / 100 - spriteColumns[mapIndex], cursorY - viewY + clipOffsets[mapIndex - 8] % 100 - spriteRows[mapIndex], 0);
				}
				else if(mapIndex < 21)
				{
					g.setClip(cursorX - viewX, cursorY - viewY, 32, 32);
					g.drawImage(buildingImage, cursorX - viewX - spriteColumns[16], cursorY - viewY - spriteRows[16], 0);
					g.setClip(cursorX - viewX + clipOffsets[8] / 100, cursorY - viewY + clipOffsets[8] % 100, clipSizes[8] / 100, clipSizes[8] % 100);
					g.drawImage(buildingImage, cursorX - viewX + clipOffsets[8] / 100 - spriteColumns[mapIndex], cursorY - viewY + clipOffsets[8] % 100 - spriteRows[mapIndex], 0);
				}
			}
			else
			{
				g.setClip(cursorX - viewX, cursorY - viewY, buildingSizes[mapIndex], buildingSizes[mapIndex]);
				g.drawImage(buildingImage, cursorX - viewX - spriteColumns[mapIndex], cursorY - viewY - spriteRows[mapIndex], 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The outline is red when placementBlocked is true and blue otherwise.
			if(placementBlocked)
			{
				g.setColor(255, 0, 0);
			}
			else
			{
				g.setColor(0, 0, 255);
			}
			g.drawRect(cursorX - viewX, cursorY - viewY, buildingSizes[mapIndex], buildingSizes[mapIndex]);
			// buildProgress 100 routes blockReason through paintEventMessage.
			if(hasMessage && buildProgress == 100)
			{
				paintEventMessage(g, buildProgress);
			}
			if(message != null)
			{
				drawOutlinedText(g, 16711680, 16711680, 255, message, screenWidth - g.getFont().stringWidth(message) - 5, screenHeight - 70, 0);
				drawOutlinedText(g, 16711680, 16711680, 255, "“5”键退出", screenWidth - g.getFont().stringWidth("“5”键退出") - 5, screenHeight - 50, 0);
			}
		}
		else if(!menuListOpen)
		{
			// On the bare map the cursor frame is drawn; with the bar open, the four bar entries
			// are listed with the chosen one in another colour.
			if(!commandBarOpen && !dialogOpen)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(frameImage, cursorX - viewX - 64, cursorY - viewY, 0);
			}
			else
			{
				if(dialogType == 0)
				{
					drawOutlinedText(g, 255, 255, 0, "内政", screenWidth - 28, 8, 0);
				}
				else
				{
					drawOutlinedText(g, 16776960, 16776960, 0, "内政", screenWidth - 28, 8, 0);
				}
				if(dialogType == 1)
				{
					drawOutlinedText(g, 255, 255, 0, "军事", screenWidth - 28, screenHeight / 4 + 8, 0);
				}
				else
				{
					drawOutlinedText(g, 16776960, 16776960, 0, "军事", screenWidth - 28, screenHeight / 4 + 8, 0);
				}
				if(dialogType == 2)
				{
					drawOutlinedText(g, 255, 255, 0, "外交", screenWidth - 28, 2 * screenHeight / 4 + 8, 0);
				}
				else
				{
					drawOutlinedText(g, 16776960, 16776960, 0, "外交", screenWidth - 28, 2 * screenHeight / 4 + 8, 0);
				}
				if(dialogType == 3)
				{
					drawOutlinedText(g, 255, 255, 0, "情报", screenWidth - 28, 3 * screenHeight / 4 + 8, 0);
				}
				else
				{
					drawOutlinedText(g, 16776960, 16776960, 0, "情报", screenWidth - 28, 3 * screenHeight / 4 + 8, 0);
				}
			}
			drawOutlinedText(g, 255, 255, 0, "右软键切换模式", 4, screenHeight - 20, 0);
		}
		else if(menuListOpen && !panelOpen)
		{
			if(dialogType >= 3)
			{
				// Intel lists home first, then the rivals, nation + 4 entries in all.
				String[] labels = new String[nation + 4];
				labels[0] = "本国";
				for(int i = 0; i < nation + 3; ++i)
				{
					labels[i + 1] = nationNames[nation][i];
				}
				drawDialog(g, 56, (nation + 4) * 20 + 16, nation + 4, selectedItem, labels, false);
			}
			else
			{
				drawDialog(g, 56, menuItems[dialogType].length * 20 + 16, menuItems[dialogType].length, selectedItem, menuItems[dialogType], false);
			}
			if(message != null)
			{
				g.setColor(255, 0, 0);
				g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight - fontHeight - 2, 0);
			}
		}
		else if(panelOpen && dialogType == 2 && !inSubPanel)
		{
			if(selectedItem < 3)
			{
				drawDialog(g, 56, (nation + 3) * 20 + 16, nation + 3, cursor, nationNames[nation], false);
			}
			else
			{
				int length;
				if(buildingCounts[4] == 0)
				{
					length = 5;
				}
				else
				{
					length = 9;
				}
				// Width 16 + 40 * (length / 4) gives 56 for 5 goods and 96 for 9, and 9 entries
				// make drawDialog use its two-column layout.
				drawDialog(g, 16 + 40 * (length / 4), 116, length, cursor, goodsNames, false);
			}
			if(message != null)
			{
				g.setColor(255, 0, 0);
				g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight - fontHeight - 3, 0);
			}
		}
		else if(panelOpen)
		{
			// Panels are 128 pixels square; their content is drawn in a translated 112 by 112 box
			// 8 pixels inside.
			drawDialog(g, 128, 128, 0, 0, null, false);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.translate((screenWidth - 128) / 2 + 8, (screenHeight - 128) / 2 + 8);
			g.setClip(0, 0, 112, 112);
			if(dialogType != 2)
			{
				if(dialogType == 0)
				{
					if(selectedItem == 0)
					{
						drawOutlinedText(g, 255, 255, 0, buildingNames[cursor + 3], (112 - g.getFont().stringWidth(buildingNames[cursor + 3])) / 2, 1, 0);
						String costText = new StringBuffer().append("造价：").append(String.valueOf(buildCosts[cursor])).toString();
						drawOutlinedText(g, 16776960, 16776960, 0, costText, (112 - g.getFont().stringWidth(costText)) / 2, fontHeight + 3, 0);
						if(message == null)
						{
							g.setColor(255, 255, 0);
							// Descriptions wrap at 112 / charWidth characters per line.
							int length = 112 / charWidth;
							for(int textIndex = 0; textIndex < buildingDescriptions[cursor + 3].length() / length + 1; ++textIndex)
							{
								if(textIndex == buildingDescriptions[cursor + 3].length() / length)
								{
									g.drawString(buildingDescriptions[cursor + 3].substring(textIndex * length), 0, (2 + textIndex) * fontHeight + 5, 0);
								}
								else
								{
									g.drawString(buildingDescriptions[cursor + 3].substring(textIndex * length, textIndex * length + length), 0, (2 + textIndex) * fontHeight + 5, 0);
								}
							}
						}
						else if(message != null)
						{
							g.setColor(255, 0, 0);
							// Messages wider than the box are split at half their length onto two
							// lines.
							if(message.length() * charWidth > 112)
							{
								String string = message.substring(0, message.length() / 2);
								g.drawString(string, (112 - g.getFont().stringWidth(string)) / 2, (112 - 3 * fontHeight - 5) / 2, 0);
								String string2 = message.substring(message.length() / 2);
								g.drawString(string2, (112 - g.getFont().stringWidth(string2)) / 2, (112 - 3 * fontHeight - 5) / 2 + fontHeight + 2, 0);
							}
							else
							{
								g.drawString(message, (112 - g.getFont().stringWidth(message)) / 2, (112 - 3 * fontHeight - 5) / 2, 0);
							}
						}
					}
					else if(selectedItem == 1)
					{
						String[] labels = {"税率", " "};
						// The tax preview bar shows taxRate + amounts[0], and the morale line
						// shows what the change would leave.
						drawOptionPanel(g, 100, taxRate + amounts[0], "税率高低会影响人民的民心和国家金钱增长比例",
								new StringBuffer().append("当前民心：").append(String.valueOf(Math.max(morale - amounts[0], 0))).append("％").toString(),
								new StringBuffer().append(String.valueOf(taxRate + amounts[0])).append("％").toString(), labels, 0, null, null, 0);
					}
					else if(selectedItem == 2)
					{
						String[] labels = {"粮食", " "};
						// population must not be 0 here. Food of 5000 for
						// 2000 people adds 2 points, capped at 100.
						drawOptionPanel(g, goods[0], amounts[0], "发放粮食可以提高人民的民心",
								new StringBuffer().append("当前民心：").append(String.valueOf(Math.min(100, morale + amounts[0] / population))).append("％").toString(),
								formatCount(amounts[0]), labels, 0, null, null, 0);
					}
				}
				else if(dialogType == 1)
				{
					if(selectedItem == 0)
					{
						String[] labels = {"新兵", " "};
						// Recruits are limited by idle people and by free capacity, which is
						// troopCaps minus troops.
						drawOptionPanel(g, Math.min(idlePeople, troopCaps[0] - troops[0]), amounts[0], "将闲置人口征召入伍，成为新兵",
								null, formatCount(amounts[0]), labels, 0, null, null, 0);
					}
					else if(selectedItem == 1)
					{
						// Disband rows: recruits first, then the four trained types, each capped
						// at its current count.
						int[] unitCaps = {troops[1], troops[2], troops[3], troops[4]};
						int[] unitAmounts = {amounts[1], amounts[2], amounts[3], amounts[4]};
						String[] labels = {"新兵", "弓兵", "步兵", "骑兵", "水兵"};
						drawOptionPanel(g, troops[0], amounts[0], "新兵遣散或解除高级兵种的武装",
								null, formatCount(amounts[0]), labels, 4, unitCaps, unitAmounts, cursor);
						if(message != null)
						{
							paintEventMessage(g, 200);
						}
					}
					else if(selectedItem == 2)
					{
						// Equip rows show barracks room per trained type, the first row being type
						// 1.
						int[] unitCaps = {troopCaps[2] - troops[2], troopCaps[3] - troops[3], troopCaps[4] - troops[4]};
						int[] unitAmounts = {amounts[2], amounts[3], amounts[4]};
						String[] labels = {"弓兵", "步兵", "骑兵", "水兵"};
						drawOptionPanel(g, troopCaps[1] - troops[1], amounts[1], "给新兵装备武器，变成高级兵种",
								null, formatCount(amounts[1]), labels, 3, unitCaps, unitAmounts, cursor);
						if(message != null)
						{
							paintEventMessage(g, 200);
						}
					}
				}
				else if(dialogType == 3)
				{
					if(selectedItem == 0)
					{
						g.setColor(255, 255, 255);
						// The gold and food icons show only at the top of the page.
						if(currentPage == 0)
						{
							g.setClip(0, 0 - currentPage, 16, 16);
							g.drawImage(frameImage, -80, 0, 0);
							g.setClip(58, 0 - currentPage, 16, 8);
							g.drawImage(frameImage, -38, -8, 0);
						}
						g.setClip(0, 0, 112, 112);
						g.drawString(formatCount(treasury), 18, 0 - currentPage, 0);
						g.drawString(formatCount(goods[0]), 76, 0 - currentPage, 0);
						// Population cap. Two of buildingCounts[20], one of buildingCounts[18] and none of
						// buildingCounts[19] give 10000 + 10000 = 20000.
						g.drawString(new StringBuffer().append("总人口：").append(formatCount(population)).append("/").append(formatCount(buildingCounts[20] * 5000 + buildingCounts[18] * 10000 + buildingCounts[19] * 50000)).toString(), 0, fontHeight + 1 - currentPage, 0);
						g.drawString(new StringBuffer().append("闲人：").append(formatCount(idlePeople)).append("/").append(formatCount(idleMax)).toString(), 0, 2 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("税率：").append(formatCount(taxRate)).append("％").toString(), 0, 3 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("民心：").append(formatCount(morale)).append("％").toString(), 0, 4 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("新兵：").append(formatCount(troops[0])).append("/").append(formatCount(troopCaps[0])).toString(), 0, 5 * (fontHeight + 1) - currentPage, 0);
						String[] labels = {"弓兵", "步兵", "骑兵", "水兵"};
						for(int temp = 0; temp < 4; ++temp)
						{
							g.drawString(new StringBuffer().append(labels[temp]).append("：").append(formatCount(troops[temp + 1])).append("/").append(formatCount(troopCaps[temp + 1])).toString(), 0, (6 + temp) * (fontHeight + 1) - currentPage, 0);
						}
						for(int temp = 1; temp < 9; ++temp)
						{
							g.drawString(new StringBuffer().append(goodsNames[temp]).append("：").append(formatCount(goods[temp])).toString(), 0, (9 + temp) * (fontHeight + 1) - currentPage, 0);
						}
						// Ranks index strengthLabels directly, 0 being the strongest label.
						g.drawString(new StringBuffer().append("军事力量等级：").append(strengthLabels[nation][armyLevel]).toString(), 0, 18 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("综合国力等级：").append(strengthLabels[nation][cityLevel]).toString(), 0, 19 * (fontHeight + 1) - currentPage, 0);
					}
					else
					{
						drawOutlinedText(g, 255, 255, 0, nationNames[nation][selectedItem - 1], (112 - g.getFont().stringWidth(nationNames[nation][selectedItem - 1])) / 2, 1, 0);
						g.setColor(255, 255, 255);
						g.drawString(new StringBuffer().append("友好度：").append(formatCount(armies[selectedItem - 1].goodwill)).toString(), 0, fontHeight + 1 + 3, 0);
						// treatyYears 0 means no alliance. Otherwise it is shown as years.
						g.drawString(new StringBuffer().append("同盟状况").append(armies[selectedItem - 1].treatyYears == 0 ? "没有同盟" : new StringBuffer().append(formatCount(armies[selectedItem - 1].treatyYears)).append("年").toString()).toString(), 0, 2 * (fontHeight + 1) + 3, 0);
						g.drawString(new StringBuffer().append("军事力量等级：").append(strengthLabels[nation][armies[selectedItem - 1].militaryRank]).toString(), 0, 3 * (fontHeight + 1) + 3, 0);
						g.drawString(new StringBuffer().append("综合国力等级：").append(strengthLabels[nation][armies[selectedItem - 1].powerRank]).toString(), 0, 4 * (fontHeight + 1) + 3, 0);
					}
				}
				if(inSubPanel)
				{
					// The sub panel's yes/no box overlays the panel.
					drawDialog(g, 112, 66, 0, 0, null, true);
				}
			}
			else if(dialogType == 2 && inSubPanel)
			{
				if(selectedItem == 0)
				{
					String[] labels = {"黄金", " "};
					drawOptionPanel(g, treasury, amounts[0], new StringBuffer().append("馈赠给").append(nationNames[nation][cursor]).append("黄金，以增加友好度").toString(),
							new StringBuffer().append("当前友好度：").append(formatCount(armies[cursor].goodwill)).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 1)
				{
					String[] labels = {"黄金", " "};
					drawOptionPanel(g, treasury, amounts[0], new StringBuffer().append("馈赠给").append(nationNames[nation][cursor]).append("黄金，以求同盟").toString(),
							new StringBuffer().append("同盟状况").append(armies[cursor].treatyYears == 0 ? "没有同盟" : new StringBuffer().append(formatCount(armies[cursor].treatyYears)).append("年").toString()).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 2)
				{
					// War rows: recruits, four trained types and gold, with current troops and
					// treasury as maxima; armyIndex marks the selected row.
					int[] unitCaps = {troops[1], troops[2], troops[3], troops[4], treasury};
					int[] unitAmounts = {amounts[1], amounts[2], amounts[3], amounts[4], amounts[5]};
					String[] labels = {"新兵", "弓兵", "步兵", "骑兵", "水兵", "黄金"};
					drawOptionPanel(g, troops[0], amounts[0], new StringBuffer().append("对").append(nationNames[nation][cursor]).append("发动战争").toString(),
							null, formatCount(amounts[0]), labels, 5, unitCaps, unitAmounts, armyIndex);
					if(message != null)
					{
						paintEventMessage(g, 200);
					}
				}
				else if(selectedItem == 3)
				{
					String[] labels = {goodsNames[cursor], " "};
					// This is the most that treasury can buy. 1000 gold at price 30 allows 33, and a
					// price of 0 would throw.
					drawOptionPanel(g, treasury / buyPrices[cursor], amounts[0], new StringBuffer().append("购买").append(goodsNames[cursor]).toString(),
							new StringBuffer().append("单价：").append(formatCount(buyPrices[cursor])).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 4)
				{
					String[] labels = {goodsNames[cursor], " "};
					drawOptionPanel(g, goods[cursor], amounts[0], new StringBuffer().append("贩卖").append(goodsNames[cursor]).toString(),
							new StringBuffer().append("单价：").append(formatCount(sellPrices[cursor])).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				if(confirmOpen)
				{
					drawDialog(g, 112, 66, 0, 0, null, true);
				}
			}
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if(!commandBarOpen)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(206, 200, 178);
			// The bar is fontHeight + 18 pixels tall, framed with 8-pixel tiles from frameImage.
			g.fillRect(0, screenHeight - 18 - fontHeight, screenWidth, 18 + fontHeight);
			for(int x = 1; x < screenWidth / 8; ++x)
			{
				g.setClip(x * 8, screenHeight - 18 - fontHeight, 8, 8);
				g.drawImage(frameImage, x * 8 - 32, screenHeight - 18 - fontHeight, 0);
				g.setClip(x * 8, screenHeight - 8, 8, 8);
				g.drawImage(frameImage, x * 8 - 32, screenHeight - 8 - 8, 0);
			}
			for(int y = 1; y < (fontHeight + 18) / 8; ++y)
			{
				g.setClip(0, y * 8 + screenHeight - fontHeight - 18, 8, 8);
				g.drawImage(frameImage, -40, y * 8 + screenHeight - fontHeight - 18, 0);
				g.setClip(screenWidth - 8, y * 8 + screenHeight - fontHeight - 18, 8, 8);
				g.drawImage(frameImage, screenWidth - 8 - 40, y * 8 - 8 + screenHeight - fontHeight - 18, 0);
			}
			g.setClip(0, screenHeight - fontHeight - 18, 8, 8);
			g.drawImage(frameImage, -48, screenHeight - fontHeight - 18, 0);
			g.setClip(0, screenHeight - 8, 8, 8);
			g.drawImage(frameImage, -48, screenHeight - 8 - 8, 0);
			g.setClip(screenWidth - 8, screenHeight - fontHeight - 18, 8, 8);
			g.drawImage(frameImage, screenWidth - 8 - 56, screenHeight - fontHeight - 18, 0);
			g.setClip(screenWidth - 8, screenHeight - 8, 8, 8);
			g.drawImage(frameImage, screenWidth - 8 - 56, screenHeight - 8 - 8, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			// Icons for gold, food and idle people sit beside their values near the top left.
			g.setClip(2, 2, 16, 16);
			g.drawImage(frameImage, -78, 2, 0);
			g.setClip(2, 22, 16, 8);
			g.drawImage(frameImage, -94, 14, 0);
			g.setClip(2, 38, 16, 8);
			g.drawImage(frameImage, -94, 38, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(treasury), 20, 2, 0);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(goods[0]), 20, 18, 0);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(idlePeople), 20, 34, 0);
			// Status line priority: statusLine when actionCode is -1, then the event message, then
			// the date.
			if(hasMessage && actionCode == -1 && statusLine != null)
			{
				g.setColor(255, 0, 0);
				g.drawString(statusLine, 8, screenHeight - 9 - fontHeight, 0);
			}
			else if(hasMessage && actionCode != -1)
			{
				paintEventMessage(g, actionCode);
			}
			else
			{
				// Date line: era name by nation, year counters[0] + 1 and the month text.
				g.drawString(new StringBuffer().append(nation == 0 ? "战国" : nation == 1 ? "帝国" : "皇朝").append(formatCount(counters[0] + 1)).append("年 ").append(monthNames[counters[1]]).toString(), 8, screenHeight - 9 - fontHeight, 0);
			}
			drawOutlinedText(g, 255, 255, 0, "右软键切换模式", 4, screenHeight - 50, 0);
			if(!menuListOpen && !buildMode && !dialogOpen)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(frameImage, cursorX - viewX - 64, cursorY - viewY, 0);
			}
		}
	}

    /**
     * Draws the battle: terrain cells, the scheme area, units, then one overlay among the battle
     * menu, a scheme animation, the normal attack animation, or unit bars and troop counts. The
     * aim cursor and any message go on top.
     */
    private void paintScene(Graphics g) {
        // scrollY is subtracted from every y coordinate, so it serves as the vertical pixel
        // scroll in the same way scrollX serves as the horizontal one. Each cell is drawn by
        // clipping to 16x16 and shifting the sheet so the wanted frame lands in the clip.
        for (int j = scrollY; j < scrollY + screenHeight; j += 16) {
            for (int i = scrollX; i < scrollX + screenWidth; i += 16) {
                g.setClip(i - scrollX, j - scrollY, 16, 16);
                // j is a pixel row and a multiple of 16, so j + i / 16 is row * 16 + column.
                int terrainType = terrainTypes[(i / 16) + j];
                // Terrain 3 takes a different base frame from the sheet; other terrains draw plain
                // ground and then their detail frame.
                if (terrainType != 3) {
                    g.drawImage(tileImage, i - scrollX, j - scrollY, 0);
                } else {
                    g.drawImage(tileImage, i - scrollX - 32, j - scrollY - 32, 0);
                }
                switch (terrainType) {
                    case 0:
                        break;
                    case 1:
                        g.drawImage(tileImage, i - scrollX - 16, j - scrollY, 0);
                        break;
                    case 2:
                        g.drawImage(tileImage, i - scrollX - 32, j - scrollY, 0);
                        break;
                    case 3:
                        break;
                    case 4:
                        // Terrain 4 draws a 2 by 2 piece of battleImage reaching up and left of
                        // the cell.
                        g.setClip(i - scrollX - 16, j - scrollY - 16, 2 * 16, 2 * 16);
                        g.drawImage(battleImage, i - scrollX - 16, j - scrollY - 16 - 80, 0);
                        break;
                }
            }
        }
        // Area schemes (types 1 and 4) show their 3 by 3 reach in green while aiming.
        if (moving && (playerUnits[currentUnit].type == 1 || playerUnits[currentUnit].type == 4)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 255, 0);
            g.fillRect(playerUnits[currentUnit].x + cursorCol * 16 - scrollX - 16, playerUnits[currentUnit].y + cursorRow * 16 - scrollY - 16, 16 * 3, 16 * 3);
        }
        for (int i = 0; i < 5; i++) {
            if (playerUnits[i].alive) {
                g.setClip(playerUnits[i].x - scrollX, playerUnits[i].y - scrollY, 16, 16);
                // Frames are picked by a 16-pixel row per type, and facing -1 and 1 pick frames 16
                // pixels apart.
                g.drawImage(battleImage, playerUnits[i].x - scrollX - 8 + playerUnits[i].facing * 8, playerUnits[i].y - scrollY - 16 * playerUnits[i].type, 0);
            }
            if (enemyUnits[i].alive) {
                g.setClip(enemyUnits[i].x - scrollX, enemyUnits[i].y - scrollY, 16, 16);
                // Enemy frames sit 32 px further right on the sheet than player frames. A player
                // facing 1 uses offset 0, and an enemy facing 1 uses -32.
                g.drawImage(battleImage, enemyUnits[i].x - scrollX - 40 + enemyUnits[i].facing * 8, enemyUnits[i].y - scrollY - 16 * enemyUnits[i].type, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (showMenu) {
            String[] dialogMenuResource = new String[]{
                    "继续游戏",
                    "队伍属性",
                    "变换方向",
                    "操作帮助",
                    "计谋说明",
                    "返回主菜单",
            };
            drawDialog(g, 96, (fontHeight + 2) * 6 + 16, 6, dialogType, dialogMenuResource, false);
            if (showUnitPanel) {
                drawDialog(g, 128, 128, 0, 0, null, false);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.translate((screenWidth - 128) / 2 + 8, (screenHeight - 128) / 2 + 8);
                g.setClip(0, 0, 112, 112);
                drawOutlinedText(g, 255, 255, 0, "当前部队属性", (112 - g.getFont().stringWidth("当前部队属性")) / 2, 1, 0);
                g.setColor(0xFFFFFF);
                g.drawString(("兵种：" + playerUnits[currentUnit].soldierNames[playerUnits[currentUnit].type]), 2, fontHeight + 4, 0);
                g.drawString(("有利地形：" + playerUnits[currentUnit].terrainNames[playerUnits[currentUnit].type]), 2, 2 * (fontHeight + 1) + 4, 0);
                g.drawString(("兵力：" + formatCount(playerUnits[currentUnit].hp)), 2, 3 * (fontHeight + 1) + 4, 0);
                g.drawString(("士气：" + formatCount((playerUnits[currentUnit].morale))), 2, 4 * (fontHeight + 1) + 4, 0);
                g.drawString(("行动力：" + formatCount(playerUnits[currentUnit].actionPoints)), 2, 5 * (fontHeight + 1) + 4, 0);
                g.drawString(("计谋值：" + formatCount(playerUnits[currentUnit].attackCooldown)), 2, 6 * (fontHeight + 1) + 4, 0);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (showFacingDialog) {
                String[] directionLabels = new String[]{
                        "向左",
                        "向右"
                };
                drawDialog(g, 56, 56, 2, (yesSelected ? 1 : 0), directionLabels, false);
            } else if (confirmExit) {
                String confirmMessage = "确定要退出？";
                drawDialog(g, 112, 66, 1, 0, new String[]{confirmMessage, " "}, true);
            }
        } else if (attacking) {
            int casterType, casterX, casterY;
            // With activeEnemyIndex -1, the player's current unit is the caster.
            if (activeEnemyIndex == -1) {
                casterType = playerUnits[currentUnit].type;
                casterX = playerUnits[currentUnit].x;
                casterY = playerUnits[currentUnit].y;
            } else {
                casterType = enemyUnits[activeEnemyIndex].type;
                casterX = enemyUnits[activeEnemyIndex].x;
                casterY = enemyUnits[activeEnemyIndex].y;
            }
            if (casterType == 1 || casterType == 4) {
                //3x3范围的攻击动画
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        g.setClip(casterX + (cursorCol + i - 1) * 16 - scrollX, casterY + (cursorRow + j - 1) * 16 - scrollY, 16, 16);
                        // The parity of actionStep flips the animation frame. Adding i + j
                        // turns the 3x3 block into a checkerboard of alternating frames.
                        g.drawImage(battleImage, casterX + (cursorCol + i - 1) * 16 - scrollX - effectOffsets[casterType - 1] % 100 - ((i + j + actionStep) % 2) * 16, casterY + (cursorRow + j - 1) * 16 - scrollY - effectOffsets[casterType - 1] / 100, 0);
                    }
                }
            } else {
                if (casterType == 2) {
                    // The rockfall frame drops 8 pixels on alternate steps.
                    g.setClip(casterX + cursorCol * 16 - scrollX, casterY + cursorRow * 16 - 8 * (actionStep % 2) - scrollY, 16, 16);
                    g.drawImage(battleImage, casterX - scrollX + cursorCol * 16 - effectOffsets[casterType - 1] % 100 - 16 * (actionStep % 2), casterY - scrollY + cursorRow * 16 - 8 * (actionStep % 2) - effectOffsets[casterType - 1] / 100, 0);
                } else if (casterType == 3) {
                    g.setClip(casterX + cursorCol * 16 - scrollX, casterY + cursorRow * 16 - scrollY, 16, 16);
                    g.drawImage(battleImage, casterX - scrollX + cursorCol * 16 - effectOffsets[casterType - 1] % 100 - 16 * (actionStep % 2), casterY - scrollY + cursorRow * 16 - effectOffsets[casterType - 1] / 100, 0);
                }
            }
        } else if (showMap) {
            int playerType, playerX, playerY, directionX, directionY;
            if (activeEnemyIndex == -1) {
                playerType = playerUnits[currentUnit].type;
                playerX = playerUnits[currentUnit].x;
                playerY = playerUnits[currentUnit].y;
                directionX = playerUnits[currentUnit].dx;
                directionY = playerUnits[currentUnit].dy;
            } else {
                playerType = enemyUnits[activeEnemyIndex].type;
                playerX = enemyUnits[activeEnemyIndex].x;
                playerY = enemyUnits[activeEnemyIndex].y;
                directionX = enemyUnits[activeEnemyIndex].dx;
                directionY = enemyUnits[activeEnemyIndex].dy;
            }
            // Melee units flash a frame halfway to the target on odd steps; type 1 moves it a
            // third and then two thirds of the way.
            if (playerType != 1 && (actionStep % 2) == 1) {
                g.setClip(playerX + directionX * 8 - scrollX, playerY + directionY * 8 - scrollY, 16, 16);
                g.drawImage(frameImage, playerX + directionX * 8 - scrollX, playerY + directionY * 8 - scrollY, 0);
            } else if (playerType == 1) {
                g.setClip(playerX + directionX * 16 * (actionStep % 2 + 1) / 3 - scrollX, playerY + directionY * 16 * (actionStep % 2 + 1) / 3 - scrollY, 16, 16);
                g.drawImage(frameImage, playerX + directionX * 16 * (actionStep % 2 + 1) / 3 - scrollX - 16, playerY + directionY * 16 * (actionStep % 2 + 1) / 3 - scrollY, 0);
            }
        } else if (!showMap) {
            g.setClip(0, 0, screenWidth, screenHeight);
            //各部队头顶的行动力条、计谋值条与兵力
            for (int i = 0; i < 5; i++) {
                if (playerUnits[i].alive) {
                    g.setColor(255, 255, 0);
                    // Bars are 15 pixels at 200 points, so 100 action points draw 7.
                    g.fillRect(playerUnits[i].x - scrollX, playerUnits[i].y - scrollY - 2, 15 * playerUnits[i].actionPoints / 200, 2);
                    g.setColor(0, 0, 255);
                    g.fillRect(playerUnits[i].x - scrollX, playerUnits[i].y - scrollY - 4, 15 * playerUnits[i].attackCooldown / 200, 2);
                    g.setColor(0, 0, 255);
                    g.drawString(formatCount(playerUnits[i].hp > 0 ? playerUnits[i].hp : 0), playerUnits[i].x - scrollX, playerUnits[i].y - scrollY - 4 - fontHeight, 0);
                }
                if (enemyUnits[i].alive) {
                    g.setColor(255, 255, 0);
                    g.fillRect(enemyUnits[i].x - scrollX, enemyUnits[i].y - scrollY - 2, 15 * enemyUnits[i].actionPoints / 200, 2);
                    g.setColor(0, 0, 255);
                    g.fillRect(enemyUnits[i].x - scrollX, enemyUnits[i].y - scrollY - 4, 15 * enemyUnits[i].attackCooldown / 200, 2);
                    g.setColor(255, 0, 0);
                    g.drawString(formatCount(enemyUnits[i].hp > 0 ? enemyUnits[i].hp : 0), enemyUnits[i].x - scrollX, enemyUnits[i].y - scrollY - 4 - fontHeight, 0);
                }
            }
        }
        if (selecting || moving) {
            int cursorPixelX, pixelY;
            if (selecting) {
                cursorPixelX = playerUnits[currentUnit].x + playerUnits[currentUnit].dx * 16;
                pixelY = playerUnits[currentUnit].y + playerUnits[currentUnit].dy * 16;
            } else {
                cursorPixelX = playerUnits[currentUnit].x + cursorCol * 16;
                pixelY = playerUnits[currentUnit].y + cursorRow * 16;
            }
            g.setClip(cursorPixelX - scrollX, pixelY - scrollY, 16, 16);
            // The aim cursor sits at the attack direction while selecting and at the scheme target
            // while moving.
            g.drawImage(frameImage, cursorPixelX - scrollX - 64, pixelY - scrollY, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        if (message != null) {
            g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2, (screenHeight - fontHeight) / 2, 0);
        }
    }

    /**
     * Info box for the cell under the cursor: name, wrapped description, and dismantle and exit
     * buttons when canDismantle is set.
     */
    private void paintTerrainInfo(Graphics g) {
        drawDialog(g, 128, 128, 0, 0, null, false);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate((screenWidth - 128) / 2 + 8, (screenHeight - 128) / 2 + 8);
        g.setClip(0, 0, 112, 112);
        // The absolute code lets covered cells show their building.
        int index = Math.abs(mapTiles[cursorY * 3 + cursorX / 16]);
        drawOutlinedText(g, 255, 255, 0, buildingNames[index], (112 - g.getFont().stringWidth(buildingNames[index])) / 2, 1, 0);
        g.setColor(0xffff00);
        int wordsPerLine = 112 / charWidth;
        for (int i = 0; i < buildingDescriptions[index].length() / wordsPerLine + 1; i++) {
            if (i == buildingDescriptions[index].length() / wordsPerLine) {
                g.drawString((buildingDescriptions[index].substring((i) * wordsPerLine)), 0, (i + 2) * fontHeight + 5, 0);
            } else {
                g.drawString((buildingDescriptions[index].substring((i) * wordsPerLine, (i) * wordsPerLine + wordsPerLine)), 0, (i + 2) * fontHeight + 5, 0);
            }
        }
        if (canDismantle) {
            g.setColor(0, 255, 0);
            // Two green buttons three characters wide, five characters apart.
            g.fillRect((112 - 8 * charWidth) / 2, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            g.fillRect((112 - 8 * charWidth) / 2 + 5 * charWidth, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            // dismantleSelected gives the left button the red border. Otherwise the right button has
            // it.
            if (dismantleSelected) {
                g.setColor(0xFF0000);    //red
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect((112 - 8 * charWidth) / 2, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            if (!dismantleSelected) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect((112 - 8 * charWidth) / 2 + 5 * charWidth, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            g.setColor(0, 0, 255);
            g.drawString("拆除", (112 - 8 * charWidth) / 2 + charWidth / 2, 112 - fontHeight - 4, 0);
            g.drawString("退出", (112 - 8 * charWidth) / 2 + 11 * charWidth / 2, 112 - fontHeight - 4, 0);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Maps an event code to its text and draws it in a framed box centred on screen. Rival codes
     * below 90 name the rival by code % 10; 100 shows blockReason and 200 shows message. Other
     * codes draw nothing.
     */
    private void paintEventMessage(Graphics g, int eventType) {
        String eventText = null;
        if (eventType < 10) {
            eventText = (nationNames[nation][(eventType)] + "正蠢蠢欲动，即将进攻我国，请做好准备");
        } else if (eventType < 20) {
            eventText = (nationNames[nation][(eventType) % 10] + "已兵临城下，即将进入战场");
        } else if (eventType < 30) {
            eventText = ("经过艰苦战争，我国战胜了" + nationNames[nation][(eventType) % 10] + "，得到了2000两黄金");
        } else if (eventType < 40) {
            eventText = ("我国打败" + nationNames[nation][(eventType) % 10] + "，得到黄金万两，" + nationNames[nation][(eventType) % 10] + "已被灭国");
        } else if (eventType < 50) {
            eventText = ("经过艰苦战争，我国被" + nationNames[nation][(eventType) % 10] + "打败，赔偿黄金2000两" + (playerAttacks ? "。" : "部分建筑被摧毁"));
        } else if (eventType < 55) {
            eventText = ("我国被" + nationNames[nation][(eventType) % 10] + "灭国，您的王朝结束了");
        } else if (eventType == 55) {
            eventText = "民心值过低，各地爆发大规模暴动，您的王朝在农民运动中覆灭";
        } else if (eventType < 70) {
            eventText = ("我国向" + nationNames[nation][(eventType) % 10] + "馈赠了黄金，友好度提升");
        } else if (eventType < 80) {
            eventText = ("我国与" + nationNames[nation][(eventType) % 10] + "结成同盟，三年内和平共处，互不进犯");
        } else if (eventType < 90) {
            eventText = ("我国与" + nationNames[nation][(eventType) % 10] + "同盟谈判失败，友好度降低");
        } else if (eventType == 100) {
            eventText = blockReason;
        } else if (eventType == 200) {
            eventText = message;
        }
        if (eventText != null) {
            int width;
            int height;
            int wordsPerLine;
            // Short texts take three lines of length / 3 characters; longer ones wrap at 112 /
            // charWidth in a 128-pixel box.
            if ((eventText.length() / 3) * charWidth <= 128 - 16) {
                width = (eventText.length() / 3) * charWidth + 16;
                height = 4 * (fontHeight + 1) + 16;
                wordsPerLine = eventText.length() / 3;
            } else {
                width = 128;
                height = (eventText.length() / (112 / charWidth) + 1) * (fontHeight + 1) + 16;
                wordsPerLine = (128 - 8 - 8) / charWidth;
            }
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate((screenWidth - width) / 2, (screenHeight - height) / 2);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g.setClip(8 - 1, 8 - 1, width - 14, height - 14);
            g.setColor(0xffffff);
            for (int i = 0; i < eventText.length() / wordsPerLine + 1; i++) {
                if (i == eventText.length() / wordsPerLine) {
                    g.drawString((eventText.substring((i) * wordsPerLine)), 8, i * (fontHeight + 1) + 8, 0);
                } else {
                    g.drawString((eventText.substring((i) * wordsPerLine, (i) * wordsPerLine + wordsPerLine)), 8, i * (fontHeight + 1) + 8, 0);
                }
            }
            //对话框边框：上下边、左右边、四角
            for (int i = 1; i < width / 8; i++) {
                g.setClip(i * 8, 0, 8, 8);
                g.drawImage(frameImage, i * 8 - 32, 0, 0);
                g.setClip(i * 8, height - 8, 8, 8);
                g.drawImage(frameImage, i * 8 - 32, height - 8 - 8, 0);
            }
            for (int i = 1; i < height / 8; i++) {
                g.setClip(0, i * 8, 8, 8);
                g.drawImage(frameImage, -40, i * 8, 0);
                g.setClip(width - 8, i * 8, 8, 8);
                g.drawImage(frameImage, width - 8 - 40, i * 8 - 8, 0);
            }
            g.setClip(0, 0, 8, 8);
            g.drawImage(frameImage, -48, 0, 0);
            g.setClip(0, height - 8, 8, 8);
            g.drawImage(frameImage, -48, height - 8 - 8, 0);
            g.setClip(width - 8, 0, 8, 8);
            g.drawImage(frameImage, width - 8 - 56, 0, 0);
            g.setClip(width - 8, height - 8, 8, 8);
            g.drawImage(frameImage, width - 8 - 56, height - 8 - 8, 0);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws an amount editor: wrapped header, optional footer, then numGains + 1 rows of label,
     * minus and plus icons and a bar of current against maximum. gainNames needs numGains + 1
     * entries, and maxGains and curGains numGains each.
     */
    private void drawOptionPanel(Graphics g, int maxValue, int curValue,
                                 String headerDesc, String footerDesc,
                                 String valueName, String[] gainNames,
                                 int numGains, int[] maxGains,
                                 int[] curGains, int selectedGain) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);

        int maxPixels = 112;
        int maxCharsPerLine = maxPixels / charWidth;
        int numLines = headerDesc.length() / maxCharsPerLine + 1;
        for (int i = 0; i < numLines; i++) {
            if (i == headerDesc.length() / maxCharsPerLine) {
                g.drawString(headerDesc.substring(i * maxCharsPerLine), 0, i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(headerDesc.substring(i * maxCharsPerLine, i * maxCharsPerLine + maxCharsPerLine), 0, i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (footerDesc != null) {
            g.drawString(footerDesc, 0, (headerDesc.length() / maxCharsPerLine + 1) * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
        // With no extra rows and a short text block the row is pinned at y 76; otherwise it
        // follows the text 3 pixels below.
        int startY = (headerDesc.length() / maxCharsPerLine + (footerDesc == null ? 1 : 2)) * (fontHeight + 1) + 3 <= 76 && numGains == 0 ? 76 : (headerDesc.length() / maxCharsPerLine + (footerDesc == null ? 1 : 2)) * (fontHeight + 1) + 3;
        // Rows are at least 16 pixels, the icon height.
        int lineHeight = Math.max(fontHeight + 1, 16);
        for (int i = 0; i < numGains + 1; i++) {
            g.setColor(255, 255, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(gainNames[i], 0, startY + i * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.fillRect(32, startY + i * lineHeight, 16, 16);
            g.fillRect(96, startY + i * lineHeight, 16, 16);
            g.drawImage(reduceImage, 33, startY + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(addImage, 97, startY + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 255, 255);
            if (i == 0) {
                // Bar fill is 48 * (cur + 1) / (max + 1); cur 4 of max 9 fills 24 pixels. Zero
                // shows empty unless max is also zero.
                g.fillRect(48, startY + 1, 48 * (curValue == 0 && maxValue != 0 ? 0 : curValue + 1) / (maxValue + 1), 14);
            } else {
                g.fillRect(48, startY + 1 + i * lineHeight, 48 * (curGains[i - 1] == 0 && maxGains[i - 1] != 0 ? 0 : curGains[i - 1] + 1) / (maxGains[i - 1] + 1), 14);
            }
            g.setColor(255, 255, 0);
            g.drawRect(48, startY + i * lineHeight, 48, 16);
            g.setColor(255, 255, 255);
            if (i == 0) {
                g.drawString(valueName, 32 + (80 - g.getFont().stringWidth(valueName)) / 2, startY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(formatCount(curGains[i - 1]), 32 + (80 - g.getFont().stringWidth(formatCount(curGains[i - 1]))) / 2, startY + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (numGains > 0) {
            g.setColor(255, 0, 0);
            // The red frame marks the selected row only when there is more than one row.
            g.drawRect(0, startY + selectedGain * lineHeight - 1, 112, 18);
        }
    }

    /**
     * Draws a black box centred on screen with an 8-pixel tile frame. As a confirm dialog it shows
     * options[0], or a default question, with yes and no buttons. Otherwise it lists numOptions
     * entries, one column below 8 and, from 8 on, the first entry full width with the rest in two
     * columns of four; numOptions 0 draws only the frame.
     */
    private void drawDialog(Graphics g, int width, int height, int numOptions,
                            int selectedOption, String[] options, boolean isConfirmDialog) {
        g.setColor(0x000000);

        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate((screenWidth - width) / 2, (screenHeight - height) / 2);
        g.fillRect(0, 0, width, height);
        g.setClip(8, 8, width - 15, height - 15);
        if (isConfirmDialog) {
            String msg = options == null ? "确定此操作？" : options[0];
            g.setColor(0xffffff);
            g.drawString(msg, (width - g.getFont().stringWidth(msg)) / 2, 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 255, 0);
            g.fillRect(8 + (width - 16 - 6 * charWidth) / 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            g.fillRect(width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            g.setColor(0, 0, 255);
            g.drawString("确定", 8 + (width - 16 - 6 * charWidth) / 3 + charWidth / 2, height - 12 - fontHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("取消", width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 5 / 2, height - 12 - fontHeight, Graphics.TOP | Graphics.LEFT);
            // When yesSelected, the confirm button gets the red frame; otherwise the cancel
            // button does.
            if (yesSelected) {
                g.setColor(255, 0, 0);
            }
            g.drawRect(8 + (width - 16 - 6 * charWidth) / 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            if (!yesSelected) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect(width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
        } else if (numOptions != 0) {
            // Rows split the inner height evenly.
            int optionHeight = (height - 16) / numOptions;
            if (numOptions < 8) {
                for (int i = 0; i < numOptions; i++) {
                    g.setColor(0, 0, 255);
                    g.drawString(options[i], (width - g.getFont().stringWidth(options[i])) / 2, i * optionHeight + (optionHeight - fontHeight) / 2 + 8, Graphics.TOP | Graphics.LEFT);
                    if (i == selectedOption) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawRect(8, i * optionHeight + 8, width - 17, optionHeight - 1);
                }
            } else {
                // first option spans the full width, the rest are laid out in two columns of four
                optionHeight = (height - 16) / 5;
                g.setColor(0, 0, 255);
                g.drawString(options[0], (width - g.getFont().stringWidth(options[0])) / 2, (optionHeight - fontHeight) / 2 + 8, Graphics.TOP | Graphics.LEFT);
                if (selectedOption == 0) {
                    g.setColor(255, 0, 0);
                }
                g.drawRect(8, 8, width - 17, optionHeight - 1);
                for (int i = 1; i < numOptions; i++) {
                    g.setColor(0, 0, 255);
                    // i / 5 picks the column, entries 1..4 left and 5..8 right, and (i - 1) % 4 +
                    // 1 picks the row.
                    g.drawString(options[i], ((width - 16) / 2 - g.getFont().stringWidth(options[i])) / 2 + i / 5 * (width - 16) / 2 + 8, ((i - 1) % 4 + 1) * optionHeight + (optionHeight - fontHeight) / 2 + 8, Graphics.TOP | Graphics.LEFT);
                    if (i == selectedOption) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawRect(8 + i / 5 * (width - 16) / 2, 8 + ((i - 1) % 4 + 1) * optionHeight, (width - 16) / 2 - 1, optionHeight - 1);
                }
            }
        }
        // frame edges and corners are 8x8 tiles cut from the background image
        for (int i = 1; i < width / 8; i++) {
            g.setClip(i * 8, 0, 8, 8);
            g.drawImage(frameImage, i * 8 - (4 * 8), 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(i * 8, height - 8, 8, 8);
            g.drawImage(frameImage, i * 8 - (4 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 1; i < height / 8; i++) {
            g.setClip(0, i * 8, 8, 8);
            g.drawImage(frameImage, -(5 * 8), i * 8, Graphics.TOP | Graphics.LEFT);
            g.setClip(width - 8, i * 8, 8, 8);
            g.drawImage(frameImage, width - 8 - (5 * 8), i * 8 - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 8, 8);
        g.drawImage(frameImage, -(6 * 8), 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, height - 8, 8, 8);
        g.drawImage(frameImage, -(6 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - 8, 0, 8, 8);
        g.drawImage(frameImage, width - 8 - (7 * 8), 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - 8, height - 8, 8, 8);
        g.drawImage(frameImage, width - 8 - (7 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws msg three times offset up-left in outerColor and three times down-right in innerColor,
     * then in textColor on top. A negative colour skips its pass.
     */
    private void drawOutlinedText(Graphics g, int outerColor, int innerColor, final int textColor, String msg, int x, int y, int anchor) {
        if (outerColor >= 0) {
            g.setColor(outerColor);
            g.drawString(msg, x - 1, y, anchor);
            g.drawString(msg, x, y - 1, anchor);
            g.drawString(msg, x - 1, y - 1, anchor);
        }
        if (innerColor >= 0) {
            g.setColor(innerColor);
            g.drawString(msg, x + 1, y, anchor);
            g.drawString(msg, x, y + 1, anchor);
            g.drawString(msg, x + 1, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(msg, x, y, anchor);
    }

    /**
     * Returns 0..range - 1, since the remainder's magnitude is below range; range must be
     * positive.
     */
    public int nextRandom(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Values from 10000 up are shown in units of 10000 with two truncated decimals: 123456 gives
     * 12.34 and 10500 gives 1.05, each followed by the unit sign.
     */
    private String formatCount(int count) {
        if (count >= 10000) {
            return new StringBuffer().append(String.valueOf(count / 10000)).append(".").append(count % 10000 < 1000 ? "0" : "").append(String.valueOf(count % 10000 / 100)).append("万").toString();
        } else {
            return String.valueOf(count);
        }
    }

    // Ranks the armies and the last slot against each other by weighted part strength and by population.
    public void computeRanking() {
        cityLevel = 0;
        armyLevel = 0;
        // Slots 0 to nation + 2 are armies and slot nation + 3 is the player, so armies needs
        // nation + 3 entries and troops and each army's troops at least five each.
        int[] strengths = new int[nation + 4];
        for (int i = 0; i < nation + 4; i++) {
            strengths[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            // Part 0 counts once and parts 1 to 4 count double: troops {5,1,1,1,1} scores 5 + 8 =
            // 13.
            strengths[nation + 3] += troops[i] * (i == 0 ? 1 : 2);
            for (int j = 0; j < nation + 3; j++) {
                strengths[j] += armies[j].troops[i] * (i == 0 ? 1 : 2);
            }
        }
        for (int i = 0; i < nation + 3; i++) {
            armies[i].powerRank = 0;
            armies[i].militaryRank = 0;
        }
        // Each pair is compared once: the player against every rival first, then each rival i
        // against the rivals below it.
        for (int i = nation + 3; i > 0; i--) {
            if (i == nation + 3) {
                // An army whose weighted strength the player beats gets militaryRank raised;
                // otherwise armyLevel counts it, ties included, as ranking above the player. Population
                // against population feeds powerRank and cityLevel the same way.
                for (int j = 0; j < nation + 3; j++) {
                    if (strengths[i] > strengths[j]) {
                        armies[j].militaryRank++;
                    } else {
                        armyLevel++;
                    }
                    if (population > armies[j].population) {
                        armies[j].powerRank++;
                    } else {
                        cityLevel++;
                    }
                }
            } else {
                for (int j = 0; j < i; j++) {
                    // militaryRank and powerRank end up counting how many rivals rank higher, so 0
                    // means top. On a tie the lower-index army is counted as beaten.
                    if (strengths[j] > strengths[i]) {
                        armies[i].militaryRank++;
                    } else {
                        armies[j].militaryRank++;
                    }
                    if (armies[j].population > armies[i].population) {
                        armies[i].powerRank++;
                    } else {
                        armies[j].powerRank++;
                    }
                }
            }
        }
    }
}
