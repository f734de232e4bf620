/*
 * Reads the real screen size once, through a throwaway full-screen canvas built in the
 * constructor, and passes it to GameResources so the shared images are built at screen size before
 * any screen is shown. startApp then puts the menu canvas on the display, and other screens switch
 * views through showDisplayable.
 */
package com.bridero.donttapthewhitetile;

import com.bridero.donttapthewhitetile.utils.GameResources;
import com.bridero.donttapthewhitetile.view.MenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main Midlet, entry point of the game.
 */
public class Midlet extends MIDlet {

    // Instances
    private Display display = Display.getDisplay(this);

    // Attributs
    private int width;
    private int height;

    public Midlet() {
        // The probe must run before GameResources is built, because width and height stay 0 until
        // the probe writes them.
        new ScreenSizeProbe(this);
        new GameResources(width, height);
    }

    private static class ScreenSizeProbe extends Canvas {

        final Midlet owner;

        public ScreenSizeProbe(Midlet midlet) {
            owner = midlet;
            // Full-screen mode is set before the size is read, so getWidth and getHeight give the
            // whole screen and not the area left after title and soft-key bars.
            setFullScreenMode(true);
            owner.width = getWidth();
            owner.height = getHeight();
        }

        protected void paint(Graphics g) {
        }
    }

    @Override
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() throws MIDletStateChangeException {
        showDisplayable(new MenuCanvas(this));
    }

    public void showDisplayable(Displayable d) {
        display.setCurrent(d);
    }
}
