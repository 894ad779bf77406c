import static org.junit.Assert.*;

import org.junit.Test;

public class SavedProgressTest
{
    @Test
    public void savedStageOffersContinue() throws Exception
    {
	// Loading a saved record before the sound prompt turns vibration off and marks the intro seen,
	// and the menu then starts with Continue.
	GameDriver.start(new byte[] {0, 0, 2, 1, 0});
	GameDriver.awaitState(0, 7, 10000);
	assertEquals(false, GameDriver.get("vibrateOn"));
	assertEquals(true, GameDriver.get("introSeen"));
	// FIRE alone gives the same answer toMenu(true) gives.
	GameDriver.press(GameDriver.FIRE);
	GameDriver.awaitState(0, 4, 2000);
	Object menu = ((Object[]) GameDriver.get("layers"))[0];
	assertEquals("Continue", ((String[]) GameDriver.field(menu, "items"))[0]);
	assertEquals(1, ((int[]) GameDriver.field(menu, "values"))[0]);
    }
}
