/*
 * Lists four 11-pixel square frames side by side as x, y, width, height.
 */
package MILE;

final class FrameTable
{
    static byte[][] frameTable = { { 0, 0, 11, 11 }, { 11, 0, 11, 11 }, { 22, 0, 11, 11 }, { 33, 0, 11, 11 } };
}
