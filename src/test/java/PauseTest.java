import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void pauseMenuTogglesContinuesAndExits() throws Exception
    {
	// Checks the pause menu: its sound and vibration items toggle and relabel themselves, Continue
	// resumes the fight, and Exit to menu leaves it.
	GameDriver.toFight(false);
	GameDriver.calm();
	Object popup = GameDriver.get("popup");
	Object list = ((Object[]) GameDriver.get("layers"))[1];
	GameDriver.press(GameDriver.SOFT_LEFT);
	assertEquals(true, GameDriver.get("paused"));
	GameDriver.awaitOpen(popup);
	// Two downs reach the sound item, which FIRE turns on, and one more down with FIRE turns
	// vibration off.
	GameDriver.press(GameDriver.DOWN);
	GameDriver.press(GameDriver.DOWN);
	GameDriver.press(GameDriver.FIRE);
	GameDriver.press(GameDriver.DOWN);
	GameDriver.press(GameDriver.FIRE);
	assertArrayEquals(new String[] {"Continue", "Exit to menu", "Sound on", "Vibration off"}, (String[]) GameDriver.field(list, "items"));
	assertEquals(true, GameDriver.get("soundOn"));
	assertEquals(false, GameDriver.get("vibrateOn"));

	for (int i = 0; i < 3; i++)
	{
	    // Three ups from the vibration item return to Continue.
	    GameDriver.press(GameDriver.UP);
	}
	GameDriver.press(GameDriver.FIRE);
	GameDriver.await("the fight going on", 1000, () -> !(Boolean) GameDriver.get("paused"));

	GameDriver.press(GameDriver.SOFT_LEFT);
	GameDriver.awaitOpen(popup);
	GameDriver.press(GameDriver.DOWN);
	GameDriver.press(GameDriver.FIRE);
	GameDriver.awaitState(0, 4, 1000);
    }
}
