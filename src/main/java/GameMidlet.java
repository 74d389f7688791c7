/*
 * Boots the game: startApp binds the Display, builds the menu canvas and a splash canvas, runs the
 * splash on its own thread and shows it. The static setScreen lets any class switch the shown
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener {
	static Display display; 
	static SplashCanvas splash;
	static GameCanvas mainMenu;
	Command menuCommand;
	Command exitCommand;
	Form form;

	public void startApp() {
		display = Display.getDisplay(this);
		mainMenu = new GameCanvas(this);
		splash = new SplashCanvas(this, 0, 0);
		new Thread(splash).start();
		setScreen(splash);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {

	}

	public static void setScreen(Displayable d) {
		display.setCurrent(d);
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Each command field is cleared once handled, so a later event carrying the same command
	 * matches neither branch.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == menuCommand) {
			form = null;
			menuCommand = null;
			setScreen(mainMenu);
		} else if (c == exitCommand) { 
			form = null;
			exitCommand = null;
			setScreen(mainMenu.game);
		}
	}
}
