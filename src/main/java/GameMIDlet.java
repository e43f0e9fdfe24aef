import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. It makes the GameCanvas current and runs the game loop: every state of the game
 * advances in GameCanvas.paint, so the loop repaints the canvas once per frame.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
	static final int FRAME_DELAY = 80;
	static GameMIDlet instance;
	GameCanvas canvas;
	volatile Thread loop;

	protected void startApp()
	{
		instance = this;
		if (canvas == null) canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp()
	{
		loop = null;
	}

	protected void destroyApp(boolean unconditional)
	{
		loop = null;
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void run()
	{
		while (loop == Thread.currentThread())
		{
			canvas.repaint();
			canvas.serviceRepaints();
			try
			{
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e)
			{
			}
		}
	}
}
