/*
 * Plays the tutorial to its end by polling its step and the fight state and doing each step's
 * action. It records the order of steps seen, then checks the game is back in the menu.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class TutorialTest
{
    @Test
    public void stepsInOrderThenBackToTheMenu() throws Exception
    {
	GameDriver.start(null);
	GameDriver.toMenu(false);
	GameDriver.choose("Tutorial");
	GameDriver.awaitState(0, 5, 8000);
	List<Integer> steps = new ArrayList<Integer>();
	// The loop ends when the application state leaves 5 or after two minutes, whichever comes
	// first.
	long end = System.currentTimeMillis() + 120000;
	while (GameDriver.state(0) == 5 && System.currentTimeMillis() < end)
	{
	    int step = (Integer) GameDriver.get("tutorialStep");
	    if (steps.isEmpty() || steps.get(steps.size() - 1) != step)
	    {
		steps.add(step);
		// FIRE, held down during step 2, is released each time the step changes.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.FIRE);
	    }
	    Object dialog = GameDriver.get("dialog");
	    // A dialog in state 3, fully open, is dismissed with the left soft key; in any state but 1
	    // the loop waits for it.
	    if (dialog != null && (Byte) GameDriver.field(dialog, "state") == 3)
	    {
		GameDriver.press(GameDriver.SOFT_LEFT);
		continue;
	    }
	    if (dialog != null && (Byte) GameDriver.field(dialog, "state") != 1)
	    {
		Thread.sleep(50);
		continue;
	    }
	    int fight = GameDriver.state(1);
	    if (step == 0 && fight == 0)
	    {
		GameDriver.press(GameDriver.LEFT);
		Thread.sleep(300);
	    }
	    else if (step == 1 && fight == 0)
	    {
		if ((Byte) GameDriver.get("side") != 2)
		{
		    GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.RIGHT);
		Thread.sleep(300);
	    }
	    else if (step == 2 && fight == 0)
	    {
		GameDriver.set("attackInterval", 1500);
		// FIRE stays pressed, as for the guard in FightTest, until the step changes.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.FIRE);
		Thread.sleep(100);
	    }
	    else if (step == 3 && fight == 0)
	    {
		GameDriver.press(GameDriver.SOFT_RIGHT);
	    }
	    else if (step == 4 && fight == 9)
	    {
		GameDriver.balance(true);
	    }
	    else
	    {
		Thread.sleep(50);
	    }
	}
	// Only the first six recorded steps have to match.
	assertEquals(Arrays.asList(0, 1, 2, 3, 4, 40), steps.subList(0, 6));
	GameDriver.awaitState(0, 4, 1000);
	assertEquals(true, GameDriver.get("introSeen"));
	assertEquals(false, GameDriver.get("tutorial"));
    }
}
