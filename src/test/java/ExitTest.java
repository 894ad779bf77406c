import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void noStaysYesSavesAndEnds() throws Exception
    {
	// Exit asks for confirmation: the right soft key stays in a running game with nothing saved,
	// while the left one writes the record and stops the game.
	GameDriver.start(null);
	GameDriver.toMenu(false);
	GameDriver.choose("Exit");
	GameDriver.awaitState(1, 23, 1000);
	GameDriver.answer(GameDriver.SOFT_RIGHT);
	GameDriver.awaitState(1, 0, 1000);
	assertEquals(true, GameDriver.get("running"));
	assertNull(GameDriver.saved());

	// Nothing has moved the menu selection, so FIRE on Exit opens the same question again.
	GameDriver.press(GameDriver.FIRE);
	GameDriver.awaitState(1, 23, 1000);
	GameDriver.answer(GameDriver.SOFT_LEFT);
	GameDriver.await("the end", 2000, () -> GameDriver.saved() != null);
	assertEquals(false, GameDriver.get("running"));
	assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, GameDriver.saved());
    }
}
