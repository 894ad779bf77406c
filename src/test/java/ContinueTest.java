import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void savedStageAsksBeforeNewGameAndContinues() throws Exception
    {
	// With stage 2 saved, New game asks first, and the right soft key returns to the menu with
	// stage 2 kept, so Continue loads that stage's enemy.
	GameDriver.start(new byte[] {0, 1, 2, 1, 0});
	GameDriver.toMenu(false);
	GameDriver.choose("New game");
	GameDriver.awaitState(1, 17, 1000);
	GameDriver.answer(GameDriver.SOFT_RIGHT);
	GameDriver.awaitState(1, 0, 1000);
	assertEquals((byte) 2, GameDriver.get("stageIndex"));
	GameDriver.choose("Continue");
	GameDriver.awaitState(0, 5, 8000);
	assertEquals("Dad", GameDriver.get("enemyName"));
    }
}
