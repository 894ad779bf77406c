import static org.junit.Assert.*;

import org.junit.Test;

public class FinalVictoryTest
{
    @Test
    public void sixthKnockoutEndsInTheMenuWithTheVictoryMessage() throws Exception
    {
	// Starting at stage 5, knocking out the last enemy returns to the menu with the victory
	// message, and the stage stays at 5 instead of advancing.
	GameDriver.start(new byte[] {0, 1, 5, 1, 0});
	GameDriver.toMenu(false);
	GameDriver.choose("Continue");
	GameDriver.toRound();
	assertEquals("Saw", GameDriver.get("enemyName"));
	GameDriver.knockOut();
	Object dialog = GameDriver.get("dialog");
	assertEquals("You have beaten all the rivals!", String.join(" ", (String[]) GameDriver.field(dialog, "lines")));
	assertEquals((byte) 5, GameDriver.get("stageIndex"));
    }
}
