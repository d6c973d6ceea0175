package Graveyard;

import java.util.TimerTask;

/**
 * Drives play: GameCanvas.paint schedules it every 100 ms, and each run is one tick of the game
 * followed by a repaint.
 */
class RepaintTask extends TimerTask
{
	private final GameCanvas canvas;

	RepaintTask(final GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		this.canvas.game.update();
		this.canvas.repaint();
	}
}
