/*
 * Tracks a combatant's HP, two stat rows and a table of timed status effects, and moves it across
 * a 16-pixel tile grid while resolving collisions with terrain and other actors. getStat adds the
 * two stat rows and passes the sum through applyModifiers, which folds in whichever effect slots
 * are running; changeHp uses stat 7 as the HP ceiling and, at zero HP, either opens a revive
 * prompt or clears effects and calls onDefeated. Effects arrive through applyEffect, directly or
 * from GameLoader.bfTable rows via applySkill, and updateEffects must run once per tick to count
 * them down and deal periodic damage. moveAlongDirection walks in chunks, snapping back out of
 * anything hitsTerrain or hitsUnit reports, and in direction mode 1 tries to slide sideways around
 * the obstacle.
 */
import javax.microedition.lcdui.Image;

public abstract class Fighter extends Sprite3
{
	public int effectSlot;
	/**
	 * Zero means the fighter can never act: canAct rejects team 0 before checking anything else.
	 */
	public byte team = 0;
	public int level;
	/**
	 * changeHp keeps this between 0 and getStat(7), so stat 7 acts as maximum HP.
	 */
	public int hp = 50000;
	public boolean hideHpBar;
	/**
	 * Bit mask: canInteract refuses a target whose mask shares any bit with this one, and the
	 * value 1 selects floater style 2 for damage-over-time numbers.
	 */
	public byte collisionGroup;
	
	/**
	 * Twenty-four effect slots; [n][0] is the remaining ticks and [n][1] the magnitude, which
	 * updateEffects zeroes when the timer runs out.
	 */
	public short statusEffects[][] = new short[24][2];
	/**
	 * Two rows whose entries getStat adds together before modifiers are applied.
	 */
	public int stats[][] = new int[2][17];
	/**
	 * Absolute distance of the latest moveAlongDirection call; hitsUnit uses it as the length of a
	 * push on another actor.
	 */
	private int moveDistance;
	/**
	 * Set whenever a step had to be pulled back out of terrain or a unit; it becomes the return
	 * value of moveAlongDirection.
	 */
	private boolean moved = false;
	/**
	 * How far sideways, in pixels, the slide search looks for a gap.
	 */
	private short searchRange = 20;
	/**
	 * Actor most recently reported by hitsUnit; moveAlongDirection reads its hitbox to sit flush
	 * against it.
	 */
	private Sprite3 blockingObject;
	public int stepSize = 4;
	
	/**
	 * Example: 1 and 2 share no bit, so the result is true; 3 and 2 share bit 2, so it is false.
	 */
	public static final boolean bitsDisjoint(byte a, byte b)
	{
		if ((a & b) == 0)
			return true;
		else
			return false;
	}
	
	public Fighter(Image image, byte partRects[][], byte partLayers[][][], byte frameSequences[][], short hitboxes[][])
	{
		super(image, partRects, partLayers, frameSequences, hitboxes);
		this.active = true;
	}
	
	public Fighter()
	{
		this.active = true;
	}
	
	/**
	 * Example: stats[0][3] = 10 and stats[1][3] = 5 with slot 9 active at magnitude 4 gives 19.
	 */
	public final int getStat(byte index)
	{
		return applyModifiers(index, this.stats[0][index] + this.stats[1][index]);
	}
	
