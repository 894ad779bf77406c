import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void firstPlayOffersTutorialThenIntroAndRoundOne() throws Exception
    {
	// On a first play, New game offers the tutorial; declining with the right soft key marks the
	// intro seen and goes through the intro to round one against the first enemy.
	GameDriver.start(null);
	GameDriver.toMenu(false);
	GameDriver.choose("New game");
	GameDriver.awaitState(1, 18, 1000);
	GameDriver.answer(GameDriver.SOFT_RIGHT);
	GameDriver.awaitState(0, 6, 1000);
	assertEquals(true, GameDriver.get("introSeen"));
	assertEquals(false, GameDriver.get("tutorial"));
	GameDriver.awaitState(1, 15, 5000);
	GameDriver.awaitState(1, 8, 5000);
	assertEquals(0, GameDriver.get("attempts"));
	assertEquals("Poet", GameDriver.get("enemyName"));
	GameDriver.awaitState(1, 0, 10000);
    }
}
