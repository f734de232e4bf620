/*
 * Drives the menu through the headless host. Each test taps a point worked out from the current
 * screen size and lets the queued display events run. It then redraws into a Recorder and checks
 * the texts that were noted. Help and About close through the same bottom row that exits from the
 * menu. The static wrap method is checked last, called directly with fixed widths.
 */
package com.bridero.donttapthewhitetile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Vector;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu and its Help, About, Rate and Exit rows.
 */
public class MenuCanvasTest extends HostTestBase {

    /**
     * Tap a row of the menu's bottom-right quarter: 0 Rate, 1 Help, 2 About, 3 Exit.
     */
    void tapRow(int row) {
        int w = current().getWidth();
        int h = current().getHeight();
        // Rows are an eighth of the height each, starting at half height, and the tap lands in the
        // middle of the row; on a 240x320 screen, row 1 gives (180, 160 + 40 + 20) = (180, 220).
        tap(w * 3 / 4, h / 2 + row * (h / 8) + h / 16);
    }

    @Test
    public void startShowsTheModesAndTheRows() {
        Recorder g = draw();
        String[] names = {"Classic", "Arcade", "Zen", "Rate", "Help", "About", "Exit"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], g.texts.contains(names[i]));
        }
    }

    @Test
    public void helpWrapsToTheScreenAndExitClosesIt() {
        tapRow(1);
        Recorder g = draw();
        assertTrue(g.texts.contains("HOW TO PLAY"));
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The wrapped lines stand between the title and the Exit row.
        java.util.List lines = g.texts.subList(g.texts.indexOf("HOW TO PLAY") + 1, g.texts.lastIndexOf("Exit"));
        // More than five lines shows the help text was really split rather than drawn on one line.
        assertTrue(lines.size() > 5);
        for (int i = 0; i < lines.size(); i++) {
            // Trimmed because wrapped lines keep their trailing space or newline, which would
            // otherwise add to the measured width.
            String line = ((String) lines.get(i)).trim();
            assertTrue(line, small.stringWidth(line) <= current().getWidth());
        }
        // On the Help screen, row 3 closes it, and the menu's mode names are drawn again.
        tapRow(3);
        assertFalse(draw().texts.contains("HOW TO PLAY"));
        assertTrue(draw().texts.contains("Classic"));
    }

    @Test
    public void aboutShowsVersionPublisherAndMailEachOnItsLine() throws Exception {
        // The host was started with this manifest's attributes, so the version it reports matches
        // the one read here.
        Manifest manifest = new Manifest(new FileInputStream(MANIFEST));
        String version = manifest.getMainAttributes().getValue("MIDlet-Version");
        tapRow(2);
        Vector texts = draw().texts;
        assertTrue(texts.contains("ABOUT"));
        // Every line but the last keeps its newline, as wrap returns it.
        assertTrue(texts.contains("Version:  v" + version + "\n"));
        assertTrue(texts.contains("Published by Bridero\n"));
        assertTrue(texts.contains("support@tilegame.example"));
        tapRow(3);
        assertFalse(draw().texts.contains("ABOUT"));
    }

    @Test
    public void rateAsksThePlatformToOpenTheStorePage() throws InterruptedException {
        // Cleared first because the listener set up once in startHost collects messages across all
        // tests.
        messages.removeAllElements();
        tapRow(0);
        long end = System.currentTimeMillis() + 5000;
        // The request to open the page shows up as a host message, possibly later, so poll for up
        // to five seconds.
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(messages.toString(), messages.toString().indexOf(MenuCanvas.URL_APP) >= 0);
        // Opening the page leaves the menu on screen.
        assertTrue(current() instanceof MenuCanvas);
    }

    @Test
    public void exitEndsTheMidlet() {
        tapRow(3);
        // Exit destroys the MIDlet, so the bridge no longer returns this instance.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void wrapBreaksAtEachNewlineAndFitsWordsToTheWidth() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Each '\n' starts a line, however wide the screen.
        Vector lines = MenuCanvas.wrap("Version:  v1\nPublished by B\nmail", font, 1000, '\n');
        // A width of 1000 leaves only the newlines to break on.
        assertEquals(3, lines.size());
        assertEquals("Version:  v1\n", lines.elementAt(0));
        assertEquals("Published by B\n", lines.elementAt(1));
        assertEquals("mail", lines.elementAt(2));
        // Spaces break only where the next word would pass the width.
        String text = "aa bb cc dd";
        // The width fits exactly "aa bb ", so "cc" would pass it and starts the second line.
        lines = MenuCanvas.wrap(text, font, font.stringWidth("aa bb "), ' ');
        assertEquals(2, lines.size());
        assertEquals("aa bb ", lines.elementAt(0));
        assertEquals("cc dd", lines.elementAt(1));
        // A word wider than the width stands alone on its line.
        lines = MenuCanvas.wrap("a wordwiderthanwidth b", font, font.stringWidth("a w"), ' ');
        assertEquals("wordwiderthanwidth ", lines.elementAt(1));
        // No text gives no lines.
        assertEquals(0, MenuCanvas.wrap(null, font, 100, ' ').size());
        assertEquals(0, MenuCanvas.wrap("", font, 100, ' ').size());
    }
}
