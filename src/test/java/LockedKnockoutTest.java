import static org.junit.Assert.*;

import org.junit.Test;

public class LockedKnockoutTest
{
    @Test
    public void knockoutWhileLockedOffersThePurchase() throws Exception
    {
	// With the record's fifth byte set, a first-round knockout opens the purchase dialog instead
	// of advancing the stage.
	GameDriver.start(new byte[] {0, 1, 0, 1, 1});
	GameDriver.toMenu(false);
	GameDriver.choose("New game");
	GameDriver.toRound();
	GameDriver.knockOut();
	assertEquals(22, GameDriver.state(1));
	assertEquals((byte) 0, GameDriver.get("stageIndex"));
    }
}
