import static org.junit.Assert.*;

import org.junit.Test;

public class LockedKnockoutTest
{
    @Test
    public void knockoutWhileLockedOffersThePurchase() throws Exception
    {
	GameDriver.start(new byte[] {0, 1, 0, 1, 1});
	GameDriver.toMenu(false);
	GameDriver.choose("New game");
	GameDriver.awaitState(1, 0, 25000);
	GameDriver.calm();
	GameDriver.set("retryCount", 3);
	GameDriver.set("stamina", 5);
	GameDriver.press(GameDriver.LEFT);
	GameDriver.awaitState(1, 16, 2000);
	GameDriver.awaitState(0, 4, 5000);
	assertEquals(22, GameDriver.state(1));
	assertEquals((byte) 0, GameDriver.get("stageIndex"));
    }
}
