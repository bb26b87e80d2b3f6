/*
 * Runs one shared dialog box. A start method picks a layout mode and loads the text, paint draws
 * that layout every frame while revealing characters, and advance answers the confirm key by
 * finishing a page, turning pages and finally clearing AlchemyScene.awaitingInput. paint and
 * advance share charPos, pageStart and state. Page breaks are found only inside paint's drawing
 * loop, so paint has to run between key presses. lookupEntry chooses and caches the speaker
 * portrait from a byte table that the constructor loads once, and startSlide with paintSlide drive
 * a separate title banner through AlchemyScene.showingHud.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Lazily created singleton. Every start method overwrites the same fields, so starting a new
 * dialog replaces the one on screen.
 */
public final class TextDialog
{
    private static TextDialog instance;
    /**
     * Characters shown by the current layout. In the typed box layouts a backslash plus the
     * following code character switch the colour and are not laid out as normal text.
     */
    private char[] text;
    private char[] subtitle;
    private char[] nameText;
    private char[] caption;
    private char[] sideText;
    private short[] itemName;
    private short[] productName;
    private short[] countPrefix;
    /**
     * Numeric value drawn beside productName in the icon-pair layout.
     */
    private int count;
    private String title;
    private String message;
    /**
     * Incremented on every page turn and zeroed by the start methods.
     */
    private int pageTurns;
    /**
     * Exclusive end of the revealed text. It grows while typing and is pulled back to the first
     * character that did not fit when a page fills.
     */
    private int charPos;
    private int lineSpan;
    /**
     * Characters per row. It sets the wrap width as charsPerLine * Fonts.charWidth.
     */
    private int charsPerLine;
    /**
     * Left padding that centres the whole-character row inside the 290 or 160 pixel area.
     */
    private int xOffset;
    /**
     * 0 while characters are still being revealed, 1 when the page is full or finished and waits
     * for the key.
     */
    private int state = 0;
    /**
     * Blink counter for the continue arrow. It cycles 0..10 only while state is 1.
     */
    private int timer = 0;
    private int textColor = 0xFFFFFF;
    /**
     * Colour for item and product names, set to red or passed in by the start methods.
     */
    private int accentColor = 0xFFFFFF;
    /**
     * Colour chosen by the most recent escape code. It is copied into textColor on a page turn, so
     * a colour started on one page continues on the next.
     */
    private int highlightColor = 0xFFFFFF;
    private int lastLine;
    /**
     * Index where the current page starts. In the loot list layout it holds the list index
     * instead.
     */
    private int pageStart;
    /**
     * Height of the loot list panel, computed by startOptions.
     */
    private int boxHeight;
    /**
     * Rows read in lookupEntry as [type, subType, portrait id, side].
     */
    public static byte[][] dataTable;
    /**
     * Layout selector. paint switches on mode + 1, so -1 is a valid value and picks the portrait
     * layout.
     */
    private byte mode = 0;
    /**
     * Optional label drawn next to the portrait. An empty string turns it off.
     */
    private String hint = "";
    private int titleColor;
    /**
     * Frames left in the banner animation, counted down by paintSlide.
     */
    private int slideOffset = 0;
    private int slideStyle = 0;

