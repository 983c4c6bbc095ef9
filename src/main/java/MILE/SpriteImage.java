/*
 * Holds a loaded bitmap's size and its 4444 ARGB pixels, row by row.
 */
package MILE;

import javax.microedition.lcdui.Image;

public final class SpriteImage
{
    int width;
    int height;
    short[] pixels;
    Image image;
}
