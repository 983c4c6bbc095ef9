/*
 * Wraps one media Player built from a named resource. load opens the stream through
 * GameScreen.getResourceStream, chooses the content type from the file suffix, prefetches the
 * player and rewinds it. play restarts from time zero with a loop count, and stop and release tear
 * the player down. load must succeed before play can start anything, because play, stop and
 * release all return false while player is null.
 */
package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    String resourceName;
    Player player;
    int errorCode = 0;

    final boolean load() {
        InputStream in = null;
        try {
            in = GameScreen.getResourceStream(this.resourceName);
            // Any name that does not end in ".mid" is handed to the player as WAV.
            if (this.resourceName.endsWith(".mid")) {
                this.player = Manager.createPlayer(in, "audio/midi");
            } else {
                this.player = Manager.createPlayer(in, "audio/x-wav");
            }
            this.player.prefetch();
            this.player.realize();
            this.player.setMediaTime(0L);
            // The stream is closed only after the player has been prefetched and rewound.
            in.close();
            return true;
        } catch (Exception e) {
            // the stream is closed on failure too
            try {
                in.close();
            } catch (Exception closeFailed) {
            }
            return false;
        }
    }

    final boolean play(int loopCount, int track) {
        // Stopping first means a sound that is already playing restarts from time zero instead of
        // failing to start.
        this.stop();
        this.errorCode = 0;
        if (this.player != null) {
            try {
                Thread.yield();
                this.player.setMediaTime(0L);
                this.player.setLoopCount(loopCount);
                this.player.start();
                return true;
            } catch (Exception e) {
                String message = e.getMessage();
                // errorCode becomes 1 only for an exception whose message ends in "-18". Every
                // other failure leaves it at 0, which was reset above.
                if (message != null && message.endsWith("-18")) {
                    this.errorCode = 1;
                }
                return false;
            }
        }
        return false;
    }

    final boolean stop() {
        if (this.player == null) {
            return false;
        }
        try {
            this.player.stop();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final boolean release() {
        // Returns false without closing when there is no player or stop fails. If close throws,
        // player stays set and true is still returned.
        if (!this.stop()) {
            return false;
        }
        try {
            this.player.close();
            this.player = null;
        } catch (Exception exception) {
        }
        return true;
    }
}
