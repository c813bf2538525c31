/*
 * Checks how games end by setting the score, the clock or the board directly, then waiting for the
 * screen that follows. Screen 19 follows a win, 20 a lost timed level, 21 the last level and 18 a
 * full board. Each test first returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
	private LinesGame game;

	@Before
	public void toTheMenu() {
		game = Emulator.start();
		if (game.screen != 0) {
			Emulator.press(-6);
		}
	}

	private void showsAfterAWin(int screen) {
		// Reaching scoreGoal is enough for the game to end with a win.
		LinesGame.totalScore = LinesGame.scoreGoal;
		Emulator.waitFor(() -> game.screen == screen);
	}

	@Test
	public void reachingTheGoalWinsAndUnlocksTheNextLevel() {
		GameBase.unlockedLevel = 0;
		Emulator.play(0);
		Emulator.clearBoard();
		// The score is ten short of the goal. Moving (3,4) to (3,0) makes a line of four, level
		// 0's line length, and crosses the goal.
		LinesGame.totalScore = LinesGame.scoreGoal - 10;
		for (int col = 0; col < 3; col++) {
			Emulator.put(col, 0, 1, 0);
		}
		Emulator.put(3, 4, 1, 0);
		Emulator.move(3, 4, 3, 0);
		Emulator.waitFor(() -> game.screen == 19);
		assertEquals(1, GameBase.unlockedLevel);
		// Clearing the value and reloading it shows that the unlock was saved.
		GameBase.unlockedLevel = 0;
		Settings.load();
		assertEquals(1, GameBase.unlockedLevel);
		Emulator.press(Canvas.FIRE);
		assertEquals(0, game.screen);
	}

	@Test
	public void runningOutOfTimeLosesAndFireRetries() {
		GameBase.unlockedLevel = 6;
		Emulator.play(6);
		// Moves the start back by level 6's 300-second limit plus 2 seconds, so time runs out at
		// once.
		LinesGame.startTime -= (GameBase.levelTable[6][3] + 2) * 1000L;
		Emulator.waitFor(() -> game.screen == 20);
		assertEquals(6, GameBase.retryLevel);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.screen == -1 && LinesGame.running);
		assertEquals(6, LinesGame.level);
		// Retrying starts the level again with five balls and a fresh clock.
		assertEquals(5, LinesGame.ballCount);
		assertTrue(System.currentTimeMillis() - LinesGame.startTime < 5000);
	}

	@Test
	public void winningALowerLevelUnlocksNothing() {
		GameBase.unlockedLevel = 3;
		Emulator.play(1);
		showsAfterAWin(19);
		assertEquals(3, GameBase.unlockedLevel);
	}

	@Test
	public void theLastLevelShowsItsOwnScreen() {
		GameBase.unlockedLevel = 24;
		Emulator.play(24);
		showsAfterAWin(21);
		assertEquals(24, GameBase.unlockedLevel);
	}

	@Test
	public void aFullBoardEndsTheEndlessGame() {
		Emulator.play(-42);
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				// Fills all 100 cells; (col + row * 3) % 6 varies the colors across the board.
				LinesGame.grid[col][row] = new Cell((short)(1 + (col + row * 3) % 6), (short)0);
			}
		}
		LinesGame.ballCount = 100;
		Emulator.waitFor(() -> game.screen == 18);
	}
}
