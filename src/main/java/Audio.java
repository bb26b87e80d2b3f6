// Music and volume through MMAPI: plays "/m/<id>.mid" looping at volume 0..8; any failure means silence.
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Audio {
    /** 0..8; 0 is silent. */
    public static int volume;
    /** The last requested track id, -1 for none. */
    public static int music = -1;
    private static Player player;

    // Volume 0 stops the music; the track already playing only changes its level; any other track
    // is (re)started, looping.
    public static void play(int id) {
        boolean same = player != null && music == id;
        music = id;
        if (volume <= 0) {
            stop();
            return;
        }
        try {
            if (!same) {
                stop();
                InputStream in = Audio.class.getResourceAsStream("/m/" + id + ".mid");
                if (in == null) {
                    return;
                }
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.setLoopCount(-1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 100 / 8);
            }
            player.start();
        } catch (Throwable t) {
            stop();
        }
    }

    // Stops and closes the player; music keeps the track id so it can be played again.
    public static void stop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Throwable t) {
        }
        player = null;
    }
}
