import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Because this is a FullCanvas, the soft keys reach keyPressed as -6 and -7.
 */
public class BattleCanvas extends FullCanvas {
    int screenWidth, screenHeight;
    int cursorX, cursorY;
    int viewX, viewY;
    int nation;
    int fontHeight;
    public static int bonusCap;
    public static int gold, idlePeople, idleMax, gold2;
    public static int[] buildingBonus;
    public static int[] caps;
    public static int[] levelData;
    public static byte[] mapTiles;
    public static int[] bonuses;
    public int selectedIndex;
    int attackType;
    int[] attackFactorC = { 10, 10, 6, 20, 4 };
    String[] goodsNames;
    int[] buildingSizes;
    int[] slots;
    int[] prices;
    int[] costs;
    int[] amounts;
    boolean busy;
    boolean dialogOpen;
    boolean conscriptPending;
    boolean attackPending;
    boolean buildMode;
    boolean hudHidden;
    int dialogType;
    boolean horizontalMode;
    int selectedItem;
    boolean dragging;
    int cursor;
    boolean inSubPanel;
    int armyIndex;
    boolean assignMode;
    boolean confirmExit;
    boolean toggled;
    boolean actionStarted;
    boolean actionValid;
    boolean canAct;
    boolean hasMessage;
    boolean canBuild;
    boolean inSpecialScreen;
    int currentPage;
    int armyLevel;
    String message;
    String pendingName;
    Image baseImage;
    Image backgroundImage2;
    Image backgroundImage;
    Image buildingImage;
    Image backgroundImage3;
    Image addImage;
    Image bannerImage;
    Image logoImage;
    Image[] seasonImages;
    InputStream battleStream;
    public int[] cityHistory;
    public int[] armyHistory;

    // Reads rows of 16 digit characters into levelData; a '5' is stored as -4
    private void readLevelData(InputStream stream) {
        int column = 0;
        int row = 0;
        try {
            int read;
            // A newline only moves to the next row. Any other character, '\r' included, is stored
            // as its code minus '0' and advances the column. An IOException ends reading quietly
            // and keeps the rows already stored.
            while ((read = stream.read()) != -1) {
                switch (read) {
                    case '\n':
                        column = 0;
                        row++;
                        break;
                    case '5':
                        levelData[row * 16 + column] = -4;
                        column++;
                        break;
                    default:
                        levelData[row * 16 + column] = read - '0';
                        column++;
                        break;
                }
            }
        } catch (IOException ignored) {
        }

        battleStream = null;
    }

    private void clearBlock(int x, int y, int size) {
        for (int dy = 0; dy < size + 1; dy++) {
            for (int dx = 0; dx < size + 1; dx++) {
                // The map is 48 tiles per row. This clears a (size + 1) by (size + 1) square, so
                // size 2 clears 3 by 3. x + size must stay below 48, or the writes carry into the
                // next row.
                mapTiles[(y + dy) * 48 + x + dx] = 0;
            }
        }
    }

    public void loadImages() {
        try {
            // References are dropped before loading so the old images can be reclaimed first. If
            // one load fails, the images after it stay null.
            backgroundImage2 = null;
            backgroundImage = null;
            buildingImage = null;
            addImage = null;
            bannerImage = null;
            logoImage = null;
            seasonImages = null;
            seasonImages = new Image[4];

            for (int i = 0; i < 4; i++) {
                seasonImages[i] = Image.createImage("/w" + String.valueOf(i) + ".png");
            }

            backgroundImage2 = Image.createImage("/bg.png");
            backgroundImage = Image.createImage("/frame.png");
            buildingImage = Image.createImage("/building.png");
            addImage = Image.createImage("/add.png");
            bannerImage = Image.createImage("/re.png");
            logoImage = Image.createImage("/sf.png");
        } catch (IOException ignored) {
        }

    }

    private void loadBaseImage(int index) {
        try {
            // If the load fails, baseImage is left null rather than keeping the previous image.
            baseImage = null;
            baseImage = Image.createImage("/base" + String.valueOf(index) + ".png");
        } catch (IOException ignored) {
        }

    }