	public final void changeHp(int value)
	{
		this.hp += value;
		
		// Limit HP
		switch (this.kind)
		{
		// For kind 6, on stages 58 to 60 or 63, or when SmsShop.cooldowns[0] is not negative, the
		// change is undone while Game.hero is under a tenth of its stat 7; for example, with stat
		// 7 at 500 the cutoff is 50, so at 40 HP both damage and healing are reverted.
		case 6:
			if (((GameLoader.stageId >= 58 && GameLoader.stageId <= 60) || (GameLoader.stageId == 63) || SmsShop.cooldowns[0] >= 0) && (Game.hero.hp < Game.hero.getStat((byte)7) * 10 / 100))
			{
				this.hp -= value;
				return;
			}
			break;
		}
		if (this.hp < 0)
			this.hp = 0;
		// Capping uses the modified stat 7, so a slot 13 percentage also lowers or raises the
		// ceiling.
		if (this.hp > Fighter.this.getStat((byte)7))
			this.hp = Fighter.this.getStat((byte)7);
		
		// Show revive dialog if applicable
		if (AlchemyScene.state != 3)
			if (this.hp == 0)
				if (this.kind == 6 && Game.getInstance().hasEnough(3, 19, 1))
				{
					// When HP hits zero outside state 3, a kind 6 fighter holding item (3, 19)
					// gets a yes/no prompt and stays at zero until the scene answers; checking
					// state 3 first keeps an open prompt from being reopened.
					AlchemyScene.showingTrade = true;
					AlchemyScene.getInstance().wrapText("C\u00f3 s\u1eed d\u1ee5ng 1 vi\u00ean Huy\u1ebft Li\u00ean \u0111an \u0111\u1ec3 h\u1ed3i sinh kh\u00f4ng?", new String[] {"C\u00f3", "Kh\u00f4ng"});
					AlchemyScene.getInstance().setState(3);
					AlchemyScene.requestRedraw();
				}
				else
				{
					// Any other fighter at zero HP, or kind 6 without the item, loses all effects
					// before onDefeated runs.
					AlchemyScene.showingTrade = false;
					Fighter.this.clearEffects();
					Fighter.this.onDefeated();
				}
	}
	
	public final void applyEffect(int effect, int magnitude, int duration)
	{
		// Check for resistance / immunity
		switch (effect)
		{
		case 3:
			// fall
		case 4:
			// fall
		case 5:
			// fall
		case 6:
			if (!this.isStunned())
			{
				// Effects 3 to 6 are dropped outright while stunned; otherwise a roll below the
				// fixed resistance (13, 14, 12 or 15 for effects 3, 4, 5 and 6) discards the new
				// effect.
				int resistance = 0;
				
				switch (effect)
				{
				case 3:
					resistance = 13;
					break;
				case 4:
					resistance = 14;
					break;
				case 5:
					resistance = 12;
					break;
				case 6:
					resistance = 15;
					break;
				}
				
				// Chance of resisting the effect
				if (Utils.random(0, 99) < resistance)
					return;
			}
			else
				return;
			break;
		}
		
		// Specific instructions
		switch(effect)
		{
		case 1:
			// Not while stunned, and never shorten a running effect
			if (this.isStunned() || this.statusEffects[effect][0] >= duration)
				return;
			break;
		// Effect 5 also turns the fighter to direction 0, spawns an event marker for the same
		// duration and applies effect 1 with the same magnitude and duration before redrawing the
		// frame.
		case 5:
			this.moveInDirection(0);
			EventManager.getInstance().spawnAt(this, 2, duration);
			this.applyEffect(1, magnitude, duration);
			this.updateFrame();
			break;
		}
		
		// The new duration and magnitude overwrite whatever the slot held; values are narrowed to
		// short.
		this.statusEffects[effect][0] = (short)duration;
		this.statusEffects[effect][1] = (short)magnitude;
	}
	
	public final void updateEffects()
	{
		// Update the time remaining of each status effect
		for (int n = 0; n < this.statusEffects.length; n++)
			if (this.statusEffects[n][0] > 0)
			{
				// Timers stop at zero and clearing the magnitude on the expiring tick lets
				// applyModifiers see an empty slot.
				this.statusEffects[n][0]--;
				if (this.statusEffects[n][0] == 0)
					this.statusEffects[n][1] = 0;
			}
		
		// Apply damage over time
		if (this.statusEffects[3][0] % 25 == 1)
		{
			// Periodic damage fires whenever slot 3's remaining time, after the decrement, leaves
			// remainder 1 modulo 25; a 60-tick effect counts down from 59 and hits at 51, 26 and
			// 1, three times in all, each for its magnitude. A dead fighter has the timer cut to
			// zero instead.
			if (this.hp > 0)
			{
				AlchemyScene.getInstance().addFloater(10, this.collisionGroup == 1 ? 2 : 0, this.statusEffects[3][1], this.x, this.y - 40, 0, -2);
				this.changeHp(-this.statusEffects[3][1]);
			}
			else
				this.statusEffects[3][0] = 0;
		}
	}
	
