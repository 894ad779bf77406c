import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts Midlet in MicroEmulator's Headless mode, as Headless.main does, and drives it with keys.
 * The game is read through the classes that the emulator's class loader runs.
 */
final class GameDriver
{
    /**
     * Key codes sent to the canvas: keypad digits as characters, soft keys as negative codes.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common emulator;

    /** The emulated phone, counting its vibrations. */
    public static class Device extends J2SEDevice
    {
	/**
	 * Static and never reset, so it counts every vibration since the class loaded, across all
	 * starts in one JVM.
	 */
	static int vibrations;

	public boolean vibrate(int duration)
	{
	    vibrations++;
	    // Reports success with no real vibration.
	    return true;
	}
    }

    /** Starts the game; a saved record, if given, is in the record store before the game reads it. */
    static void start(byte[] saved, String... args) throws Exception
    {
	List<String> params = new ArrayList<String>();
	// Keeps the record store in memory rather than in files.
	params.add("--rms");
	params.add("memory");
	params.add("Midlet");
	for (String arg : args)
	{
	    params.add(arg);
	}
	Headless headless = new Headless();
	// Headless keeps its emulator private, and reflection reaches it so this device class and
	// these parameters can be passed.
	Field field = Headless.class.getDeclaredField("emulator");
	field.setAccessible(true);
	emulator = (Common) field.get(headless);
	emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
	// Added before initMIDlet, so the game's first read finds it.
	if (saved != null)
	{
	    RecordStore store = emulator.getRecordStoreManager().openRecordStore("db_nvka_save", true);
	    store.addRecord(saved, 0, saved.length);
	    store.closeRecordStore();
	}
	emulator.initMIDlet(true);
    }

    /** The saved record, or null. */
    static byte[] saved() throws Exception
    {
	RecordStore store = emulator.getRecordStoreManager().openRecordStore("db_nvka_save", true);
	try
	{
	    // Null on an empty store, otherwise the first record enumerated. Opening with create true
	    // gives null on a fresh game instead of an exception.
	    return store.getNumRecords() == 0 ? null : store.enumerateRecords(null, null, false).nextRecord();
	}
	finally
	{
	    store.closeRecordStore();
	}
    }

    /** From the start to the main menu, answering the sound prompt. */
    static void toMenu(boolean sound) throws Exception
    {
	awaitState(0, 7, 10000);
	if (!sound)
	{
	    // DOWN moves the prompt to No before FIRE answers it.
	    press(DOWN);
	}
	press(FIRE);
	// State 4 is the main menu.
	awaitState(0, 4, 2000);
    }

    /** From the start through New game to the first round's idle state. */
    static void toFight(boolean sound) throws Exception
    {
	// With this record, New game goes straight to the fight, with no tutorial offer and no
	// question about saved progress.
	start(new byte[] {0, 1, 0, 1, 0}, new String[0]);
	toMenu(sound);
	choose("New game");
	toRound();
    }

    /** From the fight's loading through the intro and the round card to the fight itself. */
    static void toRound() throws Exception
    {
	// 8 is the round card, 0 the idle fight.
	awaitState(1, 8, 15000);
	awaitState(1, 0, 10000);
    }

    /** Knocks the enemy out with one kick: its stamina all but spent and no count left. */
    static void knockOut() throws Exception
    {
	calm();
	set("retryCount", 3);
	set("stamina", 5);
	// One kick costs 5 stamina, so this kick spends it all.
	press(LEFT);
	awaitState(1, 16, 2000);
	awaitState(0, 4, 5000);
    }

    /** Waits for the message panel (dialog or pause menu) to finish sliding open. */
    static void awaitOpen(Object panel) throws Exception
    {
	await("the panel open", 1000, () -> (Byte) field(panel, "state") == 3);
    }

    /** Answers the dialog with the key once it is open. */
    static void answer(int key) throws Exception
    {
	awaitOpen(get("dialog"));
	press(key);
    }

