/*
 * Checks that choosing More games passes the URL from the descriptor to the platform request while
 * the game stays running in the menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import org.microemu.app.ui.Message;

public class MoreGamesTest
{
    @Test
    public void descriptorLinkIsHandedToPlatformRequest() throws Exception
    {
	File jad = File.createTempFile("game", ".jad");
	jad.deleteOnExit();
	FileWriter writer = new FileWriter(jad);
	writer.write("MoreGames-URL: http://localhost:8000/games\n");
	writer.close();
	List<String> messages = new Vector<String>();
	// The test looks for the platform request among the emulator's messages, so a listener
	// collects their texts and the wait below searches them for the URL.
	Message.addListener((level, title, text, throwable) -> messages.add(text));

	GameDriver.start(null, "--propertiesjad", jad.getPath());
	GameDriver.toMenu(false);
	GameDriver.choose("More games");
	GameDriver.await("the platform request", 2000, () -> messages.toString().contains("http://localhost:8000/games"));
	// MicroEmulator's headless device does not close the MIDlet for it: the game goes on
	assertEquals(true, GameDriver.get("running"));
	assertEquals(4, GameDriver.state(0));
    }
}
