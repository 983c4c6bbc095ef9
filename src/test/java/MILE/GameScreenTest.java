/*
 * Exercises GameScreen's helpers directly, each test pointing GameScreen.graphics at a fresh 40x40
 * image and checking pixels, counters and return values. Untouched pixels read white, since a
 * newly created mutable image starts white. Checks cover key bookkeeping, the record store, image
 * loading and blits, palette replacement, clipped shapes, text layout, sound and resource reads.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

/**
 * The helpers behind the jobs, called with the game thread stopped so that nothing races them.
 */
public class GameScreenTest {

    // the palette of sheet.png, a 4x2 image whose pixel (x, y) takes entry y * 4 + x
    static final int[] SHEET = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x808080};

    Image image;

    @BeforeClass
    public static void startAndStop() {

        Emulator.start();
        Emulator.stop();
    }

    @Before
    public void drawOffscreen() {

        image = Image.createImage(40, 40);
        GameScreen.graphics = image.getGraphics();
        GameScreen.clipLeft = 0;
        GameScreen.clipTop = 0;
        // The clip window is the full 176x220 screen, wider than the image, so only tests that
        // narrow it see clipping.
        GameScreen.clipRight = 176;
        GameScreen.clipBottom = 220;
        GameScreen.offsetX = 0;
        GameScreen.offsetY = 0;
        Font.alignment = 0;
    }

    int pixel(int x, int y) {

        return Emulator.pixel(image, x, y);
    }

    static void text(String text) {

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(text);
    }

    @Test
    public void keysSetClearAndReportPressesForOneFrame() {

        GameScreen game = GameScreen.game;
        GameScreen.clearKeys();
        game.keyPressed(-6);
        game.keyPressed(-1);
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyPressed(Canvas.KEY_STAR);
        game.keyPressed(Canvas.KEY_POUND);
        // Each key sets its own bit: left soft key 0x20, -1 0x1, digit 5 0x10000, star 0x400000,
        // pound 0x800000.
        assertEquals(0x20 | 0x1 | 0x10000 | 0x400000 | 0x800000, GameScreen.keyState);
        game.keyReleased(-1);
        game.keyReleased(Canvas.KEY_STAR);
        game.keyReleased(Canvas.KEY_POUND);
        game.keyPressed(-8);
        game.keyReleased(-8);
        // Releasing clears a bit, except the soft key's 0x20, which stays until a frame has seen
        // it; -8 pressed and released leaves no bit.
        assertEquals(0x20 | 0x10000, GameScreen.keyState);

        GameScreen.updateKeys();
        assertEquals(0x20 | 0x10000, GameScreen.pressedKeys);
        // the soft key is dropped after one frame, the held digit is not reported again
        assertEquals(0x10000, GameScreen.keyState);
        GameScreen.updateKeys();
        // pressedKeys holds only bits new since the previous frame, so the held digit 5 reads as 0
        // while curKeyState still holds it.
        assertEquals(0, GameScreen.pressedKeys);
        assertEquals(0x10000, GameScreen.curKeyState);

        game.keyPressed(Canvas.KEY_NUM1);
        GameScreen.updateKeys();
        assertEquals(0x1000, GameScreen.pressedKeys);
        game.hideNotify();
        // Hiding the canvas clears all four key words checked here, so no key stays down after a
        // pause.
        assertEquals(0, GameScreen.keyState | GameScreen.curKeyState | GameScreen.prevKeyState | GameScreen.pressedKeys);
    }

    @Test
    public void savedDataIsReplacedWithRecordIdMinusOneAndAMissingOrFullStoreChangesNothing() throws Exception {

        RecordStore store = RecordStore.openRecordStore("replaced", true);
        store.addRecord(new byte[] {0}, 0, 1);
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();

        GameScreen.recordId = -1;
        GameScreen.soundEnabled = true;
        // The store starts with two records; with recordId -1 the save leaves a single record, id
        // 1, holding the sound flag true.
        GameScreen.saveState("replaced");
        // Record 1 is now the store's only record, and recordId is set to match it.
        GameScreen.recordId = 1;
        store = RecordStore.openRecordStore("replaced", false);
        assertEquals(1, store.getNumRecords());
        assertTrue(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
        store.closeRecordStore();

        GameScreen.soundEnabled = false;
        assertTrue(GameScreen.loadState("missing"));
        // A missing store counts as success and leaves the flag as it was.
        assertFalse(GameScreen.soundEnabled);

        // with storage full no store opens, and the save gives up without an exception
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Every call on this manager throws RecordStoreFullException.
        Object full = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {RecordStoreManager.class}, (proxy, method, args) -> {
            throw new RecordStoreFullException();
        });
        // Only getRecordStoreManager is redirected; every other call goes on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? full : method.invoke(emulator, args)));
        try {
            assertTrue(GameScreen.saveState("full"));
        } finally {
            // Restoring the emulator keeps storage working for the other tests.
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    @Test
    public void imagesLoadFreeAndDrawRegionsWithinTheClip() {

        int bytes = GameScreen.imageBytes;
        SpriteImage sheet = GameScreen.loadImage("/sheet");
        assertEquals(4, sheet.width);
        assertEquals(2, sheet.height);
        // The 4x2 sheet adds 16 bytes, 2 per 16-bit pixel; a missing file returns null and adds
        // nothing.
        assertEquals(bytes + 16, GameScreen.imageBytes);
        assertNull(GameScreen.loadImage("/missing"));
        assertEquals(bytes + 16, GameScreen.imageBytes);

        GameScreen.drawImage(sheet, 1, 1);
        for (int i = 0; i < 8; i++) {
            assertEquals(SHEET[i], pixel(1 + i % 4, 1 + i / 4));
        }

        // columns 1 and 2 of the sheet, then mirrored
        GameScreen.drawSpriteRegion(sheet, 10, 10, 2, 2, 1, 0, 0);
        assertEquals(SHEET[1], pixel(10, 10));
        // Row 1, column 2 is entry 4 + 2 = 6; the region is 2 wide, so x 12 stays white.
        assertEquals(SHEET[6], pixel(11, 11));
        assertEquals(0xFFFFFF, pixel(12, 10));
        GameScreen.drawSpriteRegion(sheet, 20, 10, 2, 2, 1, 0, 1);
        // Mirrored, column 2 comes first at x 20, and row 1 column 1, entry 5, lands at x 21.
        assertEquals(SHEET[2], pixel(20, 10));
        assertEquals(SHEET[5], pixel(21, 11));

        // across the left edge of the clip window only the inner column is drawn
        GameScreen.clipLeft = 31;
        GameScreen.drawSpriteRegion(sheet, 30, 20, 2, 1, 0, 0, 0);
        assertEquals(0xFFFFFF, pixel(30, 20));
        // clipLeft 31 cuts off x 30, so only sheet column 1 shows, at x 31.
        assertEquals(SHEET[1], pixel(31, 20));

        // wholly outside it, the blit is skipped and the clip is left alone
        GameScreen.graphics.setClip(0, 0, 7, 7);
        GameScreen.drawSpriteRegion(sheet, 0, 0, 2, 1, 0, 0, 0);
        // x 0 and 1 lie left of clipLeft 31, so nothing is drawn; pixel (1, 1) keeps entry 0 from
        // the earlier drawImage.
        assertEquals(7, GameScreen.graphics.getClipWidth());
        assertEquals(SHEET[0], pixel(1, 1));

        assertNull(GameScreen.freeImage(sheet));
        assertEquals(bytes, GameScreen.imageBytes);
        GameScreen.freeImage(sheet);
        assertEquals(bytes, GameScreen.imageBytes);
    }

    @Test
    public void paletteColoursReplaceTheImagesOwn() {

        int[] colors = {0x102030, 0x405060, 0x708090, 0xA0B0C0, 0xD0E0F0, 0x112233, 0x445566, 0x778899};
        // the palette data starts at byte 41 of the file, and its CRC follows it
        byte[] plte = new byte[4 + colors.length * 3];
        System.arraycopy("PLTE".getBytes(), 0, plte, 0, 4);
        for (int i = 0; i < colors.length; i++) {
            plte[4 + i * 3] = (byte) (colors[i] >> 16);
            plte[5 + i * 3] = (byte) (colors[i] >> 8);
            plte[6 + i * 3] = (byte) colors[i];
        }
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, as PNG requires, so PLTE is part of its
        // input.
        crc.update(plte);

        // Entry i of colors takes the place of the file's entry i, so each pixel shows colors[y *
        // 4 + x].
        SpriteImage sheet = GameScreen.loadImagePalette("/sheet", 1024, colors, 41, colors.length, (int) crc.getValue());
        GameScreen.drawImage(sheet, 0, 0);
        for (int i = 0; i < 8; i++) {
            assertEquals(colors[i], pixel(i % 4, i / 4));
        }
        assertNull(GameScreen.loadImagePalette("/missing", 1024, colors, 41, colors.length, 0));
    }

    @Test
    public void shapesTakeTheOffsetAndStayInTheClipWindow() {

        GameScreen.offsetX = 5;
        GameScreen.offsetY = 5;
        GameScreen.clipLeft = 10;
        GameScreen.clipTop = 10;
        GameScreen.clipRight = 30;
        GameScreen.clipBottom = 30;

        GameScreen.fillRect(0, 0, 8, 8, 0xFF0000);
        assertEquals(0xFFFFFF, pixel(9, 9));
        // The 8x8 rect lands at 5 to 12 after the offset, and the clip keeps only 10 to 12.
        assertEquals(0xFF0000, pixel(12, 12));
        assertEquals(0xFFFFFF, pixel(13, 13));

        GameScreen.drawRect(0, 0, 100, 100, 0x00FF00);
        assertEquals(0x00FF00, pixel(29, 20));
        assertEquals(0x00FF00, pixel(20, 29));
        assertEquals(0xFFFFFF, pixel(30, 20));
        // The 100-pixel outline is clamped to the window, so its right and bottom sides fall on
        // 29, the last inside column and row, while 30 and the interior stay white.
        assertEquals(0xFFFFFF, pixel(20, 20));

        GameScreen.drawLine(0, 15, 100, 15, 0x0000FF);
        assertEquals(0xFFFFFF, pixel(9, 20));
        assertEquals(0x0000FF, pixel(15, 20));
        // The line runs along y 20 from x 5, and only x 10 to 29 are drawn.
        assertEquals(0xFFFFFF, pixel(30, 20));
    }

    @Test
    public void textIsMeasuredAlignedJustifiedAndSwitchedToTheFallback() {

        Font fixed = GameScreen.loadFontSheet("/sheet", "/fixed", null, 0);
        Font prop = GameScreen.loadFontSheet("/sheet", "/prop", null, 0);
        text("ABA");
        assertEquals(8, GameScreen.measureText(fixed));
        assertEquals(7, GameScreen.measureText(prop));
        // '?' is not in the font and counts as spaceWidth
        text("A?B");
        assertEquals(11, GameScreen.measureText(prop));

        // Blackening the image makes untouched pixels read 0 rather than white below.
        GameScreen.fillRect(0, 0, 40, 40, 0);
        text("AB");
        Font.alignment = 1;
        assertEquals(5, GameScreen.drawText(prop, 20, 0));
        assertEquals(SHEET[0], pixel(18, 0));
        // drawText returns the width 5; centred on x 20 it starts at 20 - 5 / 2 = 18, so A sits at
        // 18 and B at 20.
        assertEquals(SHEET[1], pixel(20, 0));
        Font.alignment = 2;
        GameScreen.drawText(prop, 20, 2);
        // Right-aligned, the text ends at x 20 and starts at 20 - 5 = 15.
        assertEquals(SHEET[0], pixel(15, 2));

        // the 3 spare pixels of the box go to the 2 spaces
        text("A A A");
        Font.alignment = 3;
        prop.boxWidth = 20;
        GameScreen.drawText(prop, 0, 4);
        assertEquals(1, prop.gapExtra);
        assertEquals(1, prop.gapRemainder);
        // 3 spare pixels over 2 gaps: gapExtra is 3 / 2 = 1 and gapRemainder is 3 % 2 = 1.
        assertEquals(2, prop.gapLimit);
        assertEquals(SHEET[0], pixel(9, 4));
        // The second and third A land at x 9 and 19 once the gaps are widened.
        assertEquals(SHEET[0], pixel(19, 4));
        assertEquals(2, GameScreen.countSpaces(GameScreen.textBuffer));

        // character 172 switches to the fallback and back
        prop.fallback = fixed;
        text("A\u00acB\u00acA");
        Font.alignment = 0;
        assertEquals(6, GameScreen.measureText(prop));
        GameScreen.drawText(prop, 0, 10);
        assertEquals(SHEET[0], pixel(0, 10));
        assertEquals(SHEET[2], pixel(2, 10));
        assertEquals(SHEET[3], pixel(3, 10));
        // The fixed B covers sheet columns 2 and 3 in row 0 only, so the row below stays black.
        assertEquals(0, pixel(2, 11));
        // After the second switch, A is drawn in prop again at x 5.
        assertEquals(SHEET[0], pixel(5, 10));
    }

    @Test
    public void soundNeedsTheSettingAndAClip() {

        assertNull(GameScreen.loadSound("/missing.mid"));
        Sound sound = GameScreen.loadSound("/sound.mid");
        assertNotNull(sound);
        GameScreen.soundEnabled = false;
        // playSound fails while the setting is off or the clip is null, and succeeds only with
        // both.
        assertFalse(GameScreen.playSound(sound, 1));
        GameScreen.soundEnabled = true;
        assertFalse(GameScreen.playSound(null, 1));
        assertTrue(GameScreen.playSound(sound, 1));
        assertFalse(GameScreen.stopSound(null));
        assertNull(GameScreen.releaseSound(null));
        GameScreen.releaseSound(sound);
    }

    @Test
    public void readBytesFillsAtMostTheArray() throws Exception {

        byte[] file = new byte[111];
        InputStream in = GameScreen.getResourceStream("/sheet.png");
        new DataInputStream(in).readFully(file);

        byte[] head = new byte[20];
        assertEquals(20, GameScreen.readBytes("/sheet.png", head));
        for (int i = 0; i < head.length; i++) {
            assertEquals(file[i], head[i]);
        }
        // An array longer than the file gets only the file's 111 bytes, and a missing resource
        // reads 0.
        assertEquals(111, GameScreen.readBytes("/sheet.png", new byte[1024]));
        assertEquals(0, GameScreen.readBytes("/missing", new byte[8]));
    }
}
