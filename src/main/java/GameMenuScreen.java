import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor is private, so getInstance and initLabelsAndGet are the only ways to reach the
 * instance. Most state is held in instance fields, but the sprite sheets, spriteTable, needsRedraw
 * and isLoadingScene are static and shared with the classes that call in.
 */
public final class GameMenuScreen {
   /**
    * Created on the first getInstance call and then returned by it and by initLabelsAndGet;
    * nothing in this class sets it back to null.
    */
   private static GameMenuScreen instance;
   /**
    * Current screen: 0 is the top menu and 1 to 7 are opened by setScreen(selectedIndex + 1).
    * setScreen stores it through a byte cast, and both updateInput and paint switch on it, so a
    * value outside 0..7 makes both of them do nothing.
    */
   public int screenState;
   /**
    * Step within the current screen, such as a popup, a gauge or a confirm dialog; setScreen and
    * resetAll zero it. Its meaning depends on the screen: in screen 3 it runs 0..6 through
    * updateTradeInput, in screen 2 value 1 is the timing gauge and value 2 is the SmsShop overlay,
    * and in updateShopInput it runs 0..2.
    */
   private int subState;
   /**
    * Highlighted top-menu entry, 0..6, wrapping at both ends; confirming opens screen
    * selectedIndex + 1.
    */
   public int selectedIndex;
   /**
    * Row cursor reused by many screens. It is the recipe row in screen 2, the shop or inventory
    * tab in screen 3, the list row in screens 4 to 7, the position in the map list for
    * updateSelectMenu, and the grid row in updateShopInput.
    */
   private int cursorRow;
   /**
    * Second cursor, reused like cursorRow. It is the recipe column in screen 2, the visible grid
    * row 0..3 in screen 3, the menu choice in screen 4 and in screen 7's dialogs, the help scroll
    * position in screen 7 sub-state 3, the tab in screen 6, and the grid column in
    * updateShopInput.
    */
   private int cursorCol;
   /**
    * Slot within a six-wide grid row in screen 3, key slot 0..3 in screen 5 sub-state 2, and the
    * purchase quantity 1..100 in updateShopInput.
    */
   private int cursorSlot;
   /**
    * Row of actionMenus shown in the trade popup, picked when a grid slot is confirmed;
    * updateShopInput reuses it to hold the total price of the pending purchase.
    */
   private int actionIndex;
   /**
    * Highlighted entry of the trade popup. updateShopInput reuses it as the outcome of the last
    * purchase, read when the message is dismissed: 1 for too little gold, 2 for bought.
    */
   private int optionIndex;
   /**
    * Amount in the buy dialog (1..100) or in the sell dialog (1 up to the stack size) of screen 3.
    */
   private int quantity;
   /**
    * Price for quantity: buying costs the unit price times the quantity times 15 / 10, while
    * selling pays the unit price times the quantity.
    */
   private int totalPrice;
   /**
    * Outcome remembered while a message is up and read when mask 12304 dismisses it. Value 1 opens
    * an SmsShop overlay in screens 2 and 3, and value 2 returns the trade screen to its grid.
    */
   private int resultCode;
   /**
    * Key slot 0..3 picked in trade sub-state 6 and passed to Game.setSkillSlot.
    */
   private int slotIndex;
   /**
    * Length of whatever list the current screen walks: shop entries, inventory slots up to the
    * last non-empty one, entries from buildItemList or initItemMenu, or 4 for screen 5. In
    * paintScroll it holds the number of whole lines above the line being typed.
    */
   private int itemCount = 0;
   /**
    * Rows scrolled past the top of the visible list. In paintScroll it holds the first line index
    * of the current five-line page.
    */
   private int pageOffset = 0;
   /**
    * In screen 3, offsetX and offsetY hold the item type and id of the highlighted slot, which the
    * detail panel reads; resetState and initFourSlots clear them.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Text labels as arrays of shorts, one group per screen or dialog, read as
    * spriteTable[group][index] by the drawing calls. initLabelsAndGet replaces entries at matching
    * positions with the character codes of its own strings when it runs before the instance
    * exists; otherwise these shorts stay in place.
    */
   public static final short[][][] spriteTable = new short[][][]{{{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111},
         {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}},
         {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {179, 18}, {59, 60}, {46, 47}, {214, 54}, {179, 180},
         {179, 181}, {182, 179, 181}, {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178},
         {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178}, {195, 178}, {186, 164, 181},
         {187, 89}, {188, 89}, {189, 89}, {190, 89}, {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89},
         {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}},
         {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54},
         {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
         {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
         {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}},
         {{66, 14}, {64, 65}, {215, 216, 4, 5, 217, 41}}, {{209, 210, 8, 9}, {211, 210, 8, 9}},
         {{104, 105, 12, 13}, {212, 213}},
         {{162, 163, 226, 212}, {227, 6, 155, 61}, {197, 89, 196, 230}, {228, 229, 19, 20}, {99, 100}, {64, 65},
         {101, 102}, {103, 67}},
         {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
         {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38}},
         {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
         {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
         {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
         {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
         {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164},
         {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164},
         {195, 89, 196, 164}}, {{119, 120}}, {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
         {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
         {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
         {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
         {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
         {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
         {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};
   /**
    * spriteSheet, iconSheet and uiSheet are loaded once by getInstance and used by every drawing
    * method. spriteSheet supplies the item and skill icons drawn by drawItemIcon, and iconSheet
    * supplies the four screen-7 icons and the drawGrid icons.
    */
   public static ByteAnimation spriteSheet;
   private static ByteAnimation iconSheet;
   public static ShortAnimation frameSheet;
   /**
    * uiSheet supplies most menu parts by number: the background and title parts of drawHeader, the
    * top-menu entries, the scrollbar ends and thumb, and the bar fills of drawBar.
    */
   public static ShortAnimation uiSheet;
   public static ShortAnimation toolSheet;
   /**
    * Nine spawn points (x, y) for the second row of screen 1; updateInput picks one by
    * GameLoader.stageId before moving to stage 62.
    */
   private int[][] slotPositions = new int[][]{{292, 289}, {190, 220}, {192, 129}, {162, 72}, {81, 201}, {226, 108}, {261, 176}, {109, 87}, {123, 188}};
   /**
    * Option lists for the trade and mode popups. Each value is both a label index into
    * spriteTable[8] and a case in updateTradeInput sub-state 2: 0 binds to a key slot, 2 sells, 7
    * buys, 11 closes and 16 uses. Row 1 is used by the shop tab, rows 2 to 4 by inventory items,
    * and row 0 by screen 4, because setScreen leaves actionIndex at 0.
    */
   private static final byte[][] actionMenus = new byte[][]{{16, 11}, {7, 11}, {0, 16, 2, 11}, {2, 11}, {16, 2, 11}};
   /**
    * Slide-in offset of the highlighted top-menu entry. It rises by 11 per update while below 46,
    * giving 0, 11, 22, 33, 44, 55, so it rests at 55 until the highlight moves and it restarts at
    * 0.
    */
   private int animTimer;
   /**
    * Help lines drawn five at a time by drawHelp. The help scroll in screen 7 stops at
    * menuLabels.length - 5, so the last five lines fill the box.
    */
   public final String[] menuLabels = new String[]{"< thao t\u00e1c", "Tr\u1ee3 gi\u00fap >", "", "Ph\u00edm m\u0169i t\u00ean",
         "Tr\u00ean, d\u01b0\u1edbi, tr\u00e1i, ph\u1ea3i", "Ph\u00edm s\u1ed1", "2,8,4,6", "Di chuy\u1ec3n", "",
         "Ph\u00edm Trung t\u00e2m", "Ph\u00edm s\u1ed1 5", "C\u00f4ng k\u00edch / \u0110\u1ed1i tho\u1ea1i", "",
         "C\u1ed9t ph\u00edm t\u1eaft: ", "Ph\u00edm s\u1ed1", "1,3,7,9", "S\u1eed d\u1ee5ng k\u1ef9 n\u0103ng",
         "Ph\u00edm 0 bi\u1ebfn th\u00e2n", "", "Ph\u00edm m\u1ec1m tr\u00e1i", "X\u00e1c nh\u1eadn / Menu",
         "Ph\u00edm m\u1ec1m ph\u1ea3i", "Quay l\u1ea1i"};
   /**
    * Counts 0..6 across drawFrameStyle calls of types 0 and 1; the outline shape changes whenever
    * it is a multiple of 6.
    */
   private int blinkTick = 0;
   /**
    * Hero animation counter in screens 1 and 4 (0..9, with frame frameTick / 3) and arrow nudge
    * counter in screen 3 (0..5); setScreen zeroes it.
    */
   private int frameTick = 0;
   /**
    * Marker position of the timing gauge in screen 2, kept within 60..180 around the centre 120;
    * it is not reset between attempts.
    */
   private int gaugePos = 55;
   /**
    * Width of the window centred on 120. The inner band that doubles the output is gaugeWidth * 15
    * / 100 wide.
    */
   private int gaugeWidth = 20;
   /**
    * Pixels the marker moves per update; a new value is picked every fifth tick.
    */
   private int gaugeStep = 4;
   /**
    * Gauge update count, never reset here. Every 5th tick picks a new step, and every 20th tick
    * flips the direction.
    */
   private int gaugeTicks;
   /**
    * Direction of the marker: true adds gaugeStep, false subtracts it.
    */
   private boolean gaugeUp = true;
   /**
    * Stat ids passed to Game.hero.getStat for the six numbers of screen 1, read in two rows of
    * three.
    */
   private int[] equipSlots;
   public boolean isActive;
   /**
    * Set by input and state changes and cleared at the end of paint. While it is false, paint
    * draws nothing, except on screen 6, which redraws on every call.
    */
   public static boolean needsRedraw = true;
   private static int counter = 0;
   /**
    * Counter whose parity alternates the animated icon parts in screen 7 and in drawGrid; each of
    * those draws increments it once.
    */
   private int animFrame;
   /**
    * One-shot flag: whichever of drawHeader or drawFrame runs next skips uiSheet part 25 once and
    * clears the flag. Screen 6, drawHelp, drawInfoText and drawIndicator set it.
    */
   private boolean skipFrame;
   /**
    * Shop mode from setCategory. Only mode 0 can buy, and it multiplies unit prices by 20.
    */
   private int category;
   /**
    * Index of the GameLoader.shopData tab that updateShopInput lists.
    */
   private int subCategory;
   /**
    * Five counters raised one entry at a time by tickAttempts, each up to 2.
    */
   private int[] attempts;
   private int attemptIndex;
   /**
    * Calls since the last counter step in tickAttempts; a step happens once it passes 20.
    */
   private int waitTimer;
   /**
    * Colour rows for drawPalettePanel, indexed by style. For styles 15, 16, 17, 19 and 26 the
    * first value is not a colour but the style drawn next inside the area; for example, row 15
    * starts with 20, which draws a plain drawPanel.
    */
   private static final int[][] colorPalettes = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139}, {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820}, {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0}, {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0}, {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887}, {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456}, {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0}, {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0}, {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0}, {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170}, {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
   /**
    * Short table read once from a resource by loadShortTable. It is static, so it outlives any
    * single call.
    */
   private static short[][] shortTable;
   /**
    * Optional picture behind the scroll text, loaded by loadScene and dropped by stopScene.
    */
   private Image backgroundImage;
   /**
    * Lines of the current scroll text, one short array of characters per line; null when the scene
    * has no text or has stopped.
    */
   private short[][] textLines;
   /**
    * Splash images for drawSplash: the first is drawn whole, the second through a clip that grows
    * with progress.
    */
   private Image loadingImage1;
   private Image loadingImage2;
   /**
    * True from loadScene until stopScene.
    */
   public static boolean isLoadingScene = false;
   /**
    * Scroll progress compared with scrollLength; the scene ends once it passes the length.
    */
   private short scrollPos;
   /**
    * Total scroll length: five per character of text, or 60 when the scene has no text.
    */
   private short scrollLength;
   /**
    * Step per update; while key flag 16 is set on a text scene, four times this is added instead.
    */
   private byte scrollSpeed = 1;
   /**
    * Characters of the current line shown so far. Both updateScroll and paintScroll advance it.
    */
   private byte typeCount;
   /**
    * Index of the line being typed; every five lines make a page.
    */
   private byte pageIndex;
   /**
    * List the current screen walks: skill ids 0..3 in screen 5, entry ids from buildItemList in
    * screen 6, and map entries in the selection menu. In screen 3 it is the selected inventory
    * entry itself, as type, id and count.
    */
   private short[] itemList;
   /**
    * Five rows of four shorts, each with -1 in its first place after construction.
    */
   private short[][] slots;

   /**
    * Clears the screen and the three cursors only. subState, pageOffset and the popup indexes keep
    * their values, unlike setScreen(0).
    */
   public final void resetSelection() {
      this.screenState = 0;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.cursorSlot = 0;
   }

   /**
    * Polls the SmsShop overlay each frame. Once its update returns false, the overlay is over and
    * AlchemyScene moves to state 1. needsRedraw is set first so the menu behind the overlay is
    * redrawn.
    */
   public static void refreshMenu() {
      needsRedraw = true;
      if (!SmsShop.getInstance().update()) {
         AlchemyScene.getInstance().setState(1);
      }

   }

   /**
    * Paints only the SmsShop overlay; it pairs with refreshMenu.
    */
   public static void drawOverlay(Graphics graphics) {
      SmsShop.getInstance().paint(graphics);
   }

   /**
    * Draws one of three dialogs chosen by what: 0 is a list of two save slots, 1 is a two-choice
    * box, and 2 is a question with two answers. idx is the highlighted choice, 0 or 1, and sets
    * both the text colour and the outline position.
    */
   public final void drawScreen(Graphics graphics, int what, int idx) {
      int i;
      switch(what) {
      case 0:
         graphics.setColor(2237484);
         graphics.fillRect(32, 56, 176, 208);
         UiDrawer.drawFrame(graphics, 32, 56, 176, 208, false);
         drawFrame(graphics, 45, 264, 150);
         uiSheet.drawParts(graphics, 24, 120, 96);
         UiDrawer.drawShortText(graphics, spriteTable[7][4], 1, 120, 91, 3);

         for(i = 0; i < 2; ++i) {
            graphics.setColor(2237484);
            graphics.fillRect(45, 110 + i * 65, 150, 60);
            UiDrawer.drawFrame(graphics, 45, 110 + i * 65, 150, 60, true);
            if (i == idx) {
               drawFrameStyle(graphics, 0, 151, 61, 44, 109 + i * 65);
            }

            graphics.setColor(idx == i ? 16705972 : 8164493);
            // A slot whose first value is 0 shows a centred label and its slot number. Any other
            // slot shows its slot number, a name and two level labels at fixed offsets.
            if (GameLoader.saveSlotData[i][0] == 0) {
               // Half the label width is subtracted from x 120 to centre it. The slot number
               // starts 3 pixels after the x that drawText returns.
               int w = FontRenderer.width(spriteTable[9][2]);
               UiDrawer.drawNumber(graphics, i + 1, FontRenderer.drawText(graphics, spriteTable[9][2], 120 - w / 2, 138 + i * 65) + 3, 138 + i * 65, 1, 6);
            } else {
               UiDrawer.drawNumber(graphics, i + 1, FontRenderer.drawText(graphics, spriteTable[10][1], 50, 123 + i * 65) + 3, 125 + i * 65, 1, 0);
               graphics.setColor(UiDrawer.getColor(2));
               // The stored level picks two labels the way screen 1 does: (level - 1) % 9 selects
               // among entries 15..23 and (level - 1) / 9 counts from entry 8. For example, level
               // 20 gives entries 16 and 10, the second drawn 3 pixels after the first.
               int w = FontRenderer.drawText(graphics, spriteTable[1][15 + (GameLoader.saveSlotData[i][2] - 1) % 9], 95, 149 + i * 65);
               FontRenderer.drawText(graphics, spriteTable[1][8 + (GameLoader.saveSlotData[i][2] - 1) / 9], w + 3, 149 + i * 65);
               // The name is the odd entry of GameLoader.wnTable for the stored id; id 2 reads
               // entry 5.
               UiDrawer.drawShortText(graphics, GameLoader.wnTable[(GameLoader.saveSlotData[i][1] << 1) + 1], -1, 95, 123 + i * 65, 0);
            }
         }
         break;
      case 1:
         graphics.setColor(2237484);
         graphics.fillRect(70, 118, 100, 96);
         UiDrawer.drawFrame(graphics, 70, 118, 100, 96, false);

         for(i = 0; i < 2; ++i) {
            UiDrawer.drawShortText(graphics, spriteTable[9][i], idx == i ? 3 : 0, 120, 150 + i * 30, 2);
         }

         // The outline follows idx in 30-pixel steps, matching the label rows at 150 + i * 30.
         drawFrameStyle(graphics, 2, 60, 14, 90, 142 + idx * 30);
         break;
      case 2:
         graphics.setColor(2237484);
         graphics.fillRect(70, 118, 100, 96);
         UiDrawer.drawFrame(graphics, 70, 118, 100, 96, false);
         UiDrawer.drawShortText(graphics, spriteTable[9][3], 0, 120, 139, 2);

         for(i = 0; i < 2; ++i) {
            UiDrawer.drawShortText(graphics, spriteTable[0][i + 4], idx == i ? 3 : 0, 120, 160 + i * 20, 2);
         }

         // The outline follows idx in 20-pixel steps, matching the answer rows at 160 + i * 20.
         drawFrameStyle(graphics, 2, 26, 14, 107, 152 + idx * 20);
      }

   }

   /**
    * Sets the six stat ids, the scroll defaults and the five attempt counters, and puts -1 in the
    * first place of each slots row.
    */
   private GameMenuScreen() {
      int[][][] rects = new int[][][]{{{43, 180, 72, 25}}, {{54, 204, 24, 28}, {90, 208, 33, 17}}, {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}}, {{46, 231, 38, 43}, {89, 247, 32, 20}}, {{38, 271, 74, 19}}};
      this.equipSlots = new int[]{8, 10, 9, 11, 2, 7};
      this.isActive = false;
      int[][][] panels = new int[][][]{{{15, 60, 87, 88}, {105, 60, 120, 88}, {15, 151, 209, 23}, {15, 177, 209, 116}}, {{15, 60, 104, 106}, {123, 60, 104, 106}, {15, 172, 209, 59}, {15, 234, 209, 54}}, {{15, 60, 209, 118}, {15, 184, 209, 106}}, {{15, 60, 209, 129}, {15, 196, 209, 93}}, {{15, 60, 209, 141}, {15, 209, 209, 80}}, {{15, 60, 209, 149}, {15, 216, 209, 72}}};
      this.skipFrame = false;
      this.scrollSpeed = 1;
      this.scrollLength = 0;
      this.scrollPos = 0;
      this.attempts = new int[5];
      this.slots = new short[5][4];

      for(int n = 0; n < this.slots.length; ++n) {
         this.slots[n][0] = -1;
      }

   }

   /**
    * Creates and sets up the instance on the first call: the short table, then the three sheets,
    * then GameLoader and its icons, then resetAll. Later calls return the same object without
    * loading anything again.
    */
   public static GameMenuScreen getInstance() {
      if (instance == null) {
         instance = new GameMenuScreen();
         // The short table is read before the sheets. A read failure only prints its stack trace,
         // so setup continues with shortTable still null.
         instance.loadShortTable();
         needsRedraw = true;
         uiSheet = ShortAnimation.load("/u/ut");
         spriteSheet = ByteAnimation.load("/u/p");
         iconSheet = ByteAnimation.load("/u/sShop");
         GameLoader.getInstance();
         GameLoader.loadNavIcons();
         // resetAll runs after the table and the GameLoader calls; the loading images are only read when
         // still missing.
         instance.resetAll();
         if (instance.loadingImage1 == null) {
            instance.loadingImage1 = Utils.loadImage("/u/loading1");
            instance.loadingImage2 = Utils.loadImage("/u/loading2");
         }

         return instance;
      } else {
         return instance;
      }
   }

   /**
    * Reads the table only while the static field is null. If reading throws, the stack trace is
    * printed, the field stays null, and a later call tries again.
    */
   private void loadShortTable() {
      if (shortTable == null) {
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));

         try {
            shortTable = Utils.readShortTable(dis);
            dis.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Handles one update of keys for the current screen. Each consumeKeyFlag call tests one key
    * mask, and the branches form if-else chains, so at most one key acts per update. While
    * AlchemyScene.awaitingInput is set, a message is up and only mask 12304 is read, to dismiss
    * it.
    */
   public final void updateInput() {
      // Any pending key forces a redraw, even when no branch below uses it.
      if (GameView.keyFlags != 0) {
         needsRedraw = true;
      }

      switch(this.screenState) {
      case 0:
         if (this.animTimer < 46) {
            this.animTimer += 11;
            needsRedraw = true;
         }

         // While a message is up, mask 12304 only dismisses it and requests a redraw; no menu key
         // is read in that update.
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
               AlchemyScene.requestRedraw();
            }
         } else if (GameView.consumeKeyFlag(8)) {
            // The index is pre-decremented and then wrapped, so going up from 0 lands on 6. The
            // slide offset restarts at 0 so the new highlight slides in.
            this.selectedIndex = --this.selectedIndex < 0 ? 6 : this.selectedIndex;
            this.animTimer = 0;
            AlchemyScene.requestRedraw();
         } else if (GameView.consumeKeyFlag(4)) {
            this.selectedIndex = ++this.selectedIndex > 6 ? 0 : this.selectedIndex;
            this.animTimer = 0;
            AlchemyScene.requestRedraw();
         } else if (GameView.consumeKeyFlag(8192)) {
            // Mask 8192 leaves the menu entirely by putting AlchemyScene in state 1.
            AlchemyScene.getInstance().setState(1);
         } else if (GameView.consumeKeyFlag(4112)) {
            // Entries 1 and 3 (screens 2 and 4) stay locked until AlchemyScene.ready is set.
            if ((this.selectedIndex == 3 || this.selectedIndex == 1) && !AlchemyScene.ready) {
               TextDialog.getInstance().startText(5, "C\u00f4ng n\u0103ng n\u00e0y ch\u01b0a k\u00edch ho\u1ea1t".toCharArray());
            } else {
               // Entries 0..6 open screens 1..7, with every cursor reset by setScreen.
               this.setScreen(this.selectedIndex + 1);
            }
         }
         break;
      case 1:
         switch(this.subState) {
         case 0:
            // Sub-state 0 of screen 1 redraws on every update because the hero preview animates.
            needsRedraw = true;
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
               }
            } else if (GameView.consumeKeyFlag(12)) {
               // Mask 12 toggles between the two rows: row 0 is the upgrade, and row 1 is the
               // stage change below.
               this.cursorRow = this.cursorRow == 1 ? 0 : 1;
            } else if (GameView.consumeKeyFlag(8192)) {
               this.setScreen(0);
            } else if (GameView.consumeKeyFlag(4112)) {
               // Upgrade stops once Game.itemSlots[0][3] exceeds 8; the second row needs Game.playerLevel of at least
               // 36 and Game.flyLocked clear.
               if (this.cursorRow == 0 && Game.itemSlots[0][3] > 8) {
                  TextDialog.getInstance().startText(5, "Huy\u1ec1n Tr\u1ecdng X\u00edch \u0111\u00e3 \u0111\u1ea1t c\u00e2\u0301p b\u00e2\u0323c cao nh\u00e2\u0301t".toCharArray());
               } else if (this.cursorRow == 1 && Game.playerLevel < 36) {
                  TextDialog.getInstance().startText(5, "Th\u1ef1c l\u1ef1c ch\u01b0a \u0111\u1ea1t t\u1edbi \u0110\u1ea5u V\u01b0\u01a1ng".toCharArray());
               } else if (this.cursorRow == 1 && Game.flyLocked) {
                  TextDialog.getInstance().startText(5, "Kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng l\u00fac n\u00e0y".toCharArray());
               } else {
                  // Row 1 sets a spawn point and leaves for stage 62; row 0 opens the upgrade
                  // dialog in sub-state 1.
                  if (this.cursorRow == 1) {
                     label486: {
                        // Maps the current scene id GameLoader.stageId to one of the slotPositions entries;
                        // ids 14 and below or exactly 37 use entry 0, ids in no listed range keep
                        // the old GameLoader.spawnX and GameLoader.spawnY.
                        if (GameLoader.stageId > 14 && GameLoader.stageId != 37) {
                           // For example, stageId 30 falls in 28..36 and spawns at
                           // slotPositions[2], (192, 129). stageId 60 matches none of these
                           // ranges, so the previous GameLoader.spawnX and spawnY are kept.
                           if (GameLoader.stageId >= 15 && GameLoader.stageId <= 26 || GameLoader.stageId >= 48 && GameLoader.stageId <= 54) {
                              GameLoader.spawnX = this.slotPositions[1][0];
                              GameLoader.spawnY = this.slotPositions[1][1];
                              break label486;
                           }

                           if (GameLoader.stageId >= 28 && GameLoader.stageId <= 36 || GameLoader.stageId == 77) {
                              GameLoader.spawnX = this.slotPositions[2][0];
                              GameLoader.spawnY = this.slotPositions[2][1];
                              break label486;
                           }

                           if (GameLoader.stageId >= 40 && GameLoader.stageId <= 47) {
                              GameLoader.spawnX = this.slotPositions[3][0];
                              GameLoader.spawnY = this.slotPositions[3][1];
                              break label486;
                           }

                           if (GameLoader.stageId == 55 || GameLoader.stageId == 27) {
                              GameLoader.spawnX = this.slotPositions[4][0];
                              GameLoader.spawnY = this.slotPositions[4][1];
                              break label486;
                           }

                           if (GameLoader.stageId == 38 || GameLoader.stageId == 39 || GameLoader.stageId == 56 || GameLoader.stageId == 57) {
                              GameLoader.spawnX = this.slotPositions[5][0];
                              GameLoader.spawnY = this.slotPositions[5][1];
                              break label486;
                           }

                           if (GameLoader.stageId >= 78 && GameLoader.stageId <= 82) {
                              GameLoader.spawnX = this.slotPositions[6][0];
                              GameLoader.spawnY = this.slotPositions[6][1];
                              break label486;
                           }

                           if (GameLoader.stageId >= 64 && GameLoader.stageId <= 76 || GameLoader.stageId == 84) {
                              GameLoader.spawnX = this.slotPositions[7][0];
                              GameLoader.spawnY = this.slotPositions[7][1];
                              break label486;
                           }

                           if (GameLoader.stageId == 83) {
                              GameLoader.spawnX = this.slotPositions[8][0];
                              GameLoader.spawnY = this.slotPositions[8][1];
                              break label486;
                           }
                        } else {
                           GameLoader.spawnX = this.slotPositions[0][0];
                           GameLoader.spawnY = this.slotPositions[0][1];
                        }
                     }

                     // Whatever spawn was chosen, the target becomes stage 62 and AlchemyScene
                     // state 0 takes over from the menu.
                     GameLoader.stageId = 62;
                     AlchemyScene.getInstance().setState(0);
                  } else {
                     // cursorRow is always 0 here because row 1 was handled above, so this enters
                     // sub-state 1.
                     this.subState = this.cursorRow + 1;
                  }
               }
            }
            break;
         case 1:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.subState = 0;
            } else if (GameView.consumeKeyFlag(4112)) {
               // The cost checked and then taken is Game.itemSlots[0][3] + 1, read before the increment
               // below.
               if (Game.getInstance().hasEnough(4, 0, Game.itemSlots[0][3] + 1)) {
                  // Example: with Game.itemSlots[0][3] at 3, the check and the charge both use 4
                  // of item (4, 0), and the value then becomes 4. Game.hero.loadStageStats is
                  // called after the increment, so it sees the new value.
                  Game.getInstance().consume(4, 0, Game.itemSlots[0][3] + 1);
                  Game.itemSlots[0][3]++;
                  TextDialog.getInstance().startText(5, "C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng".toCharArray());
                  Game.hero.loadStageStats();
                  this.subState = 0;
               } else {
                  TextDialog.getInstance().startText(5, "Vi\u00eam Tinh Th\u1ea1ch kh\u00f4ng \u0111\u1ee7".toCharArray());
               }
            }
            break;
         case 2:
            // Sub-state 2 only waits for mask 8192 to return to sub-state 0.
            if (GameView.consumeKeyFlag(8192)) {
               this.subState = 0;
            }
         }
         break;
      case 2:
         // Screen 2 redraws on every update so the gauge can move.
         needsRedraw = true;
         switch(this.subState) {
         case 0:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
                  switch(this.resultCode) {
                  case 1:
                     // Dismissing the lock message with resultCode 1 starts the SmsShop.smsNoCD
                     // script. Updates then go to sub-state 2 until the overlay ends, and
                     // resultCode is cleared so a later message does not reopen it.
                     SmsShop.getInstance().startScript(SmsShop.smsNoCD, 2);
                     AlchemyScene.showingPopup = true;
                     this.subState = 2;
                     this.resultCode = 0;
                     break;
                  default:
                     break;
                  }
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.setScreen(0);
            } else if (GameView.consumeKeyFlag(4)) {
               // Down: when the cursor is on the last visible row 4, the list scrolls and
               // pageOffset stops at 5; otherwise the cursor moves and stops at 4. Rows 0..9 of
               // pageOffset + cursorRow are therefore reachable. pageOffset is updated first
               // because its test reads the old cursorRow; for example, cursorRow 4 with
               // pageOffset 5 stays at 4 and 5.
               this.pageOffset = this.cursorRow == 4 && ++this.pageOffset > 5 ? 5 : this.pageOffset;
               this.cursorRow = ++this.cursorRow > 4 ? 4 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(8)) {
               // Up mirrors down: the list scrolls back only from row 0, and both values stop at
               // 0.
               this.pageOffset = this.cursorRow == 0 && --this.pageOffset < 0 ? 0 : this.pageOffset;
               this.cursorRow = --this.cursorRow < 0 ? 0 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(3)) {
               this.cursorCol = this.cursorCol == 1 ? 0 : 1;
            } else if (GameView.consumeKeyFlag(4112) && Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][0] != -1) {
               // Row 0 cannot be taken while SmsShop.cooldowns[7] is non-negative; resultCode 1 makes the
               // message dismissal open the SmsShop.smsNoCD overlay.
               if (SmsShop.cooldowns[7] >= 0 && this.pageOffset + this.cursorRow == 0) {
                  TextDialog.getInstance().startText(5, "Kh\u00f4ng l\u1ea5y \u0111\u01b0\u1ee3c ph\u01b0\u01a1ng thu\u1ed1c!".toCharArray());
                  this.resultCode = 1;
               } else {
                  // The recipe index is the row times two plus the column; for example, row 3,
                  // column 1 is recipe 7. A recipe row holds the output count (-1 for none), the
                  // number of ingredients, and then (ingredient id, needed count) pairs.
                  int recipe = (this.pageOffset + this.cursorRow << 1) + this.cursorCol;
                  int found = 0;
                  boolean enough = false;

                  // a short stack of any ingredient fails at once; the recipe is met once every ingredient is counted
                  scan: {
                     // Every inventory slot is checked against every ingredient, and only slots of
                     // type 2 can match. A matching slot holding less than the needed amount ends
                     // the scan with enough still false.
                     for(int slot = 0; slot < Game.inventory[1].length; ++slot) {
                        for(int k = 0; k < Game.recipeTable[recipe][1]; ++k) {
                           if (2 == Game.inventory[1][slot][0] && Game.recipeTable[recipe][2 + (k << 1)] == Game.inventory[1][slot][1]) {
                              if (Game.inventory[1][slot][2] < Game.recipeTable[recipe][2 + (k << 1) + 1]) {
                                 break scan;
                              }

                              ++found;
                           }
                        }

                        if (found == Game.recipeTable[recipe][1]) {
                           enough = true;
                           break scan;
                        }
                     }

                     enough = found == Game.recipeTable[recipe][1];
                  }

                  if (enough) {
                     if (this.pageOffset + this.cursorRow == 0) {
                        this.gaugeWidth = 130;
                     } else if (this.pageOffset + this.cursorRow - Game.getTier() > 2) {
                        this.gaugeWidth = 13;
                     } else if (this.pageOffset + this.cursorRow - Game.getTier() < -2) {
                        this.gaugeWidth = 117;
                     } else {
                        // Pass window width from the gap between the recipe row and Game.getTier(); e.g.
                        // getTier() = 3, row 2 gives 130 * (50 + 15) / 100 = 84. Gaps over 2 either way
                        // are clamped to 13 and 117 by the branches above; row 0 always gets the
                        // full 130.
                        this.gaugeWidth = 130 * (50 + 15 * (Game.getTier() - this.pageOffset - this.cursorRow)) / 100;
                     }

                     // Sub-state 1 starts the gauge with the width just set. The marker keeps its
                     // last position and direction from any earlier run.
                     this.subState = 1;
                  } else {
                     TextDialog.getInstance().startText(5, "T\u00e0i li\u1ec7u kh\u00f4ng \u0111\u1ee7! C\u00f3 th\u1ec3 \u0111\u1ebfn b\u1ea3o kh\u1ed1 t\u00f9y th\u00e2n trong c\u1eeda h\u00e0ng mua s\u1eafm!".toCharArray());
                     this.resultCode = 0;
                  }
               }
            }
            break;
         case 1:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
                  AlchemyScene.requestRedraw();
                  this.subState = 0;
               }
            } else {
               // The direction flips at either end of 60..180 and on every 20th tick. The tick is
               // tested before the count rises, so tick 0 flips too.
               if (this.gaugePos >= 180 || this.gaugePos <= 60 || this.gaugeTicks % 20 == 0) {
                  this.gaugeUp = !this.gaugeUp;
               }

               ++this.gaugeTicks;
               // Every fifth tick a new step is picked. Only the initial step of 4 is below 5, so
               // it is replaced with 5 + Utils.random(0, 20); after that every step is at least 5
               // and is replaced with 5 + Utils.random(0, 10).
               if (this.gaugeTicks % 5 == 0) {
                  if (this.gaugeStep < 5) {
                     this.gaugeStep = 5 + Utils.random(0, 20);
                  } else {
                     this.gaugeStep = 5 + Utils.random(0, 10);
                  }
               }

               if (this.gaugeUp) {
                  this.gaugePos += this.gaugeStep;
               } else {
                  this.gaugePos -= this.gaugeStep;
               }

               // The marker is clamped to the gauge ends, so the next update finds it at an end
               // and reverses.
               if (this.gaugePos >= 180) {
                  this.gaugePos = 180;
               }

               if (this.gaugePos <= 60) {
                  this.gaugePos = 60;
               }

               // Confirming uses up every ingredient first, whatever the outcome.
               if (GameView.consumeKeyFlag(4112)) {
                  for(int i = 0; i < Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][1]; ++i) {
                     Game.getInstance().consume(2, Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][2 + (i << 1)], Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][2 + (i << 1) + 1]);
                  }

                  // The output count doubles while SmsShop.cooldowns[6] is negative, before the band bonus
                  // below can double it again.
                  short amount = (short)(Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][0] * (SmsShop.cooldowns[6] < 0 ? 2 : 1));
                  // The bands are tested from the inside out around x 120. With gaugeWidth 84, the
                  // inner band is 120 ± 6 and gives twice the amount, the outer band is 120 ± 42
                  // and gives the amount, and anywhere else gives no item and half the experience.
                  if (this.gaugePos >= 120 - (this.gaugeWidth >> 1) * 15 / 100 && this.gaugePos <= 120 + (this.gaugeWidth >> 1) * 15 / 100) {
                     Game.getInstance().addItem(new short[]{3, (short)((this.pageOffset + this.cursorRow << 1) + this.cursorCol), (short)(amount << 1)});
                     // Experience is 800 for row 0, 0 when Game.getTier() is 9, else row * 25 + 10, e.g.
                     // row 3 gives 85.
                     Game.addAlchemyExp(this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10));
                     // The message shows the recipe's name entry from GameLoader.medicineTable, at
                     // twice the recipe index, and the amount that was added.
                     TextDialog.getInstance().startWithIconPair("Luy\u1ec7n ch\u1ebf th\u00e0nh c\u00f4ng".toCharArray(), "\u0110\u1ea1t \u0111\u01b0\u1ee3c".toCharArray(), GameLoader.medicineTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol << 1], spriteTable[11][0], amount << 1, ("T\u00ecm \u0111\u01b0\u1ee3c" + (this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10)) + "\u0110i\u1ec3m kinh nghi\u1ec7m luy\u1ec7n d\u01b0\u1ee3c").toCharArray());
                  } else if (this.gaugePos >= 120 - (this.gaugeWidth >> 1) && this.gaugePos <= 120 + (this.gaugeWidth >> 1)) {
                     Game.getInstance().addItem(new short[]{3, (short)((this.pageOffset + this.cursorRow << 1) + this.cursorCol), amount});
                     Game.addAlchemyExp(this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10));
                     TextDialog.getInstance().startWithIconPair("Luy\u1ec7n ch\u1ebf th\u00e0nh c\u00f4ng".toCharArray(), "\u0110\u1ea1t \u0111\u01b0\u1ee3c".toCharArray(), GameLoader.medicineTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol << 1], spriteTable[11][0], amount, ("T\u00ecm \u0111\u01b0\u1ee3c" + (this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10)) + "\u0110i\u1ec3m kinh nghi\u1ec7m luy\u1ec7n d\u01b0\u1ee3c").toCharArray());
                  } else {
                     // Outside both bands, half the experience is added, rounded down: row 3 gives
                     // 85 / 2 = 42.
                     Game.addAlchemyExp((this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10)) / 2);
                     TextDialog.getInstance().startText(5, ("Luy\u1ec7n ch\u1ebf th\u1ea5t b\u1ea1i! T\u00ecm \u0111\u01b0\u1ee3c" + ((this.pageOffset + this.cursorRow == 0 ? 800 : (Game.getTier() == 9 ? 0 : (this.pageOffset + this.cursorRow) * 25 + 10)) / 2) + "\u0110i\u1ec3m kinh nghi\u1ec7m luy\u1ec7n d\u01b0\u1ee3c").toCharArray());
                  }

                  // The game is saved after every attempt, success or failure, to the record name
                  // picked by GameLoader.selection.
                  GameLoader.getInstance().saveRecord(GameLoader.selection == 0 ? "dpcq_1" : "dpcq_2");
               } else if (GameView.consumeKeyFlag(8192)) {
                  // Mask 8192 leaves the gauge without using any ingredients.
                  this.subState = 0;
               }
            }
            break;
         case 2:
            // Runs the SmsShop overlay until its update returns false, then clears the popup flag
            // and returns to the recipe list.
            if (!SmsShop.getInstance().update()) {
               AlchemyScene.showingPopup = false;
               AlchemyScene.requestRedraw();
               this.subState = 0;
            }
         }
         break;
      case 3:
         needsRedraw = true;
         // Screen 3 has its own state machine, in updateTradeInput.
         this.updateTradeInput();
         break;
      case 4:
         needsRedraw = true;
         switch(this.subState) {
         case 0:
            if (GameView.consumeKeyFlag(8192)) {
               this.setScreen(0);
            } else if (GameView.consumeKeyFlag(1)) {
               // Screen 4 cycles through four rows with masks 1 and 2, wrapping at both ends.
               this.cursorRow = ++this.cursorRow > 3 ? 0 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(2)) {
               this.cursorRow = --this.cursorRow < 0 ? 3 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(4112)) {
               // Opens the two-entry menu actionMenus[0], with its first entry chosen.
               this.cursorCol = 0;
               this.subState = 1;
            }
            break;
         case 1:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
                  this.cursorCol = 0;
                  this.subState = 0;
               }
            } else if (GameView.consumeKeyFlag(4112)) {
               if (this.cursorCol == 0) {
                  // Rows 0..2 need Game.fireFormCount of at least the row; row 3 needs SmsShop.cooldowns[6] negative. The
                  // stored value is row + 1, so Game.modeData[1] runs 1..4 and setScreen(4) maps it back.
                  if (Game.fireFormCount < this.cursorRow && this.cursorRow != 3 || this.cursorRow == 3 && SmsShop.cooldowns[6] >= 0) {
                     // When the requirement fails and the row is not the current mode, a message
                     // says so; choosing the current mode in that case shows nothing.
                     if (Game.modeData[1] != this.cursorRow + 1) {
                        TextDialog.getInstance().startText(5, "Kh\u00f4ng \u0111\u1ea1t \u0111\u01b0\u1ee3c".toCharArray());
                     }
                  } else {
                     if (Game.modeData[1] != this.cursorRow + 1) {
                        // The mode changes only when it differs. The current sprite is kept in
                        // sprites[3], and the effect sprite is loaded as e1 for mode 3 and as e
                        // followed by the mode otherwise; for example, mode 2 loads e2. If
                        // Game.transformed is set, the hero's advanceStage runs after the switch.
                        Game.modeData[1] = this.cursorRow + 1;
                        Hero player = Game.hero;
                        player.sprites[3] = player.sprite;
                        if (Game.modeData[1] != -1) {
                           if (Game.modeData[1] == 3) {
                              player.effect = Sprite.load("e1");
                           } else {
                              player.effect = Sprite.load("e" + Game.modeData[1]);
                           }
                        }

                        if (Game.transformed) {
                           Game.hero.advanceStage();
                        }
                     }

                     // The success message is shown whether or not the mode actually changed.
                     TextDialog.getInstance().startText(5, "S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng".toCharArray());
                  }
               } else {
                  this.cursorCol = 0;
                  this.subState = 0;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.subState = 0;
            } else if (GameView.consumeKeyFlag(12)) {
               // Mask 12 toggles between the two menu entries.
               this.cursorCol = this.cursorCol == 0 ? 1 : 0;
            }
         }
         break;
      case 5:
         needsRedraw = true;
         switch(this.subState) {
         case 0:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.setScreen(0);
            } else if (GameView.consumeKeyFlag(4)) {
               // Screen 5 cycles through four skill rows with masks 4 and 8 and toggles the column
               // with mask 3. itemList is 0..3 here, so the skill id equals the row.
               this.cursorRow = ++this.cursorRow > 3 ? 0 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(8)) {
               this.cursorRow = --this.cursorRow < 0 ? 3 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(3)) {
               this.cursorCol = this.cursorCol == 1 ? 0 : 1;
            } else if (GameView.consumeKeyFlag(4112)) {
               this.cursorSlot = 0;
               // subState is set before the checks. Every column-0 branch below returns it to 0,
               // so only column 1 stays open, in sub-state 2 for key binding.
               this.subState = this.cursorCol + 1;
               // Column 0 raises the skill level, capped at 5, at the cost of one point from
               // Game.skillLevels[4]; column 1 goes to sub-state 2 to bind the skill to one of four keys.
               if (this.cursorCol == 0 && Game.skillLevels[this.itemList[this.cursorRow]] >= 5) {
                  TextDialog.getInstance().startText(5, "C\u1ea5p k\u1ef9 n\u0103ng \u0111\u00e3 \u0111\u1ea7y".toCharArray());
                  this.subState = 0;
               } else if (this.cursorCol == 0 && Game.skillLevels[4] > 0) {
                  // One point moves from Game.skillLevels[4], the pool shown at the bottom of
                  // screen 5, into the chosen skill. For example, 2 spare points and level 1
                  // become 1 and 2.
                  Game.skillLevels[4]--;
                  Game.skillLevels[this.itemList[this.cursorRow]]++;
                  Game.hero.loadStageStats();
                  TextDialog.getInstance().startText(5, "Th\u0103ng c\u1ea5p k\u1ef9 n\u0103ng th\u00e0nh c\u00f4ng".toCharArray());
                  this.subState = 0;
               } else if (this.cursorCol == 0 && Game.skillLevels[4] <= 0) {
                  TextDialog.getInstance().startText(5, "\u0110i\u1ec3m k\u1ef9 n\u0103ng kh\u00f4ng \u0111\u1ee7, h\u00e3y ch\u1ebf luy\u1ec7n Ph\u1ea7n Huy\u1ebft t\u00e1n".toCharArray());
                  this.subState = 0;
               }
            }
            break;
         case 2:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.subState = 0;
            } else if (GameView.consumeKeyFlag(1)) {
               // Masks 1 and 2 cycle the key slot through 0..3, wrapping.
               this.cursorSlot = ++this.cursorSlot > 3 ? 0 : this.cursorSlot;
            } else if (GameView.consumeKeyFlag(2)) {
               this.cursorSlot = --this.cursorSlot < 0 ? 3 : this.cursorSlot;
            } else if (GameView.consumeKeyFlag(4112)) {
               Game.getInstance();
               // Binds the skill as type 8, the type that drawItemIcon draws from
               // GameLoader.skillTable. The dialog stays open for another choice.
               Game.setSkillSlot(this.cursorSlot, 8, this.itemList[this.cursorRow]);
               TextDialog.getInstance().startText(5, "C\u00e0i \u0111\u1eb7t th\u00e0nh c\u00f4ng!".toCharArray());
            }
         }
         break;
      case 6:
         // Screen 6 has no sub-states; paint redraws it on every call regardless of needsRedraw.
         if (GameView.consumeKeyFlag(8192)) {
            this.setScreen(0);
         } else if (GameView.consumeKeyFlag(4)) {
            // Down: the list scrolls when the cursor is on row 4 and more entries lie below; the
            // cursor itself moves only while it is not on the last entry, and stops at 4. With 7
            // entries, pageOffset can reach 2, showing entries 2..6. pageOffset is updated first
            // because its test reads the old cursorRow.
            this.pageOffset = this.cursorRow == 4 && this.pageOffset < this.itemCount - 5 ? ++this.pageOffset : this.pageOffset;
            this.cursorRow = this.cursorRow < this.itemCount - 1 && ++this.cursorRow > 4 ? 4 : this.cursorRow;
         } else if (GameView.consumeKeyFlag(8)) {
            // Up scrolls back only from row 0, and both values stop at 0.
            this.pageOffset = this.cursorRow == 0 && this.pageOffset > 0 ? --this.pageOffset : this.pageOffset;
            this.cursorRow = --this.cursorRow < 0 ? 0 : this.cursorRow;
         } else if (GameView.consumeKeyFlag(3)) {
            // Mask 3 switches between the two lists and rebuilds itemList from the top.
            this.cursorCol = this.cursorCol == 1 ? 0 : 1;
            this.cursorRow = 0;
            this.pageOffset = 0;
            this.buildItemList(this.cursorCol);
         }
         break;
      case 7:
         needsRedraw = true;
         switch(this.subState) {
         case 0:
            if (GameView.consumeKeyFlag(8192)) {
               this.setScreen(0);
            } else if (GameView.consumeKeyFlag(2)) {
               // Rows 0..3 are the four icons and rows 4..7 are the list below. Masks 2 and 1 step
               // by one but wrap with 0..3 as the range: mask 2 from 0 gives 3, and mask 1 from 3
               // or from any list row gives 0.
               this.cursorRow = --this.cursorRow < 0 ? 3 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(1)) {
               this.cursorRow = ++this.cursorRow > 3 ? 0 : this.cursorRow;
            } else if (GameView.consumeKeyFlag(4)) {
               // Mask 4 drops from the icons to list row 4, then moves down the list, wrapping
               // from 7 to row 0.
               if (this.cursorRow < 4) {
                  this.cursorRow = 4;
               } else {
                  this.cursorRow = ++this.cursorRow > 7 ? 0 : this.cursorRow;
               }
            } else if (GameView.consumeKeyFlag(8)) {
               // Mask 8 moves up the list, and from row 4 or from any icon it goes to icon 3.
               if (this.cursorRow > 4) {
                  this.cursorRow = --this.cursorRow < 0 ? 7 : this.cursorRow;
               } else {
                  this.cursorRow = 3;
               }
            } else if (GameView.consumeKeyFlag(4112)) {
               // Icons 0..3 start an SmsShop script and hand updates to sub-state 5. List rows
               // 4..7 open the save dialog, the volume, the help and the exit dialog as sub-states
               // 1..4.
               switch(this.cursorRow) {
               case 0:
                  SmsShop.getInstance().startScript(SmsShop.smsN, 2);
                  this.subState = 5;
                  break;
               case 1:
                  SmsShop.getInstance().startScript(SmsShop.smsR, 2);
                  this.subState = 5;
                  break;
               case 2:
                  SmsShop.getInstance().startScript(SmsShop.smsNoCD, 2);
                  this.subState = 5;
                  break;
               case 3:
                  SmsShop.getInstance().startScript(SmsShop.smsP, 2);
                  this.subState = 5;
                  break;
               case 4:
                  this.subState = 1;
                  break;
               case 5:
                  this.subState = 2;
                  break;
               case 6:
                  this.subState = 3;
                  break;
               case 7:
                  this.subState = 4;
                  break;
               default:
                  break;
               }
            }
            break;
         case 1:
            if (AlchemyScene.awaitingInput) {
               if (GameView.consumeKeyFlag(12304)) {
                  AlchemyScene.awaitingInput = false;
                  this.cursorCol = 0;
                  this.subState = 0;
               }
            } else if (GameView.consumeKeyFlag(8)) {
               this.cursorCol = 0;
            } else if (GameView.consumeKeyFlag(4)) {
               this.cursorCol = 1;
            } else if (GameView.consumeKeyFlag(4112)) {
               switch(this.cursorCol) {
               case 0:
                  // Saving is refused while AlchemyScene reports saveDisabled; otherwise the
                  // saveRecord result picks the message.
                  if (AlchemyScene.getInstance().saveDisabled) {
                     TextDialog.getInstance().startText(5, "C\u1ea3nh n\u00e0y kh\u00f4ng cho ph\u00e9p l\u01b0u tr\u1eef".toCharArray());
                  } else if (GameLoader.getInstance().saveRecord(GameLoader.selection == 0 ? "dpcq_1" : "dpcq_2")) {
                     TextDialog.getInstance().startText(5, "L\u01b0u tr\u1eef th\u00e0nh c\u00f4ng!".toCharArray());
                  } else {
                     TextDialog.getInstance().startText(5, "L\u01b0u tr\u1eef th\u1ea5t b\u1ea1i!".toCharArray());
                  }
                  break;
               case 1:
                  this.cursorCol = 0;
                  this.subState = 0;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.cursorCol = 0;
               this.subState = 0;
            }
            break;
         case 2:
            // Volume sub-state: adjustSlider reads masks 1 and 2 on every update, and mask 8192
            // returns.
            adjustSlider();
            if (GameView.consumeKeyFlag(8192)) {
               this.subState = 0;
            }
            break;
         case 3:
            if (GameView.consumeKeyFlag(8)) {
               this.cursorCol = --this.cursorCol < 0 ? 0 : this.cursorCol;
            } else if (GameView.consumeKeyFlag(4)) {
               // The help scroll stops at menuLabels.length - 5, which is 18 for its 23 lines, so
               // the five-line box never runs past the last line.
               this.cursorCol = ++this.cursorCol >= this.menuLabels.length - 5 ? this.menuLabels.length - 5 : this.cursorCol;
            } else if (GameView.consumeKeyFlag(8192)) {
               this.cursorCol = 0;
               this.subState = 0;
            }
            break;
         case 4:
            if (GameView.consumeKeyFlag(8)) {
               this.cursorCol = 0;
            } else if (GameView.consumeKeyFlag(4)) {
               this.cursorCol = 1;
            } else if (GameView.consumeKeyFlag(4112)) {
               switch(this.cursorCol) {
               case 0:
                  // Exit releases the hero, queues MainMenu as the next screen and resets the game
                  // state, in that order.
                  Game.hero.release();
                  GameView.getInstance().setNextScreen(MainMenu.getInstance());
                  Game.getInstance().resetState();
                  break;
               case 1:
                  this.cursorCol = 0;
                  this.subState = 0;
               }
            } else if (GameView.consumeKeyFlag(8192)) {
               this.cursorCol = 0;
               this.subState = 0;
            }
            break;
         case 5:
            needsRedraw = true;
            // Sub-state 5 redraws on every update while the overlay runs, and returns to the menu
            // once SmsShop's update returns false.
            if (!SmsShop.getInstance().update()) {
               AlchemyScene.showingPopup = false;
               AlchemyScene.requestRedraw();
               this.subState = 0;
            }
         }
      }

   }

   /**
    * Sets itemCount to one past the last inventory slot with a non-zero count, or 0 if every count
    * is zero. Empty slots before that one still count; for example, counts 3, 0, 5, 0 give 3.
    */
   private void computeListSize() {
      this.itemCount = 0;

      for(int i = Game.inventory[1].length - 1; i >= 0; --i) {
         if (Game.inventory[1][i][2] != 0) {
            this.itemCount = i + 1;
            return;
         }
      }

   }

   /**
    * Builds the list for tab idx: ids 1..99 for tab 0, and 100 up to questNames.length - 1 for tab
    * 1. The count pass keeps ids whose flag is 1..98 or -1. The fill passes put the 1..98 ids
    * first, from the highest id down, and then the -1 ids in the same order.
    */
   private void buildItemList(int idx) {
      this.itemCount = 0;

      int cnt;
      for(cnt = idx == 0 ? 1 : 100; cnt < (idx == 0 ? 100 : GameLoader.questNames.length); ++cnt) {
         if (GameLoader.flagValues[cnt] > 0 && GameLoader.flagValues[cnt] < 99 || GameLoader.flagValues[cnt] == -1) {
            ++this.itemCount;
         }
      }

      this.itemList = new short[this.itemCount];
      cnt = 0;

      int entry;
      // Example for tab 0: flags 3 = 5, 7 = -1 and 9 = 2 give itemList 9, 3, 7 and itemCount 3.
      // paint then draws entry 7 in colour 6519725, the colour it uses for -1.
      for(entry = idx == 0 ? 99 : GameLoader.questNames.length - 1; entry > 0 + idx * 99; --entry) {
         if (GameLoader.flagValues[entry] > 0 && GameLoader.flagValues[entry] < 99) {
            this.itemList[cnt] = (short)entry;
            ++cnt;
         }
      }

      for(entry = idx == 0 ? 99 : GameLoader.questNames.length - 1; entry > 0 + idx * 99; --entry) {
         if (GameLoader.flagValues[entry] == -1) {
            this.itemList[cnt] = (short)entry;
            ++cnt;
         }
      }

   }

   /**
    * Shop tab setup: itemCount becomes the number of entries in GameLoader.shopData[0], and the
    * grid position and selected item are cleared.
    */
   private void resetState() {
      this.itemCount = GameLoader.shopData[0].length;
      this.pageOffset = 0;
      this.cursorCol = 0;
      this.cursorSlot = 0;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * Trade screen states: 0 the tab row, 1 the item grid, 2 the action popup, 3 buying a quantity,
    * 4 selling a quantity, 5 an SmsShop overlay, and 6 choosing a key slot.
    */
   private void updateTradeInput() {
      switch(this.subState) {
      case 0:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
            }
         } else if (GameView.consumeKeyFlag(8192)) {
            this.setScreen(0);
         } else if (GameView.consumeKeyFlag(3)) {
            // Mask 3 toggles the tab. Tab 0 lists GameLoader.shopData[0]; tab 1 lists inventory
            // slots up to the last non-empty one, using the same scan as computeListSize.
            this.cursorRow = this.cursorRow == 1 ? 0 : 1;
            if (this.cursorRow == 0) {
               this.resetState();
            } else {
               this.itemCount = 0;

               for(int i = Game.inventory[1].length - 1; i >= 0; --i) {
                  if (Game.inventory[1][i][2] != 0) {
                     this.itemCount = i + 1;
                     break;
                  }
               }

               this.pageOffset = 0;
               this.cursorCol = 0;
               this.cursorSlot = 0;
               this.offsetX = 0;
               this.offsetY = 0;
            }
         } else if (GameView.consumeKeyFlag(4116) && this.itemCount > 0) {
            this.cursorSlot = 0;
            this.subState = 1;
         }
         break;
      case 1:
         if (GameView.consumeKeyFlag(8192)) {
            this.subState = 0;
         } else if (GameView.consumeKeyFlag(4)) {
            // Down: the grid is six slots wide with four rows visible; cursorCol is the visible
            // row and pageOffset the number of rows scrolled. The view scrolls from row 3 until
            // the last row is in view; for example, 31 items make rows 0..5, so pageOffset stops
            // at 2.
            this.pageOffset = this.cursorCol == 3 && this.pageOffset < (this.itemCount % 6 == 0 ? this.itemCount / 6 - 1 : this.itemCount / 6) - 3 ? this.pageOffset + 1 : this.pageOffset;
            // The cursor row then rises, capped at 3, and steps back when it reaches the row
            // count, ceil(itemCount / 6). For example, 8 items make two rows, so the cursor stays
            // at 1.
            this.cursorCol = ++this.cursorCol > 3 ? 3 : (this.cursorCol < (this.itemCount % 6 == 0 ? this.itemCount / 6 : this.itemCount / 6 + 1) ? this.cursorCol : this.cursorCol - 1);
            // A cursor past the last item on a short last row is pulled back onto it: with 31
            // items, row 5 slot 4 is index 34, so the slot becomes 31 - 30 - 1 = 0.
            if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot > this.itemCount - 1) {
               this.cursorSlot = this.itemCount - (this.cursorCol + this.pageOffset) * 6 - 1;
            }
         } else if (GameView.consumeKeyFlag(8)) {
            // Up from the top-left slot returns to the tab row.
            if (this.pageOffset == 0 && this.cursorCol == 0) {
               this.subState = 0;
            }

            this.pageOffset = this.cursorCol == 0 && this.pageOffset > 0 ? this.pageOffset - 1 : this.pageOffset;
            this.cursorCol = --this.cursorCol < 0 ? 0 : this.cursorCol;
            if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot > this.itemCount - 1) {
               this.cursorSlot = this.itemCount - (this.cursorCol + this.pageOffset) * 6 - 1;
            }
         } else if (GameView.consumeKeyFlag(1)) {
            // Masks 1 and 2 move across the six slots, wrapping, and then clamp to the last item
            // as above.
            this.cursorSlot = ++this.cursorSlot > 5 ? 0 : this.cursorSlot;
            if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot > this.itemCount - 1) {
               this.cursorSlot = this.itemCount - (this.cursorCol + this.pageOffset) * 6 - 1;
            }
         } else if (GameView.consumeKeyFlag(2)) {
            this.cursorSlot = --this.cursorSlot < 0 ? 5 : this.cursorSlot;
            if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot > this.itemCount - 1) {
               this.cursorSlot = this.itemCount - (this.cursorCol + this.pageOffset) * 6 - 1;
            }
         } else if (GameView.consumeKeyFlag(4112)) {
            // Picks the popup menu. The shop tab gets 1 (buy, back). On the inventory tab, items
            // whose type is not 3 get 3 (sell, back); type 3 decides by the value at index 6 of
            // its ItemData.itemTable entry.
            this.actionIndex = 1 + this.cursorRow;
            if (this.cursorRow == 1) {
               this.itemList = Game.inventory[1][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot];
               if (this.itemList[0] != 3) {
                  this.actionIndex = 3;
               } else if (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] != 25 && (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] != 22 || Game.playerLevel <= 36) && (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] != 24 || Game.playerLevel > 36 && Game.playerLevel < 63)) {
                  if (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] != 16 && ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] != 21) {
                     this.actionIndex = 4;
                  } else {
                     this.actionIndex = 2;
                  }
               } else {
                  this.actionIndex = 3;
               }
            }

            this.subState = 2;
         }
         break;
      case 2:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
               if (this.itemCount <= 0) {
                  this.subState = 0;
               } else {
                  this.optionIndex = 0;
                  this.subState = 1;
               }
            }
         } else if (GameView.consumeKeyFlag(8192)) {
            this.optionIndex = 0;
            this.subState = 1;
         } else if (GameView.consumeKeyFlag(4)) {
            // Masks 4 and 8 cycle the popup entry within the length of the current menu.
            this.optionIndex = ++this.optionIndex >= actionMenus[this.actionIndex].length ? 0 : this.optionIndex;
         } else if (GameView.consumeKeyFlag(8)) {
            this.optionIndex = --this.optionIndex < 0 ? actionMenus[this.actionIndex].length - 1 : this.optionIndex;
         } else if (GameView.consumeKeyFlag(4112)) {
            // Acts on the option id stored in actionMenus, not on its position in the list.
            switch(actionMenus[this.actionIndex][this.optionIndex]) {
            case 0:
               this.slotIndex = 0;
               this.subState = 6;
               break;
            case 2:
               this.itemList = Game.inventory[1][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot];
               // Selling starts at the whole stack. The price is the unit price at index 2 of the
               // item entry times the quantity.
               this.quantity = this.itemList[2];
               this.totalPrice = ItemData.itemTable[this.itemList[0]][this.itemList[1]][2] * this.quantity;
               this.subState = 4;
               break;
            case 7:
               this.quantity = 1;
               // Buying starts at one. Shop prices are the unit price times 15 / 10, rounded down;
               // for example, 45 gives 67.
               this.totalPrice = ItemData.itemTable[GameLoader.shopData[0][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot][0]][GameLoader.shopData[0][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot][1]][2] * 15 / 10;
               this.subState = 3;
               break;
            case 11:
               this.optionIndex = 0;
               this.subState = 1;
               break;
            case 16:
               // Use is refused for value 16 while hp is at or above stat 7, and for value 20
               // while Game.hero.statusEffects[23][0] is positive; in both cases the popup stays
               // open.
               if (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] == 16 && Game.hero.hp >= Game.hero.getStat((byte)7)) {
                  TextDialog.getInstance().startText(5, "Gi\u00e1 tr\u1ecb t\u00ednh m\u1ea1ng \u0111\u00e3 \u0111\u1ea7y!".toCharArray());
                  break;
               }

               if (ItemData.itemTable[this.itemList[0]][this.itemList[1]][6] == 20 && Game.hero.statusEffects[23][0] > 0) {
                  TextDialog.getInstance().startText(5, "\u0110ang \u0111\u00f3ng b\u0103ng!".toCharArray());
                  break;
               }

               // After the item is used, the slot count is scanned again. If the cursor now points
               // past the last item, it steps back one slot; from slot 0 it goes to slot 5 of the
               // previous row, scrolling the view first when it can.
               Game.getInstance().useItem(this.itemList[0], this.itemList[1]);
               this.itemCount = 0;

               for(int i = Game.inventory[1].length - 1; i >= 0; --i) {
                  if (Game.inventory[1][i][2] != 0) {
                     this.itemCount = i + 1;
                     break;
                  }
               }

               if (this.itemCount <= 0) {
                  this.optionIndex = 0;
                  this.subState = 0;
               } else if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot >= this.itemCount) {
                  --this.cursorSlot;
                  if (this.cursorSlot < 0) {
                     if (this.pageOffset > 0) {
                        --this.pageOffset;
                     } else {
                        --this.cursorCol;
                     }

                     this.cursorSlot = 5;
                  }
               }

               TextDialog.getInstance().startText(5, "S\u1eed d\u1ee5ng v\u1eadt ph\u1ea9m th\u00e0nh c\u00f4ng!".toCharArray());
               if (this.cursorRow == 1) {
                  this.computeListSize();
               }
               break;
            default:
               break;
            }
         }
         break;
      case 3:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
               // When the message is dismissed, resultCode 1 (too little gold) opens the
               // SmsShop.smsN overlay in sub-state 5, and 2 (bought) returns to the grid.
               switch(this.resultCode) {
               case 1:
                  this.subState = 2;
                  SmsShop.getInstance().startScript(SmsShop.smsN, 2);
                  AlchemyScene.showingPopup = true;
                  this.subState = 5;
                  break;
               case 2:
                  this.optionIndex = 0;
                  this.subState = 1;
                  break;
               default:
                  break;
               }
            }
         } else if (GameView.consumeKeyFlag(2)) {
            // The quantity wraps through 1..100 in both directions, and the total is recomputed;
            // for example, 3 at a unit price of 40 cost 3 * 40 * 15 / 10 = 180.
            this.quantity = --this.quantity <= 0 ? 100 : this.quantity;
            this.totalPrice = this.quantity * ItemData.itemTable[GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][0]][GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][1]][2] * 15 / 10;
         } else if (GameView.consumeKeyFlag(1)) {
            this.quantity = ++this.quantity > 100 ? 1 : this.quantity;
            this.totalPrice = this.quantity * ItemData.itemTable[GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][0]][GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][1]][2] * 15 / 10;
         } else if (GameView.consumeKeyFlag(4112)) {
            // Too little gold sets resultCode 1. Otherwise the total is deducted and a created
            // item stack of the chosen quantity is added.
            if (Game.gold < this.totalPrice) {
               TextDialog.getInstance().startText(5, "Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7!".toCharArray());
               this.resultCode = 1;
            } else {
               TextDialog.getInstance().startText(5, "Mua s\u1eafm th\u00e0nh c\u00f4ng!".toCharArray());
               Game.getInstance();
               Game.addGold(-this.totalPrice);
               Game.getInstance().addItem(ItemData.createItem(GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][0], GameLoader.shopData[0][(this.pageOffset + this.cursorCol) * 6 + this.cursorSlot][1], this.quantity));
               this.resultCode = 2;
            }
         } else if (GameView.consumeKeyFlag(8192)) {
            this.subState = 2;
         }
         break;
      case 4:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               // Dismissing the sale message scans the inventory again, then returns to the tab
               // row if it is empty, or to the grid otherwise.
               AlchemyScene.awaitingInput = false;
               this.itemCount = 0;

               for(int i = Game.inventory[1].length - 1; i >= 0; --i) {
                  if (Game.inventory[1][i][2] != 0) {
                     this.itemCount = i + 1;
                     break;
                  }
               }

               if (this.itemCount <= 0) {
                  this.optionIndex = 0;
                  this.subState = 0;
               } else {
                  this.optionIndex = 0;
                  this.subState = 1;
               }
            }
         } else if (GameView.consumeKeyFlag(2)) {
            // The quantity wraps through 1 to the stack size, and the total is the unit price
            // times the quantity, with no markup.
            this.quantity = --this.quantity <= 0 ? this.itemList[2] : this.quantity;
            this.totalPrice = ItemData.itemTable[this.itemList[0]][this.itemList[1]][2] * this.quantity;
         } else if (GameView.consumeKeyFlag(1)) {
            this.quantity = ++this.quantity > this.itemList[2] ? 1 : this.quantity;
            this.totalPrice = ItemData.itemTable[this.itemList[0]][this.itemList[1]][2] * this.quantity;
         } else if (GameView.consumeKeyFlag(4112)) {
            Game.getInstance();
            // Gold is added before the items are consumed. The cursor is then pulled back the same
            // way as after using an item.
            Game.addGold(this.totalPrice);
            Game.getInstance().consume(this.itemList[0], this.itemList[1], this.quantity);
            this.itemCount = 0;

            for(int i = Game.inventory[1].length - 1; i >= 0; --i) {
               if (Game.inventory[1][i][2] != 0) {
                  this.itemCount = i + 1;
                  break;
               }
            }

            if (this.itemCount <= 0) {
               this.optionIndex = 0;
               this.subState = 0;
            } else if ((this.cursorCol + this.pageOffset) * 6 + this.cursorSlot >= this.itemCount) {
               --this.cursorSlot;
               if (this.cursorSlot < 0) {
                  if (this.pageOffset > 0) {
                     --this.pageOffset;
                  } else {
                     --this.cursorCol;
                  }

                  this.cursorSlot = 5;
               }
            }

            if (this.cursorRow == 1) {
               this.computeListSize();
            }

            TextDialog.getInstance().startText(5, "S\u1ea3n xu\u1ea5t th\u00e0nh c\u00f4ng!".toCharArray());
         } else if (GameView.consumeKeyFlag(8192)) {
            this.subState = 2;
         } else if (GameView.consumeKeyFlag(4112)) {
            this.optionIndex = 0;
            this.subState = 1;
         }
         break;
      case 5:
         // Runs the overlay until it ends, then returns to the action popup.
         if (!SmsShop.getInstance().update()) {
            AlchemyScene.showingPopup = false;
            AlchemyScene.requestRedraw();
            this.subState = 2;
         }
         break;
      case 6:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
               this.slotIndex = 0;
               this.subState = 1;
            }
         } else if (GameView.consumeKeyFlag(2)) {
            // Masks 2 and 1 cycle the slot through 0..3. Confirming binds the selected inventory
            // entry's type and id to that slot.
            this.slotIndex = --this.slotIndex < 0 ? 3 : this.slotIndex;
         } else if (GameView.consumeKeyFlag(1)) {
            this.slotIndex = ++this.slotIndex > 3 ? 0 : this.slotIndex;
         } else if (GameView.consumeKeyFlag(4112)) {
            this.itemList = Game.inventory[1][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot];
            Game.getInstance();
            Game.setSkillSlot(this.slotIndex, this.itemList[0], this.itemList[1]);
            TextDialog.getInstance().startText(5, "C\u00e0i \u0111\u1eb7t th\u00e0nh c\u00f4ng!".toCharArray());
         } else if (GameView.consumeKeyFlag(8192)) {
            this.slotIndex = 0;
            this.subState = 2;
         }
      }

   }

   /**
    * Screen 5 list: itemList becomes 0, 1, 2, 3, so rows map straight to skill ids.
    */
   private void initFourSlots() {
      this.itemCount = 4;
      this.itemList = new short[this.itemCount];

      for(short i = 0; i < this.itemList.length; ++i) {
         this.itemList[i] = i;
      }

      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * Sets up the list for a screen without touching the cursors, unlike setScreen. Mode 2 and any
    * unlisted mode do nothing.
    */
   public final void enterMode(int what) {
      switch(what) {
      case 2:
         return;
      case 3:
         this.resetState();
         break;
      case 5:
         this.initFourSlots();
         return;
      case 6:
         this.buildItemList(0);
         return;
      default:
         break;
      }

   }

   /**
    * Masks 1 and 2 raise or lower Audio.volume within 0..8 and replay Audio.music after each
    * change; at a limit the key does nothing.
    */
   public static void adjustSlider() {
      if (GameView.consumeKeyFlag(1)) {
         if (Audio.volume < 8) {
            ++Audio.volume;
            Audio.play(Audio.music);
         }
      } else if (GameView.consumeKeyFlag(2) && Audio.volume > 0) {
         --Audio.volume;
         Audio.play(Audio.music);
      }

   }

   /**
    * Zeroes the screen, the sub-state, the slide offset and the cursors. pageOffset and itemCount
    * keep their values, which is why setCategory can set itemCount before calling this.
    */
   private void resetAll() {
      this.screenState = 0;
      this.subState = 0;
      this.animTimer = 0;
      this.selectedIndex = 0;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.cursorSlot = 0;
      this.actionIndex = 0;
      this.optionIndex = 0;
   }

   /**
    * Switches the screen, clears every cursor and pageOffset, and then runs the screen's own
    * setup, so that setup always starts from zero.
    */
   public final void setScreen(int state) {
      this.screenState = (byte)state;
      this.frameTick = 0;
      this.subState = 0;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.cursorSlot = 0;
      this.actionIndex = 0;
      this.optionIndex = 0;
      this.pageOffset = 0;
      switch(state) {
      case 0:
         AlchemyScene.requestRedraw();
         this.animTimer = 0;
         break;
      case 3:
         this.resetState();
         break;
      case 4:
         // Screen 4 starts on the current mode: Game.modeData[1] = 2 puts the cursor on row 1, and
         // a negative value puts it on row 0.
         if (Game.modeData[1] == 4) {
            this.pageOffset = 1;
         }

         this.cursorRow = Game.modeData[1] < 0 ? 0 : Game.modeData[1] - 1;
         break;
      case 5:
         this.initFourSlots();
         break;
      case 6:
         this.buildItemList(0);
         break;
      default:
         break;
      }

      needsRedraw = true;
   }

   /**
    * Draws the current screen and then its sub-state, so popups sit on top. Nothing is drawn while
    * needsRedraw is false, except on screen 6.
    */
   public final void paint(Graphics graphics) {
      if (needsRedraw || this.screenState == 6) {
         switch(this.screenState) {
         case 0: {
            int sel = this.selectedIndex;

            // Seven entries 43 pixels apart, starting at y 52. The highlighted entry first draws
            // its slide part, offset by animTimer and clipped to x 23 and beyond, and then its
            // label part shifted 2 pixels right.
            for(int i = 0; i < 7; ++i) {
               if (i == sel) {
                  UiDrawer.setClipEnabled(true);
                  UiDrawer.setClipRect(23, 0, 240, 320);
                  uiSheet.drawParts(graphics, i + 9, 2 + this.animTimer, 52 + i * 43);
                  UiDrawer.setClipEnabled(false);
                  uiSheet.drawParts(graphics, i + 2, 2, 52 + i * 43);
               } else {
                  uiSheet.drawParts(graphics, i + 2, 0, 52 + i * 43);
               }
            }
            break;
         }
         case 1: {
            this.drawHeader(graphics, 0);

            for(int i = 0; i < 2; ++i) {
               uiSheet.drawParts(graphics, 36, 120, 158 + i * 54);
               UiDrawer.drawPanel(graphics, 169, 122 + i * 54, 53, 23, true);
               UiDrawer.drawPanel(graphics, 22, 114 + i * 54, 38, 38, false);
               UiDrawer.drawShortText(graphics, spriteTable[1][i], i == this.cursorRow ? 1 : 0, 196, 134 + i * 54, 2);
               spriteSheet.drawParts(graphics, 25 - i, 57, 149 + i * 54);
            }

            graphics.setColor(UiDrawer.getColor(2));
            // Level labels: for example, Game.playerLevel 20 reads entries 16 and 10 of
            // spriteTable[1], the second drawn 6 pixels after the first.
            int w = FontRenderer.drawText(graphics, spriteTable[1][15 + (Game.playerLevel - 1) % 9], 94, 55);
            FontRenderer.drawText(graphics, spriteTable[1][8 + (Game.playerLevel - 1) / 9], w + 6, 55);
            // The tier label is entry 24 + Game.getTier(), followed by entry 24 itself.
            int w1 = FontRenderer.drawText(graphics, spriteTable[1][24 + Game.getTier()], 94, 85);
            FontRenderer.drawText(graphics, spriteTable[1][24], w1 + 6, 85);
            this.drawFrameStyle(graphics, 1, 53, 23, 169, 122 + this.cursorRow * 54);

            for(int i = 0; i < 2; ++i) {
               for(int col = 0; col < 3; ++col) {
                  graphics.setColor(2237484);
                  graphics.fillRoundRect(10 + col * 75, 220 + i * 36, 70, 23, 23, 23);
                  graphics.setColor(12434894);
                  UiDrawer.drawShortText(graphics, spriteTable[1][2 + i * 3 + col], -1, 32 + col * 75, 232 + i * 36, 2);
                  // Six stats in two rows of three, each read through Game.hero.getStat with its
                  // id from equipSlots.
                  UiDrawer.drawNumber(graphics, Game.hero.getStat((byte)this.equipSlots[i * 3 + col]), 62 + col * 75, 232 + i * 36, 2, 3);
               }

               UiDrawer.drawShortText(graphics, ItemData.itemTexts[1][i << 1], 6, 60, 114 + i * 54, 0);
               FontRenderer.drawWrapped(graphics, ItemData.itemTexts[1][(i << 1) + 1], 60, 124 + i * 54, 109, 30, 0, 16777215);
            }

            for(int i = 0; i < 4; ++i) {
               UiDrawer.drawShortText(graphics, spriteTable[1][i + 2], 6, 60 + i % 2 * 52, 126 + i / 2 * 12, 0);
               // Four totals from ItemData.computeTotal with 7, 9, 11 and 13, laid out in two
               // columns.
               UiDrawer.drawNumber(graphics, ItemData.computeTotal(7 + i * 2), 85 + i % 2 * 52, 129 + i / 2 * 12, 2, 0);
            }

            uiSheet.drawParts(graphics, 1, 19, 102);
            drawBar(graphics, 0, 150, 70);
            drawBar(graphics, 1, 150, 100);
            if (Game.hero != null) {
               // While the hero's stage is 7, the preview holds frame 0; otherwise frameTick runs
               // 0..9 and the frame, frameTick / 3, runs 0..3.
               if (Game.hero.stage == 7) {
                  this.frameTick = 0;
               }

               Game.hero.drawFrame(graphics, 1, this.frameTick / 3, 43 + AlchemyScene.cameraX, 100 + AlchemyScene.cameraY);
               ++this.frameTick;
               if (this.frameTick > 9) {
                  this.frameTick = 0;
               }
            }

            switch(this.subState) {
            case 1:
               this.drawPanel(graphics, 40, 80, 160, 160, true);
               UiDrawer.drawShortText(graphics, ItemData.itemTexts[1][0], 3, 122, 115, 0);
               UiDrawer.drawPanel(graphics, 85, 89, 38, 38, false);
               spriteSheet.drawParts(graphics, 25, 120, 124);
               spriteSheet.drawParts(graphics, 30, 132, 146);

               for(int i = 0; i < 4; ++i) {
                  UiDrawer.drawShortText(graphics, spriteTable[1][i + 2], 3, 55 + i % 2 * 65, 152 + i / 2 * 15, 0);
                  spriteSheet.drawParts(graphics, 30, 95 + i % 2 * 65, 166 + i / 2 * 15);
                  // Gain previewed for the upgrade: the item's base value times
                  // (Game.itemSlots[0][3] + 1) times 10 / 100. For example, base 50 with a stored
                  // value of 3 shows 50 * 4 * 10 / 100 = 20.
                  UiDrawer.drawNumber(graphics, ItemData.itemTable[1][0][7 + i * 2] * (Game.itemSlots[0][3] + 1) * 10 / 100, 97 + i % 2 * 65, 155 + i / 2 * 15, 1, 0);
               }

               UiDrawer.drawShortText(graphics, spriteTable[1][34], 3, 70, 185, 0);
               graphics.setColor(16711680);
               // Shows the stored value + 1 and + 2 side by side, and below them the cost, which
               // is the stored value + 1, the same amount updateInput charges.
               UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 1, 92, 134, 7, 0);
               UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 2, 144, 134, 7, 17);
               UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 1, 144, 185, 7, 0);
               UiDrawer.drawShortText(graphics, spriteTable[1][36], 3, 152, 185, 0);
               UiDrawer.drawShortText(graphics, ItemData.itemTexts[4][0], 3, 62, 197, 0);
               UiDrawer.drawShortText(graphics, spriteTable[1][35], 3, 110, 197, 0);

               for(int i = 0; i < 2; ++i) {
                  UiDrawer.drawShortText(graphics, spriteTable[1][37], 3, 104 + i * 48, 134, 0);
               }
               break;
            case 2:
               this.drawPanel(graphics, 40, 80, 160, 160, true);
               break;
            default:
               break;
            }

            drawMoney(graphics, 107, 298);
            break;
         }
         case 2: {
            this.drawHeader(graphics, 1);
            graphics.setColor(2237484);
            graphics.fillRect(10, 40, 220, 188);
            // The scrollbar position is the recipe row 0..9, out of 9.
            drawScrollbar(graphics, 188, this.cursorRow + this.pageOffset, 9, 214, 40);
            UiDrawer.drawFrame(graphics, 10, 40, 220, 188, false);
            uiSheet.drawParts(graphics, 36, 119, 282);

            for(int i = 0; i < 5; ++i) {
               graphics.setColor(8395583);
               graphics.drawRect(15, 48 + i * 35, 197, 30);
               graphics.drawLine(70, 48 + i * 35, 70, 78 + i * 35);

               for(int b = 0; b < 2; ++b) {
                  graphics.setColor(6519725);
                  graphics.drawRect(75 + b * 67, 50 + i * 35, 25, 25);
                  // Each recipe's name is the even GameLoader.medicineTable entry at twice the
                  // recipe index. The icon is drawn only for recipes whose output count is not -1.
                  FontRenderer.drawWrapped(graphics, GameLoader.medicineTable[(this.pageOffset << 1) + b + (i << 1) << 1], 99 + b * 67, 48 + i * 35, 47, 33, 17, UiDrawer.getColor(this.cursorRow == i && this.cursorCol == b ? 3 : 0));
                  if (Game.recipeTable[(this.pageOffset + i << 1) + b][0] != -1) {
                     drawItemIcon(graphics, 3, (this.pageOffset << 1) + b + (i << 1), 102 + b * 67, 77 + i * 35);
                  }
               }

               FontRenderer.drawWrapped(graphics, spriteTable[12][this.pageOffset + i], 17, 50 + i * 35, 56, 26, 17, UiDrawer.getColor(this.cursorRow == i ? 3 : 0));
            }

            // Detail text: the description (the odd medicineTable entry), then three parts per
            // ingredient: its name, the separator spriteTable[11][0] and the needed count as
            // characters. The array is sized for every part and then copied down to the parts
            // actually filled.
            short ingredientCount = Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][1];
            short[][] lines = new short[ingredientCount * 3 + 1][];
            int lineCount = 0;
            // For a locked row 0, a fixed label replaces the description and no ingredients are
            // listed.
            if (SmsShop.cooldowns[7] >= 0 && this.pageOffset + this.cursorRow == 0) {
               UiDrawer.drawShortText(graphics, spriteTable[0][7], 3, 19, 238, 0);
            } else {
               lines[lineCount++] = GameLoader.medicineTable[((this.pageOffset << 1) + this.cursorCol + (this.cursorRow << 1) << 1) + 1];
            }

            for(int i = 0; i < ingredientCount; ++i) {
               if ((SmsShop.cooldowns[7] < 0 || this.pageOffset + this.cursorRow != 0) && Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][0] != -1) {
                  lines[lineCount++] = ItemData.itemTexts[2][Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][2 + (i << 1)] << 1];
                  lines[lineCount++] = spriteTable[11][0];
                  lines[lineCount++] = FontRenderer.toChars(Game.recipeTable[(this.pageOffset + this.cursorRow << 1) + this.cursorCol][3 + (i << 1)], ';');
               }
            }

            short[][] shown = new short[lineCount][];
            System.arraycopy(lines, 0, shown, 0, lineCount);
            FontRenderer.drawWrapped(graphics, shown, 19, 237, 210, 40, 0, UiDrawer.getColor(3));
            // The recipe outline blinks (style 0) in the list and stays static (style 2) while the
            // gauge is up.
            this.drawFrameStyle(graphics, this.subState == 0 ? 0 : 2, 26, 26, 75 + this.cursorCol * 67, 50 + this.cursorRow * 35);
            this.drawFrameStyle(graphics, 2, 55, 30, 15, 48 + this.cursorRow * 35);
            switch(this.subState) {
            case 1:
               this.drawPanel(graphics, 40, 80, 160, 160, true);
               graphics.setColor(11346242);
               graphics.fillRect(55, 190, 130, 8);
               graphics.setColor(6519725);
               graphics.drawRect(55, 190, 130, 8);
               uiSheet.drawParts(graphics, 37, 72, 177);
               graphics.setColor(65280);
               // The window is gaugeWidth wide and the inner band gaugeWidth * 15 / 100 wide, both
               // centred at 120; these are the bands updateInput tests. For example, width 84
               // fills 78..162 and the band fills 114..126.
               graphics.fillRect(120 - (this.gaugeWidth >> 1), 191, this.gaugeWidth, 7);
               graphics.setColor(8855416);
               graphics.fillRect(120 - (this.gaugeWidth >> 1) * 15 / 100, 191, this.gaugeWidth * 15 / 100, 7);
               uiSheet.draw(graphics, this.gaugePos, 200, 0);
               break;
            default:
               break;
            }
            break;
         }
         case 3: {
            this.drawHeader(graphics, 2);
            graphics.setColor(2237484);
            graphics.fillRect(10, 60, 220, 135);
            graphics.fillRect(10, 197, 220, 70);
            UiDrawer.drawFrame(graphics, 10, 60, 220, 135, false);
            UiDrawer.drawFrame(graphics, 10, 197, 220, 70, true);
            // Scrollbar: position pageOffset + cursorCol, with range itemCount / 5 - 1.
            drawScrollbar(graphics, 135, this.pageOffset + this.cursorCol, this.itemCount / 5 - 1, 214, 60);
            graphics.setColor(2237484);
            graphics.fillRect(12 + this.cursorRow * 111, 40, 105, 23);
            uiSheet.drawParts(graphics, 34 + this.cursorRow, 66, 61);
            uiSheet.drawParts(graphics, 35 - this.cursorRow, 177, 61);

            for(int i = 0; i < 4; ++i) {
               for(int col = 0; col < 6; ++col) {
                  graphics.setColor(8395583);
                  graphics.drawRect(23 + col * 30, 67 + i * 30, 29, 29);
                  UiDrawer.drawPanel(graphics, 24 + col * 30, 68 + i * 30, 28, 28, false);
               }
            }

            for(int i = 0; i < 2; ++i) {
               UiDrawer.drawShortText(graphics, spriteTable[6][i], this.cursorRow == i ? 2 : 4, 65 + i * 111 - (this.cursorRow == i ? 0 : 2), 51 + (this.cursorRow == i ? 0 : 1), 2);
            }

            // The shop tab draws the entries of GameLoader.shopData[0] from the top, six per row
            // at 30-pixel spacing.
            if (this.cursorRow == 0) {
               for(byte j = 0; j < this.itemCount; ++j) {
                  drawItemIcon(graphics, GameLoader.shopData[0][j][0], GameLoader.shopData[0][j][1], 52 + j % 6 * 30, 96 + j / 6 * 30);
               }

               this.offsetX = GameLoader.shopData[0][this.cursorCol * 6 + this.cursorSlot][0];
               this.offsetY = GameLoader.shopData[0][this.cursorCol * 6 + this.cursorSlot][1];
            } else {
               int count = this.itemCount;
               // The inventory tab draws only the four visible rows: with pageOffset 2, that is
               // slots 12..35, cut off at itemCount.
               if ((this.pageOffset + 4) * 6 < this.itemCount) {
                  count = (this.pageOffset + 4) * 6;
               }

               for(int j = this.pageOffset * 6; j < count; ++j) {
                  this.drawItemWithCount(graphics, Game.inventory[1][j][0], Game.inventory[1][j][1], Game.inventory[1][j][2], 52 + j % 6 * 30, 96 + (j / 6 - this.pageOffset) * 30);
               }

               short[] selected = Game.inventory[1][(this.cursorCol + this.pageOffset) * 6 + this.cursorSlot];
               this.offsetX = selected[0];
               this.offsetY = selected[1];
            }

            if (this.itemCount > 0) {
               drawItemSlot(graphics, this.offsetX, this.offsetY, 25, 205, 0);
               graphics.setColor(UiDrawer.getColor(3));
               int labelEnd = FontRenderer.drawText(graphics, spriteTable[8][8], 120, 205);
               // The price shown is the unit price times 15 / 10 on the shop tab and times 15 / 15
               // on the inventory tab, matching the buy and sell prices.
               UiDrawer.drawNumber(graphics, ItemData.itemTable[this.offsetX][this.offsetY][2] * 15 / (this.cursorRow == 0 ? 10 : 15), labelEnd + 6, 205, 7, 0);
               int itemId = this.offsetY;
               int itemType = this.offsetX;
               if (itemType != 0) {
                  FontRenderer.drawWrapped(graphics, ItemData.itemTexts[itemType][(itemId << 1) + 1], 19, 216, 210, 44, 0, ItemData.getItemColor(itemType, itemId));
               }
            }

            drawMoney(graphics, 107, 288);
            // frameTick counts 0..5 here, and the quantity arrows shift when it is a multiple of
            // 5.
            ++this.frameTick;
            if (this.frameTick > 5) {
               this.frameTick = 0;
            }

            switch(this.subState) {
            case 0:
               this.drawFrameStyle(graphics, 2, 74, 16, 27 + this.cursorRow * 111, 42);
               break;
            case 1:
               this.drawFrameStyle(graphics, 1, 27, 27, 24 + this.cursorSlot * 30, 68 + this.cursorCol * 30);
               break;
            case 2:
               this.drawFrameStyle(graphics, 2, 27, 27, 24 + this.cursorSlot * 30, 68 + this.cursorCol * 30);
               // The popup is centred on y 160, with 18 pixels per entry: a two-entry menu starts
               // at 160 - 18 - 20 = 122 and is 70 high.
               this.drawPanel(graphics, 90, 160 - actionMenus[this.actionIndex].length * 18 / 2 - 20, 60, actionMenus[this.actionIndex].length * 18 + 34, false);
               this.drawFrameStyle(graphics, 2, 26, 14, 106, 160 - actionMenus[this.actionIndex].length * 18 / 2 - 2 + this.optionIndex * 18);

               for(int i = 0; i < actionMenus[this.actionIndex].length; ++i) {
                  UiDrawer.drawShortText(graphics, spriteTable[8][actionMenus[this.actionIndex][i]], this.optionIndex == i ? 3 : 0, 120, 160 - actionMenus[this.actionIndex].length * 18 / 2 + 6 + i * 18, 2);
               }
               break;
            case 3:
               this.drawFrameStyle(graphics, 2, 27, 27, 24 + this.cursorSlot * 30, 68 + this.cursorCol * 30);
               this.drawPanel(graphics, 60, 104, 120, 106, true);
               UiDrawer.drawShortText(graphics, spriteTable[8][7], 0, 120, 124, 2);
               UiDrawer.drawShortText(graphics, spriteTable[8][3], 0, 90, 143, 2);
               UiDrawer.drawShortText(graphics, spriteTable[8][4], 0, 90, 161, 2);
               UiDrawer.drawNumber(graphics, this.quantity, 137, 143, 1, 3);
               UiDrawer.drawNumber(graphics, this.totalPrice, 137, 161, 1, 3);
               // Each arrow appears only where the quantity can still change without wrapping.
               if (this.quantity > 1) {
                  UiDrawer.drawArrow(graphics, 115 + (this.frameTick % 5 == 0 ? 2 : 0), 138, 5, 0);
               }

               if (this.quantity < 100) {
                  UiDrawer.drawArrow(graphics, 157 - (this.frameTick % 5 == 0 ? 2 : 0), 138, 5, 1);
               }
               break;
            case 4:
               this.drawFrameStyle(graphics, 2, 27, 27, 24 + this.cursorSlot * 30, 68 + this.cursorCol * 30);
               this.drawPanel(graphics, 60, 104, 120, 106, true);
               UiDrawer.drawShortText(graphics, spriteTable[8][2], 0, 120, 124, 2);
               UiDrawer.drawShortText(graphics, spriteTable[8][3], 0, 90, 143, 2);
               UiDrawer.drawShortText(graphics, spriteTable[8][4], 0, 90, 161, 2);
               UiDrawer.drawNumber(graphics, this.quantity, 137, 143, 1, 3);
               UiDrawer.drawNumber(graphics, this.totalPrice, 137, 161, 1, 3);
               if (this.quantity > 1) {
                  UiDrawer.drawArrow(graphics, 115 + (this.frameTick % 5 == 0 ? 5 : 0), 138, 5, 0);
               }

               if (this.quantity < this.itemList[2]) {
                  UiDrawer.drawArrow(graphics, 157 - (this.frameTick % 5 == 0 ? 5 : 0), 138, 5, 1);
               }
               break;
            case 6:
               this.drawPanel(graphics, 53, 105, 135, 62, false);
               this.drawPanelItems(graphics, 148, this.slotIndex);
               break;
            default:
               break;
            }
            break;
         }
         case 4: {
            this.drawHeader(graphics, 3);
            graphics.setColor(2237484);

            for(int i = 0; i < 4; ++i) {
               graphics.fillRoundRect(10 + i * 57, 58, 50, 50, 10, 10);
               spriteSheet.drawParts(graphics, i + 26, 57 + i * 57, 107);
               uiSheet.drawParts(graphics, 1, 10 + i * 57, 108);
            }

            uiSheet.drawParts(graphics, 36, 120, 174);
            graphics.fillRect(10, 190, 220, 85);
            UiDrawer.drawFrame(graphics, 10, 190, 220, 85, true);
            this.drawFrameStyle(graphics, 0, 47, 47, 11 + this.cursorRow * 57, 59);
            // GameLoader.difFireTable holds three entries per row: a title and two wrapped texts.
            UiDrawer.drawShortText(graphics, GameLoader.difFireTable[3 * this.cursorRow], 3, 20, 132, 0);
            FontRenderer.drawWrapped(graphics, GameLoader.difFireTable[3 * this.cursorRow + 1], 19, 143, 210, 26, 0, 16777215);
            FontRenderer.drawWrapped(graphics, GameLoader.difFireTable[3 * this.cursorRow + 2], 19, 197, 210, 73, 0, 16777215);
            if (Game.hero != null && Game.modeData[1] > 0) {
               // The hero preview stands over the current mode's icon, 57 pixels per mode.
               Game.hero.drawFrame(graphics, 1, this.frameTick / 3, 32 + (Game.modeData[1] - 1) * 57 + AlchemyScene.cameraX, 108 + AlchemyScene.cameraY);
               ++this.frameTick;
               if (this.frameTick > 9) {
                  this.frameTick = 0;
               }
            }

            switch(this.subState) {
            case 1:
               this.drawPanel(graphics, 90, 160 - actionMenus[this.actionIndex].length * 18 / 2 - 20, 60, actionMenus[this.actionIndex].length * 18 + 34, false);
               this.drawFrameStyle(graphics, 2, 26, 14, 106, 160 - actionMenus[this.actionIndex].length * 18 / 2 - 2 + this.cursorCol * 18);

               for(int i = 0; i < actionMenus[this.actionIndex].length; ++i) {
                  UiDrawer.drawShortText(graphics, spriteTable[8][actionMenus[this.actionIndex][i]], this.cursorCol == i ? 3 : 0, 120, 160 - actionMenus[this.actionIndex].length * 18 / 2 + 6 + i * 18, 2);
               }
               break;
            default:
               break;
            }
            break;
         }
         case 5: {
            this.drawHeader(graphics, 4);

            for(int i = 0; i < 4; ++i) {
               graphics.setColor(2237484);
               graphics.fillRect(10, 40 + i * 47, 220, 44);
               UiDrawer.drawFrame(graphics, 10, 40 + i * 47, 220, 44, false);

               for(int col = 0; col < 2; ++col) {
                  UiDrawer.drawPanel(graphics, 122 + col * 56, 46 + i * 47, 40, 21, true);
                  UiDrawer.drawShortText(graphics, spriteTable[4][col], this.cursorCol == col && this.cursorRow == i ? 3 : 0, 142 + col * 56, 57 + i * 47, 2);
               }

               GameLoader.uiSprites.drawParts(graphics, 24, 49, 71 + i * 47);
               graphics.setColor(0);
               graphics.fillRect(60, 72 + i * 47, 140, 6);
               graphics.setColor(4344419);

               // Five segments of 28 pixels each; the clip below fills them according to the skill
               // level.
               for(int col = 0; col < 5; ++col) {
                  graphics.fillRect(61 + col * 28, 73 + i * 47, 26, 4);
               }

               spriteSheet.drawParts(graphics, i + 43, 52, 75 + i * 47);
               GameLoader.uiSprites.drawParts(graphics, 23, 52, 74 + i * 47);
            }

            UiDrawer.drawShortText(graphics, spriteTable[4][2], 3, 120, 296, 2);
            UiDrawer.drawNumber(graphics, Game.skillLevels[4], 158, 296, 1, 6);

            for(int i = 0; i < 4; ++i) {
               UiDrawer.setClipEnabled(true);
               // The fill width is 140 times the level divided by 5; for example, level 3 shows 84
               // pixels.
               UiDrawer.setClipRect(60, 72 + i * 47, 140 * Game.skillLevels[this.itemList[i]] / 5, 6);
               uiSheet.drawParts(graphics, 33, 130, 77 + i * 47);
               UiDrawer.setClipEnabled(false);
            }

            uiSheet.drawParts(graphics, 36, 120, 282);

            for(int i = 0; i < this.itemCount; ++i) {
               FontRenderer.drawWrapped(graphics, GameLoader.skillNames[this.itemList[i]], 50, 45 + i * 47, 74, 26, 17, 16777215);
            }

            FontRenderer.drawWrapped(graphics, GameLoader.skillTexts[this.itemList[this.cursorRow]], 19, 237, 210, 40, 0, 16777215);
            this.drawFrameStyle(graphics, this.subState == 0 ? 1 : 2, 40, 21, 122 + this.cursorCol * 56, 46 + this.cursorRow * 47);
            switch(this.subState) {
            case 1:
               this.drawPanel(graphics, 40, 80, 160, 160, true);
               break;
            case 2:
               this.drawPanel(graphics, 53, 105, 135, 62, false);
               this.drawPanelItems(graphics, 148, this.cursorSlot);
               break;
            default:
               break;
            }
            break;
         }
         case 6: {
            // Set before drawHeader, so the header skips uiSheet part 25 this time.
            this.skipFrame = true;
            this.drawHeader(graphics, 5);
            graphics.setColor(2237484);
            graphics.fillRect(10, 60, 220, 150);
            graphics.fillRect(10, 212, 220, 70);
            UiDrawer.drawFrame(graphics, 10, 60, 220, 150, false);
            UiDrawer.drawFrame(graphics, 10, 212, 220, 70, true);
            drawScrollbar(graphics, 150, this.pageOffset + this.cursorRow, this.itemCount - 1, 214, 60);
            graphics.setColor(2237484);
            graphics.fillRect(12 + this.cursorCol * 111, 40, 105, 23);
            uiSheet.drawParts(graphics, 34 + this.cursorCol, 66, 61);
            uiSheet.drawParts(graphics, 35 - this.cursorCol, 177, 61);

            for(int i = 0; i < 5; ++i) {
               graphics.setColor(8395583);
               graphics.drawRect(17, 66 + i * 28, 191, 23);
            }

            for(int i = 0; i < 2; ++i) {
               UiDrawer.drawShortText(graphics, spriteTable[5][i], this.cursorCol == i ? 2 : 4, 65 + i * 111 - (this.cursorCol == i ? 0 : 2), 51 + (this.cursorCol == i ? 0 : 1), 2);
            }

            graphics.setColor(16777215);

            for(int i = 0; i < 5; ++i) {
               // Rows beyond the end of the list show spriteTable[3][12]. Entries whose flag is -1
               // are drawn in colour 6519725 instead of 16777215.
               if (i + this.pageOffset < this.itemCount) {
                  if (GameLoader.flagValues[this.itemList[i + this.pageOffset]] == -1) {
                     graphics.setColor(6519725);
                  } else {
                     graphics.setColor(16777215);
                  }

                  UiDrawer.drawShortText(graphics, GameLoader.questNames[this.itemList[i + this.pageOffset]], -1, 108, 78 + i * 28, 2);
               } else {
                  graphics.setColor(6519725);
                  UiDrawer.drawShortText(graphics, spriteTable[3][12], -1, 108, 78 + i * 28, 2);
               }
            }

            if (this.cursorRow + this.pageOffset < this.itemCount) {
               FontRenderer.drawWrapped(graphics, GameLoader.questTexts[this.itemList[this.cursorRow + this.pageOffset]], 19, 218, 210, 58, 0, 16777215);
            } else {
               graphics.setColor(6519725);
               UiDrawer.drawShortText(graphics, spriteTable[3][12], -1, 19, 224, 0);
            }

            this.drawFrameStyle(graphics, 2, 191, 23, 17, 66 + this.cursorRow * 28);
            this.drawFrameStyle(graphics, 2, 74, 16, 27 + this.cursorCol * 111, 42);
            break;
         }
         case 7: {
            this.drawHeader(graphics, 6);

            for(int i = 0; i < 4; ++i) {
               graphics.fillRoundRect(10 + i * 57, 58, 50, 50, 10, 10);
               iconSheet.drawParts(graphics, i, 35 + i * 57, 107);
               // Highlighted icons use parts 8..11 instead of 4..7 below the picture.
               iconSheet.drawParts(graphics, (this.cursorRow == i ? 8 : 4) + i, 35 + i * 57, 125);
               uiSheet.drawParts(graphics, 1, 10 + i * 57, 108);
            }

            for(int i = 0; i < 4; ++i) {
               // List rows use part 23 when highlighted and part 24 otherwise.
               uiSheet.drawParts(graphics, i + 4 == this.cursorRow ? 23 : 24, 120, 162 + i * 34);
            }

            if (this.cursorRow < 4) {
               this.drawFrameStyle(graphics, 1, 47, 47, 11 + this.cursorRow * 57, 59);
            } else {
               this.drawFrameStyle(graphics, 2, 74, 18, 83, 5 + this.cursorRow * 34);
            }

            for(int i = 0; i < 2; ++i) {
               // The two icons alternate between parts 12/13 and 14/15 on the parity of animFrame.
               iconSheet.drawParts(graphics, 12 + i * 2 + this.animFrame % 2, 53 + i * 57, 73);
            }

            ++this.animFrame;

            for(int i = 0; i < 4; ++i) {
               UiDrawer.drawShortText(graphics, spriteTable[7][i + 4], this.cursorRow == i + 4 ? 2 : 4, 120, 151 + i * 34, 2);
            }

            switch(this.subState) {
            case 1: {
               // Save confirm: spriteTable[0][3] above two answers, with cursorCol choosing
               // between them.
               int choice = this.cursorCol;
               this.drawPanel(graphics, 58, 118, 124, 96, false);
               UiDrawer.drawShortText(graphics, spriteTable[0][3], 0, 120, 139, 2);

               for(byte b = 0; b < 2; ++b) {
                  graphics.setColor(choice == b ? 16705972 : 10385735);
                  UiDrawer.drawShortText(graphics, spriteTable[0][b + 4], -1, 120, 164 + b * 22, 2);
               }

               this.drawFrameStyle(graphics, 2, 26, 14, 107, 156 + this.cursorCol * 22);
               break;
            }
            case 2:
               this.drawIndicator(graphics);
               break;
            case 3:
               this.drawHelp(graphics, this.cursorCol);
               break;
            case 4: {
               int choice = this.cursorCol;
               this.drawPanel(graphics, 58, 118, 124, 96, false);
               UiDrawer.drawShortText(graphics, spriteTable[0][6], 0, 120, 139, 2);

               for(byte b = 0; b < 2; ++b) {
                  graphics.setColor(choice == b ? 16705972 : 10385735);
                  UiDrawer.drawShortText(graphics, spriteTable[0][b + 4], -1, 120, 164 + b * 22, 2);
               }

               this.drawFrameStyle(graphics, 2, 26, 14, 107, 156 + this.cursorCol * 22);
               break;
            }
            case 5:
               SmsShop.getInstance().paint(graphics);
               break;
            default:
               break;
            }
            break;
         }
         default:
            break;
         }

         needsRedraw = false;
      }
   }

   /**
    * Help box: five lines of menuLabels starting at scroll, 25 pixels apart, with a scrollbar over
    * menuLabels.length - 5 positions.
    */
   public final void drawHelp(Graphics graphics, int scroll) {
      this.skipFrame = true;
      this.drawPanel(graphics, 32, 56, 176, 208, true);
      graphics.setColor(3026497);
      graphics.fillRect(37, 92, 150, 140);
      UiDrawer.drawFrame(graphics, 37, 92, 166, 140, false);
      drawScrollbar(graphics, 140, scroll, this.menuLabels.length - 5, 187, 92);
      UiDrawer.drawShortText(graphics, spriteTable[0][2], 1, 107, 71, 0);
      graphics.setColor(5206952);

      for(byte b = 0; b < 5; ++b) {
         if (b + scroll < this.menuLabels.length) {
            graphics.drawString(this.menuLabels[b + scroll], 120, 108 + b * 25, 17);
         }
      }

   }

   /**
    * The same box as drawHelp, but for MainMenu.txt, with its title from MainMenu.animFrames[4].
    */
   public final void drawInfoText(Graphics graphics, int scroll) {
      this.skipFrame = true;
      this.drawPanel(graphics, 32, 56, 176, 208, true);
      graphics.setColor(3026497);
      graphics.fillRect(37, 92, 150, 140);
      UiDrawer.drawFrame(graphics, 37, 92, 166, 140, false);
      drawScrollbar(graphics, 140, scroll, MainMenu.txt.length - 5, 187, 92);
      UiDrawer.drawShortText(graphics, MainMenu.animFrames[4], 1, 107, 71, 0);
      graphics.setColor(5206952);

      for(byte b = 0; b < 5; ++b) {
         if (b + scroll < MainMenu.txt.length) {
            graphics.drawString(MainMenu.txt[b + scroll], 120, 108 + b * 25, 17);
         }
      }

   }

   /**
    * Draws a gauge of fixed width 50 and moves its marker the same way screen 2's sub-state 1
    * does, so each call advances it one step.
    */
   public final void drawRefineGauge(Graphics graphics) {
      this.gaugeWidth = 50;
      this.drawPanel(graphics, 40, 80, 160, 160, true);
      graphics.setColor(11346242);
      graphics.fillRect(55, 190, 130, 8);
      graphics.setColor(6519725);
      graphics.drawRect(55, 190, 130, 8);
      uiSheet.drawParts(graphics, 37, 72, 177);
      graphics.setColor(65280);
      graphics.fillRect(120 - (this.gaugeWidth >> 1), 191, this.gaugeWidth, 7);
      graphics.setColor(8855416);
      graphics.fillRect(120 - (this.gaugeWidth >> 1) * 15 / 100, 191, this.gaugeWidth * 15 / 100, 7);
      uiSheet.draw(graphics, this.gaugePos, 200, 0);
      if (this.gaugePos >= 180 || this.gaugePos <= 60 || this.gaugeTicks % 20 == 0) {
         this.gaugeUp = !this.gaugeUp;
      }

      ++this.gaugeTicks;
      if (this.gaugeTicks % 5 == 0) {
         if (this.gaugeStep < 5) {
            this.gaugeStep = 5 + Utils.random(0, 20);
         } else {
            this.gaugeStep = 5 + Utils.random(0, 10);
         }
      }

      if (this.gaugeUp) {
         this.gaugePos += this.gaugeStep;
      } else {
         this.gaugePos -= this.gaugeStep;
      }

      if (this.gaugePos >= 180) {
         this.gaugePos = 180;
      }

      if (this.gaugePos <= 60) {
         this.gaugePos = 60;
      }

   }

   /**
    * Draws four key slots from Game.skillSlots. Types 0 and 8 go through drawItemIcon (type 0
    * draws nothing); other types are drawn with a count from Game.getCount. The outline marks slot
    * idx, at 28-pixel steps.
    */
   private void drawPanelItems(Graphics graphics, int y, int idx) {
      GameLoader.uiSprites.drawParts(graphics, 22, 120, 148);

      for(int i = 0; i < 4; ++i) {
         switch(Game.skillSlots[i][0]) {
         case 0:
         case 8:
            initLabelsAndGet();
            drawItemIcon(graphics, Game.skillSlots[i][0], Game.skillSlots[i][1], 91 + i * 28, 148);
            break;
         default:
            GameMenuScreen screen = initLabelsAndGet();
            short type = Game.skillSlots[i][0];
            short id = Game.skillSlots[i][1];
            Game.getInstance();
            screen.drawItemWithCount(graphics, type, id, Game.getCount(Game.skillSlots[i][0], Game.skillSlots[i][1]), 92 + i * 28, 149);
            break;
         }
      }

      GameLoader.uiSprites.drawParts(graphics, 5, 120, 148);
      this.drawFrameStyle(graphics, 0, 24, 24, 66 + idx * 28, 123);
      GameLoader.uiSprites.drawParts(graphics, 6, 120, 148);
   }

   /**
    * Type 0 draws nothing, and type 8 draws a skill icon. Other types fill a 24-pixel square above
    * and to the left of (x, y) with the colour that ItemData.colorPalette gives for index 3 of the
    * item entry, then draw the item sprite.
    */
   public static void drawItemIcon(Graphics graphics, int type, int index, int x, int y) {
      switch(type) {
      case 0:
         return;
      case 8:
         spriteSheet.drawParts(graphics, GameLoader.skillTable[index][5], x, y);
         return;
      default:
         graphics.setColor(ItemData.colorPalette[ItemData.itemTable[type][index][3]]);
         graphics.fillRect(x - 26, y - 26, 24, 24);
         spriteSheet.drawParts(graphics, ItemData.itemTable[type][index][0], x, y);
      }
   }

   /**
    * A count of 0 or less draws nothing at all.
    */
   public final void drawItemWithCount(Graphics graphics, int type, int id, int count, int x, int y) {
      if (count > 0) {
         drawItemIcon(graphics, type, id, x, y);
         UiDrawer.drawNumber(graphics, count, x - 6, y - 12, 5, 24);
      } else {
         drawItemIcon(graphics, 0, 0, x, y);
      }

   }

   /**
    * Draws Game.gold at x 107, with uiSheet part 48 at x 97, 10 pixels below y.
    */
   private static void drawMoney(Graphics graphics, int x, int y) {
      uiSheet.drawParts(graphics, 48, 97, y + 10);
      UiDrawer.drawNumber(graphics, Game.gold, 107, y, 1, 20);
   }

   /**
    * Three bar styles: 0 shows Game.progress over Game.getProgressCost() in 138 pixels, 1 shows
    * alchemy experience within the current tier, and 2 shows progress in 140 pixels with a
    * different frame.
    */
   private static void drawBar(Graphics graphics, int idx, int x, int y) {
      switch(idx) {
      case 0:
         graphics.setColor(0);
         graphics.fillRect(81, y - 6, 138, 6);
         UiDrawer.setClipEnabled(true);
         // The fill width is 138 pixels times the current value over the maximum from Game.getProgressCost().
         UiDrawer.setClipRect(81, y - 6, 138 * Game.progress / Game.getProgressCost(), 10);
         uiSheet.drawParts(graphics, 31, 150, y);
         UiDrawer.setClipEnabled(false);
         UiDrawer.drawValuePair(graphics, Game.progress, Game.getProgressCost(), 150, y);
         break;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(81, y - 6, 138, 6);
         UiDrawer.setClipEnabled(true);
         // Experience since the tier's base, over what the next level needs: 30 of 120 shows 138 *
         // 30 / 120 = 34 pixels.
         UiDrawer.setClipRect(81, y - 6, 138 * (Game.alchemyExp - Game.getTierBaseExp()) / Game.getNextLevelExp(), 10);
         uiSheet.drawParts(graphics, 32, 150, y);
         UiDrawer.setClipEnabled(false);
         UiDrawer.drawValuePair(graphics, Game.alchemyExp - Game.getTierBaseExp(), Game.getNextLevelExp(), 150, y);
         break;
      case 2:
         uiSheet.drawStatic(graphics, 28, 150, y, 0);
         UiDrawer.drawValuePair(graphics, Game.progress, Game.getProgressCost(), 184, y + 1);
         UiDrawer.setClipEnabled(true);
         UiDrawer.setClipRect(150, y + 2, 140 * Game.progress / Game.getProgressCost(), 10);
         uiSheet.drawStatic(graphics, 30, 150, y, 0);
         UiDrawer.setClipEnabled(false);
      }

   }

   /**
    * Fills and frames the panel. When bar is set, drawFrame adds its decoration 8 pixels inside
    * the bottom edge.
    */
   public final void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean bar) {
      graphics.setColor(3026497);
      graphics.fillRect(x, y, w, h);
      UiDrawer.drawFrame(graphics, x, y, w, h, true);
      if (bar) {
         this.drawFrame(graphics, x + 8, y + h - 8, w - 16);
      }

   }

   public final void resetView() {
      this.resetAll();
      needsRedraw = true;
   }

   /**
    * A 2 x 2 icon grid with entries numbered row by row: selected 3 is column 1, row 1, at
    * 75-pixel steps.
    */
   public final void drawGrid(Graphics graphics, int count, int selected) {
      this.drawPanel(graphics, 32, 56, 176, 208, true);

      int x;
      int y;
      for(x = 0; x < 2; ++x) {
         for(y = 0; y < 2; ++y) {
            graphics.fillRoundRect(57 + x * 75, 82 + y * 75, 50, 50, 10, 10);
            iconSheet.drawParts(graphics, x + (y << 1), 82 + x * 75, 131 + y * 75);
            iconSheet.drawParts(graphics, (selected == x + (y << 1) ? 8 : 4) + x + (y << 1), 82 + x * 75, 146 + y * 75);
            uiSheet.drawParts(graphics, 1, 57 + x * 75, 132 + y * 75);
         }
      }

      this.drawFrameStyle(graphics, 1, 47, 47, 58 + selected % 2 * 75, 83 + selected / 2 * 75);

      for(x = 0; x < 2; ++x) {
         iconSheet.drawParts(graphics, 12 + x * 2 + this.animFrame % 2, 98 + x * 75, 96);
      }

      ++this.animFrame;
   }

   /**
    * Eight volume bars, lit while k < Audio.volume. Bar k is (k + 1) * 2 high at y 146 + (7 - k) *
    * 2, so every bar's bottom meets at y 162. The arrows are hidden at 0 and at 8.
    */
   public final void drawIndicator(Graphics graphics) {
      this.skipFrame = true;
      this.drawPanel(graphics, 32, 56, 176, 208, true);
      UiDrawer.drawShortText(graphics, spriteTable[0][1], 1, 96, 76, 0);

      for(int k = 0; k < 8; ++k) {
         UiDrawer.fillColorRect(graphics, k < Audio.volume ? 16776960 : 0, 80 + k * 10 + 4, 146 + (7 - k << 1), 9, k + 1 << 1);
      }

      graphics.setColor(16711680);
      if (Audio.volume != 0) {
         UiDrawer.drawArrow(graphics, 52, 147, 8, 0);
      }

      if (Audio.volume != 8) {
         UiDrawer.drawArrow(graphics, 188, 147, 8, 1);
      }

   }

   /**
    * Draws the background and title n. The left corner part 25 is skipped once when skipFrame is
    * set, which also clears it.
    */
   private void drawHeader(Graphics graphics, int n) {
      uiSheet.drawParts(graphics, 0, 120, 160);
      uiSheet.drawParts(graphics, n + 16, 120, 36);
      if (!this.skipFrame) {
         uiSheet.drawParts(graphics, 25, 23, 310);
      } else {
         this.skipFrame = false;
      }

      uiSheet.drawParts(graphics, 26, 214, 310);
   }

   private void drawFrame(Graphics graphics, int x, int y, int w) {
      if (!this.skipFrame) {
         uiSheet.drawParts(graphics, 25, x + 12, y);
      } else {
         this.skipFrame = false;
      }

      uiSheet.drawParts(graphics, 26, x + w - 12, y);
   }

   /**
    * Types 0 and 1 blink: the outline alternates between two shapes on blinkTick % 6, and each
    * call advances blinkTick, so more calls per frame make it blink faster. Type 2 is a plain
    * rounded outline.
    */
   public final void drawFrameStyle(Graphics graphics, int type, int w, int h, int x, int y) {
      switch(type) {
      case 0:
         graphics.setColor(16777215);
         graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
         if (this.blinkTick % 6 == 0) {
            graphics.setColor(16772897);
            graphics.drawRoundRect(x, y, w, h, 2, 2);
         } else {
            graphics.drawRect(x, y, w, h);
            graphics.setColor(16772897);
            graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 2, 2);
         }

         graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
         ++this.blinkTick;
         if (this.blinkTick > 6) {
            this.blinkTick = 0;
         }
         break;
      case 1:
         graphics.setColor(16777215);
         graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
         if (this.blinkTick % 6 == 0) {
            graphics.setColor(16772897);
            graphics.drawRoundRect(x, y, w, h, 2, 2);
         } else {
            graphics.drawRect(x, y, w, h);
            graphics.setColor(16772897);
            graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 2, 2);
         }

         graphics.setColor(16772897);
         graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
         graphics.setColor(12999168);
         graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
         ++this.blinkTick;
         if (this.blinkTick > 6) {
            this.blinkTick = 0;
         }
         break;
      case 2:
         graphics.setColor(16772897);
         graphics.drawRoundRect(x, y, w, h, 2, 2);
      }

   }

   /**
    * The thumb sits at y + 35 + idx * (h - 62) / max; for example, h 188, idx 5 and max 9 give y +
    * 105. With max 1 or less, no thumb is drawn.
    */
   private static void drawScrollbar(Graphics graphics, int h, int idx, int max, int x, int y) {
      graphics.setColor(8395583);
      graphics.drawLine(x, y + 5, x, y + h - 5);
      graphics.drawLine(x + 12, y + 5, x + 12, y + h - 5);
      graphics.setColor(13511234);
      graphics.drawRoundRect(x + 5, y + 27, 2, h - 54, 3, 3);
      graphics.setColor(8395583);
      graphics.drawLine(x + 6, y + 28, x + 6, y + h - 28);
      uiSheet.drawParts(graphics, 27, x, y);
      uiSheet.drawParts(graphics, 47, x, y + h);
      if (max > 1) {
         uiSheet.drawParts(graphics, 28, x + 2, y + 35 + idx * (h - 62) / max);
      }

   }

   /**
    * Draws a panel by style using colorPalettes[style]. Styles 100 and 101 use fixed colours and
    * outline a w x h box centred on (x, y).
    */
   public final void drawPalettePanel(Graphics graphics, int style, int x, int y, int w, int h) {
      int k;
      switch(style) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 14:
      case 18:
      case 21:
      case 24:
         graphics.setColor(colorPalettes[style][0]);
         graphics.fillRect(x, y, w, 1);
         graphics.setColor(colorPalettes[style][1]);
         graphics.fillRect(x, y + 1, w, 1);

         // From the third colour on, each layer is inset one more pixel at both sides and starts
         // one row lower, and all layers share the bottom edge; a five-colour row draws three
         // layers.
         for(k = 2; k < colorPalettes[style].length; ++k) {
            graphics.setColor(colorPalettes[style][k]);
            graphics.fillRect(x + (k - 2), y + k, w - 2 * (k - 2), h - k);
         }
         break;
      case 4:
      case 5:
      case 7:
      case 13:
      case 20:
      case 22:
      case 23:
      case 25:
         this.drawPanel(graphics, x, y, w, h, false);
         break;
      case 6:
         // Bevelled box: a base fill, highlight edges on the top and left, shadow edges on the
         // bottom and right, an inner fill and one line. From the sixth colour on, nested layers
         // are inset one pixel each.
         graphics.setColor(colorPalettes[style][0]);
         graphics.fillRect(x, y, w, h);
         graphics.setColor(colorPalettes[style][1]);
         graphics.fillRect(x + 1, y + 1, w - 2, 1);
         graphics.fillRect(x + 1, y + 1, 1, h - 2);
         graphics.setColor(colorPalettes[style][2]);
         graphics.fillRect(x + 2, y + h - 2, w - 3, 1);
         graphics.fillRect(x + w - 2, y + 2, 1, h - 3);
         graphics.setColor(colorPalettes[style][3]);
         graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
         graphics.setColor(colorPalettes[style][4]);
         graphics.fillRect(x + 4, y + 4, w - 8, 1);

         for(k = 5; k < colorPalettes[style].length; ++k) {
            graphics.setColor(colorPalettes[style][k]);
            graphics.fillRect(x + (k - 5) + 3, y + 3 + (k - 5), w - 2 * (k - 5) - 6, h - 6 - (k - 5));
         }
         break;
      case 8:
      case 9:
         // Draws one horizontal line per colour, stacked downward from y.
         for(k = 0; k < colorPalettes[style].length; ++k) {
            graphics.setColor(colorPalettes[style][k]);
            graphics.fillRect(x, y + k, w, 1);
         }
         break;
      case 10:
      case 11:
      case 12:
         // Each colour draws a line one row lower and one pixel further left, slanting the ends;
         // nothing is drawn when w is 0 or less.
         if (w > 0) {
            for(k = 0; k < colorPalettes[style].length; ++k) {
               graphics.setColor(colorPalettes[style][k]);
               graphics.drawLine(x + 5 - k, y + k, x - k + 4 + w, y + k);
            }
         }
         break;
      case 15:
      case 16:
      case 17:
      case 19:
         // Shrinks the area, fills one nested layer per colour after the first, and then draws the
         // style named by the first value inside the innermost layer. For example, row 15 gives
         // three layers followed by style 20, a plain drawPanel inset 3 on each side.
         y += 7;
         h -= 13;

         for(k = 0; k < colorPalettes[style].length - 1; ++k) {
            graphics.setColor(colorPalettes[style][k + 1]);
            graphics.fillRect(x + k, y + k, w - (k << 1), h - (k << 1));
         }

         this.drawPalettePanel(graphics, colorPalettes[style][0], x + (colorPalettes[style].length - 1), y + (colorPalettes[style].length - 1), w - 2 * (colorPalettes[style].length - 1), h - 2 * (colorPalettes[style].length - 1));
         break;
      case 26:
         // Style 26 draws the style in its first value, 25, over the same area, which is a plain
         // drawPanel.
         this.drawPalettePanel(graphics, colorPalettes[style][0], x, y, w, h);
         break;
      case 100:
         graphics.setColor(16777215);
         graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
         graphics.setColor(15914139);
         graphics.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
         break;
      case 101:
         graphics.setColor(38539);
         graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
         graphics.setColor(7077876);
         graphics.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
      }

   }

   /**
    * Draws the item's name (its even text entry) in the item's colour; type 0 draws nothing.
    */
   public static void drawItemSlot(Graphics graphics, int type, int index, int x, int y, int anchor) {
      if (type != 0) {
         graphics.setColor(ItemData.getItemColor(type, index));
         UiDrawer.drawShortText(graphics, ItemData.itemTexts[type][index << 1], -1, x, y, anchor);
      }
   }

   public final void drawItemWithPrice(Graphics graphics, int type, int index, int x, int y, int price, int flags) {
      drawItemSlot(graphics, type, index, x, y, 0);
      // The price starts 12 pixels after the name, counting 12 pixels per character, and 6 pixels
      // lower: a four-character name at x 20 puts the price at x 80.
      int textX = x + ItemData.itemTexts[type][index << 1].length * 12;
      y += 6;
      textX += 12;
      UiDrawer.drawDigit(graphics, 3, textX, y, 1, 10);
      UiDrawer.drawNumber(graphics, price, textX, y, 1, 6);
   }

   /**
    * Clears the screen, draws the first image whole and the second through the growing clip, then
    * draws the current tip wrapped to 240 pixels from y 260, 13 pixels per line.
    */
   public final void drawSplash(Graphics graphics, int progress) {
      UiDrawer.fillColorRect(graphics, 0, 0, 0, 240, 320);
      graphics.drawImage(this.loadingImage1, 120, 160, 3);
      // The second image shows through a clip that grows 15.2 pixels per unit of progress, e.g. progress = 5
      // gives 76.
      graphics.setClip(0, 84, 240, progress * 152 / 10);
      graphics.drawImage(this.loadingImage2, 120, 160, 3);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      String[] lines = FontRenderer.wrap(new String(AlchemyScene.tips[AlchemyScene.currentTip]), 240);
      int lineLen = lines.length;

      for(int i = 0; i < lineLen; ++i) {
         FontRenderer.drawWrapped(graphics, lines[i], 0, 260 + 13 * i, 240, 60, 17, 16777215, false);
      }

   }

   /**
    * Builds the map list from the GameLoader.wmTable entries whose mapUnlocked flag is set, and
    * shows the map.
    */
   public final void initItemMenu() {
      needsRedraw = true;
      AlchemyScene.showingMap = true;
      this.itemCount = 0;
      this.cursorRow = -1;

      for(int i = 0; i < GameLoader.wmTable.length; ++i) {
         if (GameLoader.mapUnlocked[i]) {
            ++this.itemCount;
            // cursorRow ends on the last unlocked entry that matches GameLoader.sceneId, or on the
            // first unlocked entry if none matches.
            if (GameLoader.wmTable[i][0] == GameLoader.sceneId || this.cursorRow == -1) {
               this.cursorRow = i;
            }
         }
      }

      this.itemList = new short[this.itemCount];
      // When no enabled entry matches GameLoader.sceneId, the first enabled entry is put first; itemList has
      // itemCount slots, so with zero enabled entries this store throws.
      if (this.cursorRow == -1) {
         this.itemList[0] = 0;
      } else {
         this.itemList[0] = (short)this.cursorRow;
      }

      this.itemCount = 1;

      // The other unlocked entries follow in table order; for example, unlocked entries 1, 3 and 4
      // with 3 matching give 3, 1, 4.
      for(short i = 0; i < GameLoader.wmTable.length; ++i) {
         if (GameLoader.mapUnlocked[i] && i != this.itemList[0]) {
            this.itemList[this.itemCount] = i;
            ++this.itemCount;
         }
      }

      this.cursorRow = 0;
      this.offsetX = -120 + (((short[])null)[0] >> 1) + (((short[])null)[2] >> 2);
      this.offsetY = -176 + (((short[])null)[1] >> 1) + (((short[])null)[3] >> 2);
   }

   /**
    * Handles one update of the map list and returns a stage id only when one is picked. Every
    * other path returns -1.
    */
   public final int updateSelectMenu() {
      if (GameView.keyFlags != 0) {
         needsRedraw = true;
      }

      if (GameView.consumeKeyFlag(8)) {
         this.cursorRow = --this.cursorRow < 0 ? 0 : this.cursorRow;
         this.offsetX = -120 + (((short[])null)[0] >> 1) + (((short[])null)[2] >> 2);
         this.offsetY = -176 + (((short[])null)[1] >> 1) + (((short[])null)[3] >> 2);
      } else if (GameView.consumeKeyFlag(4)) {
         this.cursorRow = ++this.cursorRow >= this.itemCount ? this.itemCount - 1 : this.cursorRow;
         this.offsetX = -120 + (((short[])null)[0] >> 1) + (((short[])null)[2] >> 2);
         this.offsetY = -176 + (((short[])null)[1] >> 1) + (((short[])null)[3] >> 2);
      } else {
         // Confirming closes the map. An entry in a different scene sets the spawn and the stage
         // from its row and returns that stage id; the current scene returns -1.
         if (GameView.consumeKeyFlag(4112)) {
            AlchemyScene.showingMap = false;
            if (GameLoader.wmTable[this.itemList[this.cursorRow]][0] != GameLoader.sceneId) {
               GameLoader.spawnX = GameLoader.wmTable[this.itemList[this.cursorRow]][1];
               GameLoader.spawnY = GameLoader.wmTable[this.itemList[this.cursorRow]][2];
               GameLoader.stageId = GameLoader.wmTable[this.itemList[this.cursorRow]][0];
               return GameLoader.wmTable[this.itemList[this.cursorRow]][0];
            }

            return -1;
         }

         // Mask 8192 closes the map without moving.
         if (GameView.consumeKeyFlag(8192)) {
            AlchemyScene.showingMap = false;
         }
      }

      return -1;
   }

   /**
    * Starts a scroll scene. textId >= 0 loads a text table and sizes the scroll from it; otherwise
    * the length is fixed at 60. imageId >= 0 loads a background.
    */
   public final void loadScene(byte textId, byte imageId) {
      isLoadingScene = true;
      if (textId >= 0) {
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/tt").append(textId).append(".hy").toString()));

         try {
            this.textLines = Utils.readShortTable(dis);
            dis.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         this.scrollLength = 0;

         // Five per character: lines of 10 and 14 characters give 120.
         for(int i = 0; i < this.textLines.length; ++i) {
            this.scrollLength += this.textLines[i].length * 5;
         }

         this.pageIndex = 0;
         this.typeCount = 0;
      } else {
         this.scrollLength = 60;
      }

      this.scrollPos = 0;
      if (imageId >= 0) {
         this.backgroundImage = Utils.loadImage(new StringBuffer().append("/u/tt").append(imageId).toString());
      }

   }

   public final void paintScroll(Graphics graphics) {
      // The 576 pixels form one 24 x 24 tile of a single ARGB value, drawn with alpha over an 11 x
      // 14 grid that covers 264 x 336, more than the 240 x 320 screen.
      int[] rgbData = new int[576];

      for(int i = 0; i < rgbData.length; ++i) {
         rgbData[i] = -1879048192;
      }

      for(int i = 0; i < 11; ++i) {
         for(int j = 0; j < 14; ++j) {
            graphics.drawRGB(rgbData, 0, 24, i * 24, j * 24, 24, 24, true);
         }
      }

      if (this.backgroundImage != null) {
         UiDrawer.drawImageCentered(graphics, this.backgroundImage, 0, 120, 160, 3);
      }

      if (this.textLines != null) {
         this.itemCount = this.pageIndex % 5;
         this.pageOffset = this.pageIndex / 5 * 5;
         graphics.setColor(0);
         // Typing also advances here on even scroll positions, on top of updateScroll's own steps.
         if (this.scrollPos % 2 == 0) {
            ++this.typeCount;
         }

         for(int i = 0; i <= this.itemCount; ++i) {
            short[] line = this.textLines[this.pageOffset + i];
            int shown = i == this.itemCount ? this.typeCount : line.length;
            // Each line is drawn twice: in black shifted one pixel right and down, then in colour
            // 16777215, both cut at the same length.
            FontRenderer.drawWrapped(graphics, this.textLines[this.pageOffset + i], 1, 112 + i * 20 + 1, 240, 16, 17, 0, shown);
            FontRenderer.drawWrapped(graphics, this.textLines[this.pageOffset + i], 0, 112 + i * 20, 240, 16, 17, 16777215, shown);
         }
      }

      graphics.setColor(16777215);
      UiDrawer.drawShortText(graphics, spriteTable[13][0], -1, 214, 307, 0);
   }

   /**
    * Past the end, a text scene stops at once, while an image-only scene waits for mask 4112.
    * Before the end, mask 8192 skips, and while flag 16 is set on a text scene the scroll moves
    * four steps and one character per update.
    */
   public final void updateScroll() {
      if (this.scrollPos > this.scrollLength) {
         if (this.textLines != null) {
            this.stopScene();
         } else if (GameView.consumeKeyFlag(4112)) {
            this.stopScene();
         }
      } else {
         if (GameView.consumeKeyFlag(8192)) {
            this.stopScene();
         } else if (GameView.hasKeyFlag(16) && this.textLines != null) {
            this.scrollPos += this.scrollSpeed << 2;
            ++this.typeCount;
         } else {
            this.scrollPos += this.scrollSpeed;
            // At normal speed, one character is typed each time scrollPos lands on a multiple of
            // 5.
            if (this.scrollPos % 5 == 0) {
               ++this.typeCount;
            }
         }

         // A fully typed line moves on to the next one. After every fifth line and at the end of
         // the text, the calling thread sleeps 1000 ms, and the end also stops the scene.
         if (this.textLines != null && this.typeCount >= this.textLines[this.pageIndex].length) {
            this.typeCount = 0;
            ++this.pageIndex;
            if (this.pageIndex % 5 == 0 || this.pageIndex >= this.textLines.length) {
               if (this.pageIndex >= this.textLines.length) {
                  this.stopScene();
               }

               try {
                  Thread.sleep(1000L);
               } catch (Exception ex) {
               }

            }
         }
      }
   }

   /**
    * Ends the scene and drops the image and the text.
    */
   private void stopScene() {
      isLoadingScene = false;
      this.backgroundImage = null;
      this.textLines = null;
   }

   /**
    * Opens the separate shop for shopData[tab] in the given mode. resetAll runs after itemCount is
    * set, so the count is kept.
    */
   public final void setCategory(int mode, int tab) {
      this.category = mode;
      this.subCategory = tab;
      this.itemCount = GameLoader.shopData[tab].length;
      this.resetAll();
      AlchemyScene.showingShop = true;
      this.subState = 0;
   }

   /**
    * Starts the attempt counter, with all five counters at 0 and the countdown flag on.
    */
   public final void setAttemptGroup(int mode, int tab) {
      this.category = mode;
      this.subCategory = tab;
      this.resetAll();
      AlchemyScene.showingCountdown = true;
      this.waitTimer = 0;
      this.attemptIndex = 0;

      for(int i = 0; i < this.attempts.length; ++i) {
         this.attempts[i] = 0;
      }

   }

   /**
    * Every 21st call raises the current counter. When a counter would pass 2 it stays at 2 and the
    * next counter starts, so each counter takes 63 calls and all five take 315. Returns false once
    * the last counter is done.
    */
   public final boolean tickAttempts() {
      ++this.waitTimer;
      if (this.waitTimer > 20) {
         this.attempts[this.attemptIndex]++;
         this.waitTimer = 0;
         if (this.attempts[this.attemptIndex] > 2) {
            this.attempts[this.attemptIndex] = 2;
            ++this.attemptIndex;
         }
      }

      return this.attemptIndex == this.attempts.length ? false : true;
   }

   /**
    * Separate shop: sub-state 0 is the six-wide grid, 1 is the quantity and purchase, and 2 is an
    * SmsShop overlay.
    */
   public final void updateShopInput() {
      switch(this.subState) {
      case 0:
         if (GameView.consumeKeyFlag(8)) {
            this.cursorRow = --this.cursorRow < 0 ? 0 : this.cursorRow;
         } else if (GameView.consumeKeyFlag(4)) {
            // Down moves only if an item exists directly below.
            if ((this.cursorRow + 1) * 6 + this.cursorCol < this.itemCount) {
               ++this.cursorRow;
            }
         } else if (GameView.consumeKeyFlag(2)) {
            // Left from column 0 wraps to column 5 when the row's column-5 index is below
            // itemCount - 1, and otherwise stays at 0.
            this.cursorCol = --this.cursorCol < 0 ? (this.cursorRow * 6 + 5 < this.itemCount - 1 ? 5 : 0) : this.cursorCol;
         } else if (GameView.consumeKeyFlag(1)) {
            // Right moves only while not on the last item, wrapping from 5 to 0.
            if (this.cursorRow * 6 + this.cursorCol < this.itemCount - 1) {
               this.cursorCol = ++this.cursorCol > 5 ? 0 : this.cursorCol;
            }
         } else if (GameView.consumeKeyFlag(4112) && this.cursorRow * 6 + this.cursorCol < this.itemCount) {
            this.subState = 1;
            this.cursorSlot = 1;
            // The quantity starts at 1, and actionIndex holds the total: the unit price, times 20
            // in category 0, so 15 becomes 300.
            this.actionIndex = ItemData.itemTable[GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][0]][GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][1]][2] * (this.category == 0 ? 20 : 1);
         } else if (GameView.consumeKeyFlag(8192)) {
            AlchemyScene.showingShop = false;
         }
         break;
      case 1:
         if (AlchemyScene.awaitingInput) {
            if (GameView.consumeKeyFlag(12304)) {
               AlchemyScene.awaitingInput = false;
               // optionIndex carries the last outcome: 1 opens the SmsShop.smsN overlay, and 2
               // returns to the grid.
               switch(this.optionIndex) {
               case 1:
                  this.subState = 0;
                  SmsShop.getInstance().startScript(SmsShop.smsN, 2);
                  AlchemyScene.showingPopup = true;
                  this.subState = 2;
                  break;
               case 2:
                  this.subState = 0;
                  break;
               default:
                  break;
               }
            }
         } else if (GameView.consumeKeyFlag(2)) {
            // The quantity wraps through 1..100, and the total is recomputed from it.
            this.cursorSlot = --this.cursorSlot <= 0 ? 100 : this.cursorSlot;
            this.actionIndex = this.cursorSlot * ItemData.itemTable[GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][0]][GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][1]][2] * (this.category == 0 ? 20 : 1);
         } else if (GameView.consumeKeyFlag(1)) {
            this.cursorSlot = ++this.cursorSlot > 100 ? 1 : this.cursorSlot;
            this.actionIndex = this.cursorSlot * ItemData.itemTable[GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][0]][GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][1]][2] * (this.category == 0 ? 20 : 1);
         } else if (GameView.consumeKeyFlag(4112)) {
            // Only category 0 buys; any other category ignores the confirm.
            switch(this.category) {
            case 0:
               if (Game.gold < this.actionIndex) {
                  TextDialog.getInstance().startText(5, "Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7!".toCharArray());
                  this.optionIndex = 1;
                  return;
               }

               TextDialog.getInstance().startText(5, "Mua s\u1eafm th\u00e0nh c\u00f4ng!".toCharArray());
               Game.getInstance();
               Game.addGold(-this.actionIndex);
               Game.getInstance().addItem(ItemData.createItem(GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][0], GameLoader.shopData[this.subCategory][this.cursorRow * 6 + this.cursorCol][1], this.cursorSlot));
               this.optionIndex = 2;
               break;
            default:
               break;
            }
         } else if (GameView.consumeKeyFlag(8192)) {
            this.subState = 0;
         }
         break;
      case 2:
         if (!SmsShop.getInstance().update()) {
            AlchemyScene.showingPopup = false;
            AlchemyScene.requestRedraw();
            this.subState = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns the instance. When no instance exists yet, it first overwrites spriteTable entries
    * with these strings, so labels drawn from spriteTable show them. A call made after getInstance
    * has already run leaves the shorts untouched.
    */
   public static GameMenuScreen initLabelsAndGet() {
      if (instance == null) {
         String[][] texts = new String[][]{{"L\u01b0u tr\u1eef", "Nh\u1ea1c", "Tr\u1ee3 gi\u00fap",
               "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "C\u00f3 tho\u00e1t kh\u00f4ng?",
               "???"},
               {"C\u01b0\u1eddng h\u00f3a", "S\u1eed d\u1ee5ng", "L\u1ef1c l\u01b0\u1ee3ng", "Nhanh nh\u1eb9n",
               "\u0110\u1ea5u kh\u00ed", "Ph\u00f2ng ng\u1ef1", "B\u1ea1o k\u00edch", "Th\u1ec3 l\u1ef1c",
               "\u0110\u1ea5u gi\u1ea3", "\u0110\u1ea5u S\u01b0", "\u0110\u1ea1i \u0110\u1ea5u S\u01b0",
               "\u0110\u1ea5u Linh", "\u0110\u1ea5u V\u01b0\u01a1ng", "\u0110\u1ea5u Ho\u00e0ng",
               "\u0110\u1ea5u T\u00f4ng", "Nh\u1ea5t tinh", "Nh\u1ecb tinh", "Tam tinh", "T\u1ee9 tinh",
               "Ng\u0169 tinh", "L\u1ee5c tinh", "Th\u1ea5t tinh", "B\u00e1t tinh", "C\u1eedu tinh",
               "Luy\u1ec7n D\u01b0\u1ee3c S\u01b0", "Nh\u1ea5t ph\u1ea9m", "Nh\u1ecb ph\u1ea9m", "Tam ph\u1ea9m",
               "T\u1ee9 ph\u1ea9m", "Ng\u0169 ph\u1ea9m", "L\u1ee5c ph\u1ea9m", "Th\u1ea5t ph\u1ea9m",
               "B\u00e1t ph\u1ea9m", "C\u1eedu ph\u1ea9m", "L\u1ea7n n\u00e0y c\u01b0\u1eddng h\u00f3a c\u1ea7n ",
               "C\u00f3 ti\u1ebfp t\u1ee5c kh\u00f4ng?", "Kh\u1ed1i", "C\u1ea5p"},
               {"H\u1ed3i n\u1ed9", "N\u00e9 tr\u00e1nh", "B\u1ea1o k\u00edch", "\u0110\u00f3ng b\u0103ng",
               "Thi\u00eau", "L\u00f4i k\u00edch", "Phong n\u1ed9", "Sinh m\u1ec7nh", "L\u1ef1c l\u01b0\u1ee3ng",
               "H\u1ed3n l\u1ef1c", "Nhanh nh\u1eb9n", "Ph\u00f2ng ng\u1ef1", "Th\u1ee7y kh\u00e1ng",
               "H\u1ecfa kh\u00e1ng", "L\u00f4i kh\u00e1ng", "Phong kh\u00e1ng", "Sinh m\u1ec7nh"},
               {"T\u00f9y ch\u1ecdn", "Th\u0103ng c\u1ea5p", "B\u00e1n ra", "S\u1ed1 l\u01b0\u1ee3ng",
               "C\u1ed9ng l\u1ea1i", "\u0110\u1eb7t ph\u00edm t\u1eaft",
               "\u0110\u1eb3ng c\u1ea5p \u00e1p d\u1ee5ng", "Mua v\u00e0o", "Gi\u00e1",
               "T\u1eadp ph\u1ea3i \u0111\u1ee3i c\u1ea5p", "Ph\u00ed th\u0103ng c\u1ea5p", "Tr\u1edf v\u1ec1",
               "Kh\u00f4ng", "Ao t\u00e0o", "C\u01b0\u1eddng h\u00f3a", "Trang b\u1ecb"},
               {"Th\u0103ng c\u1ea5p", "T\u00f9y ch\u1ecdn", "C\u00f2n th\u1eeba k\u1ef9 n\u0103ng "},
               {"Nhi\u1ec7m v\u1ee5 ch\u00ednh", "Nhi\u1ec7m v\u1ee5 ph\u1ee5"},
               {"T\u00f9y th\u00e2n c\u1eeda h\u00e0ng", "Kh\u1ea3m \u0111\u00e1"},
               {"Ti\u1ec1n t\u00e0i l\u1ec5 bao", "C\u1ed1t Linh L\u00e3nh H\u1ecfa",
               "\u0110\u1ebf ph\u1ea9m \u0111an ph\u01b0\u01a1ng", "G\u1ea5p \u0111\u00f4i kinh nghi\u1ec7m",
               "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t"},
               {"T\u00f9y ch\u1ecdn", "Th\u0103ng c\u1ea5p", "S\u1ea3n xu\u1ea5t", "S\u1ed1 l\u01b0\u1ee3ng",
               "C\u1ed9ng l\u1ea1i", "\u0110\u1eb7t ph\u00edm t\u1eaft",
               "\u00c1p d\u1ee5ng \u0111\u1eb3ng c\u1ea5p", "Mua s\u1eafm", "Gi\u00e1 c\u1ea3",
               "T\u1eadp ph\u1ea3i \u0111\u1ee3i c\u1ea5p", "Th\u0103ng c\u1ea5p ph\u00ed t\u1ed5n",
               "Quay l\u1ea1i", "Kh\u00f4ng", "V\u0169ng", "C\u01b0\u1eddng h\u00f3a", "Trang b\u1ecb",
               "S\u1eed d\u1ee5ng"},
               {"B\u1eaft \u0111\u1ea7u ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef", "Ch\u01a1i m\u1edbi",
               "X\u00f3a b\u1ecf l\u01b0u tr\u1eef?", "B\u1ecf qua"},
               {"B\u1ea3n \u0111\u1ed3", "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap",
               "Tho\u00e1t", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n", "Network", "Tr\u1ee3 gi\u00fap",
               "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "\u00c2m thanh",
               "C\u00f3 tho\u00e1t kh\u00f4ng?"}, {"x", "0", "1", "2", "3", "4", "5", "?", "7", "8", "9"},
               {"\u0110\u1ebf ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Nh\u1ea5t ph\u1ea9m \u0111an d\u01b0\u1ee3c",
               "Nh\u1ecb ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Tam ph\u1ea9m \u0111an d\u01b0\u1ee3c",
               "T\u1ee9 ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Ng\u0169 ph\u1ea9m \u0111an d\u01b0\u1ee3c",
               "L\u1ee5c ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Th\u1ea5t ph\u1ea9m \u0111an d\u01b0\u1ee3c",
               "B\u00e1t ph\u1ea9m \u0111an d\u01b0\u1ee3c", "C\u1eedu ph\u1ea9m \u0111an d\u01b0\u1ee3c"},
               {"B\u1ecf qua"},
               {"V\u0169 kh\u00ed", "M\u0169 gi\u00e1p", "H\u1ed9 gi\u00e1p", "Trang s\u1ee9c", "Kh\u00e1c"},
               {"C\u01b0\u1eddng h\u00f3a", "Khoan", "Kh\u1ea3m \u0111\u00e1", "Trang b\u1ecb",
               "S\u1eed d\u1ee5ng", "Ph\u00edm t\u1eaft", "S\u1ea3n xu\u1ea5t"},
               {"S\u1ed1 l\u1ea7n c\u01b0\u1eddng h\u00f3a", "Ph\u00ed c\u01b0\u1eddng h\u00f3a",
               "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7", "Chi ph\u00ed khoan"},
               {"B\u1ea3n \u0111\u1ed3", "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap",
               "Quay l\u1ea1i", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n", "Network", "Tr\u1ee3 gi\u00fap",
               "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "\u00c2m l\u01b0\u1ee3ng",
               "C\u00f3 tho\u00e1t kh\u00f4ng?"},
               {"B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef",
               "M\u1edbi tr\u00f2 ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef?", "B\u1ecf qua"},
               {"", "L\u00fd l\u1ecbch anh h\u00f9ng", "PK tr\u01b0\u1eddng",
               "Vi t\u00edch ph\u00e2n th\u01b0\u1ee3ng truy\u1ec1n", "?? X\u00e3 khu"}};

         // replaces the label entries of the table with the character codes of these texts
         for(int group = 0; group < texts.length; ++group) {
            String[] labels = texts[group];

            for(int index = 0; index < labels.length; ++index) {
               String label = labels[index];
               int length = label.length();
               short[] chars = new short[length];

               for(int c = 0; c < length; ++c) {
                  // Each char is stored as its 16-bit UTF-16 code unit cast to short; code units
                  // above 32767 become negative shorts.
                  chars[c] = (short)label.charAt(c);
               }

               spriteTable[group][index] = chars;
            }
         }
      }

      return getInstance();
   }
}
