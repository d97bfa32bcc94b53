/*
 * MIDlet entry point: startApp records the instance, starts the single game thread and shows
 * GameCanvas. exit, called when the game loop ends, runs destroyApp and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet{
	
	public static MILEENTRY instance;
	
	public MILEENTRY() {
    }

    public void startApp() throws MIDletStateChangeException {
            instance = this;
            // startThread returns early once a thread exists, so a repeated startApp does not
            // start a second loop.
            GameCanvas.instance.startThread();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public void pauseApp() {}
  
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    		GameCanvas.instance = null;
         this.notifyDestroyed();
    }

	public static void exit() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {}
		instance.notifyDestroyed();
		instance = null;
	}
    
}
