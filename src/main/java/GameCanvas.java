/*
 * A full-screen title menu for the game: it draws a splash image and a sliding menu strip, reads
 * key presses to pick one of five entries, and opens a stage-choice box, help or about forms, or a
 * level. Saved progress sets world and stage, and world also sets how many stages the box offers.
 * A timer task repaints the canvas, while scrollOffset and inputEnabled, shared as static fields,
 * run a slide and block keys until it ends. startLevel stops the timer, drops the menu images and
 * hands the display to a new SplashCanvas run on its own thread.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas  {
    public static BattleCanvas game;
    public static GameMidlet midlet;
    public static SplashCanvas level;
    public Thread levelThread;
    public static Image menuImage;
    public static Image splashImage;
    public static Image charImage;
    public static Image piImage;
    public static Image newCharaImage;
    /**
     * Only its magnitude matters to paint: each key move sets it to -40, and a value of 40 or more
     * lets the selected label show.
     */
    public static int scrollOffset;//scroll display offset 
    /**
     * Ranges over 0 to 4 and wraps at both ends, one value per FIRE branch in keyPressed.
     */
    public static byte selected;//selected menu entry 
    /**
     * Ranges over 0 to world, so the box offers world + 1 stages.
     */
    public int cursor;//selector cursor in submenu 
    public int world;//chapter 
    public int stage;//stage 
    boolean inSubmenu;//switch tohandling submenu 
    public static boolean inputEnabled;//handling keys enabled 
    RepaintTask timerTask;
    Timer timer;
    private int screenWidth, screenHeight;
    public GameCanvas(GameMidlet gameMidlet) {
        loadProgress();
        cursor = 0;
        inSubmenu = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadImages();
        inputEnabled = false;
        selected = 0;
        scrollOffset = 0;
        startTimer();
        repaint();
        midlet = gameMidlet;
    }
    /**
     * The save packs progress as world * 10 + stage, so a stored 12 gives world 1 and stage 2; a
     * single digit of stage is assumed.
     */
    public void loadProgress() {
       SaveManager lc = new SaveManager();
       if (lc.hasSave()) {
           int progress = lc.loadProgress();
           world = progress / 10;
           stage = progress % 10;    
       } else {
           world = 0;
           stage = 0;
       }
    }

    public void startTimer() {
        timer = new Timer();
        timerTask = new RepaintTask(this);
        // Repaints are asked for every 2 ms from the start, with no delay.
        timer.schedule(timerTask, 0, 2);
    }
    public static void loadImages() {
        // An IOException is swallowed, so any image not yet loaded stays null and paint draws with
        // it anyway.
        try {
            menuImage = Image.createImage("/menu.png");
            splashImage = Image.createImage("/splash.png");
            charImage = Image.createImage("/char.png");
            piImage = Image.createImage("/pi.png");
            newCharaImage = Image.createImage("/newchara.png");
        } catch (IOException e) {
        }
    }
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Key code -7 is handled further down as back.
        if (keyCode == -6)
            gameAction = FIRE;
        //only if not already scrolling
        if (inputEnabled) {
            switch (gameAction) {
                case UP:
                case LEFT:
                    if (!inSubmenu) {
                        // Starting the slide turns keys off; they are ignored until inputEnabled
                        // is set true again outside this method.
                        scrollOffset = -40;
                        inputEnabled = false;
                        if (selected > 0)
                            selected--;
                        else
                            selected = 4;
                    } else {
                        // Moving up from 0 wraps to the last unlocked stage, world.
                        cursor--;
                        if (cursor < 0) cursor = world;
                    }
                    break;
                case RIGHT:
                case DOWN:
                    if (!inSubmenu) {
                        scrollOffset = -40;
                        inputEnabled = false;
                        if (selected < 4)
                            selected++;
                        else
                            selected = 0;
                    } else {
                        cursor++;
                        if (cursor > world) cursor = 0;
                    }
                    break;
                case FIRE:
                    switch (selected) {
                        case 1:
                            //continue game  
                            SaveManager lc = new SaveManager();
                            // Without a save, FIRE on this entry does nothing.
                            if (lc.hasSave()) {
                                // Continue resumes at the saved stage of the saved world.
                                // It is read again: a save may have been made since the menu was built.
                                loadProgress();
                                // Continue passes the saved stage through cursor, so world 1 and
                                // stage 3 give level code 2 + 30 + 100 = 132.
                                cursor = stage;
                                startLevel(2);
                            }
                            break;
                        case 0:
                            // if not in submenu, open submenu
                            if (!inSubmenu) {
                                inSubmenu = true;
                            } //if in submenu, start selected  level 
                            else {
                                startLevel(1);
                            }
                            break;
                        case 2:
                            // Each form is built only while midlet.form is null, so a second press
                            // does nothing until that field is cleared again.
                            if (midlet.form == null) {
                                midlet.menuCommand = new Command("返回", Command.BACK, 0);
                                midlet.form = new Form("帮助");
                                midlet.form.append("所有基础设施都是为了发展成为一个强大的军事帝国做准备，在这个纷扰复杂的世界里，战争也许不能解决所有的问题，但是一个统一的国家对老百姓来说无疑是结束混乱统治、赋税连年的最好方式。游戏中有五种兵种可以控制，兵种在不同的地形上能够发挥不同的能力，所以在游戏中战争不再是只有数量上占有优势才能取胜，如果控制得当，便能以少胜多！\n");
                                midlet.form.append("田地会在每年秋天时收获粮食，建造院落可以提高人口上限，当前闲人数量达到人口上限后，将不再增加，集市与贸易市场将按照当前税率每月交纳税金，低级建筑升级后将仍保持原产量，如伐木场升级为制弓厂后，每月仍产木材20，其他类推。新兵装备高级军需品（如铠甲等）后，可升级为相应的高级兵种，高级兵种在战争中可使用计谋（需耗费金钱），而且攻击防御力大幅增加，战斗过程中，战队的正面攻击防御力最强，背面最弱，具体信息请在战斗中查阅帮助。\n");
                                midlet.form.append("上导向键和“2”键：控制光标上移，上控制键；\n");
                                midlet.form.append("下导向键和“8”键：控制光标下移，下控制键；\n");
                                midlet.form.append("左导向键和“4”键：控制光标左移，左控制键；\n");
                                midlet.form.append("右导向键和“6”键：控制光标右移，右控制键；\n");
                                midlet.form.append("左软键：确认功能键，调出主菜单功能键！\n");
                                midlet.form.append("右软键：返回功能键；\n");
                                midlet.form.append("“5”键和确认键：查看及确认键；\n");
                                midlet.form.append("\n客服Email：\nhelp@support.example\n客户电话：\n000-00000000\n");
                                midlet.form.addCommand(midlet.menuCommand);
                                midlet.form.setCommandListener(midlet);
                                midlet.setScreen(midlet.form);
                            }
                            break;
                        case 3:
                            if (midlet.form == null) {
                                midlet.menuCommand = new Command("返回", Command.BACK, 0);
                                midlet.form = new Form("关于");
                                midlet.form.append("发行商：\n示例发行商\nwww.publisher.example\n制作：\n示例软件公司.\nwww.studio.example\n版本号：2005  1.10版本\n");
                                midlet.form.addCommand(midlet.menuCommand);
                                midlet.form.setCommandListener(midlet);                                
                                midlet.setScreen(midlet.form);
                            }
                            break;
                        case 4:
                            // Mode 9 still adds the current cursor and world to the level code.
                            startLevel(9);
                            break;
                    }
                    break;
            }   
            // back pressed
            if (keyCode == -7) {
                // Back first closes the stage box; on the main menu it slides to entry 4 in the
                // same way as a key move.
                if (inSubmenu) 
                   inSubmenu = false;
                else {
                   scrollOffset = -40;
                   inputEnabled = false;
                   selected = 4;
                }
            }
            repaint();
        }
    }

    private void startLevel(int mode) {
        // clear menu image references
        menuImage = null;
        splashImage = null;
        charImage = null;
        piImage = null;
        // The timer is cancelled so that it stops repainting this canvas once the level owns the
        // screen.
        timerTask.cancel();
        timer.cancel();
        timerTask = null;
        level = null;
        // The level code is mode + 10*cursor + 100*world, so mode 1, cursor 2 and world 1 give
        // 121.
        level = new SplashCanvas(midlet, mode + 10*cursor + 100*world, 0);
        levelThread = new Thread(level);
        levelThread.start();
        midlet.setScreen(level);
        inSubmenu = false;
    }

    public void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The strip below is 150 px wide, centred, 33 px tall and 14 px above the bottom edge; x0
        // below means its left edge.
        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, graphics.HCENTER | graphics.VCENTER);
        // Left half: for either sign of scrollOffset the image lands at x0 + 40 - |scrollOffset|,
        // so at 0 it sits 40 px right and at ±40 at x0.
        graphics.setClip( (screenWidth - 150) / 2, screenHeight - 33 - 14, 75, 33);
        if (scrollOffset >= 0)
            graphics.drawImage(menuImage, (screenWidth - 150) / 2 + 40 - scrollOffset, screenHeight - 33 - 14, 0);
        else
            graphics.drawImage(menuImage, (screenWidth - 150) / 2 + scrollOffset + 40, screenHeight - 33 - 14, 0);
        // Right half: the image lands at x0 - 40 + |scrollOffset|, the mirror of the left half, so
        // both halves meet at x0 when the magnitude is 40.
        graphics.setClip( (screenWidth - 150) / 2 + 75, screenHeight - 33 - 14, 75, 33);
        if (scrollOffset >= 0)
            graphics.drawImage(menuImage, (screenWidth - 150) / 2 + scrollOffset - 40, screenHeight - 33 - 14, 0);
        else
            graphics.drawImage(menuImage, (screenWidth - 150) / 2 - scrollOffset - 40, screenHeight - 33 - 14, 0);
        if (scrollOffset >= 40) {
            // The label image is a column of 16 px rows seen through an 80 x 16 window 20 px above
            // the bottom; shifting it up 16 * selected shows one row, so selected 2 moves it up 32
            // px.
            graphics.setClip( (screenWidth - 80) / 2, screenHeight - 16 - 20, 80, 16);
            graphics.drawImage(charImage, (screenWidth - 80) / 2, screenHeight - 16 - 16 * selected - 20, 0);
        }
        // The full clip is restored so that the stage box is not cut by the label window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (inSubmenu) {
            graphics.setColor(250, 230, 12);
            graphics.fillRect( (screenWidth - 64) / 2, (screenHeight - 48) / 2, 64, 48);
            graphics.setColor(0xff, 0, 0);
            // Three 16 px rows fill the 48 px box, and the red bar marks the row at cursor * 16.
            graphics.fillRect( (screenWidth - 64) / 2, (screenHeight - 48) / 2 + cursor * 16, 64, 16);
            graphics.drawImage(newCharaImage, (screenWidth - 64) / 2, (screenHeight - 48) / 2, 0);
            // cover the entries not yet unlocked
            if (world < 2) {
                if (world == 1)
                    graphics.setClip( (screenWidth - 64) / 2, (screenHeight - 48) / 2 + 32, 64, 16);
                graphics.drawImage(piImage, (screenWidth - 64) / 2, (screenHeight - 48) / 2 + 16, 0);
            } 
        }
    }
}
