import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 
 Midlet class provides methods to handle the application life cycle.
 
	  * Methods implement JAM: startApp(), pauseApp(), destroyApp()
 **/
public final class GameMidlet extends MIDlet 
	{
	private static GameScreen app;
	public static Display display;

	// =========================================================	 
 	// Method from MIDlet; shows the game screen and resumes it
	// =========================================================
	public final void startApp() 	{
		display.setCurrent(app);
		GameScreen.hidden=false;
	}

	// ========================================================
 	// Method from MIDlet; hides the game screen and marks it hidden
	// ========================================================
 	public final void pauseApp() {
		app.hideNotify();
		GameScreen.hidden = true;
	}

	// =========================================================
 	// Method from MIDlet; It should free all the resources and cleanup
	// =========================================================
 	public final void destroyApp(boolean unconditional) {
		if(app!=null) GameScreen.release();
		app = null;
		if(display!=null) display.setCurrent(null);
		display = null;
		this.notifyDestroyed();
	}

	// =========================================================
 	// Default constructor; creates the game screen and starts its thread
	// =========================================================
	public GameMidlet() {
		display = Display.getDisplay(this);
		try {
			app = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
	
}
