import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas {
    Unit[] playerUnits;
    Unit[] enemyUnits;
    public boolean attacking;
    public boolean moving;
    boolean paused;
    public boolean showMap;
    public boolean selecting;
    boolean buildingSelected;
    int cursorCol;
    int cursorRow;
    int scrollX;
    int attackType;
    int fontHeight;
    int charWidth;
    public int selectedIndex;
    int nation;
    public static int[] tileTypes;
    public static byte[] mapTiles;
    int cursorX;
    int cursorY;
    boolean buildingBlocked;
    boolean confirmExit;    //退出确认
    public int allianceYears;
    int dialogType;    //对话框选择
    int currentUnit;
    int activeEnemyIndex;
    int viewY;
    int screenWidth;
    int screenHeight;
    String message;    //消息事件
    String pendingName;
    boolean actionStarted;
    boolean actionValid;
    boolean confirmPending;
    public boolean canRetreat;
    int armyLevel;
    Image backgroundImage3;
    Image backgroundImage2;
    Image backgroundImage;
    int[][] armyStrengths = {{40, 40, 70, 70, 70},
            {50, 50, 40, 80, 80},
            {40, 40, 60, 60, 40},
            {25, 25, 80, 80, 50},
            {40, 40, 60, 25, 60}};
    /**
     * Each entry packs a sprite-sheet offset read as value % 100 for x and value / 100 for y,
     * indexed by unit type minus one. For example, 8032 gives x 32 and y 80, and 11200 gives x 0
     * and y 112.
     */
    int[] priceBase = {11200, 8032, 9632, 11232};
    String[] buildingNames;
    String[] buildingDescriptions;
    int[] slots;

    private void paintScene(Graphics g) {
        // attackType is subtracted from every y coordinate, so it serves as the vertical pixel
        // scroll in the same way scrollX serves as the horizontal one. Each cell is drawn by
        // clipping to 16x16 and shifting the sheet so the wanted frame lands in the clip.
        for (int j = attackType; j < attackType + screenHeight; j += 16) {
            for (int i = scrollX; i < scrollX + screenWidth; i += 16) {
                g.setClip(i - scrollX, j - attackType, 16, 16);
                int terrainType = tileTypes[(i / 16) + j];
                if (terrainType != 3) {
                    g.drawImage(backgroundImage2, i - scrollX, j - attackType, 0);
                } else {
                    // Terrain 3 uses the sheet cell two columns right and two rows down as its
                    // base. All other terrains use the top-left cell.
                    g.drawImage(backgroundImage2, i - scrollX - 32, j - attackType - 32, 0);
                }
                switch (terrainType) {
                    case 0:
                        break;
                    case 1:
                        g.drawImage(backgroundImage2, i - scrollX - 16, j - attackType, 0);
                        break;
                    case 2:
                        g.drawImage(backgroundImage2, i - scrollX - 32, j - attackType, 0);
                        break;
                    case 3:
                        break;
                    case 4:
                        // The 32x32 overlay covers this tile and the three tiles above and to the
                        // left. Those are already drawn in this row-major pass, so nothing later
                        // paints over it.
                        g.setClip(i - scrollX - 16, j - attackType - 16, 2 * 16, 2 * 16);
                        g.drawImage(backgroundImage3, i - scrollX - 16, j - attackType - 16 - 80, 0);
                        break;
                }
            }
        }
        // For unit types 1 and 4, the target is a 3x3 block centred on the cursor tile, so the
        // fill starts one tile up and left and spans 48 px.
        if (moving && (playerUnits[currentUnit].type == 1 || playerUnits[currentUnit].type == 4)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 255, 0);
            g.fillRect(playerUnits[currentUnit].x + cursorCol * 16 - scrollX - 16, playerUnits[currentUnit].y + cursorRow * 16 - attackType - 16, 16 * 3, 16 * 3);
        }
        // Both unit arrays must hold at least five entries. Units are drawn after the terrain so
        // they stay on top.
        for (int i = 0; i < 5; i++) {
            if (playerUnits[i].alive) {
                g.setClip(playerUnits[i].x - scrollX, playerUnits[i].y - attackType, 16, 16);
                g.drawImage(backgroundImage3, playerUnits[i].x - scrollX - 8 + playerUnits[i].level * 8, playerUnits[i].y - attackType - 16 * playerUnits[i].type, 0);
            }
            if (enemyUnits[i].alive) {
                g.setClip(enemyUnits[i].x - scrollX, enemyUnits[i].y - attackType, 16, 16);
                // Enemy frames sit 32 px further right on the sheet than player frames. A level-1
                // player uses offset 0, and a level-1 enemy uses -32.
                g.drawImage(backgroundImage3, enemyUnits[i].x - scrollX - 40 + enemyUnits[i].level * 8, enemyUnits[i].y - attackType - 16 * enemyUnits[i].type, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (buildingSelected) {
            String[] dialogMenuResource = new String[]{
                    "继续游戏",
                    "队伍属性",
                    "变换方向",
                    "操作帮助",
                    "计谋说明",
                    "返回主菜单",
            };
            drawDialog(g, 96, (fontHeight + 2) * 6 + 16, 6, dialogType, dialogMenuResource, false);
            if (paused) {
                drawDialog(g, 128, 128, 0, 0, null, false);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                // Graphics.translate is cumulative, so the origin is reset to absolute first. The
                // panel then starts inside the 8 px border of the 128 box, leaving a 112 px
                // content area.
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
            } else if (confirmPending) {
                String[] directionLabels = new String[]{
                        "向左",
                        "向右"
                };
                drawDialog(g, 56, 56, 2, (buildingBlocked ? 1 : 0), directionLabels, false);
            } else if (confirmExit) {
                String confirmMessage = "确定要退出？";
                drawDialog(g, 112, 66, 1, 0, new String[]{confirmMessage, " "}, true);
            }
        } else if (attacking) {
            int tempType, tempX, tempY;
            // An index of -1 means the player's current unit is acting. Otherwise the animation
            // follows that enemy.
            if (activeEnemyIndex == -1) {
                tempType = playerUnits[currentUnit].type;
                tempX = playerUnits[currentUnit].x;
                tempY = playerUnits[currentUnit].y;
            } else {
                tempType = enemyUnits[activeEnemyIndex].type;
                tempX = enemyUnits[activeEnemyIndex].x;
                tempY = enemyUnits[activeEnemyIndex].y;
            }
            if (tempType == 1 || tempType == 4) {
                //3x3范围的攻击动画
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        g.setClip(tempX + (cursorCol + i - 1) * 16 - scrollX, tempY + (cursorRow + j - 1) * 16 - attackType, 16, 16);
                        // The parity of allianceYears flips the animation frame. Adding i + j
                        // turns the 3x3 block into a checkerboard of alternating frames.
                        g.drawImage(backgroundImage3, tempX + (cursorCol + i - 1) * 16 - scrollX - priceBase[tempType - 1] % 100 - ((i + j + allianceYears) % 2) * 16, tempY + (cursorRow + j - 1) * 16 - attackType - priceBase[tempType - 1] / 100, 0);
                    }
                }
            } else {
                if (tempType == 2) {
                    // On odd frames this type is raised 8 px and shifted to the next sprite
                    // column.
                    g.setClip(tempX + cursorCol * 16 - scrollX, tempY + cursorRow * 16 - 8 * (allianceYears % 2) - attackType, 16, 16);
                    g.drawImage(backgroundImage3, tempX - scrollX + cursorCol * 16 - priceBase[tempType - 1] % 100 - 16 * (allianceYears % 2), tempY - attackType + cursorRow * 16 - 8 * (allianceYears % 2) - priceBase[tempType - 1] / 100, 0);
                } else if (tempType == 3) {
                    g.setClip(tempX + cursorCol * 16 - scrollX, tempY + cursorRow * 16 - attackType, 16, 16);
                    g.drawImage(backgroundImage3, tempX - scrollX + cursorCol * 16 - priceBase[tempType - 1] % 100 - 16 * (allianceYears % 2), tempY - attackType + cursorRow * 16 - priceBase[tempType - 1] / 100, 0);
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
            // Types other than 1 show only on odd frames, half a tile ahead in their facing
            // direction.
            if (playerType != 1 && (allianceYears % 2) == 1) {
                g.setClip(playerX + directionX * 8 - scrollX, playerY + directionY * 8 - attackType, 16, 16);
                g.drawImage(backgroundImage, playerX + directionX * 8 - scrollX, playerY + directionY * 8 - attackType, 0);
            } else if (playerType == 1) {
                // Integer division gives a step of 5 px on even frames and 10 px on odd frames
                // (16/3 and 32/3). For a negative direction it truncates toward zero, so dx of -1
                // gives -5.
                g.setClip(playerX + directionX * 16 * (allianceYears % 2 + 1) / 3 - scrollX, playerY + directionY * 16 * (allianceYears % 2 + 1) / 3 - attackType, 16, 16);
                g.drawImage(backgroundImage, playerX + directionX * 16 * (allianceYears % 2 + 1) / 3 - scrollX - 16, playerY + directionY * 16 * (allianceYears % 2 + 1) / 3 - attackType, 0);
            }
        } else if (!showMap) {
            g.setClip(0, 0, screenWidth, screenHeight);
            //各部队头顶的行动力条、计谋值条与兵力
            for (int i = 0; i < 5; i++) {
                if (playerUnits[i].alive) {
                    g.setColor(255, 255, 0);
                    // A value of 200 fills the 15 px bar, and 100 gives 7 px.
                    g.fillRect(playerUnits[i].x - scrollX, playerUnits[i].y - attackType - 2, 15 * playerUnits[i].actionPoints / 200, 2);
                    g.setColor(0, 0, 255);
                    g.fillRect(playerUnits[i].x - scrollX, playerUnits[i].y - attackType - 4, 15 * playerUnits[i].attackCooldown / 200, 2);
                    g.setColor(0, 0, 255);
                    // Negative hp is shown as 0.
                    g.drawString(formatCount(playerUnits[i].hp > 0 ? playerUnits[i].hp : 0), playerUnits[i].x - scrollX, playerUnits[i].y - attackType - 4 - fontHeight, 0);
                }
                if (enemyUnits[i].alive) {
                    g.setColor(255, 255, 0);
                    g.fillRect(enemyUnits[i].x - scrollX, enemyUnits[i].y - attackType - 2, 15 * enemyUnits[i].actionPoints / 200, 2);
                    g.setColor(0, 0, 255);
                    g.fillRect(enemyUnits[i].x - scrollX, enemyUnits[i].y - attackType - 4, 15 * enemyUnits[i].attackCooldown / 200, 2);
                    g.setColor(255, 0, 0);
                    g.drawString(formatCount(enemyUnits[i].hp > 0 ? enemyUnits[i].hp : 0), enemyUnits[i].x - scrollX, enemyUnits[i].y - attackType - 4 - fontHeight, 0);
                }
            }
        }
        if (selecting || moving) {
            int cursorPixelX, pixelY;
            if (selecting) {
                // While selecting, the cursor marks the tile the unit faces. While moving, it
                // marks the cursor offset from the unit.
                cursorPixelX = playerUnits[currentUnit].x + playerUnits[currentUnit].dx * 16;
                pixelY = playerUnits[currentUnit].y + playerUnits[currentUnit].dy * 16;
            } else {
                cursorPixelX = playerUnits[currentUnit].x + cursorCol * 16;
                pixelY = playerUnits[currentUnit].y + cursorRow * 16;
            }
            g.setClip(cursorPixelX - scrollX, pixelY - attackType, 16, 16);
            g.drawImage(backgroundImage, cursorPixelX - scrollX - 64, pixelY - attackType, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        // The message is painted last so it lies over units and bars.
        if (message != null) {
            g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2, (screenHeight - fontHeight) / 2, 0);
        }
    }

    private void paintTerrainInfo(Graphics g) {
        drawDialog(g, 128, 128, 0, 0, null, false);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate((screenWidth - 128) / 2 + 8, (screenHeight - 128) / 2 + 8);
        g.setClip(0, 0, 112, 112);
        // The absolute value maps a negative tile byte to the same entry as its positive
        // counterpart.
        int index = Math.abs(mapTiles[cursorY * 3 + cursorX / 16]);
        drawOutlinedText(g, 255, 255, 0, buildingNames[index], (112 - g.getFont().stringWidth(buildingNames[index])) / 2, 1, 0);
        g.setColor(0xffff00);
        int wordsPerLine = 112 / charWidth;
        // Full lines of wordsPerLine chars are drawn, and the last line takes the remainder. An
        // exact multiple leaves an empty last line. charWidth must be non-zero.
        for (int i = 0; i < buildingDescriptions[index].length() / wordsPerLine + 1; i++) {
            if (i == buildingDescriptions[index].length() / wordsPerLine) {
                g.drawString((buildingDescriptions[index].substring((i) * wordsPerLine)), 0, (i + 2) * fontHeight + 5, 0);
            } else {
                g.drawString((buildingDescriptions[index].substring((i) * wordsPerLine, (i) * wordsPerLine + wordsPerLine)), 0, (i + 2) * fontHeight + 5, 0);
            }
        }
        if (actionValid) {
            g.setColor(0, 255, 0);
            // Two boxes three chars wide sit at 0 and 5 chars within an eight-char span centred in
            // the 112 px area.
            g.fillRect((112 - 8 * charWidth) / 2, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            g.fillRect((112 - 8 * charWidth) / 2 + 5 * charWidth, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            // actionStarted gives the left button the red border. Otherwise the right button has
            // it.
            if (actionStarted) {
                g.setColor(0xFF0000);    //red
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect((112 - 8 * charWidth) / 2, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            if (!actionStarted) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect((112 - 8 * charWidth) / 2 + 5 * charWidth, 112 - fontHeight - 6, charWidth * 3, fontHeight + 4);
            g.setColor(0, 0, 255);
            // Starting half a char in centres a two-char label in a three-char box.
            g.drawString("拆除", (112 - 8 * charWidth) / 2 + charWidth / 2, 112 - fontHeight - 4, 0);
            g.drawString("退出", (112 - 8 * charWidth) / 2 + 11 * charWidth / 2, 112 - fontHeight - 4, 0);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintEventMessage(Graphics g, int eventType) {
        String eventText = null;
        // The tens digit of eventType picks the message and the units digit picks the nation. For
        // example, 23 reports victory over nationNames[nation][3]. Codes 56 to 69 fall into the
        // gift branch, and unlisted codes draw nothing.
        if (eventType < 10) {
            eventText = (nationNames[nation][(eventType)] + "正蠢蠢欲动，即将进攻我国，请做好准备");
        } else if (eventType < 20) {
            eventText = (nationNames[nation][(eventType) % 10] + "已兵临城下，即将进入战场");
        } else if (eventType < 30) {
            eventText = ("经过艰苦战争，我国战胜了" + nationNames[nation][(eventType) % 10] + "，得到了2000两黄金");
        } else if (eventType < 40) {
            eventText = ("我国打败" + nationNames[nation][(eventType) % 10] + "，得到黄金万两，" + nationNames[nation][(eventType) % 10] + "已被灭国");
        } else if (eventType < 50) {
            eventText = ("经过艰苦战争，我国被" + nationNames[nation][(eventType) % 10] + "打败，赔偿黄金2000两" + (canRetreat ? "。" : "部分建筑被摧毁"));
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
            eventText = pendingName;
        } else if (eventType == 200) {
            eventText = message;
        }
        if (eventText != null) {
            int width;
            int height;
            int wordsPerLine;
            // Short text is split into thirds, so it has at most four lines. For example, 20 chars
            // at charWidth 12 gives 6 chars per line (72 px), a width of 88 px and lines of 6, 6,
            // 6 and 2. The text needs at least 3 characters, or wordsPerLine becomes 0.
            if ((eventText.length() / 3) * charWidth <= 128 - 16) {
                width = (eventText.length() / 3) * charWidth + 16;
                height = 4 * (fontHeight + 1) + 16;
                wordsPerLine = eventText.length() / 3;
            } else {
                width = 128;
                // Long text uses the full 128 px width. The line count is length / (112 /
                // charWidth) + 1.
                height = (eventText.length() / (112 / charWidth) + 1) * (fontHeight + 1) + 16;
                wordsPerLine = (128 - 8 - 8) / charWidth;
            }
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate((screenWidth - width) / 2, (screenHeight - height) / 2);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            // The clip keeps the text inside the 8 px border.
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
                g.drawImage(backgroundImage, i * 8 - 32, 0, 0);
                g.setClip(i * 8, height - 8, 8, 8);
                g.drawImage(backgroundImage, i * 8 - 32, height - 8 - 8, 0);
            }
            for (int i = 1; i < height / 8; i++) {
                g.setClip(0, i * 8, 8, 8);
                g.drawImage(backgroundImage, -40, i * 8, 0);
                g.setClip(width - 8, i * 8, 8, 8);
                g.drawImage(backgroundImage, width - 8 - 40, i * 8 - 8, 0);
            }
            g.setClip(0, 0, 8, 8);
            g.drawImage(backgroundImage, -48, 0, 0);
            g.setClip(0, height - 8, 8, 8);
            g.drawImage(backgroundImage, -48, height - 8 - 8, 0);
            g.setClip(width - 8, 0, 8, 8);
            g.drawImage(backgroundImage, width - 8 - 56, 0, 0);
            g.setClip(width - 8, height - 8, 8, 8);
            g.drawImage(backgroundImage, width - 8 - 56, height - 8 - 8, 0);
            // Translation and clip are reset so later painting starts from the screen origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
}
