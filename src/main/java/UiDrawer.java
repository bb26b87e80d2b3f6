/*
 * Draws the game's HUD pieces onto a MIDP Graphics: soft-key labels, arrows, framed panels, digit
 * strings cut from sprite sheets, outlined and glyph-rendered text, and progress bars. Plain blits
 * use the Graphics API, while flipped or rotated blits go through Nokia's DirectGraphics, with
 * toTransform mapping the game's transform codes 0 to 7 to DirectGraphics flags. All state is
 * static: a clip rectangle stored by setClipRect and switched by setClipEnabled, which the two
 * source-rectangle blits apply, plus scratch fields reused between calls. Most methods narrow the
 * clip and then reset it to the 320x240 screen or to a 30000x30000 rectangle, so a caller's own
 * clip does not survive a call.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDrawer
{
    /**
     * Scratch anchor that the two source-rectangle blits rebuild from TOP|LEFT (20) on every call;
     * it is shared, so these blits are not reentrant.
     */
    private static int anchor;
    /**
     * Read only by drawTransformedImage and drawClippedTransformedImage; storing a rectangle with
     * setClipRect does not switch it on.
     */
    private static boolean clipEnabled;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * One row per sheet index pos, matching GameLoader.buttonImages: {cell width in the sheet,
     * cell height, horizontal advance per digit}.
     */
    private static final byte[][] spriteSizes;
    /**
     * Working copy of the value that drawNumber divides down to count its digits without consuming
     * the value it later draws.
     */
    private static int number;
    private static int scratch;
    private static byte[] emptyBytes = new byte[0];
    private static int reserved1;
    private static int reserved2;
    private static int reserved3;
    /**
     * Ten rows of eleven colours; the shown code reads only column 0 of a row.
     */
    private static final int[][] colorTable;
    
    public static void drawSoftKeys(final Graphics g) {
        // Soft-key labels sit at the bottom-left (anchor 20) and bottom-right (anchor 24) corners,
        // raised by Fonts.baselineOffset above y = 202.
        drawColoredText(g, "C\u00f3", 0, 202 - Fonts.baselineOffset, Graphics.TOP | Graphics.LEFT, 65280);
        drawColoredText(g, "Kh\u00f4ng", 176, 202 - Fonts.baselineOffset, Graphics.TOP | Graphics.RIGHT, 65280);
    }
    
    /**
     * Fills a triangle 2*size tall with its vertical edge on x from y to y+2*size; dir 0 puts the
     * apex at x-size (pointing left), dir 1 at x+size (pointing right), and any other dir draws
     * nothing.
     */
    public static void drawArrow(final Graphics g, final int x, final int y, final int size, final int dir) {
        switch (dir) {
            case 0: {
                g.fillTriangle(x, y, x - size, y + size, x, y + size * 2);
                break;
            }
            case 1: {
                g.fillTriangle(x, y, x + size, y + size, x, y + size * 2);
                break;
            }
        }
    }
    
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        // Corner parts 29, 41, 42 and 43 go at the four corners; the straight lines below stop 8
        // px short horizontally and 6 px vertically to leave room for them.
        GameScreen.uiSprites.drawParts(g, 29, x, y);
        GameScreen.uiSprites.drawParts(g, 41, x + w, y);
        GameScreen.uiSprites.drawParts(g, 42, x, y + h);
        GameScreen.uiSprites.drawParts(g, 43, x + w, y + h);
        g.setColor(3083577);
        g.drawRect(x, y, w - 1, h - 1);
        // Pass k=0 draws the top line at y+2 and the left line at x+2; pass k=1 draws the bottom
        // at y+h-3 and the right at x+w-3, e.g. h=40 gives rows y+2 and y+37.
        int k = 0;
        while (k < 2) {
            g.drawLine(x + 8, y + 2 + k * (h - 5), x + w - 8, y + 2 + k * (h - 5));
            g.drawLine(x + 2 + k * (w - 5), y + 6, x + 2 + k * (w - 5), y + h - 6);
            ++k;
        }
        g.setColor(13511234);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
    
    /**
     * Both styles fill the full w x h area and then outline an inset rectangle covering x+1 to
     * x+w-2, so one pixel of fill shows outside the border on every side.
     */
    public static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final boolean rounded) {
        if (rounded) {
            g.setColor(2237484);
            g.fillRoundRect(x, y, w, h, 2, 2);
            g.setColor(6519725);
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 2, 2);
        }
        else {
            g.setColor(2237484);
            g.fillRect(x, y, w, h);
            g.setColor(6519725);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }
    
    /**
     * Draws the whole image at x, y with the given anchor, transformed by the game's transform
     * code.
     */
    public static void drawImageCentered(final Graphics g, final Image img, final int transform, final int x, final int y, final int anchor) {
        // The stored clip from setClipRect is not applied here; drawing is limited only to the
        // 320x240 screen.
        g.setClip(0, 0, 320, 240);
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        }
        else {
            DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, toTransform(transform));
        }
        g.setClip(0, 0, 30000, 30000);
    }
    
    /**
     * Maps codes to DirectGraphics flags: 1 horizontal flip, 2 vertical flip, 3 both flips, 4
     * rotate 270, 5 horizontal flip plus rotate 90, 6 horizontal flip plus rotate 270, 7 rotate
     * 90; 0 and any unknown code give no transform.
     */
    private static final int toTransform(final int codedTrans) {
        switch (codedTrans) {
            case 1: {
                return 8192;
            }
            case 2: {
                return 16384;
            }
            case 3: {
                return 24576;
            }
            case 4: {
                return 270;
            }
            case 5: {
                return 8282;
            }
            case 6: {
                return 8462;
            }
            case 7: {
                return 90;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Copies the w x h region at (srcX, srcY) of img to (x, y) by offsetting the whole image and
     * clipping to the destination; a zero or negative size draws nothing and leaves the clip
     * unchanged.
     */
    public static void drawTransformedImage(final Graphics g, final Image img, int srcX, int srcY, final int w, final int h, final int transform, final int x, final int y) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The stored clip replaces the current clip and is not intersected with the screen. The
        // variant below starts from the full 320x240 canvas and intersects instead.
        if (clipEnabled) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        UiDrawer.anchor = 20;
        if (transform == 0) {
            g.clipRect(x, y, w, h);
            g.drawImage(img, x - srcX, y - srcY, UiDrawer.anchor);
        }
        else if (transform < 4) {
            // For a horizontal flip the anchor becomes the right edge at x+srcX+w, so source
            // column srcX lands at x+w-1; e.g. srcX=10, w=20, x=100 puts the anchor at 130 and
            // source columns 10..29 at 119..100.
            if ((transform & 0x1) != 0x0) {
                srcX = -srcX - w;
                UiDrawer.anchor += 4;
            }
            // Vertical flips work the same way on rows: the anchor moves to the bottom edge, and
            // both flips together give BOTTOM|RIGHT (40).
            if ((transform & 0x2) != 0x0) {
                srcY = -srcY - h;
                UiDrawer.anchor += 16;
            }
            g.clipRect(x, y, w, h);
            DirectUtils.getDirectGraphics(g).drawImage(img, x - srcX, y - srcY, UiDrawer.anchor, toTransform(transform));
        }
        else {
            // Rotation swaps the axes, so source x decides the vertical anchor (BOTTOM) and a
            // clear bit 1 decides the horizontal one (RIGHT).
            if ((transform & 0x1) != 0x0) {
                srcX = -srcX - w;
                UiDrawer.anchor += 16;
            }
            if ((transform & 0x2) == 0x0) {
                srcY = -srcY - h;
                UiDrawer.anchor += 4;
            }
            // After a quarter turn the destination is h wide and w tall, and the offsets swap to
            // x-srcY and y-srcX.
            g.clipRect(x, y, h, w);
            DirectUtils.getDirectGraphics(g).drawImage(img, x - srcY, y - srcX, UiDrawer.anchor, toTransform(transform));
        }
        // Resets to an effectively unbounded clip rather than the screen, so later drawing is not
        // limited to 320x240.
        g.setClip(0, 0, 30000, 30000);
    }
    
    public static void setClipEnabled(final boolean enabled) {
        clipEnabled = enabled;
    }
    
    /**
     * Only stores the rectangle; it takes effect on later source-rectangle blits once
     * setClipEnabled(true) has been called.
     */
    public static void setClipRect(final int x, final int y, final int w, final int h) {
        UiDrawer.clipX = x;
        UiDrawer.clipY = y;
        UiDrawer.clipWidth = w;
        UiDrawer.clipHeight = h;
    }
    
    public static void drawClippedTransformedImage(final Graphics g, final Image img, int srcX, int srcY, final int w, final int h, final int transform, final int x, final int y) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Starting from the screen and intersecting with the stored rectangle keeps the result
        // inside 320x240, unlike drawTransformedImage, which sets the stored rectangle directly.
        g.setClip(0, 0, 320, 240);
        if (clipEnabled) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        UiDrawer.anchor = 20;
        if (transform == 0) {
            g.clipRect(x, y, w, h);
            g.drawImage(img, x - srcX, y - srcY, UiDrawer.anchor);
        }
        else if (transform < 4) {
            if ((transform & 0x1) != 0x0) {
                srcX = -srcX - w;
                UiDrawer.anchor += 4;
            }
            if ((transform & 0x2) != 0x0) {
                srcY = -srcY - h;
                UiDrawer.anchor += 16;
            }
            g.clipRect(x, y, w, h);
            DirectUtils.getDirectGraphics(g).drawImage(img, x - srcX, y - srcY, UiDrawer.anchor, toTransform(transform));
        }
        else {
            if ((transform & 0x1) != 0x0) {
                srcX = -srcX - w;
                UiDrawer.anchor += 16;
            }
            if ((transform & 0x2) == 0x0) {
                srcY = -srcY - h;
                UiDrawer.anchor += 4;
            }
            g.clipRect(x, y, h, w);
            DirectUtils.getDirectGraphics(g).drawImage(img, x - srcY, y - srcX, UiDrawer.anchor, toTransform(transform));
        }
        g.setClip(0, 0, 30000, 30000);
    }
    
    /**
     * Draws cell spriteNumber+10 of sheet pos, so sheet cells 0 to 9 hold the digits and the cells
     * after them hold extra symbols; e.g. pos 2 (cell width 6) and spriteNumber 0 shift the sheet
     * left by 60.
     */
    public static void drawDigit(final Graphics g, int spriteNumber, int x, int y, final int pos, final int anchor) {
        switch (anchor) {
            case 24: {
                x -= UiDrawer.spriteSizes[pos][2];
                break;
            }
            // Case 10 (VCENTER|RIGHT) falls through into case 6, moving left by the advance and
            // then up by half the height.
            case 10: {
                x -= UiDrawer.spriteSizes[pos][2];
            }
            case 6: {
                y -= UiDrawer.spriteSizes[pos][1] >> 1;
                break;
            }
            // Case 40 (BOTTOM|RIGHT) falls through into case 36, moving left by the advance and
            // then up by the full height.
            case 40: {
                x -= UiDrawer.spriteSizes[pos][2];
            }
            case 36: {
                y -= UiDrawer.spriteSizes[pos][1];
                break;
            }
            case 3: {
                x -= UiDrawer.spriteSizes[pos][2] >> 1;
                y -= UiDrawer.spriteSizes[pos][1] >> 1;
                break;
            }
            case 17: {
                x -= UiDrawer.spriteSizes[pos][2] >> 1;
                break;
            }
            case 33: {
                x -= UiDrawer.spriteSizes[pos][2] >> 1;
                y -= UiDrawer.spriteSizes[pos][1];
                break;
            }
        }
        g.setClip(x, y, UiDrawer.spriteSizes[pos][0], UiDrawer.spriteSizes[pos][1]);
        g.drawImage(GameLoader.buttonImages[pos], x - (spriteNumber + 10) * UiDrawer.spriteSizes[pos][0], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 320, 240);
    }
    
    /**
     * Digits come from sheet cells 0 to 9 of row pos; zero still draws one 0 because both loops
     * are do-while.
     */
    public static void drawNumber(final Graphics g, int value, int x, int y, final int pos, final int anchor) {
        UiDrawer.number = value;
        // Move x to the right edge of the number, since digits are drawn right to left
        switch (anchor) {
            // Left anchors add one full advance per digit; e.g. 123 with pos 2 (advance 5) moves x
            // right by 15, so the digits 3, 2, 1 start at x+10, x+5 and x.
            case 0:
            case 20: {
                do {
                    x += UiDrawer.spriteSizes[pos][2];
                } while ((UiDrawer.number /= 10) != 0);
                break;
            }
            // Centred anchors add half an advance per digit, leaving x at the number's right edge
            // only when the integer halving loses nothing.
            case 3: {
                do {
                    x += UiDrawer.spriteSizes[pos][2] >> 1;
                } while ((UiDrawer.number /= 10) != 0);
                y -= UiDrawer.spriteSizes[pos][1] >> 1;
                break;
            }
            case 6: {
                do {
                    x += UiDrawer.spriteSizes[pos][2];
                } while ((UiDrawer.number /= 10) != 0);
                y -= UiDrawer.spriteSizes[pos][1] >> 1;
                break;
            }
            // Right anchors (10 and 40) leave x alone because x is already the right edge.
            case 10: {
                y -= UiDrawer.spriteSizes[pos][1] >> 1;
                break;
            }
            case 17: {
                do {
                    x += UiDrawer.spriteSizes[pos][2] >> 1;
                } while ((UiDrawer.number /= 10) != 0);
                break;
            }
            case 33: {
                do {
                    x += UiDrawer.spriteSizes[pos][2] >> 1;
                } while ((UiDrawer.number /= 10) != 0);
                y -= UiDrawer.spriteSizes[pos][1];
                break;
            }
            case 36: {
                do {
                    x += UiDrawer.spriteSizes[pos][2];
                } while ((UiDrawer.number /= 10) != 0);
                y -= UiDrawer.spriteSizes[pos][1];
                break;
            }
            case 40: {
                y -= UiDrawer.spriteSizes[pos][1];
                break;
            }
        }
        // Each pass steps x left one advance, draws the lowest digit and drops it, so digits are
        // laid out right to left.
        do {
            x -= UiDrawer.spriteSizes[pos][2];
            if (pos == 7) {
                // Row 7 draws the digit as a one-character text from the label table instead of a
                // sheet.
                drawShortText(g, GameScreen.spriteIds[11][1 + value % 10], -1, x, y, 0);
            }
            else {
                g.setClip(x, y, UiDrawer.spriteSizes[pos][0], UiDrawer.spriteSizes[pos][1]);
                g.drawImage(GameLoader.buttonImages[pos], x - value % 10 * UiDrawer.spriteSizes[pos][0], y, Graphics.TOP | Graphics.LEFT);
            }
        } while ((value /= 10) != 0);
        g.setClip(0, 0, 320, 240);
    }
    
    /**
     * Always uses row 8 and fixes the top at 104 minus the cell height (90); the digit cells run 1
     * to 9 and then 0, so digit d uses cell d-1 and 0 uses cell 9.
     */
    public static void drawScore(final Graphics g, int score, int x, final int y, final int pos, final int anchor, final int width, final int height) {
        UiDrawer.number = score;
        final int baseY = 104 - UiDrawer.spriteSizes[8][1];
        do {
            x -= UiDrawer.spriteSizes[8][2];
            g.setClip(x, baseY, UiDrawer.spriteSizes[8][0], UiDrawer.spriteSizes[8][1]);
            // Placing the sheet 21 px above the clip shows sheet rows 21 to 34, one cell height,
            // of numberSprites[0].
            g.drawImage(GameLoader.numberSprites[0].sheet, x - ((score % 10 == 0) ? (9 * UiDrawer.spriteSizes[8][0]) : ((score % 10 - 1) * UiDrawer.spriteSizes[8][0])), baseY - 21, Graphics.TOP | Graphics.LEFT);
        } while ((score /= 10) != 0);
        g.setClip(0, 0, 320, 240);
    }
    
    /**
     * Draws cell 10 of sheet 2 bottom-centred on x, then value right-aligned ending 3 px left of x
     * and secondValue left-aligned starting 3 px right of it, all on baseline y.
     */
    public static void drawValuePair(final Graphics g, final int value, final int secondValue, final int x, final int y) {
        drawDigit(g, 0, x, y, 2, 33);
        drawNumber(g, value, x - 3, y, 2, 40);
        drawNumber(g, secondValue, x + 3, y, 2, 36);
    }
    
    public static void fillColorRect(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    public static void drawColoredText(final Graphics g, final String text, final int x, final int y, final int anchor, final int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    public static void drawStatusText(final Graphics g, final int type, int value, final int x, final int y) {
        switch (type) {
            // Types 0 to 2 share one style: the number as red text, bottom-centred on (x, y).
            case 0:
            case 1:
            case 2: {
                g.setColor(16711680);
                g.drawString(value + "", x, y, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 3: {
                switch (value) {
                    case 0: {
                        // Value 0 blits the 40x22 region at (180, 0) of buttonImages[0] with its
                        // top-left at (x-20, y-20); other values draw a fixed text label.
                        drawClippedTransformedImage(g, GameLoader.buttonImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
                        break;
                    }
                    default: {
                        g.setColor(255);
                        g.drawString("Nh\u1eefng tr\u1ea1ng th\u00e1i kh\u00e1c", x, y, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor, final int textColor, final int outlineColor) {
        // Leaves the font set to Fonts.font and the colour set to textColor for the caller.
        g.setFont(Fonts.font);
        g.setColor(outlineColor);
        // Draws the text eight times at the one-pixel neighbours of (x, y) to form an outline,
        // then once on top in textColor.
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
    
    public static void drawColoredChar(final Graphics g, final int ch, final int colorIndex, final int x, final int y) {
        // colorIndex -1 keeps the colour already set on g.
        if (colorIndex != -1) {
            g.setColor(UiDrawer.colorTable[colorIndex][0]);
        }
        FontRenderer.drawGlyph(g, (char)ch, x, y);
    }
    
    /**
     * Alignment 2 falls through to 1: it centres on x and raises the text 6 px, 1 only raises it,
     * 3 centres and raises 12, and other values draw at (x, y); e.g. width 30, alignment 2 at
     * (100, 50) starts at (85, 44).
     */
    public static void drawShortText(final Graphics g, final short[] text, final int colorIndex, int x, int y, final int alignment) {
        final int width = FontRenderer.width(text);
        int height = 0;
        switch (alignment) {
            case 2: {
                x -= width / 2;
            }
            case 1: {
                height = 6;
                break;
            }
            case 3: {
                x -= width / 2;
                height = 12;
                break;
            }
        }
        y -= height;
        if (colorIndex != -1) {
            g.setColor(UiDrawer.colorTable[colorIndex][0]);
        }
        for (int i = 0; i < text.length; ++i) {
            // drawGlyph returns the advance of the glyph just drawn, which steps x to the next
            // one.
            x += FontRenderer.drawGlyph(g, (char)text[i], x, y);
        }
    }
    
    /**
     * Positions are in scene coordinates, shifted by the AlchemyScene camera; a 26x4 outline
     * surrounds a 24x2 track centred on x, and max must be non-zero because it divides the fill
     * length.
     */
    public static void drawProgressBar(final Graphics g, final int current, final int max, final int x, final int y, final int style) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.drawRect(x - AlchemyScene.cameraX - 13, y - AlchemyScene.cameraY - 2, 25, 3);
        g.setColor(4473924);
        g.fillRect(x - AlchemyScene.cameraX - 12, y - AlchemyScene.cameraY - 1, 24, 2);
        if (style == 1) {
            g.setColor(255);
            // The fill is current*24/max pixels long, rounded down, e.g. current 5 of max 10 gives
            // 12 px.
            g.fillRect(x - AlchemyScene.cameraX - 12, y - AlchemyScene.cameraY - 1, current * 24 / max, 2);
        }
        else {
            // Other styles split the fill into two one-pixel rows of different colours instead of
            // one two-pixel row.
            g.setColor(15874591);
            g.fillRect(x - AlchemyScene.cameraX - 12, y - AlchemyScene.cameraY - 1, current * 24 / max, 1);
            g.setColor(10299161);
            g.fillRect(x - AlchemyScene.cameraX - 12, y - AlchemyScene.cameraY, current * 24 / max, 1);
        }
        g.setClip(0, 0, 30000, 30000);
    }
    
    /**
     * Returns column 0 of the row, the same colour drawColoredChar and drawShortText set.
     */
    public static int getColor(final int colorIndex) {
        return UiDrawer.colorTable[colorIndex][0];
    }
    
    static {
        // E.g. row 2 {6, 7, 5} has 6 px cells, 7 px tall, advanced 5 px per digit, so neighbouring
        // digits overlap by one pixel.
        spriteSizes = new byte[][] { { 18, 22, 18 }, { 6, 8, 7 }, { 6, 7, 5 }, { 12, 17, 12 }, { 9, 12, 9 }, { 5, 7, 4 }, { 24, 31, 20 }, { 8, 8, 8 }, { 18, 14, 18 } };
        colorTable = new int[][] { { 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952 }, { 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115 }, { 16733307, 16733307, 16733307, 16733307, 15155819, 15155819, 15155819, 15155819, 11809371, 11809371, 11809371 }, { 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582 }, { 9193044, 9193044, 9193044, 9193044, 8335686, 8335686, 8335686, 8335686, 5315363, 5315363, 5315363 }, { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 }, { 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894 }, { 16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873 }, { 11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474 }, { 16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760 } };
    }
}
