/*
 * Walks the menu from startup. Fire on the first item starts a game with five balls and three
 * previews, and quit returns to the menu. Difficulty and special balls are then changed and read
 * back from the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startsOnTheMenuPlaysAndSavesSettings() {
		LinesGame game = Emulator.start();
		Emulator.waitFor(() -> game.isShown());
		assertEquals(0, game.screen);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.screen == -1 && LinesGame.running);
		int balls = 0;
		int previews = 0;
		for (Cell[] column : LinesGame.grid) {
			for (Cell cell : column) {
				balls += cell.color != 0 ? 1 : 0;
				previews += cell.pending ? 1 : 0;
			}
		}
		assertEquals(5, balls);
		assertEquals(3, previews);
		Emulator.press(-6);
		assertEquals(0, game.screen);

		// Two downs reach difficulty and right raises it from 1 to 2; one more down and fire
		// switch special balls off.
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		// The fields are overwritten first, so the asserts show that load brought the saved values
		// back.
		GameBase.difficulty = 0;
		GameBase.spawnChance = 0;
		Settings.load();
		assertEquals(2, GameBase.difficulty);
		assertEquals(-1, GameBase.spawnChance);
		assertTrue(Settings.soundEnabled);
	}
}
