/*
 * Sprite3 whose animation follows a game flag; its data gives an attack value and two mode flags.
 */
import javax.microedition.lcdui.Image;

public final class Walker extends Sprite3
{
	public int lootId;
	public boolean special = false;
	public boolean alternate = false;

	public Walker(Image sheet, byte[][] partRects, byte[][][] partLayers, byte[][] frameSequences, short[][] hitboxes)
	{
		super(sheet, partRects, partLayers, frameSequences, hitboxes);
	}

	/**
	 * animIndex is 1 while flagSwitches[dataId] is set. Bytes 12–13 form a signed short
	 * lootId, and byte 14 picks special (1) or alternate (2).
	 */
	public final void applyData(byte[] blob)
	{
		if (GameLoader.flagSwitches[this.dataId])
		{
			this.animIndex = 1;
		}
		else
		{
			this.animIndex = 0;
		}
		this.lootId = (short) Utils.combineBytes(blob[12], blob[13]);
		this.special = blob[14] == 1;
		this.alternate = blob[14] == 2;
	}

	public final void update()
	{
		if (GameLoader.flagSwitches[this.dataId])
		{
			this.animIndex = 1;
		}
		else
		{
			this.animIndex = 0;
		}
	}
}
