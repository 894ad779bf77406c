import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void carouselWrapsAndAboutScrolls() throws Exception
    {
	// Checks the main menu's items, that LEFT from the first item wraps to the last, and that the
	// About dialog scrolls down and back with the arrow keys.
	GameDriver.start(null);
	GameDriver.toMenu(true);
	Object menu = ((Object[]) GameDriver.get("layers"))[0];
	assertArrayEquals(new String[] {"New game", "Tutorial", "Settings", "About", "Exit"}, (String[]) GameDriver.field(menu, "items"));
	// The 400 ms sleeps let the carousel finish turning before its selection is read.
	GameDriver.press(GameDriver.LEFT);
	Thread.sleep(400);
	assertEquals("Exit", ((String[]) GameDriver.field(menu, "items"))[(Integer) GameDriver.field(menu, "selected")]);
	GameDriver.press(GameDriver.RIGHT);
	Thread.sleep(400);
	GameDriver.choose("About");
	GameDriver.awaitState(1, 21, 1000);
	Object dialog = GameDriver.get("dialog");
	GameDriver.awaitOpen(dialog);
	assertTrue((Boolean) GameDriver.field(dialog, "scrollable"));
	GameDriver.press(GameDriver.DOWN);
	assertTrue((Integer) GameDriver.field(dialog, "scrollOffset") > 0);
	GameDriver.press(GameDriver.UP);
	assertEquals(0, GameDriver.field(dialog, "scrollOffset"));
	// The left soft key closes About and returns the menu to its idle state.
	GameDriver.press(GameDriver.SOFT_LEFT);
	GameDriver.awaitState(1, 0, 1000);
    }
}
