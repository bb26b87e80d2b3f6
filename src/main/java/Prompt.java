// The full-screen SMS purchase confirm screen: shows the item and its text, then hands yes (1) or no (0) to its listener.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Prompt extends Canvas {
    private static int mode;
    private MIDlet midlet;
    private IndexListener listener;
    private String rmsName;
    private int width;
    private int height;
    private byte itemId;
    private String name = "";
    private String description = "";
    private byte level;
    private int textColor;
    private int backColor;
    private char separator = '\n';
    private String number;
    private String extra;

    public Prompt(MIDlet midlet, IndexListener listener, String rmsName, int w, int h) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.listener = listener;
        this.rmsName = rmsName;
        this.width = w;
        this.height = h;
    }

    public static void setMode(int mode) {
        Prompt.mode = mode;
    }

    public void setup(byte itemId, String name, String description, byte level, int textColor, int backColor, char separator, String number, String extra) {
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.level = level;
        this.textColor = textColor;
        this.backColor = backColor;
        this.separator = separator;
        this.number = number;
        this.extra = extra;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
        g.setFont(Fonts.font);
        g.setColor(textColor);
        int y = drawLines(g, name, 4);
        drawLines(g, description, y + 4);
        g.drawString("Có", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Không", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Draws text centred from y down, breaking at the separator and at the last space that keeps a
    // line inside the width; returns the y below the last line.
    private int drawLines(Graphics g, String text, int y) {
        Font font = g.getFont();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : separator;
            if (ch == separator) {
                g.drawString(text.substring(start, i), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                start = i + 1;
                space = -1;
                continue;
            }
            if (space > start && font.substringWidth(text, start, i + 1 - start) > width - 8) {
                g.drawString(text.substring(start, space), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                start = space + 1;
                space = -1;
            }
            if (ch == ' ') {
                space = i;
            }
        }
        return y;
    }

    // Left soft key or FIRE confirms, right soft key cancels; either way the display goes back to
    // the listener first.
    protected void keyPressed(int key) {
        int index;
        if (key == -6) {
            index = 1;
        } else if (key == -7) {
            index = 0;
        } else if (getGameAction(key) == FIRE) {
            index = 1;
        } else {
            return;
        }
        Display.getDisplay(midlet).setCurrent((Displayable) listener);
        listener.selectIndex(index);
    }
}
