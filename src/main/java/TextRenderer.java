import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws the text of a page: in the MIDP font BookReader asks for,
 * or in small or narrow font mode in the small font with its own widths.
 */
public class TextRenderer {
    /** scrollbar shown: justified lines leave room for it */
    public boolean scrollbar;
    /** justify full lines */
    public boolean justify;
    public boolean smallFont;
    public boolean narrowFont;
    public boolean lineSpace;
    public boolean bold;
    /** font BookReader asked for */
    public Font font;
    /** font the text is drawn in */
    public Font textFont;
    public Graphics graphics;
    public int screenWidth;
    public int backColor;
    /** text colours of small and narrow font mode, the first is the scheme's */
    public static final int[] colors = {-1, 0x000080, 0x800000, 0x006000};
    public int colorIndex;
    public static final String vowels = "AEIOUYaeiouy"
            + "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
            + "\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc\u00dd"
            + "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
            + "\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff"
            + "\u0401\u0404\u0406\u0407\u0410\u0415\u0418\u041e\u0423\u042b\u042d\u042e\u042f"
            + "\u0430\u0435\u0438\u043e\u0443\u044b\u044d\u044e\u044f\u0451\u0454\u0456\u0457";

    /**
     * Takes effect on the drawn font only at the next getFont; getHeight and drawChars read these
     * flags at once.
     */
    public final void set(boolean small, boolean narrow, boolean spaced, boolean boldFont) {
        smallFont = small;
        narrowFont = narrow;
        lineSpace = spaced;
        bold = boldFont;
    }

    /**
     * @return the font the text is drawn in: the one asked for, or the small
     * font in small or narrow font mode
     */
    public final Font getFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
        textFont = font;
        if (smallFont || narrowFont) {
            // In small or narrow mode the style and size asked for are dropped: only the bold flag
            // picks the style, and the size is always small.
            textFont = Font.getFont(face, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return textFont;
    }

    /** width of the char in the font asked for */
    public final int charWidth(char c) {
        // Measures in the font asked for even in small or narrow mode; widths of what is drawn
        // there come from advance and setWidth.
        return font.charWidth(c);
    }

    public final int getHeight() {
        if (smallFont || narrowFont) {
            // The extra pixel row between lines applies only in small or narrow mode.
            return textFont.getHeight() + (lineSpace ? 1 : 0);
        }
        return font.getHeight();
    }

    /** how far the pen moves after the char as drawn */
    private final int advance(char c) {
        int w = textFont.charWidth(c);
        // Narrow mode takes one pixel off each char, but never below 2: widths 5, 2 and 0 become
        // 4, 2 and 0.
        if (narrowFont && w > 2) {
            w--;
        }
        return w;
    }

    /**
     * widths of the mapped chars in small or narrow font mode; the least
     * width at 256, separators flagged with the high bit
     */
    public final void setWidth(char[] charMap, byte[] widthTable, char[] separators) {
        // Zero-width chars do not count towards the least width.
        int minWidth = 1000;
        // charMap needs 256 entries and widthTable 257, the last for the least width.
        for (int i = 0; i < 256; i++) {
            int w = advance(charMap[i]);
            if (w < minWidth && w > 0) {
                minWidth = w;
            }
            // Widths must stay below 128 so the high bit is free for the separator flag.
            widthTable[i] = (byte) w;
        }
        widthTable[256] = (byte) minWidth;
        for (int i = separators.length - 1; i >= 0; i--) {
            // Separator codes index the table directly, so each must be below its length.
            widthTable[separators[i]] |= 0x80;
        }
    }

    /**
     * hyphenation classes of the mapped chars: 1 vowel, 2 other letter, 0 else
     */
    public final void setHyphenClasses(char[] charMap, byte[] hyphenClass) {
        for (int i = 0; i < 256; i++) {
            char c = charMap[i];
            byte v = 0;
            // Vowels are tested first, so a char in both groups is class 1.
            if (vowels.indexOf(c) >= 0) {
                v = 1;
            } else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c >= '\u00c0' && c <= '\u00ff' && c != '\u00d7' && c != '\u00f7'
                    || c >= '\u0400' && c <= '\u045f') {
                v = 2;
            }
            hyphenClass[i] = v;
        }
    }

