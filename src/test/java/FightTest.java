import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class FightTest
{
    @Test
    public void guardKicksBlockAndEnemyAttacks() throws Exception
    {
	// Drives a calmed fight: up and down switch the guard side, and each kick spends stamina and
	// fills the bar. An attack costs less health when blocked than when it lands, and only the one
	// that lands vibrates.
	GameDriver.toFight(false);
	int[][] actions = GameDriver.calm();
	GameDriver.press(GameDriver.DOWN);
	assertEquals((byte) 2, GameDriver.get("side"));
	GameDriver.press(GameDriver.UP);
	assertEquals((byte) 1, GameDriver.get("side"));

	GameDriver.kick(GameDriver.LEFT);
	GameDriver.kick(GameDriver.RIGHT);
	assertEquals(90, GameDriver.get("stamina"));
	assertEquals(14, GameDriver.get("targetValue"));

	// FIRE is held, not tapped, through the blocked attack; the 600 ms sleep lets the guard state
	// 1 set in.
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.FIRE);
	Thread.sleep(600);
	assertEquals(1, GameDriver.state(1));
	// blocked on the right side, a high attack costs a third of the damage
	actions[0][3] = 100;
	GameDriver.await("the blocked attack", 8000, () -> (Integer) GameDriver.get("health") < 100);
	actions[0][3] = 0;
	assertEquals(99, GameDriver.get("health"));
	assertEquals(0, GameDriver.Device.vibrations);
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.FIRE);
	GameDriver.awaitState(1, 0, 2000);

	// An attack from row 2 of the table lands unblocked: health drops from 99 to 94 and the phone
	// vibrates once.
	actions[2][3] = 100;
	GameDriver.await("the attack", 8000, () -> (Integer) GameDriver.get("health") < 99);
	actions[2][3] = 0;
	assertEquals(94, GameDriver.get("health"));
	assertEquals(1, GameDriver.Device.vibrations);
    }
}
