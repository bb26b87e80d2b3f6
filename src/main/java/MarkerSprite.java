import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarkerSprite extends MapSprite {
    public MarkerSprite(final Image image, final byte[][] array, final byte[][][] array2, final byte[][] array3,
            final short[][] array4) {
        super(image, array, array2, array3, array4);
    }
    
    public final void readExtra(final byte[] array) {
        this.markerIndex = array[13];
        if (this.markerIndex > 0 && Resources.markerImage == null) {
            Resources.markerImage = Loader.load("/u/biaozhi");
        }
    }
    
    @Override
    public final void drawWithBubble(final Graphics graphics) {
        super.drawWithBubble(graphics);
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
