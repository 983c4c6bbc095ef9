/*
 * Runs the game on one thread that repeatedly enters a GameLogic state, renders frames at a fixed
 * rate until stateDone is set, then leaves that state, and closes the MIDlet once quit is set.
 * Frames draw through static helpers that add offsetX/offsetY and crop each blit to the clip
 * bounds, using the shared graphics that renderFrame sets each frame. Key events fill keyState on
 * the event thread, and updateKeys copies it once per frame into curKeyState and pressedKeys.
 * Other helpers load images, fonts and sounds from resources, track image memory, draw bitmap text
 * from textBuffer, and save or load a record store through GameLogic.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MILE/GameScreen.java - main game and UI canvas
 */

final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Single canvas instance, built when the class loads. Its constructor also creates the
     * GameLogic object, and MILEENTRY shows this same instance.
     */
    static GameScreen game = new GameScreen();
    /**
     * Set once by startGame, so later startApp calls do not start a second loop thread.
     */
    private volatile Thread thread = null;

    /**
     * Read only between states in run, so setting it ends the loop after the current state
     * finishes.
     */
    static boolean quit = false;
    /**
     * Cleared by run at each state entry. The frame loop spins until it becomes true.
     */
    static boolean stateDone = false;
    /**
     * Target frame rate. run renders a frame when more than 1000/fps ms have passed, so 15 gives
     * frames at least 67 ms apart, because the integer 66 must be exceeded.
     */
    static int fps = 15;
    /**
     * Shared text source for drawText, measureText and countSpaces. loadFontSheet also overwrites
     * it while reading character codes, so text must be placed here after fonts are loaded.
     */
    static StringBuffer textBuffer = new StringBuffer(32);
    /**
     * Raised only by run's frame loop, not by repaintFrame.
     */
    static int frameCount = 0;

    /**
     * Target for all draw helpers. renderFrame replaces it each frame before GameLogic draws.
     */
    static Graphics graphics;
    /**
     * Raised by both image loaders and lowered by freeImage with the same width*height*2 formula,
     * so it stays balanced only if every loaded image goes through freeImage.
     */
    static int imageBytes = 0; // estimated memory used by images, in bytes
    /**
     * Drawing bounds in screen pixels; right and bottom are exclusive. The defaults match the
     * 176x220 size passed to sizeChanged in run.
     */
    static int clipLeft = 0, clipTop = 0, clipRight = 176, clipBottom = 220;
    /**
     * Added to every coordinate given to the draw helpers; clipping then happens in screen space.
     */
    static int offsetX = 0, offsetY = 0;

    /**
     * Written by keyPressed and keyReleased on the event thread while holding the canvas lock. The
     * bit layout is listed below.
     */
    static int keyState; 		 // the current status of all keys
    static int prevKeyState; 	 // key status in the previous game frame
    static int curKeyState; 	 // key status in the current game frame
    /**
     * Recomputed each frame as the bits set now but not in the previous frame.
     */
    static int pressedKeys;      //  .. one-timer, fires only once when key is pressed
    // 0x000001 - key code -1
    // 0x000002 - key code -2
    // 0x000004 - key code -3
    // 0x000008 - key code -4
    // 0x000010 - key code -5
    // 0x000020 - key code -6
    // 0x000040 - key code -7
    // 0x001000 - key '1'
    // 0x002000 - key '2'
    // 0x004000 - key '3'
    // 0x008000 - key '4'
    // 0x010000 - key '5'
    // 0x020000 - key '6'
    // 0x040000 - key '7'
    // 0x080000 - key '8'
    // 0x100000 - key '9'
    // 0x200000 - key '0'
    // 0x400000 - key '*'
    // 0x800000 - key '#'

    static int recordId = 1;
    /**
     * Checked only by playSound. stopSound and releaseSound work whatever its value.
     */
    static boolean soundEnabled = true;


    //*************************************************************************
    //
    //   MAIN THREAD AND RENDERER
    //
    //*************************************************************************

    public GameScreen() {
        // false keeps key events flowing to keyPressed and keyReleased instead of having
        // GameCanvas suppress them.
        super(false);
        // The new instance is not kept here; this file reaches GameLogic only through static
        // calls.
        new GameLogic();
    }

    /**
     * Called from startApp, which the platform may call again after a pause. The thread check
     * makes those later calls do nothing.
     */
    public final void startGame() {

        if (thread != null) {
            return;
        }

        //  (re)start visualizer and engine thread
        thread = new Thread(this);
        thread.start();
    }

    // EVENT HANDLER - on show
    protected final void showNotify() {

        // Passes code 2 to GameLogic on show and code 1 on hide; what the codes do is handled in
        // GameLogic.
        GameLogic.handleEvent(2);
    }

    // EVENT HANDLER - on hide
    protected final void hideNotify() {

        GameLogic.handleEvent(1);
        // Drops all held and pending key bits, so a key released while the canvas was hidden does
        // not stay down.
        clearKeys();
    }

    // MAIN RUN METHOD
    public final void run() {

        // time starts at 0, so the first frame renders at once.
        long time = 0, now;

        setFullScreenMode(true);
        // The size is reported as a fixed 176x220 rather than read from the device, matching the
        // default clip bounds.
        sizeChanged(176, 220);

        // Set before GameLogic.init so any drawing during init has a target.
        graphics = getGraphics();
        GameLogic.init();

        while (!quit) {

            // Fetched once per state and reused for each of its frames; renderFrame copies it into
            // graphics.
            Graphics g = getGraphics();

            // Each pass runs one state: enterState, frames until stateDone, then leaveState; quit
            // is checked only between states.
            GameLogic.enterState();
            stateDone = false;

            while (!stateDone) {

                // The loop spins without sleeping between frames and yields only after a frame is
                // drawn.
                if (((now = System.currentTimeMillis()) - time) > 1000 / fps) {

                    time = now;
                    // Keys are sampled before drawing, so GameLogic.updateFrame sees this frame's
                    // pressedKeys.
                    updateKeys();
                    renderFrame(g);
                    Thread.yield();
                    frameCount++;
                }
            }

            GameLogic.leaveState();
        }

        // Reached only after quit is set and the last state's leaveState has run.
        MILEENTRY.quitApp();
    }


    /**
     * Order matters: graphics must point at g before updateFrame draws, and flushGraphics then
     * copies the off-screen buffer to the display.
     */
    static final void renderFrame(Graphics g) {

        graphics = g;
        GameLogic.updateFrame();
        game.flushGraphics();
    }


    static final int abs(int val) {

        return val >= 0 ? val : -val;
    }


    //*************************************************************************
    //
    //   IMAGES AND DRAWING
    //
    //*************************************************************************

    static final SpriteImage loadImage(String fileName) {

        SpriteImage spriteImage = new SpriteImage();

        try {
            // Always appends .png. Returns null if the resource can't be loaded, which the draw
            // helpers accept and skip.
            spriteImage.image = Image.createImage(fileName + ".png");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        spriteImage.width = spriteImage.image.getWidth();
        spriteImage.height = spriteImage.image.getHeight();
        // The estimate assumes 16-bit pixels, so a 64x32 image adds 4096.
        imageBytes += spriteImage.width * spriteImage.height * 2; // 2 bytes per pixel

        return spriteImage;
    }


    /**
     * Reads a PNG of at most fileSize bytes into memory, optionally overwrites palette bytes at
     * texturePos, then decodes the image from that byte array.
     */
    static final SpriteImage loadImagePalette(String fileName, int fileSize, int[] colors, int texturePos, int numberOfColors, int color) {

        SpriteImage spriteImage = new SpriteImage();
        int numBytes;
        byte fileData[] = null;

        // Appends .png only when it is missing, unlike loadImage.
        if (!fileName.endsWith(".png")) {

            fileName += ".png";
        }

        // A file longer than fileSize is cut to fileSize bytes, because readBytes stops when the
        // buffer is full.
        fileData = new byte[fileSize];

        try {
            // 0 bytes means the resource could not be opened or was empty.
            if ((numBytes = readBytes(fileName, fileData)) == 0) {

                return null;
            }

            // copy palette from 32-bit ARGB format to RGB
            if (colors != null) {

                for (int i = 0; i < numberOfColors; i++) {

                    // Alpha is dropped, so entry 0x00FF8040 gives bytes FF 80 40 at
                    // texturePos+i*3.
                    fileData[texturePos + i * 3 + 0] = (byte) (colors[i] >> 16);
                    fileData[texturePos + i * 3 + 1] = (byte) (colors[i] >> 8 );
                    fileData[texturePos + i * 3 + 2] = (byte)  colors[i];
                }

                // After the colors.length entries, the four bytes of color are written high byte
                // first.
                fileData[texturePos + colors.length * 3 + 0] = (byte) (color >> 24);
                fileData[texturePos + colors.length * 3 + 1] = (byte) (color >> 16);
                fileData[texturePos + colors.length * 3 + 2] = (byte) (color >> 8 );
                fileData[texturePos + colors.length * 3 + 3] = (byte)  color;
            }

            // Only the numBytes actually read are decoded, not the whole buffer.
            spriteImage.image = Image.createImage(fileData, 0, numBytes);

            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        spriteImage.width = spriteImage.image.getWidth();
        spriteImage.height = spriteImage.image.getHeight();
        // counted as loadImage counts it, since freeImage subtracts it
        imageBytes += spriteImage.width * spriteImage.height * 2;

        return spriteImage;
    }
    
    
    /**
     * Returns null so callers can write img = freeImage(img). A null argument returns null. An
     * image whose image field is already null is not subtracted again.
     */
    static final SpriteImage freeImage(SpriteImage spriteImage) {

        if (spriteImage == null) {

            return spriteImage;
        }

        if (spriteImage.image != null) {

            imageBytes -= (spriteImage.width * spriteImage.height * 2);
            spriteImage.image = null;
        }

        return null;
    }

    
    /**
     * Draws a w x h region taken from (sx, sy) at (x, y) plus the offset. Bit 0 of mirror selects
     * TRANS_MIRROR, and bit 1 ORs in TRANS_MIRROR_ROT180.
     */
    static final void drawSpriteRegion(SpriteImage spriteImage, int x, int y, int w, int h, int sx, int sy, int mirror) {

        int anchor = Graphics.TOP | Graphics.LEFT;
        int offScreen = 1, transform;

        transform = Sprite.TRANS_NONE;
        x += offsetX;
        y += offsetY;

        if (spriteImage == null) {

            return;
        }

        if (spriteImage.image == null) {

            return;
        }

        if ((mirror & 1) == 1) {

            transform = Sprite.TRANS_MIRROR;
        }

        if ((mirror & 2) == 2) {

            transform |= Sprite.TRANS_MIRROR_ROT180;
        }

        // skip the blit if no corner of the region lies inside the clip area
        if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) {

            offScreen = 0;
        }

        if (x + w >= clipLeft && x + w < clipRight && y + h >= clipTop && y + h < clipBottom) {

            offScreen = 0;
        }

        if (x >= clipLeft && x < clipRight && y + h >= clipTop && y + h < clipBottom) {

            offScreen = 0;
        }

        if (x + w >= clipLeft && x + w < clipRight && y >= clipTop && y < clipBottom) {

            offScreen = 0;
        }

        if (offScreen == 1) {

            return;
        }
        
        // The blit rectangle is the target cropped to the clip. With clipLeft 0, x -10 and w 30 it
        // becomes blitX 0 and blitW 20.
        int blitX = x;
        int blitY = y;
        int blitW = w;
        int blitH = h;

        if (blitX < clipLeft) {
            
            blitW -= abs(blitX - clipLeft);
            blitX = clipLeft;
        }

        if (blitY < clipTop) {
            
            blitH -= abs(blitY - clipTop);
            blitY = clipTop;
        }

        // Right edge example: blitX 160 and blitW 20 give 180 >= 176, so blitW becomes 16.
        if (blitX + blitW >= clipRight) {
            
            blitW = clipRight - blitX;
        }

        // A rectangle lying wholly outside the clip would get a negative size. Flooring it at 0
        // gives an empty clip, so nothing is drawn.
        if (blitW < 0) {
            
            blitW = 0;
        }

        if (blitY + blitH >= clipBottom) {
            
            blitH = clipBottom - blitY;
        }

        if (blitH < 0) {
            
            blitH = 0;
        }

        // set the clip region for the blit
        graphics.setClip(blitX, blitY, blitW, blitH);
        graphics.clipRect(blitX, blitY, blitW, blitH);

        try {

            // The full region is drawn at the uncropped (x, y) and the clip set above crops it.
            // Exceptions from drawRegion, such as a source region outside the image, are swallowed
            // so the frame goes on.
            graphics.drawRegion(spriteImage.image, sx, sy, w, h, transform, x, y, anchor);
            
        } catch (Exception e) {
        }
    }

    
    /**
     * Draws the whole image at (x, y) plus the offset, cropped as in drawSpriteRegion but with no
     * corner test and no mirroring.
     */
    static final void drawImage(SpriteImage spriteImage, int x, int y) {

        if (spriteImage == null) {

            return;
        }

        if (spriteImage.image == null) {

            return;
        }

        x += offsetX;
        y += offsetY;

        int blitX = x;
        int blitY = y;
        int blitW = spriteImage.width;
        int blitH = spriteImage.height;

        if (blitX < clipLeft) {
            
            blitW -= abs(blitX - clipLeft);
            blitX = clipLeft;
        }

        if (blitY < clipTop) {
            
            blitH -= abs(blitY - clipTop);
            blitY = clipTop;
        }

        if (blitX + blitW >= clipRight) {
            
            blitW = clipRight - blitX;
        }

        if (blitW < 0) {
            
            blitW = 0;
        }

        if (blitY + blitH >= clipBottom) {
            
            blitH = clipBottom - blitY;
        }

        if (blitH < 0) {
            
            blitH = 0;
        }

        graphics.setClip(blitX, blitY, blitW, blitH);
        graphics.clipRect(blitX, blitY, blitW, blitH);
        graphics.drawImage(spriteImage.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    
    static final void drawLine(int x0, int y0, int x1, int y1, int color) {

        x0 += offsetX;
        y0 += offsetY;
        x1 += offsetX;
        y1 += offsetY;
        // A line is clipped to the whole clip area rather than to a box around it.
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.setColor(color);
        graphics.drawLine(x0, y0, x1, y1);
    }
    
    
    /**
     * Draws the outline of the clipped rectangle, so a rectangle crossing the clip edge gets a
     * border drawn along that edge.
     */
    static final void drawRect(int x, int y, int w, int h, int color) {

        x += offsetX;
        y += offsetY;

        int blitX = x;
        int blitY = y;
        int blitW = w;
        int blitH = h;

        if (blitX < clipLeft) {
            
            blitW -= abs(blitX - clipLeft);
            blitX = clipLeft;
        }

        if (blitY < clipTop) {
            
            blitH -= abs(blitY - clipTop);
            blitY = clipTop;
        }

        if (blitX + blitW >= clipRight) {
            
            blitW = clipRight - blitX;
        }

        if (blitW < 0) {
            blitW = 0;
        }

        if (blitY + blitH >= clipBottom) {
            blitH = clipBottom - blitY;
        }
        
        if (blitH < 0) {
            blitH = 0;
        }

        graphics.setClip(blitX, blitY, blitW, blitH);
        graphics.setColor(color);
        // w-1 and h-1 are passed because Graphics.drawRect covers width+1 by height+1 pixels.
        graphics.drawRect(blitX, blitY, blitW - 1, blitH - 1);
    }
    
    
    /**
     * The full offset rectangle is passed to fillRect, and the clip computed below does the
     * cropping.
     */
    static final void fillRect(int x, int y, int w, int h, int color) {

        x += offsetX;
        y += offsetY;

        int blitX = x;
        int blitY = y;
        int blitW = w;
        int blitH = h;

        if (blitX < clipLeft) {

            blitW -= abs(blitX - clipLeft);
            blitX = clipLeft;
        }

        if (blitY < clipTop) {

            blitH -= abs(blitY - clipTop);
            blitY = clipTop;
        }

        if (blitX + blitW >= clipRight) {

            blitW = clipRight - blitX;
        }
        
        if (blitW < 0) {

            blitW = 0;
        }

        if (blitY + blitH >= clipBottom) {

            blitH = clipBottom - blitY;
        }

        if (blitH < 0) {

            blitH = 0;
        }

        graphics.setClip(blitX, blitY, blitW, blitH);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    
    //*************************************************************************
    //
    //   INPUT
    //
    //*************************************************************************

    static final void repaintFrame() {

        // Draws one extra frame at once, outside run's timing. Keys are not sampled and frameCount
        // is not raised.
        Graphics g = game.getGraphics();
        renderFrame(g);
        Thread.yield();
    }

    /**
     * Must run once per frame: pressedKeys holds the bits set now but not last frame, so prev 0x10
     * and cur 0x18 give 0x08.
     */
    static final void updateKeys() {

        // Locked as the key event handlers are, so a key set between the read and the write below
        // is not lost.
        synchronized (game) {

            prevKeyState = curKeyState;
            curKeyState  = keyState;
            pressedKeys  = curKeyState & ~prevKeyState;

            // keys -6 and -7 only stay down for a single frame
            keyState &= ~0x20;
            keyState &= ~0x40;
        }
    }

    /**
     * Resets every key word, so the next updateKeys sees no held keys and no new presses.
     */
    static final void clearKeys() {

        curKeyState  = 0;
        prevKeyState = 0;
        pressedKeys  = 0;
        keyState     = 0;
    }

    // EVENT HANDLER - on key pressed
    protected final synchronized void keyPressed(int key) {

        // Each key sets its bit from the table above, and any other key code is ignored. The
        // negative cases are raw device key codes.
        switch (key) {

            case Canvas.KEY_STAR:
                keyState |= 0x400000;
                return;

            case Canvas.KEY_POUND:
                keyState |= 0x800000;
                return;

            case Canvas.KEY_NUM0:
                keyState |= 0x200000;
                return;

            case Canvas.KEY_NUM1:
                keyState |= 0x1000;
                return;

            case Canvas.KEY_NUM2:
                keyState |= 0x2000;
                return;

            case Canvas.KEY_NUM3:
                keyState |= 0x4000;
                return;

            case Canvas.KEY_NUM4:
                keyState |= 0x8000;
                return;

            case Canvas.KEY_NUM5:
                keyState |= 0x10000;
                return;

            case Canvas.KEY_NUM6:
                keyState |= 0x20000;
                return;

            case Canvas.KEY_NUM7:
                keyState |= 0x40000;
                return;

            case Canvas.KEY_NUM8:
                keyState |= 0x80000;
                return;

            case Canvas.KEY_NUM9:
                keyState |= 0x100000;
                return;

            case -1:
                keyState |= 1;
                return;

            case -2:
                keyState |= 2;
                return;

            case -3:
                keyState |= 4;
                return;

            case -4:
                keyState |= 8;
                return;

            case -5:
                keyState |= 0x10;
                return;

            case -6:
                keyState |= 0x20;
                return;

            case -7:
                keyState |= 0x40;
                return;
        }
    }

    // EVENT HANDLER - on key released
    protected final synchronized void keyReleased(int key) {

        // Clears only this key's bit, leaving other held keys set. Keys -6 and -7 are also cleared
        // by updateKeys after one frame.
        switch (key) {

            case Canvas.KEY_STAR:
                keyState &= ~0x400000;
                return;

            case Canvas.KEY_POUND:
                keyState &= ~0x800000;
                return;

            case Canvas.KEY_NUM0:
                keyState &= ~0x200000;
                return;

            case Canvas.KEY_NUM1:
                keyState &= ~0x1000;
                return;

            case Canvas.KEY_NUM2:
                keyState &= ~0x2000;
                return;

            case Canvas.KEY_NUM3:
                keyState &= ~0x4000;
                return;

            case Canvas.KEY_NUM4:
                keyState &= ~0x8000;
                return;

            case Canvas.KEY_NUM5:
                keyState &= ~0x10000;
                return;

            case Canvas.KEY_NUM6:
                keyState &= ~0x20000;
                return;

            case Canvas.KEY_NUM7:
                keyState &= ~0x40000;
                return;

            case Canvas.KEY_NUM8:
                keyState &= ~0x80000;
                return;

            case Canvas.KEY_NUM9:
                keyState &= ~0x100000;
                return;

            case -1:
                keyState &= ~1;
                return;

            case -2:
                keyState &= ~2;
                return;

            case -3:
                keyState &= ~4;
                return;

            case -4:
                keyState &= ~8;
                return;

            case -5:
                keyState &= ~0x10;
                return;

            case -6:
                keyState &= ~0x20;
                return;

            case -7:
                keyState &= ~0x40;
                return;
        }

    }


    //*************************************************************************
    //
    //   RESOURCE FILE LOADING
    //
    //*************************************************************************

    static final int readBytes(String name, byte[] data) {

        // Fills data from the resource until it is full or the stream ends, and returns how many
        // bytes were read. A read error keeps the count reached so far, and a missing resource
        // gives 0.
        int off = 0, n = 0;
        DataInputStream ds;

        try {

            ds = new DataInputStream(getResourceStream(name));

            do {

                n = ds.read(data, off, data.length - off);
                // Math.max keeps the end-of-stream -1 from being added to off.
                off += Math.max(n, 0);

            } while (n != -1 && off < data.length);

            ds.close();

        } catch (Exception e) {}

        return off;
    }

    static final InputStream getResourceStream(String filename) {
        // Names are resolved relative to this class's package unless they start with a slash.
        return game.getClass().getResourceAsStream(filename);
    }
    
    //*************************************************************************
    //
    //   SAVE AND LOAD GAME DATA
    //
    //*************************************************************************

    static final boolean loadState(String storageName) {

        RecordStore rs = null;

        // open the record store for reading and load the game data
        try {

            // Opens without creating, so a missing store throws and nothing is read. All errors
            // are swallowed, and the result is true on every path.
            rs = RecordStore.openRecordStore(storageName, false);
            rs.getNumRecords();
            rs.getSizeAvailable();

            byte data[];

            // Reads record recordId. With recordId -1, getRecord throws and nothing is loaded.
            if ((data = rs.getRecord(recordId)) != null) {

                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bis);

                    GameLogic.readSaveData(dis);

                    dis.close();

                } catch (IOException ioe) {}
            }

        } catch (Exception e) {}

        // close the record store
        if (rs != null) {

            try {

                rs.closeRecordStore();

            } catch (RecordStoreException rse) {}
        }

        return true;
    }

    

    /**
     * Writes GameLogic's save data to one record, creating the store if needed. Errors are
     * swallowed and true is returned on every path.
     */
    static final boolean saveState(String storageName) {

        byte buffer[];
        RecordStore rs = null;

        // delete the old record store if existing
        if (recordId == -1) {

            // recordId -1 starts from an empty store, so the write below reaches record 1 through
            // addRecord.
            try {

                RecordStore.deleteRecordStore(storageName);

            } catch (RecordStoreException rse) {}
        }

        try {

            // generate the savestate data
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // The data is built fully in memory first, so a failure in writeSaveData leaves
                // the stored record untouched.
                GameLogic.writeSaveData(dos);

                buffer = bos.toByteArray();
                dos.close();

            } catch (IOException ioe) {

                // Turns a write failure into the outer handler's exception type, skipping the
                // store entirely.
                throw new RecordStoreException();
            }

            // a store that can't be opened, e.g. when storage is full, skips to the outer handler
            // as a write error does
            rs = RecordStore.openRecordStore(storageName, true);

            try {

                // update the record, or add it if it does not exist yet
                rs.setRecord((recordId != -1) ? recordId : 1, buffer, 0, buffer.length);

            } catch (RecordStoreException rse) {

                // setRecord fails when the record does not exist, as in a fresh store; addRecord
                // then creates it, and the first record in a store gets ID 1. If that fails too,
                // the store is still closed below.
                try {

                    rs.addRecord(buffer, 0, buffer.length);

                } catch (RecordStoreException e) {}
            }

            // close the record store
            if (rs != null) {

                try {

                    rs.closeRecordStore();

                } catch (RecordStoreException rse) {}
            }

        } catch (RecordStoreException rse) {}

        return true;
    }

    
    //*************************************************************************
    //
    //   SOUND
    //
    //*************************************************************************

    static final Sound loadSound(String path) {

        Sound sound;
        
        sound = new Sound();

        sound.sourceUrl = path;

        // Returns null when the clip can't be created. playSound, stopSound and releaseSound treat
        // null as a no-op.
        if (sound.load()) {

            return sound;

        } else {

            return null;
        }
    }

    static final boolean playSound(Sound sound, int times) {

        if (!soundEnabled) {

            return false;
        }

        if (sound == null) {

            return false;
        }
                
        // Always plays at volume 255, with times passed as the loop count.
        return sound.play(times, 255);
    }

    static final boolean stopSound(Sound sound) {

        if (sound == null) {

            return false;
        }

        // Returns true for any non-null sound, even one whose clip was never loaded.
        sound.stop();
        return true;
    }

    /**
     * Returns null so callers can clear their reference in one assignment.
     */
    static final Sound releaseSound(Sound sound) {

        if (sound == null) {

            return null;
        }

        sound.release();

        return null;
    }

    
    //*************************************************************************
    //
    //   TEXT RENDERING
    //
    //*************************************************************************

    static final int drawText(Font font, int x, int y) {

        // Draws textBuffer with font from (x, y), after alignment, and returns the measured width,
        // not the final pen position.
        int ch, index, len, gap, gapCount = 0;
        Font currentFontSet;
        int fontX = 0, fontY = 0, glyphWidth = 0;

        if (font == null) {

            return 0;
        }

        len = measureText(font);
        currentFontSet = font;
        // measureText leaves fallbackActive at whatever state the text ended in, so it is reset
        // before drawing.
        currentFontSet.fallbackActive = 0;

        if (Font.alignment != 0) {

            if (Font.alignment == 1) {

                // Center shifts left by half the width, so len 41 moves x by 20.
                x -= (len >> 1);

            } else if (Font.alignment == 2) {

                x -= len;
            }
        }

        if (Font.alignment == 3) {

            gap = font.boxWidth - len;
            // a line with no spare width or no spaces keeps no gaps from an earlier line
            font.gapExtra = 0;
            font.gapRemainder = 0;
            if (gap > 0) {
                if (countSpaces(textBuffer) > 0) {

                    // Justify spreads the spare width over the spaces, e.g. boxWidth 100, len 80
                    // and 3 spaces give gapExtra 6, gapRemainder 2 and gapLimit 3, so the
                    // remainder goes to the last space.
                    font.gapExtra = (gap / countSpaces(textBuffer));
                    font.gapRemainder = (gap % countSpaces(textBuffer));
                    font.gapLimit = countSpaces(textBuffer);
                }
            }

        } else {

            font.gapExtra = 0;
            font.gapRemainder = 0;
        }

        // start rendering text
        for (index = 0; index < textBuffer.length(); index++) {

            currentFontSet = font;
            ch = textBuffer.charAt(index);
            fontY = 0;

            // character 172 toggles the fallback font
            if (ch == 172 && font.fallback != null) {

                // Only when a fallback is set; otherwise 172 is looked up like any other
                // character.
                font.fallbackActive ^= 1;
                continue;
            }

            if (font.fallbackActive == 1) {

                currentFontSet = font.fallback;
            }

            // find character and start rendering
            if ((ch = currentFontSet.chars.indexOf(ch)) == -1) {

                // Any character missing from the set, not only a space, advances like a space and
                // takes the justify gap. The gap count reaching gapLimit also adds the remainder.
                x += currentFontSet.spaceWidth + currentFontSet.letterSpacing;
                if (++gapCount == currentFontSet.gapLimit) {

                    x += currentFontSet.gapRemainder;
                }

                x += currentFontSet.gapExtra;

            } else {

                if (currentFontSet.widthMode != 0) {

                    // Fixed-width glyphs sit in a grid. With cellWidth 8 on a 64-pixel-wide image,
                    // index 10 gives fontX 80, which wraps to row 1 (fontY = lineHeight) and fontX
                    // 16.
                    glyphWidth = currentFontSet.cellWidth;
                    fontX = ch * glyphWidth;

                    if (fontX >= currentFontSet.image.width) {

                        fontY = (fontX / currentFontSet.image.width) * currentFontSet.lineHeight;
                        fontX %= currentFontSet.image.width;
                    }

                } else {

                    glyphWidth = currentFontSet.charWidth[ch];
                    // & 0xFF reads the stored bytes as 0 to 255, so byte -56 becomes 200.
                    fontX = currentFontSet.srcX[ch] & 0xFF;
                    fontY = currentFontSet.srcY[ch] & 0xFF;
                }

                // Glyphs are blitted unmirrored through drawSpriteRegion, so they get the offset
                // and clipping like any sprite.
                drawSpriteRegion(currentFontSet.image, x, y, glyphWidth, currentFontSet.lineHeight, fontX, fontY, 0);

                // set next position
                if (currentFontSet.widthMode == 0) {

                    x += currentFontSet.charWidth[ch] + currentFontSet.letterSpacing;

                } else {

                    x += currentFontSet.cellWidth + currentFontSet.letterSpacing;
                }
            }
        }

        return len;
    }


    //*************************************************************************
    //
    //   FONT LOADING AND PRODUCING
    //
    //*************************************************************************

    static final Font loadFont(String spriteName) {

        // Uses one name for both the .png sheet and the .fnt file, with no palette replacement.
        return loadFontSheet(spriteName, spriteName, null, 0);
    }

    
    /**
     * Builds a Font from an image and a .fnt stream. The stream holds a char count, a width-mode
     * byte, the line height and the character codes, followed by either srcX, srcY and width
     * arrays of count bytes each or one cellWidth byte.
     */
    static final Font loadFontSheet(String gfx, String fnt, int[] replaceColors, int paletteSize) {

        Font font;
        DataInputStream dis = null;
        int off = 0, n = 0, i, numberOfChars;

        font = new Font();

        font.fallbackActive = 0;

        // load font graphic, either palette based or color based
        if (paletteSize == 0) {

            font.image = loadImage(gfx);

        } else {

            // The palette path reads at most 32768 bytes of the image file.
            font.image = loadImagePalette(gfx, 32768, replaceColors, 0, paletteSize, 0);
        }

        // load font configuration file
        try {

            dis = new DataInputStream(getResourceStream(fnt + ".fnt"));
            numberOfChars = dis.readUnsignedByte();
            // a stored 1 selects variable-width mode (0), anything else fixed-width mode (1)
            font.widthMode = (dis.readUnsignedByte() == 1 ? 0 : 1);
            font.lineHeight = dis.readUnsignedByte();

            // Uses the shared textBuffer as scratch, discarding any text it held.
            textBuffer.setLength(0);

            for (i = 0; i < numberOfChars; i++) {

                // Codes are single bytes, so only characters 0 to 255 can be in the set.
                textBuffer.append((char) dis.readUnsignedByte());
            }

            font.chars = textBuffer.toString();

            if (font.widthMode == 0) {

                font.charWidth = new byte[numberOfChars];
                font.srcX      = new byte[numberOfChars];
                font.srcY      = new byte[numberOfChars];
                
                // load source X coordinates
                off = 0;
                do {

                    n = dis.read(font.srcX, off, font.srcX.length - off);
                    off += n;

                } while (n != -1 && off < font.srcX.length);

                // load source Y coordinates
                off = 0;
                do {

                    n = dis.read(font.srcY, off, font.srcY.length - off);
                    off += n;

                } while (n != -1 && off < font.srcY.length);

                // load character widths
                off = 0;
                do {

                    n = dis.read(font.charWidth, off, font.charWidth.length - off);
                    off += n;

                } while (n != -1 && off < font.charWidth.length);

            } else {

                font.cellWidth = dis.readUnsignedByte();
            }

            dis.close();

        } catch (Exception e) {
            
            e.printStackTrace();
            
            // a truncated or corrupt .fnt file still has its stream closed
            try {
                dis.close();
            } catch (Exception closeFailed) {}
        }

        // Returned even after a load error, possibly with its image or arrays unset.
        return font;
    }

    
    /**
     * Clears the glyph data and releases the image through freeImage so imageBytes stays balanced.
     * The fallback font is left untouched, and null is returned for reassignment.
     */
    static final Font freeFont(Font font) {

        if (font == null) {

            return null;
        }

        font.srcX = null;
        font.srcY = null;
        font.charWidth = null;
        font.chars = null;
        font.image = freeImage(font.image);

        System.gc();

        return null;
    }

    
    /**
     * Sums each glyph width plus letterSpacing, then removes one trailing spacing: widths 4, 5, 6
     * with spacing 1 give 17. An empty buffer gives -letterSpacing.
     */
    static final int measureText(Font font) {

        Font fontChoice;
        int ch = 0, index, len = 0;

        font.fallbackActive = 0;

        // forward, as drawText reads it, so an unpaired toggle switches the same characters
        for (index = 0; index < textBuffer.length(); index++) {

            fontChoice = font;
            ch = textBuffer.charAt(index);

            // character 172 toggles the fallback font
            if (ch == 172 && font.fallback != null) {

                font.fallbackActive ^= 1;
                continue;
            }

            if (font.fallbackActive == 1) {

                fontChoice = font.fallback;
            }

            if ((ch = fontChoice.chars.indexOf(ch)) == -1) {

                len += fontChoice.spaceWidth;

            } else {

                if (fontChoice.widthMode == 0) {

                    len += fontChoice.charWidth[ch];

                } else {

                    len += fontChoice.cellWidth;
                }
            }

            len += fontChoice.letterSpacing;
        }

        // The spacing removed is the base font's, even when the last glyph came from the fallback.
        len -= font.letterSpacing;

        return len;
    }

    
    /**
     * Counts only character 32. drawText calls it up to four times per justified line.
     */
    static final int countSpaces(StringBuffer source) {

        int spaces = 0;

        for (int index = source.length() - 1; index >= 0; index--) {

            if (source.charAt(index) == 32) {

                spaces++;
            }
        }
        return spaces;
    }

}
