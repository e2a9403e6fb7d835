/*
 * Static helpers the screens draw with: outlined text, clipped image regions and sheet tiles,
 * word-wrapped text, eight-frame reveal effects and a string replace. drawImageRegion and blit
 * both work by changing the clip. drawImageRegion restores the caller's clip, while blit resets it
 * to the whole screen. blit keeps its progress in the static blitStep, so it has to be called once
 * a frame until it returns false, and only one effect can run at a time.
 */
package app.nurture;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and text helpers shared by the screens.
 */
public final class DrawUtil {
	/**
	 * Frames drawn so far by the running blit effect.
	 */
	static int blitStep = 0;

	/**
	 * Draws the text in outlineColor one pixel around each side, then in fillColor on top.
	 */
	static void drawOutlinedString(Graphics g, int outlineColor, int fillColor, String text, int x, int y, int anchor) {
		// The four offset copies come first so that the fill drawn last covers the centre; the
		// colour is left at fillColor.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Copies the w by h region at (srcX, srcY) of the image to (x, y). The caller's clip is
	 * narrowed for the copy and then restored.
	 */
	static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int x, int y, int w, int h) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// The whole image is placed so that pixel (srcX, srcY) lands on (x, y): for srcX 16 and
		// srcY 8 at (100, 50) it is drawn at (84, 42), and only the w by h window shows.
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws frame n of a sheet of w by h frames, counted left to right, then top to bottom. A
	 * frame past the end of the sheet draws nothing.
	 */
	static void drawTile(Graphics g, Image sheet, int x, int y, int w, int h, int n, int anchor) {
		// Example: a 64 pixel wide sheet of 16 pixel frames has 4 columns, so frame 5 comes from
		// (16, h).
		int columns = sheet.getWidth() / w;
		drawImageRegion(g, sheet, n % columns * w, n / columns * h, x, y, w, h);
	}

	/**
	 * Returns the text with every occurrence of from replaced by to.
	 */
	static String replace(String text, String from, String to) {
		// Matches are found left to right and the search resumes after each one, so matches never
		// overlap and inserted text is never searched: "aaa" with "aa" replaced by "b" gives "ba".
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;
		while ((found = text.indexOf(from, start)) != -1) {
			result.append(text.substring(start, found)).append(to);
			start = found + from.length();
		}
		return result.append(text.substring(start)).toString();
	}

	/**
	 * Draws one frame of transition effect 0..5 revealing the image at (x, y), w by h: wipes from
	 * the left, the right, the top and the bottom, blinds, and a box opening from the centre. Each
	 * runs eight frames. Returns whether the effect is still running.
	 */
	static boolean blit(Graphics g, Image image, int x, int y, int w, int h, int effect) {
		blitStep++;
		// Steps run from 1 to 8, and each shows step/8 of the size: with w 80 at step 3, 80 * 3 /
		// 8 = 30 pixels.
		int width = w * blitStep / 8;
		int height = h * blitStep / 8;
		switch (effect) {
			case 0:
				g.setClip(x, y, width, h);
				break;
			case 1:
				g.setClip(x + w - width, y, width, h);
				break;
			case 2:
				g.setClip(x, y, w, height);
				break;
			case 3:
				g.setClip(x, y + h - height, w, height);
				break;
			case 4:
				// Blinds: each 8 pixel band shows its first blitStep rows and is drawn here band
				// by band. The empty clip after the loop makes the shared drawImage below draw
				// nothing.
				for (int row = 0; row < h; row += 8) {
					g.setClip(x, y + row, w, blitStep);
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(x, y, 0, 0);
				break;
			default:
				g.setClip(x + (w - width) / 2, y + (h - height) / 2, width, height);
				break;
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the whole screen, not to the caller's clip.
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (blitStep < 8) {
			return true;
		}
		blitStep = 0;
		return false;
	}

	/**
	 * Sets the colour, wraps the text with wrapLines to width w at spaces, commas, question and
	 * exclamation marks, and draws line i at y plus i font heights, all with the same anchor.
	 */
	static void drawWrappedText(Graphics g, String text, int x, int y, int w, int anchor, int color) {
		g.setColor(color);

		String seperators = " ,?!";
		Vector v = wrapLines(text, g.getFont(), w, seperators);
		for (int i = 0; i < v.size(); i++) g.drawString((String)v.elementAt(i), x, y + (g.getFont().getHeight() * i), anchor);
	}

	/**
	 * Splits the text into lines that fit the width, breaking at newlines
	 * or, where possible, after one of the separator characters.
	 */
	static Vector wrapLines(String text, Font font, int width, String seperators) {
		Vector v = new Vector();
		// w carries the previous line's length, so the search for the next break starts from a
		// width that usually fits.
		int h, w = 1;
		boolean seperatorFound;
		try {
			// Each pass takes one line off the front of text. Example, with every character 6
			// pixels wide and width 30: "ab cdefg" first fits at h 5 ("ab cd"). The scan back then
			// breaks after the space, giving "ab ". The rest, "cdefg", starts at h 3 and grows to
			// its end, giving the second line.
			while (!text.equals("")) {
				seperatorFound = false;
				// A newline past index 0 ends the line if the text before it fits; otherwise h
				// becomes -1 and the width search runs, as it does when there is no newline. A
				// newline at index 0 gives h 0, an empty line.
				if ((h = text.indexOf("\n")) > 0) if (font.stringWidth(text.substring(0, h - 1)) >= width) {
					h = -1;
				}
				if (h == -1) {
					int delta;
					// When the rest is shorter than the previous line, it is taken whole without
					// measuring.
					if (w > text.length()) {
						h = text.length();
					} else {
						h = w;
						if (font.stringWidth(text.substring(0, h)) > width) delta = -1;
						else delta = 1;
						if (h < text.length()) {
							// Steps h until text[0,h) fits and one more character would not. It
							// stops at the end of the text.
							while (font.stringWidth(text.substring(0, h)) > width || font.stringWidth(text.substring(0, h + 1)) <= width) {
								if ((h = (h + delta)) == text.length()) {
									break;
								}
							}
						}
					}

					if (!seperators.equals("")) {
						if (h < text.length()) {
							// Scans back for a separator to break after. If none is found, the
							// width-fit break is kept.
							delta = h;
							do {
								if (seperators.indexOf(text.substring(h - 1, h)) != -1) {
									seperatorFound = true;
									break;
								}
							} while (--h != 0);
							if (!seperatorFound) h = delta;
						}
					}
				}
				w = h;
				v.addElement(text.substring(0, h));

				if (h == text.length()) text = "";
				else {
					text = text.substring(h);
					// The newline is consumed so the next line does not start with it.
					if (text.substring(0, 1).equals("\n")) {
						text = text.substring(1);
					}
				}
			}
		} catch (Exception ex) {
		}
		// An exception inside the loop ends the wrapping, and the lines collected before it are
		// still returned.
		return v;
	}
}
