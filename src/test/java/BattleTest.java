import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A whole game against the computer, a second one, and the quit prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	/**
	 * The tests run in name order and share this game and battle; each one starts where the
	 * previous one left off.
	 */
	static Seawar game;
	static BattleCanvas2 battle;
	/** The computer's shots, in order, each with the own board as it was just before it */
	static Vector shots = new Vector();
	static Vector boards = new Vector();

	@BeforeClass
	public static void boot() throws Exception
	{
		game = Phone.bootToMenu(true);
		Phone.newGame(game);
		Phone.press('2');
		battle = Phone.toBattle(game);
	}

	static int field(String name) throws Exception
	{
		return Phone.intField(battle, name);
	}

	static boolean flag(String name) throws Exception
	{
		return ((Boolean) Phone.field(battle, name)).booleanValue();
	}

	static Cell[][] board(String name) throws Exception
	{
		return (Cell[][]) Phone.field(battle, name);
	}

	static int[][] values(Cell[][] board)
	{
		int[][] values = new int[10][10];
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 10; c++) {
				// Copies the values, so later shots do not change this snapshot.
				values[r][c] = board[r][c].value;
			}
		}
		return values;
	}

	static boolean differ(int[][] a, int[][] b)
	{
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 10; c++) {
				if (a[r][c] != b[r][c]) {
					return true;
				}
			}
		}
		return false;
	}

	/** Moves the cursor of the upper grid (left/right: row, up/down: column) and fires. */
	static void fire(int row, int col) throws Exception
	{
		int dr = row - field("cursorRow"), dc = col - field("cursorCol");
		Phone.press(dr > 0 ? Phone.RIGHT : Phone.LEFT, Math.abs(dr));
		Phone.press(dc > 0 ? Phone.DOWN : Phone.UP, Math.abs(dc));
		Phone.press(Phone.OK);
		final Cell target = board("rivalBoard")[row][col];
		// A value of 0 means the cell has not been fired at, so any other value means the shot has
		// landed.
		Phone.waitFor("the shot lands", 2000, new Phone.Condition() {
			public boolean holds() { return target.value != 0; }
		});
	}

	/** Waits until the player may fire again or the game is over, noting each shot of the computer. */
	static void waitForTurn() throws Exception
	{
		Thread.sleep(150);
		int[][] before = values(board("ownBoard"));
		int[] last = shots.isEmpty() ? null : (int[]) shots.lastElement();
		long end = System.currentTimeMillis() + 60000;
		// The turn is back only when all of these hold at once. Until then, every change to the
		// own board is noted as a computer shot.
		while (!game.fin && !(flag("userTurn") && !flag("rivalTurn") && field("animationType") == 0
				&& field("screenState") == 0 && !flag("shipSunk"))) {
			// Fails the test after 60 seconds without getting the turn back.
			assertTrue("the player's turn comes back", System.currentTimeMillis() < end);
			int[][] now = values(board("ownBoard"));
			if (differ(before, now)) {
				int[] shot = { field("targetRow"), field("targetCol") };
				// the marks around a sunk ship come with the shot that sank it
				if (last == null || last[0] != shot[0] || last[1] != shot[1]) {
					shots.addElement(shot);
					boards.addElement(before);
					last = shot;
				}
				before = now;
			}
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	/** The nearest cell of the upper grid, from the cursor, that is unknown and holds a ship or not. */
	static int[] nearest(boolean ship) throws Exception
	{
		Cell[][] rival = board("rivalBoard");
		int row = field("cursorRow"), col = field("cursorCol");
		int[] best = null;
		// 100 is more than any distance on a 10x10 board, where the greatest is 9 + 9 = 18.
		int distance = 100;
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 10; c++) {
				int d = Math.abs(r - row) + Math.abs(c - col);
				// Reads shipLength of the computer's fleet directly, so the test knows where the
				// ships are.
				if (rival[r][c].value == 0 && (rival[r][c].shipLength != 0) == ship && d < distance) {
					best = new int[] { r, c };
					distance = d;
				}
			}
		}
		// Returns null when no such cell is left, which ends the firing loop.
		return best;
	}

	/** Whether the computer has fired again after a hit that left the ship afloat. */
	static boolean followUpSeen() throws Exception
	{
		Cell[][] own = board("ownBoard");
		// The board stored at i + 1 is the board as it was right after shot i.
		for (int i = 0; i + 1 < shots.size(); i++) {
			int[] shot = (int[]) shots.elementAt(i);
			int[][] after = (int[][]) boards.elementAt(i + 1);
			if (after[shot[0]][shot[1]] == 1 && !sunkBefore(own, after, own[shot[0]][shot[1]].ship)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_shipsArePlacedByTheRules() throws Exception
	{
		Phone.press(Phone.OK);
		assertEquals(1, field("placedShips"));
		// the battleship beside the carrier touches it: refused
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.OK);
		assertEquals(1, field("placedShips"));
		// it turns across only where it fits: not from column 7, from column 6
		Phone.press(Phone.RIGHT, 6);
		Phone.press('0');
		assertEquals(0, field("placeOrientation"));
		Phone.press(Phone.LEFT);
		Phone.press('0');
		assertEquals(1, field("placeOrientation"));
		Phone.press(Phone.OK);
		assertEquals(2, field("placedShips"));
		assertEquals(4, board("ownBoard")[0][9].shipLength);
		// 1 takes the last ship back
		Phone.press('1');
		assertEquals(1, field("placedShips"));
		assertEquals(0, board("ownBoard")[0][9].shipLength);
		assertEquals(6, field("placeCol"));
		assertEquals(1, field("placeOrientation"));
		Phone.press('1');
		assertEquals(0, field("placedShips"));
		Phone.placeFleet(game);
		// even from the intro
		Phone.press('1');
		// placeFleet left the fleet complete, so '1' takes the eighth ship back.
		assertEquals(7, field("placedShips"));
		assertEquals(0, field("screenState"));
		Phone.press(Phone.OK);
		assertEquals(8, field("placedShips"));
		assertEquals(1, field("screenState"));
	}

	@Test
	public void b_theComputerFleetNeverTouches() throws Exception
	{
		Cell[][] rival = board("rivalBoard");
		MoveState[] ships = (MoveState[]) Phone.field(battle, "rivalShips");
		// Ship index gives the length: one of 5, one of 4, two of 3 and four of 2, which is 23
		// cells.
		int[] lengths = { 5, 4, 3, 3, 2, 2, 2, 2 };
		int[] cells = new int[8];
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 10; c++) {
				if (rival[r][c].shipLength != 0) {
					int ship = rival[r][c].ship;
					cells[ship]++;
					assertEquals(lengths[ship], rival[r][c].shipLength);
					// The neighbours, diagonals included, are clamped to the board.
					for (int nr = Math.max(0, r - 1); nr <= Math.min(9, r + 1); nr++) {
						for (int nc = Math.max(0, c - 1); nc <= Math.min(9, c + 1); nc++) {
							assertTrue(rival[nr][nc].shipLength == 0 || rival[nr][nc].ship == ship);
						}
					}
				}
			}
		}
		for (int ship = 0; ship < 8; ship++) {
			assertEquals(lengths[ship], cells[ship]);
			assertEquals(lengths[ship], ships[ship].lives);
		}
	}

	@Test(timeout = 400000)
	public void c_aGameIsPlayedToItsEnd() throws Exception
	{
		Phone.press(Phone.OK);
		assertTrue(flag("battleStarted") && flag("userTurn"));
		// miss until the computer has followed up one of its hits: misses sound the water, hits the explosion
		int[] water = nearest(false);
		fire(water[0], water[1]);
		assertEquals(1, ((Byte) Phone.field(MidiSoundManager.class, "requestedTrack")).byteValue());
		waitForTurn();
		// Also stops if the computer wins first.
		while (!followUpSeen() && !game.fin) {
			water = nearest(false);
			fire(water[0], water[1]);
			waitForTurn();
		}
		// the computer never fires twice at a cell, and after a hit on a ship still afloat it fires beside a hit
		Cell[][] own = board("ownBoard");
		for (int i = 0; i < shots.size(); i++) {
			int[] shot = (int[]) shots.elementAt(i);
			int[][] before = (int[][]) boards.elementAt(i);
			assertEquals(0, before[shot[0]][shot[1]]);
			boolean wounded = false, beside = false;
			for (int r = 0; r < 10; r++) {
				for (int c = 0; c < 10; c++) {
					// A hit on an own ship that was not yet sunk on the board before the shot.
					if (before[r][c] == 1 && own[r][c].shipLength != 0 && !sunkBefore(own, before, own[r][c].ship)) {
						wounded = true;
						// "Beside" means an orthogonal neighbour, at distance 1.
						beside |= Math.abs(r - shot[0]) + Math.abs(c - shot[1]) == 1;
					}
				}
			}
			assertTrue(!wounded || beside);
		}
		// then sink the computer's fleet
		boolean first = true;
		for (int[] ship = nearest(true); ship != null && !game.fin; ship = nearest(true)) {
			fire(ship[0], ship[1]);
			if (first) {
				assertEquals(2, ((Byte) Phone.field(MidiSoundManager.class, "requestedTrack")).byteValue());
				first = false;
			}
			waitForTurn();
		}
		assertTrue(game.fin);
		// winner 0 is the player.
		assertEquals(0, field("winner"));
		assertEquals(0, field("rivalCarriers") + field("rivalBattleships") + field("rivalFrigates") + field("rivalCorvettes"));
		// the own counters count the ships still afloat
		MoveState[] ships = (MoveState[]) Phone.field(battle, "ownShips");
		int[] afloat = new int[6];
		for (int i = 0; i < 8; i++) {
			// Indexed by ship size from 2 to 5, which is why the array has 6 entries.
			afloat[ships[i].size] += ships[i].lives > 0 ? 1 : 0;
		}
		assertEquals(afloat[5], field("ownCarriers"));
		assertEquals(afloat[4], field("ownBattleships"));
		assertEquals(afloat[3], field("ownFrigates"));
		assertEquals(afloat[2], field("ownCorvettes"));
		Phone.waitForScreen(game, 3, 6000);
		assertTrue(game.battleCanvas == null);
	}

	/** Whether all the cells of an own ship were hit on a board. */
	static boolean sunkBefore(Cell[][] own, int[][] board, int ship)
	{
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 10; c++) {
				if (own[r][c].shipLength != 0 && own[r][c].ship == ship && board[r][c] != 1) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void d_aSecondGamePlaysAndTheQuitPromptLeavesIt() throws Exception
	{
		Phone.newGame(game);
		Phone.press('2');
		BattleCanvas2 first = battle;
		battle = Phone.toBattle(game);
		// Every game builds a new BattleCanvas2.
		assertTrue(battle != first);
		Phone.press(Phone.RIGHT);
		assertEquals(1, field("placeCol"));
		// the right soft key asks; again, it resumes; the left soft key leaves
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(flag("quitPrompt"));
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(flag("quitPrompt"));
		Phone.press(Phone.RIGHT);
		assertEquals(2, field("placeCol"));
		// fire is held while the left soft key leaves, and let go on the menu
		Phone.press(Phone.SOFT_RIGHT);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Pressed straight on the display, so the key stays down until keyReleased.
		display.keyPressed(Phone.OK);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForScreen(game, 3, 2000);
		display.keyReleased(Phone.OK);
		assertTrue(flag("finished") && game.battleCanvas == null);
	}

	@Test
	public void e_aKeyDownWhenABattleIsLeftDoesNotActInTheNext() throws Exception
	{
		Phone.newGame(game);
		Phone.press('2');
		battle = Phone.toBattle(game);
		// Gives the new battle time to run with no key input, so a stale OK would show up as a
		// placed ship.
		Thread.sleep(500);
		assertEquals(0, field("placedShips"));
		Phone.press(Phone.OK);
		assertEquals(1, field("placedShips"));
	}
}
