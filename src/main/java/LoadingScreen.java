import javax.microedition.lcdui.Graphics;

/**
 * A black screen shown for one frame between screens. next 0 starts a level, next 2 returns to
 * bird selection. The swap happens in update, because the caller assigns this screen to
 * game.screen after constructing it.
 */
public class LoadingScreen extends Screen2 {
	public int next;

	public LoadingScreen(int next) {
		this.next = next;
	}

	public void update() {
		// Any next other than 0 goes to bird selection, not only 2.
		if (next == 0) {
			game.screen = new GameScreen();
		} else {
			game.screen = new SplashScreen(1);
		}
	}

	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
	}
}
