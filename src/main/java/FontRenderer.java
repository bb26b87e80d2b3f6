/*
 * Each wrapping entry point turns its input (short codes, pieces or a String) into a char[] for
 * the char[] drawWrapped, which asks lineEnd where each line stops, measure how wide it is for
 * centring, and nextLine where the following line begins; wrap uses the same split to return
 * Strings. A backslash is always zero width; the character after it is read as a colour code only
 * on these wrapping paths.
 */
import javax.microedition.lcdui.Graphics;

// Draws and measures text glyph by glyph in the system font, with word wrapping.
public final class FontRenderer {

    /**
     * A backslash returns 0 so colour escapes take no room; every other width needs
     * Fonts.loadFonts to have run.
     */
    public static int glyphWidth(final char ch) {
        if (ch == '\\') {
            return 0;
        }
        return Fonts.font.charWidth(ch);
    }

    public static int drawGlyph(final Graphics g, final char ch, final int x, final int y) {
        if (ch != '\\') {
            g.setFont(Fonts.font);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return glyphWidth(ch);
    }

    /**
     * Unlike measure, this does not skip the character after a backslash, so a colour code digit
     * counts at its font width.
     */
    public static int width(final short[] text) {
        int w = 0;
        for (int i = 0; i < text.length; ++i) {
            w += glyphWidth((char)text[i]);
        }
        return w;
    }

    public static int drawText(final Graphics g, final short[] text, int x, final int y) {
        for (int i = 0; i < text.length; ++i) {
            x += drawGlyph(g, (char)text[i], x, y);
        }
        return x;
    }

    public static void drawWrapped(final Graphics g, final short[] text, final int x, final int y, final int w, final int h, final int anchor, final int color) {
        drawWrapped(g, text, x, y, w, h, anchor, color, text.length);
    }

    /**
     * Only the first min(maxChars, length) codes are copied and wrapped: a 10-code text with
     * maxChars 4 draws 4 characters.
     */
    public static void drawWrapped(final Graphics g, final short[] text, final int x, final int y, final int w, final int h, final int anchor, final int color, final int maxChars) {
        final char[] chars = new char[Math.min(maxChars, text.length)];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char)text[i];
        }
        drawWrapped(g, chars, x, y, w, h, anchor, color);
    }

    /**
     * Joining before wrapping lets a line break inside a piece or run across two pieces.
     */
    public static void drawWrapped(final Graphics g, final short[][] pieces, final int x, final int y, final int w, final int h, final int anchor, final int color) {
        // The pieces run on as one text; ';' ends a line.
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < pieces.length; ++i) {
            for (int j = 0; j < pieces[i].length; ++j) {
                text.append(pieces[i][j] == ';' ? '\n' : (char)pieces[i][j]);
            }
        }
        drawWrapped(g, text.toString().toCharArray(), x, y, w, h, anchor, color);
    }

    public static void drawWrapped(final Graphics g, final String text, final int x, final int y, final int w, final int h, final int anchor, final int color, final boolean unused) {
        drawWrapped(g, text.toCharArray(), x, y, w, h, anchor, color);
    }

    public static void drawWrapped(final Graphics g, final char[] text, final int x, final int y, final int w, final int h, final int anchor, final int color) {
        // Lines step down by Fonts.lineHeight while they fit in the box; anchor 17 centres
        // each line in [x, x + w], any other anchor draws it from x. A backslash and the code that
        // follows it draw nothing and set the colour.
        g.setColor(color);
        int start = 0;
        // Stops when the text runs out or the next line would pass y + h: with lineHeight 12 and h
        // 30, lines go at y and y + 12 only.
        for (int lineY = y; start < text.length && lineY + Fonts.lineHeight <= y + h; lineY += Fonts.lineHeight) {
            final int end = lineEnd(text, start, w);
            int lineX = x;
            if (anchor == 17) {
                // (w - width) >> 1 is half the spare room: w 100 and a 40-wide line start at x +
                // 30.
                lineX += w - measure(text, start, end) >> 1;
            }
            for (int i = start; i < end; ++i) {
                if (text[i] == '\\' && i + 1 < end) {
                    g.setColor(Fonts.colorForCode(text[++i], color));
                    continue;
                }
                lineX += drawGlyph(g, text[i], lineX, lineY);
            }
            start = nextLine(text, end);
        }
    }

    /**
     * -12 with suffix '%' gives the codes '-', '1', '2', '%'.
     */
    public static short[] toChars(final int value, final char suffix) {
        final String digits = String.valueOf(value);
        final short[] text = new short[digits.length() + 1];
        for (int i = 0; i < digits.length(); ++i) {
            text[i] = (short)digits.charAt(i);
        }
        text[digits.length()] = (short)suffix;
        return text;
    }

    /**
     * The first pass only counts lines to size the array; the second copies each [start, end)
     * slice. Empty text gives an empty array.
     */
    public static String[] wrap(final String text, final int width) {
        final char[] chars = text.toCharArray();
        int count = 0;
        for (int start = 0; start < chars.length; start = nextLine(chars, lineEnd(chars, start, width))) {
            ++count;
        }
        final String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            final int end = lineEnd(chars, start, width);
            lines[i] = new String(chars, start, end - start);
            start = nextLine(chars, end);
        }
        return lines;
    }

    private static int measure(final char[] text, final int start, final int end) {
        int w = 0;
        for (int i = start; i < end; ++i) {
            if (text[i] == '\\') {
                ++i;
            }
            else {
                w += glyphWidth(text[i]);
            }
        }
        return w;
    }

    private static int lineEnd(final char[] text, final int start, final int w) {
        // The end of the line that starts at start: before the last space that still fits, else
        // before the first glyph that does not fit (a line holds at least one glyph), or at '\n'.
        int lineWidth = 0;
        int space = -1;
        int i = start;
        while (i < text.length && text[i] != '\n') {
            if (text[i] == '\\' && i + 1 < text.length) {
                i += 2;
                continue;
            }
            lineWidth += glyphWidth(text[i]);
            // With 6-wide glyphs and w 20 on "ab cd": a, b and the space reach 18, c makes 24, so
            // the line ends at the space, index 2.
            if (lineWidth > w && i > start) {
                return space > start ? space : i;
            }
            if (text[i] == ' ') {
                space = i;
            }
            ++i;
        }
        return i;
    }

    /**
     * Drops one space or newline at the break so the next line does not begin with it.
     */
    private static int nextLine(final char[] text, final int end) {
        if (end < text.length && (text[end] == ' ' || text[end] == '\n')) {
            return end + 1;
        }
        return end;
    }
}
