/*
 * MIDlet lifecycle glue: the first startApp creates the GameCanvas and runs it on its own thread,
 * and later calls resume it through showNotify. pauseApp calls hideNotify, and destroyApp waits
 * 200 ms before calling notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    private static Thread gameThread;
    private static GameCanvas canvas;

    protected void startApp()
    {
	if (Midlet.gameThread == null)
	{
	    Midlet.canvas = new GameCanvas(this);
	    (Midlet.gameThread = new Thread(canvas)).start();
	}
	else
	{
	    Midlet.canvas.showNotify();
	}
    }

    protected void pauseApp()
    {
	Midlet.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
	try
	{
	    Thread.sleep(200L);
	}
	catch (InterruptedException e)
	{
	}

	notifyDestroyed();
    }
}
