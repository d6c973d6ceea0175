/*
 * Application entry point. The constructor builds the GameCanvas, keeps it in the static canvas
 * field and opens a GraveyardCanvas in mode 0 with it. startApp registers this MIDlet as the
 * canvas's command listener. destroyApp clears the display, stops the canvas timers and reports
 * that the app has exited.
 */
package Graveyard;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class ww_Main extends MIDlet implements CommandListener
{
    Display display = Display.getDisplay(this);
    public static GameCanvas canvas;
    private Screen currentScreen;
    private Screen previousScreen;
    private Alert warningAlert;
 
    public ww_Main()
    { 
        this.currentScreen = null;
       	this.warningAlert = new Alert("Warning");
        // Arguments are evaluated left to right, so canvas is assigned before canvas.game is read,
        // and the GraveyardCanvas gets the new canvas's GameState.
        new GraveyardCanvas(display, canvas = new GameCanvas(this), 0, canvas.game);
        
    }

    public void startApp()
    {
        ww_Main.canvas.setCommandListener(this);
    }

    public void pauseApp()
    {
    }

	public void destroyApp(final boolean unconditional)
	{
			this.display.setCurrent(null);
			ww_Main.canvas.stopTimers();
			this.notifyDestroyed();
	}

    public void commandAction(final Command command, final Displayable displayable)
    {
    }
}
