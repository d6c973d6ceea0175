package Graveyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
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
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int STAR = 42;

	@BeforeClass
	public static void startMidlet()
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Graveyard.ww_Main" });
	}

	static Display display()
	{
		return Display.getDisplay(ww_Main.canvas.midlet);
	}

	static Image paint(final GameCanvas canvas)
	{
		final Image image = Image.createImage(176, 176);
		canvas.paint(image.getGraphics());
		return image;
	}

	/**
	 * Waits for the menu screen on display to finish its slide and show screenState.
	 */
	static GraveyardCanvas menu(final int screenState) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			if (display().getCurrent() instanceof GraveyardCanvas)
			{
				final GraveyardCanvas menu = (GraveyardCanvas) display().getCurrent();
				if (menu.screenState == screenState && menu.slideOffset > 15 && menu.transitionActive == 0)
				{
					return menu;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no menu in state " + screenState + " but " + display().getCurrent());
	}

	/**
	 * Waits for the play screen's first paint and stops the timer that it starts, so that the test
	 * alone runs the ticks.
	 */
	static GameCanvas play() throws InterruptedException
	{
		for (int i = 0; i < 100 && (display().getCurrent() != ww_Main.canvas || ww_Main.canvas.timer == null); i++)
		{
			Thread.sleep(50);
		}
		assertSame(ww_Main.canvas, display().getCurrent());
		ww_Main.canvas.timer.cancel();
		return ww_Main.canvas;
	}

	static void ticks(final GameCanvas canvas, final int count)
	{
		for (int i = 0; i < count; i++)
		{
			canvas.game.update();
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
		for (int i = 0; i < 10; i++)
		{
			new RepaintTask(canvas).run();
		}
		assertEquals(1, GameState.timeElapsed);
		// The exterminator, white, in the map's top left corner, and the status band below.
		assertEquals(0xffffff, pixel(paint(canvas), 20, 20));

		// A touch while the repaint task runs starts it again, and play goes on.
		canvas.timer = null;
		canvas.repaint();
		for (int i = 0; i < 100 && canvas.timer == null; i++)
		{
			Thread.sleep(50);
		}
		canvas.pointerPressed(10, 10);
		Thread.sleep(1500);
		canvas.timer.cancel();
		assertTrue(GameState.timeElapsed > 1);
	}

	/**
	 * Opens the main menu as Quit Game does.
	 */
	static GraveyardCanvas mainMenu() throws InterruptedException
	{
		final GraveyardCanvas menu = new GraveyardCanvas(display(), ww_Main.canvas, 4, ww_Main.canvas.game);
		for (int i = 0; i < 100 && display().getCurrent() != menu; i++)
		{
			Thread.sleep(50);
		}
		return menu(4);
	}

	@Test
	public void job02MenuCursorWrapsAndStarSelects() throws InterruptedException
	{
		final GraveyardCanvas menu = mainMenu();
		menu.keyPressed(UP);
		assertEquals(6, menu.menuCursor);
		menu.keyPressed(DOWN);
		assertEquals(1, menu.menuCursor);
		menu.keyPressed(DOWN);
		menu.keyPressed(STAR);
		menu(8);
	}

	/**
	 * Loads level index n with every undead gone and the exterminator at x, y.
	 */
	static GameState level(final int n, final int x, final int y)
	{
		final GameState game = ww_Main.canvas.game;
		game.reset();
		game.level = n;
		game.load();
		for (int i = 1; i < game.players.length; i++)
		{
			game.players[i].health = 0;
		}
		game.players[0].x = x;
		game.players[0].y = y;
		return game;
	}

	static GameState.Actor undead(final GameState game, final int x, final int y)
	{
		game.players[1].health = 1;
		game.players[1].x = x;
		game.players[1].y = y;
		return game.players[1];
	}

	/**
	 * Holds a key for that many ticks, then lets it go for one.
	 */
	static void hold(final int key, final int count)
	{
		ww_Main.canvas.keyPressed(key);
		ticks(ww_Main.canvas, count);
		ww_Main.canvas.keyReleased(key);
		ticks(ww_Main.canvas, 1);
	}

	@Test
	public void job04MovingIsBlockedByGravesWallsAndLockedGates()
	{
		final GameState game = level(0, 1, 1);
		hold(RIGHT, 3);
		assertEquals(3, game.players[0].x);
		// The grave at 4, 1.
		hold(RIGHT, 4);
		assertEquals(3, game.players[0].x);
		hold(-2, 1);
		assertEquals(2, game.players[0].y);
		// 9 steps down and right.
		hold(57, 1);
		assertEquals(4, game.players[0].x);
		assertEquals(3, game.players[0].y);

		game.map[3][5] = '=';
		hold(RIGHT, 1);
		assertEquals(4, game.players[0].x);
		GameState.keys = 1;
		hold(RIGHT, 1);
		assertEquals(5, game.players[0].x);
		assertEquals(0, GameState.keys);
		assertEquals('.', game.map[3][5]);
	}

	@Test
	public void job04PickupsAreTakenByStepping()
	{
		final GameState game = level(0, 1, 1);
		final String kinds = "ghka";
		for (int i = 0; i < kinds.length(); i++)
		{
			game.map[1][2 + i] = kinds.charAt(i);
		}
		hold(RIGHT, 1);
		assertEquals(125, GameState.gas);
		assertEquals(1, game.stats[0].gas);
		hold(RIGHT, 1);
		assertEquals(125, game.players[0].health);
		assertEquals(1, game.stats[0].health);
		hold(RIGHT, 1);
		assertEquals(1, GameState.keys);
		assertEquals(1, game.stats[0].keys);
		hold(RIGHT, 1);
		assertEquals(1, game.abilityCount);
		assertEquals('.', game.map[1][5]);
	}

	@Test
	public void job04FlameBurnsUndeadWithinReachAndIsStoppedByGraves()
	{
		final GameState game = level(0, 6, 1);
		GameState.gas = 50;
		final GameState.Actor monster = undead(game, 6, 4);
		hold(STAR, 1);
		// Facing down, the flame reaches two tiles: the undead three tiles away lives.
		assertEquals(1, monster.health);
		assertEquals(49, GameState.gas);
		assertEquals(1, game.gasCount);

		game.abilityCount = 1;
		monster.y = 4;
		hold(STAR, 1);
		assertEquals(0, monster.health);
		assertEquals(1, game.stats[0].killed);
		assertEquals(10, game.score);

		// A grave stops the flame, and with no gas there is none.
		game.map[1][7] = '+';
		undead(game, 8, 1);
		hold(RIGHT, 1);
		hold(STAR, 1);
		assertEquals(1, monster.health);
		game.map[1][7] = '.';
		undead(game, 7, 1);
		GameState.gas = 0;
		hold(STAR, 1);
		assertEquals(1, monster.health);
		assertEquals(0, GameState.gas);
	}

	@Test
	public void job04UndeadGoAroundGravesAndBiteAndTimeRunsOut()
	{
		final GameState game = level(0, 5, 1);
		final GameState.Actor monster = undead(game, 3, 1);
		// The grave at 4, 1 stands between them: the undead's first step is down, around it.
		ticks(ww_Main.canvas, 3);
		assertEquals(3, monster.x);
		assertEquals(2, monster.y);
		ticks(ww_Main.canvas, 3);
		assertEquals(4, monster.x);
		assertEquals(100, game.players[0].health);
		ticks(ww_Main.canvas, 4);
		assertEquals(98, game.players[0].health);
		// The band flashes red on the paint after health changes, and only then.
		assertEquals(0x660000, pixel(paint(ww_Main.canvas), 170, 170));
		assertEquals(0, pixel(paint(ww_Main.canvas), 170, 170));

		monster.health = 0;
		GameState.timeElapsed = GameState.timeLimit - 1;
		ticks(ww_Main.canvas, 10);
		assertEquals(98, game.players[0].health);
		ticks(ww_Main.canvas, 10);
		assertEquals(97, game.players[0].health);
	}

	@Test
	public void job05QuotaAndStairsCompleteTheLevel() throws InterruptedException
	{
		GameState game = level(0, 13, 10);
		hold(RIGHT, 1);
		// Before the quota the stairs do nothing, and the seconds left are not scored.
		assertEquals(14, game.players[0].x);
		assertEquals(0, game.score);
		game.stats[0].killed = game.stats[0].quota;
		hold(LEFT, 1);
		GameState.timeElapsed = 20;
		hold(RIGHT, 1);
		GraveyardCanvas menu = menu(3);
		assertEquals(100, game.score);
		menu.keyPressed(FIRE);
		menu = menu(5);
		assertEquals(1, game.level);
		assertEquals(6, ww_Main.canvas.undeadCount);
		menu.keyPressed(FIRE);
		play();
		assertEquals(11, game.players[0].x);
		assertEquals(7, game.players[0].y);
		assertEquals(0, GameState.timeElapsed);
		assertEquals(100, game.score);

		// After the tenth level, Game Complete records the run and opens the main menu.
		game = level(9, 1, 1);
		game.score = 5000;
		game.stats[0].killed = game.stats[0].quota;
		for (int y = 0; y < game.map.length; y++)
		{
			final int x = new String(game.map[y]).indexOf('>');
			if (x > 0)
			{
				game.players[0].x = x - 1;
				game.players[0].y = y;
				game.map[y][x - 1] = '.';
			}
		}
		final int score = 5000 + GameState.timeLimit;
		hold(RIGHT, 1);
		menu = menu(3);
		// The paint after the level's tallies shows Game Complete with the score.
		Thread.sleep(300);
		assertEquals(score, menu.score);
		menu.keyPressed(FIRE);
		menu = menu(4);
		assertEquals(score, menu.bestScore);
		assertEquals(0, game.level);
	}

	@Test
	public void job06HealthGoneIsGameOver() throws InterruptedException
	{
		final GameState game = level(0, 5, 1);
		game.score = 30;
		undead(game, 6, 1);
		game.players[0].health = 1;
		ticks(ww_Main.canvas, 5);
		assertEquals(0, game.players[0].health);
		final GraveyardCanvas menu = menu(2);
		menu.keyPressed(FIRE);
		menu(4);
		assertEquals(0, game.score);
	}

	@Test
	public void job07PauseResumesTheSamePlayAndQuitGoesToTheMenu() throws InterruptedException
	{
		GraveyardCanvas menu = mainMenu();
		menu.keyPressed(FIRE);
		menu(7).keyPressed(FIRE);
		final GameState game = play().game;
		hold(RIGHT, 1);
		game.score = 40;
		GameState.timeElapsed = 7;
		ww_Main.canvas.keyPressed(-21);
		menu(1).keyPressed(FIRE);
		play();
		assertEquals(2, game.players[0].x);
		assertEquals(7, GameState.timeElapsed);
		assertEquals(40, game.score);

		ww_Main.canvas.keyPressed(-22);
		menu = menu(1);
		menu.keyPressed(DOWN);
		menu.keyPressed(FIRE);
		menu(4).keyPressed(FIRE);
		menu(7);
		assertEquals(1, game.players[0].x);
		assertEquals(0, game.score);
		assertEquals(0, GameState.timeElapsed);
	}

	@Test
	public void job08DifficultyCyclesAndSetsTheUndeadPace() throws InterruptedException
	{
		final GraveyardCanvas menu = mainMenu();
		menu.keyPressed(DOWN);
		menu.keyPressed(DOWN);
		menu.keyPressed(FIRE);
		assertEquals(2, GameCanvas.difficulty);
		menu.keyPressed(FIRE);
		assertEquals(3, GameCanvas.difficulty);
		final GameState game = level(0, 5, 1);
		final GameState.Actor monster = undead(game, 3, 1);
		ticks(ww_Main.canvas, 1);
		assertEquals(2, monster.y);
		menu.keyPressed(FIRE);
		assertEquals(1, GameCanvas.difficulty);
		ticks(ww_Main.canvas, 2);
		assertEquals(2, monster.y);
	}

	/**
	 * Records a run as Game Over does, and returns the main menu that follows.
	 */
	static GraveyardCanvas record(final int score, final int level) throws InterruptedException
	{
		ww_Main.canvas.game.score = score;
		ww_Main.canvas.game.level = level;
		new GraveyardCanvas(display(), ww_Main.canvas, 2, ww_Main.canvas.game);
		menu(2).keyPressed(FIRE);
		return menu(4);
	}

	@Test
	public void job09HighScoresKeepTheTwoBestRuns() throws InterruptedException
	{
		record(9000, 4);
		record(9500, 6);
		GraveyardCanvas menu = record(100, 0);
		assertEquals(9500, menu.bestScore);
		assertEquals(7, menu.bestLevel);
		assertEquals(9000, menu.secondScore);
		assertEquals(5, menu.secondLevel);
		record(9200, 1);
		// A new menu reads them back from the record store.
		menu = mainMenu();
		assertEquals(9500, menu.bestScore);
		assertEquals(9200, menu.secondScore);
		assertEquals(2, menu.secondLevel);
		menu.keyPressed(UP);
		menu.keyPressed(UP);
		menu.keyPressed(UP);
		menu.keyPressed(35);
		menu(9).keyPressed(FIRE);
		menu(4);
	}

	@Test
	public void job10HowToPlayAndSupportReturnToTheMenu() throws InterruptedException
	{
		GraveyardCanvas menu = mainMenu();
		menu.keyPressed(DOWN);
		menu.keyPressed(FIRE);
		menu(8).keyPressed(FIRE);
		menu = menu(4);
		menu.keyPressed(DOWN);
		menu.keyPressed(DOWN);
		menu.keyPressed(DOWN);
		menu.keyPressed(FIRE);
		menu(10).keyPressed(FIRE);
		menu(4);
	}

	@Test
	public void job11ExitGameEndsTheMidlet() throws InterruptedException
	{
		final GraveyardCanvas menu = mainMenu();
		menu.keyPressed(UP);
		menu.keyPressed(FIRE);
		assertEquals(null, ww_Main.canvas.timer);
		// The host's launcher takes the place of the ended MIDlet.
		assertNotSame(ww_Main.canvas.midlet, MIDletBridge.getCurrentMIDlet());
	}

	static int pixel(final Image image, final int x, final int y)
	{
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
