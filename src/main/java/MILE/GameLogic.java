/*
 * Runs a one-screen sound setting: each frame reads the soft keys from GameScreen, flips the sound
 * flag or requests quitting, and redraws the flag and the two key labels. enterState must run
 * before updateFrame, which reads the font it loads; leaveState saves the flag under storeName and
 * releases the font and clip. The saved data is the one sound boolean.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MILE/GameLogic.java - game states and settings
 */

final class GameLogic {

    static final String storeName = "MILE";

    static Font font;
    static Sound sound;
    /**
     * Set by handleEvent; while true, updateFrame neither reads keys nor draws, so the last frame
     * stays on screen.
     */
    static boolean paused = false;


    //*************************************************************************
    //
    //   STATES
    //
    //*************************************************************************

    static final void init() {

        GameScreen.loadState(storeName);
    }

    static final void enterState() {

        font = GameScreen.loadFont("/font");
        sound = GameScreen.loadSound("/sound.mid");
    }

    static final void updateFrame() {

        if (paused) {

            return;
        }

        // left soft key switches the sound setting
        if ((GameScreen.pressedKeys & 0x20) != 0) {

            // pressedKeys holds a press for one frame only, so a held key flips the flag once.
            GameScreen.soundEnabled = !GameScreen.soundEnabled;

            if (GameScreen.soundEnabled) {

                GameScreen.playSound(sound, 1);

            } else {

                GameScreen.stopSound(sound);
            }
        }

        // right soft key ends the program
        if ((GameScreen.pressedKeys & 0x40) != 0) {

            GameScreen.quit = true;
            // Both flags are set, as Emulator.stop does, to end the state and the program.
            GameScreen.stateDone = true;
        }

        // Clearing the whole screen each frame is what wipes anything drawn over it once a pause
        // ends.
        GameScreen.fillRect(0, 0, 176, 220, 0x000000);

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameScreen.soundEnabled ? "SOUND ON" : "SOUND OFF");
        // Font.alignment is shared, so each label sets it first: 1 centres on x 88, 0 starts at x
        // 2, 2 ends at x 174.
        Font.alignment = 1;
        GameScreen.drawText(font, 88, 104);

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("SOUND");
        Font.alignment = 0;
        // 218 minus lineHeight keeps each label's bottom 2 pixels above the bottom edge.
        GameScreen.drawText(font, 2, 218 - font.lineHeight);

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("EXIT");
        Font.alignment = 2;
        GameScreen.drawText(font, 174, 218 - font.lineHeight);
    }

    static final void leaveState() {

        GameScreen.saveState(storeName);
        sound = GameScreen.releaseSound(sound);
        font = GameScreen.freeFont(font);
    }


    //*************************************************************************
    //
    //   EVENTS
    //
    //*************************************************************************

    static final void handleEvent(int event) {

        // 1 is sent when the canvas is hidden, 2 when it is shown
        if (event == 1) {

            paused = true;
            // Showing the canvas again does not restart the clip.
            GameScreen.stopSound(sound);

        } else if (event == 2) {

            paused = false;
        }
    }


    //*************************************************************************
    //
    //   SAVE DATA
    //
    //*************************************************************************

    static final void readSaveData(DataInputStream dis) throws IOException {

        // Must read exactly what writeSaveData writes, one boolean.
        GameScreen.soundEnabled = dis.readBoolean();
    }

    static final void writeSaveData(DataOutputStream dos) throws IOException {

        dos.writeBoolean(GameScreen.soundEnabled);
    }
}
