import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BattleCanvas extends FullCanvas {

    boolean fontMach;
    int screenWidth;
    int screenHeight;
    int panelIndex;
    int fontHeight;
    int charWidth;
    /**
     * Monospace, bold, small. The fixed width is what makes charsPerLine a valid wrap length.
     */
    Font font = Font.getFont(32, 1, 8);

    public static int morale;
    public static int bonusCap;
    public static int gold;
    public static int idlePeople;
    public static int idleMax;
    public static int gold2;
    public static int[] allUnits1;
    public static int[] level;
    public static boolean[] couldBuild;
    public static int[] bonuses;

    public int selectedIndex;
    public boolean canAdvance;
    int cursorCol;
    int cursorRow;

    int scrollX;
    int scrollY;
    int[] slots;
    int charsPerLine;
    int[] amounts;
    int[] costs;
    int[] allUnits3;
    int[] armyLevel;

    boolean busy;
    boolean pending;
    boolean canAct;
    boolean hasMessage;
    int actionCode;
    int currentUnit;
    int enemyArmyIndex;
    int count;
    String messageText;
    Unit[] playerUnits;
    Unit[] enemyUnits;
    Army[] armies;
    InputStream inputStreamChoose;

    /**
     * 处理功能选项
     * @param id 功能选项ID
     */
    public void onOption(int id) {
        switch (id) {
            case 0:
                // The upkeep is 5 for each unit across the five counts; for example, 12 units need
                // 60 from costs[0]. A shortfall costs 10 morale and 1000 gold2, both floored at 0,
                // and empties costs[0].
                if (slots[1] == 10) {
                    if (costs[0] < (allUnits1[0] + allUnits1[1] + allUnits1[2] + allUnits1[3] + allUnits1[4]) * 5) {
                        slots[1] = texts[1].length() / charsPerLine;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        gold2 -= 1000;
                        if (gold2 < 0) gold2 = 0;
                        costs[0] = 0;
                        showMessage(1);
                    } else {
                        costs[0] -= (allUnits1[0] + allUnits1[1] + allUnits1[2] + allUnits1[3] + allUnits1[4]) * 5;
                        slots[1] = 0;
                    }
                }
                break;
            case 11:
                if (costs[0] < (allUnits1[0] + allUnits1[1] + allUnits1[2] + allUnits1[3] + allUnits1[4]) * 5) {
                    slots[0] = texts[0].length() / charsPerLine;
                    showMessage(0);
                } else {
                    costs[0] -= (allUnits1[0] + allUnits1[1] + allUnits1[2] + allUnits1[3] + allUnits1[4]) * 5;
                }
                break;
            case 2:
                if (morale < 60) {
                    slots[2] = texts[2].length() / charsPerLine;
                    showMessage(2);
                }
                break;
            case 3:
                if (slots[3] == 0x0a) {
                    // At zero morale the penalty is skipped and actionCode 55 is set directly,
                    // with no message text.
                    if (morale == 0) {
                        this.hasMessage = true;
                        this.actionCode = 55;
                    } else if (morale < 60) {
                        slots[3] = texts[3].length() / charsPerLine;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        gold2 -= 1000;
                        if (gold2 < 0) gold2 = 0;
                        costs[0] -= 1000;
                        if (costs[0] < 0) costs[0] = 0;
                        showMessage(3);
                    } else {
                        slots[3] = 0;
                    }
                }
                break;
            case 8:
                if (costs[0] < gold * 2) {
                    slots[4] = texts[4].length() / charsPerLine;
                    showMessage(4);
                } else {
                    costs[0] -= gold * 2;
                }
                break;
            case 9:
                if (slots[5] == 10) {
                    if (costs[0] < gold * 2) {
                        slots[5] = texts[5].length() / charsPerLine;
                        costs[0] = 0;
                        gold2 -= 1000;
                        if (gold2 < 0) gold2 = 0;
                        morale -= 10;
                        if (morale < 0) morale = 0;
                        showMessage(5);
                    } else {
                        costs[0] -= gold * 2;
                        slots[5] = 0;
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
        int[] lens = new int[6];
        for (int i = 0; i < 6; i++) {
            lens[i] = texts[i].length() / charsPerLine;
        }
        resetPanel(0);
        messageText = null;
        // slots[action] 为剩余的行数，按行截取消息文本
        if (slots[action] != 0) {
            messageText = texts[action]
                    .substring(charsPerLine * (lens[action] - slots[action]),
                    charsPerLine * (lens[action] - slots[action]) + charsPerLine);
        } else {
            messageText = texts[action]
                    .substring(charsPerLine * (lens[action] - slots[action]));
            // Finishing an even-indexed message sets the next odd slot to 10, which is what
            // onOption cases 0, 3 and 9 test before they apply their penalty.
            if (action % 2 == 0) {
                slots[action + 1] = 0x0a;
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
            idlePeople += bonuses[0x14] * 5 + bonuses[0x12] * 10 + bonuses[0x13] * 20;
            if (idlePeople > idleMax) {
                idlePeople = idleMax;
            }
            // Gold rises only by the growth that survived the idleMax cap. With 95 idle, a cap of
            // 100 and 20 growth, gold gains 5.
            gold += idlePeople - prevPeople;
            // With gold 200, bonusCap 50 and morale 100, this adds 100; integer division drops any
            // remainder.
            gold2 += gold * bonusCap * morale / 10000;
            for (int i = 1; i < 5; i++) {
                costs[i] += (bonuses[i + 4] + bonuses[i + 8]) * 20 * morale / 100;
            }
        } else if (turn == 1) {
            for (int i = 1; i < 5; i++) {
                // At most bonuses[i+8]*20 is converted, and never more than costs[i]/4, so
                // costs[i] is never drawn below zero here. For example, bonus 2 and costs 100 give
                // o = 25, so costs[i] drops by 100 and costs[i+4] gains 25*morale/100.
                int o = Math.min(bonuses[i + 8] * 20, costs[i] / 4);
                costs[i + 4] += o * morale / 100;
                costs[i] -= o * 4;
            }
            int prevPeople = idlePeople;
            idlePeople += bonuses[1];
            if (idlePeople > idleMax) {
                idlePeople = idleMax;
            }
            gold += idlePeople - prevPeople;
        } else if (turn == 2) {
            costs[0] += bonuses[0] * morale * 80 / 100;
            gold2 += bonuses[3] * 1000 + bonuses[4] * 2000;
        }
    }

    /**
     * 选择关卡
     * @param canAd 是否已确认
     * @param tmpId 关卡ID
     */
    public void chooseStage(boolean canAd, int tmpId) {
        if (!canAd) {
            // Both rolls must pass. The enemy's weighted strength has to beat a roll over the
            // player's, where unit type 0 counts once and the others count twice.
            if (nextRandom(100) + 1 > armies[tmpId].cooldown
                    && nextRandom(allUnits1[0] + allUnits1[1] * 2 + allUnits1[2] * 2
                    + allUnits1[3] * 2 + allUnits1[4] * 2) < armies[tmpId].partHp[0]
                    + armies[tmpId].partHp[1] * 2 + armies[tmpId].partHp[2] * 2
                    + armies[tmpId].partHp[3] * 2 + armies[tmpId].partHp[4] * 2) {
                this.actionCode = tmpId;
                this.hasMessage = true;
                resetPanel(0);
                this.pending = false;
            }
        } else if (tmpId > 9 || this.actionCode != tmpId) {
            if (tmpId > 19) {
                // 出兵
                this.canAdvance = false;
                for (int j = 0; j < 5; j++) {
                    armyLevel[j] = allUnits1[j];
                }
                armyLevel[5] = allUnits3[5];
                this.actionCode = -1;
                startBattle(tmpId - 20);
            } else {
                this.actionCode = -1;
            }
        } else {
            // Repeating the same stage id shows its follow-up message, 10 ids higher.
            this.actionCode += 10;
            this.hasMessage = true;
            resetPanel(0);
            this.pending = false;
        }
    }

    /**
     * 开始战斗
     * @param army 敌军索引
     */
    private void startBattle(int army) {
        // While busy is true, paint draws nothing, so a half-loaded scene is never shown.
        this.busy = true;
        couldBuild = null;
        couldBuild = new boolean[0x100];
        for (int i = 0; i < 0x100; i++) {
            couldBuild[i] = true;
        }
        level = null;
        level = new int[0x100];

        this.inputStreamChoose = this.getClass()
            .getResourceAsStream("/battle" + formatC(nextRandom(5) % 5) + ".txt");

        this.readLevelData(this.inputStreamChoose);
        this.loadSceneImages(true);

        for (int i = 0; i < 5; i++) {
            // 出兵，加入战场
            allUnits1[i] -= armyLevel[i];
            costs[0] -= armyLevel[i] * 10;
        }
        gold2 -= armyLevel[5];
        this.enemyArmyIndex = army;

        // 初始化兵力
        for (int i = 0; i < 5; i++) {
            if (armyLevel[i] != 0) {
                this.playerUnits[i].alive = true;
                this.playerUnits[i].dead = false;
                this.playerUnits[i].hp = armyLevel[i];
                this.playerUnits[i].type = i;
                playerUnits[i].reset();
                playerUnits[i].level = nextRandom(2);
                // A zero roll becomes -1, so level is never 0.
                if (playerUnits[i].level == 0) {
                    playerUnits[i].level = -1;
                }

                this.currentUnit = i;
                this.cursorCol = 0;
                this.cursorRow = 0;
                // Width is divided by 32 before multiplying, so 176 gives 80. The view stops at 0
                // near the left edge and ends on the last committed unit.
                this.scrollX = (this.playerUnits[i].x - this.screenWidth / 32 * 16 > 0 ? (this.playerUnits[i].x
                        - this.screenWidth / 32 * 16)
                        : 0);
                this.scrollY = (this.playerUnits[i].y - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[i].y
                        - this.screenHeight / 32 * 16)
                        : 0);
            }
            // Only parts above 5 deploy. A part of 20 sends 12 and keeps 8.
            if (this.armies[army].partHp[i] > 5) {
                this.enemyUnits[i].alive = true;
                this.enemyUnits[i].dead = false;
                this.enemyUnits[i].hp = this.armies[army].partHp[i] * (this.canAdvance ? 5 : 3) / 5;
                this.armies[army].partHp[i] -= this.armies[army].partHp[i] * (this.canAdvance ? 5 : 3) / 5;
                this.enemyUnits[i].type = i;
                this.enemyUnits[i].id = i + 5;
                enemyUnits[i].reset();
                enemyUnits[i].level = nextRandom(2);
                if (enemyUnits[i].level == 0) {
                    enemyUnits[i].level = -1;
                }
            }
        }

        this.busy = false;
        this.canAct = true;
    }

    public void paint(Graphics g) {
        if (!this.busy) {
            // 背景
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(this.font);
            // The metrics need a Graphics font, so they are measured once on the first unbusy
            // paint.
            if (!this.fontMach) {
                this.fontHeight = g.getFont().getHeight();
                this.charWidth = g.getFont().stringWidth("按");
                this.charWidth = ((this.charWidth == 0) ? (this.charWidth += 10) : this.charWidth);
                // 8 pixels of margin on each side; width 176 with 12-pixel chars gives 13 per
                // line.
                this.charsPerLine = (this.screenWidth - (0x08 << 1))
                        / ((this.charWidth == 0) ? (this.charWidth + 1) : this.charWidth);

                this.fontMach = true;
            }

            if (this.canAct) {
                // 场景
                paintScene(g);
            } else {
                this.paintMap(g);
            }
        }
        System.gc();
    }
}
