/*
 * Draws a sprite and, when its map data names a flag, lays one of three badge frames over it,
 * chosen by that flag's current value. applyData reads byte 13 as the flag index. draw renders the
 * base sprite first, then the badge frame matching flag value 0, 1 or 2, and adds nothing for
 * other values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BadgeSprite extends Sprite3
{

    public BadgeSprite(final Image image, final byte[][] partRects, final byte[][][] partLayers, final byte[][] frameSequences, final short[][] hitboxes) {
        super(image, partRects, partLayers, frameSequences, hitboxes);
    }

    @Override
    public final void applyData(final byte[] data) {
        effectIndex = data[13];
        // The badge animation is held in a static on GameScreen, so only the first badge with a
        // positive index loads it and later badges reuse it.
        if (effectIndex > 0 && GameScreen.badgeSprites == null) {
            GameScreen.badgeSprites = ShortAnimation.load("/u/biaozhi");
        }
    }

    @Override
    public final void draw(final Graphics graphics) {
        super.draw(graphics);
        if (effectIndex > 0) {
            switch (GameLoader.flagValues[effectIndex]) {
                case 0: {
                    GameScreen.badgeSprites.draw(graphics, x - AlchemyScene.cameraX, y - AlchemyScene.cameraY, 0);
                    return;
                }
                case 1: {
                    GameScreen.badgeSprites.draw(graphics, x - AlchemyScene.cameraX, y - AlchemyScene.cameraY, 1);
                    return;
                }
                case 2: {
                    GameScreen.badgeSprites.draw(graphics, x - AlchemyScene.cameraX, y - AlchemyScene.cameraY, 2);
                }
            }
        }
    }

    @Override
    public final void update() {
    }
}