    private void loadSceneImages(boolean battle) {
        try {
            seasonImages = null;
            buildingImage = null;
            baseImage = null;
            backgroundImage3 = null;
            // A battle scene loads only battle.png, and the map images stay null.
            if (!battle) {
                seasonImages = new Image[4];

                for (int i = 0; i < 4; i++) {
                    seasonImages[i] = Image.createImage("/w" + String.valueOf(i) + ".png");
                }

                buildingImage = Image.createImage("/building.png");
                // bonuses[19] counts double. For example, 1 and 1 select base3.png.
                int baseIndex = bonuses[18] + bonuses[19] * 2;
                baseImage = Image.createImage("/base" + String.valueOf(baseIndex) + ".png");
            } else {
                backgroundImage3 = Image.createImage("/battle.png");
            }
        } catch (IOException ignored) {
        }

    }

    public void setLayout(int layout) {
        // keyPressed ignores every key while busy is set, so input cannot touch the arrays while
        // they are being filled.
        busy = true;
        int i;
        if (layout == 1) {
            for (i = 0; i < 8; i++) {
                cityHistory[i] = 768;
                // The eight entries are spaced 100 apart on top of the random part.
                armyHistory[i] = nextRandom(68) + i * 100;
            }
        } else if (layout == 3) {
            for (i = 0; i < 4; i++) {
                // Integer division makes i / 2 equal 0, 0, 1, 1, so entries 2 and 3 are shifted by
                // half the screen width. For example, width 176 gives offsets 0, 0, 88, 88.
                cityHistory[i] = nextRandom(screenWidth / 2) + i / 2 * screenWidth / 2;
                armyHistory[i] = -10;
            }
        } else {
            // Layouts other than 1 and 3 reset only the first army entry.
            armyHistory[0] = 0;
        }

        busy = false;
    }

