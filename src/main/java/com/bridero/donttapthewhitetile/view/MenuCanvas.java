/*
 * Full-screen start menu: three large mode buttons and four small action buttons laid out as a
 * grid, plus Help and About overlays switched on by two flags. pointerPressed hit-tests the
 * buttons and passes the index of the one pressed to showScreen, which opens a game canvas, sets
 * an overlay flag or leaves the app. While an overlay shows, paint covers the menu and only the
 * back button responds. The overlay text goes through drawMultilineString, which wraps with two
 * passes of wrap.
 */
package com.bridero.donttapthewhitetile.view;

import com.bridero.donttapthewhitetile.Midlet;
import com.bridero.donttapthewhitetile.widget.Button;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Display the menu panel.
 */
public class MenuCanvas extends Canvas {

    // Instances
    private Midlet midlet;

    // Attributs
    private int width;
    private int height;
    /**
     * Scratch reference reused by initButtons and pointerPressed; it carries no state between
     * calls.
     */
    private Button button;
    private Button[] buttons;
    /**
     * The same object as buttons[6], the Exit button, so in Help and About the Exit spot and label
     * act as back.
     */
    private Button btnBack;
    /**
     * While either flag is true, paint draws an overlay over the menu and pointerPressed checks
     * only btnBack.
     */
    private boolean isHelpShow;
    private boolean isAboutShow;

    // Constants 
    public static final String URL_APP = "http://store.ovi.mobi/content/520436/comments/add";

    /**
     * Constructor.
     */
    public MenuCanvas(Midlet midlet) {
        this.midlet = midlet;
        // Set before init so the getWidth and getHeight calls in init report the full screen.
        setFullScreenMode(true);
        init();
    }

    /**
     * Init all widgets, buttons.
     */
    private void init() {
        width = getWidth();
        height = getHeight();
        initButtons();
        isHelpShow = false;
        isAboutShow = false;
    }

    /**
     * Init buttons.
     */
    private void initButtons() {
        // Indices 0-2 are half-screen quadrants (Classic top-left, Arcade top-right, Zen
        // bottom-left), and 3-6 stack in the bottom-right quadrant. The order must match the cases
        // in showScreen.
        buttons = new Button[7];
        String[] str = {"Rate", "Help", "About", "Exit"};
        for (int i = 0; i < buttons.length; i++) {
            if (i < 3) {
                button = new Button();
                if (i == 0) {
                    button.str = "Classic";
                    button.width = width / 2;
                    button.height = height / 2;
                    button.x = 0;
                    button.y = 0;
                    button.color = 0x000000;
                    button.bg = 0xffffff;
                    button.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else if (i == 1) {
                    button.str = "Arcade";
                    button.width = width / 2;
                    button.height = height / 2;
                    button.x = width / 2;
                    button.y = 0;
                    button.color = 0xffffff;
                    button.bg = 0x000000;
                    button.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else {
                        button.str = "Zen";
                        button.width = width / 2;
                        button.height = height / 2;
                        button.x = 0;
                        button.y = height / 2;
                        button.color = 0xffffff;
                        button.bg = 0x000000;
                        button.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                }
            } else {
                button = new Button();
                // i - 3 maps indices 3..6 to str entries 0..3.
                button.str = str[i - 3 /* request value from 0 */];
                button.width = width / 2;
                button.height = height / 8;
                button.x = width / 2;
                // Example with height 320: each small button is 40 high, so Rate sits at y 160,
                // Help at 200, About at 240 and Exit at 280, filling the bottom-right quadrant.
                button.y = height / 2 + ((i - 3 /*request value from 0*/) * button.height);
                // Colours alternate: odd i (3, 5) get black text on white, even i (4, 6) white
                // text on black.
                if (i % 2 != 0) {
                    button.color = 0x000000;
                    button.bg = 0xffffff;
                } else {
                    button.color = 0xffffff;
                    button.bg = 0x000000;
                }
                button.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            buttons[i] = button;
        }
        // Init button back or cancel in Help, About,...
        btnBack = buttons[buttons.length - 1];
    }

    @Override
    protected void paint(Graphics g) {
        // The background is cleared to black and the buttons drawn first; the overlays are drawn
        // last so they cover the menu.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].draw(g);
        }

        // Draw help screen
        drawHelpScreen(g);

        // Draw about screen
        drawAboutScreen(g);
    }

    /**
     * Draw help screen.
     */
    public void drawHelpScreen(Graphics g) {
        // Draws only while the flag is set. It paints the whole screen black, then redraws btnBack
        // on top so it stays visible and tappable.
        if (isHelpShow) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Don't Tap The White Tile", width - 5, 5, Graphics.RIGHT | Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("HOW TO PLAY", width / 2, 50, Graphics.TOP | Graphics.HCENTER);
            // The text is wrapped to the full screen width and centred on width / 2, starting at y
            // 100.
            drawMultilineString(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    "There are 3 modes in the game:\n"
                    + "- Classic mode, reach the target as soon as possible.\n"
                    + "- Arcade mode, try your best to tap the black tiles as many as you can, no time limited.\n"
                    + "- Zen mode, try your best to tap the black tiles as many as you can in 30 seconds.",
                    width / 2, 100, Graphics.TOP | Graphics.HCENTER, width);
            btnBack.draw(g);
        }
    }

    /**
     * Draw about screen.
     */
    public void drawAboutScreen(Graphics g) {
        if (isAboutShow) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Don't Tap The White Tile", width - 5, 5, Graphics.RIGHT | Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("ABOUT", width / 2, 50, Graphics.TOP | Graphics.HCENTER);
            drawMultilineString(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    "Version:  v" + midlet.getAppProperty("MIDlet-Version")
                    + "\nPublished by " + midlet.getAppProperty("MIDlet-Vendor")
                    + "\nSupport e-mail: support@tilegame.example",
                    width / 2, 100, Graphics.TOP | Graphics.HCENTER, width);
            btnBack.draw(g);
        }
    }

