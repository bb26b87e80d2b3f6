/*
 * A moving hit or effect, run tick by tick. init sets the source sprite, animation group, speed
 * along an angle, position and lifetime. setMotion picks the hit rule (type), the resistance index
 * (variant) and the steering (motion), and setTarget supplies the values that type 3 passes to
 * Game.sendAction. move steers and advances the position, advanceFrame steps the animation on
 * every second call, and update counts down the lifetime and tests hits against
 * AlchemyScene.effects through applyHit, returning false once finished. reset clears sprite, which
 * EventManager treats as marking a free slot.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
	/**
	 * Horizontal position, paired with posY. Both are added to the frame's hitbox offsets.
	 */
	private int posX;
	public int posY;
	private byte type = 0;
	private byte variant;
	private byte motion = 0;
	/**
	 * Meaning depends on type. In damage, targetX is a skill index passed on when non-negative and
	 * targetY is a percent multiplier. Type 3 sends both with param to Game.sendAction.
	 */
	private int targetX;
	private int targetY;
	private int param;
	private int groupIndex;
	private int linkId;
	private int frame;
	/**
	 * Counts advanceFrame calls; the frame moves on at 2. Type 4 hits land only while the value is
	 * odd.
	 */
	private byte tick = 0;
	public int hitCount = 0;
	public Sprite3 sprite;
	/**
	 * Sprite that motions 1–3 steer toward.
	 */
	public Sprite3 target;
	/**
	 * Ticks left; 0 means finished.
	 */
	private int lifeTime;
	private int velX;
	private int velY;
	private int speed;
	private int angle;

	public final void init(Sprite3 source, int group, int linkId, int power, int originAngle, int startX, int startY, int duration, int hits)
	{
		this.sprite = source;
		this.groupIndex = group;
		this.linkId = linkId;
		this.speed = power;
		this.angle = originAngle;
		// Shifting by 10 divides by 1024: power 8 with cos returning 1024 gives velX 8.
		this.velX = power * Utils.cos(originAngle) >> 10;
		this.velY = power * Utils.sin(originAngle) >> 10;
		this.posX = startX;
		this.posY = startY;
		this.lifeTime = duration;
		this.hitCount = hits;
		this.frame = 0;
		this.tick = 0;
	}

	public final void setTarget(int tx, int ty, int param)
	{
		this.targetX = tx;
		this.targetY = ty;
		this.param = param;
	}

	/**
	 * Also overwrites targetX and targetY, as setTarget does, so whichever is called last wins.
	 */
	public final void setMotion(int type, int variant, int motion, int tx, int ty)
	{
		this.type = (byte) type;
		this.variant = (byte) variant;
		this.motion = (byte) motion;
		this.targetX = tx;
		this.targetY = ty;
	}

	/**
	 * Type 6 draws from the shared effect sheet, all other types from their own source sprite.
	 */
	public final void draw(Graphics g)
	{
		switch (this.type)
		{
			case 6:
				GameLoader.effectSprites.drawFrame(g, this.groupIndex, this.frame, this.posX, this.posY);
				return;

			default:
				this.sprite.drawFrame(g, this.groupIndex, this.frame, this.posX, this.posY);
		}
	}

	public final boolean update()
	{
		// On the tick the countdown reaches 0, motion 4 heals the hero by a share of stat 7 plus
		// 100.
		if (this.lifeTime > 0)
		{
			--this.lifeTime;
			if (this.lifeTime == 0)
			{
				switch (this.motion)
				{
				case 4:
					Game.hero.changeHp(Game.hero.getStat((byte) 7) * (3 + 10 * (40 / (40 + Game.playerLevel))) / 100 + 100);
					break;
				}
			}
		}

		// A finished instance reports false and skips the hit tests.
		if (this.lifeTime == 0)
		{
			return false;
		}

		switch (this.type)
		{
		case 0:
		case 6:
			break;
		case 3:
			// Type 3 fires its action once, when one tick of life remains.
			if (this.lifeTime == 1)
			{
				Game.getInstance();
				Game.sendAction(this.targetX, this.targetY, this.param);
			}
			break;
		case 5:
			// Type 5 tests only effects in collisionGroup 2, and the first hit ends it. Types 0
			// and 6 never hit.
			for (int idx = 0; idx < AlchemyScene.effectTotal; idx++)
			{
				if (AlchemyScene.effects[idx].collisionGroup == 2 && applyHit(AlchemyScene.effects[idx]))
				{
					return false;
				}
			}
			break;
		default:
			{
				for (short idx = 0; idx < AlchemyScene.effectTotal; idx = (short) (idx + 1))
				{
					// Only targets whose collisionGroup bits are disjoint from the source's are
					// tested.
					if (!Fighter.bitsDisjoint(((Fighter) this.sprite).collisionGroup, AlchemyScene.effects[idx].collisionGroup))
						continue;
					if (applyHit(AlchemyScene.effects[idx]))
					{
						return false;
					}
				}
			}
			break;
		}

		return true;
	}

	public final void move()
	{
		// Motions 1–3 following a Fighter of kind 6, 7, 8 or 10 end at once when it has no hp left
		// and is hidden.
		switch (this.motion)
		{
		case 1:
		case 2:
		case 3:
			switch (Projectile.this.target.kind)
			{
			case 6:
			case 7:
			case 8:
			case 10:
				Fighter target = (Fighter) Projectile.this.target;
				if (target.hp > 0)
					break;
				if (!((Fighter) Projectile.this.target).hidden)
					break;
				Projectile.this.lifeTime = 0;
			}
			break;
		}

		switch (this.motion)
		{
		// Motion 1 re-aims at the target every tick and keeps its speed.
		case 1:
			this.angle = Utils.angleTo(this.target.x - this.posX, this.target.y - this.posY);
			this.velX = this.speed * Utils.cos(this.angle) >> 10;
			this.velY = this.speed * Utils.sin(this.angle) >> 10;
			break;
		case 2:
			// Motion 2 spreads the remaining gap over the remaining ticks, so it arrives as its
			// life runs out. A 100-pixel gap at lifeTime 4 moves 100/5 = 20 per tick; the +1
			// avoids dividing by 0.
			this.velX = (this.target.x - this.posX) / (this.lifeTime + 1);
			this.velY = (this.target.y - this.posY) / (this.lifeTime + 1);
			break;
		case 3:
			// Motion 3 jumps onto the target every tick, one pixel lower.
			this.velX = this.target.x - this.posX;
			this.velY = this.target.y + 1 - this.posY;
			break;
		case 4:
			// Motion 4 first moves opposite the angle toward the hero, with a step of 80/(41 -
			// lifeTime): 80 at lifeTime 40, 7 at lifeTime 30. For its last 21 ticks it closes in
			// on a point 25 above the hero.
			if (this.lifeTime > 20)
			{
				this.angle = Utils.angleTo(Game.hero.x - this.posX, Game.hero.y - this.posY);
				this.velX = -(80 / (40 - this.lifeTime + 1) * Utils.cos(this.angle) >> 10);
				this.velY = -(80 / (40 - this.lifeTime + 1) * Utils.sin(this.angle) >> 10);
			}
			else
			{
				this.velX = (Game.hero.x - this.posX) / (this.lifeTime + 1);
				this.velY = (Game.hero.y - this.posY - 25) / (this.lifeTime + 1);
			}
			break;
		}

		this.posX += this.velX;
		this.posY += this.velY;
	}

	/**
	 * Returns true when the hit should end the projectile.
	 */
	private boolean applyHit(Fighter target)
	{
		if (!target.canAct())
		{
			return false;
		}

		// Overlap test between the target's box (slots 4–7) and the current frame's box (slots
		// 0–3), each offset by its position. Boxes that only touch or are apart on either axis
		// miss.
		if (target.getHitbox(4) + target.y >= this.sprite.getHitboxAt(this.groupIndex, this.frame, 1) + this.posY || target.getHitbox(5) + target.y <= this.sprite.getHitboxAt(this.groupIndex, this.frame, 0) + this.posY || target.getHitbox(6) + target.x >= this.sprite.getHitboxAt(this.groupIndex, this.frame, 3) + this.posX || target.getHitbox(7) + target.x <= this.sprite.getHitboxAt(this.groupIndex, this.frame, 2) + this.posX)
		{
			return false;
		}

		switch (this.type)
		{
		default:
			break;
		// Type 4 lands only on odd ticks and then falls through to the common formula, so it hits
		// every other frame.
		case 4:
			if ((this.tick & 1) != 1)
			{
				return false;
			}
		case 1:
		case 2:
		case 5:
			int damage3 = ((Fighter) this.sprite).getStat((byte) 9);
			// atk²/(atk+def), scaled by targetY percent. With stat 9 at 100, stat 11 at 100 and
			// targetY 150: 100*100/200 = 50, then 75. A positive variant then cuts by the target's
			// stat 12+variant-3 out of 200; a stat of 50 leaves 75*150/200 = 56.
			damage3 = damage3 * damage3 / (damage3 + target.getStat((byte) 11)) * this.targetY / 100;
			if (this.variant > 0)
			{
				damage3 = damage3 * (200 - target.getStat((byte) (12 + this.variant - 3))) / 200;
			}
			if (this.targetX >= 0)
			{
				target.applySkillScaled(this.targetX, damage3, this.angle);
			}
			// Shows the number 50 pixels above the target, then lowers its hp. A linkId other than
			// -1 also plays a linked animation on the target.
			AlchemyScene.getInstance().addFloater(8, target.collisionGroup == 1 ? 2 : 0, damage3, target.x, target.y - 50, 0, -2);
			target.changeHp(-damage3);
			if (this.linkId != -1)
			{
				EventManager.getInstance().spawnLinked(target, (Fighter) this.sprite, this.linkId);
			}
			break;
		case 9:
			int damage2 = ((Fighter) this.sprite).getStat((byte) 9);
			// Attack minus a defence share: atk 100, def 100, level 0 gives 100 - 100*100/800
			// = 88. That is then scaled by targetY percent and by a random 85–115 percent.
			damage2 = (damage2 - target.getStat((byte) 11) * damage2 / (700 - target.level + target.getStat((byte) 11))) * this.targetY / 100;
			damage2 = damage2 * Utils.random(85, 115) / 100;
			for (int i = 0; i < Game.skillLevels[2]; ++i)
			{
				// Adds 5 percent per count in skillLevels[2]. Type 10 uses 10 percent per count of
				// [3], and type 11 uses 15 percent per count of [4].
				damage2 = damage2 * 105 / 100;
			}
			if (this.variant > 0)
			{
				damage2 = damage2 * (200 - target.getStat((byte) (12 + this.variant - 3))) / 200;
			}
			if (this.targetX >= 0)
			{
				target.applySkillScaled(this.targetX, damage2, this.angle);
			}
			AlchemyScene.getInstance().addFloater(8, target.collisionGroup == 1 ? 2 : 0, damage2, target.x, target.y - 50, 0, -2);
			target.changeHp(-damage2);
			if (this.linkId != -1)
			{
				EventManager.getInstance().spawnLinked(target, (Fighter) this.sprite, this.linkId);
			}
			break;
		case 11:
			int damage5 = ((Fighter) this.sprite).getStat((byte) 9);
			damage5 = (damage5 - target.getStat((byte) 11) * damage5 / (700 - target.level + target.getStat((byte) 11))) * this.targetY / 100;
			damage5 = damage5 * Utils.random(85, 115) / 100;
			for (int i = 0; i < Game.skillLevels[4]; ++i)
			{
				damage5 = damage5 * 115 / 100;
			}
			if (this.variant > 0)
			{
				damage5 = damage5 * (200 - target.getStat((byte) (12 + this.variant - 3))) / 200;
			}
			if (this.targetX >= 0)
			{
				target.applySkillScaled(this.targetX, damage5, this.angle);
			}
			AlchemyScene.getInstance().addFloater(8, target.collisionGroup == 1 ? 2 : 0, damage5, target.x, target.y - 50, 0, -2);
			target.changeHp(-damage5);
			if (this.linkId != -1)
			{
				EventManager.getInstance().spawnLinked(target, (Fighter) this.sprite, this.linkId);
			}
			break;
		case 10:
			int damage4 = ((Fighter) this.sprite).getStat((byte) 9);
			damage4 = (damage4 - target.getStat((byte) 11) * damage4 / (700 - target.level + target.getStat((byte) 11))) * this.targetY / 100;
			damage4 = damage4 * Utils.random(85, 115) / 100;
			for (int i = 0; i < Game.skillLevels[3]; ++i)
			{
				damage4 = damage4 * 11 / 10;
			}
			if (this.variant > 0)
			{
				damage4 = damage4 * (200 - target.getStat((byte) (12 + this.variant - 3))) / 200;
			}
			if (this.targetX >= 0)
			{
				target.applySkillScaled(this.targetX, damage4, this.angle);
			}
			AlchemyScene.getInstance().addFloater(8, target.collisionGroup == 1 ? 2 : 0, damage4, target.x, target.y - 50, 0, -2);
			target.changeHp(-damage4);
			if (this.linkId != -1)
			{
				EventManager.getInstance().spawnLinked(target, (Fighter) this.sprite, this.linkId);
			}
			break;
		case 7:
			int damage1 = ((Fighter) this.sprite).getStat((byte) 9);
			damage1 = (damage1 - target.getStat((byte) 11) * damage1 / (700 - target.level + target.getStat((byte) 11))) * this.targetY / 100;
			damage1 = damage1 * Utils.random(85, 115) / 100;
			for (int i = 1; i < Game.skillLevels[0]; ++i)
			{
				damage1 = damage1 * 11 / 10;
			}
			if (this.variant > 0)
			{
				damage1 = damage1 * (200 - target.getStat((byte) (12 + this.variant - 3))) / 200;
			}
			if (this.targetX >= 0)
			{
				target.applySkillScaled(this.targetX, damage1, this.angle);
			}
			AlchemyScene.getInstance().addFloater(8, target.collisionGroup == 1 ? 2 : 0, damage1, target.x, target.y - 50, 0, -2);
			target.changeHp(-damage1);
			if (this.linkId != -1)
			{
				EventManager.getInstance().spawnLinked(target, (Fighter) this.sprite, this.linkId);
			}
			break;
		}

		// true makes update report the instance finished. Types 4, 7, 9, 10 and 11 go on and may
		// hit more targets in the same pass.
		switch (this.type)
		{
		case 4:
		case 7:
		case 9:
		case 10:
		case 11:
			return false;
		}

		return true;
	}

	/**
	 * Frames advance on every second call. An index already at or past the sequence end forces the
	 * step, so it wraps to 0 at once.
	 */
	public final void advanceFrame()
	{
		this.tick = (byte) (this.tick + 1);
		switch (this.type)
		{
		case 6:
			if (this.frame >= GameLoader.effectSprites.frameSequences[this.groupIndex].length)
			{
				this.tick = 2;
			}
			break;
		default:
			if (this.frame >= this.sprite.frameLength(this.groupIndex))
			{
				this.tick = 2;
			}
			break;
		}

		if (this.tick < 2)
		{
			return;
		}

		this.tick = 0;
		switch (this.type)
		{
		case 6:
			this.frame = this.frame + 1;
			int effectFrame = this.frame;
			if (this.frame >= GameLoader.effectSprites.frameSequences[this.groupIndex].length)
			{
				effectFrame = 0;
			}
			this.frame = effectFrame;
			break;
		default:
			this.frame = this.frame + 1;
			int spriteFrame = this.frame;
			if (this.frame >= this.sprite.frameLength(this.groupIndex))
			{
				spriteFrame = 0;
			}
			this.frame = spriteFrame;
		}
	}

	/**
	 * A null sprite marks the slot as reusable for EventManager.acquire.
	 */
	public final void reset()
	{
		this.lifeTime = 0;
		this.frame = 0;
		this.tick = 0;
		this.sprite = null;
		this.target = null;
	}
}
