import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers shared by every screen: image loading and drawing, panels, text, random numbers,
 * rectangle tests and small parsing steps. Every image-drawing method does nothing for a null
 * image.
 */
public class Collision {
	static Random rnd = new Random();
	/** Fill of panels; callers draw black text on it. */
	static final int PANEL_COLOR = 15653010;
	static final int BORDER_COLOR = 0x302100;
	/** Highlight bar of the selected list row, as the selected menu tab. */
	static final int SELECT_COLOR = 8781833;
	/** Rich text colours: '#' item names, '$' second colour, '*' red; '/' restores. */
	static final int ITEM_COLOR = 0x0033CC;
	static final int SECOND_COLOR = 0x007700;
	static final int RED_COLOR = 0xFF0000;
	static final String NUMBER_GLYPHS = "0123456789+-/";

	/**
	 * Returns old when it is already loaded, otherwise the image at path, or null if it cannot be
	 * read.
	 */
	static Image loadImage(Image old, String path) {
		if(old != null) {
			return old;
		}

		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage " + path + " " + e.toString());
			return null;
		}
	}

	static Image loadTileImage(Image old, String path) {
		return loadImage(old, path);
	}

	/**
	 * A random number from 0 to n inclusive; 0 when n is 0 or less.
	 */
	static int random(int n) {
		if(n <= 0) {
			return 0;
		}

		// The >>> 1 clears the sign bit, so the remainder is never negative; n + 1 makes n itself
		// reachable, e.g. random(2) gives 0, 1 or 2.
		return (rnd.nextInt() >>> 1) % (n + 1);
	}

	static int randomIndex(int n) {
		return random(n);
	}

	static int randomOffset(int n) {
		return random(n);
	}

	/**
	 * Up to n comma-separated ints; entries that are not given stay 0.
	 */
	static int[] parseInts(String s, int n) {
		int[] values = new int[n];
		int begin = 0;
		// An empty entry, including one after a trailing comma, throws NumberFormatException;
		// entries beyond n are ignored.
		for(int i = 0; i < n && begin <= s.length(); ++i) {
			int end = s.indexOf(',', begin);
			if(end == -1) {
				end = s.length();
			}

			values[i] = Integer.parseInt(s.substring(begin, end).trim());
			// After the last entry begin is past the end, which ends the loop.
			begin = end + 1;
		}

		return values;
	}

	static int[][] appendRow(int[][] rows, int[] row) {
		int[][] result = new int[rows.length + 1][];
		// The new array holds the same row objects; each call builds a one-longer array.
		System.arraycopy(rows, 0, result, 0, rows.length);
		result[rows.length] = row;
		return result;
	}

	static String concatPath(StringBuffer prefix, String name) {
		// This appends to the caller's buffer, so a reused prefix keeps growing with every call.
		return prefix.append(name).toString();
	}

	static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons: rectangles that only touch edges, or have zero size, do not
		// intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	static boolean inRange(int x1, int y1, int x2, int y2, int range) {
		// A square test, inclusive at the edge: both axis distances must be within range, so
		// corners reach farther than a circle would.
		return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
	}

	static boolean withinRange(int x1, int y1, int x2, int y2, int range) {
		return inRange(x1, y1, x2, y2, range);
	}

	/**
	 * Draws cell index of a sheet of fw x fh cells counted row by row. A negative index or a cell
	 * outside the image draws nothing.
	 */
	static void drawFrame(Graphics g, Image img, int x, int y, int fw, int fh, int index) {
		if(img == null || index < 0) {
			return;
		}

		// fw must be above 0. At least one column, so the modulo never divides by zero. Width 96
		// and fw 32 give 3 columns, so index 4 is sx 32, sy fh.
		int cols = Math.max(1, img.getWidth() / fw);
		int sx = index % cols * fw;
		int sy = index / cols * fh;
		// Graphics.drawRegion throws IllegalArgumentException for a source area outside the image,
		// so such cells are skipped.
		if(sx + fw > img.getWidth() || sy + fh > img.getHeight()) {
			return;
		}

		g.drawRegion(img, sx, sy, fw, fh, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawRegion(Graphics g, Image img, int x, int y, int fw, int fh, int index) {
		drawFrame(g, img, x, y, fw, fh, index);
	}

	static void drawIcon(Graphics g, Image img, int x, int y, int fw, int fh, int index) {
		drawFrame(g, img, x, y, fw, fh, index);
	}

	static void drawImage(Graphics g, Image img, int x, int y, int fw, int fh, int index, boolean flag) {
		drawFrame(g, img, x, y, fw, fh, index);
	}

	static void drawMenuText(Graphics g, Image img, int x, int y, int fw, int fh, int index) {
		drawFrame(g, img, x, y, fw, fh, index);
	}

	/**
	 * Graphics.drawRegion with anchor 0 taken as TOP|LEFT.
	 */
	static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if(img == null) {
			return;
		}

		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws the source rectangle (sx, sy, w, h) at (x, y); an empty rectangle draws nothing.
	 */
	static void drawImagePart(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		if(img == null || w <= 0 || h <= 0) {
			return;
		}

		// clipRect only narrows the clip; the old one is restored afterwards so later drawing is
		// not confined to this rectangle.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// The whole image is shifted so (sx, sy) lands on (x, y); the clip keeps only the w x h
		// part.
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	static void drawImageCenter(Graphics g, Image img, int cx, int cy) {
		if(img == null) {
			return;
		}

		g.drawImage(img, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the region (sx, sy, w, h) of img at (x, y) with its opaque pixels at the given alpha
	 * (0 to 1).
	 */
	static void drawTitleFade(Graphics g, Image img, boolean unused, double alpha, int sx, int sy, int x, int y, int w, int h, int anchor) {
		if(img == null) {
			return;
		}

		// Clamped to the image, since getRGB throws for an area outside it; sx and sy must lie
		// inside the image.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, sx, sy, w, h);
		// alpha 0.5 gives 127 << 24, i.e. 0x7F000000. Values above 1 overflow into wrong bits.
		int a = (int)(alpha * 255) << 24;
		for(int i = 0; i < rgb.length; ++i) {
			// Fully transparent pixels keep alpha 0 instead of becoming a tinted block.
			if((rgb[i] & 0xFF000000) != 0) {
				rgb[i] = rgb[i] & 0xFFFFFF | a;
			}
		}

		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	/**
	 * The current frame of an animated map tile.
	 */
	static byte getTileFrame(int frameCount, int delay) {
		if(frameCount <= 1) {
			return 0;
		}

		// A delay below 1 counts as 1. With delay 3 and 4 frames, tick 10 gives 10 / 3 = 3, then 3
		// % 4 = frame 3.
		return (byte)(GameScreen2.tickCount / Math.max(1, delay) % frameCount);
	}

	/**
	 * Draws a map tile; the frames of an animated tile lie to the right of its first cell.
	 */
	static void drawTileImage(Graphics g, Image img, int sx, int sy, int w, int h, int frame, int x, int y, int anchor) {
		// Frame 2 of a 16-wide tile reads from sx + 32.
		drawRegion(g, img, sx + frame * w, sy, w, h, 0, x, y, anchor);
	}

	/**
	 * A box; filled fills it with the panel colour first. Style -1 is a plain slot border, styles
	 * 1 to 3 also put the corner pieces jiao1 to jiao3 on its corners. The colour of g is kept.
	 */
	static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
		int color = g.getColor();
		if(filled) {
			g.setColor(PANEL_COLOR);
			g.fillRect(x, y, w, h);
		}

		g.setColor(BORDER_COLOR);
		// drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border on the filled
		// area.
		g.drawRect(x, y, w - 1, h - 1);
		Image corner = style == 1 ? GameScreen2.jiao1Image : style == 2 ? GameScreen2.jiao2Image : style == 3 ? GameScreen2.jiao3Image : null;
		if(corner != null) {
			int cw = corner.getWidth();
			int ch = corner.getHeight();
			// Each corner is the same piece mirrored or turned so it faces outward; a corner image
			// that is not loaded draws no corners.
			g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR, x + w - cw, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_MIRROR_ROT180, x, y + h - ch, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(corner, 0, 0, cw, ch, Sprite.TRANS_ROT180, x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(color);
	}

	static void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
		drawPanel(g, x, y, w, h, filled, style);
	}

	static void drawBox(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
		drawPanel(g, x, y, w, h, filled, style);
	}

	/**
	 * Splits text into lines no wider than maxWidth, character by character. '\n' breaks a line;
	 * '\r' and a byte order mark are dropped. Never null.
	 */
	static String[] wrapText(String text, int maxWidth, GameCanvas c) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		for(int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if(ch == '\r' || ch == '\uFEFF') {
				continue;
			}

			// '&' ends a line in the item and skill texts, as '\n' does elsewhere.
			if(ch == '\n' || ch == '&' || line.length() > 0 && width + GameCanvas.font.charWidth(ch) > maxWidth) {
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
				// The breaking character itself is not kept. Two breaks in a row give an empty
				// line, but a final empty line is dropped, and empty text gives an empty array.
				if(ch == '\n' || ch == '&') {
					continue;
				}
			}

			line.append(ch);
			width += GameCanvas.font.charWidth(ch);
		}

		if(line.length() > 0) {
			lines.addElement(line.toString());
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws s piece by piece; the markers are not drawn but switch the colour: '#' item name, '$'
	 * second colour, '*' red, '/' back to the colour g had on entry, which is also restored at the
	 * end.
	 */
	static void drawRichText(GameCanvas c, Graphics g, String s, int x, int y, int anchor) {
		int color = g.getColor();
		Font font = GameCanvas.font;
		int begin = 0;
		// Runs one step past the end so the last piece is drawn.
		for(int i = 0; i <= s.length(); ++i) {
			// The end of s acts as a '/', so the entry colour is restored.
			int marker = i < s.length() ? "#$*/".indexOf(s.charAt(i)) : 3;
			if(marker == -1) {
				continue;
			}

			// x advances by each piece's width, which lines the pieces up only for a left anchor;
			// anchor 0 is TOP|LEFT.
			g.drawSubstring(s, begin, i - begin, x, y, anchor);
			x += font.substringWidth(s, begin, i - begin);
			begin = i + 1;
			g.setColor(marker == 0 ? ITEM_COLOR : marker == 1 ? SECOND_COLOR : marker == 2 ? RED_COLOR : color);
		}
	}

	static void drawLine(GameCanvas c, Graphics g, String s, int x, int y, int anchor) {
		drawRichText(c, g, s, x, y, anchor);
	}

	/**
	 * s in textColor with a one-pixel outline in borderColor.
	 */
	static void drawBorderedText(Graphics g, String s, int x, int y, int textColor, int borderColor) {
		g.setColor(borderColor);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawText(Graphics g, String s, int x, int y, int textColor, int borderColor) {
		drawBorderedText(g, s, x, y, textColor, borderColor);
	}

	/**
	 * Draws s from the 7x7 glyphs "0123456789+-/" of smallNum.png, colour row row. backing puts a
	 * black box behind it. Glyphs or rows missing from the image are skipped.
	 */
	static void drawNumber(Graphics g, int x, int y, String s, int row, boolean backing) {
		Image img = GameScreen2.smallNumImage;
		if(img == null) {
			return;
		}

		if(backing) {
			int color = g.getColor();
			g.setColor(0);
			// The backing box is 7 pixels per character, including characters that have no glyph.
			g.fillRect(x, y, 7 * s.length(), 7);
			g.setColor(color);
		}

		for(int i = 0; i < s.length(); ++i) {
			int glyph = NUMBER_GLYPHS.indexOf(s.charAt(i));
			// Unknown characters and rows or glyphs outside the image leave a 7-pixel gap.
			if(glyph != -1 && glyph * 7 + 7 <= img.getWidth() && row >= 0 && row * 7 + 7 <= img.getHeight()) {
				g.drawRegion(img, glyph * 7, row * 7, 7, 7, 0, x + i * 7, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	static void drawText(Graphics g, int x, int y, String s, int row, boolean backing) {
		drawNumber(g, x, y, s, row, backing);
	}

	static void drawLabel(Graphics g, int x, int y, String s, int row, boolean backing) {
		drawNumber(g, x, y, s, row, backing);
	}

	/**
	 * The number of characters of value; callers multiply by the glyph width 7.
	 */
	static int textWidth(int value) {
		// For example -45 gives 3, counting the minus sign.
		return String.valueOf(value).length();
	}

	/**
	 * Draws the digits of s centred on x from an image of 10 digit columns and 3 rows.
	 */
	static void drawImageNumber(Graphics g, Image font, int x, int y, String digits, int row) {
		if(font == null) {
			return;
		}

		// A 100-wide image gives 10-pixel digits. row must be 0 to 2, or drawRegion leaves the
		// image.
		int w = font.getWidth() / 10;
		int h = font.getHeight() / 3;
		// Centring counts every character, so a non-digit leaves a gap of one digit width. Three
		// 10-pixel digits start 15 pixels left of x.
		x -= digits.length() * w / 2;
		for(int i = 0; i < digits.length(); ++i) {
			int d = digits.charAt(i) - '0';
			if(d >= 0 && d <= 9) {
				g.drawRegion(font, d * w, row * h, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * One row per item in the box, white text, the selected row (-1 for none) on a highlight bar;
	 * rows scroll so the selected one stays visible. The colour of g is kept.
	 */
	static void drawMenuList(GameCanvas c, String[] items, Graphics g, int selected, int x, int y, int w, int h) {
		int color = g.getColor();
		int rowHeight = GameCanvas.lineHeight + 4;
		// 5 pixels of padding top and bottom. h 100 with lineHeight 14 gives rows of 18 and 5
		// visible rows.
		int visible = Math.max(1, (h - 10) / rowHeight);
		// Once past the first page the selected row sits at the bottom: with 5 visible, selected 7
		// shows rows 3 to 7.
		int first = selected >= visible ? selected - visible + 1 : 0;
		for(int i = first; i < items.length && i < first + visible; ++i) {
			int rowY = y + 5 + (i - first) * rowHeight;
			if(i == selected) {
				g.setColor(SELECT_COLOR);
				g.fillRect(x + 4, rowY, w - 8, rowHeight);
			}

			g.setColor(0xFFFFFF);
			g.drawString(items[i], x + 8, rowY + 2, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(color);
	}

	static void drawTextList(GameCanvas c, String[] items, Graphics g, int selected, int x, int y, int w, int h) {
		drawMenuList(c, items, g, selected, x, y, w, h);
	}

	/**
	 * Draws lines inside the box in the colour of g. Not selectable: cursor is the first visible
	 * line, returned clamped to the scroll range. Selectable: cursor is the highlighted line,
	 * scrolled into view and returned unchanged.
	 */
	static int drawScrollText(GameCanvas c, Graphics g, String[] lines, int cursor, int x, int y, int w, int h, boolean selectable) {
		int color = g.getColor();
		int rowHeight = GameCanvas.lineHeight + 4;
		int visible = Math.max(1, (h - 10) / rowHeight);
		int first;
		if(selectable) {
			first = cursor >= visible ? cursor - visible + 1 : 0;
		} else {
			// With 12 lines and 5 visible the cursor is kept within 0..7; fewer lines than rows
			// give 0. Callers keep the returned value.
			cursor = Math.max(0, Math.min(cursor, lines.length - visible));
			first = cursor;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for(int i = first; i < lines.length && i < first + visible; ++i) {
			int rowY = y + 5 + (i - first) * rowHeight;
			if(selectable && i == cursor) {
				g.setColor(SELECT_COLOR);
				g.fillRect(x + 4, rowY, w - 8, rowHeight);
				g.setColor(color);
			}

			g.drawString(lines[i], x + 8, rowY + 2, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(cx, cy, cw, ch);
		return cursor;
	}

	static int drawTextPage(GameCanvas c, Graphics g, String[] lines, int cursor, int x, int y, int w, int h, boolean selectable) {
		return drawScrollText(c, g, lines, cursor, x, y, w, h, selectable);
	}

	/**
	 * A centred box with msg (rich text) over "是" (cursor 1) on the left and "否" (cursor 0) on
	 * the right. Returns the pointer position right of the selected answer.
	 */
	static int[] drawConfirm(GameScreen2 game, String msg, Graphics g, int cursor) {
		GameCanvas c = GameScreen2.canvas;
		Font font = GameCanvas.font;
		// The box leaves 20 pixels on each side of the canvas.
		int w = c.canvasWidth - 40;
		int h = GameCanvas.lineHeight * 2 + 20;
		int x = 20;
		int y = (c.canvasHeight - h) / 2;
		drawPanel(g, x, y, w, h, true, 3);
		g.setColor(0);
		drawRichText(c, g, msg, x + (w - font.stringWidth(msg)) / 2, y + 5, 0);
		int answerY = y + 10 + GameCanvas.lineHeight;
		int yesX = x + w / 4 - font.stringWidth("是") / 2;
		int noX = x + w * 3 / 4 - font.stringWidth("否") / 2;
		g.drawString("是", yesX, answerY, Graphics.TOP | Graphics.LEFT);
		g.drawString("否", noX, answerY, Graphics.TOP | Graphics.LEFT);
		// x is 2 pixels right of the selected word, y the middle of the answer line.
		return new int[]{(cursor == 1 ? yesX + font.stringWidth("是") : noX + font.stringWidth("否")) + 2, answerY + GameCanvas.lineHeight / 2 + 1};
	}

	static int[] drawText(GameScreen2 game, String msg, Graphics g, int cursor) {
		return drawConfirm(game, msg, g, cursor);
	}
}
