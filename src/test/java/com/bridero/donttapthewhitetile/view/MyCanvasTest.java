/*
 * Plays each game mode through the headless host by finding tiles in the fills a redraw records
 * and tapping their centres. Tiles are picked by colour and by row, each row a quarter of the
 * screen high. Row 2 sits just above the yellow strip in row 3. The clock is read as the text
 * drawn just before the Menu label. Tests then check the result screen's background colour, texts
 * and the best read back from its record store. Stores are deleted before each test, so any best
 * seen comes from rounds played in that test, or kept across the restart in the last-but-two test.
 */
package com.bridero.donttapthewhitetile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridero.donttapthewhitetile.utils.DataManipulator;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The three modes, their result screens, pause and the stored bests.
 */
public class MyCanvasTest extends HostTestBase {

    // Constants
    static final long ONE_HOUR = 60 * 60 * 1000;

    /**
     * Tap a mode's tile on the menu: Classic top left, Arcade top right, Zen bottom left.
     */
    void startMode(String mode) {
        int w = current().getWidth();
        int h = current().getHeight();
        // Arcade taps three quarters across and Zen three quarters down, while Classic takes the
        // quarter point of both; the canvas check fails at once if the tap missed the mode.
        tap(mode.equals("Arcade") ? w * 3 / 4 : w / 4, mode.equals("Zen") ? h * 3 / 4 : h / 4);
        assertTrue(current() instanceof MyCanvas);
    }

