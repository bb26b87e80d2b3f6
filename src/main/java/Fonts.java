import javax.microedition.lcdui.Font;

// Metrics of the system font that all text is drawn in.
public final class Fonts {
    public static Font font;
    public static int height;
    public static int baselineOffset;
    public static int lineHeight;
    public static int charWidth;

    public static void loadFonts() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        height = font.getHeight();
        baselineOffset = font.getBaselinePosition();
        lineHeight = font.getHeight();
        charWidth = font.charWidth('W');
    }

    public static int colorForCode(final char code, final int dflt) {
        // A colour escape is a backslash and a digit naming a row of UiDrawer's colour table.
        if (code >= '0' && code <= '9') {
            return UiDrawer.getColor(code - '0');
        }
        return dflt;
    }
}