	public final void clearEffects()
	{
		// Resets every slot, so stat modifiers, stun and action lock all end at once.
		for (int n = 0; n < this.statusEffects.length; n++)
		{
			this.statusEffects[n][0] = 0;
			this.statusEffects[n][1] = 0;
		}
	}
	
	/**
	 * Most slots add their magnitude; slots 13 to 17 scale by magnitude percent. Slot 4 then cuts
	 * stat 11 to four fifths and halves stats 12 to 15, and slot 6 halves stats 8 and 9, after the
	 * scaling. Example: stat 8 of 100 with slot 14 at 150 and slot 6 active gives 150, then 75.
	 */
	private int applyModifiers(int index, int value)
	{
		// Modifiers
		switch (index)
		{
		case 0:
			if (this.statusEffects[23][0] > 0)
				value += this.statusEffects[23][1];
			break;
		case 1:
			// Stats 1 and 2 gain a bonus derived from modified stat 10; at 180 that is (180 + 20)
			// / 200 = 1 for stat 1 and (180 + 30) / 100 = 2 for stat 2.
			value += (this.applyModifiers(10, this.stats[0][10] + this.stats[1][10]) + 20) / 200;
			if (this.statusEffects[7][0] > 0)
				value += this.statusEffects[7][1];
			break;
		case 2:
			value += (this.applyModifiers(10, this.stats[0][10] + this.stats[1][10]) + 30) / 100;
			if (this.statusEffects[8][0] > 0)
				value += this.statusEffects[8][1];
			break;
		case 3:
			if (this.statusEffects[9][0] > 0)
				value += this.statusEffects[9][1];
			break;
		case 4:
			if (this.statusEffects[10][0] > 0)
				value += this.statusEffects[10][1];
			break;
		case 5:
			if (this.statusEffects[11][0] > 0)
				value += this.statusEffects[11][1];
			break;
		case 6:
			if (this.statusEffects[12][0] > 0)
				value += this.statusEffects[12][1];
			break;
		case 7:
			if (this.statusEffects[13][0] > 0)
				value = (value * this.statusEffects[13][1]) / 100;
			break;
		case 8:
			if (this.statusEffects[14][0] > 0)
				value = (value * this.statusEffects[14][1]) / 100;
			if (this.statusEffects[6][0] > 0)
				value >>= 1;
			break;
		case 9:
			if (this.statusEffects[15][0] > 0)
				value = (value * this.statusEffects[15][1]) / 100;
			if (this.statusEffects[6][0] > 0)
				value >>= 1;
			break;
		case 10:
			if (this.statusEffects[16][0] > 0)
				value = (value * this.statusEffects[16][1]) / 100;
			break;
		case 11:
			if (this.statusEffects[17][0] > 0)
				value = (value * this.statusEffects[17][1]) / 100;
			if (this.statusEffects[4][0] > 0)
				value = (value * 4) / 5;
			break;
		case 12:
			if (this.statusEffects[19][0] > 0)
				value += this.statusEffects[19][1];
			if (this.statusEffects[4][0] > 0)
				value >>= 1;
			break;
		case 13:
			if (this.statusEffects[18][0] > 0)
				value += this.statusEffects[18][1];
			if (this.statusEffects[4][0] > 0)
				value >>= 1;
			break;
		case 14:
			if (this.statusEffects[20][0] > 0)
				value += this.statusEffects[20][1];
			if (this.statusEffects[4][0] > 0)
				value >>= 1;
			break;
		case 15:
			if (this.statusEffects[21][0] > 0)
				value += this.statusEffects[21][1];
			if (this.statusEffects[4][0] > 0)
				value >>= 1;
			break;
		}
		
		return value;
	}
	
