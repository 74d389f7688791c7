import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * Battle screen; the player's and the enemy's five units fight on a tile map whose unit
 * coordinates are in pixels.
 */
public class BattleCanvas extends FullCanvas {

    GameMidlet mIDlet;

    Unit2[] armies;
    int currentArmy;
    public boolean canRetreat;

    // 资源
    public static int food;
    public static int people;
    public static int resource;
    public static int[] statTable;
    public static int[] bpCapacity;
    public static int[] tileData;
    public static byte[] tileImages;
    public static int[] buildingCosts;

    public boolean attacking;
    public boolean moving;
    public boolean showMap;
    public boolean selecting;
    public int actionStep;
    public int index;

    boolean showMenu;
    boolean showHelp;
    boolean showScheme;

    int selectCol;
    int selectRow;
    int attackType;

    // 兵种在各地形的战斗系数
    int[][] ARMY_DATA = new int[][] {
            { 10, 10, 10, 10, 10 },
            { 20, 20, 30, 15, 15 },
            { 20, 20, 15, 15, 30 },
            { 30, 30, 20, 15, 15 },
            { 20, 20, 15, 30, 15 },
    };

    // 计谋在各地形的威力系数
    int[] attackFactorA = { 10, 10, 15, 2, 5 };
    int[] attackFactorB = { 8, 8, 8, 20, 6 };
    int[] attackFactorC = { 10, 10, 6, 20, 4 };

    /**
     * Shared by both sides' attacks. Index 0 is used when the attacker's dx and level have the
     * same sign, 1 when their product is zero, 2 when the signs differ.
     */
    int[] ENEMY_ATTACK_BONUS = { 10, 7, 3 };
    int[] playerDefenseBonus = { 10, 7, 3 };

    int[] buildingResourceCapacities;
    int[] counters;
    int[] gold;
    int[] army;

    boolean busy;
    int actionCode;
    boolean confirmExit;
    boolean yesSelected;
    boolean canAct;
    boolean showWinMessage;
    int resultCode;

    int currentUnit;
    int turn;
    String msg;

    Unit[] playerUnits;
    Unit[] enemyUnits;

    /**
     * Tile size in pixels. Unit x/y move in steps of this, and x/16 is a column.
     */
    private final int CHAR_WIDTH = 16;

