// The MIDlet start class: keeps the one Midlet instance, shows the GameView canvas and starts its thread.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private boolean started = false;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        // On a later startApp the display is left alone: the SMS prompt may be current.
        if (started) {
            return;
        }
        started = true;
        GameView view = GameView.getInstance();
        Display.getDisplay(this).setCurrent(view);
        new Thread(view).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Audio.stop();
        notifyDestroyed();
    }
}
