/*
 * Builds an animation from a ".hy" resource whose counts and values are all single bytes, plus the
 * image of the same name. The parsed regions, frames and expanded sequences go to the parent
 * constructor, with null as its fifth argument. Per-tick updates and data updates do nothing, and
 * collision is allowed only while the object is neither disabled nor hidden.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ByteAnimation extends Sprite3 {
	
	private ByteAnimation(Image sheet, byte[][] regions, byte[][][] frames, byte[][] sequence) {
		super(sheet, regions, frames, sequence, null);
	}
	
	public final void update() {
	}

	public final void applyData(byte[] data) {
	}
	
	public final boolean canCollide() {
		if (disabled)
			return false;
		else if (!hidden)
			return true;
		else
			return false;
	}

	public static ByteAnimation load(String imageName) {
		ByteAnimation anim = null;
		DataInputStream in;
		
		try {
			in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(imageName + ".hy"));
			// Regions come first: an unsigned count, then four signed bytes for each region.
			byte[][] regions = new byte[in.readUnsignedByte()][4];
			
			for (int i = 0; i < regions.length; i++)
				for (int j = 0; j < 4; j++)
					regions[i][j] = in.readByte();
			
			byte[][][] frames = new byte[in.readUnsignedByte()][][];
			
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new byte[in.readUnsignedByte()][4];
				
				for (int j = 0; j < frames[i].length; j++)
					for (int k = 0; k < 4; k++)
						frames[i][j][k] = in.readByte();
			}
			
			byte[][] sequence = new byte[in.readUnsignedByte()][];
			
			for (int i = 0; i < sequence.length; i++) {
				// Each sequence is stored run-length coded, and only the first half of the entries
				// is summed. With 5 entries, entries 0 and 1 are the counts, entries 2 and 3 are
				// the ids, and entry 4 is never used.
				byte[] data = new byte[in.readUnsignedByte()];
				int totalFrames = 0;
				
				for (int j = 0; j < data.length; j++) {
					data[j] = in.readByte();
					
					if (j < data.length >> 1)
						totalFrames += data[j];
				}
				
				// first half holds repeat counts, second half the frame ids they repeat
				sequence[i] = new byte[totalFrames];
				
				// Example: the entries {2, 1, 7, 9} give counts 2 and 1, so the sequence becomes
				// {7, 7, 9}.
				for (int k = 0, s = 0; k < data.length >> 1; k++)
					for (int l = 0; l < data[k]; l++)
						sequence[i][s++] = data[(data.length >> 1) + k];
			}
			
			in.close();
			Image sheet = Utils.loadImage(imageName);
			anim = new ByteAnimation(sheet, regions, frames, sequence);
		}
		catch (IOException e) {
		}
		return anim;
	}
}
