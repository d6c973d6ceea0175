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

	/**
	 * A paint queued before the menus took the display can start this task behind them, so it
	 * waits until play is shown again.
	 */
	public void run()
	{
		if (this.canvas.isShown())
		{
			this.canvas.game.update();
			this.canvas.repaint();
		}
	}
}
