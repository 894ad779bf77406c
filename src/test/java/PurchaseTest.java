/*
 * Checks that a locked game lists Purchase first and unlocks only when the SMS goes out: declining
 * or a failed send leaves the saved record as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.cldc.sms.Connection;

public class PurchaseTest
{
    /**
     * Returns the items of the main menu, which is the first layer.
     */
    static String[] menu() throws Exception
    {
	return (String[]) GameDriver.field(((Object[]) GameDriver.get("layers"))[0], "items");
    }

    @Test
    public void lockedGameBuysOnlyWhenTheSmsIsDelivered() throws Exception
    {
	byte[] locked = {0, 1, 2, 1, 1};
	GameDriver.start(locked);
	GameDriver.toMenu(false);
	assertArrayEquals(new String[] {"Purchase", "New game", "Tutorial", "Settings", "About", "Exit"}, menu());

	GameDriver.choose("Purchase");
	GameDriver.awaitState(1, 22, 1000);
	assertEquals("Get the full game for 110 \u0440\u0443\u0431. \u0441 \u041d\u0414\u0421 by SMS?",
		String.join(" ", (String[]) GameDriver.field(GameDriver.get("dialog"), "lines")));
	// The right soft key declines the offer without sending anything.
	GameDriver.answer(GameDriver.SOFT_RIGHT);
	GameDriver.awaitState(1, 0, 1000);

	GameDriver.choose("Purchase");
	// The left soft key accepts, but the stub connection is not delivering, so the send fails and
	// the failure dialog appears.
	GameDriver.answer(GameDriver.SOFT_LEFT);
	GameDriver.awaitState(2, 7, 1000);
	assertEquals("The purchase failed.", String.join(" ", (String[]) GameDriver.field(GameDriver.get("dialog"), "lines")));
	GameDriver.answer(GameDriver.SOFT_LEFT);
	GameDriver.awaitState(1, 0, 1000);
	assertEquals(true, GameDriver.get("purchased"));
	assertArrayEquals(locked, GameDriver.saved());
	assertNull(Connection.getDelivered());

	// Now the stub delivers, so the record's fifth byte clears and Continue, for the saved stage
	// 2, takes over the head of the menu.
	Connection.setDelivering(true);
	GameDriver.choose("Purchase");
	GameDriver.answer(GameDriver.SOFT_LEFT);
	GameDriver.await("the purchase", 1000, () -> !(Boolean) GameDriver.get("purchased"));
	assertEquals("8882:5000 SERVICE_ID", Connection.getDelivered());
	assertEquals(0, GameDriver.saved()[4]);
	assertEquals("Continue", menu()[0]);
    }
}
