/*
 * Runs a shop that sells in-game items by text message, as a singleton state machine advanced by
 * update() and drawn by paint(). startScript loads a list of item ids into the shared static
 * script. In mode 0 it shows a scrollable menu; in any other mode it acts on the first id at once.
 * executeCurrent sends an unbought item to the store prompt, and a bought one to the owned screen
 * or the equipment-set flow. advance moves to the sending state; the next update sends the
 * message, and on success applyCurrent grants the reward, records it in cooldowns and saves.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsShop {
    /**
     * Purchase record indexed by item id, so ids must stay below 10. applyCurrent writes -100 for
     * one-time items and 0 for repeatable ones. executeCurrent sends any id with a non-negative
     * entry back to the store prompt.
     */
    public static byte[] cooldowns= new byte[10];
	private static final int SHOP_MODE_INGAME = 0;
	private static final int STATE_MENU = 0;
	private static final int STATE_STORE = 1;
	private static final int STATE_OWNED = 2;
	private static final int STATE_BOUGHT = 3;
	private static final int STATE_SEND_FAILED = 4;
	private static final int STATE_SENDING = 5;
	private static final int STATE_BUYITEM = 7;
	private static final int STATE_MESSAGE = 8;

    public static final byte[] actionCodes = new byte[] {
    	2,6,7,1
    };
    public static final byte[] smsN = new byte[] {
    	(byte)2
    };
    public static final byte[] smsR = new byte[] {
    	(byte)6
    };
    public static final byte[] smsNoCD = new byte[] {
    	(byte)7
    };
    public static final byte[] smsThreadSaver = new byte[] {
    	(byte)3
    };
    public static final byte[] smsP = new byte[] {
    	(byte)1
    };
    /**
     * Raised when the store prompt is shown and around the blocking send in update; in this class
     * it is lowered only after a send attempt.
     */
    public static boolean sending = false;

    /**
     * Display names indexed by item id. itemDescriptions, levelRequirements and smsNumbers are
     * read with the same id, so an id must be valid in all of them; itemNames and itemDescriptions
     * hold 10 entries.
     */
    private static final String[] itemNames = new String[] {"Kích hoạt", "Kinh nghiệm gấp đôi", "Túi đựng kim tiền",
    													  "Tặng đan dược hồi sinh",  "Thăng liền mười cấp", "Bộ đồ thí hồn",
    													  "Cốt Linh Lãnh Hỏa",  "Phương thuốc Đế phẩm",
    													  "Vũ khí 3", "Vũ khí 4"

    };
    private static final String[] itemDescriptions = new String[] {
    	"Viêm Đế Tiêu Viêm cùng Vân Lam Tông sẽ có khúc mắc như thế nào? Chỉ cần nhắn 1 tin nhắn 15000đ, toàn bộ nội dung sẽ tiết lộ ghi chép về Thế giới Đấu khí kỳ lạ, thần thoại vô cùng sẽ được mở ra. Bạn có muốn nhắn tin không?",
    	"Kinh nghiệm tăng chậm, năng lực không đủ chống quái? Chỉ cần nhắn 1 tin nhắn 10000đ, bạn sẽ Kinh nghiệm chiến đấu tăng nhanh gấp đôi, cảm giác chém giết gấp đôi. Bạn có muốn nhắn tin không?",
    	"Kiếm tiền khó khăn? Chỉ cần nhắn 1 tin nhắn 10000đ, bạn sẽ có Đại lễ kim tiền mua 3 vạn tặng 2 vạn, đưa bạn đi về hướng con đường trở thành Cửu phẩm Luyện Dược Sư. Bạn có muốn nhắn tin không?",
    	"Nhiệm vụ chưa hoàn thành, sao có thể chết đi? Chỉ cần nhắn 1 tin nhắn 10000đ, bạn sẽ hồi sinh tại chỗ, được tặng 1 thêm viên Huyết Liên đan giúp hồi sinh miễn phí 1 lần. Bạn có muốn nhắn tin không?",
    	"Thăng cấp chậm chạm, không đủ để đánh quái. Chỉ cần 1 tin nhắn 5000đ, bạn sẽ được Thăng liền mười cấp, khỏi phải thăng cấp rườm rà. Bạn có muốn nhắn tin không?",
    	"Muốn Trang bị bộ đồ thí hồn, thử nghiệm khoái cảm đánh giết? Chỉ cần nhắn 1 tin nhắn 10000đ, bạn có muốn nhắn tin không?",
    	"Cốt Linh Lãnh Hỏa, một khi có được, luyện dược sản xuất đan dược số lượng gấp bội, sau khi kích hoạt dị hỏa, năng lực chiến đấu càng siêu cường, là vật tuyệt đối có giá trị! Chỉ cần nhắn 1 tin nhắn 15000đ, bạn có muốn nhắn tin không?",
    	"Đế phẩm Đan dược, năng lực khủng bố, chế luyện Đế phẩm Đan dược sẽ có được rất nhiều kinh nghiệm luyện dược, hơn nữa dù cho bạn chỉ là Luyện Dược Sư vài phẩm, chế luyện Đế phẩm Đan dược đều chắc chắn sẽ thành công! Chỉ cần 1 tin nhắn 10000đ, bạn có muốn nhắn tin không?",
    	"",""

    };

    /**
     * Lines drawn on the owned screen, one 25-pixel row apart.
     */
    private static final String[] menuOptions = new String[] {
    	"Bắt đầu phục vụ",
    	"Đã mua rồi, không cần mua nữa"
    };


    private static SmsShop instance;
    private static String smsNumber;
    private static String smsContent;
    /**
     * Current screen, one of the STATE_ constants. It is written only through setState, which runs
     * the entry side effects first.
     */
    private byte state;
    /**
     * Position in script of the item being browsed or bought. It is static, so currentOpcode and
     * peekOpcode read the same value.
     */
    private static byte currentScriptIndex;
    private byte currentScriptLen;
    /**
     * Item ids supplied by startScript. The array is stored as given, and every lookup indexes it
     * with currentScriptIndex.
     */
    private static byte[] script;
    /**
     * Lets paint draw the menu list once per update; update sets it again on every call.
     */
    private boolean needsRedraw = true;
    /**
     * SMS destination per item id, read by advance for sending and by setState for the prompt.
     */
    private static String[] smsNumbers = new String[] {
    	"000055835000","000055835001","000055835002","000055835005","08","09","000055835003","000055835004","","","12",""
    };

    public static SmsShop getInstance() {
        if (instance == null) {
            instance = new SmsShop();
        }
        return instance;
    }

    private SmsShop() {
    }

    private boolean sendSucceeded = false;

    /**
     * Returns false when the messaging API class cannot be loaded on this device.
     */
    public static boolean isSmsSupported() {
    	boolean ss= true;
    	try{
    		Class.forName("javax.wireless.messaging.MessageConnection");
    	}catch(Exception e){
    		ss= false;
    	}
    	return ss;
    }

    /**
     * Returns 1 once send completes, or 0 if opening, building or sending throws. sendSucceeded is
     * cleared first, so a failed attempt never leaves an earlier success visible. A failing close
     * is ignored and still yields 1.
     */
    private synchronized int sendSms(String number, String text) {
    	sendSucceeded = false;
    	String url = "sms://" + number;

    	try {
    		// Mở kết nối SMS
    		MessageConnection conn = (MessageConnection) Connector.open(url);
    		TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
    		msg.setAddress(url);
    		msg.setPayloadText(text);

    		conn.send(msg);
    		sendSucceeded = true;
    		try {
    			conn.close();
    		} catch (Exception e) {
    		}
    		return 1;

    	} catch (Exception e) {

    		return 0;
    	}
    }
    /**
     * Clears the static prompt texts and the stored SMS number and content, and switches Prompt to
     * mode 1.
     */
    public static void resetPrompts() {
    	SmsShop.promptTitle = "";
    	SmsShop.promptText = "";
    	Prompt.setMode(1);
    	SmsShop.smsNumber = "";
    	SmsShop.smsContent = "";
    }

    public boolean pendingExit = false; // thoát ở lần update kế tiếp


    /**
     * Routes the selected item by its cooldown entry. A non-negative value opens the store prompt
     * to buy it; otherwise ids 5, 8 and 9 go to the equipment-set flow and any other id to the
     * owned screen. For example, id 2 keeps entry 0 after a purchase and is offered again, while
     * id 1 then holds -100 and shows the owned screen.
     */
    private void executeCurrent() {
        switch (script[currentScriptIndex]) {
        	case 5:
        	case 8:
        	case 9:
            	if (cooldowns[script[currentScriptIndex]] >= 0) {
            		setState(STATE_STORE);
            		return;
            	}
            	// Set index is the id minus 5, so id 5 maps to set 0, 8 to set 3 and 9 to set 4.
            	// ItemData.esData must have at least five groups.
            	equipGroup(script[currentScriptIndex]-5);
            	return;
            default:
                if (cooldowns[script[currentScriptIndex]] >= 0) {
                    setState(STATE_STORE);
                    return;
                }
                setState(STATE_OWNED);
                return;
        }
    }

    /**
     * Resets the cursor to the first item and takes currentScriptLen from the list length. Mode 0
     * opens the menu; any other mode acts on the first id straight away. The length is cast to
     * byte, so a list must have fewer than 128 ids.
     */
    public final void startScript(byte[] itemIds, int mode) {
        this.appMode = (byte) mode;
        currentScriptIndex = 0;
        script = itemIds;
        this.currentScriptLen = (byte) script.length;
        needsRedraw = true;
        switch (mode) {
        case 0:
            setState(STATE_MENU);
            return;
        default:
            executeCurrent();
            return;
        }
    }

    /**
     * Called when the store prompt is confirmed: takes the chosen item's SMS number and goes to the
     * sending state. The payload text is not known, so it stays empty.
     */
    public final void advance() {
        smsNumber = smsNumbers[script[currentScriptIndex]];
        smsContent = "";
        setState(STATE_SENDING);
    }

    /**
     * Returns the id at the cursor; throws NullPointerException if no list has been loaded yet.
     */
    public static int currentOpcode() {
        return script[currentScriptIndex];
    }

    public byte appMode;


    /**
     * Advances the shop by one tick from the consumed key flags. Returns false when the shop
     * should close and true otherwise.
     */
    public final boolean update() {
    	needsRedraw = true;
    	// Checked before the state switch, so after applyCurrent asks to exit, the still-current
    	// sending state is not run again and no second message goes out.
    	if (pendingExit) {
            pendingExit = false;
            GameScreen.needRedraw = true;
            return false;
        }
        switch (state) {
            case STATE_MENU:
                // While AlchemyScene.awaitingInput is set, only the clearing key is handled and
                // menu movement is ignored.
                if (AlchemyScene.awaitingInput) {
                    if (GameView.consumeKeyFlag(12304)) {
                        AlchemyScene.awaitingInput = false;
                    }
                } else if (GameView.consumeKeyFlag(8)) {
                    // Moving up wraps from the first row to the last: with 3 items, index 0
                    // becomes -1 and is replaced by 2.
                    byte index = --currentScriptIndex;
                    byte wrappedIndex = index < 0 ? (byte) (currentScriptLen-1) : currentScriptIndex;
                    currentScriptIndex = wrappedIndex;
                } else if (GameView.consumeKeyFlag(4)) {
                    // Moving down wraps from the last row to the first: with 3 items, index 2
                    // becomes 3 and is replaced by 0.
                    byte index = ++currentScriptIndex;
                    byte wrappedIndex = index >= currentScriptLen ? (byte) 0 : currentScriptIndex;
                    currentScriptIndex = wrappedIndex;
                } else if (GameView.consumeKeyFlag(4112)) {
                    executeCurrent();
                } else if (GameView.consumeKeyFlag(8192)) {
                    return false;
                }
                break;
            case STATE_OWNED:
            case STATE_BOUGHT:
            	// In the in-game mode the key returns to the menu; in any other mode the shop
            	// closes.
            	if (GameView.consumeKeyFlag(12304)) {
            		if (appMode == SHOP_MODE_INGAME) setState(STATE_MENU); else return false;
            	}
            	break;
            case STATE_SEND_FAILED:
            	// Retrying re-enters the sending state with the same number and content, so the
            	// next update sends again.
            	if (GameView.consumeKeyFlag(4096)) {
            		setState(STATE_SENDING);
            	} else if (GameView.consumeKeyFlag(8192)) {
            		if (appMode == SHOP_MODE_INGAME) setState(STATE_MENU); else return false;
            	}
            	break;
            case STATE_SENDING:
                // gửi tin nhắn rồi áp dụng vật phẩm đã mua
                sending = true;
                // Success needs both the return value and the flag. applyCurrent then sets the
                // next state or pendingExit, while a failure shows the retry screen.
                int res =sendSms(smsNumber, smsContent);
        	      if (res == 1 && sendSucceeded) {
        	    	  applyCurrent();
        	      } else {
        	    	  setState(STATE_SEND_FAILED);
        	      }
                sending = false;
                // back to the canvas, unless the prompt has already given it back: setting the shown
                // screen again hides it on MicroEmulator, and a hidden canvas pauses the game
                if (!GameView.getInstance().isShown()) {
                    Display.getDisplay(Midlet.instance).setCurrent(GameView.getInstance());
                }
                break;
            case STATE_BUYITEM:
            	if (GameView.consumeKeyFlag(4112)) {
            		// Confirming equips every piece of the group at id minus 5. esData is already
            		// loaded here, because equipGroup loads it before entering this state.
            		byte grId = (byte) (script[currentScriptIndex]-5);
            		for (byte i=0;i<ItemData.esData[grId].length;i++) {
            			Game.getInstance().equipItem(ItemData.createItem(ItemData.esData[grId][i][0], ItemData.esData[grId][i][1], 1));
                	}
            		TextDialog.getInstance().startWithSubtitle("Trang bị thành công".toCharArray(), "Hãy kịp thời lưu trữ".toCharArray());
            		setState(STATE_MESSAGE);
            	} else if (GameView.consumeKeyFlag(8192)) {
            		// The other key puts every piece in the bag instead, then shows a notice.
            		int grId = script[currentScriptIndex]-5;
            		if (ItemData.esData == null) {
            			ItemData.loadEsData();
            		}
            		for (byte i=0;i<ItemData.esData[grId].length;i++) {
            			Game.getInstance().addItem(ItemData.createItem(ItemData.esData[grId][i][0], ItemData.esData[grId][i][1], 1));
            		}
            		setState(STATE_BUYITEM);
            		TextDialog.getInstance().startWithSubtitle("Vật phẩm bảo tồn đã đến tay".toCharArray(), "Hãy kịp thời lưu trữ".toCharArray());
            		setState(STATE_MESSAGE);
            	}
            	break;
            case STATE_MESSAGE:
            	if (GameView.consumeKeyFlag(12304)) {
            		// Dismissing the notice also clears AlchemyScene.awaitingInput, then returns
            		// to the menu or closes as in the other states.
            		AlchemyScene.awaitingInput = false;
            		if (appMode == SHOP_MODE_INGAME) setState(STATE_MENU); else return false;
            	}
            	break;
            default:
            	break;
        }
        return true;
    }

    /**
     * Gives the player equipment set "index". If any piece needs a higher level than Game.playerLevel,
     * nothing is equipped: every piece goes into the bag and a notice is shown. Otherwise the
     * player is asked whether to equip now.
     */
    private void equipGroup(int index) {
    	if (ItemData.esData == null) ItemData.loadEsData();
    	boolean equippable = true;
    	for(byte i=0;i<ItemData.esData[index].length;i++) {
    		System.out.println(" ------- "+ItemData.esData[index].length+"  "+ItemData.itemTable[(int) ItemData.esData[index][i][0]].length);
    		// Column 1 of the piece's itemTable row is compared with Game.playerLevel. For
    		// example, a piece with 30 there and a player at level 25 makes the whole set
    		// unequippable and ends the scan.
    		if (ItemData.itemTable[(int) ItemData.esData[index][i][0]][(int) ItemData.esData[index][i][1]][1]>Game.playerLevel) {
    			equippable = false; break;
    		}
    	}
    	if (equippable) {
    		// Equipping then waits for the player's answer in update's STATE_BUYITEM case.
    		setState(STATE_BUYITEM);
    	} else {
    		for(byte i=0;i<ItemData.esData[index].length;i++) {
    			Game.getInstance().addItem(ItemData.createItem(ItemData.esData[index][i][0], ItemData.esData[index][i][1], 1));
    		}
    		TextDialog.getInstance().startWithSubtitle("Cấp bậc chưa đủ, không thể trang bị".toCharArray(), "Vật phẩm bảo tồn đã đến tay".toCharArray());
    		setState(STATE_MESSAGE);
    	}
    }
    /**
     * Runs a state's side effects before recording it. The menu and message states only request an
     * AlchemyScene redraw. The store state, also reached with -1, fills the GameView prompt from
     * the current item's name, description, level value and SMS number. It then makes that prompt
     * the current display, which hides the canvas.
     */
    public final void setState(int state) {
        switch (state) {
            case STATE_MENU:
            	AlchemyScene.requestRedraw();
            	break;
            case STATE_MESSAGE:
            	AlchemyScene.requestRedraw();
            	break;
            case -1:
            case STATE_STORE:
            	byte itemId = script[currentScriptIndex];
            	String name = itemNames[script[currentScriptIndex]];
            	String description = itemDescriptions[script[currentScriptIndex]];
            	byte level = levelRequirements[script[currentScriptIndex]];
            	int textColor = 16439945;
            	int backColor = 5127726;
            	char separator = '\n';
            	String number = smsNumbers[script[currentScriptIndex]];
            	String extra = "";
                sending = true;
                GameView.getInstance().prompt.setup(itemId, name, description, level, textColor, backColor, separator, number, extra);
                Display.getDisplay(Midlet.instance).setCurrent(GameView.getInstance().prompt);
                break;
            default:
            	break;
        }
        this.state = (byte) state;
    }

    /**
     * Level value per item id passed to the store prompt; it has more entries than itemNames, so
     * itemNames bounds the usable ids.
     */
    private static byte[] levelRequirements = {4,2,2,2,2,2,2,2,2,2,2,2,2,2};
    /**
     * Draws the current state on a fixed 176 by 208 screen. STATE_BUYITEM falls into the default
     * return. Only STATE_MENU, and STATE_MESSAGE in the in-game mode, reach the list drawing
     * below, and only while needsRedraw is set.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
        case STATE_MENU:
            break;
        case STATE_OWNED:
            UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
            for (byte i = 0; i < menuOptions.length; i++) {
                UiDrawer.drawColoredText(g, menuOptions[i], 88, 104 - Fonts.baselineOffset + i * 25, Graphics.BASELINE | Graphics.HCENTER, 16439945);
            }
            UiDrawer.drawColoredText(g, "Quay lại", 2, 202 - Fonts.lineHeight, Graphics.TOP | Graphics.LEFT, 65280);
            return;
        case STATE_BOUGHT:
        	UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
            UiDrawer.drawColoredText(g, "Mua thành công!", 88, 96 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
            UiDrawer.drawColoredText(g, "Xin chú ý kiểm kê số còn lại", 88, 121 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
            UiDrawer.drawColoredText(g, "Quay lại", 2, 202 - Fonts.lineHeight, Graphics.TOP | Graphics.LEFT, 65280);
            return;
        case STATE_SEND_FAILED:
            UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
            UiDrawer.drawColoredText(g, "Gửi thất bại", 88, 96 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
            UiDrawer.drawColoredText(g, "Có gửi lại không?", 88, 121 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
            UiDrawer.drawSoftKeys(g);
            return;
        case STATE_SENDING:
            // render màn đen + dòng "Đang gửi..." trước khi gọi sendSms
            UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
            UiDrawer.drawColoredText(g, "Đang gửi", 88, 96 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
            return;
        case STATE_BUYITEM:
        	UiDrawer.fillColorRect(g, 0, 0, 0, 176, 208);
        	UiDrawer.drawColoredText(g, "Mua thành công"
                    , 88, 96 - Fonts.baselineOffset - Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, 16439945);
        	UiDrawer.drawColoredText(g, "Có trang bị ngay không?"
                    , 88, 96 - Fonts.baselineOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
        	UiDrawer.drawSoftKeys(g);
        default:
        	return;
        case STATE_MESSAGE:
        	// Outside the in-game mode nothing is drawn here for the message state.
        	if (appMode != SHOP_MODE_INGAME) return;
        	break;
    }
        if (!needsRedraw) return;
        needsRedraw = false;
        GameScreen.getInstance().drawBackground(g);
        // Rows share a 150-pixel band, each placed i*150/len down, so 3 items sit 0, 50 and 100
        // pixels down. The cursor uses the same spacing for currentScriptIndex, 3 pixels higher.
        GameScreen.getInstance().drawCursor(g, 0, Fonts.charWidth * 4 + (10), Fonts.lineHeight + 6, 88 - Fonts.charWidth * 2 - (5), 35 - Fonts.baselineOffset + 150 * currentScriptIndex / currentScriptLen);
        for (byte i = 0; i < currentScriptLen; i++) {
            UiDrawer.drawColoredText(g, itemNames[script[i]], 88, 38 - Fonts.baselineOffset + i * 150 / currentScriptLen, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    /**
     * True once item 0 has been bought: applyCurrent stores -100 for it, and no code in this class
     * raises that entry again.
     */
    public static boolean isFirstSlotLocked() {
        return cooldowns[0] < 0;
    }


    /**
     * Grants the reward for the current id after a successful send and records it in cooldowns.
     * Ids 0, 1, 5, 6, 7, 8 and 9 get -100 and stay owned, while ids 2, 3 and 4 get 0 and can be
     * bought again.
     */
    public final void applyCurrent() {
        switch (script[currentScriptIndex]) {
            case 0:
            case 1:
            	cooldowns[script[currentScriptIndex]] = -100;
                break;
            case 2: {
            	cooldowns[script[currentScriptIndex]] = 0;
            	Game.getInstance();
            	Game.addGold(50000);
                break;
            }
            case 3:
            	cooldowns[script[currentScriptIndex]] = 0;
            	Game.getInstance().addItem(ItemData.createItem(3,19,1));
            	// clearEffects runs before applyEffect, so the newly applied effect is not wiped
            	// by the clear.
            	Game.hero.clearEffects();
            	Game.addEnergy(Game.maxEnergy);
            	Game.hero.applyEffect(0, 0, 500);
            	Game.hero.changeHp(99999);
            	Game.getInstance().inputBlocked = false;
                break;
            case 4: {
            	cooldowns[script[currentScriptIndex]] = 0;
            	Game.addLevel(10);
            	// Each occupied slot, whose first field is not -1, also gets 10 added to its
            	// second field.
            	for (byte i=0;i<Game.slotIds.length;i++) {
            		if (Game.slotIds[i][0] != -1) Game.slotIds[i][1]+=10;
            	}
                break;
            }
            case 5:
            case 8:
            case 9:
            	cooldowns[script[currentScriptIndex]] = -100;
            	// Returns early because equipGroup has already chosen BUYITEM or MESSAGE; the
            	// shared menu-or-exit step below would override that choice. The save is repeated
            	// here for the same reason.
            	equipGroup(script[currentScriptIndex]-5);
            	GameLoader.getInstance();
            	GameLoader.saveGlobal();
            	return;
            case 6:
            case 7:
            	cooldowns[script[currentScriptIndex]] = -100;
                break;
            default:
                break;
        }

        // In the in-game mode the shop returns to the menu, except for id 0. Id 0, like any
        // purchase in another mode, closes the shop on the next update through pendingExit.
        if (appMode == SHOP_MODE_INGAME && script[currentScriptIndex] != 0) {
            setState(STATE_MENU);
        } else {
            pendingExit = true; // không thoát ngay
        }
        GameLoader.getInstance();
        GameLoader.saveGlobal();
    }

    /**
     * Returns the same value as currentOpcode.
     */
    public static int peekOpcode() {
        return script[currentScriptIndex];
    }

    public static String promptTitle;
    public static String promptText;
    public static int whiteColor = 0xFFFFFF;
}
