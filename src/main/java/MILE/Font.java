package MILE;

/**
 * MILE/Font.java - in-game font class
 */

final class Font {
    
    static int alignment = 0; // 0=left, 1=center, 2=right, 3=justify
    
    int widthMode = 0; // 0=variable-width, 1=fixed-width
    
    SpriteImage image;
    String chars;
    byte srcX[], srcY[]; // variable-width mode only
    byte charWidth[]; // variable-width mode only
    int cellWidth; // fixed-width mode only
    int lineHeight;
    int spaceWidth = 5;
    int letterSpacing = 1;
    
    int gapExtra, gapRemainder, gapLimit, boxWidth; // justify mode only

    /**
     * Toggled by character 172 while drawing or measuring; while 1, glyphs come from fallback.
     */
    int fallbackActive;
    Font fallback;
}