    /** called by paint before drawing, with the background colour set */
    public final void setFont(Graphics g, int width, int height) {
        graphics = g;
        screenWidth = width;
        // The colour set on g must be the background, since readableColor compares against it.
        backColor = g.getColor();
        g.setFont(textFont);
    }

    /**
     * draw lines ended by '\n', each getHeight() below the last
     */
    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        Graphics g = graphics;
        boolean ownWidths = smallFont || narrowFont;
        // Index 0 keeps the colour already set on g, so colors[0] is never drawn here.
        if (ownWidths && colorIndex > 0) {
            g.setColor(readableColor(colors[colorIndex]));
        }
        int end = offset + length;
        // 4 pixels on the right are left for the scrollbar.
        int right = screenWidth - (scrollbar ? 4 : 0);
        // Each pass draws one line; an empty line still moves y down, and a '\n' ending the slice
        // starts no further line.
        for (int start = offset; start < end; y += getHeight()) {
            int stop = start;
            while (stop < end && chars[stop] != '\n') {
                stop++;
            }
            // width of the line and its gaps between words
            int width = 0;
            int gaps = 0;
            boolean word = false;
            for (int i = start; i < stop; i++) {
                char c = chars[i];
                width += advance(c);
                // Only a space right after a non-space opens a gap: "a  b" has one gap, and
                // leading spaces have none.
                if (c == ' ' && word) {
                    gaps++;
                }
                word = c != ' ';
            }
            int extra = 0;
            // a full line is followed by one of the same paragraph
            if (justify && gaps > 0 && stop + 1 < chars.length
                    && chars[stop + 1] != ' ' && chars[stop + 1] != '\n') {
                // With a RIGHT anchor x is the right edge; otherwise the room runs from x to
                // right. With right 172, x 2 and width 150, extra is 20.
                extra = ((anchor & Graphics.RIGHT) != 0 ? x : right - x) - width;
                if (extra < 0) {
                    extra = 0;
                }
            }
            // The platform lays out the whole line only when neither own widths nor justifying are
            // needed.
            if (!ownWidths && extra == 0) {
                g.drawChars(chars, start, stop - start, x, y, anchor);
            } else {
                int px = x;
                if ((anchor & Graphics.RIGHT) != 0) {
                    // Right-anchored lines start at x less the justified width.
                    px -= width + extra;
                }
                word = false;
                for (int i = start; i < stop; i++) {
                    char c = chars[i];
                    // Always TOP|LEFT, as px already holds the left edge.
                    g.drawChar(c, px, y, Graphics.TOP | Graphics.LEFT);
                    px += advance(c);
                    if (c == ' ' && word) {
                        // spread the extra pixels over the gaps
                        int share = extra / gaps;
                        extra -= share;
                        gaps--;
                        px += share;
                    }
                    word = c != ' ';
                }
            }
            start = stop + 1;
        }
    }

    /** next text colour of small and narrow font mode */
    public final void switchColor() {
        // Wraps back to 0 after the last colour.
        colorIndex = (colorIndex + 1) % colors.length;
    }

    /** the colour, or its inverse on a dark background */
    private final int readableColor(int color) {
        int b = backColor;
        // Weights 3, 6 and 1 make white 2550; below 1280, about half of that, the background
        // counts as dark.
        int luma = (b >> 16 & 0xff) * 3 + (b >> 8 & 0xff) * 6 + (b & 0xff);
        // XOR flips each channel: 0x000080 becomes 0xffff7f.
        return luma < 1280 ? color ^ 0xffffff : color;
    }
}
