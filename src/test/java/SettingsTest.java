/*
 * Checks that answering yes to sound starts the title tune, and that the Settings list turns sound
 * and vibration off, stops the tune and relabels its items.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void soundYesPlaysTitleTuneUntilSettingsTurnItOff() throws Exception
    {
	GameDriver.start(null);
	GameDriver.toMenu(true);
	assertEquals(5, GameDriver.get("MusicPlayer", "count"));
	Object[] players = (Object[]) GameDriver.get("MusicPlayer", "players");
	assertEquals(Player.STARTED, ((Player) players[0]).getState());

	// Settings is reached through the menu, and its list is the third layer; the sleep lets the
	// list open before FIRE toggles its first item.
	GameDriver.choose("Settings");
	GameDriver.awaitState(1, 20, 1000);
	Object list = ((Object[]) GameDriver.get("layers"))[2];
	Thread.sleep(400);
	GameDriver.press(GameDriver.FIRE);
	assertEquals(false, GameDriver.get("soundOn"));
	assertNotEquals(Player.STARTED, ((Player) players[0]).getState());
	GameDriver.press(GameDriver.DOWN);
	Thread.sleep(300);
	GameDriver.press(GameDriver.FIRE);
	assertEquals(false, GameDriver.get("vibrateOn"));
	assertArrayEquals(new String[] {"Sound off", "Vibration off"}, (String[]) GameDriver.field(list, "items"));
	// the labels are centred by their widths, which follow the new labels
	Method textWidth = GameDriver.game("BitmapFont").getDeclaredMethod("textWidth", String.class, int.class);
	textWidth.setAccessible(true);
	// Each width is compared with BitmapFont.textWidth for the same label, called by reflection
	// with 0 as its second argument.
	int[] widths = (int[]) GameDriver.field(list, "itemWidths");
	assertEquals(textWidth.invoke(null, "Sound off", 0), widths[0]);
	assertEquals(textWidth.invoke(null, "Vibration off", 0), widths[1]);
	GameDriver.press(GameDriver.SOFT_RIGHT);
	GameDriver.awaitState(1, 0, 1000);
    }
}
