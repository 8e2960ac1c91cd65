/*
 * Drives the name entry by keypad and checks multi-tap letters, deletion, the eight-letter cap,
 * that OK carries the name into the game, and that choosing a zone starts the battle. All tests
 * share one booted game and run in name order, each starting on the screen the previous one left,
 * so none can run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameZoneTest
{
	static Seawar game;

	@BeforeClass
	public static void boot() throws Exception
	{
		game = Phone.bootToMenu();
		Phone.newGame(game);
	}

	static String name() throws Exception
	{
		Object menu = Phone.current();
		// Only the first nameLength characters of the buffer make up the name.
		return new String((char[]) Phone.field(menu, "nameBuffer"), 0, Phone.intField(menu, "nameLength"));
	}

	@Test
	public void a_multiTapWritesTheName() throws Exception
	{
		Phone.press(Phone.OK);
		assertEquals(7, game.leer());
		// Three presses cycle A, B, C; each press takes 450 ms, under the one-second pause, so the
		// fourth wraps back to A.
		Phone.press('2', 3);
		assertEquals("C", name());
		Phone.press('2');
		assertEquals("A", name());
		// after a pause of more than a second the same key starts a new letter, another key at once
		Thread.sleep(1100);
		Phone.press('2');
		Phone.press('3');
		assertEquals("AAD", name());
		Phone.press(Phone.LEFT);
		assertEquals("AA", name());
		// Keys 4 to 9 each add their first letter, bringing the name to eight.
		for (int key = '4'; key <= '9'; key++) {
			Phone.press(key);
		}
		assertEquals("AAGJMPTW", name());
		// eight letters at most: another key changes the last one
		Phone.press('2');
		assertEquals("AAGJMPTA", name());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
	}

	@Test
	public void b_okTakesTheNameToTheSeaZones() throws Exception
	{
		Phone.newGame(game);
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 8, 2000);
		assertEquals("AAGJMPTA", new String(game.user));
	}

	@Test
	public void c_aZoneIsPickedAndTheBattleStarts() throws Exception
	{
		Object menu = Phone.current();
		// LEFT from 0 wraps to 3, and two RIGHTs from 3 give 0 then 1, so there are four zones.
		assertEquals(0, Phone.intField(menu, "coordSelection"));
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.intField(menu, "coordSelection"));
		Phone.press(Phone.RIGHT, 2);
		assertEquals(1, Phone.intField(menu, "coordSelection"));
		// SOFT_RIGHT returns to screen 7, from which toBattle presses OK twice.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 7, 2000);
		Phone.toBattle(game);
		assertEquals(0, game.modo);
		assertTrue(Phone.current() == game.battleCanvas);
	}
}
