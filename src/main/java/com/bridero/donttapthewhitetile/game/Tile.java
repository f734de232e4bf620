package com.bridero.donttapthewhitetile.game;

import javax.microedition.lcdui.Graphics;

/**
 * One tile of the board, white unless coloured.
 */
public class Tile {

    // Attributs
    public int x;
    public int y;
    public int width;
    public int height;
    public int color = 0xFFFFFF;
    public boolean isStart;

    /**
     * Fill the tile in its colour, one pixel short on the right and bottom so that neighbouring
     * tiles stay apart; the start tile says "Start".
     */
    public void draw(Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, width - 1, height - 1);
        if (isStart) {
            g.setColor(0xFFFFFF);
            g.drawString("Start", x + width / 2, y + (height - g.getFont().getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Tell if the point lies inside the tile; a zero-size tile is never hit.
     */
    public boolean isPressed(int x, int y) {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }
}
