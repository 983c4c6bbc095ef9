package MILE;

/**
 * pixels is row-major, width * height 16-bit 4444 ARGB values, and null once freed.
 */
public final class Bitmap
{
    int width;
    int height;
    short[] pixels;
}
