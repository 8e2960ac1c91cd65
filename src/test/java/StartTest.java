/*
 * Boots the game and checks screen 0 shows first, screen 1 within six seconds, and the version.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstRunShowsTheLogoThenAsksForTheLanguage() throws Exception
	{
		Seawar game = Phone.boot();
		Thread.sleep(1000);
		assertEquals(0, game.leer());
		Phone.waitForScreen(game, 1, 6000);
		assertEquals("1.0.0", Seawar.num_version);
	}
}
