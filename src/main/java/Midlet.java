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
        // Back from a pause with the canvas current, show the pause screen as showNotify does.
        if (started) {
            if (GameView.getInstance().isShown()) {
                GameView.getInstance().showNotify();
            }
            return;
        }
        started = true;
        GameView view = GameView.getInstance();
        Display.getDisplay(this).setCurrent(view);
        new Thread(view).start();
    }

    // Pauses the game as hiding the canvas does (not while the SMS prompt is sending).
    protected void pauseApp() {
        GameView.getInstance().hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        Audio.stop();
        notifyDestroyed();
    }
}
