/*
 * Runs a four-by-four "tap only the black tile" game in Classic, Zen or Arcade mode on a
 * full-screen GameCanvas. The constructor builds the board, buttons and saved best result, then
 * starts a thread whose run loop calls update and drawGraphics, padding each cycle to at least
 * MS_PER_FRAME. Correct taps on the start row and arcade timer ticks both go through updateBoard,
 * which scrolls the rows down. The timing, score and win or fail flags are shared by update,
 * pointerPressed and the draw methods, and those three methods are synchronized on the canvas.
 * hideNotify pauses the game and ends the loop, and showNotify starts a fresh thread.
 */
package com.bridero.donttapthewhitetile.view;

import com.bridero.donttapthewhitetile.Midlet;
import com.bridero.donttapthewhitetile.game.Tile;
import com.bridero.donttapthewhitetile.utils.DataManipulator;
import com.bridero.donttapthewhitetile.utils.GameResources;
import com.bridero.donttapthewhitetile.widget.Button;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MyCanvas extends GameCanvas implements Runnable, CommandListener {
	private Midlet midlet;
	private int width;
	private int height;
	private Tile tile;
	private Tile[][] tiles;

	private static final int SIZE = 4;
	private static final int MAX_CPS = 100;
	/**
	 * 1000 / 100 gives 10 ms, the shortest cycle run allows.
	 */
	private static final int MS_PER_FRAME = 1000 / MAX_CPS;
	/**
	 * newTile starts at this value and each updateBoard adds one. Classic mode wins at 52, which
	 * is 50 board shifts.
	 */
	private static final int MIN_NEW_TILE = 2;
	private static final int MAX_NEW_TILE = 50;
	private int score;
	private long time;
	private int frameCount;
	private int arcadeScore;
	private int boardUpdates;
	private long best;

	private boolean repaint;
	private boolean isPause = false;
	private boolean isWin = false;
	private boolean isGameover = false;
	private Button btnMenu;
	private Button button;
	private Button[] buttons;

	private int newTile = MIN_NEW_TILE;
	/**
	 * getNewData shuffles this shared array in place, so the order carries over between calls. It
	 * still always holds 0..3, one entry per column.
	 */
	private static final int[] COL_NUMBER = { 0, 1, 2, 3 };
	private long startMillis = 0;
	private boolean isStarted = false;

	private DataManipulator dataManipulator;

	private static final Command CMD_BACK = new Command("Back", Command.BACK, 0);
	/**
	 * run keeps looping only while this field holds its own thread, so clearing it in hideNotify
	 * stops the loop from another thread.
	 */
	private volatile Thread thread = null;
	
	/**
	 * hasKeyboard tests whether the platform's keyboard type occurs as a substring of this list.
	 */
	private static final String KEYBOARD_TYPE
    = "PhoneKeypad FullKeyboard " +
      "LimitedKeyboard4x10 LimitedKeyboard3x11 " +
      "HalfKeyboard";
	
	private int mode;
	public static final int MODE_CLASSIC = 0;
	public static final int MODE_ZEN = 1;
	public static final int MODE_ARCADE = 2;

	public static final String RS_BEST_CLASSIC = "rs_best_classic";
	public static final String RS_BEST_ZEN = "rs_best_zen";
	public static final String RS_BEST_ARCADE = "rs_best_arcade";

	private static final String[] TITLES = new String[] { "Classic", "Zen", "Arcade" };
	private String title;

	public MyCanvas(Midlet midlet, int mode) {
		super(false);
		this.midlet = midlet;
		this.mode = mode;
		setFullScreenMode(true);
		// init must finish before the thread starts, because run reads tiles, buttons and the mode
		// state.
		init();
		
		thread = new Thread(this);
		thread.start();
	}

	private void init() {
		width = getWidth();
		height = getHeight();

		repaint = true;
		tiles = initBoard(tiles);
		initButtons();
		// The DataManipulator must exist before getBest, which calls it on the next line.
		dataManipulator = new DataManipulator();
		best = getBest();

		addCommand(CMD_BACK);
		setCommandListener(this);
		
		if (mode == MODE_CLASSIC) {
			time = 0;
		} else if (mode == MODE_ZEN) {
			// Zen counts down from 30 seconds. Classic counts up from zero.
			time = 30000;
		} else if (mode == MODE_ARCADE) {
			frameCount = 0;
			arcadeScore = 0;
			boardUpdates = 0;
		}
		
		// The mode indexes TITLES directly, so a mode outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		title = TITLES[mode];
	}

	private long getBest() {
		String strRSName = "";
		long emptyValue = 0;
		if (mode == MODE_CLASSIC) {
			strRSName = RS_BEST_CLASSIC;
			// One hour (3,600,000 ms) is also the cap at which update fails a classic run. Any
			// finished classic time is lower than this, so setWin stores it as the new best.
			emptyValue = 60 * 60 * 1000;
		} else if (mode == MODE_ZEN) {
			strRSName = RS_BEST_ZEN;
			emptyValue = 0;
		} else if (mode == MODE_ARCADE) {
			strRSName = RS_BEST_ARCADE;
			emptyValue = 0;
		}
		return dataManipulator.readStream(strRSName, emptyValue);
	}
	
	private void setBest() {
		String strRSName = "";
		long data = 0;
		if (mode == MODE_CLASSIC) {
			strRSName = RS_BEST_CLASSIC;
			data = time;
		} else if (mode == MODE_ZEN) {
			strRSName = RS_BEST_ZEN;
			data = score;
		} else if (mode == MODE_ARCADE) {
			strRSName = RS_BEST_ARCADE;
			data = arcadeScore;
		}
		dataManipulator.writeStream(strRSName, data);
	}

	/**
	 * Builds a new array rather than filling the one passed in. Each tile is a quarter of the
	 * screen: on a 240x320 screen a tile is 60x80 and sits at x = j*60, y = i*80. Rows 0 to 2 each
	 * get one black tile in a random column, and the bottom row is yellow. The black tile in row 2
	 * is the start tile.
	 */
	private Tile[][] initBoard(Tile[][] tiles) {
		tiles = new Tile[SIZE][SIZE];

		Random random = new Random();
		for (int i = 0; i < SIZE; i++) {
			int black = random.nextInt(SIZE);
			for (int j = 0; j < SIZE; j++) {
				tile = new Tile();
				tile.width = width / SIZE;
				tile.height = height / SIZE;
				tile.x = j * tile.width;
				tile.y = i * tile.height;

				if (i == SIZE - 1) {
					tile.color = 0xFFFF00;
				} else {
					if (j == black) {
						tile.color = 0x000000;
					}
				}

				if (i == SIZE - 2 && j == black) {
					tile.isStart = true;
				}

				tiles[i][j] = tile;
			}
		}
		return tiles;
	}

	/**
	 * The array index of each button is the case number that showScreen handles, so Exit must stay
	 * at 0 and Again at 1. With a width of 240, Exit sits at x = 60 and Again at x = 130.
	 */
	private void initButtons() {
		buttons = new Button[2];

		button = new Button();
		button.str = "Exit";
		button.width = 50;
		button.height = 25;
		button.x = width / 2 - button.width - 10;
		button.y = height - 50 - button.height;
		button.color = 0xFFFFFF;
		buttons[0] = button;

		button = new Button();
		button.str = "Again";
		button.width = 50;
		button.height = 25;
		button.x = width / 2 + 10;
		button.y = height - 50 - button.height;
		button.color = 0xFFFFFF;
		buttons[1] = button;

		btnMenu = new Button();
		btnMenu.str = "Menu";
		btnMenu.width = 50;
		btnMenu.height = 25;
		btnMenu.x = (width - btnMenu.width) / 2;
		// This reads button.height from the Again button, 25, which puts Menu flush with the
		// bottom edge.
		btnMenu.y = height - button.height;
		btnMenu.color = 0xFFFFFF;
		btnMenu.bg = 0xCC0000;
	}
	
	/**
	 * isPause is not cleared here. The pause branch of pointerPressed clears it before calling
	 * this method.
	 */
	private void reinit() {
		isWin = false;
		isGameover = false;
		newTile = MIN_NEW_TILE;
		isStarted = false;
		
		if (mode == MODE_CLASSIC) {
			time = 0;
		} else if (mode == MODE_ZEN) {
			time = 30000;
			score = 0;
		} else if (mode == MODE_ARCADE) {
			frameCount = 0;
			arcadeScore = 0;
			boardUpdates = 0;
		}
		
		tiles = initBoard(tiles);
	}

	/**
	 * Recolours the given row in place: exactly one black tile at the first shuffled column, and
	 * white for the rest.
	 */
	private Tile[] getNewData(Tile[] tiles) {
		int black = shuffleArray(COL_NUMBER)[0];
		for (int i = 0; i < SIZE; i++) {
			tile = tiles[i];
			if (i == black) {
				tile.color = 0x000000;
			} else {
				tile.color = 0xFFFFFF;
			}
		}
		return tiles;
	}

	/**
	 * Fisher-Yates shuffle in place. Each step swaps position i with a random index from 0 to i,
	 * and the method returns the same array.
	 */
	private static int[] shuffleArray(int[] array) {
		Random rnd = new Random();
		for (int i = array.length - 1; i > 0; i--) {
			int index = rnd.nextInt(i + 1);
			int swap = array[index];
			array[index] = array[i];
			array[i] = swap;
		}
		return array;
	}

	public synchronized void drawGraphics(Graphics g) {
		// The green background shows wherever tiles have zero size, as happens with the final
		// classic rows.
		g.setColor(0x00FF00);
		g.fillRect(0, 0, width, height);

		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				tile = tiles[i][j];
				tile.draw(g);
			}
		}

		// Draw time or arcadeScore.
		g.setColor(0xFF0000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		if (mode == MODE_ARCADE) {
			g.drawString(arcadeScore + "", width / 2, 10, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(formatTime(time), width / 2, 10, Graphics.TOP | Graphics.HCENTER);
		}

		btnMenu.draw(g);

		// The overlays are drawn last so that they cover the board and the timer.
		drawPause(g);
		drawWin(g);
		drawGameover(g);
	}

	private void drawPause(Graphics g) {
		if (isPause) {
			g.drawImage(GameResources.bgPause, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			g.setFont(font);
			g.drawString("Tap to restart!", width / 2, height / 2 - font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		}
	}

	private void drawWin(Graphics g) {
		if (isWin) {
			if (mode == MODE_CLASSIC) {
				g.setColor(0x00FF00);
			} else if (mode == MODE_ZEN) {
				g.setColor(0x999999);
			} else if (mode == MODE_ARCADE) {
				g.setColor(0xFF0000);
			}
			g.fillRect(0, 0, width, height);

			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("Don't Tap The White Tile", width - 5, 5, Graphics.TOP | Graphics.RIGHT);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(title + " Mode", width / 2, 30, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x000000);
			Font font = getLargeFont();
			g.setFont(font);

			String result = "";
			if (mode == MODE_CLASSIC) {
				result = formatTime(time);
			} else if (mode == MODE_ZEN) {
				result = score + "";
			} else if (mode == MODE_ARCADE) {
				result = arcadeScore + "";
			}
			g.drawString(result, width / 2, height / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			String bestText = "";
			if (mode == MODE_CLASSIC) {
				bestText = formatTime(best);
			} else if (mode == MODE_ZEN) {
				bestText = best + "";
			} else if (mode == MODE_ARCADE) {
				bestText = best + "";
			}
			g.drawString("BEST " + bestText, width / 2, height / 2 - font.getHeight() / 2 + font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);

			for (int i = 0; i < buttons.length; i++) {
				button = buttons[i];
				button.draw(g);
			}
		}
	}

	private void drawGameover(Graphics g) {
		if (isGameover) {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, width, height);

			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("Don't Tap The White Tile", width - 5, 5, Graphics.TOP | Graphics.RIGHT);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(title + " Mode", width / 2, 30, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x000000);
			Font font = getLargeFont();
			g.setFont(font);
			g.drawString("Failed!", width / 2, height / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

			for (int i = 0; i < buttons.length; i++) {
				button = buttons[i];
				button.draw(g);
			}
		}
	}

	/**
	 * A touch-only device gets a 40-pixel font through DirectUtils. Every other device gets the
	 * standard large system font.
	 */
	private Font getLargeFont() {
		if (hasPointerEvents() && !hasKeyboard()) {
			return DirectUtils.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 40);
		} else {
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
	}

	public void run() {
		// The loop ends once hideNotify drops this thread; showNotify starts a new one.
		while (thread == Thread.currentThread()) {

			long cycleStartTime = System.currentTimeMillis();

			if (repaint) {

				// Drawing continues while paused, won or failed, so the overlays stay on screen
				// even though the game state is frozen.
				if ((!isPause) && (!isWin) && (!isGameover)) {
					update();
				}

				// Draw the game to the back buffer.
				drawGraphics(getGraphics());

				// Flush the back buffer to the screen.
				flushGraphics();

				// How long did that update+paint take?
				long timeSinceStart = System.currentTimeMillis() - cycleStartTime;
				// For example, a cycle that took 3 ms sleeps 7 ms. A cycle of 10 ms or longer does
				// not sleep at all.
				if (timeSinceStart < MS_PER_FRAME) {
					try {
						Thread.sleep(MS_PER_FRAME - timeSinceStart);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Nothing advances until the first correct tap sets isStarted. Classic time counts up from
	 * startMillis and fails the run at one hour. Zen counts down from 30,000 ms and wins on the
	 * first cycle after time reaches zero or below.
	 */
	private synchronized void update() {
		if (isStarted) {
			if (mode == MODE_CLASSIC) {
				if (time < 60 * 60 * 1000) {
					time = System.currentTimeMillis() - startMillis;
				} else {
					setGameover();
				}
			} else if (mode == MODE_ZEN) {
				if (time > 0) {
					time = 30000 - (System.currentTimeMillis() - startMillis);
				} else {
					setWin();
				}
			} else if (mode == MODE_ARCADE) {
				// Arcade mode scrolls the board every 20 cycles, which is at least 200 ms.
				// boardUpdates counts scrolls and arcadeScore counts taps. When scrolls outnumber
				// taps, a row has passed untapped and the run ends.
				frameCount++;
				if (frameCount % 20 == 0) {
					updateBoard();

					if (boardUpdates > arcadeScore) {
						setWin();
					}
				}
			}
		}

		// In Classic mode, 50 shifts take newTile from 2 to 52 and end the run as a win.
		if (newTile == MAX_NEW_TILE + MIN_NEW_TILE && mode == MODE_CLASSIC) {
			setWin();
		}
	}

	private void setGameover() {
		isGameover = true;
	}

	/**
	 * In Classic mode a lower time is better, while Zen and Arcade keep the higher count. After
	 * writing, the best value is read back from storage rather than copied.
	 */
	private void setWin() {
		isWin = true;

		if (mode == MODE_CLASSIC) {
			if (time < best) {
				setBest();
				best = getBest();
			}
		} else if (mode == MODE_ZEN) {
			if (score > best) {
				setBest();
				best = getBest();
			}
		} else if (mode == MODE_ARCADE) {
			if (arcadeScore > best) {
				setBest();
				best = getBest();
			}
		}
	}

	/**
	 * The y positions are captured before shifting so that each screen slot keeps its position
	 * while rows move down. The bottom row's array is recoloured and reused as the new top row. In
	 * Classic mode, once newTile reaches 50 the new top rows get zero size, so the last rows
	 * appear empty.
	 */
	private void updateBoard() {
		boardUpdates++;
		newTile++;

		Tile[] newRow = getNewData(tiles[SIZE - 1]);

		int[] rowYs = new int[] { tiles[0][0].y, tiles[1][0].y, tiles[2][0].y, tiles[3][0].y };

		for (int i = SIZE - 1; i >= 0; i--) {
			if (i - 1 >= 0) {
				int y = rowYs[i];

				tiles[i] = tiles[i - 1];
				for (int j = 0; j < SIZE; j++) {
					tiles[i][j].y = y;
					tiles[i][j].isStart = false;
				}
			} else {
				int y = rowYs[i];

				tiles[i] = newRow;
				for (int j = 0; j < SIZE; j++) {
					tiles[i][j].y = y;
					tiles[i][j].isStart = false;
					if (mode == MODE_CLASSIC && newTile >= MAX_NEW_TILE) {
						tiles[i][j].width = 0;
						tiles[i][j].height = 0;
					}
				}
			}

			// Black tiles that reach the bottom row turn grey. Because the tap check only covers
			// rows 1 and 2, they can no longer be scored anyway.
			if (i == SIZE - 1) {
				for (int j = 0; j < SIZE; j++) {
					if (tiles[i][j].color == 0x000000) {
						tiles[i][j].color = 0x999999;
					}
				}
			}
		}
	}

	private String formatTime(long millis) {
		String str = "";
		// For example, 12345 ms gives "12.345" followed by a double quote; from 60000 ms on,
		// minutes are prefixed and the seconds take two digits (65045 ms gives "1:05.045").
		String milli = String.valueOf(1000 + millis % 1000).substring(1);
		// Minutes wrap at 60. For example, 3,600,000 ms gives minute 0 and second 0, which prints
		// as 0:00.000 followed by a double quote.
		int second = (int) (millis / 1000 % 60);
		int minute = (int) (millis / 1000 / 60 % 60);
		if (millis < 60 * 1000) {
			str = second + "." + milli;
		} else {
			str = minute + ":" + String.valueOf(100 + second).substring(1) + "." + milli;
		}
		str = str + "\"";
		return str;
	}

	/**
	 * Case 0 (Exit) goes back to the menu. Case 1 (Again) restarts the same mode on this canvas.
	 */
	private void showScreen(int i) {
		switch (i) {
		case 0:
			midlet.showDisplayable(new MenuCanvas(midlet));
			break;
		case 1:
			reinit();
			break;
		default:
			break;
		}
	}

	protected synchronized void pointerPressed(int x, int y) {

		if ((!isPause) && (!isGameover) && (!isWin)) {

			if (btnMenu.isPressed(x, y)) {
				midlet.showDisplayable(new MenuCanvas(midlet));
			} else {
				boolean tapped = false;
				// Only rows 1 and 2 are checked. A black tile counts only in row 2, a white tile
				// in either row fails the game, and a black tile in row 1 is ignored.
				loop1: for (int i = 1; i < SIZE - 1; i++) {
					for (int j = 0; j < SIZE; j++) {
						tile = tiles[i][j];
						if (tile.isPressed(x, y)) {
							if (tile.color == 0x000000 && i == SIZE - 2) {
								tapped = true;
								// Grey marks the tile as passed, so a second tap on it counts nothing.
								tile.color = 0x999999;
								break loop1;
							} else if (tile.color == 0xFFFFFF && i != SIZE - 1) {
								setGameover();
							}
						}
					}
				}
				if (tapped) {
					// The first correct tap starts the clock. Arcade mode also shifts the board
					// once at this point, and after that only the timer in update scrolls it.
					if (!isStarted) {
						startMillis = System.currentTimeMillis();
						if (mode == MODE_ARCADE) {
							updateBoard();
						}
						isStarted = true;
					}

					if (mode == MODE_CLASSIC) {
						updateBoard();
					} else if (mode == MODE_ZEN) {
						score++;
						updateBoard();
					} else if (mode == MODE_ARCADE) {
						arcadeScore++;
					}
				}
			}
		} else if (isWin || isGameover) {

			// Once the game is won or failed, only the Exit and Again buttons respond to taps.
			for (int i = 0; i < buttons.length; i++) {
				button = buttons[i];
				if (button.isPressed(x, y)) {
					showScreen(i);
					break;
				}
			}

		} else if (isPause) {
			// A tap while paused starts a new game instead of resuming the old one.
			isPause = false;
			reinit();
		}
		
	}

	protected void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CMD_BACK) {
			midlet.showDisplayable(new MenuCanvas(midlet));
		}
	}
	
	/**
	 * thread is cleared after isPause is set, so the loop stops and the game comes back paused.
	 */
	protected void hideNotify() {
		super.hideNotify();
		// Leaving the screen pauses the game and ends the run loop.
		isPause = true;
		thread = null;
	}
	
	protected void showNotify() {
		super.showNotify();
		// A thread is started only if hideNotify cleared the old one, which avoids running two
		// loops.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public static boolean hasKeyboard() {
		String type = System.getProperty("com.nokia.keyboard.type");
		// When the property is missing, the device is treated as having a keyboard.
		if (type == null) {
		return true;
		}
		if (KEYBOARD_TYPE.indexOf(type) >= 0) {
			return true;
		}
		return false;
	}
}
