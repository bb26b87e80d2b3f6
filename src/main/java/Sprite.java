/*
 * Static multi-part image loaded from a "/c/" resource, made of a table of image regions and a
 * table of frames. Each frame lists parts that name a region, a transform value and an x, y
 * offset. draw renders one frame by index; there are no sequences or timing here.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private Image image;
	private short[][] regions;
	private short[][][] frames;
	private int regionIndex;
	private short flags;
	private int drawX;
	private int drawY;

	private Sprite(Image image, short[][] regions, short[][][] frames) {
		this.regions = regions;
		this.frames = frames;
		this.image = image;
	}
	
	public static Sprite load(String imageName) {
		Sprite sprite = null;
		DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/c/" + imageName + ".hy"));
		try {
			// Counts are unsigned bytes, so there are at most 255 regions, frames or parts per
			// frame, while every region and part value is a 16-bit short.
			short[][] regions = new short[in.readUnsignedByte()][4];
			
			for (int i = 0; i < regions.length; i++)
				for (int j = 0; j < 4; j++)
					regions[i][j] = in.readShort();
			
			short[][][] frames = new short[in.readUnsignedByte()][][];
			
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[in.readUnsignedByte()][4];
				
				for (int j = 0; j < frames[i].length; j++)
					for (int k = 0; k < 4; k++)
						frames[i][j][k] = in.readShort();
			}
			
			in.close();
			Image image = Utils.loadImage("/c/" + imageName);
			sprite = new Sprite(image, regions, frames);
			return sprite;
		}
		catch (IOException e) {
			// The failure is printed and null is returned.
			e.printStackTrace();
		}
		return sprite;
	}
	
	public final void draw(Graphics g, int frameIndex, int x, int y) {
		for (int i = 0; i < frames[frameIndex].length; i++) {
			regionIndex = frames[frameIndex][i][0];
			flags = frames[frameIndex][i][1];
			drawX = x + frames[frameIndex][i][2];
			drawY = y + frames[frameIndex][i][3];
			
			// Uses the same offsets as the animation classes. Above 3, x loses region entry 0
			// unless the 2 bit is set, and the 1 bit subtracts entry 1 from y. Up to 3, the 1 bit
			// subtracts entry 1 from x and the 2 bit subtracts entry 0 from y.
			if (flags > 3) {
				drawX -= regions[regionIndex][0];
				
				if ((flags & 2) != 0)
					drawX += regions[regionIndex][0];
				
				if ((flags & 1) != 0)
					drawY -= regions[regionIndex][1];
			}
			else {
				if ((flags & 1) != 0)
					drawX -= regions[regionIndex][1];
				
				if ((flags & 2) != 0)
					drawY -= regions[regionIndex][0];
			}
			
			UiDrawer.drawClippedTransformedImage(g, image, regions[regionIndex][2], regions[regionIndex][3], regions[regionIndex][1], regions[regionIndex][0], flags, drawX, drawY);
		}
	}
}