    public void keyPressed(int keyCode) {
        int key = getGameAction(keyCode);
        if (!busy) {
            // This clears a leftover message before the key is handled in this one dialog state.
            if (!canAct && dragging && !inSubPanel && dialogType == 1 && message != null) {
                message = null;
            }

            switch (key) {
                case 1: // UP direction key
                    // An attack or conscription in progress blocks direction keys completely. With
                    // canAct set and nothing pending, they go to pushScreen instead.
                    if (attackPending || conscriptPending || !canAct) {
                        if (hasMessage || attackPending || conscriptPending || inSpecialScreen) {
                            break;
                        }

                        if (dialogOpen && !confirmExit) {
                            dialogType--;
                            if (dialogType < 0) {
                                dialogType = 3;
                            }
                        } else if (!hudHidden) {
                            cursorY -= 16;
                            if (cursorY < 0) {
                                cursorY = 0;
                            }

                            // When the cursor comes within 32 of the view top, the view moves so
                            // the cursor sits exactly 32 below it, never above 0. For example,
                            // cursorY 40 with viewY 20 gives viewY 8.
                            if (cursorY - viewY < 32) {
                                viewY = cursorY - 32 < 0 ? 0 : cursorY - 32;
                            }

                            if (buildMode) {
                                if (pendingName != null) {
                                    pendingName = null;
                                }

                                // Any cursor move in build mode drops pendingName and works out
                                // canBuild again for the new spot.
                                canBuild = canBuildNow();
                            }
                        } else if (assignMode || !inSubPanel || dialogType != 2 || selectedItem != 2) {
                            if (dragging && !inSubPanel) {
                                if (dialogType == 1 && selectedItem != 0) {
                                    --cursor;
                                    if (cursor < 0) {
                                        cursor = 5 - selectedItem;
                                    }
                                } else if (dialogType == 2) {
                                    --cursor;
                                    if (cursor < 0) {
                                        cursor = selectedItem < 3 ? nation + 2 : (bonuses[4] != 0 ? 8 : 4);
                                    }

                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 0 && selectedItem == 0) {
                                    cursor = (cursor - 1) < 0 ? 19 : (cursor - 1);
                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (dialogType == 3) {
                                    currentPage -= 16;
                                    if (currentPage < 0) {
                                        currentPage = 0;
                                    }
                                }
                            } else if (horizontalMode && !dragging) {
                                if (message != null && !buildMode) {
                                    message = null;
                                }

                                selectedItem--;
                                if (selectedItem < 0) {
                                    selectedItem = dialogType < 2 ? 2 : (dialogType == 2 ? 4 : nation + 3);
                                }
                            } else if (hudHidden && !horizontalMode) {
                                dialogType--;
                                if (dialogType < 0) {
                                    dialogType = 3;
                                }
                            }
                        } else {
                            // armyIndex cycles 0..5. Index 5 moves amounts[5] in steps of 1000
                            // within gold2, and the others move within caps.
                            armyIndex--;
                            if (armyIndex < 0) {
                                armyIndex = 5;
                            }

                            if (message != null) {
                                message = null;
                            }
                        }
                    } else {
                        // The pushScreen arguments follow the phone keypad digits: 2 up, 4 left, 6
                        // right, 8 down and 5 centre. Keys 55 and 57 are '7' and '9'.
                        this.pushScreen(2);
                    }
                    break;
                case 2: // LEFT direction key
                    if (attackPending || conscriptPending || !canAct) {
                        if (hasMessage || attackPending || conscriptPending) {
                            break;
                        }

                        if (dialogOpen && confirmExit) {
                            toggled = !toggled;
                        } else if (inSpecialScreen) {
                            if (confirmExit) {
                                toggled = !toggled;
                            } else if (actionValid) {
                                actionStarted = !actionStarted;
                            }
                        } else if (!hudHidden) {
                            cursorX -= 16;
                            if (cursorX < 0) {
                                cursorX = 0;
                            }

                            if (cursorX - viewX < 32) {
                                viewX = cursorX - 32 < 0 ? 0 : (cursorX - 32);
                            }

                            if (buildMode) {
                                if (pendingName != null) {
                                    pendingName = null;
                                }

                                canBuild = canBuildNow();
                            }
                        } else if (assignMode) {
                            toggled = !toggled;
                        } else {
                            if (inSubPanel) {
                                if (dialogType == 2) {
                                    if (selectedItem < 2) {
                                        // These returns leave before the toggle below, so in the
                                        // sub panel toggled flips only when dialogType is not 2.
                                        amounts[0] = amounts[0] - 1000 < 0 ? 0 : (amounts[0] - 1000);
                                        return;
                                    }

                                    if (selectedItem == 3) {
                                        // This uses the same step as the RIGHT key, so one LEFT
                                        // press undoes one RIGHT press except where the floor of 0
                                        // is hit.
                                        int qty = gold2 / (prices[cursor] * 10) + 1;
                                        amounts[0] = amounts[0] - qty < 0 ? 0 : amounts[0] - qty;
                                        return;
                                    }

                                    if (selectedItem == 4) {
                                        // Steps of x / 10 + 1 are never zero, even when x is below
                                        // 10. For example, costs 250 gives steps of 26.
                                        int qty = costs[cursor] / 10 + 1;
                                        amounts[0] = amounts[0] - qty < 0 ? 0 : amounts[0] - qty;
                                    } else if (selectedItem == 2) {
                                        if (message != null) {
                                            message = null;
                                        }
                                        if (armyIndex < 5) {
                                            amounts[armyIndex] = amounts[armyIndex] - caps[armyIndex] / 10 - 1 < 0 ? 0 : amounts[armyIndex] - caps[armyIndex] / 10 - 1;
                                        } else if (armyIndex == 5) {
                                            amounts[5] = amounts[5] - 1000 < 0 ? 0 : amounts[5] - 1000;
                                        }
                                    }
                                    return;
                                }
                                toggled = !toggled;
                            } else if (!dragging) {
                                // No dragging mode
                            } else if (dialogType == 0) {
                                if (selectedItem == 0) {
                                    cursor = (cursor - 1) < 0 ? 19 : (cursor - 1);
                                    if (message != null && !buildMode) {
                                        message = null;
                                    }
                                } else if (selectedItem == 1) {
                                    // Counting down from inside the range, the floor works out to
                                    // the larger of -bonusCap and -10.
                                    amounts[0] = amounts[0] - 1 < -1 * bonusCap ? -1 * bonusCap : (amounts[0] - 1 < -10 ? -10 : amounts[0] - 1);
                                } else if (selectedItem == 2) {
                                    amounts[0] = amounts[0] - gold * 10 < 0 ? 0 : (amounts[0] - gold * 10);
                                }
                            } else if (dialogType == 1) {
                                if (selectedItem == 0) {
                                    amounts[0] = amounts[0] - idlePeople / 10 - 1 < 0 ? 0 : (amounts[0] - idlePeople / 10 - 1);
                                } else if (selectedItem == 1) {
                                    if (cursor == 2) {
                                        // The message is set, but the decrease below still
                                        // happens.
                                        if (amounts[1] + amounts[2] + amounts[3] + amounts[4] - amounts[0] >= buildingBonus[0] - caps[0]) {
                                            message = "\u65b0\u5175\u5175\u8425\u4e0d\u8db3";
                                        }
                                    }
                                    amounts[cursor] = amounts[cursor] - caps[cursor] / 10 - 1 < 0 ? 0 : (amounts[cursor] - caps[cursor] / 10 - 1);
                                } else if (selectedItem == 2) {
                                    amounts[cursor + 1] = amounts[cursor + 1] - costs[cursor + 5] / 10 - 1 < 0 ? 0 : (amounts[cursor + 1] - costs[cursor + 5] / 10 - 1);
                                }
                            } else if (dialogType == 2) {
                                if (selectedItem > 2 && cursor > 4 && bonuses[4] != 0) {
                                    cursor = cursor - 4;
                                }
                            }
                        }
                    } else {
                        this.pushScreen(4);
                    }
                    break;
                case 5: // RIGHT direction key
                    if (attackPending || conscriptPending || !canAct) {
                        if (hasMessage || attackPending || conscriptPending) {
                            break;
                        }

                        if (dialogOpen && confirmExit) {
                            toggled = !toggled;
                        } else if (inSpecialScreen) {
                            if (confirmExit) {
                                toggled = !toggled;
                            } else if (actionValid) {
                                actionStarted = !actionStarted;
                            }
                        } else if (!hudHidden) {
                            cursorX += 16;
                            // Outside build mode the cursor stops at 752, one 16 step short of
                            // 768. In build mode the building's far edge, cursorX plus its size,
                            // must stay within 768. buildingSizes is indexed by cursor + 3, so
                            // cursor picks the building here.
                            if ((!buildMode && cursorX > 752) || (buildMode && cursorX + buildingSizes[cursor + 3] > 768)) {
                                cursorX = buildMode ? 768 - buildingSizes[cursor + 3] : 752;
                            }

                            // This scrolls so a 32 margin stays to the right of the cursor or
                            // building. viewX is clamped to 768 - screenWidth. For example, a
                            // width of 176 allows at most 592.
                            if (cursorX + (buildMode ? buildingSizes[cursor + 3] : 0) - viewX > screenWidth - 32) {
                                viewX = cursorX + (buildMode ? buildingSizes[cursor + 3] : 0)+ 32 - screenWidth > 768 - screenWidth
                                        ? 768 - screenWidth : cursorX + (buildMode ? buildingSizes[cursor + 3] : 0) + 32 - screenWidth;
                            }

                            if (buildMode) {
                                if (pendingName != null) {
                                    pendingName = null;
                                }

                                canBuild = canBuildNow();
                            }
                        } else if (assignMode) {
                            toggled = !toggled;
                        } else if (inSubPanel) {
                            if (dialogType == 2) {
                                if (selectedItem < 2) {
                                    amounts[0] = amounts[0] + 1000 > gold2 ? gold2 : (amounts[0] + 1000);
                                    return;
                                }

                                if (selectedItem == 3) {
                                    // The step is about a tenth of what gold2 can buy at
                                    // prices[cursor], plus one. The top is the full count gold2 /
                                    // prices[cursor]. For example, gold2 5000 at price 20 gives
                                    // steps of 26 and a top of 250. prices[cursor] must be
                                    // nonzero.
                                    int qty = gold2 / (prices[cursor] * 10) + 1;
                                    amounts[0] = amounts[0] + qty > gold2 / prices[cursor] ? gold2 / prices[cursor] : (amounts[0] + qty);
                                    return;
                                }

                                if (selectedItem == 4) {
                                    int qty = costs[cursor] / 10 + 1;
                                    amounts[0] = amounts[0] + qty > costs[cursor] ? costs[cursor] : (amounts[0] + qty);
                                } else if (selectedItem == 2) {
                                    if (message != null) {
                                        message = null;
                                    }
                                    if (armyIndex < 5) {
                                        amounts[armyIndex] = amounts[armyIndex] + caps[armyIndex] / 10 + 1 > caps[armyIndex] ? caps[armyIndex] : (amounts[armyIndex] + caps[armyIndex] / 10 + 1);
                                    } else if (armyIndex == 5) {
                                        amounts[5] = amounts[5] + 1000 > gold2 ? gold2 : (amounts[5] + 1000);
                                    }
                                }

                                return;
                            }

                            toggled = !toggled;
                        } else if (!dragging) {
                            // No dragging mode
                        } else if (dialogType == 0) {
                            if (selectedItem == 0) {
                                cursor = (cursor + 1) > 19 ? 0 : (cursor + 1);
                                if (message != null && !buildMode) {
                                    message = null;
                                }
                            } else if (selectedItem == 1) {
                                // The upper bound is the lower of 100 - bonusCap and 10. For
                                // example, bonusCap 95 allows at most 5.
                                amounts[0] = amounts[0] + 1 > 100 - bonusCap ? 100 - bonusCap :(amounts[0] + 1 > 10 ? 10 : (amounts[0] + 1));
                            } else if (selectedItem == 2) {
                                // The step is gold * 10, and the cap is the largest multiple of
                                // that step not above costs[0]. For example, gold 3 and costs[0]
                                // 100 give steps of 30 and a top of 90.
                                amounts[0] = amounts[0] + gold * 10 > costs[0] ? (costs[0] / (gold * 10)) * gold * 10 : (amounts[0] + gold * 10);
                            }
                        } else if (dialogType == 1) {
                            if (selectedItem == 0) {
                                amounts[0] = amounts[0] + idlePeople / 10 + 1 > Math.min(buildingBonus[0] - caps[0], idlePeople ) ? Math.min(buildingBonus[0] - caps[0], idlePeople)
                                        : (amounts[0] + idlePeople / 10 + 1);
                                if (amounts[0] > buildingBonus[0] - caps[0]) {
                                    amounts[0] = buildingBonus[0] - caps[0];
                                }
                            } else if (selectedItem == 1) {
                                // deflt is the room left after taking caps[0] from
                                // buildingBonus[0], minus amounts[1..4], plus amounts[0]. For
                                // example, 100 - 40 - 50 + 10 gives 20. Types other than cursor 0
                                // draw on this room, so they are refused with a message once it
                                // reaches zero.
                                int deflt = buildingBonus[0] - caps[0] - amounts[1] - amounts[2] - amounts[3] - amounts[4] + amounts[0];
                                if (cursor > 0 && deflt <= 0) {
                                    message = "\u65b0\u5175\u5175\u8425\u4e0d\u8db3";
                                    return;
                                }
                                // Cursor 0 is capped by caps[0] and also by idleMax - idlePeople.
                                if (cursor == 0) {
                                    amounts[0] = amounts[0] + caps[0] / 10 + 1 > caps[0] ? caps[0] : (amounts[0] + caps[0] / 10 + 1);
                                    if (amounts[0] > idleMax - idlePeople) {
                                        amounts[0] = idleMax - idlePeople;
                                    }
                                } else {
                                    amounts[cursor] = amounts[cursor] + caps[cursor] / 10 + 1 > Math.min(deflt + amounts[cursor], caps[cursor]) ? Math.min(deflt + amounts[cursor], caps[cursor])
                                            : (amounts[cursor] + caps[cursor] / 10 + 1);
                                }
                            } else if (selectedItem == 2) {
                                // names has four entries, which matches the cursor range 0..3 that
                                // UP and DOWN allow when selectedItem is 2 (5 - 2 = 3).
                                String[] names = {"\u5f13\u5175", "\u6b65\u5175", "\u9a91\u5175", "\u6c34\u5175"};
                                // foot is caps[0] minus everything already put in amounts[1..4].
                                // It bounds how far one more type can grow.
                                int foot = caps[0] - amounts[1] - amounts[2] - amounts[3] - amounts[4];
                                // The checks run in a fixed order and only the first failing one
                                // sets the message. The amount changes only when none of them
                                // fails.
                                if (amounts[1] + amounts[2] + amounts[3] + amounts[4] >= caps[0]) {
                                    message = "\u65b0\u5175\u4e0d\u8db3";
                                } else if (amounts[cursor + 1] >= buildingBonus[cursor + 1] - caps[cursor + 1]) {
                                    message = names[cursor] + "\u5175\u8425\u4e0d\u8db3";
                                } else if (amounts[cursor + 1] >= costs[cursor + 5]) {
                                    message = goodsNames[cursor + 5] + "\u4e0d\u8db3";
                                } else {
                                    // The step of costs/10 + 1 is capped by both the cost value
                                    // and the room in foot. The result is then capped again by
                                    // buildingBonus - caps for that type.
                                    amounts[cursor + 1] = amounts[cursor + 1] + costs[cursor + 5] / 10 + 1 > Math.min(costs[cursor + 5], amounts[cursor + 1] + foot) ? Math
                                            .min(costs[cursor + 5], amounts[cursor + 1] + foot ) : (amounts[cursor + 1] + costs[cursor + 5] / 10 + 1);
                                    if (amounts[cursor + 1] > buildingBonus[cursor + 1] - caps[cursor + 1]) {
                                        amounts[cursor + 1] = buildingBonus[cursor + 1] - caps[cursor + 1];
                                    }
                                }
                            }
                        } else if (dialogType == 2) {
                            // With bonuses[4] set, cursors 1..4 and 5..8 form two columns, and
                            // LEFT and RIGHT jump 4 between them. Cursor 0 has no partner.
                            if (selectedItem > 2 && cursor < 5 && cursor != 0 && bonuses[4] != 0) {
                                cursor = cursor + 4;
                            }
                        }
                    } else {
                        this.pushScreen(6);
                    }
                    break;
                case 6: // DOWN direction key
                    if (attackPending || conscriptPending || !canAct) {
                        if (hasMessage || attackPending || conscriptPending || inSpecialScreen) {
                            break;
                        }

                        if (dialogOpen && !confirmExit) {
                            dialogType++;
                            if (dialogType > 3) {
                                dialogType = 0;
                            }
                        } else if (!hudHidden) {
                            cursorY += 16;
                            // Vertically the limit is 736 without a building, or 752 for the
                            // building's bottom edge in build mode.
                            if ((!this.buildMode && this.cursorY > 768 - 32) || (this.buildMode && this.cursorY + this.buildingSizes[this.cursor + 3] > 768 - 16)) {
                                cursorY = this.buildMode ? 768 - this.buildingSizes[this.cursor + 3] - 16 : 768 - 32;
                            }

                            // This keeps a 48 margin below. viewY may go up to 768 - screenHeight
                            // + 16.
                            if (cursorY + (buildMode ? buildingSizes[cursor + 3] : 16) - viewY > screenHeight - 48) {
                                viewY = cursorY + (buildMode ? buildingSizes[cursor + 3] : 16) + 48 - screenHeight > 768 - screenHeight + 16
                                        ? 768 - screenHeight + 16 : cursorY + (buildMode ? buildingSizes[cursor + 3] : 0) + 48 - screenHeight;
                            }

                            if (buildMode) {
                                if (pendingName != null) {
                                    pendingName = null;
                                }

                                canBuild = canBuildNow();
                            }
                        } else if (assignMode || !inSubPanel || dialogType != 2 || selectedItem != 2) {
                            if (dragging && !inSubPanel) {
                                if (dialogType == 1 && selectedItem != 0) {
                                    cursor++;
                                    // For dialogType 1 the cursor range shrinks as selectedItem
                                    // grows. selectedItem 1 gives 0..4, and 2 gives 0..3.
                                    if (cursor > 5 - selectedItem) {
                                        cursor = 0;
                                    }
                                } else if (dialogType == 2) {
                                    cursor++;
                                    // These bounds must match the UP wrap targets: nation + 2, or
                                    // 8 or 4 depending on bonuses[4].
                                    if (selectedItem < 3 && cursor > nation + 2) {
                                        cursor = 0;
                                    } else if (selectedItem >= 3 && (bonuses[4] != 0 && cursor > 8 || bonuses[4] == 0 && cursor > 4)) {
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
                                    currentPage += fontHeight + 1;
                                    // UP pages back by 16, but DOWN steps by fontHeight + 1.
                                    // currentPage + 112 never passes 21 lines of fontHeight + 1.
                                    // For example, fontHeight 15 gives a top of 224.
                                    if (currentPage + 7 * 16 > 21 * (fontHeight + 1)) {
                                        currentPage = 21 * (fontHeight + 1) - 7 * 16;
                                    }
                                }
                            } else if (horizontalMode && !dragging) {
                                if (message != null && !buildMode) {
                                    message = null;
                                }

                                ++selectedItem;
                                // selectedItem wraps at 2 for dialogTypes 0 and 1, at 4 for type
                                // 2, and at nation + 3 for type 3. This mirrors the UP wrap.
                                if (dialogType < 2 && selectedItem > 2) {
                                    selectedItem = 0;
                                } else if (dialogType == 2 && selectedItem > 4) {
                                    selectedItem = 0;
                                } else if (dialogType == 3 && selectedItem > nation + 3) {
                                    selectedItem = 0;
                                }
                            } else if (hudHidden && !horizontalMode) {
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
                        this.pushScreen(8);
                    }
                    break;
                case 8: // CENTER Select Key
                    // The left soft key code always reaches updateLogic here, even when canAct is
                    // set.
                    if (!canAct || keyCode == -6) {
                        updateLogic();
                    } else {
                        this.pushScreen(5);
                    }
                    break;
                default:
                    if (keyCode == -6) { // Left Menu Key
                        if (canAct) {
                            pushScreen(-6);
                            break;
                        }
                        // canAct is already false at this point. The dialog opens only when no
                        // other overlay or mode is active.
                        if (hasMessage || attackPending || conscriptPending || dialogOpen || canAct || hudHidden || inSpecialScreen || buildMode) {
                            updateLogic();
                            break;
                        }
                        dialogOpen = true;
                        break;
                    } else if (keyCode == -7) { // Right Menu Key
                        // No break follows pushScreen, so the back handling below still runs on
                        // the same press.
                        if (canAct) {
                            this.pushScreen(-7);
                        }
                        if (confirmExit) {
                            confirmExit = false;
                        }

                        // Only the first matching layer closes on each press, innermost first. The
                        // order of these checks decides which one that is.
                        if (dialogOpen) {
                            dialogOpen = false;
                        } else if (inSpecialScreen) {
                            inSpecialScreen = false;
                        } else if (buildMode) {
                            buildMode = false;
                            setDepth(0);
                        } else if (assignMode) {
                            setDepth(4);
                        } else if (inSubPanel) {
                            setDepth(3);
                        } else if (dragging) {
                            setDepth(2);
                        } else if (horizontalMode) {
                            setDepth(1);
                        } else if (hudHidden) {
                            setDepth(0);
                        } else if (!hasMessage && !attackPending && !conscriptPending && !dialogOpen && !canAct && !inSpecialScreen && !buildMode) {
                            setDepth(0);
                            hudHidden = true;
                        }
                    } else if (keyCode == 55 && canAct) {
                        this.pushScreen(7);
                    } else if (keyCode == 57 && canAct) {
                        this.pushScreen(9);
                    }
            }

        }
    }

    public void keyRepeated(int keyCode) {
        int key = getGameAction(keyCode);
        // Only direction keys auto-repeat, and only while canAct is false. Held keys therefore
        // never repeat pushScreen, select or soft key actions.
        if ((key == 1 || key == 6 || key == 2 || key == 5) && !canAct) {
            keyPressed(keyCode);
        }

    }
}
