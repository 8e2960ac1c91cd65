import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Enlace Bluetooth (JSR-82) de la partida entre dos jugadores.
 * Busca un movil que ofrezca el servicio del juego; si no lo hay, lo ofrece
 * y espera al rival. Despues lleva los disparos y las respuestas entre los
 * dos moviles a traves de los campos de Seawar.
 */
public final class BluetoothConnection implements Runnable, DiscoveryListener
{
	/** Servicio del juego */
	public static final UUID SERVICE = new UUID("5EA3A1205EA3A1205EA3A1205EA3A120", false);

	/** Mensajes del enlace: comienzo de la batalla, disparo y respuesta */
	public static final char START = 'S', SHOT = 'T', ANSWER = 'A';

	private Seawar game;

	/** Pantalla de conexion de este intento; si cambia, el jugador ha cancelado */
	private ConnectCanvas screen;

	private Vector devices = new Vector();
	private String url;
	private boolean searching;

	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	public void run()
	{
		game = (Seawar) Seawar.ms_vMIDlet;
		screen = game.net;
		// Clears the flags of any previous game before this attempt, because play and receive act
		// on them.
		game.toma = 0;
		game.vale = 0;
		game.comienzo = false;
		game.iniciado = false;
		game.jugando = false;
		game.arreglo = false;
		url = null;
		notifier = null;
		connection = null;
		in = null;
		out = null;
		try
		{
			connect();
		}catch(Exception err)
		{
			// Sin enlace: el jugador puede cancelar y jugar contra la maquina
			close();
			return;
		}
		// connect returns without a connection when the player cancelled, and the game then goes
		// on without the link.
		if(connection == null)
		{
			return;
		}
		try
		{
			play();
		}catch(Exception err)
		{
			// Enlace perdido: la partida termina
			game.fin = true;
		}
		if(!game.fin)
		{
			// Partida abandonada: ya se muestra el menu
			close();
			return;
		}
		try
		{
			// Waits three seconds after the battle ends before closing the link and going back to
			// the menu.
			Thread.sleep(3000);
		}catch(InterruptedException err){}
		close();
		game.endOfGame();
		game.menuGral();
	}

	/**
	 * Busca al rival o lo espera; intercambia los nombres y da paso a la batalla.
	 */
	private void connect() throws Exception
	{
		LocalDevice local = LocalDevice.getLocalDevice();
		game.vale = 1;
		game.toma = 2;
		find(local.getDiscoveryAgent());
		// If the player cancelled during the search, nothing has been opened yet, so there is
		// nothing to close.
		if(cancelled())
		{
			return;
		}
		if(url != null)
		{
			connection = (StreamConnection) Connector.open(url);
		}
		else
		{
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=Seawar");
			// This phone must be discoverable so that the other phone's inquiry can find its
			// service.
			local.setDiscoverable(DiscoveryAgent.GIAC);
			// A value of 1 marks that this phone now waits for a peer.
			game.toma = 1;
			// Si el jugador cancela, se cierra el servicio y acceptAndOpen termina
			new Thread()
			{
				public void run()
				{
					while(connection == null && !cancelled())
					{
						try
						{
							Thread.sleep(200);
						}catch(InterruptedException err){}
					}
					// A connection that came in before the cancel is kept, since close would shut
					// it as well.
					if(connection == null)
					{
						close();
					}
				}
			}.start();
			connection = notifier.acceptAndOpen();
			// Only one peer is accepted. notifier stays non-null, which later marks this phone as
			// the one that waited.
			notifier.close();
		}
		in = connection.openDataInputStream();
		out = connection.openDataOutputStream();
		out.writeUTF(new String(game.user));
		out.flush();
		String name = in.readUTF();
		// Copies at most rival.length chars. A longer name is cut, and a shorter one leaves the
		// rest of rival as it was.
		name.getChars(0, Math.min(name.length(), game.rival.length), game.rival, 0);
		// A cancel during the name exchange sets connection back to null, so run returns without
		// playing.
		if(cancelled())
		{
			close();
			connection = null;
			return;
		}
		// El que espero al rival dispara primero
		game.jugar1 = notifier != null;
		game.jugar2 = notifier == null;
		game.vale = 2;
		game.espera = 1;
	}

