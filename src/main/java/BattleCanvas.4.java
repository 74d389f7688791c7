import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas {

    int screenWidth;
    int screenHeight;
    int cursorX;
    int cursorY;
    int tickCount;
    public static int gold2;
    public static int[] terrainTypes;
    public static boolean[] passable;
    public static byte[] mapTiles;
    public static int[] bonuses;
    public boolean attacking;
    public boolean moving;
    public boolean showMap;
    public boolean selecting;
    public int selectedIndex;
    boolean buildingSelected;
    boolean paused;
    boolean confirmPending;
    int cursorCol;
    int cursorRow;
    int scrollX;
    int scrollY;
    /**
     * Action-point cost of entering a tile. The row is the unit type (0 to 4) and the column is
     * the absolute terrain value (0 to 4). Example: type 3 entering terrain 2 costs 80.
     */
    int[][] armyStrengths = {{40, 40, 70, 70, 70},
        {50, 50, 40, 80, 80},
        {40, 40, 60, 60, 40},
        {25, 25, 80, 80, 50},
        {40, 40, 60, 25, 60}};
    String[] buildingNames;
    int[] buildingSizes;
    int[] slots;
    int[] amounts;
    boolean hudHidden;
    int dialogType;
    boolean inDetailView;
    int selectedItem;
    boolean dragging;
    int cursor;
    boolean inSubPanel;
    int armyIndex;
    boolean assignMode;
    boolean confirmExit;
    boolean buildingBlocked;
    int currentPage;
    int currentUnit;
    String message;
    String pendingName;
    Image[] sprites;
    Unit[] playerUnits;

    /**
     * Cascading reset: a lower level clears every group that a higher level clears, plus its own.
     * Level 0 clears everything, level 4 clears only the first group, and anything above 4 clears
     * nothing.
     */
    private void resetStates(int level) {
        if (level <= 4) {
            assignMode = false;
            buildingBlocked = false;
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
            dragging = false;
            cursor = 0;
        }

        if (level <= 1) {
            inDetailView = false;
            selectedItem = 0;
        }

        if (level == 0) {
            hudHidden = false;
            dialogType = 0;
        }
    }

    // Returns true when the selected building may not be placed at the cursor;
    // pendingName then holds the reason, if there is one to show.
    private boolean canBuild() {
        // An upgrade (cursor 4, or 9 to 12, with its bonuses flag set) is checked only against the
        // tile under the cursor offset, not against free space. If the upgrade passes, cursors 9
        // and 10 still fall through to the neighbour check below.
        if (cursor == 4 && bonuses[3] != 0
                && mapTiles[(cursorY / 16 + 1) * 48 + cursorX / 16 + 1] != 6) {
            pendingName = "请在集市上升级";
            return true;
        } else if (cursor > 8 && cursor < 13 && bonuses[cursor - 4] != 0
                && mapTiles[(cursorY / 16 + 2) * 48 + cursorX / 16 + 2] != cursor - 1) {
            pendingName = "请在" + buildingNames[cursor - 1] + "上升级";
            return true;
        } else if (!((cursor == 4 && bonuses[3] != 0)
                || (cursor > 8 && cursor < 13 && bonuses[cursor - 4] != 0))) {
            // A new building needs every tile of its square footprint to be 0 or 1. The footprint
            // is buildingSizes[cursor + 3] / 16 tiles per side, so a size of 48 checks 3x3 tiles.
            // A failure here returns with pendingName cleared, so no reason is shown.
            for (int m = 0; m < buildingSizes[cursor + 3] / 16; m++) {
                for (int n = 0; n < buildingSizes[cursor + 3] / 16; n++) {
                    if (mapTiles[cursorX / 16 + m + (cursorY / 16 + n)
                            * 48] != 0
                            && mapTiles[cursorX / 16 + m + (cursorY / 16 + n)
                            * 48] != 1) {
                        pendingName = null;
                        return true;
                    }
                }
            }
        }
        if (cursor != 6 && cursor != 10 && cursor != 5 && cursor != 9) {
            return false;
        }
        boolean flag = true;
        // Only cursors 5, 6, 9 and 10 get here, and each must border a tile whose absolute value
        // is cursor % 4 + 23: 5 and 9 look for 24, 6 and 10 for 25. Example: cursor 6 gives 6 % 4
        // + 23 = 25, so the reason shown names the mine.
        byte searchFor = (byte) (cursor % 4 + 23);
        // The neighbour scan assumes a 3x3 footprint: it checks column -1 and column +3 on each of
        // the three rows, then row -1 and row +3 on each of the three columns. The guards on
        // cursorX and cursorY keep the scan inside the 48-wide map; 45 + 3 = 48 is the last column
        // that may still be read on the right.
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
                pendingName = "请建于"
                        + (searchFor == 24 ? "树林" : "矿山") + "旁";
            }
        }
        return flag;
    }

    private void handleKey(int key) {
        // All keys are ignored while attacking or while the map is shown. Any other key press
        // first clears the on-screen message.
        if (!attacking && !showMap) {
            if (message != null) {
                message = null;
            }

            switch (key) {
                case -7:
                    // Backs out one layer per press: pause, then confirmation, then the building
                    // dialog, then targeting, then selection.
                    if (this.buildingSelected) {
                        if (this.paused) {
                            this.paused = false;
                        } else if (this.confirmPending) {
                            this.confirmPending = false;
                        } else {
                            this.buildingSelected = false;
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
                    } else if (BattleCanvas.gold2 < this.playerUnits[this.currentUnit].hp * 3) {
                        this.message = "携带黄金不足";
                    } else {
                        this.cursorCol = 0;
                        this.cursorRow = 0;
                        this.moving = true;
                    }

                    return;
                case -6:
                    // Opens the building dialog only when no other mode is active; otherwise it
                    // confirms through updateState, like key 5.
                    if (!this.moving && !this.selecting && !this.buildingSelected) {
                        this.buildingSelected = true;
                        this.dialogType = 0;
                    } else {
                        this.updateState();
                    }

                    return;
                case 2:
                    if (this.buildingSelected && !this.paused && !this.confirmPending) {
                        // Steps through dialog tabs 0 to 5 and wraps around in both directions.
                        this.dialogType = this.dialogType - 1 < 0 ? 5 : this.dialogType - 1;
                    } else if (this.confirmPending) {
                        // Up and down flip buildingBlocked only while confirmPending is set; left
                        // and right do so only while confirmExit is set.
                        this.buildingBlocked = !this.buildingBlocked;
                    } else if (this.selecting) {
                        if (this.playerUnits[this.currentUnit].type != 1) {
                            this.playerUnits[this.currentUnit].dy = -1;
                            this.playerUnits[this.currentUnit].dx = 0;
                        } else {
                            // Type 1 aims freely within a Manhattan distance of 3 from the unit,
                            // stays on the 16x16 grid, and undoes a step that would leave it.
                            // Other types only face one adjacent direction.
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
                        // The stratagem cursor follows the same range-3 diamond and 0 to 15 grid
                        // bounds as type 1 aiming.
                        if (Math.abs(this.cursorRow - 1) + Math.abs(this.cursorCol) < 4) {
                            this.cursorRow--;
                        }

                        if (this.playerUnits[this.currentUnit].y / 16
                                + this.cursorRow < 0) {
                            this.cursorRow++;
                        }
                    } else if (this.playerUnits[this.currentUnit].y > 0
                            && this.playerUnits[this.currentUnit].actionPoints >= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 - 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]
                            && passable[this.playerUnits[this.currentUnit].x
                                    / 16 + this.playerUnits[this.currentUnit].y - 16]) {
                        // Frees the old cell before the unit moves and marks the new cell after,
                        // so exactly one cell stays blocked for this unit.
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = true;
                        this.playerUnits[this.currentUnit].y -= 16;
                        passable[this.playerUnits[this.currentUnit].x / 16
                                + this.playerUnits[this.currentUnit].y] = false;
                        // Centres the view on the unit in whole tiles and clamps it to the
                        // 256-pixel map. Example: screenHeight 208 gives 208 / 32 * 16 = 96. A
                        // unit at y = 160 gives 64, which is clamped to 256 - 208 = 48.
                        this.scrollY = this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 > 0 ? (this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 < 256
                                - this.screenHeight ? this.playerUnits[this.currentUnit].y
                                - this.screenHeight / 32 * 16 : 256
                                - this.screenHeight) : 0;
                        // The cost is read again after the move, at the tile just entered, which
                        // is the same tile the check above priced.
                        this.playerUnits[this.currentUnit].actionPoints -= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].y > 0
                            && this.playerUnits[this.currentUnit].actionPoints < this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 - 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 4:
                    if (this.buildingSelected) {
                        if (this.confirmExit) {
                            this.buildingBlocked = !this.buildingBlocked;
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
                            && this.playerUnits[this.currentUnit].actionPoints >= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    + this.playerUnits[this.currentUnit].x / 16 - 1])]
                            && passable[this.playerUnits[this.currentUnit].x / 16 + this.playerUnits[this.currentUnit].y - 1]) {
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
                        this.playerUnits[this.currentUnit].actionPoints -= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].x > 0
                            && this.playerUnits[this.currentUnit].actionPoints < this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    + this.playerUnits[this.currentUnit].x / 16 - 1])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 5:
                    this.updateState();

                    return;
                case 6:
                    if (this.buildingSelected) {
                        if (this.confirmExit) {
                            this.buildingBlocked = !this.buildingBlocked;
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
                            && this.playerUnits[this.currentUnit].actionPoints >= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y / 16
                                    * 16 + this.playerUnits[this.currentUnit].x / 16 + 1])]
                            && passable[this.playerUnits[this.currentUnit].x / 16 + this.playerUnits[this.currentUnit].y + 1]) {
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
                        this.playerUnits[this.currentUnit].actionPoints -= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].x / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints < this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                    / 16 * 16 + this.playerUnits[this.currentUnit].x / 16 + 1])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 7:
                    if (!this.moving && !this.selecting && !this.buildingSelected) {
                        for (int i = 0; i < 5; i++) {
                            // Cycles through the five units to the next living one and recentres
                            // on it. If none is alive, five steps bring currentUnit back to where
                            // it started with no scroll.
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
                    if (this.buildingSelected && !this.paused && !this.confirmPending) {
                        this.dialogType = this.dialogType + 1 > 5 ? 0 : this.dialogType + 1;
                    } else if (this.confirmPending) {
                        this.buildingBlocked = !this.buildingBlocked;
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
                            && this.playerUnits[this.currentUnit].actionPoints >= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 + 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]
                            && passable[this.playerUnits[this.currentUnit].x
                                    / 16 + this.playerUnits[this.currentUnit].y + 16]) {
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
                        this.playerUnits[this.currentUnit].actionPoints -= this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[this.playerUnits[this.currentUnit].y
                                / 16 * 16 + this.playerUnits[this.currentUnit].x / 16])];
                    } else if (this.playerUnits[this.currentUnit].y / 16 < 15
                            && this.playerUnits[this.currentUnit].actionPoints < this.armyStrengths[this.playerUnits[this.currentUnit].type][Math.abs(terrainTypes[(this.playerUnits[this.currentUnit].y / 16 + 1)
                                    * 16 + this.playerUnits[this.currentUnit].x / 16])]) {
                        this.message = "行动力不足";
                    }

                    return;
                case 9:
                    if (!this.moving && !this.selecting && !this.buildingSelected) {
                        // Clears the current unit's facing or aim offset.
                        this.playerUnits[this.currentUnit].dx = 0;
                        this.playerUnits[this.currentUnit].dy = 0;
                    }

                    return;
                default:
                    return;
            }
        }

    }

}
