/*
 * Fighter drawn as a composition of Sprite objects: each frame part picks a sprite from the
 * sprites array, one of that sprite's own frames and an offset. Positions are shifted by the scene
 * camera. load reads frames, run-length sequences and per-frame hitbox rows. A sequence maps an
 * animation and frame index to a frame id, which indexes both frames and hitboxes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteEntity extends Fighter {
	public Sprite[] sprites;
	public Sprite sprite;
	ShortAnimation animation;
	public byte[][][] frames;
	public short[][] sequences;
	private int currentFrame;
	private int drawX;
	private int drawY;

	public void draw(Graphics g) {
		currentFrame = sequences[animIndex][frameIndex];
		
		for (int i = 0; i < frames[currentFrame].length; i++) {
			// Parts whose sprite slot is null are skipped. The part's second byte is masked with
			// 255, so it serves as a sprite frame index from 0 to 255.
			if (sprites[frames[currentFrame][i][0]] != null) {
				drawX = x + frames[currentFrame][i][2] - AlchemyScene.cameraX;
				drawY = y + frames[currentFrame][i][3] - AlchemyScene.cameraY;
				sprites[frames[currentFrame][i][0]].draw(g, frames[currentFrame][i][1] & 255, drawX, drawY);
			}
		}
	}

	/**
	 * Draws a chosen animation and frame at a given world point without changing animIndex or
	 * frameIndex.
	 */
	public final void drawFrame(Graphics g, int animation, int frame, int x, int y) {
		currentFrame = sequences[animation][frame];
		
		for (int i = 0; i < frames[currentFrame].length; i++) {
			drawX = x + frames[currentFrame][i][2] - AlchemyScene.cameraX;
			drawY = y + frames[currentFrame][i][3] - AlchemyScene.cameraY;
			if (sprites[frames[currentFrame][i][0]] != null)
				sprites[frames[currentFrame][i][0]].draw(g, frames[currentFrame][i][1] & 255, drawX, drawY);
		}
	}

	public final void load(String name) {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/n/" + name + ".hy"));
		short[] encoded;
		
		try {
			// The frame count is a signed short and each part count a signed byte; each part is
			// four bytes.
			frames = new byte[in.readShort()][][];
			
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new byte[in.readByte()][4];
				
				for (int j = 0; j < frames[i].length; j++)
					for (byte k = 0; k < 4; k++)
						frames[i][j][k] = in.readByte();
			}
			
			sequences = new short[in.readShort()][];
			
			for (int i = 0; i < sequences.length; i++) {
				encoded = new short[in.readShort()];
				int totalFrames = 0;
				
				for (int j = 0; j < encoded.length; j++) {
					encoded[j] = in.readShort();
					
					if (j < encoded.length >> 1)
						totalFrames += encoded[j];
				}
				
				sequences[i] = new short[totalFrames];
				int offset = 0;
				
				// first half holds repeat counts, second half the frame ids they repeat
				for (int j = 0; j < encoded.length >> 1; j++)
					for (int k = 0; k < encoded[j]; k++)
						sequences[i][offset++] = encoded[(encoded.length >> 1) + j];
			}
			
			// Hitbox rows may differ in length; each row is a count followed by that many shorts
			// and is indexed by frame id.
			hitboxes = new short[in.readShort()][];
			
			for (int i = 0; i < hitboxes.length; i++) {
				hitboxes[i] = new short[in.readShort()];
				
				for (int j = 0; j < hitboxes[i].length; j++)
					hitboxes[i][j] = in.readShort();
			}
			
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void release() {
	}

	public final int frameLength(int animation) {
		return sequences[animation].length;
	}

	/**
	 * Looks up the frame id for the given animation and frame, then returns that frame's hitbox
	 * value at index.
	 */
	public final short getHitboxAt(int animation, int frame, int index) {
		return hitboxes[sequences[animation][frame]][index];
	}

	public final short getHitbox(int index) {
		return hitboxes[sequences[animIndex][frameIndex]][index];
	}

	public final void updateAnimation() {
		frameTick++;
		
		if (frameIndex >= ((Hero) this).sequences[animIndex].length)
			frameTick = frameDelay;
		
		if (frameTick >= frameDelay) {
			frameTick = 0;
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		frameIndex++;
		// Wraps to 0 past the last frame of the current sequence.
		frameIndex = frameIndex >= sequences[animIndex].length ? 0 : frameIndex;
	}
}
