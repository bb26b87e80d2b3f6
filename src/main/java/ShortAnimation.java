/*
 * Animation whose resource uses 16-bit counts and values; it tracks its own position, current
 * sequence and frame, and draws each frame as a set of transformed image regions. draw renders the
 * current frame of the chosen sequence and then steps to the next one, while updateAnimation steps
 * on a tick delay instead. drawX, drawY, regionIndex, flags and frameId are per-instance scratch
 * values reused by the drawing methods.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShortAnimation extends Sprite3 {
	private short[][] regions;
	private short[][][] frames;
	private short[][] sequence;
	private int regionIndex;
	private byte flags;
	private int drawX;
	private int drawY;
	private int frameId;
	public short portraitId;
	public byte side;
	
	private ShortAnimation(Image sheet, short[][] regions, short[][][] frames, short[][] sequence) {
		super(sheet);
		this.regions = regions;
		this.frames = frames;
		this.sequence = sequence;
		kind = 9;
	}
	
	/**
	 * Shares, not copies, the source's region, frame and sequence arrays and its sheet, so both
	 * animations read the same data but keep their own positions and frame counters.
	 */
	public ShortAnimation(ShortAnimation anim) {
		super(anim.sheet);
		regions = anim.regions;
		frames = anim.frames;
		sequence = anim.sequence;
		kind = 9;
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

	public static ShortAnimation load(String imageName) {
		ShortAnimation anim = null;
		DataInputStream in;
		
		try {
			in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(imageName + ".hy"));
			// The layout matches the byte variant, but every count and value is read with
			// readShort.
			short[][] regions = new short[in.readShort()][4];
			
			for (int i = 0; i < regions.length; i++)
				for (int j = 0; j < 4; j++)
					regions[i][j] = in.readShort();
			
			short[][][] frames = new short[in.readShort()][][];
			
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[in.readShort()][4];
				
				for (int j = 0; j < frames[i].length; j++)
					for (int k = 0; k < 4; k++)
						frames[i][j][k] = in.readShort();
			}
			
			short[][] sequence = new short[in.readShort()][];
			
			for (int i = 0; i < sequence.length; i++) {
				short[] data = new short[in.readShort()];
				int totalFrames = 0;
				
				for (int j = 0; j < data.length; j++) {
					data[j] = in.readShort();
					
					if (j < data.length >> 1)
						totalFrames += data[j];
				}
				
				// first half holds repeat counts, second half the frame ids they repeat
				sequence[i] = new short[totalFrames];
				
				for (int k = 0, s = 0; k < data.length >> 1; k++)
					for (int l = 0; l < data[k]; l++)
						sequence[i][s++] = data[(data.length >> 1) + k];
			}
			
			in.close();
			Image sheet = Utils.loadImage(imageName);
			anim = new ShortAnimation(sheet, regions, frames, sequence);
		}
		catch (IOException e) {
		}
		return anim;
	}
	
	public final int frameCount(int anim) {
		return sequence[anim].length;
	}
	
	public final void draw(Graphics g, int x, int y, int anim) {
		this.x = x;
		this.y = y;
		
		// Switching to a different sequence restarts it at its first frame; asking for the same
		// sequence keeps the frame position.
		if (animIndex != anim) {
			frameIndex = 0;
			animIndex = anim;
		}
		
		if (!(hidden | disabled)) {
			frameId = sequence[animIndex][frameIndex];
			
			for (int i = 0; i < frames[frameId].length; i++) {
				regionIndex = frames[frameId][i][0];
				drawX = this.x + frames[frameId][i][2];
				drawY = this.y + frames[frameId][i][3];

				// Offsets depend on the transform value. Above 3, region entry 0 is subtracted
				// from x and added back when the 2 bit is set, and entry 1 is subtracted from y
				// when the 1 bit is set: 5 moves the point by (-entry0, -entry1), and 6 leaves it
				// alone. Up to 3, the 1 bit subtracts entry 1 from x and the 2 bit subtracts entry
				// 0 from y, so 3 moves by (-entry1, -entry0).
				if (frames[frameId][i][1] > 3) {
					drawX -= regions[regionIndex][0];

					if ((frames[frameId][i][1] & 2) != 0)
						drawX += regions[regionIndex][0];

					if ((frames[frameId][i][1] & 1) != 0)
						drawY -= regions[regionIndex][1];
				}
				else {
					if ((frames[frameId][i][1] & 1) != 0)
						drawX -= regions[regionIndex][1];

					if ((frames[frameId][i][1] & 2) != 0)
						drawY -= regions[regionIndex][0];
				}

				UiDrawer.drawTransformedImage(g, sheet, regions[regionIndex][2], regions[regionIndex][3], regions[regionIndex][1],
						regions[regionIndex][0], frames[frameId][i][1], drawX, drawY);
			}
		}
		
		// Runs even when hidden or disabled, so the frame keeps moving while nothing is drawn.
		advanceFrame();
	}

	public final void draw(Graphics g) {
		draw(g, x, y, animIndex);
	}

	public final void updateAnimation() {
		frameTick++;

		// A frame index already past the sequence end forces an immediate advance, which wraps it
		// to 0.
		if (frameIndex >= sequence[animIndex].length)
			frameTick = frameDelay;

		if (frameTick >= frameDelay) {
			frameTick = 0;
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		frameIndex++;
		// Wraps to 0 after the last frame: with 4 frames, index 3 steps to 0.
		frameIndex = frameIndex >= sequence[animIndex].length ? 0 : frameIndex;
	}

	public final void release() {
		regions = null;
		frames = null;
		sequence = null;
		sheet = null;
	}
	
	public final void drawStatic(Graphics g, int part, int x, int y, int ignored) {
		UiDrawer.drawClippedTransformedImage(g, sheet, regions[part][2], regions[part][3], regions[part][1], regions[part][0], 0, x, y);
	}
	
	/**
	 * Draws a frame by id directly, bypassing the sequence, the hidden and disabled checks, and
	 * the frame counter. The transform value is narrowed to a byte first.
	 */
	public final void drawParts(Graphics g, int frameId, int x, int y) {
		for (int j = 0; j < frames[frameId].length; j++) {
			drawX = x + frames[frameId][j][2];
			drawY = y + frames[frameId][j][3];
			flags = (byte) frames[frameId][j][1];
			regionIndex = frames[frameId][j][0];
			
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
			
			UiDrawer.drawClippedTransformedImage(g, sheet, regions[regionIndex][2], regions[regionIndex][3], regions[regionIndex][1], regions[regionIndex][0], flags, drawX, drawY);
		}
	}
}
