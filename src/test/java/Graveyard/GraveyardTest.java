package Graveyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's Headless host with key presses, one test a job, in the
 * order of the jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraveyardTest
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int FIRE = -5;

	@BeforeClass
	public static void startMidlet()
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Graveyard.ww_Main" });
	}

	static Display display()
	{
		return Display.getDisplay(ww_Main.canvas.midlet);
	}

	static Image paint(final Canvas canvas)
	{
		final Image image = Image.createImage(176, 176);
		if (canvas instanceof GameCanvas)
		{
			((GameCanvas) canvas).paint(image.getGraphics());
		}
		else
		{
			((GraveyardCanvas) canvas).paint(image.getGraphics());
		}
		return image;
	}

	/**
	 * Waits for the menu screen on display to finish its slide and show screenState, painting it
	 * as the display would.
	 */
	static GraveyardCanvas menu(final int screenState) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			if (display().getCurrent() instanceof GraveyardCanvas)
			{
				final GraveyardCanvas menu = (GraveyardCanvas) display().getCurrent();
				paint(menu);
				if (menu.screenState == screenState && menu.slideOffset > 15 && menu.transitionActive == 0)
				{
					return menu;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no menu in state " + screenState);
	}

	/**
	 * Waits for the play screen and stops its timer, so that the test alone runs the ticks.
	 */
	static GameCanvas play() throws InterruptedException
	{
		for (int i = 0; i < 100 && display().getCurrent() != ww_Main.canvas; i++)
		{
			Thread.sleep(50);
		}
		assertSame(ww_Main.canvas, display().getCurrent());
		paint(ww_Main.canvas);
		ww_Main.canvas.timer.cancel();
		return ww_Main.canvas;
	}

	static void ticks(final GameCanvas canvas, final int count)
	{
		for (int i = 0; i < count; i++)
		{
			new RepaintTask(canvas).run();
		}
	}

	@Test
	public void job01StartGameReachesLevelOnePlay() throws InterruptedException
	{
		GraveyardCanvas menu = menu(0);
		menu.keyPressed(FIRE);
		menu = menu(4);
		menu.keyPressed(FIRE);
		menu = menu(6);
		menu.keyPressed(FIRE);
		menu = menu(7);
		assertEquals(0, ww_Main.canvas.game.level);
		assertEquals(4, ww_Main.canvas.undeadCount);
		assertEquals(4, ww_Main.canvas.game.stats[0].quota);
		menu.keyPressed(FIRE);

		final GameCanvas canvas = play();
		final GameState game = canvas.game;
		assertEquals(1, game.players[0].x);
		assertEquals(6, game.players.length);
		assertEquals(0, GameState.timeElapsed);
		ticks(canvas, 10);
		assertEquals(1, GameState.timeElapsed);
		// The exterminator, white, in the map's top left corner, and the status band below.
		assertEquals(0xffffff, pixel(paint(canvas), 20, 20));
	}

	static int pixel(final Image image, final int x, final int y)
	{
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
