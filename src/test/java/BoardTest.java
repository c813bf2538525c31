/*
 * Checks board rules by placing balls directly, moving them through the emulator, and reading
 * grid, score and ball count afterwards. Each test starts a new endless game from the menu. It
 * then clears the board so that only three known previews remain, colors 2, 3 and 4 at (9,9),
 * (9,7) and (7,9).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {
	@Before
	public void newGame() {
		LinesGame game = Emulator.start();
		// A game left running by an earlier test is first ended with the quit soft key.
		if (game.screen == -1) {
			Emulator.press(-6);
		}
		Emulator.play(-42);
		Emulator.clearBoard();
	}

	private static int color(int col, int row) {
		return LinesGame.grid[col][row].color;
	}

	@Test
	public void aMoveThatCompletesALineRemovesItAndBringsNoBalls() {
		for (int col = 0; col < 4; col++) {
			Emulator.put(col, 0, 1, 0);
		}
		Emulator.put(4, 1, 1, 0);
		// The cursor is driven by keys here: the ball below the row is picked and moved up to make
		// five in a row.
		for (int i = 0; i < 4; i++) {
			Emulator.press(Canvas.RIGHT);
		}
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		// Five balls in a line score 15. Since the move scored, no previews are placed.
		assertEquals(15, LinesGame.totalScore);
		assertEquals(0, LinesGame.ballCount);
		for (int col = 0; col < 5; col++) {
			assertEquals(0, color(col, 0));
		}
		assertTrue(LinesGame.grid[9][9].pending);
	}

	@Test
	public void aMoveWithoutALineBringsThreeBalls() {
		Emulator.put(0, 0, 1, 0);
		Emulator.move(0, 0, 0, 5);
		assertEquals(0, color(0, 0));
		assertEquals(1, color(0, 5));
		// With no line, the three previews land and three new previews are chosen.
		assertEquals(2, color(9, 9));
		assertEquals(3, color(9, 7));
		assertEquals(4, color(7, 9));
		assertEquals(4, LinesGame.ballCount);
		int previews = 0;
		for (Cell[] column : LinesGame.grid) {
			for (Cell cell : column) {
				previews += cell.pending ? 1 : 0;
			}
		}
		assertEquals(3, previews);
	}

	@Test
	public void aWalledInTargetIsRefused() {
		// The ball at (0,0) is boxed in by (1,0) and (0,1), so the move is refused and nothing is
		// added.
		Emulator.put(0, 0, 1, 0);
		Emulator.put(1, 0, 2, 0);
		Emulator.put(0, 1, 3, 0);
		Emulator.move(0, 0, 5, 5);
		assertEquals(1, color(0, 0));
		assertEquals(0, color(5, 5));
		assertEquals(3, LinesGame.ballCount);
	}

	@Test
	public void aWildcardCompletesALine() {
		Emulator.put(0, 0, 1, 0);
		Emulator.put(1, 0, 1, 0);
		// The type 3 ball has color 5 but matches color 1, so row 0 holds five balls in a line.
		Emulator.put(2, 0, 5, 3);
		Emulator.put(3, 0, 1, 0);
		Emulator.put(4, 3, 1, 0);
		Emulator.move(4, 3, 4, 0);
		assertEquals(15, LinesGame.totalScore);
		assertEquals(0, LinesGame.ballCount);
	}

	@Test
	public void typeOneTakesItsColorInRowAndColumn() {
		// The color-1 balls in row 0 and column 5 are taken along with the special ball. Color 2
		// and the ball at (6,1), off those lines, stay: three balls at 2 points each give 6.
		Emulator.put(5, 5, 1, 1);
		Emulator.put(0, 0, 1, 0);
		Emulator.put(5, 9, 1, 0);
		Emulator.put(2, 0, 2, 0);
		Emulator.put(6, 1, 1, 0);
		Emulator.move(5, 5, 5, 0);
		assertEquals(0, color(5, 0));
		assertEquals(0, color(0, 0));
		assertEquals(0, color(5, 9));
		assertEquals(2, color(2, 0));
		assertEquals(1, color(6, 1));
		assertEquals(6, LinesGame.totalScore);
		// A fired special brings the previews.
		assertEquals(2, color(9, 9));
	}

	@Test
	public void ballsPlacedAfterAFiredSpecialThatCompleteALineBringNoMoreBalls() {
		// The type 1 ball fires with nothing else to take. The previews then land, and the color-2
		// one at (9,9) completes the diagonal from (5,5), leaving only the two other previews.
		for (int i = 5; i < 9; i++) {
			Emulator.put(i, i, 2, 0);
		}
		Emulator.put(0, 0, 1, 1);
		Emulator.move(0, 0, 0, 3);
		assertEquals(0, color(9, 9));
		assertEquals(2, LinesGame.ballCount);
	}

	@Test
	public void typeTwoTakesItsColorOnItsDiagonals() {
		Emulator.put(5, 5, 1, 2);
		Emulator.put(2, 2, 1, 0);
		Emulator.put(8, 2, 1, 0);
		Emulator.put(5, 2, 1, 0);
		// Moving a ball onto its own cell is enough to fire it.
		Emulator.move(5, 5, 5, 5);
		assertEquals(0, color(5, 5));
		assertEquals(0, color(2, 2));
		assertEquals(0, color(8, 2));
		assertEquals(1, color(5, 2));
		assertEquals(6, LinesGame.totalScore);
	}

	@Test
	public void typeFourPaintsItsNeighboursWhichMayCompleteALine() {
		// The type 4 ball paints its neighbours (4,4) and (5,6) with color 1, and (5,6) then
		// completes row 6 from column 2 to 6.
		Emulator.put(5, 5, 1, 4);
		Emulator.put(4, 4, 3, 0);
		Emulator.put(2, 6, 1, 0);
		Emulator.put(3, 6, 1, 0);
		Emulator.put(4, 6, 1, 0);
		Emulator.put(5, 6, 2, 0);
		Emulator.put(6, 6, 1, 0);
		Emulator.move(5, 5, 5, 5);
		assertEquals(0, color(5, 5));
		assertEquals(1, color(4, 4));
		for (int col = 2; col < 7; col++) {
			assertEquals(0, color(col, 6));
		}
		assertEquals(1 + 15, LinesGame.totalScore);
	}

	@Test
	public void typeFiveFiresWhenPickedAndTakesEveryBallOfItsColor() {
		// Two balls of each color 1 to 6 lie in rows 0 and 2. A single fire on the type 5 ball
		// removes it and one color's pair, not necessarily color 1's.
		for (int color = 1; color <= 6; color++) {
			Emulator.put(color - 1, 0, color, 0);
			Emulator.put(color - 1, 2, color, 0);
		}
		Emulator.put(5, 5, 1, 5);
		LinesGame.cursorCol = 5;
		LinesGame.cursorRow = 5;
		Emulator.press(Canvas.FIRE);
		Emulator.settle();
		assertEquals(0, color(5, 5));
		int[] left = new int[7];
		for (int col = 0; col < 6; col++) {
			left[color(col, 0)]++;
			left[color(col, 2)]++;
		}
		assertEquals(2, left[0]);
		for (int color = 1; color <= 6; color++) {
			assertTrue(left[color] == 0 || left[color] == 2);
		}
		assertEquals(6, LinesGame.totalScore);
	}
}
