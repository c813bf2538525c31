import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws from the sprite sheet images[0]: tiles of 15 by 15, sprite i on row i, frame f in
 * column f. images[1] is the board picture.
 */
public final class Sprites {
	public static final int FRAMES = 4;
	private static final int TILE = 15;

	public static Image[] images = new Image[2];
	public static int frameCounter = 0;

	public static void open(String name) throws IOException {
		images[0] = Image.createImage("/" + name + ".png");
	}

	/**
	 * Plays the sprite's frames once from frameCounter 0, then holds the last one.
	 */
	public static void drawSprite(Graphics g, int sprite, int x, int y, int anchor, boolean mirrored, boolean flipped) {
		drawFrame(g, sprite, x, y, anchor, Math.min(frameCounter, FRAMES - 1), mirrored, flipped);
	}

	public static void drawFrame(Graphics g, int sprite, int x, int y, int anchor, int frame, boolean mirrored, boolean flipped) {
		if (images[0] != null) {
			g.drawRegion(images[0], frame * TILE, sprite * TILE, TILE, TILE, transform(mirrored, flipped), x, y, anchor);
		}
	}

	public static boolean animationFinished(int sprite, int startFrame) {
		return frameCounter >= FRAMES - startFrame;
	}

	public static void drawBackground(Graphics g, int x, int y, int anchor, boolean mirrored, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		if (images[1] != null) {
			g.drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), transform(mirrored, false), x, y, anchor);
		}
	}

	/**
	 * mirrored turns the image left to right, flipped top to bottom.
	 */
	private static int transform(boolean mirrored, boolean flipped) {
		if (mirrored) {
			return flipped ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
		}
		return flipped ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
	}
}
