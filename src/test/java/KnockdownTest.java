import static org.junit.Assert.*;

import org.junit.Test;

public class KnockdownTest
{
    @Test
    public void balanceGetsUpWithLessHealthOrLoses() throws Exception
    {
	// At 5 health an enemy attack knocks the player down: balancing the ball gets up with 75
	// health, while leaving it alone loses with two misses.
	GameDriver.toFight(false);
	int[][] actions = GameDriver.calm();
	GameDriver.set("health", 5);
	actions[0][3] = 100;
	GameDriver.awaitState(1, 10, 8000);
	// Attacks are turned off again so none lands during the balance.
	actions[0][3] = 0;
	GameDriver.balance(true);
	GameDriver.awaitState(1, 12, 1000);
	assertEquals(75, GameDriver.get("health"));
	GameDriver.awaitState(1, 0, 5000);

	GameDriver.set("health", 5);
	actions[0][3] = 100;
	GameDriver.awaitState(1, 10, 8000);
	GameDriver.balance(false);
	GameDriver.awaitState(1, 19, 12000);
	assertEquals(2, GameDriver.get("misses"));
    }
}
