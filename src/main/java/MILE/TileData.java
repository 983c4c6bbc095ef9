/*
 * Plain data record with no behaviour of its own. Other code fills it, and instanceCount is shared
 * across all instances.
 */
package MILE;

final class TileData {
    static int instanceCount = 0;

    String name;
    int flags;

    byte[] pixelsA;
    byte[] pixelsB;
    byte[] pixelsC;
    byte[] pixelsD;

    int width;
    int height;
    int rowCount;
    int columnCount;

    Owner owner;

    int slot;
    int index = 0;
    int step = 1;
    int limit = 5;
}
