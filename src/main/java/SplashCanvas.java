/*
 * Shows full-screen sequences between other screens. These are the startup logos (stage 0), a
 * tiled frame with a progress bar while a battle is built (stages 1 and 2), an ending story
 * (stages 3 and 4) and a closing message (stage 9). run drives the sequence, repainting and then
 * waiting 30 ms, or 300 ms on the held logo frames, until phase passes 5. paint both draws and
 * advances phase, frame and offset, and each finishing path sets phase to 6 after switching
 * screens or exiting. In stage 0 paint counts frames; in other stages run counts them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
    GameMidlet midlet;

    int screenWidth;
    int screenHeight;
    /**
     * Ones digit of the constructor code; it picks the sequence that paint plays.
     */
    int stage;
    int frame = 0;
    /**
     * Stage 0 sub-step, 0 to 4. The value 6 marks the sequence done and ends run's loop.
     */
    int phase = 0;
    /**
     * Pixels revealed or slid so far in the stage 0 animations.
     */
    int offset = 0;
    int level;
    int variant = 0;
    String[] lines =
             new String[]{"感谢使用示例产品", 
                         "请访问", 
                         "www.studio.example", 
                         "获得更多娱乐"};
    Image image;
    /**
     * Built in run around GameCanvas.level and used as the monitor for run's timed waits.
     */
    public static Thread loaderThread;
    String[] storyLines;

    /**
     * code packs the stage in its ones digit and the level in its tens: code 23 gives stage 3,
     * level 2. ending selects the stage-4 ending and the nation name.
     */
    public SplashCanvas(GameMidlet midlet, int code, int ending) {
        this.midlet = midlet;
        stage = code % 10;
        level = code / 10;
        screenWidth = getWidth();
        screenHeight = getHeight();
        variant = ending;

        // Stage 0 starts on logo0 and stages 1 and 2 use the frame tile sheet. Other stages load
        // no image.
        if (stage == 0) {
            loadImage(0);
        } else if (stage < 3) {
            loadImage(9);
        }
        if (stage == 3) {
            // Level 0 and level 1 each pick a region name, and any other level picks the third.
            storyLines = new String[]{
                    "经过多年征战", 
                     
                    "你终于统一了" + (level == 0 ? "晋国" :
                            (level == 1 ? "中原" : "天下")),
                     
                    "结束了历经多年的", 
                    "战乱,为国家的发展", 
                    "打下基础,使人民过", 
                    "上了安居乐业的生活", 
                    "翻开了历史上", 
                    "崭新的一页...."
            };
        } else if (stage == 4) {
            // Ending 5 gets the uprising text. Any other value names the winner from
            // GameCanvas.game.nationNames[level][variant], so GameCanvas.game must already be set.
            if (ending == 5) {
                storyLines = new String[]{
                        "由于你狂征暴敛",
                        "人民忍耐已达极限", 
                        "四处爆发起义", 
                        "您的王朝已经消失", 
                        "在了历史洪流中", 
                        ".........."};
            } else {
                storyLines = new String[]{
                        "在长期的战争中",
                        "你由于管理不善", 
                        "导致了最终的失败", 
                        (GameCanvas.game.nationNames[level][variant] + "最终统一了中原"), 
                        "但由于君主穷兵黩武", 
                        "人们依然生活在", 
                        "水深火热之中", 
                        "新的风暴正在酝酿",
                        "........"
                };
            }
        }
    }

    /**
     * Loads /frame.png for 9 and /logo<i>.png otherwise. On an IOException, image keeps whatever
     * it held before.
     */
    private void loadImage(int i) {
        try {
            if (i == 9) {
                image = Image.createImage("/frame.png");
            } else {
                image = Image.createImage("/logo" + String.valueOf(i) + ".png");
            }
        } catch (IOException e) {
        }
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        switch (stage) {
            case 0: // splash
                switch (phase) {
                    case 0:
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // Logo0 is laid out as 120 by 92 and later logos as 128 wide. The next
                        // image is loaded while the current one is still on screen.
                        g.drawImage(image, (screenWidth - 120) / 2,
                                (screenHeight - 92) / 2, 0);
                        loadImage(1);
                        phase++;
                        break;
                    case 1:
                        // The origin moves 72 pixels down into the logo area, so the fill blanks
                        // only the region from there down and right. Logo1 is revealed left to
                        // right by a clip that widens 10 pixels each paint, and 14 paints pass
                        // before offset reaches 140 and phase 2 begins.
                        g.translate((screenWidth - 120) / 2,
                                (screenHeight - 92) / 2 + 72);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setClip(0, 0, offset, 20);
                        g.drawImage(image, 0, 0, 0);
                        offset += 10;
                        if (offset > 130) {
                            offset = 0;
                            phase++;
                            frame = 0;
                            loadImage(2);
                        }
                        break;
                    case 2:
                    case 3:
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(image, (screenWidth - 128) / 2,
                                (screenHeight - 128) / 2, 0);
                        frame++;
                        // Phase 2 holds for 3 paints and phase 3 for 4, each followed by run's 300
                        // ms wait. Then the logo numbered by the new phase is loaded.
                        if (frame > phase) {
                            phase++;
                            frame = 0;
                            offset = 0;
                            loadImage(phase);
                        }
                        break;
                    case 4:
                        if (frame == 0) {
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(image, screenWidth - offset,
                                    (screenHeight - 64) / 2, 0);
                            // The slide stops with the image's left edge at (screenWidth - 128) /
                            // 2. With screenWidth 176 the target offset is 152: after offset 150
                            // it clamps to 152, and the next paint draws at x 24, meets the target
                            // and loads logo5.
                            if (offset >= screenWidth -
                                             (screenWidth - 128) / 2) {
                                frame++;
                                loadImage(5);
                            }
                            offset += 10;
                            if (offset >= screenWidth -
                                             (screenWidth - 128) / 2) {
                                offset = screenWidth - (screenWidth - 128) / 2;
                            }
                        } else if (frame == 1) {
                            // Drawn over the previous frame without clearing, 94 pixels right of
                            // the slid image. Frames 2 and 3 only hold the picture.
                            g.drawImage(image,
                                     (screenWidth - 128) / 2 + 72 + 22, (screenHeight - 64) / 2, 0);
                            frame++;
                        } else if (frame < 3) {
                            frame++;
                        } else {
                            // Releases the image and level, shows the main menu and lets run's
                            // loop end.
                            frame = 0;
                            phase = 6;
                            offset = 0;
                            image = null;
                            GameCanvas.level = null;
                            midlet.setScreen(midlet.mainMenu);
                            midlet.splash = null;
                        }
                        break;
                }
                break;
            case 1:
            case 2: // battle transition
                if (frame < 10) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // frame.png is cut into 8 by 8 tiles by clipping. Column 32 gives the top and
                    // bottom edges, 40 the sides, 48 the left corners and 56 the right corners.
                    // Row 0 serves the top edge, top corners and left side, and row 8 the bottom
                    // edge, bottom corners and right side.
                    for (int i = 0; i < 10; i++) {
                        g.setClip(
                                 ((screenWidth - 96) / 2 + 8 * i + 8), (screenHeight - 24) / 2, 8, 8);
                        g.drawImage(image,
                                 ((screenWidth - 96) / 2 + 8 * i + 8 - 32), (screenHeight -
                                24) / 2, 0);
                        g.setClip(
                                 ((screenWidth - 96) / 2 + 8 * i + 8), (screenHeight - 24) / 2 + 16, 8, 8);
                        g.drawImage(image,
                                 ((screenWidth - 96) / 2 + 8 * i + 8 - 32), (screenHeight -
                                24) / 2 + 16 - 8, 0);
                    }
                    g.setClip(
                            ((screenWidth - 96) / 2), (screenHeight - 24) / 2 + 8, 8, 8);
                    g.drawImage(image,
                            ((screenWidth - 96) / 2 - 40), (screenHeight - 24) / 2 + 8, 0);
                    g.setClip(
                            ((screenWidth - 96) / 2 + 88), (screenHeight - 24) / 2 + 8, 8, 8);
                    g.drawImage(image,
                             ((screenWidth - 96) / 2 + 88 - 40), (screenHeight - 24) / 2 + 8 -
                            8, 0);
                    g.setClip(
                            ((screenWidth - 96) / 2), (screenHeight - 24) / 2, 8, 8);
                    g.drawImage(image,
                            ((screenWidth - 96) / 2 - 48), (screenHeight - 24) / 2, 0);
                    g.setClip(
                             ((screenWidth - 96) / 2 + 88), (screenHeight - 24) / 2, 8, 8);
                    g.drawImage(image,
                             ((screenWidth - 96) / 2 + 88 - 56), (screenHeight - 24) / 2, 0);
                    g.setClip(
                            ((screenWidth - 96) / 2), (screenHeight - 24) / 2 + 16, 8, 8);
                    g.drawImage(image,
                            ((screenWidth - 96) / 2 - 48), (screenHeight - 24) / 2 + 16 -
                            8, 0);
                    g.setClip(
                             ((screenWidth - 96) / 2 + 88), (screenHeight - 24) / 2 + 16, 8, 8);
                    g.drawImage(image,
                             ((screenWidth - 96) / 2 + 88 - 56), (screenHeight - 24) / 2 + 16 -
                            8, 0);
                    // The clip is reset before the bar is drawn; otherwise the bar would be cut to
                    // the last 8 by 8 tile.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 0);
                    // Draws one 7-pixel yellow block per frame, 9 pixels apart. frame counts up in
                    // run, so at most nine blocks show before frame 10 switches to the battle
                    // screen.
                    for (int i = 0; i < frame; i++) {
                        g.fillRect(((screenWidth - 96) / 2 + 9 +
                         i * 9), (screenHeight -
                        24) / 2 + 8, 7, 8);
                    }
                } else {
                    // Shows the battle that run built at frame 1, and ends the loop.
                    phase = 6;
                    frame = 0;
                    image = null;
                    GameCanvas.level = null;
                    midlet.setScreen(GameCanvas.game);
                }
                break;
            case 3: // story
            case 4:
                drawTextLines(g, storyLines);
                // The story holds for more than 40 frames, each followed by a 30 ms wait in run,
                // then menu state is reloaded and the menu is shown.
                if (frame > 40) {
                    phase = 6;
                    GameCanvas.level = null;
                    GameCanvas.loadImages();
                    midlet.mainMenu.loadProgress();
                    midlet.mainMenu.startTimer();
                    midlet.setScreen(midlet.mainMenu);
                    midlet.splash = null;
                }
                break;
            case 9: // outro
                drawTextLines(g, lines);
                // The closing message holds for more than 30 frames, then the midlet exits.
                if (frame > 30) {
                    phase = 6;
                    midlet.exit();
                }
                break;
        }
    }

    public void run() {
        // Object.wait requires holding the monitor it waits on, hence the synchronized block
        // around the loop.
        loaderThread = new Thread(GameCanvas.level);
        phase = 0;
        frame = 0;
        offset = 0;
        synchronized (loaderThread) {
            while (phase <= 5) {
                // serviceRepaints on both sides makes paint finish before phase is tested again,
                // since paint is what moves phase past 5.
                serviceRepaints();
                repaint();
                serviceRepaints();
                try {
                    if (stage == 1 || stage == 2) {
                        if (frame == 1) {
                            // The battle is built on this thread right after the first progress
                            // paint, so the bar shows one block while it loads.
                            GameCanvas.game = new BattleCanvas(midlet);
                            GameCanvas.game.startGame(
                                    stage == 1,
                                     level);
                            GameCanvas.game.loadImages();
                        }
                        frame++;
                    } else  if (stage != 0) {
                         
                        frame++;
                    }

                    // Stage 0 waits 300 ms on the held logo phases and the last frames of phase 4,
                    // and 30 ms during reveals and slides.
                    if (stage == 0 && (phase == 2 || phase == 3 ||
                             (phase == 4 && frame > 1))) {
                        loaderThread.wait(
                                300);
                    } else {
                        loaderThread.wait(
                        30);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Fills white and centres the lines in black, one font height apart. For example, 10 lines of
     * height 13 on a 208-high screen start at (208 - 130) / 2 = 39.
     */
    public void drawTextLines(Graphics g, String[] buffer) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        int posY = (screenHeight -
         buffer.length *
                g.getFont().getHeight()) / 2, height =
                g.getFont().getHeight();
        for (int i = 0; i < buffer.length; i++) {
            int posX =
                    (screenWidth - g.getFont().stringWidth(buffer[i])) / 2;
            g.drawString(buffer[i], posX, posY + i * height, 0);
        }
    }
}
