/**
 * Pools Projectile objects. acquire hands out the first slot that is empty or has a cleared sprite
 * and records it in activeIndices. The spawn helpers set that slot up as a non-hitting animation
 * that rides on a target. updateAll moves and animates every recorded instance, and releaseAll
 * resets them all.
 */
public final class EventManager
{
	/**
	 * Starts at 10 slots and grows by 5 whenever activeCount reaches its length. activeIndices
	 * grows with it.
	 */
	public Projectile[] pool;
	/**
	 * Pool slot numbers in order of acquisition; the first activeCount entries are updated.
	 */
	public short[] activeIndices;
	public int activeCount;
	private static EventManager instance;

	private EventManager()
	{
		this.pool = new Projectile[10];
		this.activeIndices = new short[10];
		this.activeCount = 0;
	}

	public static EventManager getInstance()
	{
		if (instance == null)
		{
			instance = new EventManager();
		}
		return instance;
	}

	public final void releaseAll()
	{
		for (int i = 0; i < this.pool.length; i++)
		{
			if (this.pool[i] != null)
			{
				this.pool[i].reset();
			}
		}
		this.activeCount = 0;
	}

	public final Projectile acquire()
	{
		// The eleventh acquire copies both arrays into 15-slot ones.
		if (this.activeCount >= this.pool.length)
		{
			Projectile[] newPool = new Projectile[this.pool.length + 5];
			short[] newActive = new short[this.pool.length + 5];
			System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
			System.arraycopy(this.activeIndices, 0, newActive, 0, this.activeIndices.length);
			this.pool = newPool;
			this.activeIndices = newActive;
		}

		for (short i = 0; i < this.pool.length; i++)
		{
			// Projectile objects are created only when a slot is first used.
			if ((this.pool[i] == null) || (this.pool[i].sprite == null))
			{
				if (this.pool[i] == null)
				{
					this.pool[i] = new Projectile();
				}
				this.activeIndices[this.activeCount] = i;
				this.activeCount++;
				return this.pool[i];
			}
		}
		return null;
	}

	public final void updateAll()
	{
		for (int i = 0; i < this.activeCount; i++)
		{
			Projectile projectile = this.pool[this.activeIndices[i]];
			projectile.move();
			projectile.advanceFrame();
		}
	}

	public final void spawn(Sprite3 target, int effectIdx)
	{
		// The lifetime covers one pass of the effect: 6 frames with frameDelay 2 give 12 ticks.
		int duration = GameLoader.effectSprites.frameSequences[effectIdx].length * GameLoader.effectSprites.frameDelay;
		spawnAt(target, effectIdx, duration);
	}

	public final void spawnAt(Sprite3 target, int effectIdx, int ticks)
	{
		Projectile projectile = acquire();
		projectile.init(GameLoader.effectSprites, effectIdx, -1, 0, 0, 0, 0, ticks, 0);
		// Type 6 draws from the effect sheet and never hits, and motion 3 keeps it on the target.
		projectile.setMotion(6, -1, 3, 0, 0);
		projectile.target = target;
	}

	public final void spawnLinked(Fighter target, Fighter source, int effectIdx)
	{
		Projectile projectile = acquire();

		// For a kind-6 source, frames are counted in Hero.sequences; other sources count
		// frameSequences.
		switch (source.kind)
		{
		case 6:
			int duration2 = ((Hero) source).sequences[effectIdx].length * source.frameDelay;
			projectile.init(source, effectIdx, -1, 0, 0, 0, 0, duration2, 0);
			break;
		default:
			int duration1 = source.frameSequences[effectIdx].length * source.frameDelay;
			projectile.init(source, effectIdx, -1, 0, 0, 0, 0, duration1, 0);
			break;
		}

		projectile.setMotion(0, -1, 3, 0, 0);
		projectile.target = target;
	}
}
