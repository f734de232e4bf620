package com.bridero.donttapthewhitetile.view;

import com.bridero.donttapthewhitetile.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator's Headless host and taps it as a player would.
 */
public abstract class HostTestBase {

    // Constants
    static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";

    // Attributs
    static final Vector messages = new Vector();
    Midlet midlet;

    /**
     * Start the host once, with the MIDlet-suite attributes of the jar's manifest.
     */
    @BeforeClass
    public static void startHost() {
        if (MIDletBridge.getMicroEmulator() == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", MANIFEST,
                    Midlet.class.getName()});
        }
    }

    /**
     * Start the game anew, with no stored bests.
     */
    @Before
    public void startGame() {
        MIDletBridge.getRecordStoreManager().deleteStores();
        restart();
    }

    /**
     * Start the MIDlet again, as the emulator's launcher does.
     */
    void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        sync();
    }

    /**
     * Wait until the events already queued on the display have run.
     */
    void sync() {
        for (int i = 0; i < 2 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            final Object done = new Object();
            Display display;
            try {
                display = Display.getDisplay(midlet);
            } catch (NullPointerException e) {
                // The MIDlet ended since the check above.
                return;
            }
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notifyAll();
                        }
                    }
                });
                try {
                    // A MIDlet that ends meanwhile runs no more events: the wait then times out.
                    done.wait(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The screen that the phone shows.
     */
    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Touch the screen at a point, through the host.
     */
    void tap(int x, int y) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(x, y);
        sync();
    }

    /**
     * Draw the current screen into a recorder.
     */
    Recorder draw() {
        Displayable d = current();
        Recorder g = new Recorder(d.getWidth());
        if (d instanceof MyCanvas) {
            ((MyCanvas) d).drawGraphics(g);
        } else {
            ((MenuCanvas) d).paint(g);
        }
        return g;
    }

    /**
     * Draw the current screen until it shows a text, for at most the given time.
     */
    Recorder waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Recorder g = draw();
        while (!g.texts.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            g = draw();
        }
        return g;
    }

    /**
     * A Graphics that notes the texts drawn, their fonts, the fills and the colour of the last
     * full-screen fill.
     */
    static class Recorder extends Graphics {

        // Attributs
        final Vector texts = new Vector();
        final Vector fonts = new Vector();
        final Vector fills = new Vector();
        final int width;
        int color;
        int screen = -1;
        Font font = Font.getDefaultFont();

        Recorder(int width) {
            this.width = width;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void fillRect(int x, int y, int width, int height) {
            if (x == 0 && y == 0 && width == this.width) {
                screen = color;
            } else {
                fills.addElement(new int[] {x, y, width, height, color});
            }
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawString(String str, int x, int y, int anchor) {
            texts.addElement(str);
            fonts.addElement(font);
        }

        /**
         * The font of a drawn text.
         */
        Font fontOf(String str) {
            return (Font) fonts.elementAt(texts.indexOf(str));
        }
    }
}
