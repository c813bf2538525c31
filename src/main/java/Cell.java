import javax.microedition.lcdui.Graphics;

/**
 * A square of the board: a ball (color 0 for none, type 0 plain or 1 to 5 special) and a
 * preview of the next ball.
 */
public final class Cell {
	/**
	 * The preview sprite of each color 1 to 6; a ball is its last frame.
	 */
	private static final int[] BALL_SPRITE = {0, 5, 0, 1, 3, 2, 4};

	public short color;
	public short type;
	public short distance;
	public boolean marked;
	public boolean triggered;
	public boolean selected;
	public boolean pending;
	private short pendingColor;
	private short pendingType;
	private int bounceStart = -100;

	public Cell(short color, short type) {
		this.color = color;
		this.type = type;
	}

	/**
	 * Type 3 balls are wildcards and match any color.
	 */
	public boolean matches(short color) {
		return this.color != 0 && (this.color == color || type == 3);
	}

	public void moveTo(Cell target) {
		target.color = color;
		target.type = type;
		color = 0;
		type = 0;
	}

	public void setPending(short color, short type) {
		pending = true;
		pendingColor = color;
		pendingType = type;
	}

	public short getPendingColor() {
		return pendingColor;
	}

	public short getPendingType() {
		return pendingType;
	}

	public void placePending() {
		color = pendingColor;
		type = pendingType;
		pending = false;
	}

	public void bounce() {
		bounceStart = Sprites.frameCounter;
	}

	public void draw(Graphics g, int x, int y) {
		if (color == 0) {
			Sprites.drawFrame(g, BALL_SPRITE[pendingColor], x, y, 0, 0, GameBase.drawOption, false);
			return;
		}
		int since = Sprites.frameCounter - bounceStart;
		drawMoving(g, x, y - (since >= 0 && since < 8 ? 3 - Math.abs(since % 4 - 2) * 3 / 2 : 0), selected);
	}

	/**
	 * A selected ball jumps by 2 pixels every other frame.
	 */
	public void drawMoving(Graphics g, int x, int y, boolean jumping) {
		if (jumping && Sprites.frameCounter % 2 == 0) {
			y -= 2;
		}
		Sprites.drawFrame(g, BALL_SPRITE[color], x, y, 0, Sprites.FRAMES - 1, GameBase.drawOption, false);
		if (type != 0) {
			Sprites.drawFrame(g, 12 + type, x, y, 0, 0, GameBase.drawOption, false);
		}
	}

	/**
	 * Plays the ball's frames backwards from frameCounter 0; false once they are over.
	 */
	public boolean drawVanishing(Graphics g, int x, int y) {
		int frame = Sprites.FRAMES - 1 - Sprites.frameCounter;
		if (frame < 0) {
			return false;
		}
		Sprites.drawFrame(g, BALL_SPRITE[color], x, y, 0, frame, GameBase.drawOption, false);
		return true;
	}
}
