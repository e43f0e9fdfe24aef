import javax.microedition.media.Manager;

/**
 * The game's music, on MMAPI. Track n is the resource "/n.mid", played looping. Where the host
 * has no sound device and refuses, the game goes on without music.
 */
public final class MusicPlayer
{
	static javax.microedition.media.Player player;
	static int track = -1;

	/**
	 * Starts the track looping. Called on every paint, so a track that already plays is left
	 * playing.
	 */
	public static void play(int id)
	{
		try
		{
			if (player != null && track == id)
			{
				if (player.getState() != javax.microedition.media.Player.STARTED) player.start();
				return;
			}
			release();
			player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			track = id;
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stop()
	{
		try
		{
			if (player != null) player.stop();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void release()
	{
		if (player != null) player.close();
		player = null;
		track = -1;
	}
}