	public abstract void onDefeated();
	
	public final void applySkill(int index)
	{
		// A bfTable row holds a percent chance, a shared duration, a pair count and then effect
		// and magnitude pairs from index 3; one roll decides whether all pairs apply.
		if (Utils.random(0, 99) < GameLoader.bfTable[index][0])
			for (int n = 0; n < GameLoader.bfTable[index][2]; n++)
				this.applyEffect(GameLoader.bfTable[index][3 + n * 2], GameLoader.bfTable[index][4 + n * 2], GameLoader.bfTable[index][1]);
	}
	
	public final void applySkillScaled(int index, int magnitude, int direction)
	{
		// Same row layout as applySkill, but effect 3 has its magnitude scaled by magnitude
		// percent, for example 200 at 150 gives 300.
		if (Utils.random(0, 99) < GameLoader.bfTable[index][0])
			for (int n = 0; n < GameLoader.bfTable[index][2]; n++)
			{
				switch (GameLoader.bfTable[index][3 + n * 2])
				{
				case 3:
					this.applyEffect(GameLoader.bfTable[index][3 + n * 2], (GameLoader.bfTable[index][4 + n * 2] * magnitude) / 100, GameLoader.bfTable[index][1]);
					break;
				case 22:
					// Direction 45 to 134 gives facing 0, 135 to 224 gives 3, 225 to 315 gives 1,
					// and anything below 45 or above 315 gives 2; for example 180 gives 3. The
					// effect itself is then applied by the default branch.
					this.facing = (direction >= 45 && direction <= 315) ? ((direction >= 45 && direction < 135) ? 0 : ((direction >= 135 && direction < 225) ? (byte)3 : 1)) : (byte)2;
					this.updateFrame();
					// fall
				default:
					this.applyEffect(GameLoader.bfTable[index][3 + n * 2], GameLoader.bfTable[index][4 + n * 2], GameLoader.bfTable[index][1]);
					break;
				}
			}
	}
	
	public final boolean canAct()
	{
		// Acting needs collision enabled, positive HP, a nonzero team and no running slot 0
		// effect.
		if (!Fighter.this.canCollide())
			return false;
		if (this.hp <= 0)
			return false;
		if (this.team == 0)
			return false;
		if (this.statusEffects[0][0] <= 0)
			return true;
		else
			return false;
	}
	
