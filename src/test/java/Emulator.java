import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts LinesMIDlet in MicroEmulator without a window, sends keys to its canvas and lays out
 * boards. Each test class runs in a JVM of its own.
 */
final class Emulator {
	static LinesGame game;

	static LinesGame start() {
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LinesMIDlet"});
			waitFor(() -> GameBase.midlet != null && Display.getDisplay(GameBase.midlet).getCurrent() != null);
			game = (LinesGame) Display.getDisplay(GameBase.midlet).getCurrent();
		}
		return game;
	}

	/**
	 * Presses a game action (Canvas.UP, FIRE...) or a soft key (-6, -7) and waits until the game
	 * has handled it.
	 */
	static void press(int key) {
		game.keyPressed(key < 0 ? key : game.getKeyCode(key));
		waitFor(() -> {
			for (boolean held : GameBase.keys) {
				if (held) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * From the menu: New game (level -42) or the given level.
	 */
	static void play(int level) {
		while (game.menuItem != (level == -42 ? 0 : 1)) {
			press(Canvas.DOWN);
		}
		while (level != -42 && game.menuLevel != level) {
			press(Canvas.LEFT);
		}
		press(Canvas.FIRE);
		waitFor(() -> game.screen == -1 && LinesGame.running);
	}

	/**
	 * Empties the board but for three previews in the bottom right corner.
	 */
	static void clearBoard() {
		LinesGame.ballCount = 0;
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				LinesGame.grid[col][row] = new Cell((short)0, (short)0);
			}
		}
		LinesGame.grid[9][9].setPending((short)2, (short)0);
		LinesGame.grid[9][7].setPending((short)3, (short)0);
		LinesGame.grid[7][9].setPending((short)4, (short)0);
		LinesGame.totalScore = 0;
	}

	static void put(int col, int row, int color, int type) {
		LinesGame.grid[col][row].color = (short)color;
		LinesGame.grid[col][row].type = (short)type;
		LinesGame.ballCount++;
	}

	/**
	 * Picks the ball at (fromCol, fromRow), sends it to (toCol, toRow) and waits for the board
	 * to settle.
	 */
	static void move(int fromCol, int fromRow, int toCol, int toRow) {
		LinesGame.cursorCol = (short)fromCol;
		LinesGame.cursorRow = (short)fromRow;
		press(Canvas.FIRE);
		LinesGame.cursorCol = (short)toCol;
		LinesGame.cursorRow = (short)toRow;
		press(Canvas.FIRE);
		settle();
	}

	/**
	 * Waits until the game has stayed in state 0 for 200 ms.
	 */
	static void settle() {
		for (int still = 0; still < 10; still = LinesGame.state == 0 ? still + 1 : 0) {
			waitFor(() -> LinesGame.state == 0);
			sleep(20);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
