/*
 * Sprite3 with no behaviour of its own: applyData and update do nothing.
 */
import javax.microedition.lcdui.Image;

public final class Mover extends Sprite3
{
	public Mover(Image sheet, byte[][] partRects, byte[][][] partLayers, byte[][] frameSequences, short[][] hitboxes)
	{
		super(sheet, partRects, partLayers, frameSequences, hitboxes);
	}

	public final void applyData(byte[] blob)
	{
	}

	public final void update()
	{
	}
}
