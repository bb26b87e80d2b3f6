// A screen run by GameView: enter when it becomes current, update once per frame, paint, stop when it is left.
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void enter();

    void update();

    void paint(Graphics g);

    void stop();
}
