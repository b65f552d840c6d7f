/*
 * MIDlet entry point: the constructor stores the instance in app and builds the single MainCanvas,
 * startApp shows it, and pauseApp calls MainCanvas.idle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class QTBJ extends MIDlet 
{
	static Display display;
	public static MainCanvas screen;
	public static QTBJ app;
	
	public QTBJ()
	{
		app = this;
		display=Display.getDisplay(this);
		screen=new MainCanvas(this);		
	}
	
	protected void pauseApp()
	{
		MainCanvas.idle();
	}
	
	protected void startApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		this.notifyDestroyed() ;
	}
	
	public static void quit()
    {
        QTBJ.app.notifyDestroyed() ;
        // After this, any use of QTBJ.app throws NullPointerException.
        QTBJ.app = null;
    }

}
