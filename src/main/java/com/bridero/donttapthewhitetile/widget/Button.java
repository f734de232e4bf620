package com.bridero.donttapthewhitetile.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A rectangular button with a centred label.
 */
public class Button {

    // Attributs
    public String str;
    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public int bg;
    public Font font;

    /**
     * Fill the button with its background and write its label centred; a null font keeps the
     * current one.
     */
    public void draw(Graphics g) {
        g.setColor(bg);
        g.fillRect(x, y, width, height);
        if (font != null) {
            g.setFont(font);
        }
        g.setColor(color);
        g.drawString(str, x + width / 2, y + (height - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tell if the point lies inside the button.
     */
    public boolean isPressed(int x, int y) {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }
}
