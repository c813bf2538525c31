/*
 * Runs the game's canvas and switches between the game and the menu or text screens. Screen -1
 * means the game is shown: keys only set flags in keys, and paint hands over to render. Any other
 * value makes paint draw the menu or a centred text, and keys go to screenKey. play starts a game,
 * sets screen to -1 and starts a loop thread that repaints about every 50 ms. showScreen stops
 * that loop and leaves the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The engine's canvas: key flags, the game loop, the menu and the result screens. The game draws
 * itself in render while it is shown.
 */
public abstract class GameBase extends Canvas implements Runnable {
	/**
	 * Indices into keys; index 0 is the left key, which has no constant.
	 */
	public static final short upKey = 1;
	public static final short downKey = 2;
	public static final short rightKey = 3;
	public static final short fireKey = 4;
	public static final short keyStart = 5;
	public static final short quit = 6;
	/**
	 * One flag per key, keys[0] being the left key. The game clears a flag when it has handled it.
	 */
	public static boolean[] keys = new boolean[7];

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Cell passes this as the mirrored flag of every ball it draws.
	 */
	public static boolean drawOption = false;

	/**
	 * Stepped by the menu through 0 to 3, wrapping at both ends; the menu shows it plus one.
	 */
	public static int difficulty = 1;
	/**
	 * -1 keeps special balls off.
	 */
	public static int spawnChance = 0;
	/**
	 * The menu's level choice runs from 0 up to this value.
	 */
	public static int unlockedLevel = 0;
	/**
	 * The level that fire replays from screen 20.
	 */
	public static int retryLevel = 0;
	/**
	 * Each game is one stage, so stageIndex never reaches stages.length.
	 */
	public static int[] stages = new int[1];
	public static int stageIndex = 0;

	/**
	 * Per level: line length, special chance in percent, forced special type, time limit in
	 * seconds, score goal.
	 */
	public static int[][] levelTable = {
		{4, 0, 0, 0, 30},
		{4, 10, 1, 0, 50},
		{4, 10, 2, 0, 60},
		{4, 10, 3, 0, 70},
		{4, 10, 4, 0, 80},
		{5, 10, 5, 0, 60},
		{5, 15, 0, 300, 80},
		{5, 15, 1, 300, 100},
		{5, 15, 2, 240, 100},
		{5, 15, 3, 240, 120},
		{5, 15, 4, 240, 140},
		{5, 20, 5, 240, 150},
		{6, 20, 0, 0, 100},
		{6, 20, 1, 360, 120},
		{6, 20, 2, 360, 140},
		{6, 20, 3, 300, 160},
		{6, 20, 4, 300, 180},
		{6, 25, 5, 300, 200},
		{7, 25, 0, 0, 120},
		{7, 25, 1, 480, 150},
		{7, 25, 2, 480, 180},
		{7, 25, 3, 420, 210},
		{7, 25, 4, 420, 240},
		{7, 30, 5, 360, 270},
		{7, 30, 0, 360, 300}
	};

	/**
	 * Set in LinesMIDlet.startApp; the menu's last item destroys it.
	 */
	public static LinesMIDlet midlet;

	private Thread loop;
	/**
	 * The screen shown instead of the game, -1 while the game is shown.
	 */
	int screen = 0;
	int menuItem = 0;
	int menuLevel = 0;

	public abstract void render(Graphics g);

	public abstract void onAction(int id);

	public abstract void startGame(int level);

	public abstract void halt();

	public abstract void resume();

	protected void setMode(int mode) {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * A thread is made only while loop is null, so repeated calls never start a second loop.
	 */
	public void startLoop() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * run keeps going only while loop is its own thread, so clearing it ends the loop after its
	 * current pass; startLoop may then start a fresh one.
	 */
	public void stopLoop() {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			repaint();
			serviceRepaints();
			try {
				// About 20 repaints a second; an interrupt just cuts one wait short.
				Thread.sleep(50);
			} catch (InterruptedException e) { }
		}
	}

	public void showScreen(int id) {
		stopLoop();
		// With the loop stopped, this one repaint is what draws the new screen.
		screen = id;
		repaint();
	}

