import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas {
    int screenWidth;
    int screenHeight;
    int nation;
    int fontHeight;
    int charWidth;
    public static int gold;
    public static int[] caps;
    public int selectedIndex;
    int cursorRow;
    int[] costs2 = {10, 7, 3};
    int[] slots;
    boolean buildingBlocked;
    int cityLevel;
    int armyLevel;

    Image backgroundImage;
    Image rightIconImage;
    Image bannerImage;
    Unit2[] armies;
    Random random;

    private void drawOptionPanel(Graphics g, int width, int height,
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
            // The last line takes the remainder, which is empty when the length is an exact
            // multiple.
            if (i == headerDesc.length() / maxCharsPerLine) {
                g.drawString(headerDesc.substring(i * maxCharsPerLine), 0, i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(headerDesc.substring(i * maxCharsPerLine, i * maxCharsPerLine + maxCharsPerLine), 0, i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (footerDesc != null) {
            g.drawString(footerDesc, 0, (headerDesc.length() / maxCharsPerLine + 1) * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
        // With no gains rows and a text block ending at or above y 76, the panel starts at a fixed
        // 76; otherwise it starts 3 pixels below the text.
        int startY = (headerDesc.length() / maxCharsPerLine + (footerDesc == null ? 1 : 2)) * (fontHeight + 1) + 3 <= 76 && numGains == 0 ? 76 : (headerDesc.length() / maxCharsPerLine + (footerDesc == null ? 1 : 2)) * (fontHeight + 1) + 3;
        // At least 16 so the 16-pixel icon boxes never overlap.
        int lineHeight = Math.max(fontHeight + 1, 16);
        // gainNames needs numGains + 1 entries, and row 0 is the value row.
        for (int i = 0; i < numGains + 1; i++) {
            g.setColor(255, 255, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(gainNames[i], 0, startY + i * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.fillRect(32, startY + i * lineHeight, 16, 16);
            g.fillRect(96, startY + i * lineHeight, 16, 16);
            g.drawImage(bannerImage, 33, startY + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightIconImage, 97, startY + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 255, 255);
            if (i == 0) {
                // Bar fill is 48 * (cur + 1) / (max + 1); cur 4 of max 9 fills 24 pixels. Zero
                // shows empty unless max is also zero. In this row width is the maximum and height
                // the current value.
                g.fillRect(48, startY + 1, 48 * (height == 0 && width != 0 ? 0 : height + 1) / (width + 1), 14);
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
            g.drawRect(0, startY + selectedGain * lineHeight - 1, 112, 18);
        }
    }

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
            // The two 3-character buttons split the leftover width into three equal gaps.
            g.fillRect(8 + (width - 16 - 6 * charWidth) / 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            g.fillRect(width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            g.setColor(0, 0, 255);
            g.drawString("确定", 8 + (width - 16 - 6 * charWidth) / 3 + charWidth / 2, height - 12 - fontHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("取消", width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 5 / 2, height - 12 - fontHeight, Graphics.TOP | Graphics.LEFT);
            // When buildingBlocked, the confirm button gets the red frame; otherwise the cancel
            // button does.
            if (buildingBlocked) {
                g.setColor(255, 0, 0);
            }
            g.drawRect(8 + (width - 16 - 6 * charWidth) / 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
            if (!buildingBlocked) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(0, 0, 255);
            }
            g.drawRect(width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 3, height - 14 - fontHeight, charWidth * 3, fontHeight + 4);
        } else if (numOptions != 0) {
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
            g.drawImage(backgroundImage, i * 8 - (4 * 8), 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(i * 8, height - 8, 8, 8);
            g.drawImage(backgroundImage, i * 8 - (4 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 1; i < height / 8; i++) {
            g.setClip(0, i * 8, 8, 8);
            g.drawImage(backgroundImage, -(5 * 8), i * 8, Graphics.TOP | Graphics.LEFT);
            g.setClip(width - 8, i * 8, 8, 8);
            g.drawImage(backgroundImage, width - 8 - (5 * 8), i * 8 - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 8, 8);
        g.drawImage(backgroundImage, -(6 * 8), 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, height - 8, 8, 8);
        g.drawImage(backgroundImage, -(6 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - 8, 0, 8, 8);
        g.drawImage(backgroundImage, width - 8 - (7 * 8), 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - 8, height - 8, 8, 8);
        g.drawImage(backgroundImage, width - 8 - (7 * 8), height - 8 - 8, Graphics.TOP | Graphics.LEFT);
        // Translation and clip are reset so later drawing uses screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawOutlinedText(Graphics g, int outerColor, int innerColor, final int textColor, String msg, int x, int y, int anchor) {
        // A negative color skips that shadow pass; the text is drawn last so it stays on top.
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

    public int nextRandom(int range) {
        // range must be nonzero or the modulo throws.
        return Math.abs(random.nextInt()) % range;
    }

    private String formatCount(int count) {
        // 123456 becomes "12.34万".
        if (count >= 10000) {
            return new StringBuffer().append(String.valueOf(count / 10000)).append(".").append(String.valueOf(count % 10000 / 100)).append("万").toString();
        } else {
            return String.valueOf(count);
        }
    }

    // Ranks the armies and the last slot against each other by weighted part strength and by hp.
    public void computeRanking() {
        cityLevel = 0;
        armyLevel = 0;
        // Slots 0 to nation + 2 are armies and slot nation + 3 is the player, so armies needs
        // nation + 3 entries and caps and partHp at least five each.
        int[] insideLevel = new int[nation + 4];
        for (int i = 0; i < nation + 4; i++) {
            insideLevel[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            // Part 0 counts once and parts 1 to 4 count double: caps {5,1,1,1,1} scores 5 + 8 =
            // 13.
            insideLevel[nation + 3] += caps[i] * (i == 0 ? 1 : 2);
            for (int j = 0; j < nation + 3; j++) {
                insideLevel[j] += armies[j].partHp[i] * (i == 0 ? 1 : 2);
            }
        }
        for (int i = 0; i < nation + 3; i++) {
            armies[i].armorLevel = 0;
            armies[i].armorBonus = 0;
        }
        // Walking i downward and comparing each army i only with lower j covers every pair once;
        // the player slot nation + 3 is checked first against all armies.
        for (int i = nation + 3; i > 0; i--) {
            if (i == nation + 3) {
                // An army whose weighted strength the player beats gets armorBonus raised;
                // otherwise armyLevel counts it, ties included, as ranking above the player. gold
                // against hp feeds armorLevel and cityLevel the same way.
                for (int j = 0; j < nation + 3; j++) {
                    if (insideLevel[i] > insideLevel[j]) {
                        armies[j].armorBonus++;
                    } else {
                        armyLevel++;
                    }
                    if (gold > armies[j].hp) {
                        armies[j].armorLevel++;
                    } else {
                        cityLevel++;
                    }
                }
            } else {
                for (int j = 0; j < i; j++) {
                    // armorBonus and armorLevel end up counting how many rivals rank higher, so 0
                    // means top. On a tie the lower-index army is counted as beaten.
                    if (insideLevel[j] > insideLevel[i]) {
                        armies[i].armorBonus++;
                    } else {
                        armies[j].armorBonus++;
                    }
                    if (armies[j].hp > armies[i].hp) {
                        armies[i].armorLevel++;
                    } else {
                        armies[j].armorLevel++;
                    }
                }
            }
        }
    }
}
