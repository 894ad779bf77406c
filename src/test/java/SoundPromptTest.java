/*
 * Answering no at the sound prompt leaves sound off and the title tune's player not started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPromptTest
{
    @Test
    public void noLeavesTheMenuSilent() throws Exception
    {
	GameDriver.start(null);
	GameDriver.toMenu(false);
	assertEquals(false, GameDriver.get("soundOn"));
	Object[] players = (Object[]) GameDriver.get("MusicPlayer", "players");
	assertNotEquals(Player.STARTED, ((Player) players[0]).getState());
    }
}
