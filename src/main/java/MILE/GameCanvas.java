/*
 * Runs the game loop on its own thread and provides static helpers for drawing, key input,
 * resources, saved records, sound and bitmap fonts. run calls Engine.init once. It then repeats
 * Engine.beginFrame, a paced series of key updates and synchronous repaints, and Engine.endFrame
 * until stopped is set, and finally calls MILEENTRY.exit. Each repaint reaches paint, which stores
 * the Graphics in a static field and hands control to Engine.paint, so the draw helpers use that
 * Graphics with offsetX/offsetY added and the clip bounds applied. Key callbacks build the
 * keysHeld bitmask that updateKeys turns into per-frame state, and textBuffer is shared scratch
 * text for the font routines.
 */
package MILE;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Only constructs an Engine and keeps no reference to it.
     */
    public GameCanvas()
    {
        new Engine();
    }

    public final void start()
    {
        // A second call does nothing because gameThread is never cleared in this class, so at most
        // one loop thread runs per canvas.
        if (this.gameThread != null)
        {
            return;
        }
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    protected final void showNotify()
    {
        Engine.setState(2);
    }

    protected final void hideNotify()
    {
        Engine.setState(1);
        // Clearing keys here keeps a key that was down when the canvas was hidden from staying
        // latched in keysHeld.
        clearKeys();
    }

    public final void run()
    {
        // Starting at 0 lets the first frame run at once, since any current time exceeds the
        // period.
        long lastTime = 0L;
        Engine.init();
        // Each outer pass is one Engine frame bracketed by beginFrame and endFrame, and the loop
        // ends only when stopped becomes true.
        while (!stopped)
        {
            Engine.beginFrame();
            // Cleared before the inner loop, which ends only once stateDone becomes true; nothing
            // in this class sets it true.
            stateDone = false;
            // Spins until stateDone is set again, running one paced frame per pass.
            while (!stateDone)
            {
                long now;
                // With frameRate 15 the period is 1000 / 15 = 66 ms in integer division, and the
                // strict > keeps frames at least 67 ms apart; between frames the loop spins
                // without sleeping, and a frameRate of 0 would throw here.
                if ((now = System.currentTimeMillis()) - lastTime > 1000 / frameRate)
                {
                    // Keys are sampled once per frame before the repaint, so the whole paint sees
                    // one consistent keysPressed.
                    updateKeys();
                    lastTime = now;
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so each frame's drawing finishes
                    // before frameCount advances.
                    this.serviceRepaints();
                    Thread.yield();
                    ++frameCount;
                }
            }
            Engine.endFrame();
        }
        MILEENTRY.exit();
    }

    protected final void paint(Graphics g)
    {
        // The static draw helpers all draw through this field, so they act on the Graphics of the
        // most recent paint call.
        graphics = g;
        Engine.paint();
    }

    static final int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    /**
     * Returns null when name is null or when loading fails for any reason; a name without the .png
     * suffix gets one appended, so "hero" and "hero.png" load the same resource.
     */
    static final SpriteImage loadImage(String name)
    {
        if (name == null)
        {
            return null;
        }
        SpriteImage bitmap = new SpriteImage();
        if (!name.endsWith(".png"))
        {
            name += ".png";
        }
        try
        {
            // The decoded image is redrawn onto a DirectUtils image of the same size so that its
            // pixels can be read back through DirectGraphics in 4444 ARGB form.
            tempImage = Image.createImage(name);
            bitmap.width = tempImage.getWidth();
            bitmap.height = tempImage.getHeight();
            bufferImage = DirectUtils.createImage(bitmap.width, bitmap.height, 65535);
            bufferImage.getGraphics().drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The decoded PNG is released before the pixel array is allocated, and the buffer
            // image right after it is read, with a collection each time to lower peak memory.
            tempImage = null;
            System.gc();
            bitmap.pixels = readPixels(bufferImage, bitmap.width, bitmap.height, bitmap.pixels);
            bufferImage = null;
            System.gc();
            // memoryUsed counts two bytes per pixel, so a 32 by 16 image adds 1024, the same
            // amount freeImage subtracts.
            memoryUsed += bitmap.width * bitmap.height * 2;
            return bitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns null, so callers can write img = freeImage(img); memoryUsed is reduced only
     * while pixels are still present, so freeing the same bitmap twice subtracts once.
     */
    static final SpriteImage freeImage(SpriteImage bitmap)
    {
        if (bitmap == null)
        {
            return bitmap;
        }
        if (bitmap.pixels != null)
        {
            memoryUsed -= bitmap.width * bitmap.height * 2;
            bitmap.pixels = null;
        }
        return null;
    }

    /**
     * The pixels argument is replaced, not filled: a new width * height array is allocated; if
     * getPixels throws, that new unfilled array is returned, and only a failed allocation returns
     * the argument.
     */
    static final short[] readPixels(Image image, int width, int height, short[] pixels)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        try
        {
            pixels = new short[width * height];
            directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
            return pixels;
        }
        catch (Exception e)
        {
            return pixels;
        }
    }

    /**
     * Returns true only when it drew; returns false for a missing bitmap or pixels, a region
     * wholly outside the clip bounds, or a source rectangle running past the bitmap's right or
     * bottom edge.
     */
    static final boolean drawRegion(SpriteImage bitmap, int x, int y, int width, int height, int srcX, int srcY, int flags)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int manipulation = 0;
        boolean offScreen = false;
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        if (bitmap == null)
        {
            return false;
        }
        if (bitmap.pixels == null)
        {
            return false;
        }
        // bit 1 mirrors horizontally, bit 2 vertically
        if ((flags & 1) == 1)
        {
            // the two flips combine
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((flags & 2) == 2)
        {
            manipulation |= DirectGraphics.FLIP_VERTICAL;
        }
        // Right and bottom bounds are exclusive; for the left test, with width 11 and clipLeft 0,
        // screenX -11 passes (sum 0 is not below 0) while -12 is rejected.
        if (screenX + width < clipLeft || screenX >= clipRight || screenY + height < clipTop || screenY >= clipBottom)
        {
            offScreen = true;
        }
        if (offScreen)
        {
            return false;
        }
        if (srcX + width > bitmap.width)
        {
            return false;
        }
        if (srcY + height > bitmap.height)
        {
            return false;
        }
        // The clip is set to exactly the destination rectangle, replacing any earlier clip, so
        // drawPixels cannot spill beyond the requested width and height.
        graphics.setClip(screenX, screenY, width, height);
        // The offset indexes the row-major pixel array: in a 44-pixel-wide bitmap, srcX 11 and
        // srcY 0 start at element 11, and a scan length of bitmap.width steps one full row per
        // line.
        directGraphics.drawPixels(bitmap.pixels, true, srcY * bitmap.width + srcX, bitmap.width, screenX, screenY, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return true;
    }

    /**
     * Draws the whole bitmap unflipped, trimming its rectangle against the clip bounds instead of
     * rejecting it.
     */
    static final void drawImage(SpriteImage bitmap, int x, int y)
    {
        if (bitmap == null)
        {
            return;
        }
        if (bitmap.pixels == null)
        {
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        int width = bitmap.width;
        int height = bitmap.height;
        int srcX = 0;
        int srcY = 0;
        // Example: screenX -5 with clipLeft 0 cuts 5 columns, so width 40 becomes 35, reading
        // starts at column 5 and drawing starts at 0.
        if (screenX < clipLeft)
        {
            int cut = abs(screenX - clipLeft);
            width -= cut;
            srcX = cut;
            screenX = clipLeft;
        }

        if (screenY < clipTop)
        {
            int cut = abs(screenY - clipTop);
            height -= cut;
            srcY = cut;
            screenY = clipTop;
        }

        // With clipRight 128, screenX 100 and width 40, width shrinks to 28; an image lying fully
        // right of the bound gives a negative width, which is raised to 0 below.
        if (screenX + width >= clipRight)
        {
            width = clipRight - screenX;
        }

        if (width < 0)
        {
            width = 0;
        }

        if (screenY + height >= clipBottom)
        {
            height = clipBottom - screenY;
        }

        if (height < 0)
        {
            height = 0;
        }

        graphics.setClip(screenX, screenY, width, height);
        graphics.clipRect(screenX, screenY, width, height);
        directGraphics.drawPixels(bitmap.pixels, true, srcY * bitmap.width + srcX, bitmap.width, screenX, screenY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    static final void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        x1 += offsetX;
        y1 += offsetY;
        x2 += offsetX;
        y2 += offsetY;
        // Lines are only limited to the clip bounds, not trimmed, and setColor takes an RGB value,
        // unlike the ARGB colors of drawRect and fillRect.
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * The shape is drawn at its untrimmed coordinates and the computed clip trims it; the color
     * goes through setARGBColor, so its top byte is alpha.
     */
    static final void drawRect(int x, int y, int width, int height, int color)
    {
        x += offsetX;
        y += offsetY;
        int clipX = x;
        int clipY = y;
        int clipWidth = width;
        int clipHeight = height;
        if (clipX < clipLeft)
        {
            clipWidth -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if (clipY < clipTop)
        {
            clipHeight -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if (clipX + clipWidth >= clipRight)
        {
            clipWidth = clipRight - clipX;
        }
        if (clipWidth < 0)
        {
            clipWidth = 0;
        }
        if (clipY + clipHeight >= clipBottom)
        {
            clipHeight = clipBottom - clipY;
        }
        if (clipHeight < 0)
        {
            clipHeight = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        // Graphics.drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the
        // outline exactly width by height.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Clips the same way as drawRect but fills the full width by height area.
     */
    static final void fillRect(int x, int y, int width, int height, int color)
    {
        x += offsetX;
        y += offsetY;
        int clipX = x;
        int clipY = y;
        int clipWidth = width;
        int clipHeight = height;
        if (clipX < clipLeft)
        {
            clipWidth -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if (clipY < clipTop)
        {
            clipHeight -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if (clipX + clipWidth >= clipRight)
        {
            clipWidth = clipRight - clipX;
        }
        if (clipWidth < 0)
        {
            clipWidth = 0;
        }
        if (clipY + clipHeight >= clipBottom)
        {
            clipHeight = clipBottom - clipY;
        }
        if (clipHeight < 0)
        {
            clipHeight = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Forces an immediate synchronous repaint outside the paced loop; unlike a loop frame it
     * neither updates keys nor advances frameCount.
     */
    static final void repaintScreen()
    {
        instance.repaint();
        instance.serviceRepaints();
        Thread.yield();
    }

    // keysPressed holds the keys that went down since the previous frame
    static final void updateKeys()
    {
        keysPrev = keysCurrent;
        keysCurrent = keysHeld;
        // Example: if keysPrev is 0b0101 and keysCurrent is 0b0111, keysPressed is 0b0010, so a
        // key held across frames reports a press only on its first frame.
        keysPressed = keysCurrent & ~keysPrev;
    }

    /**
     * Resets all four masks so no stale press or held key survives, as after hideNotify.
     */
    static final void clearKeys()
    {
        keysCurrent = 0;
        keysPrev = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * Maps codes -1 to -7 to bits 0-6, '1'-'9' to bits 12-20, '0' to 21, '*' to 22 and '#' to 23.
     */
    protected final void keyPressed(int keyCode)
    {
        // Each key owns one bit, so several keys held together stay set at once; codes not listed
        // leave keysHeld unchanged.
        switch (keyCode)
        {
        case -7:
            keysHeld |= 64;
            return;
        case -6:
            keysHeld |= 32;
            return;
        case -5:
            keysHeld |= 16;
            return;
        case -4:
            keysHeld |= 8;
            return;
        case -3:
            keysHeld |= 4;
            return;
        case -2:
            keysHeld |= 2;
            return;
        case -1:
            keysHeld |= 1;
            return;
        case Canvas.KEY_POUND:
            keysHeld |= 8388608;
            break;
        case Canvas.KEY_STAR:
            keysHeld |= 4194304;
            return;
        case Canvas.KEY_NUM0:
            keysHeld |= 2097152;
            return;
        case Canvas.KEY_NUM1:
            keysHeld |= 4096;
            return;
        case Canvas.KEY_NUM2:
            keysHeld |= 8192;
            return;
        case Canvas.KEY_NUM3:
            keysHeld |= 16384;
            return;
        case Canvas.KEY_NUM4:
            keysHeld |= 32768;
            return;
        case Canvas.KEY_NUM5:
            keysHeld |= 65536;
            return;
        case Canvas.KEY_NUM6:
            keysHeld |= 131072;
            return;
        case Canvas.KEY_NUM7:
            keysHeld |= 262144;
            return;
        case Canvas.KEY_NUM8:
            keysHeld |= 524288;
            return;
        case Canvas.KEY_NUM9:
            keysHeld |= 1048576;
            return;
        default:
        }
    }

    /**
     * Clears the same bit keyPressed set; because updateKeys copies keysHeld only once per frame,
     * a press and release that both fall within one frame period are never seen.
     */
    protected final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
        case -7:
            keysHeld &= ~64;
            return;
        case -6:
            keysHeld &= ~32;
            return;
        case -5:
            keysHeld &= ~16;
            return;
        case -4:
            keysHeld &= ~8;
            return;
        case -3:
            keysHeld &= ~4;
            return;
        case -2:
            keysHeld &= ~2;
            return;
        case -1:
            keysHeld &= ~1;
            return;
        case Canvas.KEY_POUND:
            keysHeld &= ~8388608;
            break;
        case Canvas.KEY_STAR:
            keysHeld &= ~4194304;
            return;
        case Canvas.KEY_NUM0:
            keysHeld &= ~2097152;
            return;
        case Canvas.KEY_NUM1:
            keysHeld &= ~4096;
            return;
        case Canvas.KEY_NUM2:
            keysHeld &= ~8192;
            return;
        case Canvas.KEY_NUM3:
            keysHeld &= ~16384;
            return;
        case Canvas.KEY_NUM4:
            keysHeld &= ~32768;
            return;
        case Canvas.KEY_NUM5:
            keysHeld &= ~65536;
            return;
        case Canvas.KEY_NUM6:
            keysHeld &= ~131072;
            return;
        case Canvas.KEY_NUM7:
            keysHeld &= ~262144;
            return;
        case Canvas.KEY_NUM8:
            keysHeld &= ~524288;
            return;
        case Canvas.KEY_NUM9:
            keysHeld &= ~1048576;
            return;
        default:
        }
    }

    /**
     * A name without a leading slash resolves relative to this class's package, and a missing
     * resource yields null.
     */
    static final InputStream openResource(String name)
    {
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * Fills buffer from its start and returns the number of bytes read, stopping at end of stream,
     * when the buffer is full, or at the first error; a missing resource returns 0.
     */
    static final int readResource(String name, byte[] buffer)
    {
        int read = 0;
        int total = 0;
        try
        {
            DataInputStream stream = new DataInputStream(openResource(name));
            do
            {
                read = stream.read(buffer, total, buffer.length - total);
                // Math.max keeps the final -1 at end of stream from lowering the total.
                total += Math.max(read, 0);
            }
            while (read != -1 && total < buffer.length);
            stream.close();
            return total;
        }
        catch (Exception e)
        {
            return total;
        }
    }

    /**
     * Reads record recordId from an existing store (false means none is created) and passes its
     * bytes to Engine.readState; a missing store or record or a read error skips that step, an
     * opened store is still closed, and the result is always true.
     */
    static final boolean loadRecords(String name)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            store.getNumRecords();
            store.getSizeAvailable();
            byte[] record;
            if ((record = store.getRecord(recordId)) != null)
            {
                try
                {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bytes);
                    Engine.readState(in);
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
        return true;
    }

    static final boolean saveRecords(String name)
    {
        RecordStore store = null;
        // recordId -1 means start over: the store is deleted, then written below as record 1.
        if (recordId == -1)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (RecordStoreException e)
            {
            }
        }
        try
        {
            byte[] data;
            // State is serialized before the store is opened; an IOException becomes a
            // RecordStoreException, so the outer handler skips the whole write.
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                Engine.writeState(out);
                data = bytes.toByteArray();
                out.close();
            }
            catch (IOException e)
            {
                throw new RecordStoreException();
            }

            // A store that can't be opened, e.g. when storage is full, skips to the outer handler
            // as a write error does.
            store = RecordStore.openRecordStore(name, true);

            // After a delete the store is new and empty, so setRecord on id 1 fails and addRecord
            // creates the record, which receives id 1 as the store's first record.
            int record = recordId;
            if (record == -1)
            {
                record = 1;
            }

            try
            {
                store.setRecord(record, data, 0, data.length);
            }
            catch (RecordStoreException e)
            {
                // setRecord fails when the record does not exist yet, so the data is added as a
                // new record instead. If that fails too, the store is still closed below.
                try
                {
                    store.addRecord(data, 0, data.length);
                }
                catch (RecordStoreException addFailed)
                {
                }
            }

            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
            }
        }
        catch (RecordStoreException e)
        {
        }
        // Failures are swallowed, so the result is always true and callers cannot tell whether the
        // save happened.
        return true;
    }

    /**
     * The Sound is only given its path and asked to load; it is returned whether or not loading
     * worked.
     */
    static final Sound loadSound(String path)
    {
        Sound sound = new Sound();
        sound.sourceUrl = path;
        sound.load();
        return sound;
    }

    /**
     * Returns false without playing when sound is disabled or the sound is null; otherwise returns
     * the result of play with the given repeat count and 255 as its second argument.
     */
    static final boolean playSound(Sound sound, int times)
    {
        if (!soundEnabled)
        {
            return false;
        }
        if (sound == null)
        {
            return false;
        }
        return sound.play(times, 255);
    }

    static final boolean stopSound(Sound sound)
    {
        if (sound == null)
        {
            return false;
        }
        sound.stop();
        return true;
    }

    /**
     * Returns null so callers can clear their reference in the same statement.
     */
    static final Sound releaseSound(Sound sound)
    {
        if (sound == null)
        {
            return null;
        }
        sound.release();
        return null;
    }

    /**
     * Counts ' ' characters by walking down from the last index of textBuffer while reading from
     * buffer; drawText always passes textBuffer itself.
     */
    static final int countSpaces(StringBuffer buffer)
    {
        int count = 0;
        int index = textBuffer.length() - 1;
        while (true)
        {
            if (index < 0)
            {
                return count;
            }
            if (buffer.charAt(index) == ' ')
            {
                ++count;
            }
            --index;
        }
    }

    /**
     * Draws the current contents of textBuffer at x, y and returns the width measured before
     * alignment, so justified spacing is not included; a null font draws nothing and returns 0.
     */
    static final int drawText(Font font, int x, int y)
    {
        if (font == null)
        {
            return 0;
        }
        int charWidth = font.cellWidth;
        int spaces = 0;
        int textWidth = measureText(font);
        // Alignment 0 keeps x as the left edge, 1 centres the text on x and 2 ends it at x: a
        // 40-pixel text at x 64 starts at 44 when centred and at 24 when right-aligned.
        if (Font.alignment != 0)
        {
            if (Font.alignment == 1)
            {
                x -= textWidth >> 1;
            }
            else if (Font.alignment == 2)
            {
                x -= textWidth;
            }
        }

        // justified text spreads the leftover width over the spaces
        if (Font.alignment == 3)
        {
            // With targetWidth 100, text width 88 and 5 spaces, each space gains 2 pixels and the
            // last one the remainder of 2 as well.
            int extra = font.targetWidth - textWidth;
            // A line with no leftover width or no spaces keeps no spacing from an earlier line.
            font.spaceAdvance = 0;
            font.spaceRemainder = 0;
            if (extra > 0 && countSpaces(textBuffer) > 0)
            {
                font.spaceAdvance = extra / countSpaces(textBuffer);
                font.spaceRemainder = extra % countSpaces(textBuffer);
                font.spaceTotal = countSpaces(textBuffer);
            }
        }
        else
        {
            font.spaceAdvance = 0;
            font.spaceRemainder = 0;
        }

        for (int i = 0; i < textBuffer.length(); ++i)
        {
            char ch = textBuffer.charAt(i);
            int srcY = 0;
            int index;
            // A character absent from the charset draws nothing but advances by missingWidth plus
            // spacing and counts toward the justified spaces, so the remainder is added after the
            // spaceTotal-th such character.
            if ((index = font.charset.indexOf(ch)) == -1)
            {
                x += font.missingWidth + font.spacing;
                spaces++;
                x += font.spaceAdvance;
                if (spaces == font.spaceTotal)
                {
                    x += font.spaceRemainder;
                }
            }
            else
            {
                int srcX;
                if (font.layout == 0)
                {
                    // Proportional layout reads each glyph's source cell from its tables; masking
                    // with 255 turns the signed bytes into offsets 0 to 255.
                    charWidth = font.glyphWidth[index];
                    srcX = font.glyphX[index] & 255;
                    srcY = font.glyphY[index] & 255;
                }
                else if ((srcX = index * charWidth) >= font.bitmap.width)
                {
                    // Fixed cells wrap in rows across the bitmap: with a 64-pixel-wide bitmap and
                    // 8-pixel cells, index 10 gives srcX 80, which becomes srcX 16 one cellHeight
                    // down.
                    srcY = srcX / font.bitmap.width * font.cellHeight;
                    srcX %= font.bitmap.width;
                }

                drawRegion(font.bitmap, x, y, charWidth, font.cellHeight, srcX, srcY, 0);
                if (font.layout == 0)
                {
                    x += font.glyphWidth[index] + font.spacing;
                }
                else
                {
                    x += font.cellWidth + font.spacing;
                }
            }
        }

        return textWidth;
    }

    /**
     * Loads name.png as the glyph bitmap and reads name.fnt: a count byte, a byte that is 1 for
     * proportional fonts, the cell height, then count one-byte characters. Proportional fonts
     * follow with count bytes each of glyph x, glyph y and width, and fixed fonts with one
     * cell-width byte, so a proportional font of 3 characters takes 3 + 3 + 9 = 15 bytes.
     */
    static final Font loadFont(String name)
    {
        int read = 0;
        int offset = 0;
        Font font = new Font();

        font.bitmap = loadImage(name);
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(openResource(name + ".fnt"));
            int count = stream.readUnsignedByte();
            boolean proportional = stream.readUnsignedByte() == 1;
            font.layout = proportional ? 0 : 1;
            font.cellHeight = stream.readUnsignedByte();
            // textBuffer serves as scratch for the charset, so any text held in it is lost and
            // must be set again before drawing.
            textBuffer.setLength(0);
            int i = 0;
            while (i < count)
            {
                textBuffer.append((char)stream.readUnsignedByte());
                ++i;
            }
            font.charset = textBuffer.toString();
            if (font.layout == 0)
            {
                font.glyphWidth = new byte[count];
                font.glyphX = new byte[count];
                font.glyphY = new byte[count];
                do
                {
                    read = stream.read(font.glyphX, offset, font.glyphX.length - offset);
                    offset += read;
                }
                while (read != -1 && offset < font.glyphX.length);
                offset = 0;
                do
                {
                    read = stream.read(font.glyphY, offset, font.glyphY.length - offset);
                    offset += read;
                }
                while (read != -1 && offset < font.glyphY.length);
                offset = 0;
                do
                {
                    read = stream.read(font.glyphWidth, offset, font.glyphWidth.length - offset);
                    offset += read;
                }
                while (read != -1 && offset < font.glyphWidth.length);
            }
            else
            {
                font.cellWidth = stream.readUnsignedByte();
            }
            stream.close();
            return font;
        }
        catch (Exception e)
        {
            // On a read error the stream is closed and the partly filled font is returned, never
            // null.
            try
            {
                stream.close();
            }
            catch (Exception closeFailed)
            {
            }
            return font;
        }
    }

    /**
     * Drops the tables and the bitmap, updating memoryUsed through freeImage, and returns null for
     * reassignment.
     */
    static final Font freeFont(Font font)
    {
        if (font == null)
        {
            return null;
        }
        font.glyphX = null;
        font.glyphY = null;
        font.glyphWidth = null;
        font.charset = null;
        font.bitmap = freeImage(font.bitmap);
        System.gc();
        return null;
    }

    /**
     * Sums each character's width plus spacing, then removes the trailing spacing: glyphs 5 and 6
     * wide with spacing 1 give 5 + 1 + 6 + 1 - 1 = 12, and an empty buffer yields -spacing.
     */
    static final int measureText(Font font)
    {
        int width = 0;
        int index = 0;
        int i = textBuffer.length() - 1;
        while (true)
        {
            if (i < 0)
            {
                return width - font.spacing;
            }
            if ((index = font.charset.indexOf(textBuffer.charAt(i))) == -1)
            {
                width += font.missingWidth;
            }
            else if (font.layout == 0)
            {
                width += font.glyphWidth[index];
            }
            else
            {
                width += font.cellWidth;
            }
            width += font.spacing;
            --i;
        }
    }

    /**
     * Created when the class is initialized, which also constructs an Engine through the
     * constructor; repaintScreen and openResource go through it.
     */
    static GameCanvas instance = new GameCanvas();
    private volatile Thread gameThread = null;
    /**
     * Setting stopped ends run after the current outer pass.
     */
    static boolean stopped = false;
    static boolean stateDone = false;
    /**
     * Frames per second; it sets the loop period and scales the frame counts Unit derives from it.
     */
    static int frameRate = 15;
    /**
     * Shared scratch text for drawText, measureText and countSpaces, also overwritten by loadFont.
     */
    static StringBuffer textBuffer = new StringBuffer(32);
    static int frameCount = 0;
    static Graphics graphics;
    /**
     * Running estimate of pixel memory in bytes, two per loaded pixel.
     */
    static int memoryUsed = 0;
    /**
     * Clip bounds in screen pixels, with right and bottom exclusive, defaulting to a 128 by 128
     * area.
     */
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 128;
    static int clipBottom = 128;
    /**
     * Added to every coordinate passed to the draw helpers, shifting all drawing together.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    static Image tempImage;
    static Image bufferImage;
    /**
     * keysHeld is written by the key callbacks; updateKeys derives the other three from it each
     * frame.
     */
    static int keysHeld;
    static int keysPrev;
    static int keysCurrent;
    static int keysPressed;
    /**
     * Record id used by loadRecords and saveRecords; -1 makes saveRecords delete the store and
     * write record 1 afresh.
     */
    static int recordId = 1;
    /**
     * When false, playSound refuses to play, while stopSound and releaseSound still work.
     */
    static boolean soundEnabled = true;
}
