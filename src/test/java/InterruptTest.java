import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class InterruptTest
{
    @Test
    public void pauseAppOpensThePauseMenuAndStartAppResumesSound() throws Exception
    {
	// With sound on, pausing the MIDlet the way the system would stops the title tune and opens
	// the pause menu, and resuming restarts it.
	GameDriver.toFight(true);
	Player title = (Player) ((Object[]) GameDriver.get("MusicPlayer", "players"))[0];
	assertEquals(Player.STARTED, title.getState());
	MIDletBridge.getMIDletAccess().pauseApp();
	assertEquals(true, GameDriver.get("paused"));
	assertNotEquals(Player.STARTED, title.getState());
	Object popup = GameDriver.get("popup");
	GameDriver.awaitOpen(popup);
	// startApp is called only once the pause panel has finished opening.
	MIDletBridge.getMIDletAccess().startApp();
	assertEquals(Player.STARTED, title.getState());
    }
}