	/**
	 * Lleva la batalla hasta que se gana, se pierde o se abandona.
	 */
	private void play() throws Exception
	{
		// Lector: recibe los mensajes del rival; si el enlace se rompe, la partida termina
		new Thread()
		{
			public void run()
			{
				try
				{
					while(!game.fin)
					{
						receive();
					}
				}catch(Exception err)
				{
					game.fin = true;
				}
			}
		}.start();
		while(game.battleCanvas == null)
		{
			Thread.sleep(100);
		}
		BattleCanvas2 battle = game.battleCanvas;
		boolean started = false;
		while(!game.fin && !battle.finished)
		{
			// START is sent once per game.
			if(game.comienzo && !started)
			{
				send(START, "");
				started = true;
			}
			if(game.jugando)
			{
				// The flag is cleared before sending, so each shot goes out once.
				game.jugando = false;
				send(SHOT, game.jugada);
			}
			Thread.sleep(100);
		}
	}

	private void receive() throws Exception
	{
		// Every message is a char followed by a UTF string, even when the string is empty.
		char type = in.readChar();
		String value = in.readUTF();
		if(type == START)
		{
			game.iniciado = true;
		}
		else if(type == SHOT)
		{
			// BattleCanvas2 responde en jugada y baja waiting
			game.jugada = value;
			game.waiting = true;
			// The reader blocks here until the shot is answered, so no other message is read in
			// the meantime.
			while(game.waiting)
			{
				Thread.sleep(100);
			}
			send(ANSWER, game.jugada);
		}
		else
		{
			// Respuesta a nuestro disparo: BattleCanvas2 la lee y sube dulceotro
			game.dulceotro = false;
			game.jugada = value;
			game.arreglo = true;
			// The loop also stops on fin, so a finished game does not hold the reader.
			while(!game.dulceotro && !game.fin)
			{
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Both the play loop and the reader send. Synchronizing keeps the type and value of each
	 * message together.
	 */
	private synchronized void send(char type, String value) throws IOException
	{
		out.writeChar(type);
		out.writeUTF(value);
		out.flush();
	}

	private boolean cancelled()
	{
		// The attempt counts as cancelled once the mode leaves 1 or the connect screen has been
		// replaced.
		return game.modo != 1 || game.net != screen;
	}

	private void find(DiscoveryAgent agent) throws Exception
	{
		devices.removeAllElements();
		searching = true;
		// When startInquiry returns false no callback will come, so there is no wait and devices
		// stays empty.
		if(agent.startInquiry(DiscoveryAgent.GIAC, this))
		{
			waitSearch();
		}
		// Stops at the first device that offers the service.
		for(int i = 0; i < devices.size() && url == null && !cancelled(); i++)
		{
			// Set before each search, because serviceSearchCompleted clears it.
			searching = true;
			agent.searchServices(null, new UUID[] { SERVICE }, (RemoteDevice) devices.elementAt(i), this);
			waitSearch();
		}
	}

	private synchronized void waitSearch() throws InterruptedException
	{
		// The loop covers both spurious wakeups and an endSearch that ran before wait.
		while(searching)
		{
			wait();
		}
	}

	private synchronized void endSearch()
	{
		searching = false;
		notifyAll();
	}

	private void close()
	{
		try
		{
			if(notifier != null)
			{
				notifier.close();
			}
			if(connection != null)
			{
				// la conexion se cierra cuando se cierran sus flujos
				if(in != null)
				{
					in.close();
				}
				if(out != null)
				{
					out.close();
				}
				connection.close();
			}
		}catch(IOException err){}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass type)
	{
		devices.addElement(device);
	}

	public void inquiryCompleted(int type)
	{
		endSearch();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records)
	{
		// Only the first record of the device is used.
		url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public void serviceSearchCompleted(int transID, int respCode)
	{
		endSearch();
	}
}
