import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Text in the system font: wrapping keeps lines inside their box, and a colour escape draws no glyph but recolours. */
public class TextTest {
    @Test
    public void wrappedLinesFitTheirWidthAndKeepEveryWord() throws Exception {
        GameHarness.start();
        String text = "Tiêu Viêm đi vào Hậu sơn tìm Thảo dược để luyện chế Hồi Huyết tán";
        String[] lines = FontRenderer.wrap(text, 80);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Fonts.font.stringWidth(lines[i]) <= 80);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void aColourEscapeSetsTheColourAndDrawsNothingItself() throws Exception {
        GameHarness.start();
        Image plain = Image.createImage(120, 40);
        Graphics g = plain.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 40);
        FontRenderer.drawWrapped(g, "\\2".toCharArray(), 0, 0, 120, 40, 0, 0xFFFFFF);
        assertEquals("the escape alone draws nothing", 120 * 40, GameHarness.count(plain, 0));

        Image coloured = Image.createImage(120, 40);
        g = coloured.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 40);
        FontRenderer.drawWrapped(g, "\\2HP".toCharArray(), 0, 0, 120, 40, 0, 0xFFFFFF);
        assertTrue(GameHarness.count(coloured, UiDrawer.getColor(2)) > 0);
        assertEquals(0, GameHarness.count(coloured, 0xFFFFFF));
    }
}
