import static org.junit.Assert.*;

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
	assertNotEquals(400, SettingsTest.state(players[0]));
    }
}
