/*
 * Draws texts by id in a white medium system font, centred on x and y. On the first draw it reads
 * texts.txt into a table of 43 entries keyed by the number before '='.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the texts of texts.txt, one "id=text" a line, centred in white.
 */
public final class TextRenderer {
	private static String[] texts;

	public static void draw(Graphics g, int textId, int x, int y, int style) {
		if (texts == null) {
			// Loaded once. If reading fails, the table stays partly or wholly empty and missing
			// ids draw nothing.
			texts = new String[43];
			try {
				InputStream in = ResourceLoader.openStream("texts.txt");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					bytes.write(b);
				}
				in.close();
				String all = new String(bytes.toByteArray(), "UTF-8");
				for (int start = 0, end; start < all.length(); start = end + 1) {
					end = all.indexOf('\n', start);
					if (end == -1) {
						end = all.length();
					}
					String line = all.substring(start, end).trim();
					int split = line.indexOf('=');
					// Lines without '=', or starting with it, are skipped; "6=on" stores "on" at
					// index 6.
					if (split > 0) {
						texts[Integer.parseInt(line.substring(0, split))] = line.substring(split + 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (texts[textId] != null) {
			drawString(g, texts[textId], x, y, style);
		}
	}

	public static void drawString(Graphics g, String text, int x, int y, int style) {
		Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// y is moved up by half the font height so the middle of the text falls on y.
		g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
