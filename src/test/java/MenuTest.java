/*
 * Boots to the main menu (screen 3) and checks menu navigation, help scrolling, the about text and
 * exit. The tests run in name order on one MIDlet, and each one returns to screen 3 so the next
 * starts from the menu; exit is last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static Seawar game;

	@BeforeClass
	public static void boot() throws Exception
	{
		game = Phone.bootToMenu();
	}

	static int selection() throws Exception
	{
		return Phone.intField(Phone.current(), "menuSelection");
	}

	@Test
	public void a_leftAndRightCycleTheFiveOptions() throws Exception
	{
		assertEquals(0, selection());
		Phone.press(Phone.RIGHT, 4);
		assertEquals(4, selection());
		Phone.press(Phone.RIGHT);
		// Selection wraps over 0..4: right from 4 gives 0, and left from 0 gives 4.
		assertEquals(0, selection());
		Phone.press(Phone.LEFT);
		assertEquals(4, selection());
		// Back to option 0 (right from 4 wraps) before pressing OK.
		Phone.press(Phone.RIGHT);
		// with JSR-82 present, New game asks for the mode first
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 9, 2000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
	}

	@Test
	public void b_helpScrollsWithinTheText() throws Exception
	{
		Phone.openMenuOption(2);
		Phone.waitForScreen(game, 4, 2000);
		Object menu = Phone.current();
		int step = Phone.intField(menu, "scrollStep");
		// listScroll is 0 at the top and goes negative by scrollStep for each press down. bottom
		// is helpHeight less 240, negated.
		int bottom = -(Phone.intField(BattleCanvas.class, "helpHeight") - 240);
		// The text must be more than one step longer than that, or the clamping below would not be
		// tested.
		assertTrue(bottom < -step);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.intField(BattleCanvas.class, "listScroll"));
		Phone.press('8');
		assertEquals(-step, Phone.intField(BattleCanvas.class, "listScroll"));
		Phone.press('2');
		assertEquals(0, Phone.intField(BattleCanvas.class, "listScroll"));
		// This is one press more than needed to reach bottom. For example, with step 20 and bottom
		// -130 that is 7 presses, and listScroll must then lie between -130 and -110.
		Phone.press(Phone.DOWN, -bottom / step + 1);
		int end = Phone.intField(BattleCanvas.class, "listScroll");
		assertTrue(end >= bottom && end <= bottom + step);
		Phone.press(Phone.DOWN);
		assertEquals(end, Phone.intField(BattleCanvas.class, "listScroll"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
	}

	@Test
	public void c_aboutShowsTheSuiteVersion() throws Exception
	{
		Phone.openMenuOption(3);
		Phone.waitForScreen(game, 5, 2000);
		assertEquals("Navy War v1.0.0", ((String[]) Phone.field(BattleCanvas.class, "versionLines"))[0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception
	{
		Phone.openMenuOption(4);
		Phone.waitFor("the MIDlet ends", 3000, new Phone.Condition() {
			public boolean holds() { return !(MIDletBridge.getCurrentMIDlet() instanceof Seawar); }
		});
		// Exit sets wantToExit, and the current MIDlet is no longer a Seawar.
		assertTrue(game.wantToExit);
		assertFalse(Phone.current() instanceof BattleCanvas);
	}
}