    /**
     * Handles the confirm key. The first true flag wins, in this order: help, scheme dialog, menu,
     * scheme targeting (moving), then normal attack or target selection.
     */
    private void updateState() {
        if (showHelp) {
            showHelp = false;
        } else if (showScheme) {
            actionCode = 0;
            // Only 1 or -1 is ever stored here. fight() uses its sign to choose the facing bonus.
            playerUnits[currentUnit].level = yesSelected ? 1 : -1;
            // Changing facing costs 150 action points, charged whichever answer is chosen.
            playerUnits[currentUnit].actionPoints -= 150;
            showScheme = false;
            showMenu = false;
        } else if (showMenu) {
            if (actionCode == 0) {
                showMenu = false;
            } else if (actionCode == 1) {
                showHelp = true;
            } else if (actionCode == 2) {
                showScheme = true;
                yesSelected = playerUnits[currentUnit].level == 1;
            } else if (actionCode == 3) {
                // The form is only built while none is shown, so repeated presses do not stack
                // screens.
                if (mIDlet.form == null) {
                    mIDlet.exitCommand = new Command("返回", Command.BACK, 0);
                    mIDlet.form = new Form("帮助");
                    mIDlet.form.append("战斗过程中，每个兵种为一支队伍，每支队伍在不同地形，对不同方向上的敌人的攻击和防御能力不同，可以在主选单中选择变换方向和查看当前控制队伍的属性；攻击和移动需要耗费行动力，不同地形耗费行动力不同，行动力的耗费还与士气值有关；高级兵种计谋值达到200才可使用计谋。\n");
                    mIDlet.form.append("上导向键和“2”键：控制当前队伍上移，上控制键；\n");
                    mIDlet.form.append("下导向键和“8”键：控制当前队伍下移，下控制键；\n");
                    mIDlet.form.append("左导向键和“4”键：控制当前队伍左移，左控制键；\n");
                    mIDlet.form.append("右导向键和“6”键：控制当前队伍右移，右控制键；\n");
                    mIDlet.form.append("左软键：确认功能键，调出主菜单功能键！\n");
                    mIDlet.form.append("右软键：返回功能键，非菜单操作且非选择敌人界面时，为计谋使用键；\n");
                    mIDlet.form.append("“5”键和确认键：确认键，选定攻击方位后，为普通攻击键；\n");
                    mIDlet.form.append("“7”键：切换当前控制队伍键；\n");
                    mIDlet.form.append("“9”键：取消当前攻击方位键，取消后，再按普通攻击键则需重新选择攻击方位；\n");
                    mIDlet.form.append("\n客服Email：\nhelp@support.example\n客户电话：\n0000-00000000\n");
                    mIDlet.form.addCommand(mIDlet.exitCommand);
                    mIDlet.form.setCommandListener(mIDlet);
                    GameMidlet.setScreen(mIDlet.form);
                }
            } else if (actionCode == 4) {
                if (mIDlet.form == null) {
                    mIDlet.exitCommand = new Command("返回", Command.BACK, 0);
                    mIDlet.form = new Form("计谋说明");
                    mIDlet.form.append("游戏中按右软键可以使用计谋，新兵没有计谋，高级兵种可以使用不同计谋；\n");
                    mIDlet.form.append("弓兵：火计，范围3×3格，树林中威力加强，水上威力减弱；\n");
                    mIDlet.form.append("步兵：落石，范围1×1格，丘陵中威力加强，为攻击力最强的计谋；\n");
                    mIDlet.form.append("骑兵：混乱，范围1×1格，可以大幅度降低敌人的士气，从而降低其攻防能力和移动力；\n");
                    mIDlet.form.append("水兵：水计，范围3×3格，水上威力加强，单体杀伤力与火计相当，略低于落石；\n");
                    mIDlet.form.addCommand(mIDlet.exitCommand);
                    mIDlet.form.setCommandListener(mIDlet);
                    GameMidlet.setScreen(mIDlet.form);
                }
            } else if (actionCode == 5) {
                // Exit takes two confirmations. The first press only opens the prompt with "no"
                // preselected.
                if (confirmExit && yesSelected) {
                    busy = true;
                    releaseResources();
                    showMenu = false;
                    canAct = false;
                    MainMenu.loadImages();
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
            // finishBattle() adds army[5] to resource.
            playerUnits[currentUnit].attackCooldown = 0;
            playerUnits[currentUnit].actionPoints -= 100;
            moving = false;
            actionStep = 0;
            attacking = true;
            army[5] -= 3 * playerUnits[currentUnit].hp;
            // 使用计谋，效果按兵种区分
            int type = playerUnits[currentUnit].type; // 兵种类型
            for (int j = 0; j < 5; j++) { // 敌方五支队伍
                // Enemy slot 0 takes full effect and every other slot takes half. For example, 10
                // / n lowers morale by 10 or by 5.
                int n = j == 0 ? 1 : 2;
                if (type == 1) { // 弓兵
                    // Dividing the pixel distance by 16 and testing < 2 accepts offsets of -1, 0
                    // or +1 tile, so when units are grid aligned this is the 3×3 area.
                    if (enemyUnits[j].alive
                            // 3×3 范围
                            && Math.abs(enemyUnits[j].x - (playerUnits[currentUnit].x + selectCol * CHAR_WIDTH)) / CHAR_WIDTH < 2
                            && Math.abs(enemyUnits[j].y - (playerUnits[currentUnit].y + selectRow * CHAR_WIDTH)) / CHAR_WIDTH < 2) {
                        // Multiply before dividing so integer division does not lose the factor.
                        // With hp 100 and factor 15 at n = 1, the damage is 100·2·15/10 = 300. If
                        // y is a multiple of 16, tileData[y + x/16] is row·16 + column. Math.abs
                        // lets negative tile codes use the same terrain column.
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 2 * attackFactorA[Math.abs(tileData[enemyUnits[j].y + enemyUnits[j].x / CHAR_WIDTH])] / 10 / n;
                        enemyUnits[j].morale -= 10 / n;
                        // Morale is floored at 1, never 0, because it multiplies into attack and
                        // defence values.
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        if (enemyUnits[j].hp <= 0) {
                            enemyUnits[j].dead = true;
                        }
                    }
                } else if (type == 2) { // 步兵
                    if (enemyUnits[j].alive
                            && enemyUnits[j].x == playerUnits[currentUnit].x + selectCol * CHAR_WIDTH
                            && enemyUnits[j].y == playerUnits[currentUnit].y + selectRow * CHAR_WIDTH) {
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 5 * attackFactorC[Math.abs(tileData[enemyUnits[j].y + enemyUnits[j].x / CHAR_WIDTH])] / 10 / n;
                        enemyUnits[j].morale -= 10 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        if (enemyUnits[j].hp <= 0) {
                            enemyUnits[j].dead = true;
                            // Rockfall and confusion hit one target only. The first living enemy
                            // on the chosen tile ends the whole method.
                            return;
                        }
                        return;
                    }
                } else if (type == 3) { // 骑兵
                    if (enemyUnits[j].alive
                            && enemyUnits[j].x == playerUnits[currentUnit].x + selectCol * CHAR_WIDTH
                            && enemyUnits[j].y == playerUnits[currentUnit].y + selectRow * CHAR_WIDTH) {
                        enemyUnits[j].morale -= 40 / n;
                        if (enemyUnits[j].morale < 1) {
                            enemyUnits[j].morale = 1;
                        }
                        return;
                    }
                } else if (type == 4) { // 水兵
                    if (enemyUnits[j].alive
                            && Math.abs(enemyUnits[j].x - (playerUnits[currentUnit].x + selectCol * CHAR_WIDTH)) / CHAR_WIDTH < 2
                            && Math.abs(enemyUnits[j].y - (playerUnits[currentUnit].y + selectRow * CHAR_WIDTH)) / CHAR_WIDTH < 2) {
                        enemyUnits[j].hp -= playerUnits[currentUnit].hp * 2 * attackFactorB[Math.abs(tileData[enemyUnits[j].y + enemyUnits[j].x / CHAR_WIDTH])] / (10 * n);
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
                // An offset of (0, 0) points at the unit's own tile, so no attack is possible.
                boolean foundEnemy = playerUnits[currentUnit].dx != 0 || playerUnits[currentUnit].dy != 0;
                if (foundEnemy) {
                    boolean hasEnemy = false;
                    for (int j = 0; j < 5; j++) {
                        if (enemyUnits[j].alive
                                && enemyUnits[j].x == playerUnits[currentUnit].dx * CHAR_WIDTH + playerUnits[currentUnit].x
                                && enemyUnits[j].y == playerUnits[currentUnit].dy * CHAR_WIDTH + playerUnits[currentUnit].y) {
                            hasEnemy = true;
                            fight(currentUnit, j, true);
                            break;
                        }
                    }
                    if (!hasEnemy) {
                        msg = "此处无敌人";
                    }
                } else {
                    msg = "不能攻击自己";
                }
            } else {
                boolean foundEnemy = playerUnits[currentUnit].dx != 0 || playerUnits[currentUnit].dy != 0;
                if (foundEnemy) {
                    boolean hasEnemy = false;

                    for (int i = 0; i < 5; i++) {
                        if (enemyUnits[i].alive
                                && enemyUnits[i].x == playerUnits[currentUnit].dx * CHAR_WIDTH + playerUnits[currentUnit].x
                                && enemyUnits[i].y == playerUnits[currentUnit].dy * CHAR_WIDTH + playerUnits[currentUnit].y) {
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
     * When playerTurn is false, the arguments swap roles: player indexes enemyUnits and enemy
     * indexes playerUnits.
     */
    public void fight(int player, int enemy, boolean playerTurn) {
        selecting = false;

        actionStep = 0;
        showMap = true;

        if (playerTurn) {
            int a = playerUnits[player].dx * playerUnits[player].level;
            a = a > 0 ? ENEMY_ATTACK_BONUS[0] : a == 0 ? ENEMY_ATTACK_BONUS[1] : ENEMY_ATTACK_BONUS[2];
            // The defender's table is read in reverse order, so a matching sign gives the smallest
            // defence bonus.
            int b = playerUnits[player].dx * enemyUnits[enemy].level;
            b = b > 0 ? playerDefenseBonus[2] : b == 0 ? playerDefenseBonus[1] : playerDefenseBonus[0];
            // This is the effective strength. For example, bonus 10 × terrain 20 × morale 100 /
            // 1000 = 20.
            int c = a * ARMY_DATA[playerUnits[player].type][Math.abs(tileData[playerUnits[player].y + playerUnits[player].x / CHAR_WIDTH])] * playerUnits[player].morale / 1000;
            int d = b * ARMY_DATA[enemyUnits[enemy].type][Math.abs(tileData[enemyUnits[enemy].y + enemyUnits[enemy].x / CHAR_WIDTH])] * enemyUnits[enemy].morale / 1000;

            // Damage is the attacker's hp × c / (10·d), plus 1, so every hit removes at least 1
            // hp.
            enemyUnits[enemy].hp -= playerUnits[player].hp * c / (d * 10) + 1;

            if (enemyUnits[enemy].hp > 0) {
                // A counterattack happens only if the defender survives and neither index is 1. It
                // uses the defender's remaining hp, not its hp before the hit.
                if (enemy != 1 && player != 1) {
                    playerUnits[player].hp -= enemyUnits[enemy].hp * d / (c * 10) + 1;
                }
            }

            playerUnits[player].actionPoints -= 30;
        } else {
            int a = enemyUnits[player].dx * enemyUnits[player].level;
            a = a > 0 ? ENEMY_ATTACK_BONUS[0] : a == 0 ? ENEMY_ATTACK_BONUS[1] : ENEMY_ATTACK_BONUS[2];
            int b = enemyUnits[player].dx * playerUnits[enemy].level;
            b = b > 0 ? playerDefenseBonus[2] : b == 0 ? playerDefenseBonus[1] : playerDefenseBonus[0];

            int c = a * ARMY_DATA[enemyUnits[player].type][Math.abs(tileData[enemyUnits[player].y + enemyUnits[player].x / CHAR_WIDTH])] * enemyUnits[player].morale / 1000;
            int d = b * ARMY_DATA[playerUnits[enemy].type][Math.abs(tileData[playerUnits[enemy].y + playerUnits[enemy].x / CHAR_WIDTH])] * playerUnits[enemy].morale / 1000;

            playerUnits[enemy].hp -= enemyUnits[player].hp * c / (d * 10) + 1;

            if (playerUnits[enemy].hp > 0) {
                if (enemy != 1 && player != 1) {
                    enemyUnits[player].hp -= playerUnits[enemy].hp * d / (c * 10) + 1;
                }
            }

            enemyUnits[player].actionPoints -= 30;
        }

        // Death flags are set only after both strikes, so a unit killed by the counterattack still
        // dealt its damage.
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
     * Ends the battle. Survivors' hp goes back to the reserves, and resources and the result code
     * are then updated for the outcome.
     */
    public void finishBattle(boolean victory) {
        busy = true;
        canAct = false;

        loadSceneImages(false);

        int cost = 0;
        int cost2 = 0;

        // Cooldown drops by 20 and is floored at 0.
        armies[currentArmy].cooldown -= 20;
        if (armies[currentArmy].cooldown < 0) {
            armies[currentArmy].cooldown = 0;
        }
        armies[currentArmy].delay = 0;
        for (int i = 0; i < 5; i++) {
            army[i] = 0;

            if (playerUnits[i].alive) {
                bpCapacity[i] += playerUnits[i].hp;
                // Surviving strength is weighted: slot 0 counts 1 per hp, the other slots count 2.
                cost += playerUnits[i].hp * (i == 0 ? 1 : 2);
                playerUnits[i].alive = false;
                playerUnits[i].hp = 0;
            }
            if (enemyUnits[i].alive) {
                armies[currentArmy].partHp[i] += enemyUnits[i].hp;
                cost2 += enemyUnits[i].hp * (i == 0 ? 1 : 2);
                enemyUnits[i].alive = false;
                enemyUnits[i].hp = 0;
            }
        }
        // This includes any negative amount that schemes left in army[5].
        resource += army[5];

        if (victory) { // 胜利
            if (!canRetreat) {
                resource += 2000;
                gold[0] += 2000;
                // For example, hp 1000 gives fp 200: hp falls by 600, slot 0 gains 200, and slots
                // 1–4 gain 100 each. The amounts balance only when fp is even.
                int fp = armies[currentArmy].hp / 5;
                armies[currentArmy].partHp[0] += fp;
                armies[currentArmy].hp -= fp * 3;
                for (int i = 1; i < 5; i++) {
                    armies[currentArmy].partHp[i] += fp / 2;
                }
                resultCode = 20 + currentArmy;
                showWinMessage = true;
            } else {
                // If the weighted survivors are within the army's hp, the army is rebuilt. Its
                // part values are overwritten, not added. Otherwise the army is removed.
                if (cost <= armies[currentArmy].hp) {
                    resource += 2000;
                    armies[currentArmy].partHp[0] = armies[currentArmy].hp / 5;
                    armies[currentArmy].hp -= armies[currentArmy].partHp[0] * 3;
                    for (int i = 1; i < 5; i++) {
                        armies[currentArmy].partHp[i] = armies[currentArmy].partHp[0] / 2;
                    }
                    resultCode = 20 + currentArmy;
                    showWinMessage = true;
                } else {
                    // Result codes are 20 + army for a win, 30 + army for a destroyed army, and 40
                    // + army for a defeat.
                    armies[currentArmy].active = false;
                    resource += 10000;
                    resultCode = 30 + currentArmy;
                    showWinMessage = true;
                }
            }
        } else { // 失败
            resource -= 2000;
            resultCode = 40 + currentArmy;
            showWinMessage = true;

            // The enemy's weighted surviving strength sets the loss: 1× food and people, 5×
            // resource, 10× gold.
            if (!canRetreat) {
                food -= cost2;
                resource -= 5 * cost2;
                gold[0] -= 10 * cost2;

                people -= cost2;
                // 人口不足时拆除建筑补足
                if (people < 0) {
                    // Buildings are torn down in row-major order over the 48 × 48 map until the
                    // refunds cover the deficit. If they never do, people stays 0.
                    int left = people;
                    people = 0;

                    for (int i = 0; i < 48 * 48; i++) {
                        byte tile = tileImages[i];
                        // Only tiles 3 and 6–15 count. buildingCosts is indexed from tile 3.
                        if (tile == 3 || (tile > 5 && tile < 16)) {
                            left += buildingCosts[tile - 3];
                            // The size in tiles is buildingResourceCapacities[tile] / 16. The
                            // block origin is column/row + 1 − size.
                            clearBlock(i % 48 + 1 - buildingResourceCapacities[tile] / 16, i / 48 + 1 - buildingResourceCapacities[tile] / 16,
                                    buildingResourceCapacities[tile] / 16 - 1);
                            if (left >= 0) {
                                people = left;
                                break;
                            }
                        }
                    }
                    updateCounts();
                }
            }

            // Resource and gold are clamped at zero after all losses.
            if (resource < 0) {
                resource = 0;
            }

            if (gold[0] < 0) {
                gold[0] = 0;
            }
        }
        computeRanking();
        busy = false;
    }
}