    private TextDialog() {
        if (dataTable == null) {
            // The table is static and loaded only while still null, so it is read once. An
            // IOException leaves it as readByteTable left it.
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                dataTable = Utils.readByteTable(stream);
                stream.close();
            }
            catch (IOException ex) {}
        }
    }
    
    public static TextDialog getInstance() {
        if (TextDialog.instance == null) {
            TextDialog.instance = new TextDialog();
        }
        return TextDialog.instance;
    }
    
    /**
     * Called once per frame. The first switch moves the reveal forward or blinks the arrow, and
     * the second draws the layout chosen by mode. Several cases fall through, so the portrait
     * layout also draws the hint and the text box.
     */
    public final void paint(final Graphics graphics) {
        switch (state) {
            case 0: {
                // Reveals three characters per frame. When charPos sits on a backslash it jumps
                // four more, so an escape does not stall the typing.
                if (charPos < text.length && text[charPos] == '\\') {
                    charPos += 4;
                }
                charPos += 3;
                if (charPos >= text.length) {
                    charPos = text.length;
                    break;
                }
                break;
            }
            case 1: {
                // Pre-increment, then wrap: the timer runs 0,1,...,10,0, an 11-frame cycle.
                timer = ++timer > 10 ? 0 : timer;
                break;
            }
        }
        switch (mode + 1) {
            // mode -1: positions the portrait by its side, draws and animates it, then falls
            // through. With no portrait it breaks and draws nothing else.
            case 0: {
                if (GameScreen.portrait == null) {
                    break;
                }
                switch (GameScreen.portrait.side) {
                    case 0: {
                        GameScreen.portrait.setPosition(0, 180);
                        break;
                    }
                    case 1: {
                        GameScreen.portrait.setPosition(256, 116);
                        break;
                    }
                }
                GameScreen.portrait.draw(graphics);
                GameScreen.portrait.update();
            }
            // mode 0, and the fall-through from mode -1: draws the hint label, placed opposite the
            // portrait side, then falls into the text box.
            case 1: {
                if (!hint.equals("")) {
                    if (GameScreen.portrait != null) {
                        switch (GameScreen.portrait.side) {
                            case 0: {
                                GameScreen.getLocalizedInstance().drawPanel(graphics, 320 - hint.length() * Fonts.charWidth - 10, 148, hint.length() * Fonts.charWidth + 20, 26, false);
                                UiDrawer.drawColoredText(graphics, hint, 320 - (hint.length() * Fonts.charWidth >> 1), 162 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16777215);
                                break;
                            }
                            case 1: {
                                // Side 1 example with charWidth 12 and a 5-character hint: the
                                // panel spans x 0..80 and the text centres at 30 + 10 = 40, its
                                // midpoint.
                                GameScreen.getLocalizedInstance().drawPanel(graphics, 0, 149, hint.length() * Fonts.charWidth + 20, 26, false);
                                UiDrawer.drawColoredText(graphics, hint, (hint.length() * Fonts.charWidth >> 1) + 10, 162 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16777215);
                                break;
                            }
                        }
                    }
                    else {
                        // With no portrait the hint sits in a styled box at the left instead.
                        GameScreen.getLocalizedInstance().drawStyledBox(graphics, 25, 0, 142, hint.length() * Fonts.charWidth + 20, 26);
                        UiDrawer.drawColoredText(graphics, hint, (hint.length() * Fonts.charWidth >> 1) + 10, 156 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16777215);
                    }
                }
            }
            // Modes 2 and 3, plus the fall-through cases: the bottom three-line typewriter box.
            case 3:
            case 4: {
                for (int i = 0; i < 2; ++i) {
                    GameScreen.uiSprites.drawParts(graphics, 40, 88 + i * 176, 240);
                }
                UiDrawer.drawFrame(graphics, 0, 175, 320, 65);
                graphics.setColor(textColor);
                final int lineWidth = charsPerLine * Fonts.charWidth;
                int x = 0;
                int y = 0;
                int lines = 0;
                // A space that would pass this narrower limit also wraps. This keeps a line from
                // ending on a space at the edge.
                final int wrapWidth = lineWidth - Fonts.charWidth;
                final int lastIndex = text.length - 1;
                // Lays out only from pageStart up to charPos, so each frame redraws the visible
                // part of the current page from scratch.
                for (int j = pageStart; j < charPos; ++j) {
                    if (j > lastIndex) {
                        break;
                    }
                    final char ch = text[j];
                    // A backslash escape switches the colour by the code character that follows it
                    if (j < lastIndex && ch == '\\') {
                        highlightColor = Fonts.colorForCode(text[j + 1], textColor);
                        graphics.setColor(highlightColor);
                        ++j;
                    }
                    // Width of the glyph drawn at this step. An escape's code character has
                    // already been consumed by the ++j above.
                    final int width = FontRenderer.glyphWidth(ch);
                    final int nextX = x + width;
                    int newX;
                    // Example with charWidth 10 and charsPerLine 29: lineWidth is 290 and
                    // wrapWidth is 280, so a glyph ending at 291, or a space ending at 285, starts
                    // a new row.
                    if (nextX > lineWidth || (ch == ' ' && nextX > wrapWidth)) {
                        y += Fonts.lineHeight;
                        x = 0;
                        newX = x;
                        // A space that causes the wrap is drawn at the row start but takes no
                        // width, so the next word begins flush left.
                        if (ch != ' ') {
                            newX += width;
                        }
                        // The third wrap means a fourth row is needed. The page stops there and
                        // charPos is set back to this character, which becomes the next page's
                        // pageStart.
                        if (++lines >= 3) {
                            state = 1;
                            charPos = j;
                            break;
                        }
                    }
                    else {
                        newX = nextX;
                    }
                    FontRenderer.drawGlyph(graphics, ch, 15 + xOffset + x, 194 - Fonts.baselineOffset + y);
                    x = newX;
                    // Reaching the final character ends typing. advance then either turns to the
                    // next page or closes the dialog.
                    if (j >= lastIndex) {
                        state = 1;
                        break;
                    }
                }
                // The green arrow shows during timer values 6..10, 5 of every 11 frames.
                if (state == 1 && timer > 5) {
                    graphics.setColor(65280);
                    graphics.fillTriangle(160, 235, 155, 232, 165, 232);
                    break;
                }
                break;
            }
            // mode 1: the same typewriter wrapping as the bottom box, but in a centred panel with
            // its rows centred on x 160.
            case 2: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 22, 98, 276, 52, false);
                graphics.setColor(textColor);
                final int lineWidth = charsPerLine * Fonts.charWidth;
                int x = 0;
                int y = 0;
                int lines = 0;
                final int left = 160 - (lineWidth >> 1);
                final int wrapWidth = lineWidth - Fonts.charWidth;
                final int lastIndex = text.length - 1;
                for (int k = pageStart; k < charPos; ++k) {
                    if (k > lastIndex) {
                        break;
                    }
                    final char ch = text[k];
                    if (k < lastIndex && ch == '\\') {
                        highlightColor = Fonts.colorForCode(text[k + 1], textColor);
                        graphics.setColor(highlightColor);
                        ++k;
                    }
                    final int width = FontRenderer.glyphWidth(ch);
                    final int nextX = x + width;
                    int newX;
                    if (nextX > lineWidth || (ch == ' ' && nextX > wrapWidth)) {
                        y += Fonts.lineHeight;
                        x = 0;
                        newX = x;
                        if (ch != ' ') {
                            newX += width;
                        }
                        if (++lines >= 3) {
                            state = 1;
                            charPos = k;
                            break;
                        }
                    }
                    else {
                        newX = nextX;
                    }
                    FontRenderer.drawGlyph(graphics, ch, left + x, 120 - Fonts.baselineOffset + y);
                    x = newX;
                    if (k >= lastIndex) {
                        state = 1;
                        break;
                    }
                }
                break;
            }
            // mode 4: two centred lines, text and subtitle, drawn whole with no typing.
            case 5: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 0, 83, 320, 72, false);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 160, 108 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                graphics.drawChars(subtitle, 0, subtitle.length, 160, 132 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 6: {
                // The panel grows by one row for each full 9 characters beyond the first row.
                // Example: 20 characters gives (19)/9 = 2 extra rows.
                GameScreen.getLocalizedInstance().drawPanel(graphics, 73, 91 - (text.length - 1) / 9 * Fonts.baselineOffset, 174, 56 + (text.length - 1) / 9 * Fonts.lineHeight, false);
                FontRenderer.drawWrapped(graphics, text, 80, 80, 160, 80, 17, textColor);
                break;
            }
            // mode 6: a fixed-size panel holding the wrapped text.
            case 7: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 73, 66, 174, 101, false);
                FontRenderer.drawWrapped(graphics, text, 80, 80, 160, 80, 17, textColor);
                break;
            }
            // mode 7: a heading line above an item name drawn in the accent colour.
            case 8: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 0, 83, 320, 72, false);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 160, 108 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(accentColor);
                UiDrawer.drawShortText(graphics, itemName, -1, 160, 132, 2);
                break;
            }
            // mode 9: a fixed heading, then every loot table entry of the list in pageStart.
            case 10: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 72, 120 - (boxHeight >> 1) - 10, 176, boxHeight + 12, false);
                graphics.setColor(16777215);
                graphics.drawString("Đáng tiếc, không đạt được: ", 160, 120 - (boxHeight >> 1) + 4, Graphics.TOP | Graphics.HCENTER);
                for (byte b = 0; b < GameLoader.lootTables[pageStart].length; ++b) {
                    // Entries fill two columns, x 125 and 213 chosen by b & 1, with rows 13 px
                    // apart chosen by b >> 1. Example: entry 3 lands at x 213 in row 1.
                    GameScreen.getLocalizedInstance().drawNameWithCount(graphics, GameLoader.lootTables[pageStart][b][0], GameLoader.lootTables[pageStart][b][1], 125 + 88 * (b & 0x1), 120 - (boxHeight >> 1) + 6 + Fonts.lineHeight + (b >> 1) * 13, GameLoader.lootTables[pageStart][b][2], 0);
                }
                break;
            }
            // mode 10: the item-name layout with sideText added to the right of centre.
            case 11: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 0, 83, 320, 72, false);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 160, 108 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(accentColor);
                UiDrawer.drawShortText(graphics, itemName, -1, 160, 132, 2);
                graphics.setColor(textColor);
                graphics.drawChars(sideText, 0, sideText.length, 208, 122, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // mode 11: a three-row panel with a heading, then nameText, productName, countPrefix
            // and the count on the middle row, then the caption.
            case 12: {
                GameScreen.getLocalizedInstance().drawPanel(graphics, 0, 120 - Fonts.lineHeight - Fonts.baselineOffset - 5, 320, Fonts.lineHeight * 3 + 10, false);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 160, 120 - Fonts.lineHeight - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                graphics.drawChars(nameText, 0, nameText.length, 160 - Fonts.charWidth - 18, 120 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(accentColor);
                UiDrawer.drawShortText(graphics, productName, -1, 160, 120, 2);
                UiDrawer.drawShortText(graphics, countPrefix, -1, 160 + Fonts.charWidth + 18, 120, 2);
                UiDrawer.drawNumber(graphics, count, 160 + Fonts.charWidth + 24, 118, 7, 3);
                graphics.setColor(textColor);
                graphics.drawChars(caption, 0, caption.length, 160, 120 - Fonts.baselineOffset + Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
    }
    
    /**
     * Does something only when GameView.consumeKeyFlag reports the confirm flag. For the typed box
     * layouts the first press completes the page and later presses turn pages. On the last page
     * the press clears AlchemyScene.awaitingInput.
     */
    public final void advance() {
        if (GameView.consumeKeyFlag(4112)) {
            switch (state) {
                case 0: {
                    if (text != null) {
                        charPos = text.length;
                    }
                    // Layouts from mode 4 up have no typing loop to set state 1, so the first
                    // press does it. A second press then closes, because charPos already equals
                    // text.length.
                    if (mode >= 4) {
                        state = 1;
                        break;
                    }
                    break;
                }
                case 1: {
                    // The dialog is released only after the last character has been shown. An
                    // earlier press just starts the next page.
                    if (charPos >= text.length) {
                        AlchemyScene.awaitingInput = false;
                    }
                    // The page starts where paint stopped it. After a full reveal this equals
                    // text.length and an empty page follows.
                    pageStart = charPos;
                    ++pageTurns;
                    textColor = highlightColor;
                    state = 0;
                    break;
                }
            }
        }
    }

	/**
	 * For a non-zero type, finds the first dataTable row matching type and subType, updates
	 * GameScreen.portrait from it and returns -1, or returns 0 if no row matches. For type 0 it
	 * maps subType 0, 1, 2 to 2, 3, 1 and anything else to 0.
	 */
	public static byte lookupEntry(final byte type, final byte subType, final byte frame) {
        if (type != 0) {
            for (int i = 0; i < dataTable.length; ++i) {
                if (dataTable[i][0] == type && dataTable[i][1] == subType) {
                    // Reloads the animation only when the portrait id changes, so repeated lines
                    // from one speaker reuse the loaded portrait.
                    if (GameScreen.portrait == null || GameScreen.portrait.portraitId != dataTable[i][2]) {
                        (GameScreen.portrait = ShortAnimation.load("/f/" + dataTable[i][2])).portraitId = dataTable[i][2];
                    }
                    GameScreen.portrait.setAnimation(frame);
                    GameScreen.portrait.side = dataTable[i][3];
                    return -1;
                }
            }
            return 0;
        }
        switch (subType) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Sets up a typed or static dialog. Mode 12 is shown as mode 3 but with the text revealed at
     * once.
     */
    public final void startText(int mode, final char[] text) {
        final int requestedMode = mode;
        if (mode == 12) {
            mode = 3;
        }
        this.mode = (byte)mode;
        switch (mode) {
            case 2: {
                textColor = 16711680;
                break;
            }
            case 3: {
                textColor = 16776960;
                break;
            }
            case 5: {
                textColor = 16777215;
                subtitle = new char[9];
                // Takes the last partial row of 9-character rows as nameText. Example: 20
                // characters give start (19)/9 * 9 = 18, so nameText holds the last 2 characters.
                // 18 characters give start 9 and 9 characters.
                nameText = new char[text.length - (text.length - 1) / 9 * 9];
                for (int i = 0; i < nameText.length; ++i) {
                    nameText[i] = text[i + (text.length - 1) / 9 * 9];
                }
                break;
            }
            // Mode 6 is shown complete and waiting at once, with a 160 px width. It returns before
            // the shared reset, so pageStart and highlightColor keep their earlier values.
            case 6: {
                textColor = 16777215;
                this.text = text;
                pageTurns = (charPos = (lastLine = 0));
                timer = 0;
                state = 1;
                charsPerLine = 160 / Fonts.charWidth;
                xOffset = (160 - Fonts.charWidth * charsPerLine >> 1);
                lineSpan = charsPerLine << 1;
                AlchemyScene.awaitingInput = true;
                return;
            }
            default: {
                textColor = 16777215;
                break;
            }
        }
        this.text = text;
        highlightColor = textColor;
        pageTurns = (charPos = (lastLine = 0));
        state = 0;
        timer = 0;
        pageStart = 0;
        // Example: charWidth 12 gives 24 characters per row, 288 px used, and xOffset (290 - 288)
        // >> 1 = 1.
        charsPerLine = 290 / Fonts.charWidth;
        xOffset = (290 - Fonts.charWidth * charsPerLine >> 1);
        lineSpan = charsPerLine << 1;
        AlchemyScene.awaitingInput = true;
        // With charPos at length - 1, the next paint adds 3 and clamps it to the end. The whole
        // text appears in one frame but still breaks into three-row pages.
        if (requestedMode == 12) {
            charPos = this.text.length - 1;
        }
    }
    
    /**
     * Shows loot list listIndex in the mode 9 layout, storing the index in pageStart.
     */
    public final void startOptions(final int listIndex) {
        mode = 9;
        state = 1;
        // Two entries per 14 px row, rounded up. Example: 3 entries give 2 rows, so 28 +
        // Fonts.lineHeight + 22.
        boxHeight = (GameLoader.lootTables[listIndex].length + 1 >> 1) * 14 + Fonts.lineHeight + 22;
        this.pageStart = listIndex;
        AlchemyScene.awaitingInput = true;
    }
    
    /**
     * The hint is set before startText, so the next paint already sees it.
     */
    public final void startTextWithHint(final int mode, final char[] text, final String hint) {
        this.hint = hint;
        this.startText(mode, text);
    }
    
    /**
     * Item-name layout (mode 7). It resets the reveal but not pageStart.
     */
    public final void startWithItemName(final char[] text, final short[] itemName, final int reserved) {
        mode = 7;
        pageTurns = (charPos = 0);
        state = 0;
        timer = 0;
        this.text = text;
        this.itemName = itemName;
        textColor = 16777215;
        highlightColor = 16777215;
        accentColor = 16711680;
        charsPerLine = 290 / Fonts.charWidth;
        lineSpan = charsPerLine << 1;
        AlchemyScene.awaitingInput = true;
    }
    
    /**
     * Like the item-name layout, with caller-chosen accent colour and extra sideText (mode 10).
     */
    public final void startWithSideText(final char[] text, final short[] itemName, final char[] sideText, final int accentColor) {
        mode = 10;
        pageTurns = (charPos = 0);
        state = 0;
        timer = 0;
        this.text = text;
        this.itemName = itemName;
        this.sideText = sideText;
        textColor = 16777215;
        highlightColor = 16777215;
        this.accentColor = accentColor;
        charsPerLine = 290 / Fonts.charWidth;
        lineSpan = charsPerLine << 1;
        AlchemyScene.awaitingInput = true;
    }
    
    /**
     * Product-with-count layout (mode 11). The arrays and count are stored for paint to read each
     * frame.
     */
    public final void startWithIconPair(final char[] text, final char[] nameText, final short[] productName, final short[] countPrefix, final int count, final char[] caption) {
        mode = 11;
        pageTurns = (charPos = 0);
        state = 0;
        timer = 0;
        this.text = text;
        this.nameText = nameText;
        this.productName = productName;
        this.countPrefix = countPrefix;
        this.count = count;
        this.caption = caption;
        textColor = 16777215;
        highlightColor = 16777215;
        accentColor = 16711680;
        charsPerLine = 290 / Fonts.charWidth;
        lineSpan = charsPerLine << 1;
        AlchemyScene.awaitingInput = true;
    }
    
    /**
     * Two-line layout (mode 4). Two presses dismiss it, as advance explains.
     */
    public final void startWithSubtitle(final char[] text, final char[] subtitle) {
        mode = 4;
        pageTurns = (charPos = 0);
        state = 0;
        timer = 0;
        this.text = text;
        this.subtitle = subtitle;
        textColor = 16777215;
        charsPerLine = 290 / Fonts.charWidth;
        lineSpan = charsPerLine << 1;
        AlchemyScene.awaitingInput = true;
    }
    
    /**
     * Starts the banner and raises AlchemyScene.showingHud. paintSlide lowers it again after
     * slideOffset frames.
     */
    public final void startSlide(final String title, final String message, final int slideOffset, final int slideStyle) {
        this.titleColor = 16777215;
        this.title = title;
        this.message = message;
        this.slideOffset = slideOffset;
        this.slideStyle = slideStyle;
        AlchemyScene.showingHud = true;
    }
    
    /**
     * Draws one banner frame and counts slideOffset down. When it goes below zero it is held at 0
     * and AlchemyScene.showingHud is cleared.
     */
    public final void paintSlide(final Graphics graphics) {
        switch (slideStyle) {
            // Style 0: the title alone in a box 8 characters wide.
            case 0: {
                GameScreen.getLocalizedInstance().drawStyledBox(graphics, 26, 160 - (Fonts.charWidth << 2), 7, Fonts.charWidth << 3, 30);
                graphics.setColor(this.titleColor);
                graphics.drawString(title, 160, 22 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // Style 1: black divider lines at y 40 and 41, with the title above and the message
            // below, each clipped to its own 40 px band.
            case 1: {
                graphics.setColor(0);
                graphics.drawLine(160 - (Fonts.charWidth << 2), 40, 160 + (Fonts.charWidth << 2), 40);
                graphics.drawLine(160 - (Fonts.charWidth << 2), 41, 160 + (Fonts.charWidth << 2), 41);
                graphics.setClip(0, 0, 320, 40);
                // The slide amount is min(20, 40 - slideOffset) / 20. At slideOffset 40 the
                // title's bottom sits Fonts.lineHeight - 4 below the divider, clipped away. By
                // slideOffset 20 it rests with its bottom at y 36 and stays there.
                UiDrawer.drawOutlinedText(graphics, title, 160, 40 + Fonts.lineHeight - 4 - Fonts.lineHeight * ((40 - slideOffset > 20) ? 20 : (40 - slideOffset)) / 20, Graphics.BOTTOM | Graphics.HCENTER, 3083577, 13511234);
                // The message mirrors the title: it starts above the divider, hidden by this clip,
                // and slides down until its top rests at y 44.
                graphics.setClip(0, 40, 320, 40);
                UiDrawer.drawOutlinedText(graphics, message, 160, 40 - Fonts.lineHeight + 4 + Fonts.lineHeight * ((40 - slideOffset > 20) ? 20 : (40 - slideOffset)) / 20, Graphics.TOP | Graphics.HCENTER, 3083577, 13511234);
                // Restores the full 320x240 clip so later drawing in the frame is not cut.
                graphics.setClip(0, 0, 320, 240);
                break;
            }
        }
        --slideOffset;
        if (slideOffset < 0) {
            slideOffset = 0;
            AlchemyScene.showingHud = false;
        }
    }
}
