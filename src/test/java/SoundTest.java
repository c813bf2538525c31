/*
 * Checks that removing a line starts a new player only while sound is on. It reads MidiPlayer's
 * private static player field through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	private static Player player() throws Exception {
		Field field = MidiPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		return (Player)field.get(null);
	}

	/**
	 * Makes a line and returns the player that the removal brings.
	 */
	private static Player removal() throws Exception {
		Emulator.play(-42);
		Emulator.clearBoard();
		for (int col = 0; col < 4; col++) {
			Emulator.put(col, 0, 1, 0);
		}
		Emulator.put(4, 4, 1, 0);
		Emulator.sleep(300);
		Player before = player();
		Emulator.move(4, 4, 4, 0);
		// Waits until the removal has replaced the player with a new, non-null one.
		Emulator.waitFor(() -> {
			try {
				return player() != before && player() != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Emulator.sleep(300);
		return player();
	}

	@Test
	public void aRemovalStartsItsSoundOnlyWithSoundOn() throws Exception {
		LinesGame game = Emulator.start();
		Emulator.waitFor(() -> {
			try {
				return player() != null && player().getState() == Player.STARTED;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Music plays once startup is over. The removal must bring a different player, still
		// started.
		Player music = player();
		assertNotSame(music, removal());
		assertEquals(Player.STARTED, player().getState());

		Emulator.press(-6);
		while (game.menuItem != 4) {
			Emulator.press(Canvas.DOWN);
		}
		// Fire on the sound item turns sound off and closes the player. A later removal still
		// makes a player but leaves it prefetched, not started.
		Emulator.press(Canvas.FIRE);
		assertEquals(Player.CLOSED, player().getState());
		assertEquals(Player.PREFETCHED, removal().getState());
	}
}