	public final boolean isStunned()
	{
		if (this.statusEffects[2][0] > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Type 2 matches only the fighter itself; every other type first needs disjoint collision
	 * masks and a fighter able to act, and only this fighter's ability to act is checked, not the
	 * target's.
	 */
	public final boolean canInteract(int type, Fighter target)
	{
		if (type == 2)
			if (this == target)
				return true;
			else
				return false;
		
		if (!Fighter.bitsDisjoint(target.collisionGroup, this.collisionGroup))
			return false;
		
		if (!this.canAct())
			return false;
		
		switch(type)
		{
		case 0:
			// Type 0 tests overlap of this fighter's box at hitbox indices 4 to 7 against the
			// target's box at indices 0 to 3, both offset by their positions; type 1 always
			// succeeds, type 3 only for kind 6, and other types fail.
			if (this.getHitbox(4) + this.y < target.getHitbox(1) + target.y &&
				this.getHitbox(5) + this.y > target.getHitbox(0) + target.y &&
				this.getHitbox(6) + this.x < target.getHitbox(3) + target.x &&
				this.getHitbox(7) + this.x > target.getHitbox(2) + target.x)
				return true;
			break;
		case 1:
			return true;
		case 3:
			if (this.kind == 6)
				return true;
			break;
		}
		
		return false;
	}
	
	public final void moveInDirection(int direction)
	{
		// The subclass maps the direction to an animation index.
		this.setAnimation(this.mapDirection(direction));
	}
	
	public abstract void updateFrame();
	
	public final boolean moveAlongDirection(int direction, byte facing, int distance)
	{
		int step;
		// A negative distance walks the same length in the opposite facing; facing 0 moves toward
		// smaller y, 1 larger y, 2 smaller x and 3 larger x.
		this.moveDistance = Math.abs(distance);
		if (distance < 0)
		{
			switch(facing)
			{
			case 0:
				facing = 1;
				break;
			case 1:
				facing = 0;
				break;
			case 2:
				facing = 3;
				break;
			case 3:
				facing = 2;
				break;
			}
			distance = -distance;
		}
		
		// The result is true when any step had to be pulled back; in mode 1 the flag is cleared
		// after each slide attempt, so that mode returns false.
		this.moved = false;
		
		// Loop to find walls
		while (distance > 0)
		{
			// Movement is split into steps of at most PlayerState.tileWidth so a fast mover cannot
			// skip over a thin wall or unit between checks.
			step = distance < PlayerState.tileWidth ? distance : PlayerState.tileWidth;
			distance -= step;
			switch(facing)
			{
			case 0:
				this.translate(0, -step);
				if (this.hitsTerrain(this.x, this.y))
				{
					// Moving up into terrain puts the box top at the next tile boundary below; top
					// at 37 gives (37 + 16) % 16 = 5, a shift of 11, so the top lands at 48.
					// Adding 16 keeps the remainder non-negative for tops between -16 and -1.
					this.translate(0, 16 - (((y + this.getHitbox(4)) + 16) % 16));
					this.moved = true;
				}
				if (this.hitsUnit(this.x, this.y))
				{
					// Places the top edge exactly on the blocker's bottom edge.
					this.translate(0, this.blockingObject.y + this.blockingObject.getHitbox(5) - this.y - this.getHitbox(4));
					this.moved = true;
				}
				break;
			case 1:
				this.translate(0, step);
				if (this.hitsTerrain(this.x, this.y))
				{
					// Moving down puts the box bottom on the last pixel of the tile above; bottom
					// at 53 shifts by -(5) - 1 = -6 to 47.
					this.translate(0, -((y + this.getHitbox(5)) % 16) - 1);
					this.moved = true;
				}
				if (this.hitsUnit(this.x, this.y))
				{
					this.translate(0, this.blockingObject.y + this.blockingObject.getHitbox(4) - this.y - this.getHitbox(5));
					this.moved = true;
				}
				break;
			case 2:
				this.translate(-step, 0);
				if (this.hitsTerrain(this.x, this.y))
				{
					this.translate(16 - (((x + this.getHitbox(6)) + 16) % 16), 0);
					this.moved = true;
				}
				if (this.hitsUnit(this.x, this.y))
				{
					this.translate(this.blockingObject.x + this.blockingObject.getHitbox(7) - this.x - this.getHitbox(6), 0);
					this.moved = true;
				}
				break;
			case 3:
				this.translate(step, 0);
				if (this.hitsTerrain(this.x, this.y))
				{
					this.translate(-((x + this.getHitbox(7)) % 16) - 1, 0);
					this.moved = true;
				}
				if (this.hitsUnit(this.x, this.y))
				{
					this.translate(this.blockingObject.x + this.blockingObject.getHitbox(6) - this.x - this.getHitbox(7), 0);
					this.moved = true;
				}
				break;
			}
			
			// Attempt to "slide" around the obstacle
			switch (direction)
			{
			// The slide search picks its axis from the fighter's own facing field. At each offset
			// the positive side is tried before the negative; a side is given up once its sideways
			// position is blocked, and otherwise, if one stepSize forward from there is free, the
			// fighter shifts sideways by at most stepSize and the search stops. With searchRange
			// 20 the offsets tested are 0, 6, 12, 18 and then 19.
			case 1:
				if (this.moved)
				{
					boolean tryPositive = true;
					boolean tryNegative = true;
					
					switch (this.facing)
					{
					case 0:
						for (int offset = 0; offset < this.searchRange; offset += 6)
						{
							if (tryPositive)
							{
								if (this.isBlocked(this.x + offset, this.y))
									tryPositive = false;
								else if (!this.isBlocked(this.x + offset, this.y - this.stepSize))
								{
									this.translate(offset > this.stepSize ? this.stepSize : offset, 0);
									break;
								}
							}
							if (tryNegative)
							{
								if (this.isBlocked(this.x - offset, this.y))
									tryNegative = false;
								else if (!this.isBlocked(this.x - offset, this.y - this.stepSize))
								{
									this.translate(offset > this.stepSize ? -this.stepSize : -offset, 0);
									break;
								}
							}
							// Make the last step test the edge of the search range
							if (offset > this.searchRange - 6 - 1 && offset < this.searchRange - 1)
								offset = this.searchRange - 6 - 1;
						}
						break;
					case 1:
						for (int offset = 0; offset < this.searchRange; offset += 6)
						{
							if (tryPositive)
							{
								if (this.isBlocked(this.x + offset, this.y))
									tryPositive = false;
								else if (!this.isBlocked(this.x + offset, this.y + this.stepSize))
								{
									this.translate(offset > this.stepSize ? this.stepSize : offset, 0);
									break;
								}
							}
							if (tryNegative)
							{
								if (this.isBlocked(this.x - offset, this.y))
									tryNegative = false;
								else if (!this.isBlocked(this.x - offset, this.y + this.stepSize))
								{
									this.translate(offset > this.stepSize ? -this.stepSize : -offset, 0);
									break;
								}
							}
							if (offset > this.searchRange - 6 - 1 && offset < this.searchRange - 1)
								offset = this.searchRange - 6 - 1;
						}
						break;
					case 2:
						for (int offset = 0; offset < this.searchRange; offset += 6)
						{
							if (tryPositive)
							{
								if (this.isBlocked(this.x, this.y + offset))
									tryPositive = false;
								else if (!this.isBlocked(this.x - this.stepSize, this.y + offset))
								{
									this.translate(0, offset > this.stepSize ? this.stepSize : offset);
									break;
								}
							}
							if (tryNegative)
							{
								if (this.isBlocked(this.x, this.y - offset))
									tryNegative = false;
								else if (!this.isBlocked(this.x - this.stepSize, this.y - offset))
								{
									this.translate(0, offset > this.stepSize ? -this.stepSize : -offset);
									break;
								}
							}
							if (offset > this.searchRange - 6 - 1 && offset < this.searchRange - 1)
								offset = this.searchRange - 6 - 1;
						}
						break;
					case 3:
						for (int offset = 0; offset < this.searchRange; offset += 6)
						{
							if (tryPositive)
							{
								if (this.isBlocked(this.x, this.y + offset))
									tryPositive = false;
								else if (!this.isBlocked(this.x + this.stepSize, this.y + offset))
								{
									this.translate(0, offset > this.stepSize ? this.stepSize : offset);
									break;
								}
							}
							if (tryNegative)
							{
								if (this.isBlocked(this.x, this.y - offset))
									tryNegative = false;
								else if (!this.isBlocked(this.x + this.stepSize, this.y - offset))
								{
									this.translate(0, offset > this.stepSize ? -this.stepSize : -offset);
									break;
								}
							}
							if (offset > this.searchRange - 6 - 1 && offset < this.searchRange - 1)
								offset = this.searchRange - 6 - 1;
						}
						break;
					}
					
					this.moved = false;
				}
				break;
			}
		}
		
		return this.moved;
	}
	
	public final void moveForward()
	{
		this.moveAlongDirection(1, this.facing, this.stepSize);
	}
	
	public final boolean hitsTerrain(int x, int y)
	{
		// Positions are shifted right by 4, so cells are 16 pixels square, and every cell the box
		// touches is checked until the first blocking one.
		int cellX0 = (x + this.getHitbox(6)) >> 4;
		int cellX1 = (x + this.getHitbox(7)) >> 4;
		int cellY0 = (y + this.getHitbox(4)) >> 4;
		int cellY1 = (y + this.getHitbox(5)) >> 4;
		
		for (int i = cellX0; i <= cellX1; i++)
			for (int j = cellY0; j <= cellY1; j++)
			{
				byte tile = PlayerState.getInstance().getTileAt(i, j);
				switch(tile)
				{
				// Codes -2 and 0 always block. Codes 1 to 4 block only when the box crosses the
				// cell's top, left, bottom or right edge respectively, and codes 5 to 8 block
				// unless the box stays inside two edges: top and left, left and bottom, bottom and
				// right, right and top.
				case -2:
				case 0:
					return true;
				case 1:
					if (y + this.getHitbox(4) < (j << 4))
						return true;
					break;
				case 2:
					if (x + this.getHitbox(6) < (i << 4))
						return true;
					break;
				case 3:
					if (y + this.getHitbox(5) > (j + 1) << 4)
						return true;
					break;
				case 4:
					if (x + this.getHitbox(7) > (i + 1) << 4)
						return true;
					break;
				case 5:
					if (!(x + this.getHitbox(6) >= (i << 4) && y + this.getHitbox(4) >= (j << 4)))
						return true;
					break;
				case 6:
					if (!(x + this.getHitbox(6) >= (i << 4) && y + this.getHitbox(5) <= (j + 1) << 4))
						return true;
					break;
				case 7:
					if (!(y + this.getHitbox(5) <= (j + 1) << 4 && x + this.getHitbox(7) <= (i + 1) << 4))
						return true;
					break;
				case 8:
					if (!(x + this.getHitbox(7) <= (i + 1) << 4 && y + this.getHitbox(4) >= (j << 4)))
						return true;
					break;
				// Codes 9 to 17 block and, for kind 6, pass the tile code to ScriptRunner as a map
				// event; since the scan returns here, one call raises at most one event.
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					switch (this.kind)
					{
					case 6:
						ScriptRunner.getInstance().triggerMapEvent(tile);
						break;
					}
					return true;
				}
			}
		
		return false;
	}
	
	private boolean hitsUnit(int x, int y)
	{
		// Only the first AlchemyScene.visibleCount entries of visibleOrder are scanned, and a hit
		// records the actor in blockingObject.
		AlchemyScene scene = AlchemyScene.getInstance();
		int adjust;
		
		for (int i = 0; i < AlchemyScene.visibleCount; i++)
			if (this.kind == 7 && ((Sprite2)this).onGround && this.type == 1)
				switch (AlchemyScene.actors[scene.visibleOrder[i]].kind)
				{
				case 6:
					if (AlchemyScene.actors[scene.visibleOrder[i]] != this)
					{
						adjust = 6;
						Sprite3 otherEnemy = AlchemyScene.actors[scene.visibleOrder[i]];
						
						// Check if the other actor is too close
						if (this.getHitbox(4) + y - adjust < otherEnemy.getHitbox(5) + otherEnemy.y &&
							this.getHitbox(5) + y + adjust > otherEnemy.getHitbox(4) + otherEnemy.y &&
							this.getHitbox(6) + x - adjust < otherEnemy.getHitbox(7) + otherEnemy.x &&
							this.getHitbox(7) + x + adjust > otherEnemy.getHitbox(6) + otherEnemy.x)
						{
							boolean fits;
							int offsetX, offsetY;
							
							// Try to move them
							fits = true;
							offsetX = 0;
							offsetY = 0;
							switch (this.facing)
							{
							case 0:
								offsetY -= this.moveDistance;
								break;
							case 1:
								offsetY += this.moveDistance;
								break;
							case 2:
								offsetX -= this.moveDistance;
								break;
							case 3:
								offsetX += this.moveDistance;
								break;
							}
							
							// Push the other actor if it has room
							if (!((Fighter)otherEnemy).hitsTerrain(otherEnemy.x + offsetX, otherEnemy.y + offsetY) && !((Fighter)otherEnemy).hitsUnit(otherEnemy.x + offsetX, otherEnemy.y + offsetY))
								switch (this.facing)
								{
								case 0:
								case 1:
									otherEnemy.y += offsetY;
									break;
								case 2:
								case 3:
									otherEnemy.x += offsetX;
									break;
								}
							else
								fits = false;
							
							if (!fits)
							{
								this.blockingObject = AlchemyScene.actors[scene.visibleOrder[i]];
								return true;
							}
						}
					}
					break;
				}
			else
			{
				// In every other case kinds 3 and 5 always block on overlap, kinds 6, 7 and 8 only
				// when grounded and not this fighter, and all other kinds are ignored.
				switch (AlchemyScene.actors[scene.visibleOrder[i]].kind)
				{
				case 3:
				case 5:
					break;
				case 4:
					// Kind 4 blocks only while its flag switch is off; dataId is used as the
					// switch index.
					if (!GameLoader.flagSwitches[AlchemyScene.actors[scene.visibleOrder[i]].dataId])
						break;
					continue;
				case 6:
					if (AlchemyScene.actors[scene.visibleOrder[i]] != this && this.onGround && this.overlaps(x, y, AlchemyScene.actors[scene.visibleOrder[i]]))
					{
						this.blockingObject = AlchemyScene.actors[scene.visibleOrder[i]];
						return true;
					}
					continue;
				case 7:
				case 8:
					if (AlchemyScene.actors[scene.visibleOrder[i]] != this && ((Sprite2)AlchemyScene.actors[scene.visibleOrder[i]]).onGround && this.overlaps(x, y, AlchemyScene.actors[scene.visibleOrder[i]]))
					{
						this.blockingObject = AlchemyScene.actors[scene.visibleOrder[i]];
						return true;
					}
					continue;
				default:
					continue;
				}
				
				if (this.overlaps(x, y, AlchemyScene.actors[scene.visibleOrder[i]]))
				{
					this.blockingObject = AlchemyScene.actors[scene.visibleOrder[i]];
					return true;
				}
			}
		
		return false;
	}
	
	private boolean isBlocked(int x, int y)
	{
		// Terrain is checked first, so its map events fire even when a unit also blocks.
		return this.hitsTerrain(x, y) || this.hitsUnit(x, y);
	}
	
	public static final byte oppositeDirection(int direction) {
        // Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value gives 1.
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
        }
        return 1;
    }
	
	public final int distanceTo(Fighter sprite)
	{
		// Manhattan distance: from (0, 0) to (3, -4) gives 7.
		return Math.abs(this.x - sprite.x) + Math.abs(this.y - sprite.y);
	}
	
	public abstract int mapDirection(int index);
	
	public final int adjustForDirection(int frame, int numFrames)
	{
		// Adds a frame offset chosen from angle sectors. With numFrames 1, angles of 180 and up
		// add 1; with 2, angles 91 to 270 add 0 and the rest 1; with 3, 46 to 135 add 1, 136 to
		// 225 add 2, 226 to 315 add 0 and the rest 3; with 4, eight 45-degree sectors add 7, 1, 6,
		// 2, 4, 0, 5 or 3, starting at 23. Other counts leave the frame unchanged.
		switch (numFrames)
		{
		case 1:
			if (this.angle >= 180)
				frame += 1;
			break;
		case 2:
			if (this.angle > 90 && this.angle <= 270)
				frame += 0;
			else
				frame += 1;
			break;
		case 3:
			if (this.angle > 45 && this.angle <= 135)
				frame += 1;
			else if (this.angle > 135 && this.angle <= 225)
				frame += 2;
			else if (this.angle > 45 && this.angle <= 315)
				frame += 0;
			else
				frame += 3;
			break;
		case 4:
			if (this.angle > 22 && this.angle <= 67)
				frame += 7;
			else if (this.angle > 67 && this.angle <= 112)
				frame += 1;
			else if (this.angle > 112 && this.angle <= 157)
				frame += 6;
			else if (this.angle > 157 && this.angle <= 202)
				frame += 2;
			else if (this.angle > 202 && this.angle <= 247)
				frame += 4;
			else if (this.angle > 247 && this.angle <= 292)
				frame += 0;
			else if (this.angle > 292 && this.angle <= 337)
				frame += 5;
			else
				frame += 3;
			break;
		}
		
		return frame;
	}
}
