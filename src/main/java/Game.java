/*
 * Keeps the game's shared state as statics: level, experience, gold, energy, inventory, equipped
 * items, skill slots and the hero, with one Game instance that owns three Task slots and the
 * per-frame logic. The constructor loads item tables and then the starting values from the
 * "/d/init.hy" resource. Each frame updateTick calls pollInput, which reads keys according to
 * Game.state (0 free control, 1 to 3 waiting on slotA, slotB or slotC), and then runs auto-heal,
 * skill cooldowns and the contact checks against visible actors. Inventory rows are kept sorted so
 * that empty rows sit at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Game {
	/**
	 * slotA is restarted by startSlotA, slotB by startSlotB, and slotC is created once by
	 * setState(3); pollInput watches each one while Game.state is 1, 2 or 3.
	 */
	private Task slotA;
	private Task slotB;
	private Task slotC;
	public static boolean paused;
	public static byte state;
	/**
	 * Key masks for the five skill slots; index b in this array selects skillSlots[b].
	 */
	private static final short[] keyMasks;
	public static byte[] skillLevels;

	public static int[][] slotIds;
	public static int fireFormCount;
	public static int playerLevel;
	/**
	 * Each row is {type, id, cooldown}. Cooldowns count down once per updateTick, and a slot only
	 * fires at 0. loadData replaces this array with 5 rows and fixes row 4 as type 8, id 4.
	 */
	public static short[][] skillSlots = new short[4][3];
	private static Game instance;
	public static Hero hero;
	/**
	 * Indexed by item type: itemSlots[t - 1] holds the equipped record for type t, and a row whose
	 * type is 0 counts as empty.
	 */
	public static short[][] itemSlots;
	/**
	 * Only inventory[1] is read or written here. Its rows are {type, id, count}, and a row with
	 * type 0 is empty.
	 */
	public static short[][][] inventory = new short[8][1][];
	public static int gold;
	/**
	 * modeData[0] selects the hero or mode. modeData[1] == -1 disables skill slot 4 and makes
	 * loadHero skip the change animation.
	 */
	public static int[] modeData;
	public static boolean awaitingConfirm;
	public static int energy;
	public static int maxEnergy;
	public static int progress;
	public static short[][] difFireData;
	public static short[][] recipeTable;
	public static byte[] tierCounts;
	public static boolean transformed;
	public static int alchemyExp;
	public static boolean transformLocked;
	public static boolean unlimitedEnergy;
	public static boolean flyLocked;
	/**
	 * Counts down from 50, so the low-HP check in updateTick runs once every 51 ticks.
	 */
	private int healCheckTimer;
	/**
	 * Set after an auto-heal so that a later failed heal queues message 6 once.
	 */
	private boolean alarmed;
	/**
	 * Set by enterMode so that the next resumeAfterPause call returns at once.
	 */
	private boolean skipNext;
	public boolean inputBlocked;
	public long lastEventTime;
	private int randomRoll;

	private Game() {
		healCheckTimer = 0;
		inputBlocked = false;
		lastEventTime = 0;
		ItemData.loadItemTables();
		loadData();
	}

	/**
	 * Always builds a new instance and replaces any earlier one, which reruns loadData and resets
	 * inventory, gold and level.
	 */
	public static Game create() {
		instance = new Game();
		return instance;
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	/**
	 * Requires hero to exist, so loadData must have run. Sprites 1 to 3 are fixed assets and only
	 * sprite 0 depends on heroId. Sprite 3 is the same object as hero.sprite.
	 */
	public static Hero loadHero(final int heroId) {
		hero.load("hero" + heroId);
		hero.sprites = new Sprite[4];
		Game.transformed = false;
		if (Game.modeData[1] != -1) {
			hero.animation = ShortAnimation.load("/c/change");
		}
		hero.sprites[0] = Sprite.load("h" + heroId);
		hero.sprites[1] = Sprite.load("s0");
		hero.sprites[2] = Sprite.load("w0");
		hero.sprite = Sprite.load("e0");
		hero.sprites[3] = hero.sprite;
		return Game.hero;
	}

	/**
	 * Zeroes every modeData entry except index 1, which is set to -1. That disables skill slot 4
	 * again until mode data is set.
	 */
	public final void resetState() {
		for (int i = 0; i < Game.modeData.length; ++i) {
			Game.modeData[i] = 0;
			if (i == 1) {
				Game.modeData[i] = -1;
			}
			Game.awaitingConfirm = false;
		}
		final PlayerState playerState = PlayerState.getInstance();
		playerState.animating = false;
		playerState.wrapped = false;
		// Wave offsets are placed 320 apart, starting at -320, 0 and 320.
		playerState.waveOffset = -320;
		playerState.waveOffsetA = 0;
		playerState.waveOffsetB = 320;
		AlchemyScene.dragCentered = false;
		Game.transformed = false;
		AlchemyScene.timers[0] = 0;
		AlchemyScene.timers[1] = 0;
		AlchemyScene.showingMenu = false;
		AlchemyScene.menuChoice = 0;
		Game.transformLocked = false;
		this.inputBlocked = false;
	}

	/**
	 * Reads "/d/init.hy" in this fixed order: short level, int gold, a byte count of (type, id)
	 * equip pairs, a byte count of (type, id, amount) inventory items, and a byte count of (type,
	 * id) skill pairs. An IOException stops reading and keeps whatever was already set, and the
	 * GameLoader tables below load either way.
	 */
	private void loadData() {
		if (Game.hero == null) {
			Game.hero = new Hero();
		}
		// Each of the 8 categories starts with a single empty 3-element row. addItem grows
		// inventory[1] when that row is full.
		inventory = new short[8][1][3];
		slotIds = new int[4][3];
		progress = 0;
		alchemyExp = 0;
		hero.hp = 30000;
		energy = 30000;
		for (byte b = 0; b < slotIds.length; ++b) {
			slotIds[b][0] = -1;
		}
		fireFormCount = -1;
		GameLoader.mapUnlocked = new boolean[10];
		AlchemyScene.grid = new short[5][4];
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));
		try {
			Game.playerLevel = dataInputStream.readShort();
			gold = dataInputStream.readInt();
			for (byte count = dataInputStream.readByte(), b = 0; b < count; ++b) {
				final short type = dataInputStream.readShort();
				final short id = dataInputStream.readShort();
				Game.itemSlots[type - 1] = ItemData.createItem(type, id, 1);
			}
			// Any slot not filled from the file gets an empty 4-element record, so later reads of
			// itemSlots[t][0] see 0 rather than null.
			for (byte b = 0; b < Game.itemSlots.length; ++b) {
				if (Game.itemSlots[b] == null) {
					Game.itemSlots[b] = new short[4];
				}
			}
			for (byte count = dataInputStream.readByte(), b = 0; b < count; ++b) {
				addItem(
						ItemData.createItem(dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort()));
			}
			// The file may fill at most 5 skill rows, and row 4 is then forced to type 8, id 4.
			skillSlots = new short[5][3];
			for (byte count = dataInputStream.readByte(), i = 0; i < count; ++i) {
				Game.skillSlots[i][0] = dataInputStream.readShort();
				Game.skillSlots[i][1] = dataInputStream.readShort();
			}
			Game.skillSlots[4][0] = 8;
			Game.skillSlots[4][1] = 4;
			dataInputStream.close();
		} catch (IOException ex) {
		}
		GameLoader.getInstance().loadHsTables();
		GameLoader.getInstance().loadDifFireInfo();
		GameLoader.getInstance().loadBfont();
		GameLoader.getInstance().loadMedicineInfo();
	}

	/**
	 * Positive changes are ignored once the level is 63 or higher. Any change recomputes stage
	 * stats, refills hp to stat 7, and adds maxEnergy, which addEnergy clamps, so energy ends
	 * full. A level-up also spawns effect 3 and queues message 3. A level-down clears progress.
	 */
	public static void addLevel(final int n) {
		if (Game.playerLevel >= 63 && n > 0) {
			return;
		}
		Game.playerLevel += n;
		Game.hero.loadStageStats();
		Game.hero.hp = Game.hero.getStat((byte) 7);
		addEnergy(Game.maxEnergy);
		if (n > 0) {
			EventManager.getInstance().spawn(Game.hero, 3);
			AlchemyScene.getInstance().enqueueNotice(new short[] { 3 });
		} else if (n < 0) {
			Game.progress = 0;
		}
	}

	/**
	 * Maps alchemyExp onto tiers 1 to 9 by fixed thresholds. For example, 1000 is at least 960 but
	 * below 2040, so it gives tier 3. addAlchemyExp caps alchemyExp at 24440, the tier 9 threshold.
	 */
	public static int getTier() {
		if (Game.alchemyExp < 280) {
			return 1;
		}
		if (Game.alchemyExp < 960) {
			return 2;
		}
		if (Game.alchemyExp < 2040) {
			return 3;
		}
		if (Game.alchemyExp < 4120) {
			return 4;
		}
		if (Game.alchemyExp < 7200) {
			return 5;
		}
		if (Game.alchemyExp < 11480) {
			return 6;
		}
		if (Game.alchemyExp < 17160) {
			return 7;
		}
		if (Game.alchemyExp < 24440) {
			return 8;
		}
		return 9;
	}

	/**
	 * Computes t*t*100 + 100*t + 80 for tier t below 9. For example, t=1 gives 280 and t=2 gives
	 * 680, which is 960 - 280. Tier 9 returns a fixed 7280.
	 */
	public static int getNextLevelExp() {
		if (getTier() >= 9) {
			return 7280;
		}
		return getTier() * getTier() * 100 + 100 * getTier() + 80;
	}

	/**
	 * Returns the lower threshold used by getTier for the current tier, and 0 for tier 1.
	 */
	public static int getTierBaseExp() {
		switch (getTier()) {
		case 2: {
			return 280;
		}
		case 3: {
			return 960;
		}
		case 4: {
			return 2040;
		}
		case 5: {
			return 4120;
		}
		case 6: {
			return 7200;
		}
		case 7: {
			return 11480;
		}
		case 8: {
			return 17160;
		}
		case 9: {
			return 24440;
		}
		default: {
			return 0;
		}
		}
	}

	public static void addAlchemyExp(final int n) {
		Game.alchemyExp += n;
		if (Game.alchemyExp > 24440) {
			Game.alchemyExp = 24440;
		}
	}

	/**
	 * Adds n, clamps the total at 0, then converts progress into levels for as long as it covers
	 * the cost at the current level. Each addLevel raises the cost used on the next pass.
	 */
	public static void addProgress(int n) {
		if (Game.playerLevel >= 63) {
			return;
		}
		Game.progress += n;
		if (Game.progress < 0) {
			Game.progress = 0;
		}
		while (true) {
			n = getProgressCost();
			if (Game.progress < n) {
				break;
			}
			Game.progress -= n;
			addLevel(1);
		}
	}

	/**
	 * Computes 2*(L/9)^2*L*L + 100*L with integer division. For example, L=5 gives 500, because
	 * 5/9 is 0. L=10 gives 2*1*100 + 1000 = 1200.
	 */
	public static int getProgressCost() {
		return (Game.playerLevel / 9 * (Game.playerLevel / 9) << 1) * Game.playerLevel
				* Game.playerLevel + 100 * Game.playerLevel;
	}

	/**
	 * Clamps energy into the range 0 to maxEnergy.
	 */
	public static void addEnergy(final int n) {
		if ((Game.energy += n) > Game.maxEnergy) {
			Game.energy = Game.maxEnergy;
		} else if (Game.energy < 0) {
			Game.energy = 0;
		}
	}

	/**
	 * Rejects any change that would make gold negative. For example, with gold 50 and n=-80 the
	 * result would be -30, so gold stays 50.
	 */
	public static void addGold(final int n) {
		final int previous = Game.gold;
		final int updated = Game.gold = previous + n;
		if (updated < 0) {
			Game.gold = previous;
		}
	}

	/**
	 * Also clears the slot's cooldown, so the new skill can fire on the next key press.
	 */
	public static void setSkillSlot(final int slot, final int type, final int id) {
		Game.skillSlots[slot][0] = (short) type;
		Game.skillSlots[slot][1] = (short) id;
		Game.skillSlots[slot][2] = 0;
	}

	/**
	 * itemTable[type][id][5] gives the number of effect pairs, and pair i sits at [6+2i] (kind) and
	 * [7+2i] (amount). If the first kind is below 20, every pair applies: kind 16 changes hp, and
	 * any other kind adds the amount to hero.stats[1][kind]. Otherwise only the first kind picks
	 * one special action. One unit is consumed afterwards, and the method returns true whatever
	 * consume reports.
	 */
	public final boolean useItem(final int type, final int id) {
		if (ItemData.itemTable[type][id][6] < 20) {
			for (int i = 0; i < ItemData.itemTable[type][id][5]; ++i) {
				switch (ItemData.itemTable[type][id][6 + (i << 1)]) {
				case 16: {
					Game.hero.changeHp(ItemData.itemTable[type][id][7 + (i << 1)]);
					break;
				}
				default: {
					final short stat = ItemData.itemTable[type][id][6 + (i << 1)];
					final short amount = ItemData.itemTable[type][id][7 + (i << 1)];
					Game.hero.stats[1][stat] += amount;
					break;
				}
				}
			}
		} else {
			switch (ItemData.itemTable[type][id][6]) {
			case 20: {
				Game.hero.applySkill(63);
				break;
			}
			case 21: {
				for (int i = 0; i < AlchemyScene.actors.length; ++i) {
					if (AlchemyScene.actors[i] != null && AlchemyScene.actors[i].disabled) {
						AlchemyScene.actors[i].disabled = false;
					}
				}
				break;
			}
			case 22: {
				addLevel(1);
				break;
			}
			case 23: {
				++Game.skillLevels[4];
				break;
			}
			case 24: {
				addLevel(1);
				break;
			}
			}
		}
		this.consume(type, id, 1);
		return true;
	}

	/**
	 * Selection sort of inventory[1]: rows go by type from high to low, then by id from low to
	 * high within a type. Rows with type 0 end up after rows with larger types, which is why
	 * addItem and updateTick treat the last row or the first type-0 row as the end.
	 */
	private static void sortInventory() {
		for (int i = 0; i < Game.inventory[1].length - 1; ++i) {
			int best = i;
			for (int j = i + 1; j < Game.inventory[1].length; ++j) {
				if (Game.inventory[1][j][0] > Game.inventory[1][best][0]
						|| Game.inventory[1][j][0] == Game.inventory[1][best][0]
								&& Game.inventory[1][j][1] < Game.inventory[1][best][1]) {
					best = j;
				}
			}
			if (best != i) {
				final short[] swap = Game.inventory[1][i];
				Game.inventory[1][i] = Game.inventory[1][best];
				Game.inventory[1][best] = swap;
			}
		}
	}

	/**
	 * Type 7 adds item[2] to gold. Any other type stacks onto a row with the same type and id. If
	 * there is none, the item goes into the last row when that row is empty; otherwise the array
	 * grows by 5 empty rows. The item array itself becomes the row, so it is not copied.
	 */
	public final void addItem(final short[] item) {
		short n;
		if (7 == item[0]) {
			n = 7;
		} else {
			n = 1;
		}
		switch (n) {
		case 7: {
			addGold(item[2]);
			break;
		}
		default: {
			for (int i = 0; i < Game.inventory[1].length; ++i) {
				if (item[0] == Game.inventory[1][i][0] && item[1] == Game.inventory[1][i][1]) {
					Game.inventory[1][i][2] += item[2];
					return;
				}
			}
			if (Game.inventory[1][Game.inventory[1].length - 1][0] == 0) {
				Game.inventory[1][Game.inventory[1].length - 1] = item;
				sortInventory();
				break;
			}
			// The 4 extra rows left empty after the appended item give room for the next additions
			// without growing again.
			final short[][] inventory = new short[Game.inventory[1].length + 5][3];
			System.arraycopy(Game.inventory[1], 0, inventory, 0, Game.inventory[1].length);
			inventory[Game.inventory[1].length] = item;
			Game.inventory[1] = inventory;
			sortInventory();
			break;
		}
		}
	}

	public final boolean hasEnough(final int type, final int id, final int amount) {
		return amount <= getCount(type, id);
	}

	/**
	 * Returns the count from the first row with a matching type and id, or 0. Type 7 returns gold.
	 */
	public static int getCount(final int type, final int id) {
		switch (type) {
		case 7: {
			return Game.gold;
		}
		default: {
			for (int i = 0; i < Game.inventory[1].length; ++i) {
				if (type == Game.inventory[1][i][0] && id == Game.inventory[1][i][1]) {
					return Game.inventory[1][i][2];
				}
			}
			return 0;
		}
		}
	}

	/**
	 * Fails, leaving everything unchanged, when no single row holds at least amount. A row emptied
	 * to 0 is replaced by an empty record and re-sorted toward the end.
	 */
	public final boolean consume(final int type, final int id, final int amount) {
		switch (type) {
		case 7: {
			if (Game.gold >= amount) {
				addGold(-amount);
				return true;
			}
			return false;
		}
		default: {
			for (int i = 0; i < Game.inventory[1].length; ++i) {
				if (type == Game.inventory[1][i][0] && id == Game.inventory[1][i][1]
						&& amount <= Game.inventory[1][i][2]) {
					Game.inventory[1][i][2] -= amount;
					if (Game.inventory[1][i][2] == 0) {
						Game.inventory[1][i] = new short[4];
						sortInventory();
					}
					return true;
				}
			}
			return false;
		}
		}
	}

	/**
	 * Any record already in the slot for item[0] goes back to the inventory first. The equipped
	 * copy always has a count of 1. equals on arrays compares identity, so the inventory row is
	 * only reduced when item is that exact row array.
	 */
	public final void equipItem(final short[] item) {
		if (Game.itemSlots[item[0] - 1][0] != 0) {
			addItem(Game.itemSlots[item[0] - 1]);
		}
		final short[] equipped = new short[item.length];
		for (int i = 0; i < item.length; ++i) {
			if (i != 2) {
				equipped[i] = item[i];
			} else {
				equipped[i] = 1;
			}
		}
		Game.itemSlots[item[0] - 1] = equipped;
		// Equipping type 1 rebuilds slotA for the current modeData[0].
		switch (Game.itemSlots[item[0] - 1][0]) {
		case 1: {
			this.startSlotA(Game.modeData[0]);
			break;
		}
		}
		int j = 0;
		while (j < Game.inventory[1].length) {
			if (Game.inventory[1][j].equals(item)) {
				if (Game.inventory[1][j][2] > 1) {
					--Game.inventory[1][j][2];
					break;
				}
				Game.inventory[1][j] = new short[4];
				sortInventory();
				break;
			} else {
				++j;
			}
		}
		Game.hero.loadStageStats();
	}

	/**
	 * Input is handled before the periodic checks.
	 */
	public final void updateTick() {
		this.pollInput();
		if (this.healCheckTimer <= 0) {
			// Auto-heal when hp drops below 30% of stat 7. For example, stat 1000 gives a
			// threshold of 300. It picks the type-3 item with itemTable [4]==0 and the smallest
			// heal value [7]. The scan stops at the first type-0 row, which relies on
			// sortInventory.
			if (Game.hero.hp < Game.hero.getStat((byte) 7) * 3 / 10) {
				short potionId = -1;
				int minHeal = 300000;
				for (int i = 0; i < Game.inventory[1].length && Game.inventory[1][i][0] != 0; ++i) {
					if (Game.inventory[1][i][0] == 3 && ItemData.itemTable[Game.inventory[1][i][0]][Game.inventory[1][i][1]][4] == 0
							&& ItemData.itemTable[Game.inventory[1][i][0]][Game.inventory[1][i][1]][7] < minHeal) {
						minHeal = ItemData.itemTable[Game.inventory[1][i][0]][Game.inventory[1][i][1]][7];
						potionId = Game.inventory[1][i][1];
					}
				}
				if (potionId != -1) {
					Game.hero.changeHp(minHeal);
					this.consume(3, potionId, 1);
					EventManager.getInstance().spawn(Game.hero, 4);
					AlchemyScene.getInstance().enqueueNotice(new short[] { 2 });
					this.alarmed = true;
				} else if (this.alarmed) {
					AlchemyScene.getInstance().enqueueNotice(new short[] { 6 });
					this.alarmed = false;
				}
			}
			this.healCheckTimer = 50;
		} else {
			--this.healCheckTimer;
		}
		for (int i = 0; i < Game.skillSlots.length; ++i) {
			if (Game.skillSlots[i][2] > 0) {
				--Game.skillSlots[i][2];
			}
		}
		final int x = Game.hero.x;
		final int y = Game.hero.y;
		final AlchemyScene scene = AlchemyScene.getInstance();
		hero.target = null;
		hero.partner = null;
		int found = 0;

		// Scans visible actors in visibleOrder and stops at the first touching one. Kind 2 becomes
		// partner, and kinds 4 and 5 become target. The break after the switch only runs when a
		// case broke out because it found a hit.
		for (int index = 0;; ++index) {
			if (index >= AlchemyScene.visibleCount) {
				found = 0;
				break;
			}
			switch (AlchemyScene.actors[scene.visibleOrder[index]].kind) {
			case 2: {
				if (hero.overlaps(x, y, AlchemyScene.actors[scene.visibleOrder[index]])) {
					hero.partner = AlchemyScene.actors[scene.visibleOrder[index]];
					found = 1;
					break;
				}
				continue;
			}
			case 4:
			case 5: {
				if (hero.overlaps(x, y, AlchemyScene.actors[scene.visibleOrder[index]])) {
					hero.target = AlchemyScene.actors[scene.visibleOrder[index]];
					found = 1;
					break;
				}
				continue;
			}
			default: {
				continue;
			}
			}
			break;
		}
		if (found != 0) {
			if (Game.hero.partner != null) {
				ScriptRunner.getInstance().triggerFlagEvent(Game.hero.partner.dataId);
			}
			if (Game.hero.target != null) {
				if (Game.hero.target.kind == 4) {
					final Walker walker;
					// An alternate, non-special kind-4 walker fires its spawn once by contact
					// alone, and its flag in flagSwitches stops it from firing again.
					// Non-alternate walkers wait for key 16 in pollInput.
					if (!AlchemyScene.showingHud && !(walker = (Walker) Game.hero.target).special && walker.alternate
							&& !GameLoader.flagSwitches[walker.dataId]) {
						ItemData.dropLoot(walker.lootId, walker);
						EventManager.getInstance().spawn(walker, 6);
						GameLoader.flagSwitches[walker.dataId] = true;
						return;
					}
				} else if (Game.hero.target.kind == 5 && !AlchemyScene.showingHud) {
					TextDialog.getInstance().startSlide(GameLoader.textTable[Game.hero.target.dataId], "", 10, 0);
				}
			}
		}
	}

	/**
	 * Completes a mode switch started by enterMode. The first call after enterMode is swallowed by
	 * skipNext, and a later call with awaitingConfirm set reloads the hero and slotA for
	 * modeData[0], then advances the script.
	 */
	public final void resumeAfterPause() {
		if (this.skipNext) {
			this.skipNext = false;
			return;
		}
		if (Game.awaitingConfirm) {
			loadHero(Game.modeData[0]);
			this.startSlotA(Game.modeData[0]);
			Game.hero.stage = Game.modeData[0];
			Game.hero.loadStageStats();
			this.slotA.step((byte) 0);
			hero.animIndex = Game.hero.mapDirection(3);
			Game.awaitingConfirm = false;
			AlchemyScene.awaitingInput = false;
			this.skipNext = false;
			ScriptRunner.getInstance().nextInstruction();
		}
	}

	private static void enterScene(final int n) {
		AlchemyScene.getInstance().setState(6);
		ScriptRunner.getInstance().jumpToLabel(n);
	}

	/**
	 * Loops only when state 3 ends through continue. Every other path returns after a single pass.
	 */
	private void pollInput() {
		while (true) {
			// Only when stageId is 62, and only after 5000 ms, does a roll pick a script label
			// range: rolls up to 1, up to 11 and up to 29 each use their own range. A higher roll
			// just restarts the timer.
			if (GameLoader.stageId == 62 && System.currentTimeMillis() - this.lastEventTime >= 5000L) {
				this.randomRoll = Utils.random(0, 99);
				if (this.randomRoll <= 1) {
					enterScene(Utils.random(0, 2));
				} else if (this.randomRoll <= 11) {
					enterScene(Utils.random(3, 9));
				} else if (this.randomRoll <= 29) {
					enterScene(Utils.random(10, 12));
				} else {
					this.lastEventTime = System.currentTimeMillis();
				}
			}
			if (this.inputBlocked) {
				return;
			}
			if (GameView.consumeKeyFlag(4096) && !GameView.getInstance().transitionActive) {
				AlchemyScene.getInstance().setState(2);
				return;
			}
			if (GameView.consumeKeyFlag(8192)) {
				GameScreen.getInstance().reset();
				SmsShop.getInstance().startScript(SmsShop.actionCodes, 0);
				AlchemyScene.getInstance().setState(7);
				return;
			}
			// A positive statusEffects[1][0] blocks all movement and skill input.
			if (Game.hero.statusEffects[1][0] > 0) {
				return;
			}
			switch (Game.state) {
			case 0: {
				// Only the first held direction key, checked in the order 8, 4, 2, 1, sets facing
				// 0 to 3 and the moving animation. With none held, the idle animation is used.
				if (GameView.hasKeyFlag(8)) {
					Game.hero.setFacing((byte) 0);
					Game.hero.setAnimationIfChanged(Game.hero.mapDirection(1));
					Game.hero.moveForward();
				} else if (GameView.hasKeyFlag(4)) {
					Game.hero.setFacing((byte) 1);
					Game.hero.setAnimationIfChanged(Game.hero.mapDirection(1));
					Game.hero.moveForward();
				} else if (GameView.hasKeyFlag(2)) {
					Game.hero.setFacing((byte) 2);
					Game.hero.setAnimationIfChanged(Game.hero.mapDirection(1));
					Game.hero.moveForward();
				} else if (GameView.hasKeyFlag(1)) {
					Game.hero.setFacing((byte) 3);
					Game.hero.setAnimationIfChanged(Game.hero.mapDirection(1));
					Game.hero.moveForward();
				} else {
					Game.hero.setAnimationIfChanged(Game.hero.mapDirection(0));
				}
				// Key 16 with an unflagged kind-4 walker opens the purchase dialog if the walker
				// is special, or spawns and flags it if it is not alternate. A kind-5 target runs
				// its tagged event. In every other case, including no target or an already flagged
				// walker, it enters state 1.
				if (GameView.hasKeyFlag(16)) {
					int useSlotA = 1;
					if (Game.hero.target != null) {
						switch (Game.hero.target.kind) {
						case 4: {
							useSlotA = 0;
							if (!GameLoader.flagSwitches[Game.hero.target.dataId]) {
								final Walker walker = (Walker) Game.hero.target;
								if (walker.special) {
									AlchemyScene.getInstance().openPurchaseDialog(walker);
									return;
								}
								if (!walker.alternate) {
									ItemData.dropLoot(walker.lootId, walker);
									EventManager.getInstance().spawn(walker, 6);
									GameLoader.flagSwitches[walker.dataId] = true;
								}
								break;
							}
							useSlotA = 1;
							break;
						}
						case 5: {
							useSlotA = 0;
							ScriptRunner.getInstance().triggerTaggedEvent(Game.hero.target.kind,
									Game.hero.target.dataId);
							break;
						}
						}
					}
					if (useSlotA != 0) {
						this.setState((byte) 1);
						return;
					}
					GameView.consumeKeyFlag(16);
					return;
				}
				// slot defaults to 0 when no skill key was consumed, so pressed guards every use
				// below.
				if (Game.modeData[0] < 5) {
					short slot = 0;
					int pressed = 0;
					for (byte b = 0; b < Game.keyMasks.length; ++b) {
						if (GameView.consumeKeyFlag(Game.keyMasks[b])) {
							slot = b;
							pressed = 1;
							break;
						}
					}
					if (slot == 4 && (Game.modeData[1] == -1 || Game.transformed)) {
						return;
					}
					if (slot == 4 && Game.transformLocked) {
						return;
					}
					if (pressed != 0) {
						// Type 3 heals by itemTable[3][id][7] and puts every type-3 slot on a
						// 50-tick cooldown, unless that was the last unit.
						if (Game.skillSlots[slot][2] == 0) {
							switch (Game.skillSlots[slot][0]) {
							case 3: {
								if (getInstance().hasEnough(3, Game.skillSlots[slot][1], 1)) {
									Game.hero.changeHp(ItemData.itemTable[3][Game.skillSlots[slot][1]][7]);
									getInstance().consume(3, Game.skillSlots[slot][1], 1);
									EventManager.getInstance().spawn(Game.hero, 4);
									getInstance();
									if (getCount(3, Game.skillSlots[slot][1]) == 0) {
										Game.skillSlots[slot][2] = 0;
										break;
									}
									for (byte b = 0; b < Game.skillSlots.length; ++b) {
										if (Game.skillSlots[b][0] == 3) {
											Game.skillSlots[b][2] = 50;
										}
									}
									break;
								}
								return;
							}
							// Type 8 needs energy of at least skillTable[id][4], and its cooldown
							// [6] applies to every slot holding the same id. Slot 4 advances the
							// stage instead of spending energy. skillLevels starts null, so it
							// must hold an array before this runs.
							case 8: {
								if (Game.energy >= GameLoader.skillTable[Game.skillSlots[slot][1]][4]) {
									for (byte b = 0; b < Game.skillSlots.length; ++b) {
										if (Game.skillSlots[b][0] == 8
												&& Game.skillSlots[b][1] == Game.skillSlots[slot][1]) {
											Game.skillSlots[b][2] = GameLoader.skillTable[Game.skillSlots[slot][1]][6];
										}
									}
									if (slot != 4) {
										if (!Game.unlimitedEnergy) {
											Game.energy -= GameLoader.skillTable[Game.skillSlots[slot][1]][4];
										}
									} else {
										Game.hero.advanceStage();
									}
									// Adds base plus per-level bonus to stats[0][9]. For example,
									// with [2]=10, [3]=5 and skillLevels[id]=3 it adds 10 + 2*5 =
									// 20.
									Game.hero.stats[0][9] += GameLoader.skillTable[Game.skillSlots[slot][1]][2]
											+ (Game.skillLevels[Game.skillSlots[slot][1]] - 1)
													* GameLoader.skillTable[Game.skillSlots[slot][1]][3];
									Game.skillSlots[slot][2] = GameLoader.skillTable[Game.skillSlots[slot][1]][6];
									this.setState((byte) 3);
									this.slotC.step((byte) GameLoader.skillTable[Game.skillSlots[slot][1]][0]);
									break;
								}
								AlchemyScene.getInstance().enqueueNotice(new short[] { 0 });
								break;
							}
							default: {
								return;
							}
							}
						} else {
							switch (Game.skillSlots[slot][0]) {
							case 8: {
								AlchemyScene.getInstance().enqueueNotice(new short[] { 1 });
								break;
							}
							}
						}
					}
					return;
				}
				break;
			}
			// When slotA.tick() is false, control returns to state 0 and input is polled again
			// in the same tick.
			case 1: {
				GameView.getInstance().updateBlink();
				if (!this.slotA.tick()) {
					this.setState((byte) 0);
					this.pollInput();
					return;
				}
				break;
			}
			case 2: {
				if (!this.slotB.tick()) {
					this.setState((byte) 0);
					this.slotB.release();
					this.slotB = null;
					this.pollInput();
					return;
				}
				break;
			}
			case 3: {
				if (!this.slotC.tick()) {
					this.setState((byte) 0);
					Game.hero.loadStageStats();
					continue;
				}
				break;
			}
			default: {
				break;
			}
			}
			return;
		}
	}

	/**
	 * Type 7 queues {5, amount} and any other type queues {4, type, id, amount}, each value cast
	 * to short.
	 */
	public static void sendAction(final int type, final int id, final int amount) {
		switch (type) {
		case 7: {
			AlchemyScene.getInstance().enqueueNotice(new short[] { 5, (short) amount });
			break;
		}
		default: {
			AlchemyScene.getInstance().enqueueNotice(
					new short[] { 4, (short) type, (short) id, (short) amount });
			break;
		}
		}
	}

	/**
	 * State 1 resets slotA, so slotA must exist. State 3 creates slotC once and reuses it
	 * afterwards.
	 */
	public final void setState(final byte state) {
		Game.state = state;
		switch (state) {
		case 1: {
			this.restartSlotA();
			break;
		}
		case 3: {
			if (this.slotC == null) {
				this.slotC = new Task(Game.hero, 100);
				break;
			}
			break;
		}
		}
	}

	public final void restartSlotA() {
		this.slotA.step((byte) 0);
	}

	/**
	 * Task ids 101+n stay apart from slotC's id 100 for any n of 0 or more.
	 */
	public final void startSlotA(final int n) {
		if (this.slotA != null) {
			this.slotA.release();
			this.slotA = null;
		}
		this.slotA = new Task(Game.hero, n + 101);
	}

	/**
	 * Sets state 2 so that pollInput watches slotB and drops it when it ends.
	 */
	public final void startSlotB(final int n) {
		this.slotB = new Task(Game.hero, n);
		this.slotB.step((byte) 0);
		this.setState((byte) 2);
	}

	/**
	 * Sets both awaitingConfirm and skipNext, so the next resumeAfterPause is ignored and the one
	 * after it performs the switch.
	 */
	public final void enterMode(final int n) {
		Game.awaitingConfirm = true;
		this.skipNext = true;
		Game.modeData[0] = n;
		hero.animIndex = Game.hero.mapDirection(0);
		TextDialog.getInstance()
				.startText(12,
						"Tiến vào trạng thái phi hành, nhấn phím mũi tên để di chuyển, phím Xác nhận công kích"
								.toCharArray());
	}

	static {
		paused = false;
		state = 0;
		keyMasks = new short[] { 32, 64, 128, 256, 512 };
		skillLevels = null;
		itemSlots = new short[1][];
		gold = 1000;
		// modeData[1] starts at -1, which keeps skill slot 4 disabled until it is set.
		modeData = new int[] { 0, -1 };
		energy = 0;
		maxEnergy = 200;
		tierCounts = new byte[] { 0, 0, 0, 0, 0 };
	}
}
