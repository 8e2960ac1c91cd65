import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One phone for the tests: the game booted on MicroEmulator's headless device as the host boots it,
 * keys sent to the current screen as the host sends them.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static Seawar boot() throws Exception
	{
		// The system class loader makes the MIDlet's Seawar the test's Seawar, so the instanceof
		// and the cast below hold.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"Seawar", "--propertiesjad", "target/Seawar.jad" });
		// Headless.main can return before the MIDlet exists, so this polls for it.
		waitFor("the MIDlet starts", 10000, new Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof Seawar; }
		});
		return (Seawar) MIDletBridge.getCurrentMIDlet();
	}

	/** Boots and passes the logo, the language (English) and the sound screens (sound off) to the main menu. */
	static Seawar bootToMenu() throws Exception
	{
		return bootToMenu(false);
	}

	static Seawar bootToMenu(boolean sound) throws Exception
	{
		final Seawar game = boot();
		waitForScreen(game, 1, 6000);
		press(OK);
		waitForScreen(game, 2, 2000);
		if (!sound) {
			// RIGHT moves the choice to sound off before OK.
			press(RIGHT);
		}
		press(OK);
		waitForScreen(game, 3, 2000);
		return game;
	}

	/**
	 * Places the fleet upright: the carrier, the battleship, the frigates and a corvette from row 0 on
	 * the even columns, the other corvettes from row 6 on columns 0, 2 and 4; then waits for the intro.
	 */
	static void placeFleet(Seawar game) throws Exception
	{
		// Each pair is row, column. The presses count from where the cursor stands, so these cells
		// hold only if it is at 0, 0 for each ship.
		int[][] at = { { 0, 0 }, { 0, 2 }, { 0, 4 }, { 0, 6 }, { 0, 8 }, { 6, 0 }, { 6, 2 }, { 6, 4 } };
		for (int i = 0; i < at.length; i++) {
			press(DOWN, at[i][0]);
			press(RIGHT, at[i][1]);
			press(OK);
		}
		final Object battle = current();
		waitFor("the intro shows", 2000, new Condition() {
			public boolean holds() throws Exception { return intField(battle, "screenState") == 1; }
		});
	}

	/** Waits until the battle's animations and sink pictures are over. */
	static void waitForBattleIdle(final Object battle) throws Exception
	{
		waitFor("the battle is idle", 10000, new Condition() {
			public boolean holds() throws Exception {
				return intField(battle, "animationType") == 0 && intField(battle, "screenState") == 0
						&& !((Boolean) field(battle, "shipSunk")).booleanValue();
			}
		});
		// This leaves the screens two of their 0.1 s key polls after the battle goes idle.
		Thread.sleep(200);
	}

	/** A cell of one of the battle's boards: "ownBoard" or "rivalBoard". */
	static Cell cell(Object battle, String board, int row, int col) throws Exception
	{
		return ((Cell[][]) field(battle, board))[row][col];
	}

	/** New game from the main menu, against the computer: the name entry shows. */
	static void newGame(Seawar game) throws Exception
	{
		openMenuOption(0);
		waitForScreen(game, 9, 2000);
		press(OK);
		waitForScreen(game, 7, 2000);
	}

	/** From the name entry through the sea zones to a new battle. */
	static BattleCanvas2 toBattle(Seawar game) throws Exception
	{
		press(OK);
		waitForScreen(game, 8, 2000);
		press(OK);
		waitFor("the battle shows", 2000, new Condition() {
			public boolean holds() { return current() instanceof BattleCanvas2; }
		});
		return (BattleCanvas2) current();
	}

	/** Moves the main menu to an option (0 new game, 1 language, 2 help, 3 about, 4 exit) and opens it. */
	static void openMenuOption(int option) throws Exception
	{
		Object menu = current();
		while (intField(menu, "menuSelection") != option) {
			press(RIGHT);
		}
		press(OK);
	}

	static Displayable current()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Holds the key down for 0.3 s: the screens poll their keys every 0.1 s. */
	static void press(int key) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		// A key held for less than one poll could go unseen.
		Thread.sleep(300);
		display.keyReleased(key);
		// This gap lets the release be seen, so two presses of one key count as two.
		Thread.sleep(150);
	}

	static void press(int key, int times) throws InterruptedException
	{
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// The condition is tried before the clock, so a timeout of 0 still checks it once.
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final Seawar game, final int screen, long millis) throws Exception
	{
		waitFor("screen " + screen + " shows", millis, new Condition() {
			public boolean holds() { return game.leer() == screen; }
		});
	}

	/** Reads a field the game keeps to itself; a Class reads a static one. */
	static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on that exact class, not inherited ones.
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static int intField(Object owner, String name) throws Exception
	{
		// A field that is not an int fails here with a ClassCastException.
		return ((Integer) field(owner, name)).intValue();
	}
}
