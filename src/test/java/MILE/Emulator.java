package MILE;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts MILEENTRY in this JVM the way MicroEmulator does, and waits on its game
 * thread.
 */
final class Emulator {

    static void start() {

        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILE.MILEENTRY"});
        await(() -> GameScreen.frameCount > 0);
    }

    /** Ends the game loop as the right soft key does and waits until the MIDlet has quit. */
    static void stop() {

        GameScreen.quit = true;
        GameScreen.stateDone = true;
        await(() -> MILEENTRY.instance == null);
    }

    static void waitFrames(int frames) {

        int end = GameScreen.frameCount + frames;
        await(() -> GameScreen.frameCount >= end);
    }

    static void await(BooleanSupplier condition) {

        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The canvas's offscreen buffer, which GameScreen draws into and flushes to the display. */
    static Image screen() throws Exception {

        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        return (Image) buffer.get(GameScreen.game);
    }

    static int pixel(Image image, int x, int y) {

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
