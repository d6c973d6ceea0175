package Graveyard;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The model, rules and drawing of play. The ten levels are read from /levels.txt.
 */
class GameState
{
	/** Map characters in the order of their images in row 0: ground, grave, wall, gate, stairs, gas, health, key, ability. */
	private static final String TILES = ".+#=>ghka";
	private static final int TILE = 16;
	// The status band that GameCanvas draws over the bottom of the screen.
	private static final int BAND = 14;
	private static final int FULL = 100;
	private static final int PICKUP = 25;
	private static final int STEP_TICKS = 2;
	private static final int BITE_TICKS = 5;
	private static final int BITE = 2;
	private static final int TICKS_PER_SECOND = 10;

	public static int screenWidth;
	public static int screenHeight;
	public static boolean key0;
	public static boolean key1;
	public static boolean key2;
	public static boolean key3;
	public static boolean key4;
	public static boolean key5;
	public static boolean key6;
	public static boolean key7;
	public static boolean key8;
	public static boolean key9;
	public static boolean starKey;
	public static boolean poundKey;
	public static boolean upKey;
	public static boolean downKey;
	public static boolean leftKey;
	public static boolean rightKey;
	public static boolean fireKey;
	public static int timeLimit;
	public static int timeElapsed;
	// The keys that the exterminator carries.
	public static int keys;
	// The flamethrower's gas.
	public static int gas;

	public Viewport viewport = new Viewport();
	public Actor[] players;
	public int level;
	public int score;
	public Tally[] stats = { new Tally() };
	public int gasCount;
	public int abilityCount;
	public Image[][] images;
	public Image[] icons;

	char[][] map;
	private final GameCanvas canvas;
	private int ticks;
	private int stepWait;
	private int flameLength;
	private int left;
	private int top;

	static class Viewport
	{
		int width;
		int height;
	}

	static class Actor
	{
		int x;
		int y;
		int dx;
		int dy;
		int health;
	}

	static class Tally
	{
		int killed;
		int quota;
		int gas;
		int health;
		int keys;
	}

	public GameState(final GameCanvas canvas)
	{
		this.canvas = canvas;
		this.players = new Actor[] { new Actor() };
	}

	public Image loadBackground(final MIDlet midlet)
	{
		try
		{
			return Image.createImage(midlet.getClass().getResourceAsStream("/background.png"));
		}
		catch (final IOException e)
		{
			return null;
		}
	}

	/**
	 * Cuts the images out of /sprites.png, whose rows of 16 pixel cells are the rows of images.
	 */
	public void init()
	{
		if (this.images != null)
		{
			return;
		}
		final Image sheet;
		try
		{
			sheet = Image.createImage("/sprites.png");
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		// Row 0 the map, 1 the exterminator, 2 the undead, 3 the flame, 5 the status band.
		final int[] cells = { 9, 1, 1, 1, 0, 7 };
		this.images = new Image[cells.length][];
		for (int row = 0; row < cells.length; row++)
		{
			this.images[row] = new Image[cells[row]];
			for (int col = 0; col < cells[row]; col++)
			{
				this.images[row][col] = this.cut(sheet, col, row, row == 5 ? 8 : TILE);
			}
		}
		this.icons = new Image[107];
		this.icons[100] = this.cut(sheet, 8, 0, 10);
		this.icons[101] = this.cut(sheet, 0, 2, 10);
		this.icons[102] = this.cut(sheet, 0, 3, 10);
		this.icons[103] = this.cut(sheet, 5, 0, 10);
		this.icons[105] = this.cut(sheet, 7, 0, 10);
		this.icons[106] = this.cut(sheet, 6, 0, 10);
	}

	private Image cut(final Image sheet, final int col, final int row, final int size)
	{
		return Image.createImage(sheet, col * TILE, row * TILE, size, size, 0);
	}

	/**
	 * A new run.
	 */
	public void reset()
	{
		this.score = 0;
		this.level = 0;
		this.players[0].health = FULL;
		GameState.gas = FULL;
		GameState.keys = 0;
		this.abilityCount = 0;
	}

	/**
	 * Builds the current level from /levels.txt, where each level is a line "quota seconds"
	 * followed by the rows of its map.
	 */
	public void load()
	{
		final String text = this.readText("/levels.txt");
		final Vector rows = new Vector();
		String header = null;
		int found = -1;
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			final String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
			{
				continue;
			}
			if (Character.isDigit(line.charAt(0)))
			{
				found++;
				if (found == this.level)
				{
					header = line;
				}
			}
			else if (found == this.level)
			{
				rows.addElement(line);
			}
		}

		final Actor hero = this.players[0];
		final Vector actors = new Vector();
		actors.addElement(hero);
		this.map = new char[rows.size()][];
		for (int y = 0; y < this.map.length; y++)
		{
			this.map[y] = ((String) rows.elementAt(y)).toCharArray();
			for (int x = 0; x < this.map[y].length; x++)
			{
				if (this.map[y][x] == '@')
				{
					hero.x = x;
					hero.y = y;
					this.map[y][x] = '.';
				}
				else if (this.map[y][x] == 'Z')
				{
					final Actor monster = new Actor();
					monster.x = x;
					monster.y = y;
					monster.health = 1;
					actors.addElement(monster);
					this.map[y][x] = '.';
				}
			}
		}
		this.players = new Actor[actors.size()];
		actors.copyInto(this.players);
		hero.dx = 0;
		hero.dy = 1;

		final int space = header.indexOf(' ');
		this.stats[0] = new Tally();
		this.stats[0].quota = Integer.parseInt(header.substring(0, space));
		GameState.timeLimit = Integer.parseInt(header.substring(space + 1).trim());
		GameState.timeElapsed = 0;
		this.canvas.undeadCount = this.stats[0].quota;
		this.gasCount = 0;
		this.ticks = 0;
		this.stepWait = 0;
		this.flameLength = 0;
		GameState.key0 = GameState.key1 = GameState.key2 = GameState.key3 = GameState.key4 = GameState.key5 = false;
		GameState.key6 = GameState.key7 = GameState.key8 = GameState.key9 = GameState.starKey = GameState.poundKey = false;
		GameState.upKey = GameState.downKey = GameState.leftKey = GameState.rightKey = GameState.fireKey = false;
	}