    @Override
    protected void pointerPressed(int x, int y) {
        // The first button whose isPressed returns true wins; break stops the search so only one
        // action runs per press.
        if (!isHelpShow && !isAboutShow) {
            for (int i = 0; i < buttons.length; i++) {
                button = buttons[i];
                if (button.isPressed(x, y)) {
                    showScreen(i);
                    break;
                }
            }
        } else {
            // Clearing both flags returns to the menu, whichever overlay was showing.
            if (btnBack.isPressed(x, y)) {
                isHelpShow = false;
                isAboutShow = false;
            }
        }
        // Repaints after every press so flag changes show at once.
        repaint();
    }

    @Override
    protected void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
    }

    /**
     * Start/show next screen after press widgets.
     *
     * @param index of widget in array buttons
     */
    private void showScreen(int index) {
        // index is the button's position in buttons. 0-2 replace this menu with a game canvas in
        // the matching mode, 3 passes URL_APP to platformRequest, 4 and 5 set the overlay flags,
        // and 6 ends the MIDlet.
        switch (index) {
            case 0:
                midlet.showDisplayable(new MyCanvas(midlet, MyCanvas.MODE_CLASSIC));
                break;
            case 1:
                midlet.showDisplayable(new MyCanvas(midlet, MyCanvas.MODE_ARCADE));
                break;
            case 2:
                midlet.showDisplayable(new MyCanvas(midlet, MyCanvas.MODE_ZEN));
                break;
            case 3:
                try {
                    // ConnectionNotFoundException means the platform cannot handle the URL; it is
                    // printed and the menu stays.
                    midlet.platformRequest(URL_APP);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;
            case 4:
                isHelpShow = true;
                break;
            case 5:
                isAboutShow = true;
                break;
            case 6:
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * Returns a Vector of strings that are all but a given pixel wide. Use
     * separator ' ' for auto-formatted lines, '\n' for line breaks.
     */
    public static Vector wrap(String text, Font font, int width, char ch) {
        // A null text gives an empty Vector.
        Vector result = new Vector();
        if (text == null) {
            return result;
        }
        // current is the start of the line being built, lineBreak the last delimiter that still
        // fit, and nextSpace the next delimiter to try, carried over into the next line.
        boolean hasMore = true;
        int current = 0;
        int lineBreak = -1;
        int nextSpace = -1;

        // Each pass grows the line one delimiter at a time until it exceeds width, then cuts at
        // the last delimiter that still fit. A '\n' delimiter ends the line at once.
        while (hasMore) {
            int linewidth;
            do {
                lineBreak = nextSpace; // because next line already in nextSpace
                // Reaching the last character ends the whole wrap after this line.
                if (lineBreak == text.length() - 1) {
                    hasMore = false;
                    break;
                }
                nextSpace = text.indexOf(ch, lineBreak + 1);
                if (nextSpace == -1) // no more delimiter
                {
                    // With no delimiter left, the end of the text is used so the last word is
                    // still measured.
                    nextSpace = text.length() - 1;
                }

                // Measures from current up to, but not including, nextSpace. Example "ab cd" split
                // on ' ' with room only for "ab": "ab" fits, "ab c" does not, so the line is "ab "
                // and the next pass gives "cd".
                linewidth = font.substringWidth(text, current, nextSpace - current);
            } while (linewidth <= width && ch != '\n');
            // index +1 otherwise the delimiter will be left 'behind'.
            String line = text.substring(current, lineBreak + 1);
            // In '\n' mode the loop exits after one step on every pass, so the first pass always
            // yields an empty string, dropped here. Each kept line ends with its delimiter.
            if (!line.equals("")) {
                result.addElement(line);
            }
            // The next line starts just after the last delimiter that fit.
            current = lineBreak + 1; // next line starts from last line break
        } // while
        return result;
    }

    /**
     * Draws multiline text and returns (lastY + font.getHeight())
     */
    public static int drawMultilineString(Graphics g, Font font, String str, int x, int y, int anchor, int width) {
        g.setFont(font);
        // First splits on '\n', then rewraps each piece on spaces to fit width, and collects all
        // the results in one Vector.
        Vector lines = wrap(str, font, width, '\n');
        Vector vector = new Vector();

        for (int j = 0; j < lines.size(); j++) {
            Vector v = wrap((String) lines.elementAt(j), font, width, ' ');
            for (int k = 0; k < v.size(); k++) {
                vector.addElement(v.elementAt(k));
            }

        }

        for (int i = 0; i < vector.size(); i++) {
            // Each line is drawn one font height below the one before.
            int liney = y + i * font.getHeight();
            g.drawString((String) vector.elementAt(i), x, liney, anchor);
        }
        // Example: 3 lines, font height 15, y 100 gives 145, the y just below the last line.
        return y + vector.size() * font.getHeight();
    }
}
