import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it makes the game the current screen and opens the menu.
 */
public final class LinesMIDlet extends MIDlet {
	private LinesGame game;

	protected void startApp() {
		if (game != null) {
			game.resume();
			return;
		}
		GameBase.midlet = this;
		game = new LinesGame();
		Display.getDisplay(this).setCurrent(game);
		Settings.load();
		game.onAction(0);
		game.onAction(1);
		game.onAction(2);
		game.showScreen(0);
	}

	protected void pauseApp() {
		game.halt();
	}

	protected void destroyApp(boolean unconditional) {
		MidiPlayer.closePlayer();
	}
}
