import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面
 */
public class BattleCanvas extends FullCanvas
{
	public boolean mirrored = false;
	int screenWidth;  // 屏幕宽度
	int screenHeight; // 屏幕高度
	int cursorX;
	int cursorY;
	int viewX; // 屏幕位置
	int viewY;
	int nation;
	int fontHeight;
	int charWidth;
	public static int morale;           // 民心
	public static int bonusCap;
	public static int gold;
	public static int idlePeople; // 闲民
	public static int idleMax;    // 闲民最大额
	public static int gold2;
	/**
	 * Index 0 is a zero-based year; index 1 is a month index into monthNames.
	 */
	public static int[] counters;
	public static int[] buildingBonus;
	/**
	 * Current troop counts per type. buildingBonus holds the matching capacities.
	 */
	public static int[] caps;
	/**
	 * Row-major, 48 tiles per row.
	 */
	public static byte[] mapTiles;
	public static int[] bonuses;
	public int allianceYears;

	int cursorCol;
	int cursorRow;
	int attackType;
	int[] costs2 = {10, 7, 3};
	int buildProgress;
	String[] buildingNames;
	String[] buildingDescriptions;
	String[] monthNames;
	String[] goodsNames;
	String[][] menuItems;
	int[] buildingSizes;
	int[] slots;
	int[] offsetY;
	int[] clipSizes;
	int[] clipOffsets;
	int[] prices;
	int[] sellPrices;
	int[] costs;
	int[] buildCosts;
	int[] amounts;
	boolean dialogOpen;
	boolean buildMode;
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
	boolean hasMessage;
	boolean canBuild;
	boolean inSpecialScreen;
	int actionCode;
	int currentPage;
	int cityLevel;
	int armyLevel;
	String message2;
	String message;
	Image baseImage;
	Image backgroundImage2;
	Image backgroundImage;
	Image buildingImage;
	Image logoImage;
	Image[] seasonImages;
	Unit2[] armies;
	public int[] cityHistory;
	public int[] armyHistory;
	/**
	 * Draws one frame: map tiles, seasonal sprites, the active overlay, then the status bar, which
	 * goes last so it covers everything else.
	 */
	private void paintMap(Graphics g)
	{
		int tileIndex = 0;
		int srcIndex = 1;
		int dstIndex = 1;
		int layerIndex = 1;
		int clipX = 1;
		// The scan runs 48 pixels past the right and bottom edges because large tiles are anchored
		// at their bottom-right cell and reach up to 48 pixels up and left; 768 and 784 keep it
		// inside the map.
		int screenRight = viewX + screenWidth + 48 < 768 ? viewX + screenWidth + 48 : 768;
		int screenBottom = viewY + screenHeight + 48 < 784 ? viewY + screenHeight + 48 : 784;
		// 地图共 48 列，每格 16 像素
		for(int y = viewY; y < screenBottom; y += 16)
		{
			for(int startY = viewX; startY < screenRight; startY += 16)
			{
				// startY holds the pixel x here. With y a multiple of 16, y * 3 equals row * 48,
				// so the index is col + row * 48; x 32, y 64 gives 2 + 192 = 194. This needs viewX
				// and viewY on 16-pixel steps.
				tileIndex = mapTiles[startY / 16 + y * 3];
				// Tiles are signed bytes, and these negative codes use ground slot 5.
				if(tileIndex < -20 && tileIndex > -24 || tileIndex == -7)
				{
					// Each cell is clipped to 16 by 16 so only its slot of the sheet shows. slots
					// and offsetY give the sheet position per tile code.
					g.setClip(startY - viewX, y - viewY, 16, 16);
					g.drawImage(backgroundImage2, startY - viewX - slots[5], y - viewY - offsetY[5], 0);
				}
				else
				{
					if(tileIndex >= 2 && tileIndex <= 23 && tileIndex != 5)
					{
						if(tileIndex == 2)
						{
							g.setClip(startY - viewX, y - viewY, 16, 16);
							g.drawImage(backgroundImage2, startY - viewX - slots[2], y - viewY - offsetY[2], 0);
						}
						else if(tileIndex >= 8 && tileIndex != 16)
						{
							// Codes 8 to 15 cover 48 by 48, 17 to 20 cover 32 by 32 and 21 to 23
							// cover 64 by 64, each ending at this cell. The base drawing comes
							// before the tile's own overlay so the overlay lands on top.
							if(tileIndex < 16)
							{
								g.setClip(startY - viewX - 32, y - viewY - 32, 48, 48);
								// In months 0, 1 and 11 the ground comes from logoImage instead of
								// slot 0 of backgroundImage2.
								if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0)
								{
									g.drawImage(backgroundImage2, startY - viewX - slots[0], y - viewY - offsetY[0], 0);
								}
								else
								{
									g.drawImage(logoImage, startY - viewX, y - viewY, 0);
								}
								g.drawImage(buildingImage, startY - viewX - 32, y - viewY - 32, 0);
								// clipOffsets and clipSizes pack two numbers as a * 100 + b: an
								// offset of 1234 means x 12, y 34 inside the footprint, and a size
								// of 1612 means 16 wide, 12 high.
								g.setClip(startY - viewX - 32 + clipOffsets[tileIndex - 8] / 100, y - viewY - 32 + clipOffsets[tileIndex - 8] % 100, clipSizes[tileIndex - 8] / 100, clipSizes[tileIndex - 8] % 100);
								g.drawImage(buildingImage, startY - viewX - 32 + clipOffsets[tileIndex - 8] / 100 - slots[tileIndex], y - viewY - 32 + clipOffsets[tileIndex - 8] % 100 - offsetY[tileIndex], 0);
							}
							else if(tileIndex < 21)
							{
								g.setClip(startY - viewX - 16, y - viewY - 16, 32, 32);
								g.drawImage(buildingImage, startY - viewX - 16 - slots[16], y - viewY - 16 - offsetY[16], 0);
								g.setClip(startY - viewX - 16 + clipOffsets[8] / 100, y - viewY - 16 + clipOffsets[8] % 100, clipSizes[8] / 100, clipSizes[8] % 100);
								g.drawImage(buildingImage, startY - viewX - 16 + clipOffsets[8] / 100 - slots[tileIndex], y - viewY - 16 + clipOffsets[8] % 100 - offsetY[tileIndex], 0);
							}
							else
							{
								g.setClip(startY - viewX - 48, y - viewY - 48, 64, 64);
								g.drawImage(baseImage, startY - viewX - 48, y - viewY - 48, 0);
							}
						}
						else
						{
							g.setClip(startY - viewX, y - viewY, 16, 16);
							if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0 || tileIndex == 7)
							{
								g.drawImage(backgroundImage2, startY - viewX - slots[0 + (tileIndex == 7 ? 5 : 0)], y - viewY - offsetY[0 + (tileIndex == 7 ? 5 : 0)], 0);
							}
							else
							{
								g.drawImage(logoImage, startY - viewX, y - viewY, 0);
							}
							// Small buildings of size buildingSizes[tileIndex] sit against the
							// bottom-right corner of their cell. Code 7 always takes ground slot
							// 5.
							g.setClip(startY - viewX + 16 - buildingSizes[tileIndex], y - viewY + 16 - buildingSizes[tileIndex], buildingSizes[tileIndex], buildingSizes[tileIndex]);
							g.drawImage(buildingImage, startY - viewX + 16 - buildingSizes[tileIndex] - slots[tileIndex], y - viewY + 16 - buildingSizes[tileIndex] - offsetY[tileIndex], 0);
						}
					}
					else
					{
						g.setClip(startY - viewX, y - viewY, 16, 16);
						if(counters[1] != 11 && counters[1] != 1 && counters[1] != 0)
						{
							g.drawImage(backgroundImage2, startY - viewX - slots[0], y - viewY - offsetY[0], 0);
						}
						else
						{
							g.drawImage(logoImage, startY - viewX, y - viewY, 0);
						}
						if(tileIndex == 1)
						{
							g.setClip(startY - viewX, y - viewY, 16, 16);
							g.drawImage(backgroundImage2, startY - viewX - slots[tileIndex], y - viewY - offsetY[tileIndex], 0);
						}
						else if(tileIndex == 5)
						{
							g.setClip(startY - viewX, y - viewY, 16, 16);
							g.drawImage(backgroundImage2, startY - viewX - slots[5], y - viewY - offsetY[5], 0);
						}
						else if(tileIndex == 24)
						{
							g.setClip(startY - viewX, y - viewY, 16, 16);
							g.drawImage(backgroundImage2, startY - viewX - slots[tileIndex], y - viewY - offsetY[tileIndex], 0);
						}
						else if(tileIndex == 26)
						{
							g.setClip(startY - viewX, y - viewY - 16, 16, 32);
							g.drawImage(buildingImage, startY - viewX - slots[tileIndex], y - viewY - 16 - offsetY[tileIndex], 0);
						}
						else if(tileIndex == 25)
						{
							g.setClip(startY - viewX - 16, y - viewY - 16, 32, 32);
							g.drawImage(backgroundImage2, startY - viewX - 16 - slots[tileIndex], y - viewY - 16 - offsetY[tileIndex], 0);
						}
						else if(tileIndex > 26)
						{
							g.setClip(startY - viewX - 16, y - viewY - 16, 32, 32);
							g.drawImage(buildingImage, startY - viewX - 16 - slots[tileIndex], y - viewY - 16 - offsetY[tileIndex], 0);
						}
					}
				}
			}
		}
		// Tile drawing leaves the last cell's clip set, so the overlays start from the full
		// screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		// (month + 1) / 3 gives 0 for months 0-1, 1 for 2-4, 2 for 5-7, 3 for 8-10 and 4 for 11,
		// so the last branch uses seasonImages[0] or [2].
		if((counters[1] + 1) / 3 == 1)
		{
			for(int y = 0; y < 8; y++)
			{
				g.setClip(cityHistory[y] - viewX, armyHistory[y] - viewY, 10, 10);
				// These sprites are in map coordinates. Mirrored shifts the sheet 10 pixels so
				// that the second frame shows.
				g.drawImage(seasonImages[1], cityHistory[y] - viewX - (mirrored ? 10 : 0), armyHistory[y] - viewY, 0);
			}
		}
		else if((counters[1] + 1) / 3 == 3)
		{
			for(int y = 0; y < 4; y++)
			{
				g.setClip(cityHistory[y], armyHistory[y], 8, 8);
				// These four are in screen coordinates. Odd entries show the second 8-pixel frame.
				g.drawImage(seasonImages[3], cityHistory[y] - y % 2 * 8, armyHistory[y], 0);
			}
		}
		else
		{
			int stars = (counters[1] + 1) / 3 % 4;
			g.drawImage(seasonImages[stars], 0, armyHistory[0], 0);
			// A second copy one screen height higher fills the gap as armyHistory[0] moves down.
			g.drawImage(seasonImages[stars], 0, armyHistory[0] - screenHeight, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(dialogOpen)
		{
			String[] labels = {"继续游戏", "保存游戏", "游戏帮助", "返回主菜单"};
			// dialogType serves as the highlighted entry of the pause menu.
			drawDialog(g, 96, 96, 4, dialogType, labels, false);
			if(confirmExit)
			{
				drawDialog(g, 112, 66, 1, 0, new String[]{"确定要退出？", " "}, true);
			}
		}
		else if(inSpecialScreen)
		{
			paintTerrainInfo(g);
			if(confirmExit)
			{
				drawDialog(g, 112, 66, 1, 0, null, true);
			}
		}
		else if(buildMode)
		{
			// Build menu entry 0 is tile code 3, matching buildingNames[cursor + 3]. The preview
			// is drawn from the cursor's top-left corner, not from the bottom-right as on the map.
			int mapIndex = cursor + 3;
			if(mapIndex == 2)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(backgroundImage2, cursorX - viewX - slots[mapIndex], cursorY - viewY - offsetY[mapIndex], 0);
			}
			else if(mapIndex >= 8 && mapIndex != 16)
			{
				if(mapIndex < 16)
				{
					g.setClip(cursorX - viewX, cursorY - viewY, 48, 48);
					g.drawImage(buildingImage, cursorX - viewX, cursorY - viewY, 0);
					g.setClip(cursorX - viewX + clipOffsets[mapIndex - 8] / 100, cursorY - viewY + clipOffsets[mapIndex - 8] % 100, clipSizes[mapIndex - 8] / 100, clipSizes[mapIndex - 8] % 100);
					g.drawImage(buildingImage, cursorX - viewX + clipOffsets[mapIndex - 8] / 100 - slots[mapIndex], cursorY - viewY + clipOffsets[mapIndex - 8] % 100 - offsetY[mapIndex], 0);
				}
				else if(mapIndex < 21)
				{
					g.setClip(cursorX - viewX, cursorY - viewY, 32, 32);
					g.drawImage(buildingImage, cursorX - viewX - slots[16], cursorY - viewY - offsetY[16], 0);
					g.setClip(cursorX - viewX + clipOffsets[8] / 100, cursorY - viewY + clipOffsets[8] % 100, clipSizes[8] / 100, clipSizes[8] % 100);
					g.drawImage(buildingImage, cursorX - viewX + clipOffsets[8] / 100 - slots[mapIndex], cursorY - viewY + clipOffsets[8] % 100 - offsetY[mapIndex], 0);
				}
			}
			else
			{
				g.setClip(cursorX - viewX, cursorY - viewY, buildingSizes[mapIndex], buildingSizes[mapIndex]);
				g.drawImage(buildingImage, cursorX - viewX - slots[mapIndex], cursorY - viewY - offsetY[mapIndex], 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// The outline is red when canBuild is true and blue otherwise.
			if(canBuild)
			{
				g.setColor(255, 0, 0);
			}
			else
			{
				g.setColor(0, 0, 255);
			}
			g.drawRect(cursorX - viewX, cursorY - viewY, buildingSizes[mapIndex], buildingSizes[mapIndex]);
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
		else if(!inDetailView)
		{
			if(!hudHidden && !dialogOpen)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(backgroundImage, cursorX - viewX - 64, cursorY - viewY, 0);
			}
			else
			{
				if(dialogType == 0)
				{
					// The entry equal to dialogType gets the first colour set. The labels sit at
					// quarter heights.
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
		else if(inDetailView && !dragging)
		{
			if(dialogType >= 3)
			{
				// Own country comes first, then the nation + 3 foreign names, so
				// nationNames[nation] needs that many entries. Nation 0 gives 4 rows.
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
		else if(dragging && dialogType == 2 && !inSubPanel)
		{
			// Entries 0 to 2 pick a nation; entries 3 and 4 pick goods.
			if(selectedItem < 3)
			{
				drawDialog(g, 56, (nation + 3) * 20 + 16, nation + 3, cursor, nationNames[nation], false);
			}
			else
			{
				int length;
				if(bonuses[4] == 0)
				{
					length = 5;
				}
				else
				{
					length = 9;
				}
				// Width grows with the list: 5 goods give 16 + 40 = 56, and 9 goods give 96.
				drawDialog(g, 16 + 40 * (length / 4), 116, length, cursor, goodsNames, false);
			}
			if(message != null)
			{
				g.setColor(255, 0, 0);
				g.drawString(message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight - fontHeight - 3, 0);
			}
		}
		else if(dragging)
		{
			drawDialog(g, 128, 128, 0, 0, null, false);
			// Drops any earlier translation, then moves the origin to the 112 by 112 interior of
			// the centred 128 by 128 dialog. Everything below uses panel coordinates until the
			// reset at the end.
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
							// Characters per line. charWidth must be 1 to 112, or this is 0 and
							// the divisions below throw. With 12-pixel characters this is 9, and a
							// 20-character text takes 20 / 9 + 1 = 3 lines, the last being
							// substring(18).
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
							// A message too wide for one line is split by character count into two
							// halves.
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
						// Each point of added tax lowers the morale preview by one, floored at 0.
						// Morale 60 with +10 shows 50.
						drawAmountDialog(g, 100, bonusCap + amounts[0], "税率高低会影响人民的民心和国家金钱增长比例",
								new StringBuffer().append("当前民心：").append(String.valueOf(Math.max(morale - amounts[0], 0))).append("％").toString(),
								new StringBuffer().append(String.valueOf(bonusCap + amounts[0])).append("％").toString(), labels, 0, null, null, 0);
					}
					else if(selectedItem == 2)
					{
						String[] labels = {"粮食", " "};
						// gold is the total population here and must not be 0. Food of 5000 for
						// 2000 people adds 2 points, capped at 100.
						drawAmountDialog(g, costs[0], amounts[0], "发放粮食可以提高人民的民心",
								new StringBuffer().append("当前民心：").append(String.valueOf(Math.min(100, morale + amounts[0] / gold))).append("％").toString(),
								formatCount(amounts[0]), labels, 0, null, null, 0);
					}
				}
				else if(dialogType == 1)
				{
					if(selectedItem == 0)
					{
						String[] labels = {"新兵", " "};
						// Recruits are limited by idle people and by free capacity, which is
						// buildingBonus minus caps.
						drawAmountDialog(g, Math.min(idlePeople, buildingBonus[0] - caps[0]), amounts[0], "将闲置人口征召入伍，成为新兵",
								null, formatCount(amounts[0]), labels, 0, null, null, 0);
					}
					else if(selectedItem == 1)
					{
						int[] unitCaps = {caps[1], caps[2], caps[3], caps[4]};
						int[] unitAmounts = {amounts[1], amounts[2], amounts[3], amounts[4]};
						String[] labels = {"新兵", "弓兵", "步兵", "骑兵", "水兵"};
						drawAmountDialog(g, caps[0], amounts[0], "新兵遣散或解除高级兵种的武装",
								null, formatCount(amounts[0]), labels, 4, unitCaps, unitAmounts, cursor);
						if(message != null)
						{
							paintEventMessage(g, 200);
						}
					}
					else if(selectedItem == 2)
					{
						// Each target troop type is capped by its own free capacity.
						int[] unitCaps = {buildingBonus[2] - caps[2], buildingBonus[3] - caps[3], buildingBonus[4] - caps[4]};
						int[] unitAmounts = {amounts[2], amounts[3], amounts[4]};
						String[] labels = {"弓兵", "步兵", "骑兵", "水兵"};
						drawAmountDialog(g, buildingBonus[1] - caps[1], amounts[1], "给新兵装备武器，变成高级兵种",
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
						// currentPage is a pixel scroll offset, and the icons are drawn only while
						// the page is unscrolled.
						if(currentPage == 0)
						{
							g.setClip(0, 0 - currentPage, 16, 16);
							g.drawImage(backgroundImage, -80, 0, 0);
							g.setClip(58, 0 - currentPage, 16, 8);
							g.drawImage(backgroundImage, -38, -8, 0);
						}
						g.setClip(0, 0, 112, 112);
						g.drawString(formatCount(gold2), 18, 0 - currentPage, 0);
						g.drawString(formatCount(costs[0]), 76, 0 - currentPage, 0);
						// Population cap. Two of bonuses[20], one of bonuses[18] and none of
						// bonuses[19] give 10000 + 10000 = 20000.
						g.drawString(new StringBuffer().append("总人口：").append(formatCount(gold)).append("/").append(formatCount(bonuses[20] * 5000 + bonuses[18] * 10000 + bonuses[19] * 50000)).toString(), 0, fontHeight + 1 - currentPage, 0);
						g.drawString(new StringBuffer().append("闲人：").append(formatCount(idlePeople)).append("/").append(formatCount(idleMax)).toString(), 0, 2 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("税率：").append(formatCount(bonusCap)).append("％").toString(), 0, 3 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("民心：").append(formatCount(morale)).append("％").toString(), 0, 4 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("新兵：").append(formatCount(caps[0])).append("/").append(formatCount(buildingBonus[0])).toString(), 0, 5 * (fontHeight + 1) - currentPage, 0);
						String[] labels = {"弓兵", "步兵", "骑兵", "水兵"};
						for(int temp = 0; temp < 4; ++temp)
						{
							g.drawString(new StringBuffer().append(labels[temp]).append("：").append(formatCount(caps[temp + 1])).append("/").append(formatCount(buildingBonus[temp + 1])).toString(), 0, (6 + temp) * (fontHeight + 1) - currentPage, 0);
						}
						for(int temp = 1; temp < 9; ++temp)
						{
							g.drawString(new StringBuffer().append(goodsNames[temp]).append("：").append(formatCount(costs[temp])).toString(), 0, (9 + temp) * (fontHeight + 1) - currentPage, 0);
						}
						// There are 20 rows in all: stocks, population, idle people, tax, morale,
						// five troop rows, eight goods and two levels.
						g.drawString(new StringBuffer().append("军事力量等级：").append(strengthLabels[nation][armyLevel]).toString(), 0, 18 * (fontHeight + 1) - currentPage, 0);
						g.drawString(new StringBuffer().append("综合国力等级：").append(strengthLabels[nation][cityLevel]).toString(), 0, 19 * (fontHeight + 1) - currentPage, 0);
					}
					else
					{
						// Entry i above 0 maps to armies[i - 1] and nationNames[nation][i - 1].
						drawOutlinedText(g, 255, 255, 0, nationNames[nation][selectedItem - 1], (112 - g.getFont().stringWidth(nationNames[nation][selectedItem - 1])) / 2, 1, 0);
						g.setColor(255, 255, 255);
						g.drawString(new StringBuffer().append("友好度：").append(formatCount(armies[selectedItem - 1].cooldown)).toString(), 0, fontHeight + 1 + 3, 0);
						// delay 0 means no alliance. Otherwise it is shown as years.
						g.drawString(new StringBuffer().append("同盟状况").append(armies[selectedItem - 1].delay == 0 ? "没有同盟" : new StringBuffer().append(formatCount(armies[selectedItem - 1].delay)).append("年").toString()).toString(), 0, 2 * (fontHeight + 1) + 3, 0);
						g.drawString(new StringBuffer().append("军事力量等级：").append(strengthLabels[nation][armies[selectedItem - 1].armorBonus]).toString(), 0, 3 * (fontHeight + 1) + 3, 0);
						g.drawString(new StringBuffer().append("综合国力等级：").append(strengthLabels[nation][armies[selectedItem - 1].armorLevel]).toString(), 0, 4 * (fontHeight + 1) + 3, 0);
					}
				}
				if(inSubPanel)
				{
					drawDialog(g, 112, 66, 0, 0, null, true);
				}
			}
			else if(dialogType == 2 && inSubPanel)
			{
				if(selectedItem == 0)
				{
					String[] labels = {"黄金", " "};
					drawAmountDialog(g, gold2, amounts[0], new StringBuffer().append("馈赠给").append(nationNames[nation][cursor]).append("黄金，以增加友好度").toString(),
							new StringBuffer().append("当前友好度：").append(formatCount(armies[cursor].cooldown)).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 1)
				{
					String[] labels = {"黄金", " "};
					drawAmountDialog(g, gold2, amounts[0], new StringBuffer().append("馈赠给").append(nationNames[nation][cursor]).append("黄金，以求同盟").toString(),
							new StringBuffer().append("同盟状况").append(armies[cursor].delay == 0 ? "没有同盟" : new StringBuffer().append(formatCount(armies[cursor].delay)).append("年").toString()).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 2)
				{
					int[] unitCaps = {caps[1], caps[2], caps[3], caps[4], gold2};
					int[] unitAmounts = {amounts[1], amounts[2], amounts[3], amounts[4], amounts[5]};
					String[] labels = {"新兵", "弓兵", "步兵", "骑兵", "水兵", "黄金"};
					drawAmountDialog(g, caps[0], amounts[0], new StringBuffer().append("对").append(nationNames[nation][cursor]).append("发动战争").toString(),
							null, formatCount(amounts[0]), labels, 5, unitCaps, unitAmounts, armyIndex);
					if(message != null)
					{
						paintEventMessage(g, 200);
					}
				}
				else if(selectedItem == 3)
				{
					String[] labels = {goodsNames[cursor], " "};
					// This is the most that gold2 can buy. 1000 gold at price 30 allows 33, and a
					// price of 0 would throw.
					drawAmountDialog(g, gold2 / prices[cursor], amounts[0], new StringBuffer().append("购买").append(goodsNames[cursor]).toString(),
							new StringBuffer().append("单价：").append(formatCount(prices[cursor])).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				else if(selectedItem == 4)
				{
					String[] labels = {goodsNames[cursor], " "};
					drawAmountDialog(g, costs[cursor], amounts[0], new StringBuffer().append("贩卖").append(goodsNames[cursor]).toString(),
							new StringBuffer().append("单价：").append(formatCount(sellPrices[cursor])).toString(), formatCount(amounts[0]), labels, 0, null, null, 0);
				}
				if(assignMode)
				{
					drawDialog(g, 112, 66, 0, 0, null, true);
				}
			}
			// The translation must be undone here, or the status bar below would be drawn offset.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if(!hudHidden)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(206, 200, 178);
			g.fillRect(0, screenHeight - 18 - fontHeight, screenWidth, 18 + fontHeight);
			// Edge pieces start at column 1; the four corners are drawn afterwards.
			for(int x = 1; x < screenWidth / 8; ++x)
			{
				g.setClip(x * 8, screenHeight - 18 - fontHeight, 8, 8);
				g.drawImage(backgroundImage, x * 8 - 32, screenHeight - 18 - fontHeight, 0);
				g.setClip(x * 8, screenHeight - 8, 8, 8);
				g.drawImage(backgroundImage, x * 8 - 32, screenHeight - 8 - 8, 0);
			}
			for(int y = 1; y < (fontHeight + 18) / 8; ++y)
			{
				g.setClip(0, y * 8 + screenHeight - fontHeight - 18, 8, 8);
				g.drawImage(backgroundImage, -40, y * 8 + screenHeight - fontHeight - 18, 0);
				g.setClip(screenWidth - 8, y * 8 + screenHeight - fontHeight - 18, 8, 8);
				g.drawImage(backgroundImage, screenWidth - 8 - 40, y * 8 - 8 + screenHeight - fontHeight - 18, 0);
			}
			g.setClip(0, screenHeight - fontHeight - 18, 8, 8);
			g.drawImage(backgroundImage, -48, screenHeight - fontHeight - 18, 0);
			g.setClip(0, screenHeight - 8, 8, 8);
			g.drawImage(backgroundImage, -48, screenHeight - 8 - 8, 0);
			g.setClip(screenWidth - 8, screenHeight - fontHeight - 18, 8, 8);
			g.drawImage(backgroundImage, screenWidth - 8 - 56, screenHeight - fontHeight - 18, 0);
			g.setClip(screenWidth - 8, screenHeight - 8, 8, 8);
			g.drawImage(backgroundImage, screenWidth - 8 - 56, screenHeight - 8 - 8, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
			g.setClip(2, 2, 16, 16);
			g.drawImage(backgroundImage, -78, 2, 0);
			g.setClip(2, 22, 16, 8);
			g.drawImage(backgroundImage, -94, 14, 0);
			g.setClip(2, 38, 16, 8);
			g.drawImage(backgroundImage, -94, 38, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(gold2), 20, 2, 0);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(costs[0]), 20, 18, 0);
			drawOutlinedText(g, 16777215, 16777215, 0, formatCount(idlePeople), 20, 34, 0);
			// Status line priority: message2 when actionCode is -1, then the event message, then
			// the date.
			if(hasMessage && actionCode == -1 && message2 != null)
			{
				g.setColor(255, 0, 0);
				g.drawString(message2, 8, screenHeight - 9 - fontHeight, 0);
			}
			else if(hasMessage && actionCode != -1)
			{
				paintEventMessage(g, actionCode);
			}
			else
			{
				// counters[0] is a zero-based year, and counters[1] indexes monthNames.
				g.drawString(new StringBuffer().append(nation == 0 ? "战国" : nation == 1 ? "帝国" : "皇朝").append(formatCount(counters[0] + 1)).append("年 ").append(monthNames[counters[1]]).toString(), 8, screenHeight - 9 - fontHeight, 0);
			}
			drawOutlinedText(g, 255, 255, 0, "右软键切换模式", 4, screenHeight - 50, 0);
			// The cursor is drawn again after the status bar so it stays on top of it.
			if(!inDetailView && !buildMode && !dialogOpen)
			{
				g.setClip(cursorX - viewX, cursorY - viewY, 16, 16);
				g.drawImage(backgroundImage, cursorX - viewX - 64, cursorY - viewY, 0);
			}
		}
	}
}
