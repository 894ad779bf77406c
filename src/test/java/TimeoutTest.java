import static org.junit.Assert.*;

import org.junit.Test;

public class TimeoutTest
{
    @Test
    public void threeTimeoutsLoseAndOkRetriesTheSameEnemy() throws Exception
    {
	// Setting idleStart 119.5 s before gameTime makes the round time out within a second. A
	// timeout costs an attempt and restarts the round, and at 2 attempts it ends in the lost state
	// instead.
	GameDriver.toFight(false);
	GameDriver.calm();
	GameDriver.set("idleStart", (Long) GameDriver.get("gameTime") - 119500);
	GameDriver.awaitState(1, 13, 2000);
	GameDriver.awaitState(1, 8, 3000);
	assertEquals(1, GameDriver.get("attempts"));
	GameDriver.awaitState(1, 0, 10000);

	GameDriver.set("attempts", 2);
	GameDriver.set("idleStart", (Long) GameDriver.get("gameTime") - 119500);
	GameDriver.awaitState(1, 19, 5000);
	// The left soft key retries the same enemy with attempts reset to 0.
	GameDriver.answer(GameDriver.SOFT_LEFT);
	GameDriver.awaitState(1, 8, 2000);
	assertEquals(0, GameDriver.get("attempts"));
	assertEquals("Poet", GameDriver.get("enemyName"));
    }
}
