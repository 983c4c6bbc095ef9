package MILE;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hiddenCanvasPausesTheLogicAndShowingResumesIt() throws Exception {

        Emulator.start();
        GameScreen.game.hideNotify();
        // the frame under way when the canvas was hidden may still draw
        Emulator.waitFrames(2);

        // a mark on the screen stays while paused, and the next frame after showing clears it
        Image screen = Emulator.screen();
        Graphics g = screen.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        Emulator.waitFrames(3);
        assertEquals(0xFF0000, Emulator.pixel(screen, 1, 1));

        GameScreen.game.showNotify();
        Emulator.await(() -> Emulator.pixel(screen, 1, 1) == 0);
        Emulator.stop();
    }
}