	/**
	 * Any error, such as a store that does not exist, is ignored.
	 */
	public static void clearSave(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) { }
	}

	public static void saveProgress() {
		Settings.save();
	}

	protected void keyPressed(int keyCode) {
		// The two soft keys are checked first: -7 becomes keyStart and -6 quit. Other codes go
		// through their game action, and codes with no mapped action return at once, with no
		// repaint.
		int key = keyCode == -7 ? keyStart : keyCode == -6 ? quit : -1;
		if (key == -1) {
			switch (getGameAction(keyCode)) {
			case LEFT:
				key = 0;
				break;
			case UP:
				key = upKey;
				break;
			case DOWN:
				key = downKey;
				break;
			case RIGHT:
				key = rightKey;
				break;
			case FIRE:
				key = fireKey;
				break;
			default:
				return;
			}
		}
		// While the game is shown, the game clears each flag once it has handled it.
		if (screen == -1) {
			keys[key] = true;
		} else {
			screenKey(key);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		if (screen == -1) {
			render(g);
			return;
		}
		// Resets the clip, since drawing the game may leave a smaller one.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (screen != 0) {
			// Any screen other than 0 is itself a text id, drawn in the middle.
			TextRenderer.draw(g, screen, screenWidth / 2, screenHeight / 2, Font.STYLE_BOLD);
			return;
		}
		// Menu lines use text ids 0 to 5; "on" and "off" are 6 and 7.
		for (int i = 0; i < 6; i++) {
			int y = 40 + i * 24;
			int style = i == menuItem ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
			// Items 0 and 5 have no value and are centred; the other four items draw a label at
			// two fifths of the width and a value at four fifths.
			if (i == 0 || i == 5) {
				TextRenderer.draw(g, i, screenWidth / 2, y, style);
				continue;
			}
			TextRenderer.draw(g, i, screenWidth * 2 / 5, y, style);
			int x = screenWidth * 4 / 5;
			if (i == 1) {
				TextRenderer.drawString(g, String.valueOf(menuLevel + 1), x, y, style);
			} else if (i == 2) {
				TextRenderer.drawString(g, String.valueOf(difficulty + 1), x, y, style);
			} else {
				// Special balls show as on unless spawnChance is -1.
				boolean on = i == 3 ? spawnChance != -1 : Settings.soundEnabled;
				TextRenderer.draw(g, on ? 6 : 7, x, y, style);
			}
		}
	}

	private void screenKey(int key) {
		// On a text screen, fire on screen 20 replays retryLevel, fire or quit on any other
		// returns to the menu, and other keys do nothing.
		if (screen != 0) {
			if (key == fireKey && screen == 20) {
				play(retryLevel);
			} else if (key == fireKey || key == quit) {
				screen = 0;
			}
			return;
		}
		if (key == upKey) {
			// Adding 5 modulo 6 steps back with wrap-around: up from item 0 goes to 5.
			menuItem = (menuItem + 5) % 6;
		} else if (key == downKey) {
			menuItem = (menuItem + 1) % 6;
		} else if (key == fireKey && menuItem == 0) {
			play(-42);
		} else if (key == fireKey && menuItem == 1) {
			play(menuLevel);
		} else if (key == fireKey && menuItem == 5) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} else if (key == fireKey || key == rightKey) {
			change(1);
		} else if (key == 0) {
			change(-1);
		}
	}

	/**
	 * Steps the selected menu value; settings are saved at once.
	 */
	private void change(int step) {
		switch (menuItem) {
		case 1:
			// Adding unlockedLevel + 1 keeps the sum non-negative when stepping back. With
			// unlockedLevel 3 and menuLevel 0, a step of -1 gives (0 - 1 + 4) % 4 = 3. The level
			// choice is not saved.
			menuLevel = (menuLevel + step + unlockedLevel + 1) % (unlockedLevel + 1);
			return;
		case 2:
			difficulty = (difficulty + step + 4) % 4;
			break;
		case 3:
			// A toggle between -1 and 0, whatever the step.
			spawnChance = spawnChance == -1 ? 0 : -1;
			break;
		case 4:
			Settings.soundEnabled = !Settings.soundEnabled;
			if (Settings.soundEnabled) {
				MidiPlayer.startMusic();
			} else {
				MidiPlayer.closePlayer();
			}
			break;
		default:
			return;
		}
		Settings.save();
	}

	private void play(int level) {
		// Drops flags left from before, so no stale key reaches the new game.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = false;
		}
		startGame(level);
		// Only after startGame has set up the board does paint hand over to render.
		screen = -1;
		startLoop();
	}
}
