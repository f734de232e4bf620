/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the one method
 * that the game calls, built on the plain MIDP fonts.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

/**
 * Stand-in for Nokia's DirectUtils.
 */
public class DirectUtils {

    /**
     * Give the MIDP font of this face and style whose height comes nearest to the asked pixel
     * height; MIDP fonts have three sizes only.
     */
    public static Font getFont(int face, int style, int height) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        Font nearest = null;
        for (int i = 0; i < sizes.length; i++) {
            Font font = Font.getFont(face, style, sizes[i]);
            if (nearest == null
                    || Math.abs(font.getHeight() - height) < Math.abs(nearest.getHeight() - height)) {
                nearest = font;
            }
        }
        return nearest;
    }
}
