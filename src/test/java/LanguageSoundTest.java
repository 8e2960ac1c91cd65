/*
 * Boots the MIDlet to its first-run screen (1) and checks that the language picked there and in
 * the language menu is stored in the RecordStore BZS, that the help text follows the stored
 * language, and that the sound switch drives the menu music. The tests run in name order on one
 * shared MIDlet, so each one starts on the screen the previous one left. The stored choice carries
 * from one test to the next. saved() is the common check, and each test ends back on the menu
 * screen (3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageSoundTest
{
	static Seawar game;

	@BeforeClass
	public static void boot() throws Exception
	{
		game = Phone.boot();
		Phone.waitForScreen(game, 1, 6000);
	}

	/** The language that the next start reads from the RecordStore BZS. */
	static byte saved() throws Exception
	{
		// Setting savedValue to -1 before loadSaved() means the equality check can only pass if
		// the value was read back from storage, not left over in memory.
		byte chosen = Seawar.savedValue;
		Seawar.savedValue = -1;
		assertTrue(Seawar.loadSaved());
		assertEquals(chosen, Seawar.savedValue);
		return chosen;
	}

	/** Opens the help from the menu and returns its first wrapped line. */
	static String firstHelpLine() throws Exception
	{
		Phone.openMenuOption(2);
		Phone.waitForScreen(game, 4, 2000);
		// The help screen wraps its text into TextRenderer.lines, so element 0 is the first line
		// as shown.
		String line = ((String[]) Phone.field(TextRenderer.class, "lines"))[0];
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
		return line;
	}

	static byte track() throws Exception
	{
		return ((Byte) Phone.field(MidiSoundManager.class, "currentTrack")).byteValue();
	}

	@Test
	public void a_theFirstRunChoiceIsSavedAndTheTextsFollowIt() throws Exception
	{
		// English first; right wraps from Portuguese to Spanish, left wraps back
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 2, 2000);
		assertEquals(2, saved());
	}

	@Test
	public void b_soundOnPlaysTheMenuMusic() throws Exception
	{
		// No track has been started yet: -1 is read before sound is switched on.
		assertEquals(-1, track());
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 3, 2000);
		assertTrue(MidiSoundManager.enabled);
		// The track is polled for up to 2000 ms instead of being checked at once.
		Phone.waitFor("the menu music is started", 2000, new Phone.Condition() {
			public boolean holds() throws Exception { return track() == 0; }
		});
		assertEquals("Colocar navior", firstHelpLine().trim());
	}

	@Test
	public void c_theLanguageMenuChangesTheLanguageAndTheSound() throws Exception
	{
		Phone.openMenuOption(1);
		Phone.waitForScreen(game, 6, 2000);
		// upper row: sound off, lower row: the language
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		assertFalse(MidiSoundManager.enabled);
		// Switching sound off sets startTime to Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, ((Long) Phone.field(MidiSoundManager.class, "startTime")).longValue());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
		assertEquals(1, saved());
		assertEquals("Place Ships", firstHelpLine().trim());
	}

	@Test
	public void d_theLanguageMenuOfANewMenuShowsTheSavedLanguage() throws Exception
	{
		Phone.openMenuOption(1);
		Phone.waitForScreen(game, 6, 2000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
		assertEquals(0, saved());
		// a battle left through the quit prompt builds a new menu
		Phone.newGame(game);
		Phone.press('2');
		Phone.toBattle(game);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForScreen(game, 3, 2000);
		Phone.openMenuOption(1);
		Phone.waitForScreen(game, 6, 2000);
		// Leaving without changing anything must keep 0. That shows the rebuilt menu opened its
		// language row on the stored value.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForScreen(game, 3, 2000);
		assertEquals(0, saved());
	}
}
