/*
 * Stand-in for the handset vendor's com.samsung.util.AudioClip, which no package registry serves.
 * It holds only the members MILE.Sound calls and plays the clip through javax.microedition.media.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip {

    private Player player;

    public AudioClip(int type, String name) throws IOException {

        InputStream in = AudioClip.class.getResourceAsStream(name);

        if (in == null) {

            throw new IOException("no resource " + name);
        }

        try {
            // only a .mid suffix selects MIDI, as in SoundPlayer
            player = Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");

        } catch (Exception e) {
            in.close();
            throw new IOException(e.toString());
        }
    }

    public void play(int loopCount, int volume) {

        // A machine without a sound device fails here; the caller's frame goes on regardless.
        try {
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {

        try {
            player.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
