/*
 * Sprite3 with no behaviour of its own: applyData and update do nothing.
 */
import javax.microedition.lcdui.Image;

public final class Mover extends Sprite3
{
	public Mover(Image texture, byte[][] parts, byte[][][] aabbs, byte[][] rects, short[][] seqs)
	{
		super(texture, parts, aabbs, rects, seqs);
	}

	public final void applyData(byte[] blob)
	{
	}

	public final void update()
	{
	}
}
