/*
 * Builds shared images once, from the screen size the MIDlet passes in. For now that is only
 * bgPause, a full-screen translucent black layer, kept in a static field so other screens can draw
 * it without holding this object.
 */
package com.bridero.donttapthewhitetile.utils;

import javax.microedition.lcdui.Image;

/**
 * The game resources loader.
 */
public class GameResources {

    // Attributs
    private int width;
    private int height;

    // Bitmaps
    public static Image bgPause;

    public GameResources(int width, int height) {
        this.width = width;
        this.height = height;
        loadResources();
    }

    /**
     * Load all resources needed.
     */
    private void loadResources() {
        // 0x99000000 is ARGB: alpha 0x99 (153 of 255, about 60% opaque) over black.
        bgPause = createTransparentImage(width, height, 0x99000000);
    }

    /**
     * Create the image with transparent pixels.
     */
    private Image createTransparentImage(int w, int h, int color) {
        int[] tmpArray = new int[w * h];
        // Fills each of the w*h pixels with the same ARGB value, counting down from the last
        // index.
        for (int i = tmpArray.length; i-- != 0;) {
            tmpArray[i] = color;
        }
        // true keeps each pixel's alpha, which is what makes the image translucent.
        return Image.createRGBImage(tmpArray, w, h, true);
    }
}
