/*
 * Starts the program, checks that frames keep running, then stops it and draws "SOUND ON" the same
 * way into a spare 176x220 image to compare with the final screen.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startRunsFramesAndShowsTheSoundSettingInTheFont() throws Exception {

        Emulator.start();
        int frames = GameScreen.frameCount;
        Emulator.waitFrames(3);
        assertTrue(GameScreen.frameCount > frames);
        Emulator.stop();

        // "SOUND ON" drawn with the shipped font on a black screen is what the middle rows show
        Image expected = Image.createImage(176, 220);
        // With the game thread stopped, GameScreen.graphics can be pointed at the spare image
        // without racing a frame.
        GameScreen.graphics = expected.getGraphics();
        GameScreen.fillRect(0, 0, 176, 220, 0);
        Font font = GameScreen.loadFont("/font");
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("SOUND ON");
        Font.alignment = 1;
        GameScreen.drawText(font, 88, 104);

        Image screen = Emulator.screen();
        int lit = 0;
        for (int y = 100; y < 120; y++) {
            for (int x = 0; x < 176; x++) {
                assertEquals(Emulator.pixel(expected, x, y), Emulator.pixel(screen, x, y));
                lit += Emulator.pixel(screen, x, y) != 0 ? 1 : 0;
            }
        }
        // Requiring over 40 lit pixels rules out two matching blank rows.
        assertTrue(lit > 40);
    }
}
