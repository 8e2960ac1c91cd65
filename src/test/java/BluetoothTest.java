import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The game on one phone, the test's own JSR-82 code on a second one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest
{
	static Seawar game;
	static Object peerPhone;
	static StreamConnection peer;
	static String gameService;
	static DataInputStream in;
	static DataOutputStream out;

	@BeforeClass
	public static void boot() throws Exception
	{
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// the game's threads use this thread's phone
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		game = Phone.bootToMenu();
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					// Records the second phone's stack, which the peer threads later switch to.
					peerPhone = BlueCoveImpl.getThreadBluetoothStackID();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).join();
	}

	/** The peer phone offers the game's service and waits (thread not joined), or looks for the game's service and connects. */
	static Thread peer(final boolean waits) throws Exception
	{
		// Reset so that connect waits for the streams of this attempt.
		peer = null;
		in = null;
		Thread thread = new Thread() {
			public void run() {
				try {
					BlueCoveImpl.setThreadBluetoothStackID(peerPhone);
					if (waits) {
						StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + BluetoothConnection.SERVICE + ";name=Peer");
						LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
						peer = notifier.acceptAndOpen();
						notifier.close();
					} else {
						// selectService returns null when no device offers the service.
						gameService = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(BluetoothConnection.SERVICE, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
						if (gameService == null) {
							return;
						}
						peer = (StreamConnection) Connector.open(gameService);
					}
					// out is opened first and in last, because connect only polls in.
					out = peer.openDataOutputStream();
					in = peer.openDataInputStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		return thread;
	}

	static void send(char type, String value) throws Exception
	{
		out.writeChar(type);
		out.writeUTF(value);
		out.flush();
	}

	/** The peer shoots at the game's fleet and reads the answer. */
	static String shoot(String cell) throws Exception
	{
		send('T', cell);
		assertEquals('A', in.readChar());
		return in.readUTF();
	}

	/** The peer reads the game's shot, answers it and waits until the game has marked it. */
	static void answer(final Object battle, String cell, String result) throws Exception
	{
		assertEquals('T', in.readChar());
		assertEquals(cell, in.readUTF());
		send('A', result);
		// The cell is read as row shot / 10 and column shot % 10, so "10" is [1][0].
		final int shot = Integer.parseInt(cell);
		Phone.waitFor("the answer shows on the upper grid", 2000, new Phone.Condition() {
			public boolean holds() throws Exception { return Phone.cell(battle, "rivalBoard", shot / 10, shot % 10).value != 0; }
		});
	}

	/** New game, player mode, name "A", connect screen. */
	static void toConnectScreen() throws Exception
	{
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 9, 2000);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.OK);
		Phone.waitForScreen(game, 7, 2000);
		Phone.press('2');
		Phone.press(Phone.OK);
		Phone.waitFor("the connect screen shows", 2000, new Phone.Condition() {
			public boolean holds() { return Phone.current() instanceof ConnectCanvas; }
		});
	}

	/** Connects, exchanges the names and waits for the battle screen. */
	static Object connect() throws Exception
	{
		Phone.waitFor("the phones connect", 20000, new Phone.Condition() {
			public boolean holds() { return in != null; }
		});
		// The peer writes its name first. The game also writes before it reads, so neither side
		// blocks. Names are padded to 8 chars.
		out.writeUTF("TESTER  ");
		assertEquals("A       ", in.readUTF());
		Phone.waitFor("the battle shows", 5000, new Phone.Condition() {
			public boolean holds() { return Phone.current() instanceof BattleCanvas2; }
		});
		assertEquals("TESTER  ", new String(game.rival));
		return Phone.current();
	}

	static boolean running(String method)
	{
		// Looks through the stacks of every live thread.
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] stack = (StackTraceElement[]) i.next();
			for (int j = 0; j < stack.length; j++) {
				if ((stack[j].getClassName() + "." + stack[j].getMethodName()).equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test(timeout = 60000)
	public void a_cancelOnTheConnectScreenPlaysTheComputer() throws Exception
	{
		toConnectScreen();
		Phone.waitFor("the game waits for a peer", 10000, new Phone.Condition() {
			public boolean holds() { return game.toma == 1; }
		});
		// OK on the connect screen cancels, and mode 0 plays the computer.
		Phone.press(Phone.OK);
		assertEquals(0, game.modo);
		final Object battle = Phone.current();
		assertTrue(battle instanceof BattleCanvas2);
		// the link gives up: its service is gone, the connect screen's thread ends, the game goes on
		peer(false).join();
		assertNull(gameService);
		assertTrue(!running("ConnectCanvas.run") && !running("BluetoothConnection.run"));
		assertEquals(0, game.espera);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.intField(battle, "placeCol"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForScreen(game, 3, 2000);
	}

	@Test(timeout = 150000)
	public void b_twoPhonesPlayAGame() throws Exception
	{
		peer(true);
		toConnectScreen();
		final Object battle = connect();
		// the phone that waited shoots first
		assertTrue(!game.jugar1 && game.jugar2);
		Phone.placeFleet(game);
		Phone.press(Phone.OK);
		assertEquals('S', in.readChar());
		assertEquals("", in.readUTF());
		send('S', "");
		// the peer hits the carrier, keeps its turn and misses (a cell is sent as column * 10 + row)
		assertEquals("1", shoot("0"));
		assertEquals("2", shoot("99"));
		assertEquals(1, Phone.cell(battle, "ownBoard", 0, 0).value);
		assertEquals(2, Phone.cell(battle, "ownBoard", 9, 9).value);
		// the game misses, the peer misses again, the game hits
		Phone.waitForBattleIdle(battle);
		Phone.press(Phone.OK);
		answer(battle, "0", "2");
		assertEquals("2", shoot("89"));
		Phone.waitForBattleIdle(battle);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.OK);
		answer(battle, "10", "1");
		assertEquals(2, Phone.cell(battle, "rivalBoard", 0, 0).value);
		assertEquals(1, Phone.cell(battle, "rivalBoard", 1, 0).value);
		// then sinks the whole fleet, two cells apart: the cells around a sunk ship are marked as water
		String[] sunk = { "6", "5", "4", "4", "3", "3", "3", "3" };
		// The first move only positions the cursor and fires nothing.
		int[][] moves = { { Phone.DOWN, 4 }, { Phone.LEFT, 1 }, { Phone.RIGHT, 2 }, { Phone.RIGHT, 2 }, { Phone.RIGHT, 2 },
				{ Phone.RIGHT, 2 }, { Phone.DOWN, 4 }, { Phone.LEFT, 2 }, { Phone.LEFT, 2 } };
		String[] cells = { null, "4", "24", "44", "64", "84", "88", "68", "48" };
		for (int i = 0; i < moves.length; i++) {
			Phone.waitForBattleIdle(battle);
			Phone.press(moves[i][0], moves[i][1]);
			if (cells[i] != null) {
				Phone.press(Phone.OK);
				// sunk[i - 1] because cells[0] has no shot.
				answer(battle, cells[i], sunk[i - 1]);
			}
		}
		Phone.waitFor("the game is won", 5000, new Phone.Condition() {
			public boolean holds() throws Exception { return game.fin && Phone.intField(battle, "winner") == 0; }
		});
		Phone.waitForScreen(game, 3, 6000);
		assertTrue(game.battleCanvas == null);
		in.close();
		out.close();
		peer.close();
	}

	@Test(timeout = 90000)
	public void c_thePeerLeavingMidBattleEndsTheGame() throws Exception
	{
		toConnectScreen();
		Phone.waitFor("the game waits for a peer", 10000, new Phone.Condition() {
			public boolean holds() { return game.toma == 1; }
		});
		peer(false);
		final Object battle = connect();
		// The peer connected to the game's service, so the game waited and shoots first.
		assertTrue(game.jugar1 && !game.jugar2);
		Phone.placeFleet(game);
		Phone.press(Phone.OK);
		assertEquals('S', in.readChar());
		in.readUTF();
		send('S', "");
		// The peer's START must arrive before the game shoots.
		Phone.waitFor("the peer's start arrives", 2000, new Phone.Condition() {
			public boolean holds() { return game.iniciado; }
		});
		// the game shoots and the peer leaves without answering: a shot then waiting counts as a win
		Phone.press(Phone.OK);
		assertEquals('T', in.readChar());
		in.close();
		out.close();
		peer.close();
		Phone.waitFor("the game ends", 5000, new Phone.Condition() {
			public boolean holds() throws Exception { return game.fin && Phone.intField(battle, "winner") == 0; }
		});
		Phone.waitForScreen(game, 3, 6000);
		assertTrue(game.battleCanvas == null);
	}

	@Test(timeout = 60000)
	public void d_quittingATwoPlayerBattleClosesTheLink() throws Exception
	{
		peer(true);
		toConnectScreen();
		connect();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForScreen(game, 3, 2000);
		try {
			// Reading fails with IOException once the game has closed the link.
			in.readChar();
			fail("the link stays open");
		} catch (IOException e) {
			// the peer reads the end of the link
		}
		assertFalse(running("BluetoothConnection.run"));
	}

	@Test(timeout = 60000)
	public void e_thePeerLeavingOnItsTurnEndsTheBattleThread() throws Exception
	{
		peer(true);
		toConnectScreen();
		Object battle = connect();
		Phone.placeFleet(game);
		Phone.press(Phone.OK);
		assertEquals('S', in.readChar());
		in.readUTF();
		send('S', "");
		// after a second's pause the game waits for the peer's shot, and the peer leaves
		Phone.waitForBattleIdle(battle);
		Thread.sleep(1500);
		in.close();
		out.close();
		peer.close();
		Phone.waitForScreen(game, 3, 6000);
		Phone.waitFor("the battle's thread ends", 2000, new Phone.Condition() {
			public boolean holds() { return !running("BattleCanvas2.run"); }
		});
	}
}
