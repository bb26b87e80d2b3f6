/*
 * Each test starts the emulator and judges drawing by counting pixels of one colour in an Image.
 * The wrap test rejoins the lines with single spaces, so a dropped or split word fails. The escape
 * tests draw a backslash and 2 before text and expect UiDrawer's colour 2 instead of the white
 * passed in, both in FontRenderer and in TextDialog's two modes. The clip test stores a 5x5 clip
 * in UiDrawer before a turned draw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Text in the system font: wrapping keeps lines inside their box, and a colour escape draws no glyph but recolours, in a dialogue too; a turned image keeps inside the stored clip. */
public class TextTest {
    @Test
    public void wrappedLinesFitTheirWidthAndKeepEveryWord() throws Exception {
        GameHarness.start();
        String text = "Tiêu Viêm đi vào Hậu sơn tìm Thảo dược để luyện chế Hồi Huyết tán";
        String[] lines = FontRenderer.wrap(text, 80);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line's width in Fonts.font must stay within the 80 passed to wrap.
            assertTrue(lines[i], Fonts.font.stringWidth(lines[i]) <= 80);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void aColourEscapeSetsTheColourAndDrawsNothingItself() throws Exception {
        GameHarness.start();
        Image plain = filled(120, 40, 0);
        // The literal holds a backslash followed by 2; with nothing after it, all 4,800 pixels
        // must stay black.
        FontRenderer.drawWrapped(plain.getGraphics(), "\\2".toCharArray(), 0, 0, 120, 40, 0, 0xFFFFFF);
        assertEquals("the escape alone draws nothing", 120 * 40, GameHarness.count(plain, 0));

        Image coloured = filled(120, 40, 0);
        FontRenderer.drawWrapped(coloured.getGraphics(), "\\2HP".toCharArray(), 0, 0, 120, 40, 0, 0xFFFFFF);
        assertTrue(GameHarness.count(coloured, UiDrawer.getColor(2)) > 0);
        assertEquals(0, GameHarness.count(coloured, 0xFFFFFF));
    }

    @Test
    public void aDialogueDrawsTheLetterAfterAColourEscapeInItsColour() throws Exception {
        GameHarness.start();
        GameScreen.getInstance();
        TextDialog dialog = TextDialog.getInstance();
        for (int mode = 1; mode <= 2; mode++) {
            dialog.startText(mode, "\\2W".toCharArray());
            Image frame = Image.createImage(320, 240);
            dialog.paint(frame.getGraphics());
            dialog.paint(frame.getGraphics());
            assertTrue("mode " + mode, GameHarness.count(frame, UiDrawer.getColor(2)) > 0);
        }
        // Clearing this shared static keeps later tests in the same JVM from seeing a dialogue
        // that is waiting.
        AlchemyScene.awaitingInput = false;
    }

    @Test
    public void aTurnedImageKeepsInsideTheStoredClip() throws Exception {
        GameHarness.start();
        Image part = filled(20, 20, 0xFF0000);
        Image frame = Image.createImage(40, 40);
        UiDrawer.setClipEnabled(true);
        UiDrawer.setClipRect(0, 0, 5, 5);
        UiDrawer.drawTransformedImage(frame.getGraphics(), part, 0, 0, 20, 20, 4, 0, 0);
        UiDrawer.setClipEnabled(false);
        int drawn = GameHarness.count(frame, 0xFF0000);
        // Between 1 and 25 red pixels means the draw happened and stayed inside the 5x5 clip.
        assertTrue("drawn " + drawn, drawn > 0 && drawn <= 5 * 5);
    }

    private static Image filled(int width, int height, int rgb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
