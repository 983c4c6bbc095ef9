/*
 * Wraps a platform AudioClip. load builds the clip from sourceUrl, play stops any current playback
 * before starting again, and release only stops it.
 */
package MILE;

import com.samsung.util.AudioClip;

/**
 * MILE/Sound.java - in-game sound class
 */

public final class Sound {
    
    AudioClip clip;

    String sourceUrl;

    //
    // CORE SOUND OPERATIONS
    //

    final boolean load() {

        try {
            clip = new AudioClip(1, sourceUrl);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    final boolean play(int loopCount, int vol) {

        // stop returns false when no clip was loaded, which also makes play fail.
        if (!stop()) {

            return false;
        }

        clip.play(loopCount, vol);
        return true;
    }
    
    
    final boolean stop() {

        if (clip != null) {

            clip.stop();
            return true;
        }

        return false;
    }
    

    final boolean release() {

        return stop();
    }
}
