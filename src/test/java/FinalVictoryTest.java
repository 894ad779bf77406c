import static org.junit.Assert.*;

import org.junit.Test;

public class FinalVictoryTest
{
    @Test
    public void sixthKnockoutEndsInTheMenuWithTheVictoryMessage() throws Exception
    {
	GameDriver.start(new byte[] {0, 1, 5, 1, 0});
	GameDriver.toMenu(false);
	GameDriver.choose("Continue");
	GameDriver.awaitState(1, 0, 25000);
	assertEquals("Saw", GameDriver.get("enemyName"));
	GameDriver.calm();
	GameDriver.set("retryCount", 3);
	GameDriver.set("stamina", 5);
	GameDriver.press(GameDriver.LEFT);
	GameDriver.awaitState(1, 16, 2000);
	GameDriver.awaitState(0, 4, 5000);
	Object dialog = GameDriver.get("dialog");
	assertEquals("You have beaten all the rivals!", String.join(" ", (String[]) GameDriver.field(dialog, "lines")));
	assertEquals((byte) 5, GameDriver.get("stageIndex"));
    }
}
