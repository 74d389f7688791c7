/*
 * While input is disabled, each run raises GameCanvas.scrollOffset by 2 and repaints, and once the
 * offset reaches 40 the next run enables input.
 */
import java.util.TimerTask;

public class RepaintTask extends TimerTask {
    GameCanvas game;

    public RepaintTask(GameCanvas game) {
        this.game = game;
    }

    public void run() {
        if (!GameCanvas.inputEnabled) {
            if (GameCanvas.scrollOffset < 40) {
                GameCanvas.scrollOffset += 2;
            } else {
                GameCanvas.inputEnabled = true;
            }
            game.serviceRepaints();
            game.repaint();
            game.serviceRepaints();
        }
    }
}
