import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * The single shared instance, created by getInstance; getLocalizedInstance also ends by
	 * returning it.
	 */
	private static GameScreen instance;
	/**
	 * Current page: 0 is the seven-entry menu and 1 to 7 the pages opened from it. Set through
	 * setScreenState, which stores it narrowed to a byte and resets the cursors.
	 */
	public int screenState;
	/**
	 * Step within the current page, such as a popup, an amount panel or a running SMS script;
	 * every page of update and draw switches on it, and setScreenState resets it to 0.
	 */
	private int subState;
	/**
	 * Shared table read from /s/h.hy; loadDataTable leaves it alone once it is non-null, so it is
	 * read only once per run.
	 */
	private static short[][] dataTable;
	/**
	 * Highlighted entry of the state 0 menu, 0 to 6. Entries 0 to 3 form the left column and 4 to
	 * 6 the right one, which is why left and right moves add or subtract 4.
	 */
	public int menuIndex;
	/**
	 * Primary cursor whose meaning follows the page: menu entry in states 1 and 7, visible recipe
	 * 0 to 3 in state 2, tab in state 3, form column in state 4, visible row in states 5 and 6,
	 * grid row in the standalone shop, and map row in the map view.
	 */
	private int selectedCol;
	/**
	 * Secondary cursor: grid row in the bag, popup option in state 4, yes/no choice in the system
	 * menu, list tab in state 6, help scroll position, and grid column in the standalone shop.
	 */
	private int selectedRow;
	/**
	 * Column 0 to 4 inside the five-wide bag grid, shortcut slot 0 to 3 in state 5, and the
	 * purchase amount 1 to 100 in updateShop.
	 */
	private int scrollOffset;
	/**
	 * Row of actionMenus that decides which options the bag popup offers; updateShop reuses it to
	 * hold the total price of the purchase.
	 */
	private int itemKind;
	/**
	 * Highlighted option within actionMenus[itemKind]. updateShop reuses it to remember a purchase
	 * result until the message is dismissed: 1 for not enough gold, 2 for a completed buy.
	 */
	private int optionIndex;
	/**
	 * Quantity chosen in the amount panel: 1 to 100 when buying, 1 to the stack size when selling.
	 */
	private int amount;
	/**
	 * Total price for amount, recomputed after every change of amount, so the panel and the gold
	 * check always agree.
	 */
	private int price;
	/**
	 * Result kept while a message is shown and acted on when it is dismissed: 1 starts an SMS shop
	 * script, 2 returns from the buy panel to the grid.
	 */
	private int confirmState;
	/**
	 * Shortcut slot 0 to 3 chosen in bag step 6.
	 */
	private int slot;
	/**
	 * Type and index of the item under the bag cursor; draw refreshes both each frame in state 3
	 * and uses them for the name, price and description.
	 */
	private int focusType;
	private int focusIndex;

	/**
	 * Index list whose contents depend on the page: quest ids in state 6, skill offsets 0 to 3 in
	 * state 5, unlocked map ids in the map view, and in the bag the selected inventory record
	 * (type, index, count).
	 */
	private short[] listIndices;
	/**
	 * Text table indexed [group][entry], each entry an array of 16-bit codes drawn by
	 * UiDrawer.drawShortText and FontRenderer. getLocalizedInstance replaces every entry it has a
	 * string for with that string's characters, so after it runs these groups hold text, not the
	 * numbers written here.
	 */
	public static final short[][][] spriteIds = { { { 99, 100 }, { 113, 55, 64, 65 }, { 101, 102 }, { 110, 111, 99, 100, 112 },
			{ 110 }, { 111 }, { 110, 111, 103, 67, 25, 26, 112 }, { 112, 112, 112 } },
			{ { 39, 36 }, { 96, 38 }, { 54, 55 }, { 57, 58 }, { 179, 18 }, { 59, 60 }, { 46, 47 }, { 214, 54 }, { 179, 180 },
					{ 179, 181 }, { 182, 179, 181 }, { 179, 6 }, { 179, 183 }, { 179, 184 }, { 179, 185 }, { 187, 178 },
					{ 188, 178 }, { 189, 178 }, { 190, 178 }, { 191, 178 }, { 192, 178 }, { 193, 178 }, { 194, 178 },
					{ 195, 178 }, { 186, 164, 181 }, { 187, 89 }, { 188, 89 }, { 189, 89 }, { 190, 89 }, { 191, 89 },
					{ 192, 89 }, { 193, 89 }, { 194, 89 }, { 195, 89 }, { 219, 40, 39, 36, 220, 221 },
					{ 110, 111, 222, 223, 112 }, { 218 }, { 14 } },
			{ { 43, 17 }, { 44, 45 }, { 46, 47 }, { 48, 49 }, { 50, 51 }, { 52, 47 }, { 53, 17 }, { 15, 16 }, { 54, 55 },
					{ 56, 54 }, { 57, 58 }, { 59, 60 }, { 63, 62 }, { 61, 62 }, { 52, 62 }, { 53, 62 }, { 15, 16 } },
			{ { 64, 65 }, { 66, 14 }, { 67, 68 }, { 41, 55 }, { 69, 70 }, { 64, 65, 71, 58, 30 }, { 42, 38, 24, 14 },
					{ 72, 73 }, { 74, 75 }, { 76, 77, 24, 14 }, { 66, 14, 37, 38 }, { 78, 43 }, { 79 }, { 80, 81 },
					{ 39, 36 }, { 2, 3 } },
			{ { 66, 14 }, { 64, 65 }, { 215, 216, 4, 5, 217, 41 } }, { { 209, 210, 8, 9 }, { 211, 210, 8, 9 } },
			{ { 104, 105, 12, 13 }, { 212, 213 } },
			{ { 162, 163, 226, 212 }, { 227, 6, 155, 61 }, { 197, 89, 196, 230 }, { 228, 229, 19, 20 }, { 99, 100 },
					{ 64, 65 }, { 101, 102 }, { 103, 67 } },
			{ { 64, 65 }, { 66, 14 }, { 67, 68 }, { 41, 55 }, { 69, 70 }, { 64, 65, 71, 58, 30 }, { 42, 38, 24, 14 },
					{ 72, 73 }, { 74, 75 }, { 76, 77, 24, 14 }, { 66, 14, 37, 38 }, { 78, 43 }, { 79 }, { 80, 81 },
					{ 39, 36 }, { 2, 3 }, { 96, 38 } },
			{ { 114, 115, 25, 26 }, { 116, 117, 99, 100 }, { 118, 25, 26 }, { 116, 117, 99, 100, 112 }, { 119, 120 } },
			{ { 97, 98, 10, 11 }, { 99, 100 }, { 64, 65 }, { 101, 102 }, { 103, 67 }, { 104, 105, 12, 13 },
					{ 106, 107, 108, 109 }, { 101, 102 }, { 110, 111, 99, 100, 112 }, { 110 }, { 111 },
					{ 113, 55, 64, 65 }, { 110, 111, 103, 67, 25, 26, 112 } },
			{ { 198 }, { 208 }, { 199 }, { 200 }, { 201 }, { 202 }, { 203 }, { 204 }, { 205 }, { 206 }, { 207 } },
			{ { 197, 89, 196, 164 }, { 187, 89, 196, 164 }, { 188, 89, 196, 164 }, { 189, 89, 196, 164 },
					{ 190, 89, 196, 164 }, { 191, 89, 196, 164 }, { 192, 89, 196, 164 }, { 193, 89, 196, 164 },
					{ 194, 89, 196, 164 }, { 195, 89, 196, 164 } },
			{ { 119, 120 } }, { { 82, 83 }, { 84, 85 }, { 86, 87 }, { 88, 89 }, { 90, 136 } },
			{ { 39, 36 }, { 92, 93 }, { 94, 95 }, { 2, 3 }, { 96, 38 }, { 71, 58, 30 }, { 67, 68 } },
			{ { 39, 36, 40, 41 }, { 39, 36, 37, 38 }, { 80, 81, 41, 55 }, { 92, 93, 37, 38 } },
			{ { 97, 98, 10, 11 }, { 99, 100 }, { 64, 65 }, { 101, 102 }, { 103, 67 }, { 104, 105, 12, 13 },
					{ 106, 107, 108, 109 }, { 101, 102 }, { 110, 111, 99, 100, 112 }, { 110 }, { 111 },
					{ 113, 55, 64, 65 }, { 110, 111, 103, 67, 25, 26, 112 } },
			{ { 114, 115, 25, 26 }, { 116, 117, 99, 100 }, { 118, 25, 26 }, { 116, 117, 99, 100, 112 }, { 119, 120 } },
			{ new short[0], { 121, 122, 123, 124 }, { 125, 126, 127 }, { 128, 129, 130, 131 }, { 134, 134, 137, 109 } } };
	/**
	 * Sheet loaded from /u/p by getInstance; drawItemIcon draws item sprites and skill icons from
	 * it by part index.
	 */
	public static ByteAnimation spriteSheet;
	/**
	 * Sheet loaded from /u/sShop; only drawGrid draws from it.
	 */
	private static ByteAnimation shopSprites;
	public static ShortAnimation portrait;
	/**
	 * Sheet loaded from /u/ut: background, menu labels, panels, cursors, bars and arrows all come
	 * from its parts.
	 */
	public static ShortAnimation uiSprites;
	public static ShortAnimation badgeSprites;
	/**
	 * Shared repaint request. update sets it whenever any key flag is pending; draw paints only
	 * while it is set (state 6 paints regardless) and clears it afterwards, as drawMap does too.
	 */
	public static boolean needRedraw = true;
	/**
	 * Entry count of the current list: shop items, used inventory slots, quests, unlocked maps, or
	 * in drawStory the line within the page.
	 */
	private int listCount = 0;
	/**
	 * First visible entry or row of the current list; in states 4 and 5 it is a 0 or 1 shift of a
	 * three-wide window over four entries.
	 */
	private int listOffset = 0;
	/**
	 * Spawn (x, y) pairs used by the return travel of state 1, one pair per group of maps chosen
	 * by stage id.
	 */
	private int[][] returnPoints = { { 292, 289 }, { 190, 220 }, { 192, 129 }, { 162, 72 }, { 81, 201 }, { 226, 108 },
			{ 261, 176 }, { 109, 87 }, { 123, 188 } };
	/**
	 * Option rows for the popups, picked by itemKind. Each value is both an entry of text group 8
	 * and the action code updateBag switches on: 0 binds a shortcut, 2 sells, 7 buys, 11 goes
	 * back, 16 uses the item.
	 */
	private static final byte[][] actionMenus = { { 16, 11 }, { 7, 11 }, { 0, 16, 2, 11 }, { 2, 11 }, { 16, 2, 11 } };
	/**
	 * Needle position of the timing bar, kept within 100 to 220; the target zones are centred on
	 * 160.
	 */
	private int meterPos = 95;
	/**
	 * Pixels the needle moves per tick; a new value is rolled every fifth tick.
	 */
	private int meterSpeed = 4;
	/**
	 * Ticks of the timing bar; every 20th tick also reverses the needle, every 5th re-rolls the
	 * speed.
	 */
	private int meterTicks;
	private boolean meterUp = true;
	private static int counterA;
	private static int counterB;
	private static int counterC;
	/**
	 * Slide distance of the highlighted menu label: it grows by 11 per update while below 46, so
	 * it runs 0, 11, 22, 33, 44, 55, and each cursor move restarts it at 0.
	 */
	private int introScroll;
	/**
	 * Help lines drawn five at a time by drawHelp; system menu step 3 scrolls through them with
	 * selectedRow.
	 */
	public final String[] helpTexts = { "< thao tác", "Trợ giúp >", "", "Phím mũi tên", "Trên, dưới, trái, phải",
			"Phím số", "2,8,4,6", "Di chuyển", "", "Phím Trung tâm", "Phím số 5", "Công kích / Đối thoại", "", "Cột phím tắt: ", "Phím số",
			"1,3,7,9", "Sử dụng kỹ năng", "Phím 0 biến thân", "", "Phím mềm trái", "Xác nhận / Menu", "Phím mềm phải",
			"Quay lại" };
	/**
	 * Frame counter shared by cursor types 0 and 1; cycles 0 to 6 and changes the outline when it
	 * is a multiple of 6.
	 */
	private int blinkFrame = 0;
	/**
	 * Animation counter of the current page; its range depends on the page (0 to 9 for hero
	 * frames, 0 to 5 for arrow bobbing, up to 180 in state 5) and setScreenState resets it.
	 */
	private int animFrame = 0;
	/**
	 * Width of the normal success zone centred on 160; the inner 15 percent of it is the best
	 * zone. Set per recipe in state 2 and fixed at 50 by drawMeter.
	 */
	private int meterWidth = 20;
	/**
	 * Stat ids passed to hero.getStat for the six stat boxes of state 1, in drawing order.
	 */
	private int[] statIds;
	public boolean autoSave;
	/**
	 * Counter behind the two-frame alternation of drawGrid.
	 */
	private int frameCount;
	/**
	 * One-shot flag: the next drawArrows call skips the left arrow and clears it again.
	 */
	private boolean arrowsHidden;
	/**
	 * Color rows for drawStyledBox, one per style number. For styles 15, 16, 17, 19 and 26 the
	 * first value is read as another style number drawn inside; rows of styles that draw a plain
	 * panel are not read.
	 */
	private static final int[][] palette = { { 6629906, 9000244, 12424296, 14794634, 15914139 },
			{ 2165765, 2889999, 4008735, 4732969, 5127726 }, { 987146, 1318687, 1783613, 2115154, 2313820 },
			{ 6316906, 9339775, 11246738, 13024168 }, { 1, 0, 7034414, 0 }, { 2, 0, 7034414, 0 },
			{ 0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726 }, { 14, 16777215, 15914139, 0 },
			{ 8939581, 13742458, 16777215 }, { 3823706, 6651771, 14931887 },
			{ 6621456, 15642240, 14507264, 11278080, 6621456 }, { 6621456, 16706433, 16635651, 14507264, 6621456 },
			{ 80480, 8437998, 32989, 89249, 80480 }, { 3, 0, 7034414, 0 },
			{ 5579535, 7683613, 9129767, 9129767, 9852972 }, { 20, 0, 7034414, 0 }, { 20, 0, 7034414, 0 },
			{ 20, 0, 8158332, 0 }, { 269110, 402499, 602712, 736101, 802924 }, { 24, 0, 0, 0 },
			{ 13277014, 11224610, 8468579, 4926052, 13277014 }, { 7680013, 9914628, 12083200, 13859584, 15111170 },
			{ 21, 0, 8158332, 0 }, { 18, 0, 8158332, 0 }, { 0, 0, 0, 0, 0 }, { 24, 0, 8158332, 0 }, { 25, 0, 8158332, 0 } };
	/**
	 * Loading screen images: the first is drawn whole and the second over it, clipped to the
	 * progress.
	 */
	private Image loadingImage1;
	private Image loadingImage2;
	/**
	 * True from startStory until endStory.
	 */
	public static boolean storyRunning = false;
	/**
	 * Lines of the running story text, one code array per line; null for an image-only story and
	 * after it ends.
	 */
	private short[][] storyLines;
	/**
	 * Ticks added per update; quadrupled while key flag 16 is held.
	 */
	private byte animSpeed;
	/**
	 * Tick budget of the story: five ticks per character of all lines, or 60 for an image-only
	 * story.
	 */
	private short animTotal;
	private short animTicks;
	/**
	 * Line being revealed; lines are shown in pages of five.
	 */
	private byte lineIndex;
	/**
	 * Characters of the current line shown so far; both drawStory and updateStory advance it.
	 */
	private byte shownChars;
	private Image animImage;
	/**
	 * Pricing mode of the standalone shop: 0 sells at 20 times the table price, any other value
	 * shows the table price and ignores confirm.
	 */
	private int shopMode;
	/**
	 * Which shopData list the standalone shop shows.
	 */
	private int shopTab;
	/**
	 * Ticks since the countdown counter last rose; wraps after passing 20.
	 */
	private int countdownTicks;
	/**
	 * Five counters filled one after another by updateCountdown, each up to 2.
	 */
	private int[] attempts;
	private int attemptIndex;
	/**
	 * Five records of four shorts; an entry of -1 in the first position marks a record as empty.
	 */
	private short[][] slots;

	static {
		byte[] order = { 5, 1, 2, 3, 4 };
		counterA = 0;
		counterB = 0;
		counterC = 0;
	}

	/**
	 * Returns to the state 0 menu and clears the cursors, but unlike setScreenState keeps
	 * subState, listOffset and menuIndex.
	 */
	public final void resetSelection() {
		screenState = 0;
		selectedCol = 0;
		selectedRow = 0;
		scrollOffset = 0;
	}

	/**
	 * Advances the SMS shop script each tick; once its update returns false, AlchemyScene is put
	 * into state 1.
	 */
	public static void updateSmsShop() {
		needRedraw = true;
		if (!SmsShop.getInstance().update()) {
			AlchemyScene.getInstance().setState(1);
		}
	}

	public static void drawOverlay(Graphics graphics) {
		SmsShop.getInstance().paint(graphics);
	}

	/**
	 * Paints one of three boxes chosen by type: 0 the two save slots with their contents, 1 a
	 * two-entry choice from group 9, 2 a yes/no question; select is the highlighted entry, 0 or 1.
	 */
	public final void drawDialog(Graphics g, int type, int select) {
		switch (type) {
		case 0:
			g.setColor(2237484);
			g.fillRect(72, 16, 176, 208);
			UiDrawer.drawFrame(g, 72, 16, 176, 208);
			drawArrows(g, 85, 224, 150);
			uiSprites.drawParts(g, 24, 160, 56);
			UiDrawer.drawShortText(g, spriteIds[7][4], 1, 160, 51, 3);
			for (byte b = 0; b < 2; b++) {
				g.setColor(2237484);
				g.fillRect(85, 70 + b * 65, 150, 60);
				UiDrawer.drawFrame(g, 85, 70 + b * 65, 150, 60);
				if (b == select)
					drawCursor(g, 0, 151, 61, 84, 69 + b * 65);
				g.setColor(select == b ? 16705972 : 8164493);
				// A first value of 0 marks an empty save slot, which shows only a centred label
				// with the slot number 1 or 2.
				if (GameLoader.saveSlotData[b][0] == 0) {
					int textWidth = FontRenderer.width(spriteIds[9][2]);
					UiDrawer.drawNumber(g, b + 1, FontRenderer.drawText(g, spriteIds[9][2], 160 - textWidth / 2, 98 + b * 65) + 3,
							98 + b * 65, 1, 6);
				} else {
					UiDrawer.drawNumber(g, b + 1, FontRenderer.drawText(g, spriteIds[10][1], 90, 83 + b * 65) + 3, 85 + b * 65, 1, 0);
					g.setColor(UiDrawer.getColor(2));
					// Entry 2 is a level shown as two names of group 1: entry 15 + (level - 1) %
					// 9, then entry 8 + (level - 1) / 9; e.g. level 20 gives entries 16 and 10.
					int end = FontRenderer.drawText(g, spriteIds[1][15 + (GameLoader.saveSlotData[b][2] - 1) % 9], 135, 109 + b * 65);
					FontRenderer.drawText(g, spriteIds[1][8 + (GameLoader.saveSlotData[b][2] - 1) / 9], end + 3, 109 + b * 65);
					// Entry 1 selects a scene; its name is at 2 * id + 1 of wnTable.
					UiDrawer.drawShortText(g, GameLoader.wnTable[(GameLoader.saveSlotData[b][1] << 1) + 1], -1, 135, 83 + b * 65, 0);
				}
			}
			break;
		case 1:
			g.setColor(2237484);
			g.fillRect(110, 78, 100, 96);
			UiDrawer.drawFrame(g, 110, 78, 100, 96);
			for (byte b = 0; b < 2; b++)
				UiDrawer.drawShortText(g, spriteIds[9][b], select == b ? 3 : 0, 160, 110 + b * 30, 2);
			drawCursor(g, 2, 60, 14, 130, 102 + select * 30);
			break;
		case 2:
			g.setColor(2237484);
			g.fillRect(110, 78, 100, 96);
			UiDrawer.drawFrame(g, 110, 78, 100, 96);
			UiDrawer.drawShortText(g, spriteIds[9][3], 0, 160, 99, 2);
			for (byte b = 0; b < 2; b++)
				UiDrawer.drawShortText(g, spriteIds[0][b + 4], select == b ? 3 : 0, 160, 120 + b * 20, 2);
			drawCursor(g, 2, 26, 14, 147, 112 + select * 20);
			break;
		default:
			break;
		}
	}

	private GameScreen() {
		int[][][] rects = { { { 43, 180, 72, 25 } }, { { 54, 204, 24, 28 }, { 90, 208, 33, 17 } },
				{ { 36, 206, 23, 33 }, { 73, 205, 23, 33 }, { 86, 226, 28, 20 } },
				{ { 46, 231, 38, 43 }, { 89, 247, 32, 20 } }, { { 38, 271, 74, 19 } } };
		statIds = new int[] { 8, 10, 9, 11, 2, 7 };
		autoSave = false;
		int[][][] panels = { { { 4, 29, 168, 114 }, { 4, 143, 168, 38 }, { 22, 182, 132, 20 } },
				{ { 4, 29, 168, 28 }, { 4, 60, 168, 36 }, { 4, 96, 168, 55 }, { 4, 153, 168, 32 } },
				{ { 4, 29, 168, 113 }, { 4, 143, 168, 43 } }, { { 4, 29, 168, 118 }, { 4, 148, 168, 40 } },
				{ { 4, 29, 168, 105 }, { 4, 135, 168, 49 } }, { { 4, 29, 168, 105 }, { 4, 135, 168, 49 } } };
		arrowsHidden = false;
		animSpeed = 1;
		animTotal = 0;
		animTicks = 0;
		attempts = new int[5];
		slots = new short[5][4];
		// Each of the five records starts empty.
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
		}
	}

	/**
	 * Builds the instance on the first call in a fixed order: data table, the three sprite sheets,
	 * the GameLoader instance and nav icons, then the state reset and loading images. The field is
	 * set before the loading starts, and later calls return the same object.
	 */
	public static GameScreen getInstance() {
		if (instance == null) {
			GameScreen screen = new GameScreen();
			instance = screen;
			screen.loadDataTable();
			needRedraw = true;
			uiSprites = ShortAnimation.load("/u/ut");
			spriteSheet = ByteAnimation.load("/u/p");
			shopSprites = ByteAnimation.load("/u/sShop");
			GameLoader.getInstance();
			GameLoader.loadNavIcons();
			screen.resetState();
			if (screen.loadingImage1 == null) {
				screen.loadingImage1 = Utils.loadImage("/u/loading1");
				screen.loadingImage2 = Utils.loadImage("/u/loading2");
			}
		}
		return instance;
	}

	/**
	 * Reads /s/h.hy into dataTable unless it is already set; a failed read prints the exception
	 * and leaves dataTable null, so a later call tries again.
	 */
	private void loadDataTable() {
		if (dataTable != null)
			return;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
		try {
			dataTable = Utils.readShortTable(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one tick of input for the current page. Each page tests its key flags in a fixed
	 * priority and consumes at most one, so a second key waits for the next tick; the state 6 page
	 * never sets needRedraw itself because draw repaints it every call.
	 */
	public final void update() {
		if (GameView.keyFlags != 0)
			needRedraw = true;
		switch (screenState) {
		case 0:
			// Slides the highlighted label in until it reaches 55.
			if (introScroll < 46) {
				introScroll += 11;
				needRedraw = true;
			}
			// While AlchemyScene.awaitingInput is set, the page accepts only flag 12304, which
			// clears it; the same guard opens most steps below.
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
					AlchemyScene.requestRedraw();
				}
			} else if (GameView.consumeKeyFlag(1)) {
				// Flag 1 moves from the left column to the same row on the right; row 3 has no
				// right entry, so 3 + 4 = 7 is clamped to 6.
				if (menuIndex < 4) {
					menuIndex += 4;
					if (menuIndex > 6) {
						menuIndex = 6;
					}
					introScroll = 0;
					AlchemyScene.requestRedraw();
				}
			} else if (GameView.consumeKeyFlag(2)) {
				// Flag 2 moves from the right column back to the same row on the left.
				if (menuIndex >= 4) {
					menuIndex -= 4;
					introScroll = 0;
					AlchemyScene.requestRedraw();
				}
			} else if (GameView.consumeKeyFlag(8)) {
				// Flags 8 and 4 step through all seven entries with wrap-around, 0 after 6 and 6
				// before 0.
				menuIndex = --menuIndex < 0 ? 6 : menuIndex;
				introScroll = 0;
				AlchemyScene.requestRedraw();
			} else if (GameView.consumeKeyFlag(4)) {
				menuIndex = ++menuIndex > 6 ? 0 : menuIndex;
				introScroll = 0;
				AlchemyScene.requestRedraw();
			} else if (GameView.consumeKeyFlag(8192)) {
				AlchemyScene.getInstance().setState(1);
			} else if (GameView.consumeKeyFlag(4112)) {
				// Entries 1 and 3 stay locked until AlchemyScene.ready; otherwise entry n opens
				// page n + 1.
				if ((menuIndex == 3 || menuIndex == 1) && !AlchemyScene.ready) {
					TextDialog.getInstance().startText(5, "Công năng này chưa kích hoạt".toCharArray());
				} else {
					setScreenState(menuIndex + 1);
				}
			}
			break;
		case 1:
			switch (subState) {
			// Two-entry page: column 0 upgrades the item held in itemSlots[0], column 1 travels
			// back to a fixed stage.
			case 0:
				needRedraw = true;
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
					}
				} else if (GameView.consumeKeyFlag(12)) {
					selectedCol = selectedCol == 1 ? 0 : 1;
				} else if (GameView.consumeKeyFlag(8192)) {
					setScreenState(0);
				} else if (GameView.consumeKeyFlag(4112)) {
					// The upgrade level in itemSlots[0][3] stops at 9; above 8 only a message is
					// shown.
					if (selectedCol == 0 && Game.itemSlots[0][3] > 8) {
						TextDialog.getInstance().startText(5,
								"Huyền Trọng Xích đã đạt câ\u0301p bâ\u0323c cao nhâ\u0301t".toCharArray());
					} else if (selectedCol == 1 && Game.playerLevel < 36) {
						TextDialog.getInstance().startText(5, "Thực lực chưa đạt tới Đấu Vương".toCharArray());
					} else if (selectedCol == 1 && Game.flyLocked) {
						TextDialog.getInstance().startText(5, "Không thể sử dụng lúc này".toCharArray());
					} else if (selectedCol == 1) {
						// pick the return point for the area containing the current map
						int map = GameLoader.stageId;
						if (map <= 14 || map == 37) {
							GameLoader.spawnX = returnPoints[0][0];
							GameLoader.spawnY = returnPoints[0][1];
						} else if (map >= 15 && map <= 26 || map >= 48 && map <= 54) {
							GameLoader.spawnX = returnPoints[1][0];
							GameLoader.spawnY = returnPoints[1][1];
						} else if (map >= 28 && map <= 36 || map == 77) {
							GameLoader.spawnX = returnPoints[2][0];
							GameLoader.spawnY = returnPoints[2][1];
						} else if (map >= 40 && map <= 47) {
							GameLoader.spawnX = returnPoints[3][0];
							GameLoader.spawnY = returnPoints[3][1];
						} else if (map == 55 || map == 27) {
							GameLoader.spawnX = returnPoints[4][0];
							GameLoader.spawnY = returnPoints[4][1];
						} else if (map == 38 || map == 39 || map == 56 || map == 57) {
							GameLoader.spawnX = returnPoints[5][0];
							GameLoader.spawnY = returnPoints[5][1];
						} else if (map >= 78 && map <= 82) {
							GameLoader.spawnX = returnPoints[6][0];
							GameLoader.spawnY = returnPoints[6][1];
						} else if (map >= 64 && map <= 76 || map == 84) {
							GameLoader.spawnX = returnPoints[7][0];
							GameLoader.spawnY = returnPoints[7][1];
						} else if (map == 83) {
							GameLoader.spawnX = returnPoints[8][0];
							GameLoader.spawnY = returnPoints[8][1];
						}
						// The destination is always stage 62; a map in none of the ranges above
						// keeps the current spawn point.
						GameLoader.stageId = 62;
						AlchemyScene.getInstance().setState(0);
					} else {
						// Only column 0 below the level cap reaches this branch, opening the
						// upgrade confirmation.
						subState = selectedCol + 1;
					}
				}
				break;
			case 1:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				} else if (GameView.consumeKeyFlag(4112)) {
					// Going from level n costs n + 1 of item 0 of type 4; e.g. level 3 costs 4,
					// the level becomes 4, and the hero's stats are reloaded.
					if (Game.getInstance().hasEnough(4, 0, Game.itemSlots[0][3] + 1)) {
						Game.getInstance().consume(4, 0, Game.itemSlots[0][3] + 1);
						Game.itemSlots[0][3]++;
						TextDialog.getInstance().startText(5, "Cường hóa thành công".toCharArray());
						Game.hero.loadStageStats();
						subState = 0;
					} else {
						TextDialog.getInstance().startText(5, "Viêm Tinh Thạch không đủ".toCharArray());
					}
				}
				break;
			case 2:
				if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			needRedraw = true;
			switch (subState) {
			case 0:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
						// confirmState 1 was set by the locked-recipe message; dismissing it
						// starts the SMS script and waits in step 2.
						switch (confirmState) {
						case 1:
							SmsShop.getInstance().startScript(SmsShop.smsNoCD, 2);
							AlchemyScene.showingPopup = true;
							subState = 2;
							confirmState = 0;
							break;
						default:
							break;
						}
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					setScreenState(0);
				} else if (GameView.consumeKeyFlag(4)) {
					// Moving right past column 3 scrolls the list by one, up to listOffset 16;
					// moving left past column 0 scrolls back down to 0. The offset changes only at
					// those edges because of the short-circuit test.
					listOffset = selectedCol == 3 && ++listOffset > 16 ? 16 : listOffset;
					selectedCol = ++selectedCol > 3 ? 3 : selectedCol;
				} else if (GameView.consumeKeyFlag(8)) {
					listOffset = selectedCol == 0 && --listOffset < 0 ? 0 : listOffset;
					selectedCol = --selectedCol < 0 ? 0 : selectedCol;
				} else if (GameView.consumeKeyFlag(4112)
						&& Game.recipeTable[listOffset + selectedCol + selectedRow][0] != -1) {
					// The confirm flag is consumed even for an empty recipe (entry 0 of -1), which
					// is then ignored. Recipes 0 and 1, where (listOffset + selectedCol) / 2 is 0,
					// are refused while SmsShop.cooldowns[7] is not negative.
					if (SmsShop.cooldowns[7] >= 0 && (listOffset + selectedCol) / 2 == 0) {
						TextDialog.getInstance().startText(5, "Không lấy được phương thuốc!".toCharArray());
						confirmState = 1;
						break;
					}
					// recipeTable rows hold the output amount (or -1) at 0, the material count at
					// 1, then (id, count) pairs from 2.
					int recipe = listOffset + selectedCol + selectedRow;
					int required = Game.recipeTable[recipe][1];
					int matched = 0;
					boolean enough = false;
					// every required material must be held in the needed quantity
					search: for (int item = 0;; item++) {
						// Reaching the end of the inventory succeeds only if every material was
						// matched.
						if (item >= Game.inventory[1].length) {
							enough = matched == required;
							break;
						}
						for (int need = 0; need < required; need++) {
							// Only inventory records of type 2 are materials; a matching id with
							// too small a count ends the search with enough still false.
							if (2 == Game.inventory[1][item][0]
									&& Game.recipeTable[recipe][2 + (need << 1)] == Game.inventory[1][item][1]) {
								if (Game.inventory[1][item][2] < Game.recipeTable[recipe][2 + (need << 1) + 1]) {
									break search;
								}
								matched++;
							}
						}
						// Stops as soon as all materials are matched, so records after that are
						// not checked.
						if (matched == required) {
							enough = true;
							break;
						}
					}
					if (enough) {
						// Zone width from recipe tier t = (listOffset + selectedCol) / 2 against
						// Game.getTier(): tier 0 gets 130, t more than two above gets 13, more
						// than two below gets 117, else 130 * (50 + 15 * (getTier - t)) / 100;
						// e.g. equal tiers give 65, t two above gives 26.
						if ((listOffset + selectedCol) / 2 == 0) {
							meterWidth = 130;
						} else if ((listOffset + selectedCol) / 2 - Game.getTier() > 2) {
							meterWidth = 13;
						} else if ((listOffset + selectedCol) / 2 - Game.getTier() < -2) {
							meterWidth = 117;
						} else {
							meterWidth = 130 * (50 + 15 * (Game.getTier() - (listOffset + selectedCol) / 2)) / 100;
						}
						subState = 1;
					} else {
						TextDialog.getInstance().startText(5,
								"Tài liệu không đủ! Có thể đến bảo khố tùy thân trong cửa hàng mua sắm!".toCharArray());
					}
				}
				break;
			case 1:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
						AlchemyScene.requestRedraw();
						subState = 0;
					}
					break;
				}
				// The needle reverses at either end and on every 20th tick, then moves by
				// meterSpeed and is clamped back into 100 to 220.
				if (meterPos >= 220 || meterPos <= 100 || meterTicks % 20 == 0) {
					meterUp = !meterUp;
				}
				meterTicks++;
				// Every fifth tick a new speed is rolled: 5 plus random(0, 20) if the old speed
				// was below 5, else 5 plus random(0, 10).
				if (meterTicks % 5 == 0) {
					if (meterSpeed < 5) {
						meterSpeed = 5 + Utils.random(0, 20);
					} else {
						meterSpeed = 5 + Utils.random(0, 10);
					}
				}
				if (meterUp) {
					meterPos += meterSpeed;
				} else {
					meterPos -= meterSpeed;
				}
				if (meterPos >= 220) {
					meterPos = 220;
				}
				if (meterPos <= 100) {
					meterPos = 100;
				}
				// Confirming spends every material first, so a miss still costs them.
				if (GameView.consumeKeyFlag(4112)) {
					int recipe = listOffset + selectedCol + selectedRow;
					// The output amount is doubled while SmsShop.cooldowns[6] is negative.
					short reward = (short) (Game.recipeTable[recipe][0] * (SmsShop.cooldowns[6] < 0 ? 2 : 1));
					for (int i = 0; i < Game.recipeTable[recipe][1]; i++) {
						Game.getInstance().consume(2, Game.recipeTable[recipe][2 + (i << 1)],
								Game.recipeTable[recipe][2 + (i << 1) + 1]);
					}
					// Best zone: within (meterWidth / 2) * 15 / 100 of 160, giving twice the
					// output; e.g. meterWidth 65 gives 32 * 15 / 100 = 4, so 156 to 164.
					if (meterPos >= 160 - (meterWidth >> 1) * 15 / 100 && meterPos <= 160 + (meterWidth >> 1) * 15 / 100) {
						Game.getInstance().addItem(new short[] { 3, (short) recipe, (short) (reward << 1) });
						// Experience is 800 for tier 0, nothing at getTier 9, otherwise tier * 25
						// + 10; e.g. tier 3 gives 85.
						Game.addAlchemyExp((listOffset + selectedCol) / 2 == 0 ? 800
								: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10);
						TextDialog.getInstance().startWithIconPair("Luyện chế thành công".toCharArray(), "Đạt được".toCharArray(),
								GameLoader.medicineTable[recipe << 1], spriteIds[11][0], reward << 1,
								("Tìm được" + ((listOffset + selectedCol) / 2 == 0 ? 800
										: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10)
										+ "Điểm kinh nghiệm luyện dược").toCharArray());
					} else if (meterPos >= 160 - (meterWidth >> 1) && meterPos <= 160 + (meterWidth >> 1)) {
						// Normal zone: within meterWidth / 2 of 160, giving the plain output
						// amount.
						Game.getInstance().addItem(new short[] { 3, (short) recipe, reward });
						Game.addAlchemyExp((listOffset + selectedCol) / 2 == 0 ? 800
								: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10);
						TextDialog.getInstance().startWithIconPair("Luyện chế thành công".toCharArray(), "Đạt được".toCharArray(),
								GameLoader.medicineTable[recipe << 1], spriteIds[11][0], reward,
								("Tìm được" + ((listOffset + selectedCol) / 2 == 0 ? 800
										: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10)
										+ "Điểm kinh nghiệm luyện dược").toCharArray());
					} else {
						// A miss still grants half the experience, rounded down; e.g. 85 becomes
						// 42.
						Game.addAlchemyExp(((listOffset + selectedCol) / 2 == 0 ? 800
								: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10) / 2);
						TextDialog.getInstance().startText(5, ("Luyện chế thất bại! Tìm được"
								+ ((listOffset + selectedCol) / 2 == 0 ? 800
										: Game.getTier() == 9 ? 0 : (listOffset + selectedCol) / 2 * 25 + 10) / 2
								+ "Điểm kinh nghiệm luyện dược").toCharArray());
					}
					// The result is written to record dpcq_1 or dpcq_2 at once, chosen by
					// GameLoader.selection.
					GameLoader.getInstance().saveRecord(GameLoader.selection == 0 ? "dpcq_1" : "dpcq_2");
				} else if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				}
				break;
			case 2:
				// Runs the SMS script until its update returns false, then goes back to the recipe
				// grid.
				if (!SmsShop.getInstance().update()) {
					AlchemyScene.showingPopup = false;
					AlchemyScene.requestRedraw();
					subState = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			needRedraw = true;
			updateBag();
			break;
		case 4:
			needRedraw = true;
			switch (subState) {
			case 0:
				if (GameView.consumeKeyFlag(8192)) {
					setScreenState(0);
				} else if (GameView.consumeKeyFlag(1)) {
					if (selectedCol == 2 && listOffset == 0) {
						listOffset = 1;
					}
					selectedCol = ++selectedCol > 3 ? 3 : selectedCol;
				} else if (GameView.consumeKeyFlag(2)) {
					if (selectedCol == 1 && listOffset == 1) {
						listOffset = 0;
					}
					selectedCol = --selectedCol < 0 ? 0 : selectedCol;
				} else if (GameView.consumeKeyFlag(4112)) {
					// Opens the option popup with its first option highlighted.
					selectedRow = 0;
					subState = 1;
				}
				break;
			case 1:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
						selectedRow = 0;
						subState = 0;
					}
				} else if (GameView.consumeKeyFlag(4112)) {
					if (selectedRow == 0) {
						// Form selectedCol + 1 is unavailable while Game.fireFormCount is below
						// selectedCol, and form 4 while SmsShop.cooldowns[6] is not negative;
						// choosing the already active form then shows nothing.
						if (Game.fireFormCount < selectedCol && selectedCol != 3
								|| selectedCol == 3 && SmsShop.cooldowns[6] >= 0) {
							if (Game.modeData[1] != selectedCol + 1) {
								TextDialog.getInstance().startText(5, "Không đạt được".toCharArray());
							}
						} else {
							// A new form is stored in modeData[1], the current sprite is kept in
							// sprites[3], and the effect e1 is loaded for forms 1 and 3 or e2 and
							// e4 for the others; the hero stage advances if Game.transformed.
							if (Game.modeData[1] != selectedCol + 1) {
								Game.modeData[1] = selectedCol + 1;
								Game.hero.sprites[3] = Game.hero.sprite;
								if (Game.modeData[1] != -1) {
									if (Game.modeData[1] == 3) {
										Game.hero.effect = Sprite.load("e1");
									} else {
										Game.hero.effect = Sprite.load("e" + Game.modeData[1]);
									}
								}
								if (Game.transformed) {
									Game.hero.advanceStage();
								}
							}
							TextDialog.getInstance().startText(5, "Sử dụng thành công".toCharArray());
						}
					} else {
						selectedRow = 0;
						subState = 0;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				} else if (GameView.consumeKeyFlag(12)) {
					selectedRow = selectedRow == 0 ? 1 : 0;
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			needRedraw = true;
			switch (subState) {
			case 0:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					setScreenState(0);
				} else if (GameView.consumeKeyFlag(4)) {
					// Three of the four skills are in view; moving below row 2 sets listOffset 1
					// and moving above row 0 clears it, so listOffset + listIndices[selectedCol]
					// is the skill id 0 to 3.
					listOffset = selectedCol == 2 && listOffset == 0 ? 1 : listOffset;
					selectedCol = ++selectedCol > 2 ? 2 : selectedCol;
					animFrame = 0;
				} else if (GameView.consumeKeyFlag(8)) {
					listOffset = selectedCol == 0 && listOffset == 1 ? 0 : listOffset;
					selectedCol = --selectedCol < 0 ? 0 : selectedCol;
					animFrame = 0;
				} else if (GameView.consumeKeyFlag(3)) {
					selectedRow = selectedRow == 1 ? 0 : 1;
				} else if (GameView.consumeKeyFlag(4112)) {
					scrollOffset = 0;
					// Row 0 raises the skill by spending one point from skillLevels[4], capped at
					// level 5, and stays on step 0; row 1 goes to step 2 to bind the skill to a
					// shortcut slot.
					subState = selectedRow + 1;
					if (selectedRow == 0 && Game.skillLevels[listOffset + listIndices[selectedCol]] >= 5) {
						TextDialog.getInstance().startText(5, "Cấp kỹ năng đã đầy".toCharArray());
						subState = 0;
					} else if (selectedRow == 0 && Game.skillLevels[4] > 0) {
						Game.skillLevels[4]--;
						Game.skillLevels[listOffset + listIndices[selectedCol]]++;
						Game.hero.loadStageStats();
						TextDialog.getInstance().startText(5, "Thăng cấp kỹ năng thành công".toCharArray());
						subState = 0;
					} else if (selectedRow == 0 && Game.skillLevels[4] <= 0) {
						TextDialog.getInstance().startText(5, "Điểm kỹ năng không đủ, hãy chế luyện Phần Huyết tán".toCharArray());
						subState = 0;
					}
				}
				break;
			case 2:
				if (AlchemyScene.awaitingInput) {
					if (GameView.consumeKeyFlag(12304)) {
						AlchemyScene.awaitingInput = false;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				} else if (GameView.consumeKeyFlag(1)) {
					// Flags 1 and 2 cycle the shortcut slot 0 to 3 with wrap-around.
					scrollOffset = ++scrollOffset > 3 ? 0 : scrollOffset;
				} else if (GameView.consumeKeyFlag(2)) {
					scrollOffset = --scrollOffset < 0 ? 3 : scrollOffset;
				} else if (GameView.consumeKeyFlag(4112)) {
					Game.getInstance();
					// Type 8 marks a skill shortcut; drawItemIcon draws such entries from
					// skillTable.
					Game.setSkillSlot(scrollOffset, 8, listOffset + listIndices[selectedCol]);
					TextDialog.getInstance().startText(5, "Cài đặt thành công!".toCharArray());
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			if (GameView.consumeKeyFlag(8192)) {
				setScreenState(0);
			} else if (GameView.consumeKeyFlag(4)) {
				// Moving down from the last visible row scrolls only while listOffset < listCount
				// - 5.
				if (selectedCol == 2 && listOffset < listCount - 5) {
					listOffset = listOffset + 1;
				}
				// The row advances only while below listCount - 1, and is capped at 2.
				selectedCol = selectedCol < listCount - 1 && ++selectedCol > 2 ? 2 : selectedCol;
			} else if (GameView.consumeKeyFlag(8)) {
				if (selectedCol == 0 && listOffset > 0) {
					listOffset = listOffset - 1;
				}
				selectedCol = --selectedCol < 0 ? 0 : selectedCol;
			} else if (GameView.consumeKeyFlag(3)) {
				// Flag 3 switches between quest list 0 and list 1 and rebuilds it from the top.
				selectedRow = selectedRow == 1 ? 0 : 1;
				selectedCol = 0;
				listOffset = 0;
				buildQuestList(selectedRow);
			}
			break;
		case 7:
			needRedraw = true;
			switch (subState) {
			case 0:
				if (GameView.consumeKeyFlag(8192)) {
					setScreenState(0);
				} else if (GameView.consumeKeyFlag(4)) {
					// Flags 4 and 8 step through the eight entries with wrap-around.
					selectedCol = ++selectedCol > 7 ? 0 : selectedCol;
				} else if (GameView.consumeKeyFlag(8)) {
					selectedCol = --selectedCol < 0 ? 7 : selectedCol;
				} else if (GameView.consumeKeyFlag(4112)) {
					// Entries 0 to 3 start an SMS script and wait in step 5; entries 4 to 7 open
					// the save, volume, help and quit steps.
					switch (selectedCol) {
					case 0:
						SmsShop.getInstance().startScript(SmsShop.smsN, 2);
						subState = 5;
						break;
					case 1:
						SmsShop.getInstance().startScript(SmsShop.smsR, 2);
						subState = 5;
						break;
					case 2:
						SmsShop.getInstance().startScript(SmsShop.smsNoCD, 2);
						subState = 5;
						break;
					case 3:
						SmsShop.getInstance().startScript(SmsShop.smsP, 2);
						subState = 5;
						break;
					case 4:
						subState = 1;
						break;
					case 5:
						subState = 2;
						break;
					case 6:
						subState = 3;
						break;
					case 7:
						subState = 4;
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
						selectedRow = 0;
						subState = 0;
					}
				} else if (GameView.consumeKeyFlag(8)) {
					selectedRow = 0;
				} else if (GameView.consumeKeyFlag(4)) {
					selectedRow = 1;
				} else if (GameView.consumeKeyFlag(4112)) {
					switch (selectedRow) {
					case 0:
						// Saving is refused while AlchemyScene.saveDisabled; otherwise the return
						// value of saveRecord picks the message.
						if (AlchemyScene.getInstance().saveDisabled) {
							TextDialog.getInstance().startText(5, "Cảnh này không cho phép lưu trữ".toCharArray());
						} else if (GameLoader.getInstance().saveRecord(GameLoader.selection == 0 ? "dpcq_1" : "dpcq_2")) {
							TextDialog.getInstance().startText(5, "Lưu trữ thành công!".toCharArray());
						} else {
							TextDialog.getInstance().startText(5, "Lưu trữ thất bại!".toCharArray());
						}
						break;
					case 1:
						selectedRow = 0;
						subState = 0;
						break;
					default:
						break;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					selectedRow = 0;
					subState = 0;
				}
				break;
			case 2:
				adjustVolume();
				if (GameView.consumeKeyFlag(8192)) {
					subState = 0;
				}
				break;
			case 3:
				if (GameView.consumeKeyFlag(8)) {
					selectedRow = --selectedRow < 0 ? 0 : selectedRow;
				} else if (GameView.consumeKeyFlag(4)) {
					// Help scrolls so the last page starts at helpTexts.length - 5, which is 18
					// for the 23 lines.
					selectedRow = ++selectedRow >= helpTexts.length - 5 ? helpTexts.length - 5 : selectedRow;
				} else if (GameView.consumeKeyFlag(8192)) {
					selectedRow = 0;
					subState = 0;
				}
				break;
			case 4:
				if (GameView.consumeKeyFlag(8)) {
					selectedRow = 0;
				} else if (GameView.consumeKeyFlag(4)) {
					selectedRow = 1;
				} else if (GameView.consumeKeyFlag(4112)) {
					switch (selectedRow) {
					case 0:
						// Quitting releases the hero, hands GameView the MainMenu screen and
						// resets Game.
						Game.hero.release();
						GameView.getInstance().setNextScreen(MainMenu.getInstance());
						Game.getInstance().resetState();
						break;
					case 1:
						selectedRow = 0;
						subState = 0;
						break;
					default:
						break;
					}
				} else if (GameView.consumeKeyFlag(8192)) {
					selectedRow = 0;
					subState = 0;
				}
				break;
			case 5:
				needRedraw = true;
				if (!SmsShop.getInstance().update()) {
					AlchemyScene.showingPopup = false;
					AlchemyScene.requestRedraw();
					subState = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets listCount to one past the last inventory[1] record with a non-zero count, so empty
	 * records before it are still counted; 0 when every record is empty.
	 */
	private void countInventory() {
		listCount = 0;
		for (int i = Game.inventory[1].length - 1; i >= 0; i--) {
			if (Game.inventory[1][i][2] != 0) {
				listCount = i + 1;
				return;
			}
		}
	}

	/**
	 * List 0 covers quest ids 1 to 99 and list 1 ids 100 to questNames.length - 1. Ids whose
	 * flagValues lie between 1 and 98 come first and ids at -1 after them, each group in
	 * descending id order.
	 */
	private void buildQuestList(int type) {
		listCount = 0;
		for (int i = type == 0 ? 1 : 100; i < (type == 0 ? 100 : GameLoader.questNames.length); i++) {
			if (GameLoader.flagValues[i] > 0 && GameLoader.flagValues[i] < 99 || GameLoader.flagValues[i] == -1) {
				listCount++;
			}
		}
		// The first pass only counts, so the array can be sized exactly before the two filling
		// passes.
		listIndices = new short[listCount];
		int count = 0;
		for (int i = type == 0 ? 99 : GameLoader.questNames.length - 1; i > 0 + type * 99; i--) {
			if (GameLoader.flagValues[i] > 0 && GameLoader.flagValues[i] < 99) {
				listIndices[count] = (short) i;
				count++;
			}
		}
		for (int i = type == 0 ? 99 : GameLoader.questNames.length - 1; i > 0 + type * 99; i--) {
			if (GameLoader.flagValues[i] == -1) {
				listIndices[count] = (short) i;
				count++;
			}
		}
	}

	/**
	 * Points the bag at shop list 0 and clears the cursors and the focused item.
	 */
	private void resetShopList() {
		listCount = GameLoader.shopData[0].length;
		listOffset = 0;
		selectedRow = 0;
		scrollOffset = 0;
		focusType = 0;
		focusIndex = 0;
	}

	/**
	 * Bag of state 3 with two tabs in selectedCol: 0 is shop list shopData[0], 1 is inventory[1].
	 * Both are five-wide grids with three rows in view, and the chosen entry is (listOffset +
	 * selectedRow) * 5 + scrollOffset. Steps: 0 tabs, 1 grid, 2 option popup, 3 buy amount, 4 sell
	 * amount, 5 SMS script, 6 shortcut slot.
	 */
	private void updateBag() {
		switch (subState) {
		case 0:
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
				}
			} else if (GameView.consumeKeyFlag(8192)) {
				setScreenState(0);
			} else if (GameView.consumeKeyFlag(3)) {
				// Switching tabs rebuilds the count for the new tab and moves the cursor to its
				// first cell.
				selectedCol = selectedCol == 1 ? 0 : 1;
				if (selectedCol == 0) {
					resetShopList();
				} else {
					countInventory();
					listOffset = 0;
					selectedRow = 0;
					scrollOffset = 0;
					focusType = 0;
					focusIndex = 0;
				}
			} else if (GameView.consumeKeyFlag(4116) && listCount > 0) {
				scrollOffset = 0;
				subState = 1;
			}
			break;
		case 1:
			if (GameView.consumeKeyFlag(8192)) {
				subState = 0;
			} else if (GameView.consumeKeyFlag(4)) {
				// Moving down from the last visible row scrolls while listOffset is below rows -
				// 3, with rows = listCount / 5 rounded up; e.g. 17 entries give 4 rows, so
				// listOffset can reach 1.
				if (selectedRow == 2 && listOffset < (listCount % 5 == 0 ? listCount / 5 - 1 : listCount / 5) - 2) {
					listOffset = listOffset + 1;
				}
				// The visible row is capped at 2 and kept below the row count.
				selectedRow = ++selectedRow > 2 ? 2
						: selectedRow < (listCount % 5 == 0 ? listCount / 5 : listCount / 5 + 1) ? selectedRow : selectedRow - 1;
				// If the new cell lies past the last entry, the column is pulled back onto it;
				// e.g. 17 entries, absolute row 3, column 4 gives 17 - 15 - 1 = 1.
				if ((listOffset + selectedRow) * 5 + scrollOffset > listCount - 1) {
					scrollOffset = listCount - (listOffset + selectedRow) * 5 - 1;
				}
			} else if (GameView.consumeKeyFlag(8)) {
				// Moving up from the very first row also returns to the tab step.
				if (listOffset == 0 && selectedRow == 0) {
					subState = 0;
				}
				if (selectedRow == 0 && listOffset > 0) {
					listOffset = listOffset - 1;
				}
				selectedRow = --selectedRow < 0 ? 0 : selectedRow;
				if ((listOffset + selectedRow) * 5 + scrollOffset > listCount - 1) {
					scrollOffset = listCount - (listOffset + selectedRow) * 5 - 1;
				}
			} else if (GameView.consumeKeyFlag(1)) {
				// Flags 1 and 2 cycle the column 0 to 4, then clamp it to the last entry as above.
				scrollOffset = ++scrollOffset > 4 ? 0 : scrollOffset;
				if ((listOffset + selectedRow) * 5 + scrollOffset > listCount - 1) {
					scrollOffset = listCount - (listOffset + selectedRow) * 5 - 1;
				}
			} else if (GameView.consumeKeyFlag(2)) {
				scrollOffset = --scrollOffset < 0 ? 4 : scrollOffset;
				if ((listOffset + selectedRow) * 5 + scrollOffset > listCount - 1) {
					scrollOffset = listCount - (listOffset + selectedRow) * 5 - 1;
				}
			} else if (GameView.consumeKeyFlag(4112)) {
				// Chooses the popup: the shop tab gets itemKind 1 and inventory items other than
				// type 3 get 3. Type 3 items whose entry 6 is 25, is 22 above level 36, or is 24
				// outside levels 37 to 62 also get 3; of the rest, 16 or 21 get 2 and any other
				// value 4.
				itemKind = 1 + selectedCol;
				if (selectedCol == 1) {
					listIndices = Game.inventory[1][(selectedRow + listOffset) * 5 + scrollOffset];
					if (listIndices[0] != 3) {
						itemKind = 3;
					} else if (ItemData.itemTable[listIndices[0]][listIndices[1]][6] != 25
							&& (ItemData.itemTable[listIndices[0]][listIndices[1]][6] != 22 || Game.playerLevel <= 36)
							&& (ItemData.itemTable[listIndices[0]][listIndices[1]][6] != 24
									|| Game.playerLevel > 36 && Game.playerLevel < 63)) {
						if (ItemData.itemTable[listIndices[0]][listIndices[1]][6] != 16
								&& ItemData.itemTable[listIndices[0]][listIndices[1]][6] != 21) {
							itemKind = 4;
						} else {
							itemKind = 2;
						}
					} else {
						itemKind = 3;
					}
				}
				subState = 2;
			}
			break;
		case 2:
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
					if (listCount <= 0) {
						subState = 0;
					} else {
						optionIndex = 0;
						subState = 1;
					}
				}
			} else if (GameView.consumeKeyFlag(8192)) {
				optionIndex = 0;
				subState = 1;
			} else if (GameView.consumeKeyFlag(4)) {
				// Flags 4 and 8 cycle through the options of the current popup row with
				// wrap-around.
				optionIndex = ++optionIndex >= actionMenus[itemKind].length ? 0 : optionIndex;
			} else if (GameView.consumeKeyFlag(8)) {
				optionIndex = --optionIndex < 0 ? actionMenus[itemKind].length - 1 : optionIndex;
			} else if (GameView.consumeKeyFlag(4112)) {
				switch (actionMenus[itemKind][optionIndex]) {
				case 0:
					slot = 0;
					subState = 6;
					break;
				case 2:
					// Selling starts at the whole stack, priced at entry 2 of the itemTable row
					// times the amount.
					listIndices = Game.inventory[1][(selectedRow + listOffset) * 5 + scrollOffset];
					amount = listIndices[2];
					price = ItemData.itemTable[listIndices[0]][listIndices[1]][2] * amount;
					subState = 4;
					break;
				case 7:
					// Buying starts at one unit priced at 15 / 10 of the table price; e.g. a table
					// price of 30 costs 45.
					amount = 1;
					price = ItemData.itemTable[GameLoader.shopData[0][(selectedRow + listOffset) * 5 + scrollOffset][0]][GameLoader.shopData[0][(selectedRow
							+ listOffset) * 5 + scrollOffset][1]][2] * 15 / 10;
					subState = 3;
					break;
				case 11:
					optionIndex = 0;
					subState = 1;
					break;
				case 16:
					// Items whose entry 6 is 16 are refused while hp is at least hero.getStat(7),
					// and those with 20 while statusEffects[23][0] is positive.
					if (ItemData.itemTable[listIndices[0]][listIndices[1]][6] == 16
							&& Game.hero.hp >= Game.hero.getStat((byte) 7)) {
						TextDialog.getInstance().startText(5, "Giá trị tính mạng đã đầy!".toCharArray());
						break;
					}
					if (ItemData.itemTable[listIndices[0]][listIndices[1]][6] == 20 && Game.hero.statusEffects[23][0] > 0) {
						TextDialog.getInstance().startText(5, "Đang đóng băng!".toCharArray());
						break;
					}
					Game.getInstance().useItem(listIndices[0], listIndices[1]);
					// After use the list is recounted; if the cursor now points past the end it
					// steps back one cell, going to column 4 of the previous row and scrolling up
					// first when listOffset allows.
					countInventory();
					if (listCount <= 0) {
						optionIndex = 0;
						subState = 0;
					} else if ((selectedRow + listOffset) * 5 + scrollOffset >= listCount) {
						scrollOffset--;
						if (scrollOffset < 0) {
							if (listOffset > 0) {
								listOffset--;
							} else {
								selectedRow--;
							}
							scrollOffset = 4;
						}
					}
					TextDialog.getInstance().startText(5, "Sử dụng vật phẩm thành công!".toCharArray());
					if (selectedCol == 1) {
						countInventory();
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
					switch (confirmState) {
					case 1:
						subState = 2;
						SmsShop.getInstance().startScript(SmsShop.smsN, 2);
						AlchemyScene.showingPopup = true;
						subState = 5;
						break;
					case 2:
						optionIndex = 0;
						subState = 1;
						break;
					default:
						break;
					}
				}
			} else if (GameView.consumeKeyFlag(2)) {
				// Flags 2 and 1 cycle the amount through 1 to 100 with wrap-around and reprice at
				// 15 / 10 of the table price each time.
				amount = --amount <= 0 ? 100 : amount;
				price = amount * ItemData.itemTable[GameLoader.shopData[0][(listOffset + selectedRow) * 5 + scrollOffset][0]][GameLoader.shopData[0][(listOffset
						+ selectedRow) * 5 + scrollOffset][1]][2] * 15 / 10;
			} else if (GameView.consumeKeyFlag(1)) {
				amount = ++amount > 100 ? 1 : amount;
				price = amount * ItemData.itemTable[GameLoader.shopData[0][(listOffset + selectedRow) * 5 + scrollOffset][0]][GameLoader.shopData[0][(listOffset
						+ selectedRow) * 5 + scrollOffset][1]][2] * 15 / 10;
			} else if (GameView.consumeKeyFlag(4112)) {
				// Not enough gold sets confirmState 1, which starts the SMS script when the
				// message is dismissed; a completed buy sets 2, which returns to the grid.
				if (Game.gold < price) {
					TextDialog.getInstance().startText(5, "Tiền tài không đủ!".toCharArray());
					confirmState = 1;
				} else {
					TextDialog.getInstance().startText(5, "Mua sắm thành công!".toCharArray());
					Game.getInstance();
					Game.addGold(-price);
					Game.getInstance().addItem(ItemData.createItem(GameLoader.shopData[0][(listOffset + selectedRow) * 5 + scrollOffset][0],
							GameLoader.shopData[0][(listOffset + selectedRow) * 5 + scrollOffset][1], amount));
					confirmState = 2;
				}
			} else if (GameView.consumeKeyFlag(8192)) {
				subState = 2;
			}
			break;
		case 4:
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
					countInventory();
					if (listCount <= 0) {
						optionIndex = 0;
						subState = 0;
					} else {
						optionIndex = 0;
						subState = 1;
					}
				}
			} else if (GameView.consumeKeyFlag(2)) {
				// Flags 2 and 1 cycle the sell amount through 1 to the stack size with
				// wrap-around.
				amount = --amount <= 0 ? listIndices[2] : amount;
				price = ItemData.itemTable[listIndices[0]][listIndices[1]][2] * amount;
			} else if (GameView.consumeKeyFlag(1)) {
				amount = ++amount > listIndices[2] ? 1 : amount;
				price = ItemData.itemTable[listIndices[0]][listIndices[1]][2] * amount;
			} else if (GameView.consumeKeyFlag(4112)) {
				Game.getInstance();
				// Selling pays price and removes amount of the item, then recounts and pulls the
				// cursor back the same way as after using an item.
				Game.addGold(price);
				Game.getInstance().consume(listIndices[0], listIndices[1], amount);
				countInventory();
				if (listCount <= 0) {
					optionIndex = 0;
					subState = 0;
				} else if ((selectedRow + listOffset) * 5 + scrollOffset >= listCount) {
					scrollOffset--;
					if (scrollOffset < 0) {
						if (listOffset > 0) {
							listOffset--;
						} else {
							selectedRow--;
						}
						scrollOffset = 4;
					}
				}
				if (selectedCol == 1) {
					countInventory();
				}
				TextDialog.getInstance().startText(5, "Sản xuất thành công!".toCharArray());
			} else if (GameView.consumeKeyFlag(8192)) {
				subState = 2;
			} else if (GameView.consumeKeyFlag(4112)) {
				optionIndex = 0;
				subState = 1;
			}
			break;
		case 5:
			// When the SMS script ends, the option popup is shown again.
			if (!SmsShop.getInstance().update()) {
				AlchemyScene.showingPopup = false;
				AlchemyScene.requestRedraw();
				subState = 2;
			}
			break;
		case 6:
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
					slot = 0;
					subState = 1;
				}
			} else if (GameView.consumeKeyFlag(2)) {
				slot = --slot < 0 ? 3 : slot;
			} else if (GameView.consumeKeyFlag(1)) {
				slot = ++slot > 3 ? 0 : slot;
			} else if (GameView.consumeKeyFlag(4112)) {
				// Binds the selected inventory item to shortcut slot slot, by its type and index.
				listIndices = Game.inventory[1][(selectedRow + listOffset) * 5 + scrollOffset];
				Game.getInstance();
				Game.setSkillSlot(slot, listIndices[0], listIndices[1]);
				TextDialog.getInstance().startText(5, "Cài đặt thành công!".toCharArray());
			} else if (GameView.consumeKeyFlag(8192)) {
				slot = 0;
				subState = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the eight entries of text group 7 with selectedCol highlighted, then the step: 1 and 4
	 * are yes/no boxes with different questions, 2 the volume bars, 3 the help text, 5 the SMS
	 * shop.
	 */
	private void drawSystemMenu(Graphics graphics) {
		drawBackground(graphics);
		for (int i = 0; i < 8; i++) {
			uiSprites.drawParts(graphics, i == selectedCol ? 23 : 24, 160, 40 + i * 26);
		}
		drawCursor(graphics, 2, 74, 18, 123, 19 + selectedCol * 26);
		for (int i = 0; i < 8; i++) {
			UiDrawer.drawShortText(graphics, spriteIds[7][i], selectedCol == i ? 2 : 4, 160, 29 + i * 26, 2);
		}
		switch (subState) {
		case 1:
			drawPanel(graphics, 98, 78, 124, 96, false);
			UiDrawer.drawShortText(graphics, spriteIds[0][3], 0, 160, 99, 2);
			for (byte b = 0; b < 2; b++) {
				graphics.setColor(selectedRow == b ? 16705972 : 10385735);
				UiDrawer.drawShortText(graphics, spriteIds[0][b + 4], -1, 160, 124 + b * 22, 2);
			}
			drawCursor(graphics, 2, 26, 14, 147, 116 + selectedRow * 22);
			break;
		case 2:
			drawVolume(graphics);
			break;
		case 3:
			drawHelp(graphics, selectedRow);
			break;
		case 4:
			drawPanel(graphics, 98, 78, 124, 96, false);
			UiDrawer.drawShortText(graphics, spriteIds[0][6], 0, 160, 99, 2);
			for (byte b = 0; b < 2; b++) {
				graphics.setColor(selectedRow == b ? 16705972 : 10385735);
				UiDrawer.drawShortText(graphics, spriteIds[0][b + 4], -1, 160, 124 + b * 22, 2);
			}
			drawCursor(graphics, 2, 26, 14, 147, 116 + selectedRow * 22);
			break;
		case 5:
			SmsShop.getInstance().paint(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills listIndices with 0 to 3; state 5 adds listOffset to these to get a skill id.
	 */
	private void buildSkillList() {
		listCount = 4;
		listIndices = new short[listCount];
		for (short i = 0; i < listIndices.length; i++) {
			listIndices[i] = i;
		}
		focusType = 0;
		focusIndex = 0;
	}

	/**
	 * Builds the list a page needs without touching the cursors, unlike setScreenState; state 2
	 * needs nothing and returns at once.
	 */
	public final void prepareState(int state) {
		switch (state) {
		case 2:
			return;
		case 3:
			resetShopList();
			break;
		case 5:
			buildSkillList();
			break;
		case 6:
			buildQuestList(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Flag 1 raises and flag 2 lowers Audio.volume within 0 to 8, calling Audio.play with the
	 * current music after each change.
	 */
	public static void adjustVolume() {
		if (GameView.consumeKeyFlag(1)) {
			if (Audio.volume < 8) {
				Audio.volume++;
				Audio.play(Audio.music);
			}
		} else if (GameView.consumeKeyFlag(2) && Audio.volume > 0) {
			Audio.volume--;
			Audio.play(Audio.music);
		}
	}

	/**
	 * Clears page, step, slide and cursors back to the first menu entry; listOffset, listCount and
	 * listIndices are left as they are.
	 */
	private void resetState() {
		screenState = 0;
		subState = 0;
		introScroll = 0;
		menuIndex = 0;
		selectedCol = 0;
		selectedRow = 0;
		scrollOffset = 0;
		itemKind = 0;
		optionIndex = 0;
	}

	/**
	 * Opens a page: resets the step, cursors and listOffset, then builds that page's list, so it
	 * must run before update or draw touch the new page. State 4 starts on the active form,
	 * modeData[1] - 1, and shifts the window when that is form 4.
	 */
	public final void setScreenState(int state) {
		screenState = (byte) state;
		animFrame = 0;
		subState = 0;
		selectedCol = 0;
		selectedRow = 0;
		scrollOffset = 0;
		itemKind = 0;
		optionIndex = 0;
		listOffset = 0;
		switch (state) {
		case 0:
			AlchemyScene.requestRedraw();
			introScroll = 0;
			break;
		case 3:
			resetShopList();
			break;
		case 4:
			if (Game.modeData[1] == 4) {
				listOffset = 1;
			}
			selectedCol = Game.modeData[1] < 0 ? 0 : Game.modeData[1] - 1;
			break;
		case 5:
			buildSkillList();
			break;
		case 6:
			buildQuestList(0);
			break;
		default:
			break;
		}
		needRedraw = true;
	}

	/**
	 * Paints the current page only while needRedraw is set, except state 6 which paints on every
	 * call, then clears needRedraw.
	 */
	public final void draw(Graphics graphics) {
		if (needRedraw || screenState == 6) {
			switch (screenState) {
			case 0: {
				// Seven labels, entries 0 to 3 on the left and 4 to 6 on the right, 43 pixels
				// apart by i % 4.
				for (int i = 0; i < 7; i++) {
					if (i == menuIndex) {
						UiDrawer.setClipEnabled(true);
						// The highlighted label slides in by introScroll inside a clip starting at
						// x 23, 46 pixels narrower for the right column.
						UiDrawer.setClipRect(23, 0, 320 - (i > 3 ? 46 : 0), 240);
						uiSprites.drawParts(graphics, i + 9, i > 3 ? 299 - introScroll : 2 + introScroll, 77 + 43 * (i % 4));
						UiDrawer.setClipEnabled(false);
						uiSprites.drawParts(graphics, i + 2, i > 3 ? 275 : 2, 77 + 43 * (i % 4));
					} else {
						uiSprites.drawParts(graphics, i + 2, i > 3 ? 277 : 0, 77 + 43 * (i % 4));
					}
				}
				break;
			}
			case 1: {
				drawBackground(graphics);
				for (int i = 0; i < 2; i++) {
					uiSprites.drawParts(graphics, 36, 160, 118 + i * 54);
					UiDrawer.drawPanel(graphics, 190, 82 + i * 54, 53, 23, true);
					UiDrawer.drawShortText(graphics, spriteIds[1][i], i == selectedCol ? 1 : 0, 217, 94 + i * 54, 2);
				}
				graphics.setColor(UiDrawer.getColor(2));
				// The level shows as two names of group 1, entry 15 + (level - 1) % 9 then entry 8
				// + (level - 1) / 9, as in drawDialog.
				int levelEnd = FontRenderer.drawText(graphics, spriteIds[1][15 + (Game.playerLevel - 1) % 9], 134, 19);
				FontRenderer.drawText(graphics, spriteIds[1][8 + (Game.playerLevel - 1) / 9], levelEnd + 2, 19);
				// The tier shows as entry 24 + getTier followed by entry 24; e.g. tier 2 draws
				// entries 26 and 24.
				int alchemyEnd = FontRenderer.drawText(graphics, spriteIds[1][24 + Game.getTier()], 134, 44);
				FontRenderer.drawText(graphics, spriteIds[1][24], alchemyEnd + 2, 44);
				drawCursor(graphics, 1, 53, 23, 190, 82 + selectedCol * 54);
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 3; j++) {
						graphics.setColor(2237484);
						graphics.fillRoundRect(79 + j * 54, 176 + i * 23, 53, 19, 19, 19);
						graphics.setColor(12434894);
						UiDrawer.drawShortText(graphics, spriteIds[1][2 + i * 3 + j], -1, 95 + j * 54, 186 + i * 23, 2);
						UiDrawer.drawNumber(graphics, Game.hero.getStat((byte) statIds[i * 3 + j]), 121 + j * 54,
								186 + i * 23, 2, 3);
					}
					UiDrawer.drawShortText(graphics, ItemData.itemTexts[1][i << 1], 6, 82, 74 + i * 54, 0);
					FontRenderer.drawWrapped(graphics, ItemData.itemTexts[1][(i << 1) + 1], 82, 84 + i * 54, 112, 30, 0, 16777215);
				}
				for (int i = 0; i < 4; i++) {
					UiDrawer.drawShortText(graphics, spriteIds[1][i + 2], 6, 82 + i % 2 * 52, 86 + i / 2 * 12, 0);
					UiDrawer.drawNumber(graphics, ItemData.computeTotal(ItemData.itemTable[1][0], 7 + i * 2), 107 + i % 2 * 52, 89 + i / 2 * 12, 2, 0);
				}
				drawBar(graphics, 0, 188, 40);
				drawBar(graphics, 1, 188, 65);
				if (Game.hero != null) {
					// Hero stage 7 holds the preview on frame 0; otherwise animFrame runs 0 to 9
					// and animFrame / 3 picks frames 0 to 3.
					if (Game.hero.stage == 7) {
						animFrame = 0;
					}
					Game.hero.drawFrame(graphics, 1, animFrame / 3, 105 + AlchemyScene.cameraX, 65 + AlchemyScene.cameraY);
					animFrame++;
					if (animFrame > 9) {
						animFrame = 0;
					}
				}
				switch (subState) {
				case 1:
					drawPanel(graphics, 80, 40, 160, 160, true);
					UiDrawer.drawShortText(graphics, ItemData.itemTexts[1][0], 3, 162, 75, 0);
					UiDrawer.drawPanel(graphics, 125, 49, 38, 38, false);
					spriteSheet.drawParts(graphics, 25, 160, 84);
					spriteSheet.drawParts(graphics, 30, 172, 106);
					for (int i = 0; i < 4; i++) {
						UiDrawer.drawShortText(graphics, spriteIds[1][i + 2], 3, 95 + i % 2 * 65, 112 + i / 2 * 15, 0);
						spriteSheet.drawParts(graphics, 30, 135 + i % 2 * 65, 126 + i / 2 * 15);
						// Upgrade bonus per stat: the base at entries 7, 9, 11 and 13 of
						// itemTable[1][0] times (level + 1) * 10 / 100; e.g. base 40 at level 2
						// gives 40 * 3 * 10 / 100 = 12.
						UiDrawer.drawNumber(graphics, ItemData.itemTable[1][0][7 + i * 2] * (Game.itemSlots[0][3] + 1) * 10 / 100,
								137 + i % 2 * 65, 115 + i / 2 * 15, 1, 0);
					}
					UiDrawer.drawShortText(graphics, spriteIds[1][34], 3, 110, 145, 0);
					graphics.setColor(16711680);
					// Shows the current level as level + 1 and the next as level + 2, and the cost
					// as level + 1, the amount update charges.
					UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 1, 132, 94, 7, 0);
					UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 2, 184, 94, 7, 17);
					UiDrawer.drawNumber(graphics, Game.itemSlots[0][3] + 1, 184, 145, 7, 0);
					UiDrawer.drawShortText(graphics, spriteIds[1][36], 3, 192, 145, 0);
					UiDrawer.drawShortText(graphics, ItemData.itemTexts[4][0], 3, 102, 157, 0);
					UiDrawer.drawShortText(graphics, spriteIds[1][35], 3, 150, 157, 0);
					for (int i = 0; i < 2; i++) {
						UiDrawer.drawShortText(graphics, spriteIds[1][37], 3, 144 + i * 48, 94, 0);
					}
					break;
				case 2:
					drawPanel(graphics, 80, 40, 160, 160, true);
					break;
				default:
					break;
				}
				break;
			}
			case 2: {
				drawBackground(graphics);
				graphics.setColor(2237484);
				graphics.fillRect(72, 22, 176, 147);
				drawScrollBar(graphics, 147, selectedCol + listOffset, 19, 232, 22);
				UiDrawer.drawFrame(graphics, 72, 22, 176, 147);
				uiSprites.drawParts(graphics, 36, 159, 221);
				for (int i = 0; i < 2; i++) {
					graphics.setColor(8395583);
					// Recipes pair into tiers of two; an odd listOffset moves the tier boxes down
					// by half a row, 35 pixels.
					if (listOffset % 2 == 1) {
						graphics.drawRect(75, 63 + i * 70, 155, 30);
						graphics.drawLine(130, 63 + i * 70, 130, 92 + i * 70);
						graphics.drawRect(130, 28 + i * 70, 100, 30);
					} else {
						graphics.drawRect(75, 28 + i * 70, 155, 30);
						graphics.drawLine(130, 28 + i * 70, 130, 57 + i * 70);
						graphics.drawRect(130, 63 + i * 70, 100, 30);
					}
					for (int j = 0; j < 2; j++) {
						graphics.setColor(6519725);
						graphics.drawRect(135, 30 + ((i << 1) + j) * 35, 25, 25);
						// Four recipes are in view, listOffset to listOffset + 3, laid out as (i
						// << 1) + j.
						FontRenderer.drawWrapped(graphics, GameLoader.medicineTable[listOffset + j + (i << 1) << 1], 163,
								31 + ((i << 1) + j) * 35, 69, 33, 17, UiDrawer.getColor(selectedCol == (i << 1) + j ? 3 : 0));
						if (Game.recipeTable[listOffset + (i << 1) + j][0] != -1) {
							drawItemIcon(graphics, 3, listOffset + j + (i << 1), 162, 57 + ((i << 1) + j) * 35);
						}
					}
					// Tier labels come from group 12 at (listOffset + 1) / 2 + i, highlighted when
					// the cursor is in that tier.
					FontRenderer.drawWrapped(graphics, spriteIds[12][(listOffset + 1) / 2 + i], 77,
							28 + i * 70 + (listOffset % 2 == 0 ? 0 : 35), 56, 26, 17,
							UiDrawer.getColor((selectedCol - (listOffset % 2 == 1 ? 1 : 0)) / 2 == i
									&& (listOffset % 2 != 1 || selectedCol != 0) ? 3 : 0));
				}
				int recipe = listOffset + selectedCol + selectedRow;
				short[][] lines = new short[Game.recipeTable[recipe][1] * 3 + 1][];
				int lineCount = 0;
				// Recipes 0 and 1 show a locked text while SmsShop.cooldowns[7] is not negative;
				// otherwise the description comes first, then each material as its name, a
				// separator entry and its count.
				if (SmsShop.cooldowns[7] >= 0 && (recipe == 0 || recipe == 1)) {
					UiDrawer.drawShortText(graphics, spriteIds[0][7], 3, 80, 178, 0);
				} else {
					lines[lineCount++] = GameLoader.medicineTable[(recipe << 1) + 1];
				}
				for (int i = 0; i < Game.recipeTable[recipe][1]; i++) {
					if ((SmsShop.cooldowns[7] < 0 || recipe != 0 && recipe != 1) && Game.recipeTable[recipe][0] != -1) {
						lines[lineCount++] = ItemData.itemTexts[2][Game.recipeTable[recipe][2 + (i << 1)] << 1];
						lines[lineCount++] = spriteIds[11][0];
						lines[lineCount++] = FontRenderer.toChars(Game.recipeTable[recipe][3 + (i << 1)], ';');
					}
				}
				// Copies the filled lines into an array of exactly lineCount entries for
				// drawWrapped.
				short[][] shown = new short[lineCount][];
				System.arraycopy(lines, 0, shown, 0, lineCount);
				FontRenderer.drawWrapped(graphics, shown, 80, 178, 165, 40, 0, UiDrawer.getColor(3));
				drawCursor(graphics, subState == 0 ? 0 : 2, 26, 26, 135 + selectedRow * 67, 30 + selectedCol * 35);
				if (listOffset % 2 != 1 || selectedCol != 0) {
					drawCursor(graphics, 2, 55, 30, 75,
							28 + (selectedCol - (listOffset % 2 == 1 ? 1 : 0)) / 2 * 70 + (listOffset % 2 == 0 ? 0 : 35));
				}
				switch (subState) {
				case 1:
					drawPanel(graphics, 80, 40, 160, 160, true);
					graphics.setColor(11346242);
					graphics.fillRect(95, 150, 130, 8);
					graphics.setColor(6519725);
					graphics.drawRect(95, 150, 130, 8);
					uiSprites.drawParts(graphics, 37, 112, 137);
					graphics.setColor(65280);
					// The normal zone and then the best zone are drawn with the same bounds update
					// tests.
					graphics.fillRect(160 - (meterWidth >> 1), 151, meterWidth, 7);
					graphics.setColor(8855416);
					graphics.fillRect(160 - (meterWidth >> 1) * 15 / 100, 151, meterWidth * 15 / 100, 7);
					uiSprites.draw(graphics, meterPos, 160, 0);
					break;
				default:
					break;
				}
				break;
			}
			case 3: {
				drawBackground(graphics);
				graphics.fillRect(72, 44, 176, 98);
				graphics.fillRect(72, 144, 176, 70);
				int tabShift = 0;
				tabShift += 252;
				for (int i = 0; i < 2; i++) {
					UiDrawer.drawFrame(graphics, 76 + i * 88 + (selectedCol == i ? tabShift : 0), 23, i == selectedCol ? 88 : 80, 23);
				}
				UiDrawer.drawFrame(graphics, 72, 44, 176, 98);
				UiDrawer.drawFrame(graphics, 72, 144, 176, 70);
				drawScrollBar(graphics, 98, listOffset + selectedRow, listCount / 5 - 1, 232, 44);
				graphics.setColor(2237484);
				graphics.fillRect(74 + 88 * selectedCol, 25, 84, 21);
				for (int i = 0; i < 2; i++) {
					UiDrawer.drawShortText(graphics, spriteIds[6][i], selectedCol == i ? 2 : 4, 117 + i * 88 - (selectedCol == i ? 0 : 2),
							35 + (selectedCol == i ? 0 : 1), 2);
				}
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 5; col++) {
						graphics.setColor(8395583);
						graphics.drawRect(78 + col * 30, 48 + row * 30, 29, 29);
						UiDrawer.drawPanel(graphics, 79 + col * 30, 49 + row * 30, 28, 28, false);
					}
				}
				// Draws only the three visible rows: entries from listOffset * 5 up to (listOffset
				// + 3) * 5 or listCount, whichever is smaller.
				int end = listCount;
				if ((listOffset + 3) * 5 < listCount) {
					end = (listOffset + 3) * 5;
				}
				if (selectedCol == 0) {
					for (int i = listOffset * 5; i < end; i++) {
						drawItemIcon(graphics, GameLoader.shopData[0][i][0], GameLoader.shopData[0][i][1], 107 + i % 5 * 30,
								77 + (i / 5 - listOffset) * 30);
					}
					// focusType and focusIndex follow the cursor cell, for the name, price and
					// description drawn below.
					focusType = GameLoader.shopData[0][(selectedRow + listOffset) * 5 + scrollOffset][0];
					focusIndex = GameLoader.shopData[0][(selectedRow + listOffset) * 5 + scrollOffset][1];
				} else {
					for (int i = listOffset * 5; i < end; i++) {
						drawStackIcon(graphics, Game.inventory[1][i][0], Game.inventory[1][i][1],
								Game.inventory[1][i][2], 107 + i % 5 * 30, 77 + (i / 5 - listOffset) * 30);
					}
					short[] item = Game.inventory[1][(selectedRow + listOffset) * 5 + scrollOffset];
					focusType = item[0];
					focusIndex = item[1];
				}
				if (listCount > 0) {
					drawItemName(graphics, focusType, focusIndex, 87, 150, 0);
					graphics.setColor(UiDrawer.getColor(3));
					int labelEnd = FontRenderer.drawText(graphics, spriteIds[8][8], 160, 150);
					// The shop tab shows the table price * 15 / 10, the inventory tab * 15 / 15,
					// the table price itself; e.g. 30 shows as 45 or 30.
					UiDrawer.drawNumber(graphics, ItemData.itemTable[focusType][focusIndex][2] * 15 / (selectedCol == 0 ? 10 : 15), labelEnd + 6,
							150, 7, 0);
					// Type 0 is an empty record and has no description.
					if (focusType != 0) {
						FontRenderer.drawWrapped(graphics, ItemData.itemTexts[focusType][(focusIndex << 1) + 1], 76, 165, 174, 44, 0,
								ItemData.getItemColor(focusType, focusIndex));
					}
				}
				uiSprites.drawParts(graphics, 48, 160, 227);
				UiDrawer.drawNumber(graphics, Game.gold, 160, 217, 1, 6);
				animFrame++;
				if (animFrame > 5) {
					animFrame = 0;
				}
				switch (subState) {
				case 0:
					drawCursor(graphics, 2, 83, 17, 74 + selectedCol * 88, 25);
					break;
				case 1:
					drawCursor(graphics, 1, 28, 28, 79 + scrollOffset * 30, 48 + selectedRow * 30);
					break;
				case 2:
					drawCursor(graphics, 2, 27, 27, 79 + scrollOffset * 30, 49 + selectedRow * 30);
					// The popup is centred on y 120, with 18 pixels per option; e.g. four options
					// give a top of 120 - 36 - 20 = 64 and a height of 106.
					drawPanel(graphics, 130, 120 - actionMenus[itemKind].length * 18 / 2 - 20, 60,
							actionMenus[itemKind].length * 18 + 34, false);
					drawCursor(graphics, 2, 26, 14, 146, 120 - actionMenus[itemKind].length * 18 / 2 - 2 + optionIndex * 18);
					for (int i = 0; i < actionMenus[itemKind].length; i++) {
						UiDrawer.drawShortText(graphics, spriteIds[8][actionMenus[itemKind][i]], optionIndex == i ? 3 : 0, 160,
								120 - actionMenus[itemKind].length * 18 / 2 + 6 + i * 18, 2);
					}
					break;
				case 3:
					drawCursor(graphics, 2, 27, 27, 79 + scrollOffset * 30, 49 + selectedRow * 30);
					drawAmountPanel(graphics, 7, amount, price);
					// Arrows show only where the amount can still move without wrapping: left
					// above 1, right below 100.
					if (amount > 1) {
						UiDrawer.drawArrow(graphics, 155 + (animFrame % 5 == 0 ? 2 : 0), 98, 5, 0);
					}
					if (amount >= 100) {
						break;
					}
					UiDrawer.drawArrow(graphics, 195 - (animFrame % 5 == 0 ? 2 : 0), 98, 5, 1);
					break;
				case 4:
					drawCursor(graphics, 2, 27, 27, 79 + scrollOffset * 30, 49 + selectedRow * 30);
					drawAmountPanel(graphics, 2, amount, price);
					if (amount > 1) {
						UiDrawer.drawArrow(graphics, 155 + (animFrame % 5 == 0 ? 5 : 0), 98, 5, 0);
					}
					// The right arrow hides once the amount reaches the whole stack.
					if (amount >= listIndices[2]) {
						break;
					}
					UiDrawer.drawArrow(graphics, 195 - (animFrame % 5 == 0 ? 5 : 0), 98, 5, 1);
					break;
				case 6:
					drawPanel(graphics, 93, 65, 135, 62, false);
					drawShortcuts(graphics, 108, slot);
					break;
				default:
					break;
				}
				break;
			}
			case 4:
				drawBackground(graphics);
				graphics.setColor(2237484);
				for (int i = 0; i < 3; i++) {
					graphics.fillRoundRect(78 + i * 56, 23, 50, 50, 10, 10);
					// Three form icons, shifted by listOffset so they show forms listOffset + 1 to
					// listOffset + 3.
					spriteSheet.drawParts(graphics, i + 26 + listOffset, 124 + i * 56, 72);
					uiSprites.drawParts(graphics, 1, 78 + i * 56, 73);
				}
				graphics.fillRect(72, 82, 176, 52);
				graphics.fillRect(72, 140, 176, 85);
				UiDrawer.drawFrame(graphics, 72, 138, 176, 85);
				drawCursor(graphics, 2, 47, 47, 79 + (selectedCol - listOffset) * 56, 24);
				// difFireTable holds three entries per form; entries 3n + 1 and 3n + 2 are the
				// texts of form n.
				FontRenderer.drawWrapped(graphics, GameLoader.difFireTable[3 * selectedCol + 1], 75, 98, 209, 26, 0, 16777215);
				FontRenderer.drawWrapped(graphics, GameLoader.difFireTable[3 * selectedCol + 2], 75, 143, 209, 73, 0, 16777215);
				// The hero preview is drawn over the active form only when that form is inside the
				// current window.
				if (Game.hero != null && Game.modeData[1] > 0 && (Game.modeData[1] != 4 || listOffset != 0)
						&& (listOffset != 1 || Game.modeData[1] != 1)) {
					Game.hero.drawFrame(graphics, 1, animFrame / 3,
							100 + (Game.modeData[1] - listOffset - 1) * 56 + AlchemyScene.cameraX, 72 + AlchemyScene.cameraY);
					animFrame++;
					if (animFrame > 9) {
						animFrame = 0;
					}
				}
				// A right arrow while form 4 is out of view, a left arrow once the window has
				// shifted.
				if (listOffset == 0) {
					UiDrawer.drawArrow(graphics, 195 - (animFrame % 3 == 0 ? 2 : 0), 41, 5, 1);
				} else {
					UiDrawer.drawArrow(graphics, 77 - (animFrame % 3 == 0 ? 2 : 0), 41, 5, 0);
				}
				switch (subState) {
				case 1:
					drawPanel(graphics, 130, 120 - actionMenus[itemKind].length * 18 / 2 - 20, 60,
							actionMenus[itemKind].length * 18 + 34, false);
					// setScreenState leaves itemKind 0, so this popup offers actionMenus row 0.
					drawCursor(graphics, 2, 26, 14, 146, 120 - actionMenus[itemKind].length * 18 / 2 - 2 + selectedRow * 18);
					for (int i = 0; i < actionMenus[itemKind].length; i++) {
						UiDrawer.drawShortText(graphics, spriteIds[8][actionMenus[itemKind][i]], selectedRow == i ? 3 : 0, 160,
								120 - actionMenus[itemKind].length * 18 / 2 + 6 + i * 18, 2);
					}
					break;
				default:
					break;
				}
				break;
			case 5:
				drawBackground(graphics);
				graphics.setColor(2237484);
				graphics.fillRect(72, 20, 176, 138);
				drawScrollBar(graphics, 138, selectedCol + listOffset, 3, 232, 20);
				UiDrawer.drawFrame(graphics, 72, 20, 176, 138);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 2; j++) {
						UiDrawer.drawPanel(graphics, 145 + j * 44, 26 + i * 47, 40, 21, true);
						UiDrawer.drawShortText(graphics, spriteIds[4][j], selectedRow == j && selectedCol == i ? 3 : 0, 165 + j * 44,
								37 + i * 47, 2);
					}
					graphics.setColor(0);
					graphics.fillRect(80, 52 + i * 47, 140, 6);
					graphics.setColor(4344419);
					for (int j = 0; j < 5; j++) {
						graphics.fillRect(81 + j * 28, 53 + i * 47, 26, 4);
					}
				}
				uiSprites.drawParts(graphics, 36, 160, 209);
				UiDrawer.drawShortText(graphics, spriteIds[4][2], 3, 160, 217, 2);
				UiDrawer.drawNumber(graphics, Game.skillLevels[4], 198, 217, 1, 6);
				for (int i = 0; i < 3; i++) {
					UiDrawer.setClipEnabled(true);
					// Each skill bar is clipped to 140 * level / 5 pixels; e.g. level 3 shows 84.
					UiDrawer.setClipRect(80, 52 + i * 47, 140 * Game.skillLevels[listOffset + listIndices[i]] / 5, 6);
					uiSprites.drawParts(graphics, 33, 150, 57 + i * 47);
					UiDrawer.setClipEnabled(false);
				}
				for (int i = 0; i < 3; i++) {
					FontRenderer.drawWrapped(graphics, GameLoader.skillNames[listOffset + listIndices[i]], 76, 25 + i * 47, 70, 26, 17, 16777215);
				}
				// Descriptions longer than 42 characters advance animFrame up to 180 and wrap to
				// 0; shorter ones pin it at 60.
				if (GameLoader.skillTexts[listOffset + listIndices[selectedCol]].length > 42) {
					animFrame = ++animFrame > 180 ? 0 : animFrame;
				} else {
					animFrame = 60;
				}
				// Clips the description to its box, then restores a clip larger than the screen.
				graphics.setClip(76, 165, 176, 36);
				FontRenderer.drawWrapped(graphics, GameLoader.skillTexts[listOffset + listIndices[selectedCol]], 76, 164, 174, 40, 0, 16777215);
				graphics.setClip(0, 0, 2000, 2000);
				drawCursor(graphics, subState == 0 ? 1 : 2, 40, 21, 144 + selectedRow * 44, 26 + selectedCol * 47);
				switch (subState) {
				case 1:
					drawPanel(graphics, 80, 40, 160, 160, true);
					break;
				case 2:
					drawPanel(graphics, 93, 65, 135, 62, false);
					drawShortcuts(graphics, 108, scrollOffset);
					break;
				default:
					break;
				}
				break;
			case 6: {
				arrowsHidden = true;
				drawBackground(graphics);
				graphics.setColor(2237484);
				graphics.fillRect(72, 44, 176, 98);
				graphics.fillRect(72, 144, 176, 70);
				int tabShift = 0;
				tabShift += 252;
				for (int i = 0; i < 2; i++) {
					UiDrawer.drawFrame(graphics, 76 + i * 88 + (selectedRow == i ? tabShift : 0), 23, i == selectedRow ? 88 : 80, 23);
				}
				UiDrawer.drawFrame(graphics, 72, 44, 176, 98);
				UiDrawer.drawFrame(graphics, 72, 144, 176, 70);
				drawScrollBar(graphics, 98, listOffset + selectedCol, listCount - 1, 232, 44);
				graphics.setColor(2237484);
				graphics.fillRect(74 + 88 * selectedRow, 25, 84, 23);
				for (int i = 0; i < 3; i++) {
					graphics.setColor(8395583);
					graphics.drawRect(75, 53 + i * 28, 155, 23);
				}
				for (int i = 0; i < 2; i++) {
					UiDrawer.drawShortText(graphics, spriteIds[5][i], selectedRow == i ? 2 : 4, 117 + i * 88 - (selectedRow == i ? 0 : 2),
							35 + (selectedRow == i ? 0 : 1), 2);
				}
				graphics.setColor(16777215);
				for (int i = 0; i < 3; i++) {
					if (i + listOffset < listCount) {
						// Quests whose flag is -1 are drawn in another color; rows past the list
						// show entry 12 of group 3.
						if (GameLoader.flagValues[listIndices[i + listOffset]] == -1) {
							graphics.setColor(6519725);
						} else {
							graphics.setColor(16777215);
						}
						UiDrawer.drawShortText(graphics, GameLoader.questNames[listIndices[i + listOffset]], -1, 144, 64 + i * 28, 2);
					} else {
						graphics.setColor(6519725);
						UiDrawer.drawShortText(graphics, spriteIds[3][12], -1, 144, 64 + i * 28, 2);
					}
				}
				graphics.setColor(16777215);
				if (selectedCol + listOffset < listCount) {
					FontRenderer.drawWrapped(graphics, GameLoader.questTexts[listIndices[selectedCol + listOffset]], 76, 150, 174, 58,
							0, 16777215);
				} else {
					graphics.setColor(6519725);
					UiDrawer.drawShortText(graphics, spriteIds[3][12], -1, 76, 150, 0);
				}
				drawCursor(graphics, 2, 155, 23, 75, 53 + selectedCol * 28);
				drawCursor(graphics, 2, 83, 17, 74 + selectedRow * 88, 25);
				break;
			}
			case 7:
				drawSystemMenu(graphics);
				break;
			default:
				break;
			}
			needRedraw = false;
		}
	}

	/**
	 * Shows five help lines from first, 25 pixels apart, with a scroll bar over helpTexts.length -
	 * 5 positions.
	 */
	public final void drawHelp(Graphics graphics, int first) {
		arrowsHidden = true;
		drawPanel(graphics, 72, 16, 176, 208, true);
		graphics.setColor(3026497);
		graphics.fillRect(77, 52, 150, 140);
		UiDrawer.drawFrame(graphics, 77, 52, 166, 140);
		drawScrollBar(graphics, 140, first, helpTexts.length - 5, 227, 52);
		UiDrawer.drawShortText(graphics, spriteIds[0][2], 1, 147, 31, 0);
		graphics.setColor(5206952);
		for (byte b = 0; b < 5; b++) {
			if (b + first < helpTexts.length) {
				graphics.drawString(helpTexts[b + first], 160, 68 + b * 25, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Same layout as drawHelp, over MainMenu.txt.
	 */
	public final void drawTextPage(Graphics graphics, int first) {
		arrowsHidden = true;
		drawPanel(graphics, 72, 16, 176, 208, true);
		graphics.setColor(3026497);
		graphics.fillRect(77, 52, 150, 140);
		UiDrawer.drawFrame(graphics, 77, 52, 166, 140);
		drawScrollBar(graphics, 140, first, MainMenu.txt.length - 5, 227, 52);
		UiDrawer.drawShortText(graphics, MainMenu.animFrames[4], 1, 147, 31, 0);
		graphics.setColor(5206952);
		for (byte b = 0; b < 5; b++) {
			if (b + first < MainMenu.txt.length) {
				graphics.drawString(MainMenu.txt[b + first], 160, 68 + b * 25, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Standalone timing bar with a fixed zone width of 50; each call also moves the needle the way
	 * update does in state 2.
	 */
	public final void drawMeter(Graphics graphics) {
		meterWidth = 50;
		drawPanel(graphics, 80, 40, 160, 160, true);
		graphics.setColor(11346242);
		graphics.fillRect(95, 150, 130, 8);
		graphics.setColor(6519725);
		graphics.drawRect(95, 150, 130, 8);
		uiSprites.drawParts(graphics, 37, 112, 137);
		graphics.setColor(65280);
		graphics.fillRect(160 - (meterWidth >> 1), 151, meterWidth, 7);
		graphics.setColor(8855416);
		graphics.fillRect(160 - (meterWidth >> 1) * 15 / 100, 151, meterWidth * 15 / 100, 7);
		uiSprites.draw(graphics, meterPos, 160, 0);
		if (meterPos >= 220 || meterPos <= 100 || meterTicks % 20 == 0) {
			meterUp = !meterUp;
		}
		meterTicks++;
		if (meterTicks % 5 == 0) {
			if (meterSpeed < 5) {
				meterSpeed = 5 + Utils.random(0, 20);
			} else {
				meterSpeed = 5 + Utils.random(0, 10);
			}
		}
		if (meterUp) {
			meterPos += meterSpeed;
		} else {
			meterPos -= meterSpeed;
		}
		if (meterPos >= 220) {
			meterPos = 220;
		}
		if (meterPos <= 100) {
			meterPos = 100;
		}
	}

	/**
	 * Draws the four shortcut slots 28 pixels apart: types 0 and 8 as a plain icon, others with
	 * the count from Game.getCount, then the cursor over slot selected.
	 */
	private void drawShortcuts(Graphics graphics, int y, int selected) {
		GameLoader.uiSprites.drawParts(graphics, 22, 160, 108);
		for (int i = 0; i < 4; i++) {
			switch (Game.skillSlots[i][0]) {
			case 0:
			case 8:
				// The instance already exists here, so getLocalizedInstance only returns it and
				// rewrites no text.
				getLocalizedInstance();
				drawItemIcon(graphics, Game.skillSlots[i][0], Game.skillSlots[i][1], 131 + i * 28, 108);
				break;
			default:
				GameScreen screen = getLocalizedInstance();
				short type = Game.skillSlots[i][0];
				short index = Game.skillSlots[i][1];
				Game.getInstance();
				screen.drawStackIcon(graphics, type, index, Game.getCount(Game.skillSlots[i][0], Game.skillSlots[i][1]),
						132 + i * 28, 109);
				break;
			}
		}
		GameLoader.uiSprites.drawParts(graphics, 5, 160, 108);
		drawCursor(graphics, 0, 24, 24, 106 + selected * 28, 83);
		GameLoader.uiSprites.drawParts(graphics, 6, 160, 108);
	}

	/**
	 * Type 0 draws nothing; type 8 draws a skill icon from skillTable entry 5; any other type
	 * fills a 24-pixel square in the item color above and left of (x, y), then draws the sprite at
	 * itemTable entry 0.
	 */
	public static void drawItemIcon(Graphics g, int type, int index, int x, int y) {
		switch (type) {
		case 0:
			return;
		case 8:
			spriteSheet.drawParts(g, GameLoader.skillTable[index][5], x, y);
			return;
		default:
			g.setColor(ItemData.getItemColor(type, index));
			g.fillRect(x - 26, y - 26, 24, 24);
			spriteSheet.drawParts(g, ItemData.itemTable[type][index][0], x, y);
			return;
		}
	}

	/**
	 * A count of 0 or less draws as type 0, which draws nothing.
	 */
	public final void drawStackIcon(Graphics graphics, int type, int index, int count, int x, int y) {
		if (count > 0) {
			drawItemIcon(graphics, type, index, x, y);
			UiDrawer.drawNumber(graphics, count, x - 6, y - 12, 5, 24);
			return;
		}
		drawItemIcon(graphics, 0, 0, x, y);
	}

	/**
	 * Type 0 fills by Game.progress of getProgressCost, type 1 by alchemy experience above the
	 * tier base of getNextLevelExp; the fill is 102 * value / max pixels, e.g. 30 of 120 fills 25.
	 * The divisor must not be zero.
	 */
	private static void drawBar(Graphics graphics, int type, int x, int y) {
		switch (type) {
		case 0:
			graphics.setColor(0);
			graphics.fillRect(133, y - 6, 102, 6);
			UiDrawer.setClipEnabled(true);
			UiDrawer.setClipRect(133, y - 6, 102 * Game.progress / Game.getProgressCost(), 10);
			uiSprites.drawParts(graphics, 31, 188, y);
			UiDrawer.setClipEnabled(false);
			UiDrawer.drawValuePair(graphics, Game.progress, Game.getProgressCost(), 188, y);
			return;
		case 1:
			graphics.setColor(0);
			graphics.fillRect(133, y - 6, 102, 6);
			UiDrawer.setClipEnabled(true);
			UiDrawer.setClipRect(133, y - 6, 102 * (Game.alchemyExp - Game.getTierBaseExp()) / Game.getNextLevelExp(), 10);
			uiSprites.drawParts(graphics, 32, 188, y);
			UiDrawer.setClipEnabled(false);
			UiDrawer.drawValuePair(graphics, Game.alchemyExp - Game.getTierBaseExp(), Game.getNextLevelExp(), 188, y);
			return;
		case 2:
			uiSprites.drawStatic(graphics, 30, 188, y, 0);
			UiDrawer.drawValuePair(graphics, Game.progress, Game.getProgressCost(), 222, y + 1);
			UiDrawer.setClipEnabled(true);
			UiDrawer.setClipRect(188, y + 2, 105 * Game.progress / Game.getProgressCost(), 10);
			uiSprites.drawStatic(graphics, 32, 188, y, 0);
			UiDrawer.setClipEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills and frames the box; withBar adds the arrows along its bottom edge.
	 */
	public final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean withBar) {
		graphics.setColor(3026497);
		graphics.fillRect(x, y, width, height);
		UiDrawer.drawFrame(graphics, x, y, width, height);
		if (withBar) {
			drawArrows(graphics, x + 8, y + height - 8, width - 16);
		}
	}

	public final void reset() {
		resetState();
		needRedraw = true;
	}

	/**
	 * Four choices in a 2 by 2 grid, choice n = col + row * 2; its label is sprite 8 + n when
	 * selected and 4 + n otherwise, and sprites 12 to 15 alternate frames by frameCount % 2.
	 */
	public final void drawGrid(Graphics g, int type, int selected) {
		drawPanel(g, 72, 16, 176, 208, true);
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 2; row++) {
				g.fillRoundRect(97 + col * 75, 42 + row * 75, 50, 50, 10, 10);
				shopSprites.drawParts(g, col + (row << 1), 122 + col * 75, 91 + row * 75);
				shopSprites.drawParts(g, (selected == col + (row << 1) ? 8 : 4) + col + (row << 1), 122 + col * 75, 106 + row * 75);
				uiSprites.drawParts(g, 1, 97 + col * 75, 92 + row * 75);
			}
		}
		drawCursor(g, 1, 47, 47, 98 + selected % 2 * 75, 43 + selected / 2 * 75);
		for (int col = 0; col < 2; col++) {
			shopSprites.drawParts(g, 12 + col * 2 + frameCount % 2, 138 + col * 75, 56);
		}
		frameCount++;
	}

	/**
	 * Eight bars rising in height, bar i being 2 * (i + 1) tall with bottoms aligned at y 122, lit
	 * when i < volume; arrows show only where volume can still change.
	 */
	public final void drawVolume(Graphics g) {
		arrowsHidden = true;
		drawPanel(g, 72, 16, 176, 208, true);
		UiDrawer.drawShortText(g, spriteIds[0][1], 1, 136, 36, 0);
		for (int i = 0; i < 8; i++)
			UiDrawer.fillColorRect(g, i < Audio.volume ? 16776960 : 0, 120 + i * 10 + 4, 106 + (7 - i << 1), 9, i + 1 << 1);
		g.setColor(16711680);
		if (Audio.volume != 0)
			UiDrawer.drawArrow(g, 92, 107, 8, 0);
		if (Audio.volume != 8)
			UiDrawer.drawArrow(g, 228, 107, 8, 1);
	}

	public static void drawBackground(Graphics g) {
		uiSprites.drawParts(g, 0, 160, 120);
	}

	private void drawArrows(Graphics g, int x, int y, int width) {
		if (!arrowsHidden)
			uiSprites.drawParts(g, 25, x + 12, y);
		else
			arrowsHidden = false;
		uiSprites.drawParts(g, 26, x + width - 12, y);
	}

	/**
	 * Types 0 and 1 are blinking boxes sharing blinkFrame, type 1 with two more inner rings; type
	 * 2 is one rounded outline. Each type 0 or 1 call advances blinkFrame, so two such cursors in
	 * one frame blink twice as fast.
	 */
	public final void drawCursor(Graphics g, int type, int width, int height, int x, int y) {
		switch (type) {
		case 0:
			g.setColor(16777215);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			// At blinkFrame 0 and 6 the outer ring is drawn one pixel tighter.
			if (blinkFrame % 6 == 0) {
				g.setColor(16772897);
				g.drawRoundRect(x, y, width, height, 2, 2);
			} else {
				g.drawRect(x, y, width, height);
				g.setColor(16772897);
				g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
			}
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			blinkFrame++;
			if (blinkFrame > 6)
				blinkFrame = 0;
			break;
		case 1:
			g.setColor(16777215);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			if (blinkFrame % 6 == 0) {
				g.setColor(16772897);
				g.drawRoundRect(x, y, width, height, 2, 2);
			} else {
				g.drawRect(x, y, width, height);
				g.setColor(16772897);
				g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
			}
			g.setColor(16772897);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			g.setColor(12999168);
			g.drawRect(x + 3, y + 3, width - 6, height - 6);
			blinkFrame++;
			if (blinkFrame > 6)
				blinkFrame = 0;
			break;
		case 2:
			g.setColor(16772897);
			g.drawRoundRect(x, y, width, height, 2, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * The thumb sits 35 + index * (height - 62) / count below y and is hidden when count is 1 or
	 * less; e.g. height 140, index 9, count 18 gives 35 + 39 = 74.
	 */
	private static void drawScrollBar(Graphics g, int height, int index, int count, int x, int y) {
		g.setColor(8395583);
		g.drawLine(x, y + 5, x, y + height - 5);
		g.drawLine(x + 12, y + 5, x + 12, y + height - 5);
		g.setColor(13511234);
		g.drawRoundRect(x + 5, y + 27, 2, height - 54, 3, 3);
		g.setColor(8395583);
		g.drawLine(x + 6, y + 28, x + 6, y + height - 28);
		uiSprites.drawParts(g, 27, x, y);
		uiSprites.drawParts(g, 47, x, y + height);
		if (count > 1)
			uiSprites.drawParts(g, 28, x + 2, y + 35 + index * (height - 62) / count);
	}

	public final void drawStyledBox(Graphics g, int style, int x, int y, int width, int height) {
		switch (style) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 14:
		case 18:
		case 21:
		case 24:
			// Two one-pixel lines, then each further color a rectangle one pixel lower and one
			// pixel narrower on each side.
			g.setColor(palette[style][0]);
			g.fillRect(x, y, width, 1);
			g.setColor(palette[style][1]);
			g.fillRect(x, y + 1, width, 1);
			for (int i = 2; i < palette[style].length; i++) {
				g.setColor(palette[style][i]);
				g.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
			}
			return;
		case 4:
		case 5:
		case 7:
		case 13:
		case 20:
		case 22:
		case 23:
		case 25:
			drawPanel(g, x, y, width, height, false);
			return;
		// Bevelled box: outer fill, light top and left edges, dark bottom and right edges, inner
		// fill, then further colors stepped inward.
		case 6:
			g.setColor(palette[style][0]);
			g.fillRect(x, y, width, height);
			g.setColor(palette[style][1]);
			g.fillRect(x + 1, y + 1, width - 2, 1);
			g.fillRect(x + 1, y + 1, 1, height - 2);
			g.setColor(palette[style][2]);
			g.fillRect(x + 2, y + height - 2, width - 3, 1);
			g.fillRect(x + width - 2, y + 2, 1, height - 3);
			g.setColor(palette[style][3]);
			g.fillRect(x + 3, y + 3, width - 6, height - 6);
			g.setColor(palette[style][4]);
			g.fillRect(x + 4, y + 4, width - 8, 1);
			for (int i = 5; i < palette[style].length; i++) {
				g.setColor(palette[style][i]);
				g.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
			}
			return;
		// One horizontal line per color.
		case 8:
		case 9:
			for (int i = 0; i < palette[style].length; i++) {
				g.setColor(palette[style][i]);
				g.fillRect(x, y + i, width, 1);
			}
			return;
		case 10:
		case 11:
		case 12:
			// Slanted lines, one per color, each shifted one pixel left as it goes down; a width
			// of 0 or less draws nothing.
			if (width > 0) {
				for (int i = 0; i < palette[style].length; i++) {
					g.setColor(palette[style][i]);
					g.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
				}
				return;
			}
			break;
		case 15:
		case 16:
		case 17:
		case 19:
			// Shrinks the box by 7 at the top and 13 in height, draws rings of the remaining
			// colors, then draws the style named by the first value inside; e.g. style 15 nests
			// style 20, which is a plain panel.
			y += 7;
			height -= 13;
			for (int i = 0; i < palette[style].length - 1; i++) {
				g.setColor(palette[style][i + 1]);
				g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
			}
			drawStyledBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
					width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
			return;
		case 26:
			drawStyledBox(g, palette[style][0], x, y, width, height);
			return;
		// Styles 100 and 101 treat (x, y) as the centre.
		case 100:
			g.setColor(16777215);
			g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
			g.setColor(15914139);
			g.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
			return;
		case 101:
			g.setColor(38539);
			g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
			g.setColor(7077876);
			g.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
			break;
		default:
			break;
		}
	}

	public static void drawItemName(Graphics g, int type, int index, int x, int y, int anchor) {
		if (type == 0)
			return;
		g.setColor(ItemData.getItemColor(type, index));
		UiDrawer.drawShortText(g, ItemData.itemTexts[type][index << 1], -1, x, y, anchor);
	}

	/**
	 * The count is placed after the name assuming 12 pixels per character plus a 12-pixel gap.
	 */
	public final void drawNameWithCount(Graphics g, int type, int index, int x, int y, int count, int unused) {
		drawItemName(g, type, index, x, y, 0);
		int countX = x + ItemData.itemTexts[type][index << 1].length * 12;
		y += 6;
		countX += 12;
		UiDrawer.drawDigit(g, 3, countX, y, 1, 10);
		UiDrawer.drawNumber(g, count, countX, y, 1, 6);
	}

	/**
	 * progress is in tenths: the second image is revealed from y 19 down by progress * 152 / 10
	 * pixels; e.g. 5 reveals 76. The current tip is wrapped to 240 pixels below it.
	 */
	public final void drawLoading(Graphics graphics, int progress) {
		UiDrawer.fillColorRect(graphics, 0, 0, 0, 320, 240);
		graphics.drawImage(loadingImage1, 160, 95, Graphics.VCENTER | Graphics.HCENTER);
		graphics.setClip(0, 19, 320, progress * 152 / 10);
		graphics.drawImage(loadingImage2, 160, 95, Graphics.VCENTER | Graphics.HCENTER);
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(16777215);
		String[] lines = FontRenderer.wrap(new String(AlchemyScene.tips[AlchemyScene.currentTip]), 240);
		for (int i = 0; i < lines.length; i++) {
			FontRenderer.drawWrapped(graphics, lines[i], 0, 194 + 13 * i, 320, 60, 17, 16777215, false);
		}
	}

	/**
	 * Counts the unlocked maps, lists the current scene's map first (or the first unlocked one
	 * when none matches), then the other unlocked maps in table order, and selects the first row.
	 */
	public final void openMap() {
		needRedraw = true;
		AlchemyScene.showingMap = true;
		listCount = 0;
		selectedCol = -1;
		for (int i = 0; i < GameLoader.wmTable.length; i++) {
			if (GameLoader.mapUnlocked[i]) {
				listCount++;
				if (GameLoader.wmTable[i][0] == GameLoader.sceneId || selectedCol == -1) {
					selectedCol = i;
				}
			}
		}
		listIndices = new short[listCount];
		if (selectedCol == -1) {
			listIndices[0] = 0;
		} else {
			listIndices[0] = (short) selectedCol;
		}
		// Slot 0 is taken, so the other maps are appended from 1 and listCount ends at the full
		// count again.
		listCount = 1;
		for (short i = 0; i < GameLoader.wmTable.length; i++) {
			if (GameLoader.mapUnlocked[i] && i != listIndices[0]) {
				listIndices[listCount] = i;
				listCount++;
			}
		}
		selectedCol = 0;
	}

	/**
	 * Confirming a map of another scene sets the spawn and stageId and returns that stage id;
	 * anything else, including cancel or the same scene, returns -1.
	 */
	public final int updateMap() {
		if (GameView.keyFlags != 0) {
			needRedraw = true;
		}
		if (GameView.consumeKeyFlag(8)) {
			selectedCol = --selectedCol < 0 ? 0 : selectedCol;
		} else if (GameView.consumeKeyFlag(4)) {
			selectedCol = ++selectedCol >= listCount ? listCount - 1 : selectedCol;
		} else if (GameView.consumeKeyFlag(4112)) {
			AlchemyScene.showingMap = false;
			if (GameLoader.wmTable[listIndices[selectedCol]][0] != GameLoader.sceneId) {
				GameLoader.spawnX = GameLoader.wmTable[listIndices[selectedCol]][1];
				GameLoader.spawnY = GameLoader.wmTable[listIndices[selectedCol]][2];
				GameLoader.stageId = GameLoader.wmTable[listIndices[selectedCol]][0];
				return GameLoader.wmTable[listIndices[selectedCol]][0];
			}
			return -1;
		} else if (GameView.consumeKeyFlag(8192)) {
			AlchemyScene.showingMap = false;
		}
		return -1;
	}

	public final void drawMap(Graphics graphics) {
		if (needRedraw) {
			drawPanel(graphics, 72, 16, 176, 208, false);
			for (int i = 0; i < listCount; i++) {
				graphics.setColor(selectedCol == i ? 16705972 : 10385735);
				UiDrawer.drawShortText(graphics, GameLoader.wnTable[(GameLoader.wmTable[listIndices[i]][0] << 1) + 1], -1, 160, 44 + i * 26, 2);
			}
			drawCursor(graphics, 2, 150, 18, 85, 34 + selectedCol * 26);
			needRedraw = false;
		}
	}

	/**
	 * Loads /s/tt<textId>.hy when textId is not negative and budgets 5 ticks per character; a
	 * negative textId gives an image-only story of 60 ticks. A non-negative imageId loads
	 * /u/tt<imageId>.
	 */
	public final void startStory(byte textId, byte imageId) {
		storyRunning = true;
		if (textId >= 0) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/tt" + textId + ".hy"));
			try {
				storyLines = Utils.readShortTable(stream);
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// animTotal is a short; e.g. three lines of 20 characters give 300 ticks.
			animTotal = 0;
			for (int i = 0; i < storyLines.length; i++) {
				animTotal += storyLines[i].length * 5;
			}
			lineIndex = 0;
			shownChars = 0;
		} else {
			animTotal = 60;
		}
		animTicks = 0;
		if (imageId >= 0) {
			animImage = Utils.loadImage("/u/tt" + imageId);
		}
	}

	/**
	 * Covers the screen with 14 by 10 tiles of 24 pixels of one pixel value, drawn with alpha
	 * processing, then the image, the current page of text and the label from group 13.
	 */
	public final void drawStory(Graphics graphics) {
		int[] pixels = new int[576];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = -1879048192;
		}
		for (int i = 0; i < 14; i++) {
			for (int j = 0; j < 10; j++) {
				graphics.drawRGB(pixels, 0, 24, i * 24, j * 24, Math.min(24, 320 - i * 24), 24, true);
			}
		}
		if (animImage != null) {
			UiDrawer.drawImageCentered(graphics, animImage, 0, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (storyLines != null) {
			listCount = lineIndex % 5;
			listOffset = lineIndex / 5 * 5;
			graphics.setColor(0);
			if (animTicks % 2 == 0) {
				shownChars++;
			}
			for (int i = 0; i <= listCount; i++) {
				short[] line = storyLines[listOffset + i];
				int charCount = i == listCount ? shownChars : line.length;
				// Each line is drawn twice, once offset by one pixel as a shadow, then on top.
				FontRenderer.drawWrapped(graphics, storyLines[listOffset + i], 1, 72 + i * 20 + 1, 320, 16, 17, 0, charCount);
				FontRenderer.drawWrapped(graphics, storyLines[listOffset + i], 0, 72 + i * 20, 320, 16, 17, 16777215, charCount);
			}
		}
		graphics.setColor(16777215);
		UiDrawer.drawShortText(graphics, spriteIds[13][0], -1, 294, 227, 0);
	}

	/**
	 * Once the tick budget is spent, text stories end at once and image-only stories wait for flag
	 * 4112; flag 8192 ends either earlier. Holding flag 16 adds four steps and one character per
	 * update.
	 */
	public final void updateStory() {
		if (animTicks > animTotal) {
			if (storyLines != null) {
				endStory();
			} else if (GameView.consumeKeyFlag(4112)) {
				endStory();
			}
		} else {
			if (GameView.consumeKeyFlag(8192)) {
				endStory();
			} else if (GameView.hasKeyFlag(16) && storyLines != null) {
				animTicks += animSpeed << 2;
				shownChars++;
			} else {
				animTicks += animSpeed;
				if (animTicks % 5 == 0) {
					shownChars++;
				}
			}
			// When the current line is fully shown, the next one starts; after every fifth line or
			// the last, the update call sleeps one second, and reaching the last line also ends
			// the story.
			if (storyLines != null && shownChars >= storyLines[lineIndex].length) {
				shownChars = 0;
				lineIndex++;
				if (lineIndex % 5 == 0 || lineIndex >= storyLines.length) {
					if (lineIndex >= storyLines.length) {
						endStory();
					}
					// pause after each full page of lines
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void endStory() {
		storyRunning = false;
		animImage = null;
		storyLines = null;
	}

	/**
	 * listCount is set before resetState, which leaves it alone.
	 */
	public final void openShop(int mode, int tab) {
		shopMode = mode;
		shopTab = tab;
		listCount = GameLoader.shopData[tab].length;
		resetState();
		AlchemyScene.showingShop = true;
		subState = 0;
	}

	/**
	 * The grid is six wide and the chosen item is selectedCol * 6 + selectedRow, so here
	 * selectedCol is the row and selectedRow the column.
	 */
	public final void drawShop(Graphics graphics) {
		drawBackground(graphics);
		UiDrawer.drawFrame(graphics, 64, 44, 192, 98);
		UiDrawer.drawFrame(graphics, 64, 144, 192, 70);
		for (int i = 0; i < listCount; i++) {
			graphics.setColor(8395583);
			graphics.drawRect(70 + i % 6 * 30, 48 + i / 6 * 30, 29, 29);
			drawItemIcon(graphics, GameLoader.shopData[shopTab][i][0], GameLoader.shopData[shopTab][i][1], 99 + i % 6 * 30, 77 + i / 6 * 30);
		}
		byte[] item = GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow];
		drawItemName(graphics, item[0], item[1], 76, 150, 0);
		graphics.setColor(UiDrawer.getColor(3));
		int labelEnd = FontRenderer.drawText(graphics, spriteIds[8][8], 160, 150);
		UiDrawer.drawNumber(graphics, ItemData.itemTable[item[0]][item[1]][2] * (shopMode == 0 ? 20 : 1), labelEnd + 6, 150, 7, 0);
		FontRenderer.drawWrapped(graphics, ItemData.itemTexts[item[0]][(item[1] << 1) + 1], 68, 165, 184, 44, 0,
				ItemData.getItemColor(item[0], item[1]));
		uiSprites.drawParts(graphics, 48, 160, 227);
		UiDrawer.drawNumber(graphics, Game.gold, 160, 217, 1, 6);
		if (subState == 0) {
			drawCursor(graphics, 1, 28, 28, 71 + selectedRow * 30, 49 + selectedCol * 30);
		} else {
			// In the amount step scrollOffset holds the count and itemKind the total.
			drawAmountPanel(graphics, 7, scrollOffset, itemKind);
		}
	}

	/** The buy or sell panel: its title (a text of group 8), the amount and the total price. */
	private void drawAmountPanel(Graphics graphics, int title, int count, int total) {
		drawPanel(graphics, 100, 64, 120, 106, true);
		UiDrawer.drawShortText(graphics, spriteIds[8][title], 0, 160, 84, 2);
		UiDrawer.drawShortText(graphics, spriteIds[8][3], 0, 130, 103, 2);
		UiDrawer.drawShortText(graphics, spriteIds[8][4], 0, 130, 121, 2);
		UiDrawer.drawNumber(graphics, count, 177, 103, 1, 3);
		UiDrawer.drawNumber(graphics, total, 177, 121, 1, 3);
	}

	/**
	 * Clears the tick count and all five counters.
	 */
	public final void startCountdown(int mode, int tab) {
		shopMode = mode;
		shopTab = tab;
		resetState();
		AlchemyScene.showingCountdown = true;
		countdownTicks = 0;
		attemptIndex = 0;
		for (int i = 0; i < attempts.length; i++) {
			attempts[i] = 0;
		}
	}

	/**
	 * Every 21 ticks the current counter rises; when it would pass 2 it stays at 2 and the next
	 * counter starts. Returns false once all five are full, after 5 * 3 * 21 = 315 ticks.
	 */
	public final boolean updateCountdown() {
		countdownTicks++;
		if (countdownTicks > 20) {
			attempts[attemptIndex]++;
			countdownTicks = 0;
			if (attempts[attemptIndex] > 2) {
				attempts[attemptIndex] = 2;
				attemptIndex++;
			}
		}
		return attemptIndex != attempts.length;
	}

	public final void updateShop() {
		switch (subState) {
		case 0:
			if (GameView.consumeKeyFlag(8)) {
				selectedCol = --selectedCol < 0 ? 0 : selectedCol;
			} else if (GameView.consumeKeyFlag(4)) {
				// Moves down only if the cell below exists.
				if ((selectedCol + 1) * 6 + selectedRow < listCount) {
					selectedCol++;
				}
			} else if (GameView.consumeKeyFlag(2)) {
				// Moving left from column 0 wraps to column 5 only when selectedCol * 6 + 5 <
				// listCount - 1, otherwise it stays at 0.
				selectedRow = --selectedRow < 0 ? selectedCol * 6 + 5 < listCount - 1 ? 5 : 0 : selectedRow;
			} else if (GameView.consumeKeyFlag(1)) {
				// Moves right only while the current cell is not the last item; past column 5 it
				// wraps to 0.
				if (selectedCol * 6 + selectedRow < listCount - 1) {
					selectedRow = ++selectedRow > 5 ? 0 : selectedRow;
				}
			} else if (GameView.consumeKeyFlag(4112) && selectedCol * 6 + selectedRow < listCount) {
				subState = 1;
				scrollOffset = 1;
				// Opens the amount step at 1 and stores the total, the table price times 20 in
				// mode 0, in itemKind.
				itemKind = ItemData.itemTable[GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow][0]][GameLoader.shopData[shopTab][selectedCol * 6
						+ selectedRow][1]][2] * (shopMode == 0 ? 20 : 1);
			} else if (GameView.consumeKeyFlag(8192)) {
				AlchemyScene.showingShop = false;
			}
			break;
		case 1:
			if (AlchemyScene.awaitingInput) {
				if (GameView.consumeKeyFlag(12304)) {
					AlchemyScene.awaitingInput = false;
					// optionIndex 1 (not enough gold) starts the SMS script once the message
					// closes; 2 (bought) returns to the grid.
					switch (optionIndex) {
					case 1:
						subState = 0;
						SmsShop.getInstance().startScript(SmsShop.smsN, 2);
						AlchemyScene.showingPopup = true;
						subState = 2;
						break;
					case 2:
						subState = 0;
						break;
					default:
						break;
					}
				}
			} else if (GameView.consumeKeyFlag(2)) {
				scrollOffset = --scrollOffset <= 0 ? 100 : scrollOffset;
				itemKind = scrollOffset * ItemData.itemTable[GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow][0]][GameLoader.shopData[shopTab][selectedCol
						* 6 + selectedRow][1]][2] * (shopMode == 0 ? 20 : 1);
			} else if (GameView.consumeKeyFlag(1)) {
				scrollOffset = ++scrollOffset > 100 ? 1 : scrollOffset;
				itemKind = scrollOffset * ItemData.itemTable[GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow][0]][GameLoader.shopData[shopTab][selectedCol
						* 6 + selectedRow][1]][2] * (shopMode == 0 ? 20 : 1);
			} else if (GameView.consumeKeyFlag(4112)) {
				// Only mode 0 sells; any other mode ignores confirm.
				switch (shopMode) {
				case 0:
					if (Game.gold < itemKind) {
						TextDialog.getInstance().startText(5, "Tiền tài không đủ!".toCharArray());
						optionIndex = 1;
						break;
					}
					TextDialog.getInstance().startText(5, "Mua sắm thành công!".toCharArray());
					Game.getInstance();
					Game.addGold(-itemKind);
					Game.getInstance().addItem(ItemData.createItem(GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow][0],
							GameLoader.shopData[shopTab][selectedCol * 6 + selectedRow][1], scrollOffset));
					optionIndex = 2;
					break;
				default:
					break;
				}
			} else if (GameView.consumeKeyFlag(8192)) {
				subState = 0;
			}
			break;
		case 2:
			if (!SmsShop.getInstance().update()) {
				AlchemyScene.showingPopup = false;
				AlchemyScene.requestRedraw();
				subState = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * When the instance does not exist yet, first overwrites the entries of spriteIds with
	 * built-in strings of the same group and position, then builds the instance; afterwards it
	 * just returns it.
	 */
	public static GameScreen getLocalizedInstance() {
		if (instance == null) {
			String[][] texts = { { "L\u01b0u tr\u1eef", "Nh\u1ea1c", "Tr\u1ee3 gi\u00fap", "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "C\u00f3 tho\u00e1t kh\u00f4ng?", "???" },
					{ "C\u01b0\u1eddng h\u00f3a", "S\u1eed d\u1ee5ng", "L\u1ef1c l\u01b0\u1ee3ng", "Nhanh nh\u1eb9n", "\u0110\u1ea5u kh\u00ed", "Ph\u00f2ng ng\u1ef1", "B\u1ea1o k\u00edch", "Th\u1ec3 l\u1ef1c", "\u0110\u1ea5u gi\u1ea3", "\u0110\u1ea5u S\u01b0", "\u0110\u1ea1i \u0110\u1ea5u S\u01b0", "\u0110\u1ea5u Linh", "\u0110\u1ea5u V\u01b0\u01a1ng", "\u0110\u1ea5u Ho\u00e0ng", "\u0110\u1ea5u T\u00f4ng", "Nh\u1ea5t tinh", "Nh\u1ecb tinh", "Tam tinh", "T\u1ee9 tinh", "Ng\u0169 tinh", "L\u1ee5c tinh", "Th\u1ea5t tinh", "B\u00e1t tinh", "C\u1eedu tinh", "Luy\u1ec7n D\u01b0\u1ee3c S\u01b0", "Nh\u1ea5t ph\u1ea9m", "Nh\u1ecb ph\u1ea9m", "Tam ph\u1ea9m", "T\u1ee9 ph\u1ea9m", "Ng\u0169 ph\u1ea9m", "L\u1ee5c ph\u1ea9m", "Th\u1ea5t ph\u1ea9m", "B\u00e1t ph\u1ea9m", "C\u1eedu ph\u1ea9m", "L\u1ea7n n\u00e0y c\u01b0\u1eddng h\u00f3a c\u1ea7n ", "C\u00f3 ti\u1ebfp t\u1ee5c kh\u00f4ng?", "Kh\u1ed1i", "C\u1ea5p" },
					{ "H\u1ed3i n\u1ed9", "N\u00e9 tr\u00e1nh", "B\u1ea1o k\u00edch", "\u0110\u00f3ng b\u0103ng", "Thi\u00eau", "L\u00f4i k\u00edch", "Phong n\u1ed9", "Sinh m\u1ec7nh", "L\u1ef1c l\u01b0\u1ee3ng", "H\u1ed3n l\u1ef1c", "Nhanh nh\u1eb9n", "Ph\u00f2ng ng\u1ef1", "Th\u1ee7y kh\u00e1ng", "H\u1ecfa kh\u00e1ng", "L\u00f4i kh\u00e1ng", "Phong kh\u00e1ng", "Sinh m\u1ec7nh" },
					{ "T\u00f9y ch\u1ecdn", "Th\u0103ng c\u1ea5p", "B\u00e1n ra", "S\u1ed1 l\u01b0\u1ee3ng", "C\u1ed9ng l\u1ea1i", "\u0110\u1eb7t ph\u00edm t\u1eaft", "\u0110\u1eb3ng c\u1ea5p \u00e1p d\u1ee5ng", "Mua v\u00e0o", "Gi\u00e1", "T\u1eadp ph\u1ea3i \u0111\u1ee3i c\u1ea5p", "Ph\u00ed th\u0103ng c\u1ea5p", "Tr\u1edf v\u1ec1", "Kh\u00f4ng", "Ao t\u00e0o", "C\u01b0\u1eddng h\u00f3a", "Trang b\u1ecb" },
					{ "Th\u0103ng c\u1ea5p", "T\u00f9y ch\u1ecdn", "C\u00f2n th\u1eeba k\u1ef9 n\u0103ng " }, { "Nhi\u1ec7m v\u1ee5 ch\u00ednh", "Nhi\u1ec7m v\u1ee5 ph\u1ee5" }, { "T\u00f9y th\u00e2n c\u1eeda h\u00e0ng", "Kh\u1ea3m \u0111\u00e1" },
					{ "Ti\u1ec1n t\u00e0i l\u1ec5 bao", "C\u1ed1t Linh L\u00e3nh H\u1ecfa", "\u0110\u1ebf ph\u1ea9m \u0111an ph\u01b0\u01a1ng", "G\u1ea5p \u0111\u00f4i kinh nghi\u1ec7m", "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t" },
					{ "T\u00f9y ch\u1ecdn", "Th\u0103ng c\u1ea5p", "S\u1ea3n xu\u1ea5t", "S\u1ed1 l\u01b0\u1ee3ng", "C\u1ed9ng l\u1ea1i", "\u0110\u1eb7t ph\u00edm t\u1eaft", "\u00c1p d\u1ee5ng \u0111\u1eb3ng c\u1ea5p", "Mua s\u1eafm", "Gi\u00e1 c\u1ea3", "T\u1eadp ph\u1ea3i \u0111\u1ee3i c\u1ea5p", "Th\u0103ng c\u1ea5p ph\u00ed t\u1ed5n", "Quay l\u1ea1i", "Kh\u00f4ng", "V\u0169ng", "C\u01b0\u1eddng h\u00f3a", "Trang b\u1ecb", "S\u1eed d\u1ee5ng" },
					{ "B\u1eaft \u0111\u1ea7u ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef", "Ch\u01a1i m\u1edbi", "X\u00f3a b\u1ecf l\u01b0u tr\u1eef?", "B\u1ecf qua" },
					{ "B\u1ea3n \u0111\u1ed3", "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap", "Tho\u00e1t", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n", "Network", "Tr\u1ee3 gi\u00fap", "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "\u00c2m thanh", "C\u00f3 tho\u00e1t kh\u00f4ng?" },
					{ "x", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
					{ "\u0110\u1ebf ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Nh\u1ea5t ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Nh\u1ecb ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Tam ph\u1ea9m \u0111an d\u01b0\u1ee3c", "T\u1ee9 ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Ng\u0169 ph\u1ea9m \u0111an d\u01b0\u1ee3c", "L\u1ee5c ph\u1ea9m \u0111an d\u01b0\u1ee3c", "Th\u1ea5t ph\u1ea9m \u0111an d\u01b0\u1ee3c", "B\u00e1t ph\u1ea9m \u0111an d\u01b0\u1ee3c", "C\u1eedu ph\u1ea9m \u0111an d\u01b0\u1ee3c" },
					{ "B\u1ecf qua" }, { "V\u0169 kh\u00ed", "M\u0169 gi\u00e1p", "H\u1ed9 gi\u00e1p", "Trang s\u1ee9c", "Kh\u00e1c" },
					{ "C\u01b0\u1eddng h\u00f3a", "Khoan", "Kh\u1ea3m \u0111\u00e1", "Trang b\u1ecb", "S\u1eed d\u1ee5ng", "Ph\u00edm t\u1eaft", "S\u1ea3n xu\u1ea5t" },
					{ "S\u1ed1 l\u1ea7n c\u01b0\u1eddng h\u00f3a", "Ph\u00ed c\u01b0\u1eddng h\u00f3a", "S\u1ed1 l\u01b0\u1ee3ng l\u1ed7", "Chi ph\u00ed khoan" },
					{ "B\u1ea3n \u0111\u1ed3", "L\u01b0u tr\u1eef", "T\u00f9y ch\u1ecdn", "Tr\u1ee3 gi\u00fap", "Quay l\u1ea1i", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n", "Network", "Tr\u1ee3 gi\u00fap", "C\u00f3 l\u01b0u tr\u1eef kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng", "\u00c2m l\u01b0\u1ee3ng", "C\u00f3 tho\u00e1t kh\u00f4ng?" },
					{ "B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef", "M\u1edbi tr\u00f2 ch\u01a1i", "X\u00f3a l\u01b0u tr\u1eef?", "B\u1ecf qua" },
					{ "", "L\u00fd l\u1ecbch anh h\u00f9ng", "PK tr\u01b0\u1eddng", "Vi t\u00edch ph\u00e2n th\u01b0\u1ee3ng truy\u1ec1n", "?? X\u00e3 khu" } };

			// replace the placeholder tables with the characters of the localized texts
			for (int i = 0; i < texts.length; i++) {
				String[] group = texts[i];
				for (int j = 0; j < group.length; j++) {
					String text = group[j];
					int length = text.length();
					short[] chars = new short[length];
					for (int k = 0; k < length; k++) {
						// Each char is stored as its 16-bit code; e.g. 'A' becomes 65.
						chars[k] = (short) text.charAt(k);
					}
					// The entry in the shared static table is replaced by a new array, so every
					// later draw of that group shows the new text.
					spriteIds[i][j] = chars;
				}
			}
		}
		return getInstance();
	}
}