    /**
     * The drawn rectangle of a tile of this colour in this row (0 top, 3 the yellow strip).
     */
    int[] tileOf(int color, int row) throws InterruptedException {
        // Polls up to 50 redraws about ten milliseconds apart before failing with the colour and
        // row that were asked for.
        for (int tries = 0; tries < 50; tries++) {
            Recorder g = draw();
            for (int i = 0; i < g.fills.size(); i++) {
                int[] f = (int[]) g.fills.elementAt(i);
                // f holds x, y, width, height and colour; the top must match the row edge, for
                // example y 160 for row 2 on a 320-pixel screen, and zero-width fills are skipped.
                if (f[4] == color && f[1] == row * (current().getHeight() / 4) && f[2] > 0) {
                    return f;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no tile " + Integer.toHexString(color) + " in row " + row);
    }

    /**
     * Tap the middle of a tile.
     */
    void tapTile(int[] f) {
        // The centre keeps the tap away from the one-pixel gap each tile leaves on its right and
        // bottom.
        tap(f[0] + f[2] / 2, f[1] + f[3] / 2);
    }

    /**
     * Tap the black tile of the row above the yellow strip.
     */
    void tapBlack() throws InterruptedException {
        tapTile(tileOf(0x000000, 2));
    }

    /**
     * The time or count written at the top of the board.
     */
    String clock() {
        Recorder g = draw();
        // An absent Menu label makes the index -2, so elementAt throws rather than returning a
        // wrong text.
        return (String) g.texts.elementAt(g.texts.indexOf("Menu") - 1);
    }

    /**
     * The threads that run a game's loop.
     */
    Vector gameThreads() {
        Vector threads = new Vector();
        // A thread counts when any frame of its stack is MyCanvas.run.
        Map traces = Thread.getAllStackTraces();
        for (Iterator it = traces.keySet().iterator(); it.hasNext();) {
            Thread thread = (Thread) it.next();
            StackTraceElement[] trace = (StackTraceElement[]) traces.get(thread);
            for (int i = 0; i < trace.length; i++) {
                if (trace[i].getClassName().equals(MyCanvas.class.getName())
                        && trace[i].getMethodName().equals("run")) {
                    threads.addElement(thread);
                }
            }
        }
        return threads;
    }

    /**
     * The best kept in a record store.
     */
    long best(String rsName) {
        return new DataManipulator().readStream(rsName, -1);
    }

    @Test
    public void classicEndsAfterFiftyTapsOnTheGreenScreenWithTheBestTime() throws Exception {
        startMode("Classic");
        // Fifty black taps complete a Classic round.
        for (int i = 0; i < 50; i++) {
            tapBlack();
        }
        Recorder g = waitFor("Classic Mode", 5000);
        // A green full-screen fill marks a finished Classic round.
        assertEquals(0x00FF00, g.screen);
        String time = (String) g.texts.elementAt(g.texts.indexOf("Classic Mode") + 1);
        // Seconds with three decimals and a closing double quote, such as 12.345".
        assertTrue(time, time.matches("\\d+\\.\\d{3}\""));
        assertTrue(g.texts.contains("BEST " + time));
        assertTrue(best(MyCanvas.RS_BEST_CLASSIC) < ONE_HOUR);
        // Past a minute the seconds take two digits.
        Method formatTime = MyCanvas.class.getDeclaredMethod("formatTime", long.class);
        // formatTime is private, so reflection reaches it; 65045 ms becomes one minute, 05 seconds
        // and 045 milliseconds.
        formatTime.setAccessible(true);
        assertEquals("1:05.045\"", formatTime.invoke(current(), 65045L));
    }

    @Test
    public void classicKeepsTheLowestTime() throws Exception {
        startMode("Classic");
        for (int i = 0; i < 50; i++) {
            tapBlack();
        }
        waitFor("Classic Mode", 5000);
        long first = best(MyCanvas.RS_BEST_CLASSIC);
        assertTrue(first < ONE_HOUR);
        // This point, 35 right of centre and 62 above the bottom, starts the same mode again, as
        // the Again test below also checks.
        tap(current().getWidth() / 2 + 35, current().getHeight() - 62);
        tapBlack();
        // Waiting longer than the whole first round after the opening tap makes the second time
        // surely slower, so the stored best must stay the first.
        Thread.sleep(first + 300);
        // Starts at 1 because one black tile was already tapped.
        for (int i = 1; i < 50; i++) {
            tapBlack();
        }
        waitFor("Classic Mode", 5000);
        assertEquals(first, best(MyCanvas.RS_BEST_CLASSIC));
    }

    @Test
    public void zenCountsBlackTapsDuringThirtySeconds() throws Exception {
        startMode("Zen");
        // Zen shows the full thirty seconds before the first tap.
        assertEquals("30.000\"", clock());
        for (int i = 0; i < 3; i++) {
            tapBlack();
        }
        Thread.sleep(100);
        // After three taps and 100 ms the clock has begun counting down from 30.
        assertTrue(clock(), clock().matches("29\\.\\d{3}\""));
        // 35 seconds covers the 30-second round with room to spare.
        Recorder g = waitFor("Zen Mode", 35000);
        // Grey marks the Zen result, with the three black taps as score and best.
        assertEquals(0x999999, g.screen);
        assertTrue(g.texts.contains("3"));
        assertTrue(g.texts.contains("BEST 3"));
        assertEquals(3, best(MyCanvas.RS_BEST_ZEN));
    }

    @Test
    public void arcadeScrollsByItselfUntilTheScrollsOutnumberTheTaps() throws Exception {
        startMode("Arcade");
        tapBlack();
        // A second tap on the same tile before the board scrolls counts nothing.
        int[] second = tileOf(0x000000, 2);
        tapTile(second);
        // Only the first of these two taps counts, so with the taps before and after the score is
        // three.
        tapTile(second);
        tapBlack();
        Recorder g = waitFor("Arcade Mode", 5000);
        // Arcade ends on red.
        assertEquals(0xFF0000, g.screen);
        assertTrue(g.texts.contains("3"));
        assertTrue(g.texts.contains("BEST 3"));
        assertEquals(3, best(MyCanvas.RS_BEST_ARCADE));
    }

    @Test
    public void whiteTileFailsTheRoundAndWritesNoBest() throws Exception {
        startMode("Classic");
        // A white tap fails at once, so a single redraw is enough.
        tapTile(tileOf(0xFFFFFF, 2));
        Recorder g = draw();
        assertTrue(g.texts.contains("Failed!"));
        assertEquals(0xFF0000, g.screen);
        // The Classic store reads one hour here, the bound the earlier tests keep real times
        // under, so the failed round saved no time.
        assertEquals(ONE_HOUR, best(MyCanvas.RS_BEST_CLASSIC));
    }

    @Test
    public void onlyTheTwoPlayingRowsTakeTaps() throws Exception {
        startMode("Classic");
        // Before the first black tap the strip, row 1 and row 0 ignore taps: no failure, and the
        // clock stays at zero.
        tapTile(tileOf(0xFFFF00, 3));
        tapTile(tileOf(0x000000, 1));
        tapTile(tileOf(0xFFFFFF, 0));
        assertFalse(draw().texts.contains("Failed!"));
        assertEquals("0.000\"", clock());
        tapBlack();
        // The tapped tile now shows grey in the strip, which still ignores taps.
        tapTile(tileOf(0x999999, 3));
        assertFalse(draw().texts.contains("Failed!"));
        // Once the round runs, row 1 takes taps too, and its white tile fails.
        tapTile(tileOf(0xFFFFFF, 1));
        assertTrue(draw().texts.contains("Failed!"));
    }

    @Test
    public void againRestartsTheSameModeAndExitReturnsToTheMenu() throws Exception {
        startMode("Zen");
        MyCanvas game = (MyCanvas) current();
        tapTile(tileOf(0xFFFFFF, 2));
        assertTrue(draw().texts.contains("Zen Mode"));
        // This is the Again point: the same canvas stays current, with no failure text and the
        // clock back at 30.
        tap(game.getWidth() / 2 + 35, game.getHeight() - 62);
        assertSame(game, current());
        assertFalse(draw().texts.contains("Failed!"));
        assertEquals("30.000\"", clock());
        tapTile(tileOf(0xFFFFFF, 2));
        // 35 left of centre is the point that returns to the menu.
        tap(game.getWidth() / 2 - 35, game.getHeight() - 62);
        assertTrue(current() instanceof MenuCanvas);
    }

    @Test
    public void menuButtonAndBackCommandReturnToTheMenu() throws Exception {
        // Threads already running before the game are removed, leaving only the loop this game
        // starts.
        Vector before = gameThreads();
        startMode("Classic");
        Vector threads = gameThreads();
        threads.removeAll(before);
        assertEquals(1, threads.size());
        // The centred point 12 pixels above the bottom edge is the Menu button.
        tap(current().getWidth() / 2, current().getHeight() - 12);
        assertTrue(current() instanceof MenuCanvas);
        // The game that was left stops its loop.
        ((Thread) threads.elementAt(0)).join(2000);
        assertFalse(((Thread) threads.elementAt(0)).isAlive());
        startMode("Arcade");
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The first command on the game screen must be of type Back; it is sent through the host
        // as if chosen on the phone, and sync lets the screen change run.
        Command back = ((CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals(Command.BACK, back.getCommandType());
        access.commandAction(back, current());
        sync();
        assertTrue(current() instanceof MenuCanvas);
    }

    @Test
    public void hidingTheGamePausesItAndATapRestartsTheRound() throws Exception {
        startMode("Classic");
        MyCanvas game = (MyCanvas) current();
        tapBlack();
        // Showing another screen hides the game, as an incoming call screen would.
        Display.getDisplay(midlet).setCurrent(new Form("Call"));
        sync();
        Display.getDisplay(midlet).setCurrent(game);
        sync();
        assertTrue(draw().texts.contains("Tap to restart!"));
        String stopped = clock();
        Thread.sleep(100);
        // The clock stays frozen while the game is paused.
        assertEquals(stopped, clock());
        // A tap in row 0 ends the pause and resets the round to zero.
        tap(game.getWidth() / 2, game.getHeight() / 8);
        assertFalse(draw().texts.contains("Tap to restart!"));
        assertEquals("0.000\"", clock());
        // The round that starts again runs its clock.
        tapBlack();
        Thread.sleep(100);
        assertFalse("0.000\"".equals(clock()));
    }

    @Test
    public void bestSurvivesARestartOfTheGame() throws Exception {
        startMode("Arcade");
        for (int i = 0; i < 3; i++) {
            tapBlack();
        }
        assertTrue(waitFor("Arcade Mode", 5000).texts.contains("BEST 3"));
        // restart keeps the record stores, unlike startGame, so the best must come back from
        // storage.
        restart();
        startMode("Arcade");
        // After a single tap, the BEST 3 shown can only come from the saved value.
        tapBlack();
        Recorder g = waitFor("Arcade Mode", 5000);
        assertTrue(g.texts.contains("BEST 3"));
        assertEquals(3, best(MyCanvas.RS_BEST_ARCADE));
    }

    @Test
    public void touchPhoneWithoutKeyboardShowsResultsInTheLargeFont() throws Exception {
        // Setting the keyboard type to None makes the phone count as keyless.
        System.setProperty("com.nokia.keyboard.type", "None");
        try {
            startMode("Classic");
            tapTile(tileOf(0xFFFFFF, 2));
            Font font = draw().fontOf("Failed!");
            assertSame(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), font);
        } finally {
            // Removed in finally so the property cannot leak into later tests.
            System.getProperties().remove("com.nokia.keyboard.type");
        }
    }

    @Test
    public void onlyKeyboardTypesOutsideTheListMeanNoKeyboard() {
        String[] types = {"PhoneKeypad", "FullKeyboard", "LimitedKeyboard4x10", "HalfKeyboard", "None"};
        try {
            // With the property unset, a keyboard is assumed.
            assertTrue(MyCanvas.hasKeyboard());
            for (int i = 0; i < types.length; i++) {
                System.setProperty("com.nokia.keyboard.type", types[i]);
                // The first four types mean a keyboard; None, the fifth, does not.
                assertEquals(types[i], i < 4, MyCanvas.hasKeyboard());
            }
        } finally {
            System.getProperties().remove("com.nokia.keyboard.type");
        }
    }
}
