import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas for the city-building map. updateLogic advances its menus, build
 * placement and dismantling from a set of mode flags.
 */
public class BattleCanvas extends FullCanvas {

    GameMidlet midlet;
    int screenWidth;
    int screenHeight;
    int cursorX;
    int cursorY;
    int viewX;
    int viewY;
    int nation;
    int stage;

    public static int morale;
    public static int bonusCap;
    public static int gold;
    public static int idlePeople; // idle workforce count
    public static int idleMax;    // max idle people cap
    public static int gold2;

    public static int[] counters;
    public static int[] buildingBonus;
    public static int[] caps;
    /**
     * Map cells use 48 cells per row. A building of code c (build cursor + 3) writes -c into every
     * cell it covers and +c into its bottom-right cell, which acts as its anchor.
     */
    public static byte[] mapTiles;
    public static int[] bonuses;
    public static int[] buildCosts2;

    public int allianceYears;
    public int selectedIndex;
    public boolean canRetreat;

    int attackType;
    int animFrame;
    int[] buildTimers;
    int buildStep;

    String[] buildingNames;

    int[] buildingSizes;
    int[] slots;
    int[] prices;
    int[] sellPrices;
    int[] costs;
    int[] buildCosts;
    int[] amounts;     // amounts entered in the current panel
    int[] army;

    boolean busy;
    boolean dialogOpen;
    boolean conscriptPending;
    boolean attackPending;
    boolean buildMode;
    boolean hudHidden;

    int dialogType;

    boolean inDetailView;
    int selectedItem;
    boolean assignMode;
    int cursor;
    boolean inSubPanel;
    boolean actionReady;

    boolean confirmExit;
    boolean buildingBlocked;
    boolean actionStarted;
    boolean actionValid;
    boolean hasMessage;
    boolean canBuild;
    boolean inSpecialScreen;
    int actionCode;

    int[] mapSize;
    int armyLevel;

    String message2;
    String message;
    String pendingName;

    Image backgroundImage3;

    Unit2[] armies;