    /** The enemy neither attacks nor blocks nor taunts until a test says otherwise. */
    static int[][] calm() throws Exception
    {
	// This is the game's own array, not a copy, so columns a test changes later reach the enemy.
	int[][] actions = (int[][]) get("actionTable");
	for (int[] action : actions)
	{
	    action[0] = 0;
	    action[3] = 0;
	    action[6] = 0;
	    action[8] = 0;
	}
	set("comboWindow", -1);
	set("attackInterval", 100);
	return actions;
    }

    /** Kicks with the key and waits for the kick to end. */
    static void kick(int key) throws Exception
    {
	press(key);
	awaitState(1, 0, 2000);
	// a kick right after another is not taken
	Thread.sleep(150);
    }

    /** In the balance minigame: keeps the ball in the centre, or with keep false leaves it alone. */
    static void balance(boolean keep) throws Exception
    {
	awaitState(1, 9, 5000);
	while (keep && state(1) == 9)
	{
	    long position = (Long) get("ballPosition");
	    long accel = (Long) get("ballAccel");
	    // Taps against the acceleration while the ball is off the 64000 centre.
	    if (position > 64000 && accel > 0)
	    {
		tap(LEFT);
	    }
	    else if (position < 64000 && accel < 0)
	    {
		tap(RIGHT);
	    }
	    // The loop uses tap, not press, so it reacts every 10 ms.
	    Thread.sleep(10);
	}
    }

    static void tap(int key)
    {
	// Pressed and released at once, with no pause.
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Scrolls the main menu to the item and picks it. */
    static void choose(String label) throws Exception
    {
	Object menu = ((Object[]) get("layers"))[0];
	String[] items = (String[]) field(menu, "items");
	// There is no timeout: a label that is not in the menu keeps this loop going. The sleep lets
	// the carousel settle.
	while (!items[(Integer) field(menu, "selected")].equals(label))
	{
	    press(RIGHT);
	    Thread.sleep(300);
	}
	press(FIRE);
    }

    static Object field(Object object, String name) throws Exception
    {
	// Only fields declared on the object's own class are found, not inherited ones.
	Field field = object.getClass().getDeclaredField(name);
	field.setAccessible(true);
	return field.get(object);
    }

    static Class<?> game(String name) throws Exception
    {
	// The emulator's class loader gives other Class objects than the test classpath does, so this
	// reaches the running game's statics.
	return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String name) throws Exception
    {
	return get("GameCanvas", name);
    }

    static Object get(String className, String name) throws Exception
    {
	Field field = game(className).getDeclaredField(name);
	field.setAccessible(true);
	// With a null target, only static fields work.
	return field.get(null);
    }

    static void set(String name, Object value) throws Exception
    {
	Field field = game("GameCanvas").getDeclaredField(name);
	field.setAccessible(true);
	field.set(null, value);
    }

    /** The state of a level: 0 application, 1 fight or menu dialog, 2 sub state. */
    static int state(int level) throws Exception
    {
	return ((byte[]) get("state"))[level];
    }

    static void press(int key) throws Exception
    {
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	// Each pause gives the game's loop time to see the press and the release as separate events.
	Thread.sleep(150);
	MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	Thread.sleep(150);
    }

    interface Condition
    {
	/**
	 * Throws Exception so that conditions can use reflection.
	 */
	boolean holds() throws Exception;
    }

    static void await(String what, long millis, Condition condition) throws Exception
    {
	// Polls every 20 ms. A timeout fails the test with AssertionError, and exceptions from the
	// condition pass through.
	long end = System.currentTimeMillis() + millis;
	while (!condition.holds())
	{
	    if (System.currentTimeMillis() > end)
	    {
		throw new AssertionError("timed out waiting for " + what);
	    }
	    Thread.sleep(20);
	}
    }

    static void awaitState(int level, int value, long millis) throws Exception
    {
	await("state[" + level + "] == " + value, millis, () -> state(level) == value);
    }
}
