/*
 * Keeps a fixed table of preloaded sound players and plays one at a time. allocate must run first
 * to size the tables. Each load appends ".mid", reads the file, builds a realized and prefetched
 * player, frees the bytes and fills the next slot. play stops the slot at currentIndex and starts
 * the requested one unless it is already playing; stop only stops the current slot.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays music
 */
final class MusicPlayer
{
    private static boolean enabled = true;
    private static Player[] players;
    private static int currentIndex = 0;
    private static int count = 0;
    private static String[] names;
    private static int[] types;
    private static int[] loops;
    private static byte[][] buffers;

    public static final void allocate(int size)
    {
	players = new Player[size];
	names = new String[size];
	types = new int[size];
	loops = new int[size];
	buffers = new byte[size][0];
    }

    public static final void load(String name, int format, int loopCount)
    {
	name = new StringBuffer().append(name).append(".mid").toString();
	names[count] = name;
	types[count] = 0;
	loops[count] = loopCount;
	buffers[count] = BitmapFont.readBytes(name);
	// The slot is built as format 0, MIDI, from the buffer, which is released once the player
	// exists.
	players[count] = createPlayer(count, 0, loopCount);
	buffers[count] = null;
	++count;
    }

    private static Player createPlayer(int index, int format, int loopCount)
    {
	Player player = null;
	InputStream stream = new ByteArrayInputStream(buffers[index]);
	try
	{
	    // Formats 0 and 1 map to MIDI, and 2, 3, 10 and 4 to their MIME types; any other format
	    // leaves player null.
	    if (format != 0 && format != 1)
	    {
		if (format == 2)
		{
		    player = Manager.createPlayer(stream, "audio/sp-midi");
		}
		else if (format == 3)
		{
		    player = Manager.createPlayer(stream, "audio/x-wav");
		}
		else if (format == 10)
		{
		    player = Manager.createPlayer(stream, "audio/mp3");
		}
		else if (format == 4)
		{
		    player = Manager.createPlayer(stream, "audio/amr");
		}
	    }
	    else
	    {
		player = Manager.createPlayer(stream, "audio/midi");
	    }

	    if (player != null)
	    {
		player.realize();
		player.setLoopCount(loopCount);
		player.prefetch();
	    }
	}
	catch (Exception e)
	{
	    player = null;
	}

	try
	{
	    stream.close();
	}
	catch (Exception e)
	{
	}

	return player;
    }

    public static final void play(int index)
    {
	if (enabled && players != null)
	{
	    // A restart is skipped only when the same slot is already in the STARTED state.
	    if (index != currentIndex || players[index] == null || players[index].getState() != Player.STARTED)
	    {
		stop();
		if (index >= 0 && index < players.length && players[index] != null)
		{
		    try
		    {
			currentIndex = index;
			players[index].start();
		    }
		    catch (Exception e)
		    {
		    }

		}
	    }
	}
    }

    public static final void stop()
    {
	if (players != null && players.length > 0 && currentIndex >= 0 && players[currentIndex] != null)
	{
	    try
	    {
		players[currentIndex].stop();
	    }
	    catch (Exception e)
	    {
	    }

	}
    }
}