	private String readText(final String name)
	{
		final StringBuffer text = new StringBuffer();
		try
		{
			final InputStream in = this.getClass().getResourceAsStream(name);
			for (int c = in.read(); c != -1; c = in.read())
			{
				text.append((char) c);
			}
			in.close();
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		return text.toString();
	}

	/**
	 * One tick of play, ten a second: time, moving, the flamethrower, the undead and their bites.
	 * Ends play with Level Complete or Game Over.
	 */
	public void update()
	{
		final Actor hero = this.players[0];
		this.ticks++;
		if (this.ticks % TICKS_PER_SECOND == 0)
		{
			GameState.timeElapsed++;
			if (GameState.timeElapsed > GameState.timeLimit)
			{
				hero.health--;
			}
		}

		if (this.moveHero(hero))
		{
			return;
		}
		this.fire(hero);

		if (this.ticks % (4 - GameCanvas.difficulty) == 0)
		{
			this.moveUndead(hero);
		}
		if (this.ticks % BITE_TICKS == 0)
		{
			for (int i = 1; i < this.players.length; i++)
			{
				if (this.players[i].health > 0 && Math.abs(this.players[i].x - hero.x) <= 1 && Math.abs(this.players[i].y - hero.y) <= 1)
				{
					hero.health -= BITE;
				}
			}
		}
		if (hero.health <= 0)
		{
			hero.health = 0;
			this.endPlay(2);
		}
	}

	/**
	 * Steps the exterminator the way the held keys point, at most once every STEP_TICKS ticks.
	 * Returns true when the step completes the level.
	 */
	private boolean moveHero(final Actor hero)
	{
		int dx = 0;
		int dy = 0;
		if (GameState.upKey || GameState.key2 || GameState.key1 || GameState.key3)
		{
			dy = -1;
		}
		if (GameState.downKey || GameState.key8 || GameState.key7 || GameState.key9)
		{
			dy = 1;
		}
		if (GameState.leftKey || GameState.key4 || GameState.key1 || GameState.key7)
		{
			dx = -1;
		}
		if (GameState.rightKey || GameState.key6 || GameState.key3 || GameState.key9)
		{
			dx = 1;
		}
		if (dx == 0 && dy == 0)
		{
			this.stepWait = 0;
			return false;
		}
		hero.dx = dx;
		hero.dy = dy;
		if (this.stepWait-- > 0)
		{
			return false;
		}
		this.stepWait = STEP_TICKS - 1;

		final int x = hero.x + dx;
		final int y = hero.y + dy;
		if (this.tileAt(x, y) == '=' && GameState.keys > 0)
		{
			GameState.keys--;
			this.map[y][x] = '.';
		}
		if (this.blocked(x, y) || this.undeadAt(x, y) != null)
		{
			return false;
		}
		hero.x = x;
		hero.y = y;
		switch (this.map[y][x])
		{
			case 'g':
			{
				GameState.gas += PICKUP;
				this.stats[0].gas++;
				break;
			}
			case 'h':
			{
				hero.health += PICKUP;
				this.stats[0].health++;
				break;
			}
			case 'k':
			{
				GameState.keys++;
				this.stats[0].keys++;
				break;
			}
			case 'a':
			{
				this.abilityCount++;
				break;
			}
			case '>':
			{
				if (this.stats[0].killed < this.stats[0].quota)
				{
					return false;
				}
				if (GameState.timeLimit > GameState.timeElapsed)
				{
					this.score += GameState.timeLimit - GameState.timeElapsed;
				}
				this.endPlay(3);
				return true;
			}
			default:
			{
				return false;
			}
		}
		this.map[y][x] = '.';
		return false;
	}

	/**
	 * While a fire key is held and gas is left, the flame reaches 2 tiles plus one for each ability
	 * powerup, stops at graves, walls and gates, and destroys the undead in it.
	 */
	private void fire(final Actor hero)
	{
		this.flameLength = 0;
		if (!(GameState.fireKey || GameState.starKey || GameState.poundKey || GameState.key5) || GameState.gas <= 0)
		{
			return;
		}
		GameState.gas--;
		this.gasCount++;
		int x = hero.x + hero.dx;
		int y = hero.y + hero.dy;
		while (this.flameLength < 2 + this.abilityCount && !this.blocked(x, y))
		{
			this.flameLength++;
			final Actor monster = this.undeadAt(x, y);
			if (monster != null)
			{
				monster.health = 0;
				this.stats[0].killed++;
				this.score += 10;
			}
			x += hero.dx;
			y += hero.dy;
		}
	}

	/**
	 * Each undead steps to a free neighbour nearer to the exterminator by the shortest way around
	 * graves and walls.
	 */
	private void moveUndead(final Actor hero)
	{
		final int width = this.map[0].length;
		final int[] distance = new int[width * this.map.length];
		final int[] queue = new int[distance.length];
		final int[] steps = { 1, 0, -1, 0, 0, 1, 0, -1 };
		int head = 0;
		int tail = 0;
		queue[tail++] = hero.y * width + hero.x;
		distance[hero.y * width + hero.x] = 1;
		while (head < tail)
		{
			final int at = queue[head++];
			for (int s = 0; s < steps.length; s += 2)
			{
				final int x = at % width + steps[s];
				final int y = at / width + steps[s + 1];
				if (!this.blocked(x, y) && distance[y * width + x] == 0)
				{
					distance[y * width + x] = distance[at] + 1;
					queue[tail++] = y * width + x;
				}
			}
		}

		for (int i = 1; i < this.players.length; i++)
		{
			final Actor monster = this.players[i];
			int best = distance[monster.y * width + monster.x];
			if (monster.health <= 0 || best == 0)
			{
				continue;
			}
			int toX = monster.x;
			int toY = monster.y;
			for (int s = 0; s < steps.length; s += 2)
			{
				final int x = monster.x + steps[s];
				final int y = monster.y + steps[s + 1];
				if (!this.blocked(x, y) && distance[y * width + x] > 1 && distance[y * width + x] < best && this.undeadAt(x, y) == null)
				{
					best = distance[y * width + x];
					toX = x;
					toY = y;
				}
			}
			monster.x = toX;
			monster.y = toY;
		}
	}

	private char tileAt(final int x, final int y)
	{
		if (y < 0 || y >= this.map.length || x < 0 || x >= this.map[y].length)
		{
			return '#';
		}
		return this.map[y][x];
	}

	private boolean blocked(final int x, final int y)
	{
		final char tile = this.tileAt(x, y);
		return tile == '#' || tile == '+' || tile == '=';
	}

	private Actor undeadAt(final int x, final int y)
	{
		for (int i = 1; i < this.players.length; i++)
		{
			if (this.players[i].health > 0 && this.players[i].x == x && this.players[i].y == y)
			{
				return this.players[i];
			}
		}
		return null;
	}

	/**
	 * Hands the display to the menus: 2 is Game Over, 3 Level Complete.
	 */
	private void endPlay(final int screenState)
	{
		new GraveyardCanvas(Display.getDisplay(this.canvas.midlet), this.canvas, screenState, this);
	}

	/**
	 * Draws the background and the map, scrolled so that the view follows the exterminator where
	 * the map is larger than the screen.
	 */
	public void drawMap(final Graphics g)
	{
		this.left = this.offset(this.players[0].x, this.map[0].length, this.viewport.width);
		this.top = this.offset(this.players[0].y, this.map.length, this.viewport.height - BAND);
		this.drawImage(g, GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int y = 0; y < this.map.length; y++)
		{
			for (int x = 0; x < this.map[y].length; x++)
			{
				this.drawImage(g, this.images[0][TILES.indexOf(this.map[y][x])], x * TILE - this.left, y * TILE - this.top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The left or top edge of the view: centred on the exterminator and kept inside the map, or
	 * the map centred where it is smaller than the view.
	 */
	private int offset(final int at, final int tiles, final int view)
	{
		final int size = tiles * TILE;
		if (size <= view)
		{
			return (size - view) / 2;
		}
		return Math.max(0, Math.min(size - view, at * TILE + TILE / 2 - view / 2));
	}

	public void drawSprites(final Graphics g)
	{
		for (int i = this.players.length - 1; i >= 0; i--)
		{
			if (this.players[i].health > 0 || i == 0)
			{
				this.drawImage(g, this.images[i == 0 ? 1 : 2][0], this.players[i].x * TILE - this.left, this.players[i].y * TILE - this.top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the flame in front of the exterminator.
	 */
	public void drawOverlay(final Graphics g)
	{
		final Actor hero = this.players[0];
		for (int i = 1; i <= this.flameLength; i++)
		{
			this.drawImage(g, this.images[3][0], (hero.x + hero.dx * i) * TILE - this.left, (hero.y + hero.dy * i) * TILE - this.top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawImage(final Graphics g, final Image image, final int x, final int y, final int anchor)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	public void drawIcon(final Graphics g, final Image image, final int x, final int y, final int anchor)
	{
		this.drawImage(g, image, x, y, anchor);
	}
}
