/*
 * Checks that the right soft key starts a combo only once enough kicks have filled the bar, and
 * that the combo slows time, plays out, spends stamina and then restores the fight.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ComboTest
{
    @Test
    public void freeComboOnceTheBarIsAQuarterFull() throws Exception
    {
	GameDriver.toFight(false);
	GameDriver.calm();
	for (int i = 0; i < 3; i++)
	{
	    GameDriver.kick(i % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
	}
	// Three kicks bring the bar to only 21, so the soft key leaves the fight idle.
	GameDriver.await("the bar", 2000, () -> (Integer) GameDriver.get("animatedValue") == 21);
	GameDriver.press(GameDriver.SOFT_RIGHT);
	assertEquals(0, GameDriver.state(1));

	for (int i = 0; i < 3; i++)
	{
	    GameDriver.kick(i % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
	}
	GameDriver.await("the bar", 2000, () -> (Integer) GameDriver.get("animatedValue") == 42);
	GameDriver.press(GameDriver.SOFT_RIGHT);
	assertEquals(7, GameDriver.state(1));
	assertEquals(50, GameDriver.get("timeScale"));
	assertEquals(4, ((byte[]) GameDriver.get("sequence")).length);
	GameDriver.awaitState(1, 0, 10000);
	// Six kicks took stamina to 70, and the four-step sequence spends 5 per step, which leaves 50.
	assertEquals(70 - 5 * 4, GameDriver.get("stamina"));
	assertEquals(100, GameDriver.get("timeScale"));
	assertEquals(0, GameDriver.get("targetValue"));
    }
}
