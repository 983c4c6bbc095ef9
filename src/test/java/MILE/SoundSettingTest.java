/*
 * Drives the running program through its soft keys: with a fresh in-memory store sound starts on,
 * the left soft key turns it off, the right soft key quits, and record 1 of storeName must then
 * hold false.
 */
package MILE;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundSettingTest {

    @Test
    public void leftSoftKeySwitchesSoundAndRightSoftKeySavesItAndQuits() throws Exception {

        Emulator.start();
        assertTrue(GameScreen.soundEnabled);

        GameScreen.game.keyPressed(-6);
        Emulator.await(() -> !GameScreen.soundEnabled);
        GameScreen.game.keyReleased(-6);

        GameScreen.game.keyPressed(-7);
        Emulator.await(() -> MILEENTRY.instance == null);
        assertNull(MILEENTRY.instance);

        RecordStore store = RecordStore.openRecordStore(GameLogic.storeName, false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertFalse(new DataInputStream(new ByteArrayInputStream(saved)).readBoolean());

        GameScreen.soundEnabled = true;
        // loadState reads the saved false back over a true flag.
        GameScreen.loadState(GameLogic.storeName);
        assertFalse(GameScreen.soundEnabled);
    }
}
