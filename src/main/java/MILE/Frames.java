/*
 * Builds the static rectangle tables once, when the class is first initialized. Only frameRects is
 * kept in a field, and the other tables are discarded.
 */
package MILE;

final class Frames {
    static String sheetPath;
    static int[][] frameRects;

    static {
        // unused tables
        int[][] labelRects = {{0, 0, 36, 10}, {0, 10, 12, 10}, {0, 20, 24, 10}, {0, 30, 22, 10}, {0, 40, 30, 10},
                {0, 50, 36, 10}, {0, 60, 26, 10}};
        // Four 22 by 22 cells lie side by side in one row, at x offsets 0, 22, 44 and 66.
        frameRects = new int[][]{{0, 0, 22, 22}, {22, 0, 22, 22}, {44, 0, 22, 22}, {66, 0, 22, 22}};
        int[][] keypadChars = {{46, 44}, {65, 66, 67}, {68, 69, 70}, {71, 72, 73}, {74, 75, 76}, {77, 78, 79}, {80, 81, 82, 83},
                {84, 85, 86}, {87, 88, 89, 90}, new int[0], new int[0], {32}};
    }
}
