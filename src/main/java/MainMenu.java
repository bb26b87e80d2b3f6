/*
 * Runs the start menu as a game state: enter builds the list of menu entries and loads the images,
 * update turns key presses into cursor moves and screen changes, and paint draws whichever screen
 * is current. screenState picks the screen, where 0 is the entry list and the other values are the
 * panels opened from it. subState and selection hold the position inside a screen, and setScreen
 * resets both. Screen 1 takes the player through three sub-states that pick and manage a save slot
 * before control passes to AlchemyScene. One shared instance comes from getInstance.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu implements Screen
{
	/**
	 * Rows are indexed by menu entry id from menuOrder, and only a row's length is read here:
	 * length times 25 pixels is the width of the highlighted label, which places the two arrows.
	 * Row 0 is empty and menuOrder never holds 0.
	 */
	public static final short[][] animFrames =
	{
		{
			
		}
		, 
		{
			114, 115, 25, 26
		}
		, 
		{
			64, 65
		}
		, 
		{
			101, 102
		}
		, 
		{
			169, 170
		}
		, 
		{
			103, 67
		}
		, 
		{
			138, 139, 137, 109
		}
		, 
		{
			140, 12, 108, 109
		}
		, 
		{
			134, 25, 26, 27, 141
		}
		, 
		{
			128, 129, 142, 143
		}
		, 
		{
			144, 145, 146, 147
		}
		, 
		{
			148, 149, 25, 26, 27, 141
		}
		, 
		{
			150, 151, 144, 145
		}
		, 
		{
			134, 134, 137, 109
		}
		, 
		{
			150, 151, 144, 145
		}
	};
	/**
	 * Current screen: 0 is the entry list, and 1 to 7 and 11 are handled in update. It is changed
	 * only through setScreen.
	 */
	private byte screenState;
	/**
	 * Step inside screen 1: 0 picks a slot, 1 picks what to do with a used slot, 2 confirms
	 * clearing it.
	 */
	private byte subState;
	/**
	 * Cursor inside a screen: the slot or yes/no choice in screen 1, and the top visible row in
	 * screens 3 and 4.
	 */
	private int selection;
	/**
	 * Position in menuOrder of the highlighted entry. It wraps at both ends in update and is not
	 * reset by setScreen.
	 */
	private byte selectedIndex;
	/**
	 * Entry ids in display order. The array is static and built once, and each id is also the
	 * screen number that confirming opens.
	 */
	private static byte[] menuOrder;
	private static MainMenu instance;
	/**
	 * Lines shown by screen 4; the array length limits how far that screen scrolls.
	 */
	public static String[] txt =
	{
		"", "", "Việt hóa: SAMPLETEAM", "", "", "", "Đấu Phá Thương Khung", "Phiên bản: 1.00", "", "", "000-0000",
		"0000-000", "", "cs@example", "mail.example"
	};
	/**
	 * When true on a screen other than 0, paint redraws the menu background once and then clears
	 * it.
	 */
	public boolean redrawBackground = false;
	/**
	 * When set before enter, enter keeps the current screen instead of resetting to screen 0, and
	 * clears the flag.
	 */
	public static boolean resumePending = false;
	private int[] cache;
	/**
	 * Cycles from 0 to 9, one step per background paint. Halved, it picks one of five 19-pixel
	 * arrow frames.
	 */
	private int frameCounter;

	private MainMenu()
	{
	}

	public static MainMenu getInstance()
	{
		if (instance == null)
		{
			instance = new MainMenu();
		}
		return instance;
	}

	/**
	 * Drops the three menu images and the cache. enter reloads any image that is null, so a later
	 * enter restores them.
	 */
	public final void stop()
	{
		MenuScene.coverImage = null;
		MenuScene.menuImage = null;
		MenuScene.buttonImage = null;
		this.cache = null;
	}

	public final void enter()
	{
		// Entries 6 and 7 are added only when SmsShop.promptTitle or promptText is non-empty,
		// because those screens open that string as a URL. For example, a set title and an empty
		// text give 1, 6, 2, 3, 4, 5. The list is built once, so later changes to the strings do
		// not change it.
		if (menuOrder == null)
		{
			if (SmsShop.promptTitle.equals(""))
			{
				if (SmsShop.promptText.equals(""))
				{
					menuOrder = new byte[]
					{
						1, 2, 3, 4, 5
					};
				}
				else
				{
					menuOrder = new byte[]
					{
						1, 7, 2, 3, 4, 5
					};
				}
			}
			else
			{
				if (SmsShop.promptText.equals(""))
				{
					menuOrder = new byte[]
					{
						1, 6, 2, 3, 4, 5
					};
				}
				else
				{
					menuOrder = new byte[]
					{
						1, 6, 7, 2, 3, 4, 5
					};
				}
			}
		}
		// Each image is loaded only when it is absent.
		if (MenuScene.coverImage == null)
		{
			MenuScene.coverImage = Utils.loadImage("/l/cv");
		}
		if (MenuScene.menuImage == null)
		{
			MenuScene.menuImage = Utils.loadImage("/l/menu");
		}
		if (MenuScene.buttonImage == null)
		{
			MenuScene.buttonImage = Utils.loadImage("/l/bn");
		}
		this.cache = new int[2080];
		for (int i = 0; i < this.cache.length; ++i)
		{
			this.cache[i] = -1728053197;
		}
		// Forces a repaint, then reads the record named "dpcq_lv", the same name update saves
		// after it clears a slot.
		GameScreen.needRedraw = true;
		GameLoader.getInstance().loadWnTable();
		GameLoader.getInstance().loadRecord("dpcq_lv");
		if (resumePending)
		{
			resumePending = false;
			return;
		}
		setScreen(0);
	}

	public final void paint(Graphics g)
	{
		// Screens other than the main menu redraw the menu background only when requested.
		drawMenu:
		{
			switch (this.screenState)
			{
				case 0:
					break;
				default:
					if (this.redrawBackground)
					{
						this.redrawBackground = false;
						break;
					}
					break drawMenu;
			}
			UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
			++this.frameCounter;
			if (this.frameCounter >= 10)
			{
				this.frameCounter = 0;
			}
			UiDrawer.drawImageCentered(g, MenuScene.coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			// The left arrow is a 19-pixel strip just left of the label. For entry 1 (4 frames)
			// half the width is 4*25/2 = 50, so the clip starts at 88-50-19 = 19. Moving the sheet
			// left by 19 per step of frameCounter/2 shows one frame of it.
			g.setClip(88 - animFrames[menuOrder[this.selectedIndex]].length * 25 / 2 - 19, 0, 19, 208);
			g.drawImage(MenuScene.buttonImage, 88 - animFrames[menuOrder[this.selectedIndex]].length * 25 / 2 - 19 - 19 * (this.frameCounter / 2), 167, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			// The right arrow clip starts at the label's right edge, 88+50 = 138 for entry 1.
			g.setClip(88 + animFrames[menuOrder[this.selectedIndex]].length * 25 / 2, 0, 19, 208);
			g.drawImage(MenuScene.buttonImage, 88 + animFrames[menuOrder[this.selectedIndex]].length * 25 / 2 - 19 * (this.frameCounter / 2), 167, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			// Only a 24-pixel band at y 167 shows. Drawing menuImage with its top at 192 - id*25
			// slides its 25-pixel rows so that row id-1 lands in the band: id 1 is drawn at 167
			// and id 2 at 142.
			g.setClip(0, 167, 176, 24);
			g.drawImage(MenuScene.menuImage, 88, 192 - menuOrder[this.selectedIndex] * 25, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, 176, 208);
		}

		// Each screen then lays its panel from GameScreen.getLocalizedInstance() over the
		// background. Screen 5 draws a full backdrop and its question text instead of the centred
		// coverImage.
		switch (this.screenState)
		{
			case 1:
				if (MenuScene.coverImage != null)
				{
					UiDrawer.drawImageCentered(g, MenuScene.coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
				}
				GameScreen.getLocalizedInstance().drawDialog(g, this.subState, this.selection);
				return;

			case 2:
				if (MenuScene.coverImage != null)
				{
					UiDrawer.drawImageCentered(g, MenuScene.coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
				}
				GameScreen.getLocalizedInstance().drawVolume(g);
				return;

			case 3:
				if (MenuScene.coverImage != null)
				{
					UiDrawer.drawImageCentered(g, MenuScene.coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
				}
				GameScreen.getLocalizedInstance().drawHelp(g, this.selection);
				return;

			case 4:
				if (MenuScene.coverImage != null)
				{
					UiDrawer.drawImageCentered(g, MenuScene.coverImage, 0, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
				}
				GameScreen.getLocalizedInstance().drawTextPage(g, this.selection);
				return;

			case 5:
				GameScreen.getLocalizedInstance().drawPanel(g, 0, 0, 176, 208, true);
				UiDrawer.drawShortText(g, GameScreen.spriteIds[10][12], 0, 88, 93, 2);
		}
	}

	public final void update()
	{
		// Any held key marks the frame for repaint, even when no key is consumed below.
		if (GameView.keyFlags != 0)
		{
			GameScreen.needRedraw = true;
		}

		switch (this.screenState)
		{
			case 0:
				// Masks 8 or 2 step back through menuOrder, 4 or 1 step forward, and 16 or 4096
				// confirm. The first matching consume wins, so a press acts only once per update.
				if (!GameView.consumeKeyFlag(8) && !GameView.consumeKeyFlag(2))
				{
					if (!GameView.consumeKeyFlag(4) && !GameView.consumeKeyFlag(1))
					{
						if (!GameView.consumeKeyFlag(16) && !GameView.consumeKeyFlag(4096))
						{
							return;
						}
						// Opens the screen whose number equals the highlighted entry id.
						setScreen(menuOrder[this.selectedIndex]);
					}
					else
					{
						++this.selectedIndex;
						// With 6 entries, index 5 steps to 6 and wraps to 0; stepping back from 0
						// gives 5.
						this.selectedIndex = (byte) ((this.selectedIndex >= menuOrder.length) ? 0 : this.selectedIndex);
					}
				}
				else
				{
					--this.selectedIndex;
					this.selectedIndex = (byte) ((this.selectedIndex < 0) ? (menuOrder.length - 1) : this.selectedIndex);
				}
				return;

			case 1:
				switch (this.subState)
				{
					case 0:
						// Masks 8 and 4 choose slot 0 or 1, 4112 (4096|16) confirms, and 8192
						// leaves to screen 0.
						if (!GameView.consumeKeyFlag(8))
						{
							if (!GameView.consumeKeyFlag(4))
							{
								if (!GameView.consumeKeyFlag(4112))
								{
									if (!GameView.consumeKeyFlag(8192))
									{
										break;
									}
									setScreen(0);
								}
								else
								{
									GameLoader.selection = (byte) this.selection;
									// A non-zero first value marks the chosen slot as used, so the
									// player is asked what to do with it. An empty slot starts a
									// new game at once: loadConfig, Game.create, then AlchemyScene
									// state 0.
									if (GameLoader.saveSlotData[GameLoader.selection][0] != 0)
									{
										this.selection = 0;
										this.subState = 1;
										break;
									}
									GameLoader.getInstance().loadConfig();
									Game.create();
									GameView.getInstance().setNextScreen(AlchemyScene.getInstance());
									AlchemyScene.getInstance().setState(0);
								}
							}
							else
							{
								this.selection = 1;
							}
						}
						else
						{
							this.selection = 0;
						}
						break;

					case 1:
						if (!GameView.consumeKeyFlag(8))
						{
							if (!GameView.consumeKeyFlag(4))
							{
								if (!GameView.consumeKeyFlag(8192))
								{
									if (!GameView.consumeKeyFlag(4112))
									{
										break;
									}
									// Choice 0 loads the record for the stored slot ("dpcq_1" or
									// "dpcq_2") and enters AlchemyScene. Choice 1 moves to the
									// confirmation step with choice 1 preselected.
									switch (this.selection)
									{
										case 0:
											switch (GameLoader.selection)
											{
												case 0:
													GameLoader.getInstance().loadRecord("dpcq_1");
													break;

												case 1:
													GameLoader.getInstance().loadRecord("dpcq_2");
													break;
											}
											GameView.getInstance().setNextScreen(AlchemyScene.getInstance());
											AlchemyScene.getInstance().setState(0);
											break;

										case 1:
											this.subState = 2;
											this.selection = 1;
											break;
									}
								}
								else
								{
									// Going back puts the highlight on the slot stored in
									// GameLoader.selection.
									this.subState = 0;
									this.selection = GameLoader.selection;
								}
							}
							else
							{
								this.selection = 1;
							}
						}
						else
						{
							this.selection = 0;
						}
						break;

					case 2:
						if (!GameView.consumeKeyFlag(8))
						{
							if (!GameView.consumeKeyFlag(4))
							{
								if (!GameView.consumeKeyFlag(8192))
								{
									if (!GameView.consumeKeyFlag(4112))
									{
										break;
									}
									switch (this.selection)
									{
										// Confirming clears the slot's used mark and saves
										// "dpcq_lv", so the slot then reads as empty and starts a
										// new game when picked.
										case 0:
											GameLoader.saveSlotData[GameLoader.selection][0] = 0;
											GameLoader.getInstance().saveRecord("dpcq_lv");
											this.selection = GameLoader.selection;
											this.subState = 0;
											break;

										case 1:
											this.subState = 1;
											this.selection = 1;
											break;
									}
								}
								else
								{
									this.selection = 0;
									this.subState = 1;
								}
							}
							else
							{
								this.selection = 1;
							}
						}
						else
						{
							this.selection = 0;
						}
						break;
				}
				return;

			case 2:
				// 12304 is 8192|4096|16, so any of those keys leaves. The panel advances on every
				// update either way.
				if (GameView.consumeKeyFlag(12304))
				{
					setScreen(0);
				}
				GameScreen.getLocalizedInstance();
				GameScreen.adjustVolume();
				return;

			case 3:
				if (GameView.consumeKeyFlag(4))
				{
					++this.selection;
					// selection is the top visible row and stops at helpTexts.length - 5, so the last
					// five rows fill the view. With 3 items that limit is negative and selection
					// stays at 0.
					this.selection = (this.selection > GameScreen.getLocalizedInstance().helpTexts.length - 5) ? ((GameScreen.getLocalizedInstance().helpTexts.length - 5 > 0) ? (byte) (GameScreen.getLocalizedInstance().helpTexts.length - 5) : 0) : this.selection;
				}
				else if (GameView.consumeKeyFlag(8))
				{
					--this.selection;
					if (this.selection < 0)
					{
						this.selection = 0;
					}
				}
				else if (GameView.consumeKeyFlag(8192))
				{
					setScreen(0);
				}
				return;

			case 4:
				if (GameView.consumeKeyFlag(4))
				{
					++this.selection;
					// With txt's 15 lines the top row stops at 10.
					this.selection = (this.selection > txt.length - 5) ? ((txt.length - 5 > 0) ? (byte) (txt.length - 5) : 0) : this.selection;
				}
				else if (GameView.consumeKeyFlag(8))
				{
					--this.selection;
					if (this.selection < 0)
					{
						this.selection = 0;
					}
				}
				else if (GameView.consumeKeyFlag(8192))
				{
					setScreen(0);
				}
				return;

			case 5:
				// Confirm ends the program through GameView.stop, and 8192 returns to the entry
				// list.
				if (!GameView.consumeKeyFlag(4096) && !GameView.consumeKeyFlag(16))
				{
					if (GameView.consumeKeyFlag(8192))
					{
						setScreen(0);
					}
					return;
				}
				GameView.getInstance().stop();
				return;

			case 6:
				// The screen is reset before openPlatformUrl, so the next update is back on the
				// entry list. Nothing is opened when the string is null or empty.
				setScreen(0);
				if (SmsShop.promptTitle != null && !SmsShop.promptTitle.equals(""))
				{
					GameView.getInstance().openPlatformUrl(SmsShop.promptTitle);
				}
				return;

			case 7:
			case 11:
				setScreen(0);
				if (SmsShop.promptText != null && !SmsShop.promptText.equals(""))
				{
					GameView.getInstance().openPlatformUrl(SmsShop.promptText);
				}
				return;
		}
	}

	/**
	 * Every screen change repaints and starts the new screen at sub-state 0 with cursor 0.
	 */
	public final void setScreen(int screen)
	{
		GameScreen.needRedraw = true;
		this.screenState = (byte) screen;
		this.subState = 0;
		this.selection = 0;
	}
}
