/*
 * Adds a marker image over the base sprite drawing. readExtra takes the marker index from byte 13
 * and loads the shared marker image on first need. drawWithBubble draws that image after the base
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkerSprite extends MapSprite {
    public MarkerSprite(final Image image, final byte[][] partInfo, final byte[][][] frames, final byte[][] sequences,
            final short[][] boxes) {
        super(image, partInfo, frames, sequences, boxes);
    }
    
    /**
     * The image is loaded once into Resources and shared by all markers. An index of 0 or less
     * loads nothing.
     */
    public final void readExtra(final byte[] data) {
        this.markerIndex = data[13];
        if (this.markerIndex > 0 && Resources.markerImage == null) {
            Resources.markerImage = Loader.load("/u/biaozhi");
        }
    }
    
    @Override
    public final void drawWithBubble(final Graphics graphics) {
        super.drawWithBubble(graphics);
        // The animSpeed entry for the marker index picks mode 0, 1 or 2 at the sprite's screen
        // position. Any other value draws no marker.
        if (this.markerIndex > 0) {
            switch (GameData.animSpeed[this.markerIndex]) {
                case 0: {
                    Resources.markerImage.draw(graphics, this.posX - Stage.cameraX, this.posY - Stage.cameraY, 0);
                    return;
                }
                case 1: {
                    Resources.markerImage.draw(graphics, this.posX - Stage.cameraX, this.posY - Stage.cameraY, 1);
                    return;
                }
                case 2: {
                    Resources.markerImage.draw(graphics, this.posX - Stage.cameraX, this.posY - Stage.cameraY, 2);
                    break;
                }
                default:
                    return;
            }
        }
    }
    
    public final void onActivate() {
    }
}
