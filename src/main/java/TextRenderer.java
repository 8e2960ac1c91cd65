/*
 * Draws LCDUI text with a one-pixel black shadow in three system fonts: 0 small plain, 1 medium
 * plain and 2 medium bold. wrapLines fills the shared static lines and lineColors arrays, and
 * drawWrapped draws them through drawText, so wrapping must happen, in that call or an earlier
 * one, before drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  Framework para la encapsulacion de las caracteristicas de texto de LCDUI
 */
public final class TextRenderer {
	/** The object to store small, medium, and large font references in */
	private static Font[] fonts = {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };

	public static final int LINE_FEED = '/';

	// Objetos de texto colores
	/**
	 * Colores de texto disponibles.
	 */
	public static final int WHITE = 0xffffff, GREEN = 65280, RED = 0xff0000,
			BLUE = 0x3333ff, GRAY = 0xbbbbbb;

	private static int[] colors = { WHITE, GREEN, RED, BLUE, GRAY };

	private static int[] fontHeights = {
			fonts[0].getHeight(), fonts[1].getHeight(),
			fonts[2].getHeight() };

	private static int[] fontLineHeights = {
			fonts[0].getHeight(), fonts[1].getHeight(),
			fonts[2].getHeight() };

	private static int[] fontBaselines = {
			fonts[0].getBaselinePosition(),
			fonts[1].getBaselinePosition(),
			fonts[2].getBaselinePosition() };

	/**
	 * Same array objects as fontLineHeights and fontHeights, not copies.
	 */
	static int[] lineHeightsCopy = fontLineHeights;

	static int[] fontHeightsCopy = fontHeights;

	private static String[] lines = new String[48];

	private static int[] lineColors = new int[48];

	private static short totalChars;

	private static int lineCount;

	private static int stringWidth(int textSize, String text) {
		return fonts[textSize].stringWidth(text);
	}

	static void drawText(Graphics g, int textSize, String str, int x, int y,
			int flags, int length) {

		// Bits 8 and up pick the color: 0 white, 1 green, 2 red, 3 or 4 blue, 8 gray; flags 0x200,
		// for example, draws red.
		int theColor = flags >> 8;
		if (theColor == 4) {
			theColor = 3;
		} else if (theColor == 8) {
			theColor = 4;
		}

		// A negative length draws the whole string; otherwise it is capped at the string length.
		int lengthToUse = length >= 0 ? Math.min(length, str.length()) : str.length();

		g.setFont(fonts[textSize]);

		if ((flags & Graphics.HCENTER) != 0) {

			x -= fonts[textSize].stringWidth(str) / 2;
		} else if ((flags & Graphics.RIGHT) != 0) {

			x -= fonts[textSize].stringWidth(str);
		}

		if ((flags & Graphics.VCENTER) != 0) {
			y -= fontLineHeights[textSize] >> 1;
		}

		if ((flags & Graphics.BASELINE) != 0) {
			y -= fontBaselines[textSize];
		}

		// Sombra
		g.setColor(0x000000);
		g.drawString(str.substring(0, lengthToUse), x + 1, y + 1, 0);

		// Principal
		g.setColor(colors[theColor]);
		g.drawString(str.substring(0, lengthToUse), x, y, 0);

	}

	static void drawWrapped(Graphics g, int textSize, String[] texts,
			int[] textColors, int x, int y, int maxWidth, int lineHeight,
			int inflags, int flags, boolean apartType) {

		lineCount = 0;
		int countedChars = 0;

		if (apartType) {
			wrapLines(texts, textColors, maxWidth, textSize);
		}
		if (lines==null) {
			return;
		}
		// Dibuja las lineas ya cortadas, hasta un maximo de 999 caracteres
		for (int ccount = 0; (ccount < lines.length && lines[ccount] != null); ccount++) {
			// Each line counts one less than its length; once the running total passes 999, the
			// line is cut so the total drawn is 999 (a total of 1005 trims 6 characters) and
			// drawing stops.
			countedChars += lines[ccount].length() - 1;
			if (999 < countedChars) {
				drawText(g, textSize, lines[ccount].substring(0,
						lines[ccount].length() - 1 - (countedChars - 999)),
						x, y, inflags | TextRenderer.lineColors[ccount], -1);
				return;
			}
			// lineColors values are ORed into the flags, so they must already hold a color code
			// shifted left by 8.
			drawText(g, textSize, lines[ccount], x, y, inflags
					| TextRenderer.lineColors[ccount], -1);
			y += lineHeight;
		}

	}


	/**
	 * Returns the number of lines written; each input string starts a new line, colored by
	 * textColors at the same index.
	 */
	static byte wrapLines(String[] texts, int[] textColors, int maxWidth, int textSize) {
		int posl = 0;
		int posr = 0;
		String text = null;
		int j = 0;
		int ix = 0;
		byte i = 0;

		for (int k = 0; k < lines.length; k++) {
			lines[k] = null;
		}

		int where = 0;

		int chr = 0;

		totalChars = 0;

		try {
			ix = 0;
			while (ix < texts.length) {
				text = texts[ix];

				// posl is the line start, j the end of the last break character seen under
				// maxWidth, and where the pixel width since posl.
				while (posr < text.length()) {
					if (((text.charAt(posr) == ' ') || (text.charAt(posr) == LINE_FEED) || ((posr + 1) == text
							.length()))
							&& (where < maxWidth)) {
						j = posr + 1;
					}
					// A line ends at the first space or slash at or past maxWidth, or at the final
					// character; the width after the break carries into the next line.
					if ((((text.charAt(posr) == ' ') || (text.charAt(posr) == LINE_FEED)) && ((where >= maxWidth))) || ((posr + 1) == text.length())) {
						lines[i] = text.substring(posl, j);
						lineColors[i] = textColors[ix];
						totalChars = (short) (totalChars + (j - posl));
						where = 0;
						for (chr = j; chr < posr; chr++)
							where = where + stringWidth(textSize, text.substring(chr, chr + 1));
						i++;
						posl = j;
						j = posr + 1;
					}
					if (posr < text.length())
						where = where + stringWidth(textSize, text.substring(posr, posr + 1));
					posr++;
					// Emits the rest when the scan ends past posl, as when the final character
					// overran maxWidth.
					if ((posr >= text.length()) && (posl < posr)) {
						lines[i] = text.substring(posl, posr);
						lineColors[i] = textColors[ix];
						totalChars = (short) (totalChars + (posr - posl));
						i++;

					}
				}
				ix++;
				posr = 0;
				posl = 0;
				j = 0;
				where = 0;
			}
		} catch (Exception ex) {
			// Any exception, including a 49th line overflowing the 48-slot arrays, is printed and
			// the lines made so far are kept.
			System.out
					.println("La excepci\u00f3n en TextRenderer es " + ex.toString());
		}

		return i;

	}
}