    /**
     * Runs the confirm action for whichever mode is active. Branches are tested in a fixed
     * priority (open dialog, message overlay, dismantle screen, build mode, then the panel depth
     * flags), and only the first match runs. Reordering them changes which screen a key press acts
     * on.
     */
    private void updateLogic() {
        if (dialogOpen) {
            // handle dialog result
            if (dialogType == 0) {
                dialogOpen = false;
            } else if (dialogType == 1) {
                // busy stays set for the length of the save and is cleared afterwards.
                busy = true;
                SaveManager sm = new SaveManager();
                sm.save();
                sm = null;
                dialogOpen = false;
                busy = false;
            } else if (dialogType == 2) {
                // The help form is built only while midlet.form is null. When a form already
                // exists nothing happens and dialogOpen stays true.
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
                if (!confirmExit || !buildingBlocked) {
                    if (confirmExit && !buildingBlocked) {
                        dialogOpen = false;
                        confirmExit = false;
                    } else {
                        confirmExit = true;
                        buildingBlocked = false;
                    }
                } else {
                    // busy is not cleared on this path. Resources are released before the menu
                    // images load and its timer starts.
                    busy = true;
                    releaseResources();
                    dialogOpen = false;
                    MenuCanvas.loadImages();
                    GameMidlet.mainMenu.startTimer();
                    GameMidlet.setScreen(GameMidlet.mainMenu);
                }
            }
        } else {
            if (hasMessage && !buildMode) {
                // dismiss message overlay and process pending clicks
                hasMessage = false;
                message2 = null;
                // Codes 10..19 pick a stage numbered 10 higher, e.g. 12 -> 22.
                if (actionCode > 9 && actionCode < 20) {
                    chooseStage(true, actionCode + 10);
                } else if (actionCode >= 30 && actionCode < 40) {
                    // The attack follows only when no army is active. One active army cancels it
                    // and drops the overlay.
                    attackPending = true;
                    hasMessage = true;
                    for (int i = 0; i < armies.length; i++) {
                        if (armies[i].active) {
                            attackPending = false;
                            hasMessage = false;
                            actionCode = -1;
                            break;
                        }
                    }
                } else if (actionCode >= 40 && actionCode < 50) {
                    // Without retreat, gold must cover 110, 50 and 20 per settlement of each
                    // level. For example, one bonuses[19] alone needs 110. If it falls short, the
                    // code moves to the 50s range and the overlay stays up.
                    if (!canRetreat && gold < bonuses[19] * 110 + bonuses[18] * 50 + bonuses[20] * 20) {
                        hasMessage = true;
                        actionCode += 10;
                    } else {
                        actionCode = -1;
                    }
                } else if (actionCode >= 50 && actionCode < 60) {
                    // For codes 50..59, actionCode - 50 is handed to the splash screen below.
                    conscriptPending = true;
                    hasMessage = true;
                } else {
                    actionCode = -1;
                }
                if (message != null) {
                    message = null;
                }
                if (attackPending) {
                    busy = true;
                    attackPending = false;
                    SaveManager sm = new SaveManager();
                    // When a save exists it is loaded first, so the stage change below is written
                    // on top of it.
                    if (sm.hasSave()) {
                        sm.load();
                    }
                    // The stage is raised to nation + 1 only while stage < 3 and nation < 2, e.g.
                    // nation 1 at stage 1 -> stage 2.
                    if (stage < 3 && nation + 1 > stage && nation < 2) {
                        stage = nation + 1;
                    }
                    sm.save();
                    sm = null;
                    releaseResources();
                    MenuCanvas.level = null;
                    // The splash id is nation * 10 + 3, e.g. nation 2 -> 23. The conscript path
                    // below uses + 4.
                    MenuCanvas.level = new SplashCanvas(midlet, nation * 10 + 3, 0);
                    GameMidlet.mainMenu.levelThread = new Thread(MenuCanvas.level);
                    GameMidlet.mainMenu.levelThread.start();
                    GameMidlet.setScreen(MenuCanvas.level);
                } else if (conscriptPending) {
                    busy = true;
                    conscriptPending = false;
                    MenuCanvas.level = null;
                    MenuCanvas.level = new SplashCanvas(midlet, nation * 10 + 4, actionCode - 50);
                    GameMidlet.mainMenu.levelThread = new Thread(MenuCanvas.level);
                    GameMidlet.mainMenu.levelThread.start();
                    GameMidlet.setScreen(MenuCanvas.level);
                    releaseResources();
                }
                // Pending build notices sit in the first six timers. A value that is not a
                // multiple of 10 is stepped down by one and shown, e.g. 23 -> 22. Only one is
                // handled per call, so the overlay chain continues on the next press.
                for (int i = 0; i < 6; i++) {
                    if (buildTimers[i] % 10 != 0) {
                        buildTimers[i]--;
                        showMessage(i);
                        return;
                    }
                }
                return;
            }
            if (inSpecialScreen) {
                // The first confirm arms confirmExit. The next either cancels (buildingBlocked
                // clear) or dismantles.
                if (actionStarted && actionValid) {
                    if (actionStarted && actionValid) {
                        if (!confirmExit) {
                            confirmExit = true;
                        } else if (!buildingBlocked) {
                            inSpecialScreen = false;
                            actionStarted = false;
                            confirmExit = false;
                        } else {
                            // execute dismantle action
                            int buildingIndex = Math.abs(mapTiles[cursorX / 16 + cursorY * 3]);
                            // A negative cell is not the anchor, so the footprint is searched for
                            // the cell holding the positive code. The top-left cell is anchor -
                            // size + 1, and clearBlock gets size - 1. For a 48-pixel building
                            // anchored at column 10, that gives column 8 with extent 2.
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
                                clearBlock(
                                        cursorX / 16 + 1 - buildingSizes[buildingIndex] / 16,
                                        cursorY / 16 + 1 - buildingSizes[buildingIndex] / 16,
                                        buildingSizes[buildingIndex] / 16 - 1);
                            }
                            // bonuses is indexed by building code - 3, matching the code written
                            // at placement.
                            bonuses[buildingIndex - 3]--;
                            // After code 4 is removed, idleMax is recomputed. Any idle people
                            // above it are dropped, and gold drops by the same amount, keeping
                            // gold in step with idlePeople.
                            if (buildingIndex == 4) {
                                updateCounts();
                                if (idlePeople > idleMax) {
                                    gold -= idlePeople - idleMax;
                                    idlePeople = idleMax;
                                }
                            } else if (buildingIndex < 16) {
                                // Workers return only up to idleMax, and gold gains just what was
                                // really added, e.g. old 90, +20, max 100 -> 100 and gold +10.
                                int old = idlePeople;
                                idlePeople += buildCosts2[buildingIndex - 3];
                                if (idlePeople > idleMax) {
                                    idlePeople = idleMax;
                                }
                                gold += idlePeople - old;
                            } else if (buildingIndex > 15 && buildingIndex < 21) {
                                buildingBonus[buildingIndex - 16] =
                                        500 * bonuses[buildingIndex - 3];
                                if (caps[buildingIndex - 16] > buildingBonus[buildingIndex - 16]) {
                                    int old = idlePeople;
                                    idlePeople += caps[buildingIndex - 16]
                                            - buildingBonus[buildingIndex - 16];
                                    if (buildingIndex > 16) {
                                        costs[buildingIndex - 12] += caps[buildingIndex - 16]
                                                - buildingBonus[buildingIndex - 16];
                                    }
                                    if (idlePeople > idleMax) {
                                        idlePeople = idleMax;
                                    }
                                    gold += idlePeople - old;
                                }
                            }
                            buildingBlocked = false;
                            actionStarted = false;
                            inSpecialScreen = false;
                            actionValid = false;
                            confirmExit = false;
                        }
                    }
                } else {
                    inSpecialScreen = false;
                    actionStarted = false;
                    actionValid = false;
                }
            } else if (buildMode) {
                // Placement runs when no overlay is up at step 0, or to dismiss a message while
                // canBuild is false. Any other press only clears the overlay.
                if (!hasMessage && buildStep == 0 || message != null && !canBuild) {
                    // A pending message ends build mode and returns to phase 0.
                    if (message != null) {
                        hasMessage = false;
                        message2 = null;
                        message = null;
                        buildMode = false;
                        buildStep = 0;
                        setPhase(0);
                    } else if (canBuild) {
                        // With canBuild set, a pendingName moves buildStep to 100. Without one,
                        // the "cannot build here" text is shown.
                        if (pendingName != null) {
                            buildStep = 100;
                        } else {
                            message = "此处不可建筑";
                        }
                        hasMessage = true;
                    } else if (gold2 < buildCosts[cursor]) {
                        message = "金钱不足";
                        hasMessage = true;
                    } else if (cursor == 1 || (cursor >= 13 && cursor <= 17)
                            || idlePeople >= buildCosts2[cursor]) {
                        // place building
                        gold2 -= buildCosts[cursor];
                        bonuses[cursor]++;
                        // Upgrades consume one lower building and return its workers: cursor 4
                        // uses cursor 3, and cursors 9..12 use cursor - 4.
                        if (cursor == 4 && bonuses[3] != 0) {
                            bonuses[3]--;
                            idlePeople += buildCosts2[3];
                        } else if (cursor > 8 && cursor < 13 && bonuses[cursor - 4] != 0) {
                            bonuses[cursor - 4]--;
                            idlePeople += buildCosts2[cursor - 4];
                        }
                        // Cursors 0..2 take a single cell holding the positive code.
                        if (cursor < 3) {
                            mapTiles[cursorX / 16 + cursorY * 3] = (byte)(cursor + 3);
                            if (cursor == 0) {
                                idlePeople -= buildCosts2[0];
                            } else if (cursor == 1) {
                                // idleMax is the lower of housing capacity and the settlement
                                // limit (50000/10000/5000 by level) minus everyone counted in
                                // caps[0..4].
                                idleMax = Math.min(
                                        buildCosts2[1] * bonuses[1],
                                        50000 * bonuses[19] + 10000 * bonuses[18] + 5000 * bonuses[20]
                                                - caps[0] - caps[1] - caps[2] - caps[3] - caps[4]);
                                gold++;
                                idlePeople++;
                            }
                        } else if (cursor < 18) {
                            // Every footprint cell is marked negative. The bottom-right cell,
                            // written after the loop, is the positive anchor. A 32-pixel building
                            // covers 2x2 cells.
                            for (int d1 = 0; d1 < buildingSizes[cursor + 3] / 16; d1++) {
                                for (int d2 = 0; d2 < buildingSizes[cursor + 3] / 16; d2++) {
                                    mapTiles[cursorX / 16 + d2
                                            + (cursorY / 16 + d1) * 48] = (byte)((cursor + 3) * -1);
                                }
                            }
                            mapTiles[cursorX / 16 + buildingSizes[cursor + 3] / 16 - 1
                                    + (cursorY / 16 + buildingSizes[cursor + 3] / 16 - 1) * 48] =
                                    (byte)(cursor + 3);
                            if (cursor < 13 || cursor > 17) {
                                idlePeople -= buildCosts2[cursor];
                            }
                            // Cursors 13..17 add 500 capacity, the same 500 per building used when
                            // dismantling.
                            if (cursor > 12) {
                                buildingBonus[cursor - 13] += 500;
                            }
                        }
                        // buildability is re-evaluated after each placement so the next press uses
                        // the new map.
                        canBuild = checkBuildable();
                    } else {
                        message = "闲置人口不足";
                        hasMessage = true;
                    }
                } else {
                    hasMessage = false;
                    message2 = null;
                    message = null;
                    buildStep = 0;
                }
            } else if (actionReady) {
                // carry out the confirmed action of the current panel
                if (dialogType == 2) {
                    if (buildingBlocked) {
                        switch (selectedItem) {
                            case 0:
                                gold2 -= amounts[0];
                                // Goodwill rises by a tenth of the gift and is capped at 100, e.g.
                                // 500 gold -> +50.
                                armies[cursor].goodwill += amounts[0] / 10;
                                if (armies[cursor].goodwill > 100) {
                                    armies[cursor].goodwill = 100;
                                }
                                setPhase(2);
                                break;
                            case 1:
                                // The success chance is goodwill plus one point per 1000 gold
                                // offered. Gold is spent only on success, and a failure costs 2
                                // goodwill.
                                if (randomInt(100) <= armies[cursor].goodwill + amounts[0] / 1000) {
                                    gold2 -= amounts[0];
                                    armies[cursor].treatyTime = 5;
                                    armies[cursor].goodwill += 3 * amounts[0] / 10000;
                                    if (armies[cursor].goodwill > 100) {
                                        armies[cursor].goodwill = 100;
                                    }
                                    // Codes 70+ and 80+ are outside every range handled when the
                                    // overlay is dismissed, so they reset to -1 there.
                                    actionCode = 70 + cursor;
                                    hasMessage = true;
                                } else {
                                    armies[cursor].goodwill -= 2;
                                    actionCode = 80 + cursor;
                                    hasMessage = true;
                                }
                                setPhase(0);
                                break;
                            case 2:
                                if (amounts[0] == 0 && amounts[1] == 0 && amounts[2] == 0 && amounts[3] == 0
                                        && amounts[4] == 0) {
                                    setPhase(4);
                                    message = "您还没有指派兵力";
                                    break;
                                }
                                // Each soldier sent needs 10 of costs[0], e.g. 30 soldiers need
                                // 300.
                                if ((amounts[0] + amounts[1] + amounts[2] + amounts[3] + amounts[4]) * 10
                                        <= costs[0]) {
                                    canRetreat = true;
                                    for (int i = 0; i < 6; i++) {
                                        army[i] = amounts[i];
                                    }
                                    launchAttack(cursor);
                                    setPhase(0);
                                    break;
                                }
                                setPhase(4);
                                message = "军粮不足";
                                break;
                            case 3:
                                gold2 -= amounts[0] * prices[cursor];
                                costs[cursor] += amounts[0];
                                setPhase(2);
                                break;
                            case 4:
                                gold2 += amounts[0] * sellPrices[cursor];
                                costs[cursor] -= amounts[0];
                                setPhase(2);
                                break;
                            default:
                                break;
                        }
                    } else {
                        setPhase(4);
                    }
                }
            } else if (inSubPanel) {
                if (dialogType == 2) {
                    // This only arms actionReady. The deal itself runs on the next confirm.
                    actionReady = true;
                } else if (dialogType == 0) {
                    if (selectedItem == 1) {
                        if (buildingBlocked) {
                            // bonusCap and morale move in opposite directions by the same amount,
                            // and each is clamped to 0..100.
                            bonusCap += amounts[0];
                            if (bonusCap > 100) {
                                bonusCap = 100;
                            } else if (bonusCap < 0) {
                                bonusCap = 0;
                            }
                            morale -= amounts[0];
                            if (morale > 100) {
                                morale = 100;
                            } else if (morale < 0) {
                                morale = 0;
                            }
                            setPhase(1);
                        } else {
                            setPhase(3);
                        }
                    } else if (selectedItem == 2) {
                        if (buildingBlocked) {
                            costs[0] -= amounts[0];
                            if (costs[0] < 0) {
                                costs[0] = 0;
                            }
                            // gold must be non-zero here. The integer division truncates, e.g. 250
                            // / 100 -> +2 morale.
                            morale += amounts[0] / gold;
                            if (morale > 100) {
                                morale = 100;
                            }
                            setPhase(1);
                        } else {
                            setPhase(3);
                        }
                    }
                } else if (dialogType == 1) {
                    if (!buildingBlocked) {
                        setPhase(3);
                    } else {
                        switch (selectedItem) {
                            case 0:
                                // Moving people into caps[0] takes them from both idlePeople and
                                // gold.
                                caps[0] += amounts[0];
                                idlePeople -= amounts[0];
                                gold -= amounts[0];
                                break;
                            case 1:
                                {
                                    caps[0] -= amounts[0];
                                    int old = idlePeople;
                                    idlePeople += amounts[0];
                                    if (idlePeople > idleMax) {
                                        idlePeople = idleMax;
                                    }
                                    gold += idlePeople - old;
                                    caps[0] += amounts[1] + amounts[2] + amounts[3] + amounts[4];
                                    costs[5] += amounts[1];
                                    costs[6] += amounts[2];
                                    costs[7] += amounts[3];
                                    costs[8] += amounts[4];
                                    caps[1] -= amounts[1];
                                    caps[2] -= amounts[2];
                                    caps[3] -= amounts[3];
                                    caps[4] -= amounts[4];
                                    break;
                                }
                            case 2:
                                // This reverses the transfers of case 1 for slots 1..4, leaving
                                // idle people unchanged.
                                caps[0] -= amounts[1] + amounts[2] + amounts[3] + amounts[4];
                                costs[5] -= amounts[1];
                                costs[6] -= amounts[2];
                                costs[7] -= amounts[3];
                                costs[8] -= amounts[4];
                                caps[1] += amounts[1];
                                caps[2] += amounts[2];
                                caps[3] += amounts[3];
                                caps[4] += amounts[4];
                                break;
                            default:
                                break;
                        }
                        setPhase(1);
                    }
                }
            } else if (assignMode) {
                if (dialogType == 2) {
                    // Items from 3 up skip the check on the target army.
                    if (selectedItem >= 3 || armies[cursor].active) {
                        setPhase(3);
                        inSubPanel = true;
                    } else {
                        message = nationNames[nation][cursor] + "已经灭亡";
                    }
                } else if (dialogType == 1) {
                    inSubPanel = true;
                } else if (dialogType == 0) {
                    if (selectedItem > 0) {
                        inSubPanel = true;
                    } else if (cursor == 18 && bonuses[20] == 0) {
                        message = "需在村落的基础上建筑";
                    } else if (cursor == 19 && bonuses[18] == 0) {
                        message = "需在城镇的基础上建筑";
                    } else if (cursor == 4 && bonuses[3] == 0 && bonuses[4] == 0) {
                        message = "请先建造集市";
                    } else if (cursor > 8 && cursor < 13 && bonuses[cursor] == 0
                            && bonuses[cursor - 4] == 0) {
                        message = "请先建造" + buildingNames[cursor - 4 + 3];
                    } else if (cursor > 13 && cursor < 18 && bonuses[13] == 0) {
                        message = "请先建造兵营";
                    } else if (cursor > 13 && cursor < 18 && bonuses[cursor - 5] == 0) {
                        message = "请先建造" + buildingNames[cursor - 5 + 3];
                    } else if (gold2 < buildCosts[cursor]) {
                        message = "需要" + formatCount(buildCosts[cursor]) + "黄金";
                    } else if (cursor == 18 && idlePeople < buildCosts2[18] - buildCosts2[20]) {
                        message = "需要" + formatCount(buildCosts2[18] - buildCosts2[20]) + "个闲置人口";
                    } else if (cursor == 19 && idlePeople < buildCosts2[19] - buildCosts2[18]) {
                        message = "需要" + formatCount(buildCosts2[19] - buildCosts2[18]) + "个闲置人口";
                    } else if (cursor < 18 && (cursor < 13 || cursor > 17) && cursor != 1
                            && idlePeople < buildCosts2[cursor]) {
                        message = "需要" + formatCount(buildCosts2[cursor]) + "个闲置人口";
                    } else {
                        // Settlement levels go at the fixed position in mapSize as a 4x4 block
                        // anchored at +3,+3. They replace the previous level rather than entering
                        // placement mode.
                        if (cursor >= 18) {
                            busy = true;
                            loadBaseImage(cursor - 17);
                            gold2 -= buildCosts[cursor];
                            int old = cursor == 18 ? 20 : 18;
                            idlePeople -= buildCosts2[cursor] - buildCosts2[old];
                            cursorX = mapSize[0];
                            cursorY = mapSize[1];
                            for (int d1 = 0; d1 < 4; d1++) {
                                for (int d2 = 0; d2 < 4; d2++) {
                                    mapTiles[cursorX / 16 + d1
                                            + (cursorY / 16 + d2) * 48] = (byte)((cursor + 3) * -1);
                                }
                            }
                            bonuses[cursor] = 1;
                            bonuses[old] = 0;
                            mapTiles[cursorX / 16 + 3 + (cursorY / 16 + 3) * 48] = (byte)(cursor + 3);
                            // The view centres on the block and is clamped at 0. A 176-pixel width
                            // gives cursorX - 80.
                            viewX = cursorX - screenWidth / 32 * 16 < 0 ? 0
                                    : cursorX - screenWidth / 32 * 16;
                            viewY = cursorY - screenHeight / 32 * 16 < 0 ? 0
                                    : cursorY - screenHeight / 32 * 16;
                            setPhase(0);
                            busy = false;
                            return;
                        }
                        hudHidden = false;
                        buildMode = true;
                        canBuild = checkBuildable();
                    }
                }
            } else if (inDetailView) {
                if (dialogType == 1 && bonuses[13] == 0) {
                    message = "请先建军营";
                } else if (dialogType == 1 && selectedItem == 2 && bonuses[14] == 0
                        && bonuses[15] == 0 && bonuses[16] == 0 && bonuses[17] == 0) {
                    message = "请先建高级军营";
                } else if (dialogType == 2 && selectedItem < 3 && counters[0] < 7) {
                    message = (nation == 0 ? "战国" : nation == 1 ? "帝国" : "皇朝") + "8年后才可执行";
                } else if (dialogType != 2 || selectedItem <= 2 || bonuses[3] != 0 || bonuses[4] != 0) {
                    // In this dialog, items from 1 up map to armies[selectedItem - 1].
                    if (dialogType == 3 && selectedItem > 0 && !armies[selectedItem - 1].active) {
                        message = nationNames[nation][selectedItem - 1] + "已被灭国";
                    } else {
                        setPhase(2);
                        assignMode = true;
                    }
                } else {
                    message = "请先建集市";
                }
            } else if (hudHidden) {
                setPhase(1);
                inDetailView = true;
            } else {
                inSpecialScreen = true;
                // Only building codes 3..20 make dismantling valid. Empty or other cells still
                // open the screen, but without a valid action.
                int tile = Math.abs(mapTiles[cursorX / 16 + cursorY * 3]);
                if (tile <= 20 && tile >= 3) {
                    actionValid = true;
                } else {
                    actionValid = false;
                }
                actionStarted = false;
            }
        }
    }

}
