/*
 * Draws and advances a single shared dialog box for a J2ME game: a typewriter text box that pages
 * three lines at a time, plus several fixed layouts for two lines, rows of nine characters, a
 * grid, symbol formulas, an item result list and a sliding title banner. Each setter picks a
 * `mode` and loads the text and colours, and resets `state` and the counters. `render` is then
 * called each frame to advance typing and paint, and `update` reacts to the confirm key by
 * finishing the page, turning to the next one, or clearing `Renderer.redraw` when all text has
 * been shown. `renderBanner` runs separately on its own timer and flag.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DialogView {
  /**
   * Symbol codes drawn after the text in modes 7 and 10, coloured with `accentColor`.
   */
  private short[] symbols;
  private char[] subText;
  private String title;
  private int timer = 0;
  private int displayMode = 0;
  private int titleColor;
  private String message;
  private char[] text;
  /**
   * Remainder row for mode 5: the last one to nine characters of the text, built in `setMode`;
   * mode 11 reuses it as the left-hand text.
   */
  private char[] lastLine;
  /**
   * Two uses: a nine-character scratch row in mode 5, or the second line of text in mode 4.
   */
  private char[] lineBuffer;
  private char[] subtitle;
  private int value;
  private short[] symbolsLeft;
  private short[] symbolsRight;
  private int textColor = 0xFFFFFF;
  private int accentColor = 0xFFFFFF;
  /**
   * Colour in effect at the current typing position; `update` copies it into `textColor` so a
   * colour code carries over to the next page.
   */
  private int currentColor = 0xFFFFFF;
  private int tick;
  /**
   * Index one past the last character revealed so far; `render` moves it forward while `state` is
   * 0.
   */
  private int charPos;
  /**
   * Index where the current page starts; in mode 9 it holds the result row index instead.
   */
  private int startIndex;
  private int pageSize;
  private int dialogHeight;
  private int charsPerLine;
  private int offsetX;
  private int scrollOffset;
  /**
   * 0 while text is being typed out, 1 once the page is full or the text has ended and the game
   * waits for the key.
   */
  private int state = 0;
  /**
   * Counts 0 to 10 and wraps; it drives the blink of the page-down arrow.
   */
  private int blinkTimer = 0;
  /**
   * Selects the layout; `render` switches on `mode + 1`, so mode -1 reaches case 0, mode 0 reaches
   * case 1, and so on.
   */
  private byte mode = 0;
  private String hint = "";
  /**
   * Rows of at least four bytes, matched by `lookupEffect` on columns 0 and 1; column 2 is a sheet
   * id and column 3 is a frame type.
   */
  public static byte[][] table;
  private static DialogView instance;
 
  /**
   * Loads `table` only once, even across instances; if reading throws an IOException it is left
   * unset.
   */
  private DialogView () {
    if (DialogView . table == null) {
      DataInputStream stream = new DataInputStream (this . getClass () . getResourceAsStream ("/s/nh.hy"));
      try {
        DialogView . table = DataReader . read (stream);
        stream . close ();
      }
      catch (IOException ex) {
      }
    }
  }

  /**
   * Lazily created singleton; every caller shares the same dialog state.
   */
  public static DialogView getInstance () {
    if (DialogView . instance == null) {
      DialogView . instance = new DialogView ();
    }
    return DialogView . instance;
  }

  /**
   * Runs once per frame. It first advances typing or blinking, then paints the layout for the
   * current mode, and it may end the page while doing so.
   */
  public final void render (Graphics graphics) {
    switch (this . state) {
      case 0:
        // '\\' starts an inline color code that is skipped while typing
        if (this . charPos < this . text . length && this . text [this . charPos] == '\\') {
          // Skipping four extra characters along with the usual three moves `charPos` past the
          // colour code so it is not revealed one frame at a time.
          charPos += 4;
        }
        charPos += 3;
        if (this . charPos >= this . text . length) {
          this . charPos = this . text . length;
        }
        break;
      case 1:
        // Increments and resets to 0 once it exceeds 10, giving a cycle of 11 frames.
        this . blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
        break;
    }
    switch (this . mode + 1) {
      case 0:
        // Mode -1 falls through into the hint (case 1) and then into the typewriter box (cases 3
        // and 4), so all three layers are painted.
        if (GameMenuScreen .  frameSheet == null) {
          break;
        }
        switch (GameMenuScreen . frameSheet . frameType) {
          case 0:
            GameMenuScreen . frameSheet . setPosition (0, 260);
            break;
          case 1:
            GameMenuScreen . frameSheet . setPosition (176, 196);
            break;
        }
        GameMenuScreen . frameSheet . draw (graphics);
        GameMenuScreen . frameSheet . update ();
      case 1:
        if (! this . hint . equals ("")) {
          if (GameMenuScreen . frameSheet != null) {
            switch (GameMenuScreen . frameSheet . frameType) {
              case 0:
                // The hint panel is right-aligned to the 240-pixel width and sized to the hint
                // length plus 20 pixels of padding.
                GameMenuScreen . getInstance () . drawPanel (graphics, 240 - this . hint . length () * TextMetrics . charWidth - 10, 228, this . hint . length () * TextMetrics . charWidth + 20, 26, false);
                Painter . drawText (graphics, this . hint, 240 - (this . hint . length () * TextMetrics . charWidth >> 1), 242 - TextMetrics . baseline, 17, 16777215);
                break;
              case 1:
                GameMenuScreen . getInstance () . drawPanel (graphics, 0, 229, this . hint . length () * TextMetrics . charWidth + 20, 26, false);
                Painter . drawText (graphics, this . hint, (this . hint . length () * TextMetrics . charWidth >> 1) + 10, 242 - TextMetrics . baseline, 17, 16777215);
                break;
            }
          } else {
            GameMenuScreen . getInstance () . drawPalettePanel (graphics, 25, 0, 222, this . hint . length () * TextMetrics . charWidth + 20, 26);
            Painter . drawText (graphics, this . hint, (this . hint . length () * TextMetrics . charWidth >> 1) + 10, 236 - TextMetrics . baseline, 17, 16777215);
          }
        }
      // Typewriter box for modes 2 and 3, and for modes -1 and 0 through fall-through.
      case 3:
      case 4: {
        for (int row = 0; row < 2; row++) {
          GameMenuScreen . uiSheet . drawFrame (graphics, 40, 120 + row * 240, 320);
        }
        Painter . drawBox (graphics, 0, 255, 240, 65, false);
        graphics . setColor (this . textColor);
        int lineWidth = this . charsPerLine * TextMetrics . charWidth;
        int x = 0;
        int y = 0;
        int lines = 0;
        // A space that would end past this limit forces a wrap, so a line does not end with a
        // space hanging over the edge.
        int wrapLimit = lineWidth - GlyphMetrics . spaceWidth;
        int last = this . text . length - 1;
        // Only characters from the page start up to the revealed position are drawn, so the page
        // is repainted from scratch each frame.
        for (int index = this . startIndex; index < this . charPos && index <= last; index++) {
          char ch = this . text [index];
          if (index < last && ch == '\\') {
            // The character after the backslash picks the colour, with `textColor` as fallback;
            // the index then moves past the code.
            this . currentColor = TextMetrics . parseColor (this . text [index + 1], this . textColor);
            graphics . setColor (this . currentColor);
            if (++index < last) {
              continue;
            }
            this . state = 1;
            break;
          }
          int glyphWidth = GlyphMetrics . widthOf (ch);
          int nextX = x + glyphWidth;
          // For example, with charWidth 12 and charsPerLine 17 the line is 204 pixels wide. A
          // glyph that would end at 210 wraps, and so does a space ending past 204 minus the space
          // width.
          if (nextX > lineWidth || ch == ' ' && nextX > wrapLimit) {
            y += GlyphMetrics . lineHeight;
            x = 0;
            nextX = 0;
            // A wrapping space is dropped at the start of the new line, while any other character
            // keeps its width on that line.
            if (ch != ' ') {
              nextX += glyphWidth;
            }
            // The third wrap means the page is full. `charPos` is pulled back to this character so
            // the next page begins with it.
            if (++lines >= 3) {
              this . state = 1;
              this . charPos = index;
              break;
            }
          }
          GlyphMetrics . drawChar (graphics, ch, 15 + this . offsetX + x, 274 - TextMetrics . baseline + y);
          x = nextX;
          // Reaching the last character ends typing even when `charPos` has not caught up yet.
          if (index >= last) {
            this . state = 1;
            break;
          }
        }
        // The arrow shows only while waiting, during blink frames 6 to 10.
        if (this . state == 1 && this . blinkTimer > 5) {
          graphics . setColor (65280);
          graphics . fillTriangle (120, 315, 115, 312, 125, 312);
          return;
        }
        break;
      }
      // Mode 1: the same wrapping, centred in a small panel. Filling three lines returns at once
      // rather than breaking out.
      case 2: {
        GameMenuScreen . getInstance () . drawPanel (graphics, 22, 138, 196, 52, false);
        graphics . setColor (this . textColor);
        int lineWidth = this . charsPerLine * TextMetrics . charWidth;
        int x = 0;
        int y = 0;
        int lines = 0;
        // Centres a line of `lineWidth` pixels on x = 120.
        int startX = 120 - (lineWidth >> 1);
        int wrapLimit = lineWidth - GlyphMetrics . spaceWidth;
        int last = this . text . length - 1;
        for (int index = this . startIndex; index < this . charPos && index <= last; index++) {
          char ch = this . text [index];
          if (index < last && ch == '\\') {
            this . currentColor = TextMetrics . parseColor (this . text [index + 1], this . textColor);
            graphics . setColor (this . currentColor);
            if (++index < last) {
              continue;
            }
            this . state = 1;
            break;
          }
          int glyphWidth = GlyphMetrics . widthOf (ch);
          int nextX = x + glyphWidth;
          if (nextX > lineWidth || ch == ' ' && nextX > wrapLimit) {
            y += GlyphMetrics . lineHeight;
            x = 0;
            nextX = 0;
            if (ch != ' ') {
              nextX += glyphWidth;
            }
            if (++lines >= 3) {
              this . state = 1;
              this . charPos = index;
              return;
            }
          }
          GlyphMetrics . drawChar (graphics, ch, startX + x, 160 - TextMetrics . baseline + y);
          x = nextX;
          if (index >= last) {
            this . state = 1;
            break;
          }
        }
        break;
      }
      // Mode 4: `text` and `lineBuffer` drawn as two static centred lines.
      case 5:
        GameMenuScreen . getInstance () . drawPanel (graphics, 0, 123, 240, 72, false);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . text, 0, this . text . length, 120, 148 - TextMetrics . baseline, 17);
        graphics . drawChars (this . lineBuffer, 0, this . lineBuffer . length, 120, 172 - TextMetrics . baseline, 17);
        break;
      case 6:
        // The panel grows upward and taller by one line for every full row of nine characters.
        GameMenuScreen . getInstance () . drawPanel (graphics, 10, 131 - (this . text . length - 1) / 9 * TextMetrics . baseline, 220, 56 + (this . text . length - 1) / 9 * TextMetrics . lineSpacing, false);
        graphics . setColor (this . textColor);
        // full rows of 9 characters, then the remainder
        for (int row = 0; row < (this . text . length - 1) / 9; row++) {
          // Copies each full row of nine characters into `lineBuffer` before drawing it; the
          // remainder row was prepared in `lastLine`.
          for (int index = row * 9; index < (row + 1) * 9; index++) {
            this . lineBuffer [index - row * 9] = this . text [index];
          }
          graphics . drawChars (this . lineBuffer, 0, this . lineBuffer . length, 120, 160 - TextMetrics . baseline - (this . text . length - 1) / 9 * TextMetrics . baseline + row * TextMetrics . lineSpacing, 17);
        }
        graphics . drawChars (this . lastLine, 0, this . lastLine . length, 120, 160 - TextMetrics . baseline + (this . text . length - 1) / 9 * TextMetrics . baseline, 17);
        break;
      // Mode 6: characters laid out on a grid of `charsPerLine` columns, using the narrower
      // 160-pixel setup from `setMode`.
      case 7:
        GameMenuScreen . getInstance () . drawPanel (graphics, 33, 106, 174, 101, false);
        graphics . setColor (this . textColor);
        for (short index = 0; index < this . text . length; index++) {
          graphics . drawChar (this . text [index], 40 + this . offsetX + index % this . charsPerLine * TextMetrics . charWidth, 120 + index / this . charsPerLine * TextMetrics . lineSpacing, 20);
        }
        break;
      // Mode 7: text line above a centred symbol line.
      case 8:
        GameMenuScreen . getInstance () . drawPanel (graphics, 0, 123, 240, 72, false);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . text, 0, this . text . length, 120, 148 - TextMetrics . baseline, 17);
        graphics . setColor (this . accentColor);
        Painter . drawSymbols (graphics, this . symbols, -1, 120, 172, 2);
        break;
      // Mode 9: fixed heading, then the items of `ResultTable.equipSlots[startIndex]` in two
      // columns 88 pixels apart, with rows 13 pixels apart.
      case 10:
        GameMenuScreen . getInstance () . drawPanel (graphics, 32, 160 - (this . dialogHeight >> 1) - 10, 176, this . dialogHeight + 12, false);
        graphics . setColor (16777215);
        graphics . drawString ("\u0110\u00e1ng ti\u1ebfc, kh\u00f4ng \u0111\u1ea1t \u0111\u01b0\u1ee3c: ", 120, 160 - (this . dialogHeight >> 1) + 4, 17);
        // two entries per row
        for (byte slot = 0; slot < ResultTable . equipSlots [this . startIndex] . length; slot++) {
          GameMenuScreen . getInstance () . drawItem (graphics, ResultTable . equipSlots [this . startIndex] [slot] [0], ResultTable . equipSlots [this . startIndex] [slot] [1], 85 + 88 * (slot & 1), 160 - (this . dialogHeight >> 1) + 6 + TextMetrics . lineSpacing + (slot >> 1) * 13, ResultTable . equipSlots [this . startIndex] [slot] [2], 0);
        }
        break;
      // Mode 10: same as mode 7, plus `subText` drawn at a fixed spot on the right.
      case 11:
        GameMenuScreen . getInstance () . drawPanel (graphics, 0, 123, 240, 72, false);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . text, 0, this . text . length, 120, 148 - TextMetrics . baseline, 17);
        graphics . setColor (this . accentColor);
        Painter . drawSymbols (graphics, this . symbols, -1, 120, 172, 2);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . subText, 0, this . subText . length, 168, 163, 17);
        break;
      // Mode 11: three rows. Text on the first; left text, two symbol groups and `value` on the
      // middle one; the subtitle on the last.
      case 12:
        GameMenuScreen . getInstance () . drawPanel (graphics, 0, 160 - TextMetrics . lineSpacing - TextMetrics . baseline - 5, 240, TextMetrics . lineSpacing * 3 + 10, false);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . text, 0, this . text . length, 120, 160 - TextMetrics . lineSpacing - TextMetrics . baseline, 17);
        graphics . drawChars (this . lastLine, 0, this . lastLine . length, 120 - TextMetrics . charWidth - 18, 160 - TextMetrics . baseline, 17);
        graphics . setColor (this . accentColor);
        Painter . drawSymbols (graphics, this . symbolsLeft, -1, 120, 160, 2);
        Painter . drawSymbols (graphics, this . symbolsRight, -1, 120 + TextMetrics . charWidth + 18, 160, 2);
        Painter . drawNumber (graphics, this . value, 120 + TextMetrics . charWidth + 24, 158, 7, 3);
        graphics . setColor (this . textColor);
        graphics . drawChars (this . subtitle, 0, this . subtitle . length, 120, 160 - TextMetrics . baseline + TextMetrics . lineSpacing, 17);
        break;
    }
  }

  /**
   * Acts only on the confirm key mask 4112 and should be called once per frame after input is
   * polled.
   */
  public final void update () {
    if (KeyState . isPressed (4112)) {
      switch (this . state) {
      case 0:
        if (this . text != null) {
          // First press while typing reveals everything; `render` still stops at the three-line
          // page limit.
          this . charPos = this . text . length;
        }
        // Modes 4 and up have no typing animation, so they move straight to the waiting state.
        if (this . mode >= 4) {
          this . state = 1;
        }
        break;
      case 1:
        // When the whole text has been shown, the press closes the dialog by clearing the global
        // redraw flag.
        if (this . charPos >= this . text . length) {
          Renderer . redraw = false;
        }
        this . startIndex = this . charPos;
        ++this . tick;
        // Carries the last inline colour over to the start of the next page.
        this . textColor = this . currentColor;
        this . state = 0;
        break;
      }
    }
  }

  /**
   * With a nonzero group it finds the table row for (group, key), swaps in that row's frame sheet
   * only if the loaded id differs, and sets its frame and frame type. It then returns -1, the mode
   * value that paints the frame sheet, or 0 if no row matches. With group 0, key 0, 1 and 2 map to
   * 2, 3 and 1, and any other key maps to 0.
   */
  public static byte lookupEffect (byte group, byte key, byte frame) {
    if (group != 0) {
      for (int row = 0; row < DialogView . table . length; row++) {
        if (DialogView . table [row] [0] == group && DialogView . table [row] [1] == key) {
          if (GameMenuScreen . frameSheet == null || GameMenuScreen . frameSheet . id != DialogView . table [row] [2]) {
            GameMenuScreen . frameSheet = ResourceLoader . load ("/f/" + DialogView . table [row] [2]);
            GameMenuScreen . frameSheet . id = DialogView . table [row] [2];
          }
          GameMenuScreen . frameSheet . setFrame (frame);
          GameMenuScreen . frameSheet . frameType = DialogView . table [row] [3];
          return -1;
        }
      }
      return 0;
    }
    switch (key) {
      case 0:
        return 2;
      case 1:
        return 3;
      case 2:
        return 1;
    }
    return 0;
  }

  public final void setMode (int newMode, char [] chars) {
    int requested = newMode;
    // mode 12 behaves like mode 3 but starts with the whole text shown
    if (newMode == 12) {
      newMode = 3;
    }
    this . mode = (byte) newMode;
    // Colours: mode 2 is red and mode 3 (also requested as 12) is yellow; mode 6 and the rest are
    // white.
    switch (newMode) {
      case 2:
        this . textColor = 16711680;
        break;
      case 3:
        this . textColor = 16776960;
        break;
      case 5:
        this . textColor = 16777215;
        this . lineBuffer = new char [9];
        // Remainder length is len - (len-1)/9*9, always 1 to 9. For len 20 it is 20 - 18 = 2, so
        // characters 18 and 19. For len 18 it is 18 - 9 = 9.
        this . lastLine = new char [chars . length - (chars . length - 1) / 9 * 9];
        for (int index = 0; index < this . lastLine . length; index++) {
          this . lastLine [index] = chars [index + (chars . length - 1) / 9 * 9];
        }
        break;
      case 6:
        this . textColor = 16777215;
        this . text = chars;
        // The grid has no typing step, so it starts in the waiting state and returns early with
        // its own 160-pixel width.
        this . state = 1;
        this . tick = 0;
        this . charPos = 0;
        this . blinkTimer = 0;
        this . scrollOffset = 0;
        this . charsPerLine = 160 / TextMetrics . charWidth;
        // Splits the leftover pixels between both sides. For charWidth 12, (160 - 156) >> 1 = 2.
        this . offsetX = 160 - TextMetrics . charWidth * this . charsPerLine >> 1;
        this . pageSize = this . charsPerLine << 1;
        Renderer . redraw = true;
        return;
      default:
        this . textColor = 16777215;
        break;
    }
    this . text = chars;
    this . currentColor = this . textColor;
    this . scrollOffset = 0;
    this . tick = 0;
    this . charPos = 0;
    this . startIndex = 0;
    this . state = 0;
    this . blinkTimer = 0;
    // For example, charWidth 12 gives 17 characters per line and offsetX (210 - 204) >> 1 = 3.
    this . charsPerLine = 210 / TextMetrics . charWidth;
    this . offsetX = 210 - TextMetrics . charWidth * this . charsPerLine >> 1;
    this . pageSize = this . charsPerLine << 1;
    Renderer . redraw = true;
    if (requested == 12) {
      this . charPos = this . text . length - 1;
    }
  }

  /**
   * Height is rows × 14 plus one text line plus 22, with rows = ceil(items / 2). For 3 items that
   * is 2 × 14 + lineSpacing + 22.
   */
  public final void showResult (int resultIndex) {
    this . mode = 9;
    this . state = 1;
    this . dialogHeight = (ResultTable . equipSlots [resultIndex] . length + 1 >> 1) * 14 + TextMetrics . lineSpacing + 22;
    this . startIndex = resultIndex;
    Renderer . redraw = true;
  }

  /**
   * The hint only shows in modes -1 and 0, and it stays set until replaced.
   */
  public final void setModeWithHint (int newMode, char [] chars, String hintText) {
    this . hint = hintText;
    this . setMode (newMode, chars);
  }

  /**
   * Mode 7 has no typing step; the first confirm press sets `state` to 1 and the second closes the
   * dialog.
   */
  public final void setSymbolText (char [] chars, short [] symbolData, int unused) {
    this . mode = 7;
    this . tick = 0;
    this . charPos = 0;
    this . state = 0;
    this . blinkTimer = 0;
    this . text = chars;
    this . symbols = symbolData;
    this . textColor = 16777215;
    this . currentColor = 16777215;
    this . accentColor = 16711680;
    this . charsPerLine = 210 / TextMetrics . charWidth;
    this . pageSize = this . charsPerLine << 1;
    Renderer . redraw = true;
  }

  /**
   * Mode 10; `color` is used only for the symbol line.
   */
  public final void setAnswerText (char [] chars, short [] symbolData, char [] extraText, int color) {
    this . mode = 10;
    this . tick = 0;
    this . charPos = 0;
    this . state = 0;
    this . blinkTimer = 0;
    this . text = chars;
    this . symbols = symbolData;
    this . subText = extraText;
    this . textColor = 16777215;
    this . currentColor = 16777215;
    this . accentColor = color;
    this . charsPerLine = 210 / TextMetrics . charWidth;
    this . pageSize = this . charsPerLine << 1;
    Renderer . redraw = true;
  }

  /**
   * Mode 11 stores its left text in `lastLine` and its bottom text in `subtitle`, so it overwrites
   * the mode 5 remainder row.
   */
  public final void setFormula (char [] chars, char [] leftText, short [] leftSymbols, short [] rightSymbols, int number, char [] bottomText) {
    mode = 11;
    tick = 0;
    charPos = 0;
    state = 0;
    blinkTimer = 0;
    text = chars;
    lastLine = leftText;
    symbolsLeft = leftSymbols;
    symbolsRight = rightSymbols;
    value = number;
    subtitle = bottomText;
    textColor = 16777215;
    currentColor = 16777215;
    accentColor = 16711680;
    charsPerLine = 210 / TextMetrics . charWidth;
    pageSize = charsPerLine << 1;
    Renderer . redraw = true;
  }

  /**
   * Mode 4 stores the second line in `lineBuffer`, so it overwrites the mode 5 scratch row.
   */
  public final void setLines (char [] firstLine, char [] secondLine) {
    this . mode = 4;
    this . tick = 0;
    this . charPos = 0;
    this . state = 0;
    this . blinkTimer = 0;
    this . text = firstLine;
    this . lineBuffer = secondLine;
    this . textColor = 16777215;
    this . charsPerLine = 210 / TextMetrics . charWidth;
    this . pageSize = this . charsPerLine << 1;
    Renderer . redraw = true;
  }

  /**
   * Independent of the dialog state. `renderBanner` counts `duration` down once per call and
   * clears `Renderer.needsRedraw` when it runs out.
   */
  public final void setTitleAndMessage (String titleText, String messageText, int duration, int bannerMode) {
    this . titleColor = 16777215;
    this . title = titleText;
    this . message = messageText;
    this . timer = duration;
    this . displayMode = bannerMode;
    Renderer . needsRedraw = true;
  }

  public final void renderBanner(Graphics graphics) { switch (displayMode) {
   case 0: GameMenuScreen . getInstance () . drawPalettePanel (graphics, 26, 120 - (TextMetrics . charWidth << 2), 10, TextMetrics . charWidth << 3, 30);
    graphics . setColor (this . titleColor);
    graphics . drawString (this . title, 120, 25 - TextMetrics . baseline, 17);
    break;
   case 1: graphics . setColor (0);
    graphics . drawLine (120 - (TextMetrics . charWidth << 2), 53, 120 + (TextMetrics . charWidth << 2), 53);
    graphics . drawLine (120 - (TextMetrics . charWidth << 2), 54, 120 + (TextMetrics . charWidth << 2), 54);
    // title slides up above the line, message slides down below it
    graphics . setClip (0, 0, 240, 53);
    // The slide fraction is min(40 - timer, 20) / 20, so the title rises by one line height over
    // the 20 calls after the timer reaches 40. At timer 40 it sits just under the clip and is
    // hidden.
    Painter . drawOutlinedText (graphics, this . title, 120, 53 + TextMetrics . lineSpacing - 4 - TextMetrics . lineSpacing * (40 - this . timer > 20 ? 20 : 40 - this . timer) / 20, 33, 3083577, 13511234);
    graphics . setClip (0, 53, 240, 53);
    Painter . drawOutlinedText (graphics, this . message, 120, 53 - TextMetrics . lineSpacing + 4 + TextMetrics . lineSpacing * (40 - this . timer > 20 ? 20 : 40 - this . timer) / 20, 17, 3083577, 13511234);
    graphics . setClip (0, 0, 240, 320);
    break;
 }this . timer--;
  if (this . timer < 0) {
    this . timer = 0;
    Renderer . needsRedraw = false;
  } }

  
}
