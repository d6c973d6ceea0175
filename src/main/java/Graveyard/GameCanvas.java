/*
 * Draws the game screen and a bottom status band, and turns phone key presses and releases into
 * static flags on GameState. Each paint has GameState draw the map, sprites and overlay, then adds
 * icons and numbers for time, health, keys and gas. A Timer runs a RepaintTask every 100 ms to
 * keep frames coming, and paint starts that timer itself whenever none exists. The static blink
 * and warning counters carry state from one frame to the next. A soft key stops the timer and
 * hands control to a GraveyardCanvas that shares the same GameState.
 */
package Graveyard;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class GameCanvas extends Canvas 
{
	/**
	 * Starts at 1 and is read by getLevel, showLevel and getLevelScreen.
	 */
	int level = 1;
	int undeadCount;
	private boolean dirty;
	private int scale;
	private int screenWidth;
	private int screenHeight;
	private int spare;
	private int unusedIndex;

	public static int gameSpeed = 1;
	public static int timeScale = 1;
	public static int difficulty = 1;
	/**
	 * Health seen at the previous paint, so the next paint can tell whether it changed.
	 */
	public static int lastHealth = 0;
	/**
	 * Frame counters kept across paints that make the low-health and low-gas icons blink.
	 */
	public static int blinkTick = 0;
	public static int warnTick = 0;
	private Font font;
	public ww_Main midlet;
	private Display display;
	public Timer timer;
	private TimerTask task;
	private CommandListener listener;
	public GameState game;
	public Graphics gx;
	private Form form;
	private TextBox textBox;
	/**
	 * Palette filled in by chooseColors. It is static, so every GameCanvas shares it.
	 */
	private static int colorPrimary;
	private static int colorLight;
	private static int colorShadow;
	private static int colorAccent;
	private static int colorHighlight;
	private static boolean monochrome;
	public static Image backgroundImage;
	
        /**
         * Defaults that hold until the constructor calls chooseColors.
         */
        static
        {
		colorPrimary = 8355711;
		colorLight   = 0;
		colorShadow  = 0;
		colorAccent  = 0;
		colorHighlight = 0;
		monochrome = false;
	}

	public GameCanvas(final ww_Main midlet)
	{
		scale = 1;
		font = null;
		task = null;
		listener = null;
		form = null;
		this.midlet = midlet;

		this.game = new GameState(this);
		// The display must be set before chooseColors, which asks it about colour support.
		this.display = Display.getDisplay(midlet);
	
		this.chooseColors();
	}

	/**
	 * Reads the screen size and loads the background, then runs GameState init before reset. A
	 * pending repaint task is cancelled, but the timer itself is kept.
	 */
	public void loadResources()
	{
		this.screenHeight = this.getHeight();
		this.screenWidth = this.getWidth();
		this.font = Font.getDefaultFont();
		// Replaces the default with a small plain system font.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		backgroundImage = this.game.loadBackground(this.midlet);
		this.game.init();
		this.game.reset();

		if (this.task != null)
			{
	           	  this.task.cancel();
		          this.task = null;
		        }
	}

	/**
	 * Nulling the timer lets the next paint create a new timer and repaint task.
	 */
	public void stopTimers()
        {
		this.cancelRepaint();
		
		if (this.timer != null)
	        {
		this.timer.cancel();
		this.timer = null;
		}
	}

	/**
	 * Picks one of three palettes: a colour screen, a greyscale screen with more than two levels,
	 * or a two-level screen, which also sets the monochrome flag.
	 */
	private void chooseColors()
	{
		final boolean color = this.display.isColor();
		final int colors = this.display.numColors();

		if (color)
		{
			this.setColors(27989, 16777215, 16739584, 11927637, 7171583);
		}
		else if (colors > 2)
		{
			this.setColors(10066329, 16777215, 6710886, 12303291, 0);
		}
		else
		{
			this.setColors(6974058, 16777215, 6974058, 0, 0);
			GameCanvas.monochrome = true;
		}
	}

	/**
	 * Any argument of -1 keeps the current value, so callers can change only some of the slots.
	 */
	private void setColors(final int primary, final int light, final int shadow, final int accent, final int highlight)
	{
		if (primary != -1)
		{
			GameCanvas.colorPrimary = primary;
		}
		if (light != -1)
		{
			GameCanvas.colorLight = light;
		}
		if (shadow != -1)
		{
			GameCanvas.colorShadow = shadow;
		}
		if (accent != -1)
		{
			GameCanvas.colorAccent = accent;
		}
		if (highlight != -1)
		{
			GameCanvas.colorHighlight = highlight;
		}
	}

	/**
	 * A null string gives -1, which setColors reads as "keep". A string that isn't hex throws
	 * NumberFormatException.
	 */
	private int parseHex(final String s)
	{
		if (s == null)
		{
			return -1;
		}
		return Integer.parseInt(s, 16);
	}

	public void onResume()
	{
	}

	/**
	 * repaint only queues a paint, so dirty is cleared before that paint runs.
	 */
	public void showLevel()
	{
		this.allowLevel(this.level);
		this.repaint();
		this.dirty = false;
	}

	public boolean acceptKey(final int keyCode)
	{
		return true;
	}

	public int getLevel()
	{
		return this.level;
	}

	/**
	 * The TextBox is built once and reused, and each later call refills it with the current level.
	 */
	public Screen getLevelScreen()
	{
		if (this.textBox == null)
		{
			// Up to 4 characters, numbers only.
			this.textBox = new TextBox("Enter Level", Integer.toString(this.level), 4, TextField.NUMERIC);
		}
		else
		{
			this.textBox.setString(Integer.toString(this.level));
		}
		return this.textBox;
	}

	public boolean isReady()
	{
		return true;
	}

	private boolean allowLevel(final int level)
	{
		return true;
	}

	public Screen getNextScreen()
	{
		
		return null;
	}

	/**
	 * Two separate switches run: one on the raw key code for digits, star and pound, and one on
	 * the game action for directions and fire. Where a device maps a digit to a game action, one
	 * release clears both flags.
	 */
	protected void keyReleased(final int keyCode)
	{
	int action = this.getGameAction(keyCode);
		switch (keyCode)
		{


			case Canvas.KEY_NUM9:
			{
					GameState.key9 = false;
				  
				
				break;

			}

			case Canvas.KEY_NUM8:
			{
					GameState.key8 = false;
				
  				break;
			}
			case Canvas.KEY_NUM7:
			{
					GameState.key7 = false;
				
				break;
			}

			case Canvas.KEY_NUM6:
			{
					GameState.key6 = false;
				
				break;
			}

			case Canvas.KEY_NUM5:
			{
					GameState.key5 = false;
				
				break;
			}

			case Canvas.KEY_NUM4:
			{
					GameState.key4 = false;
				
				break;
			}

			case Canvas.KEY_NUM3:
			{
					GameState.key3 = false;
				
				break;
			}

			case Canvas.KEY_NUM2:
			{
					GameState.key2 = false;
				
				break;
			}

			case Canvas.KEY_NUM0:
			{
					GameState.key0 = false;
				
				break;
			}
			case Canvas.KEY_NUM1:
			{
					GameState.key1 = false;
				
				break;
			}
			case Canvas.KEY_STAR:
			{
					GameState.starKey = false;
				
				break;
			}
			case Canvas.KEY_POUND:
			{
					GameState.poundKey = false;
				
				break;
			}
			default:
			{
				break;
			}
		}
		

		switch (action)
		{
			case Canvas.UP:
			{
				GameState.upKey = false;
				break;
			}
			case Canvas.LEFT:
			{
				GameState.leftKey = false;
				break;
			}
			case Canvas.RIGHT:
			{
				GameState.rightKey = false;
				break;
			}
			case Canvas.DOWN:
			{
				GameState.downKey = false;
				break;
			}
			case Canvas.FIRE:
			{
				GameState.fireKey = false;
				break;
			}
			default:
			{
				break;
			}
		}


	}
	

	/**
	 * Repeats send the same key back through keyPressed, which sets flags that are already true.
	 */
	protected void keyRepeated(final int keyCode)
	{
		this.keyPressed(keyCode);
	}

	/**
	 * The flags stay true until keyReleased clears them, and GameState reads them as held-key
	 * state. Both switches can fire for one key, as in keyReleased.
	 */
	protected void keyPressed(final int keyCode)
	{
		int action = this.getGameAction(keyCode);
		switch (keyCode)
		{
			// soft keys leave the game and open the menu
			case -20:
			case -21:
			case -22:
			{
				// The timer is nulled so that paint starts a new one when this canvas is drawn
				// again. GraveyardCanvas gets mode 1 here, while ww_Main passes 0.
				this.timer.cancel();
				this.timer = null;
				new GraveyardCanvas(this.display, this, 1, this.game);
				break;
			}

			case Canvas.KEY_POUND:
			{
				GameState.poundKey = true;
				break;
			}

			case Canvas.KEY_STAR:
			{
				GameState.starKey = true;
				break;
			}
			case Canvas.KEY_NUM0:
			{
				GameState.key0 = true;
				break;
			}
			case Canvas.KEY_NUM1:
			{
				GameState.key1 = true;
				break;
			}

			case Canvas.KEY_NUM9:
			{
					GameState.key9 = true;
				
				  
				break;

			}

			case Canvas.KEY_NUM8:
			{
					GameState.key8 = true;
  				break;
			}
			case Canvas.KEY_NUM7:
			{
					GameState.key7 = true;
				break;
			}

			case Canvas.KEY_NUM6:
			{
					GameState.key6 = true;
				break;
			}

			case Canvas.KEY_NUM5:
			{
					GameState.key5 = true;
				break;
			}

			case Canvas.KEY_NUM4:
			{
					GameState.key4 = true;
				break;
			}

			case Canvas.KEY_NUM3:
			{
					GameState.key3 = true;
				break;
			}

			case Canvas.KEY_NUM2:
			{
					GameState.key2 = true;
				break;
			}
			default:
			{
				break;
			}
		}



		switch (action)
		{
			case Canvas.UP:
			{
				GameState.upKey = true;
				break;
			}
			case Canvas.LEFT:
			{
				GameState.leftKey = true;
				break;
			}
			case Canvas.RIGHT:
			{
				GameState.rightKey = true;
				break;
			}

			case Canvas.DOWN:
			{
     				GameState.downKey = true;
				break;
			}

			case Canvas.FIRE:
			{
				GameState.fireKey = true;
				break;
			}
			default:
			{
				break;
			}

		}
	}

	private void onCleanup()
	{
	}
	
        /**
         * The x and y values are not used. With no earlier task, the current timer is reused.
         * Otherwise the timer is replaced before the new task is scheduled with a 100 ms delay and
         * a 100 ms period.
         */
        private void startTimer(int x, int y)
	{
		if (this.timer == null)
		{
			this.timer = new Timer();
		}
		if (this.task != null)
		{
			this.task.cancel();
			this.task = null;
			// MicroEmulator's timer keeps running a repeating task that is cancelled on its own.
			this.timer.cancel();
			this.timer = new Timer();
		}
		this.task = new RepaintTask(this);
		this.timer.schedule(this.task, 100L, 100L);
	}

	/**
	 * The task reference is kept, so a later startTimer sees it and replaces the timer as well.
	 */
	private void cancelRepaint()
	{
		if (this.task != null)
		{
			this.task.cancel();
		}
	}

	protected void pointerPressed(final int x, final int y)
	{
		// scale is set to 1 in the constructor, so for now the coordinates pass through unchanged.
		this.startTimer(x / this.scale, y / this.scale);
	}
	
	
	void requestRedraw(final int x, final int y)
	{
		// Always asks for a full-screen repaint, whatever coordinates are given.
		this.repaint();
	}

	protected void paint(Graphics g)
	{

            
		// Starts the repaint loop the first time the canvas is painted, and again after stopTimers
		// or a soft key has nulled the timer.
		if (this.timer == null)
		{
			this.timer = new Timer();
			this.task = new RepaintTask(this);
			this.timer.schedule(this.task, 100L, 100L);

		}

		// The size is copied on every frame so GameState follows any change in canvas size.
		this.game.viewport.width = this.getWidth();
		this.game.viewport.height = this.getHeight();
	        GameState.screenWidth = this.getWidth();
		GameState.screenHeight = this.getHeight();

		this.screenHeight = this.getHeight();
		this.screenWidth = this.getWidth();
		g.setFont(this.font);

		// Drawing order sets the layers: map, then sprites, then overlay, and the status band is
		// painted last so it sits on top of them.
		this.game.drawMap(g);
		this.game.drawSprites(g);
		this.game.drawOverlay(g);

		// The band is painted red only on a frame where health differs from the last paint, so
		// each change shows as a single flash.
		if (GameCanvas.lastHealth != this.game.players[0].health)
		{
			g.setColor(0x660000);
			// The status band covers the bottom 14 pixels. Icons and text sit 11 pixels up.
			g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
			GameCanvas.lastHealth = this.game.players[0].health;
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
		}

                this.game.drawImage(g, this.game.images[5][6], 0, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
              
		g.setColor(0xffffff);

		this.game.drawImage(g, this.game.images[5][0], 24, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);

		// Time left is clamped at 0 and padded to two digits: 7 prints as " 07" and 23 as " 23".
		int timeLeft = GameState.timeLimit - GameState.timeElapsed;

		if (timeLeft < 0)
		{
			timeLeft = 0;
		}
		if (timeLeft < 10)
		{
			g.drawString(" 0" + timeLeft, 30, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString(" " + timeLeft, 30, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}
		int health = this.game.players[0].health;

		// The cap keeps the health number at two digits.
		if (health > 99)
		{
			health = 99;
		}
		
		// print health indicator
		if (health < 10)
		{
			// Health 4 trace: the tick cycles through 1 to 9 and then 0, which is 10 frames. The
			// icon shows while the tick is 0 to 4, which is 5 frames. Health 0 gives a 2-frame
			// cycle, so lower health blinks faster.
			if (GameCanvas.blinkTick++ > health * 2)
			{
				GameCanvas.blinkTick = 0;
			}
			if (GameCanvas.blinkTick <= health)
			{
				
				this.game.drawImage(g, this.game.images[5][1], 51, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			
			this.game.drawImage(g, this.game.images[5][1], 51, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}
		if (health < 10)
		{
			// Padded the same way as the time, so 5 prints as " 05".
			g.drawString(" 0" + health, 60, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString(" " + health, 60, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}

		// print key indicator
		int keys = GameState.keys;

		// Keys get only one digit.
		if (keys > 9)
		{
			keys = 9;
		}
		
		this.game.drawImage(g, this.game.images[5][2], 82, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		// There is no zero padding because the value is already capped to a single digit.
		g.drawString(" " + keys, 86, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);

		//print gas indicator
		int gas = GameState.gas;

		// Only the displayed value is capped, and the warning below still uses the raw gas.
		if (gas > 99)
		{
			gas = 99;
		}
		if (GameState.gas < 40)
		{
			// Uses the unclamped gas. Gas 20 gives a cycle of about 22 frames with the icon
			// shown while the tick is 0 to 10, so the icon flickers faster as gas runs out.
			if (GameCanvas.warnTick++ > GameState.gas)
			{
				GameCanvas.warnTick = 0;
			}
			if (GameCanvas.warnTick <= GameState.gas / 2)
			{
				
				this.game.drawImage(g, this.game.images[5][3], 97, this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			this.game.drawImage(g, this.game.images[5][3], 97, this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);

		}
		// The capped gas is padded to two digits, like time and health.
		if (gas < 10)
		{
			g.drawString(" 0" + gas, 111, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawString(" " + gas, 111, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);

		}


	}
}
