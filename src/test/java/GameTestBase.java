import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host, stops its game loop and then drives
 * the canvas frame by frame with the key codes the game reads.
 */
public abstract class GameTestBase
{
	static GameCanvas canvas;
	static Graphics g;

	@BeforeClass
	public static void startMIDlet() throws Exception
	{
		if (canvas == null) launch();
	}

	static void launch() throws Exception
	{
		if (canvas != null)
		{
			// a new start, as in a new JVM: the quitting state left behind would quit it again
			GameCanvas.currentState = -3;
			GameCanvas.menuIndex = 0;
			Enemy.game = null;
		}
		GameMIDlet.instance = null;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		while (GameMIDlet.instance == null || GameMIDlet.instance.loop == null) Thread.sleep(10);
		Thread loop = GameMIDlet.instance.loop;
		GameMIDlet.instance.pauseApp();
		loop.join();
		canvas = GameMIDlet.instance.canvas;
		// setCurrent shows the canvas through the emulator's event queue, and showNotify asks for a
		// paint: wait for both, so that neither lands in a test
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(GameMIDlet.instance).callSerially(shown::countDown);
		shown.await();
		canvas.serviceRepaints();
		g = Image.createImage(240, 320).getGraphics();
	}

	@Before
	public void seedRandom()
	{
		GameWorld.random = new Random(7);
	}

	/** Paints one frame and keeps what it queued readable. */
	static void frame()
	{
		for (int i = 0; i < SpriteRenderer.MAX_SPRITES; i++)
		{
			SpriteRenderer.commands[i][0] = -1;
			SpriteRenderer.texts[i] = null;
		}
		canvas.paint(g);
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++) frame();
	}

	static Vector texts()
	{
		Vector v = new Vector();
		for (int i = 0; i < SpriteRenderer.MAX_SPRITES; i++)
			if (SpriteRenderer.texts[i] != null) v.addElement(SpriteRenderer.texts[i]);
		return v;
	}

	/** The first command of the last frame that drew from image id, or null. */
	static int[] drawn(int id)
	{
		for (int i = 0; i < SpriteRenderer.MAX_SPRITES; i++)
			if (SpriteRenderer.commands[i][0] == SpriteRenderer.REGION && SpriteRenderer.commands[i][1] == id) return SpriteRenderer.commands[i];
		return null;
	}

	static void key(int code)
	{
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	static byte state()
	{
		return GameCanvas.currentState;
	}

	static void menu()
	{
		GameCanvas.changeState((byte) 2);
		frame();
	}

	/** Closes every dialogue that opens within n frames. */
	static void runDialogues(int n)
	{
		for (int i = 0; i < n && (state() == 10 || state() == 7 && canvas.game.eventActive); i++)
		{
			frame();
			if (state() == 10) key(-5);
		}
	}

	/** Loads a level through the loading screen, the way Continue does, and plays until control returns. */
	static GameWorld play(int level, int exitDir)
	{
		GameWorld.EVENT_FLAGS = new byte[] { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
		GameWorld.levelId = (byte) level;
		canvas.game.exitDir = (byte) exitDir;
		canvas.game.resetPlayerStats();
		GameCanvas.changeState((byte) 1);
		for (int i = 0; i < 200 && state() != 7; i++) frame();
		runDialogues(300);
		return canvas.game;
	}

	/** Plays level 0 from the level 1 door and steps into its trap zone at 1784, which sends the first pair. */
	static GameWorld enterLevel0TrapZone()
	{
		GameWorld w = play(0, 1);
		clearEnemies();
		moveTo(1700, 288);
		frames(100);
		moveTo(1784, 288);
		frame();
		return w;
	}

	static Player player()
	{
		return canvas.game.players[0];
	}

	/** Keeps every enemy away from the player. */
	static void clearEnemies()
	{
		for (int i = 0; i < canvas.game.enemies.length; i++)
		{
			canvas.game.enemies[i].posX = -1000;
			canvas.game.enemies[i].state = 26;
		}
	}

	static void moveTo(int x, int y)
	{
		player().posX = x;
		player().posY = y;
	}
}
