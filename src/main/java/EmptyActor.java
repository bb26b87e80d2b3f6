import javax.microedition.lcdui.Graphics;

// Kind-2 actor with no sheet: an invisible trigger zone that only has its loaded box.
public final class EmptyActor extends Sprite3 {

    public EmptyActor() {
        super();
    }

    public final void applyData(final byte[] data) {
    }

    public final void update() {
    }

    public final void draw(final Graphics graphics) {
    }

    public final void updateAnimation() {
    }
}
