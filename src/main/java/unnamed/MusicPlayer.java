package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Simple MIDI player used by the game.
 */
public final class MusicPlayer {

    /**
     * Shared player instance.
     */
    public static Player player = null;

    /**
     * Volume step; the player volume level is set to 25 times this value.
     */
    public static int volume = 2;

    /**
     * Load a track.
     *
     * logicalId:
     * - 1 => play
     * - 2 => fire
     * - default: play
     */
    private static void openTrack(int logicalId) {
        if (player != null) {
            stop();
        }

        String resourcePath = null;
        switch (logicalId) {
            case 1:
                resourcePath = "/play.mid";
                break;
            case 2:
                resourcePath = "/fire.mid";
                break;
        }

        if (resourcePath == null) {
            resourcePath = "/play.mid";
        }

        InputStream inputStream = null;
        try {
            inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);

            String mime = "audio/midi";

            player = Manager.createPlayer(inputStream, mime);
            if (player != null) {
                // realize and prefetch may be asynchronous; these loops spin until the player is
                // realized and then prefetched.
                player.realize();
                while (player.getState() != Player.REALIZED) {
                    // Wait until realized
                }
                player.prefetch();
                while (player.getState() != Player.PREFETCHED) {
                    // Wait until prefetched
                }
                // -1 loops the track indefinitely.
                player.setLoopCount(-1);
                inputStream.close();
            }
        } catch (Exception ignored) {
            // Errors are ignored; the stream is still closed.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Play a track by logical id.
     */
    public static final void play(int logicalId) {
        if (player != null) {
            stop();
        }

        openTrack(logicalId);
        if (player == null) {
            return;
        }

        // An already started player is left as is.
        if (player.getState() == Player.STARTED) {
            return;
        }

        try {
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // Volume 2 gives level 50 of the 0 to 100 range.
            vc.setLevel(volume * 25);
            player.start();
        } catch (Exception ignored) {
            // Errors are ignored.
        }
    }

    /**
     * Stop a started player and release it.
     */
    public static final void stop() {
        if (player != null) {
            // Only a started player is stopped; every player is closed.
            if (player.getState() != Player.STARTED) {
                player.close();
                player = null;
                System.gc();
            } else {
                try {
                    player.stop();
                } catch (Exception ignored) {
                    // Errors are ignored.
                }
                player.close();
                player = null;
                System.gc();
            }
        }
    }
}
