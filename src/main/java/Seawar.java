/*
 * Drives the application's screens and the game state shared through public fields. Startup either
 * goes straight to startMainApp, which shows a BattleCanvas once, or builds a configuration table
 * and passes it to VservManager.showAtStart. empezar resets the wait fields, shows a fresh
 * ConnectCanvas and starts the connect thread; that canvas polls espera and calls iniciarJuego,
 * which reuses or creates the BattleCanvas2 and starts a new game. endOfGame drops that canvas so
 * the next game builds another, and salir passes an end configuration to showAtEnd at most once.
 * One byte, savedValue, is kept in the record store BZS.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
* MIDlet principal
*/

public class Seawar extends UVserv implements CommandListener 
{
	/** Current MIDlet object */
	public static MIDlet ms_vMIDlet = null;
	
	public static String num_version;
	
	protected void startMainApp() 
	{
		// first is set to 1 by constructorMainApp and cleared at the end of this block, so later
		// calls leave the current screen in place.
		if(first == 1)
		{
			num_version = getAppProperty("MIDlet-Version");
			ms_vMIDlet = this;
			cambiar(0);
			// Instantiate the battle canvas and start it running
			BattleCanvas canvas = new BattleCanvas(this);
			canvas.start();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			first = 0;
		}
	}

	protected void pauseMainApp() 
	{
		MidiSoundManager.stop();
	}

	protected void destroyApp(boolean arg0) 
	{
		MidiSoundManager.stop();
	}

	///
	// Variable que indica el tipo de pantalla que se muestra
	///
	private int screenState;
	
	///
	// Variable que indica cual es la primera vez que entra al JAD.
	///
	public int first;

    
	///
	// Variable que indica el lenguaje.
	///
	public int language;

	/**
	 * Set true by iniciarJuego, continuar and salir, and false by menuGral and constructorMainApp.
	 */
	public boolean wantToExit;
	
	
    
    public void limpiar()
    {
    	System.gc();
    }

	protected void start()
	{
		// When VservManager.startMainApp is already true, the configuration step is skipped and
		// the first screen opens directly.
		if(VservManager.startMainApp)
		{
			startMainApp();
			return;
		}
		// Static guard, so the start configuration is built and shown only once per run.
		if (isStartInstanceRunning) 
		{
			return;
		}

		isStartInstanceRunning = true;

		configHashTable = new Hashtable();
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("showAds", "true");
		new VservManager(this, configHashTable).showAtStart();
	}
    
	public void cambiar(int state)
	{
		screenState = state;
	}
	
	public synchronized int leer()
	{
		return screenState;
	}
	
	/**
	 * espera must be 0 here, because ConnectCanvas.run keeps polling only while it stays 0; once
	 * it changes, run clears net and calls iniciarJuego.
	 */
	public void empezar()
	{
		
		fin = false;
		valori = 0;
		ciclo1 = 0;
		espera = 0;
		
		try
		{
			// finalSalida stops sound and clears net and layer, so the null checks below always
			// build a new ConnectCanvas and Layer.
			finalSalida();
			
			if(net == null)
			{
				net = new ConnectCanvas(this);
				net.addCommand(cancelCommand);
				net.setCommandListener(this);
			}
			
			if(layer == null)
			{			
				layer = new Layer();
			}
			Display.getDisplay(this).setCurrent(net);
			new Thread(connect).start();
		}catch(Exception err){limpiar();empezar();}		
		
	}

	/**
    * Init game...
    */
	 
	   public void iniciarJuego()
    {
    	try
    	{
    		wantToExit = true;
    	   menucanvas = null;
    	   keykey = 0;
    	   System.gc();
    	   MidiSoundManager.stop();
    	   // The BattleCanvas2 is built only when none exists; endOfGame clears it, so each
    	   // finished game gets a new one, while newGame runs on every call.
    	   if(battleCanvas == null)
    	   {
	    	   battleCanvas = BattleCanvas2.create( this );
	    	   battleCanvas.setFullScreenMode(true);
    	   }
    	   battleCanvas.newGame();
    	   Display.getDisplay( this ).setCurrent(battleCanvas);
    	}catch(Exception err){limpiar();iniciarJuego();}
    }	
	   
		public void finalSale()
		{
			MidiSoundManager.stop();
		}
		
		public void finalSalida()
		{
			MidiSoundManager.stop();
			net = null;
			layer=null;
		}
		
		/**
		 * Fin de partida: libera el canvas terminado para que la siguiente
		 * partida cree uno nuevo.
		 */
		public void endOfGame()
		{
			opcion_menu = 0;
			valor = false;
			battleCanvas = null;
			limpiar();
		}
		
		public void menuGral()
		{
		    keykey = 0;
		    wantToExit = false;	
			BattleCanvas canvas = new BattleCanvas(this);
	        cambiar(2);
			canvas.start();
		    canvas.showOptions();
		    canvas.setFullScreenMode(true);
		    Display.getDisplay( this ).setCurrent(canvas);
		}
		
	    public void continuar()
	    {  
	    	try
	    	{
	    	wantToExit = true;
	    	menucanvas = null;
	    	keykey = 0;
	    	System.gc();
	    	// Only a canvas from an unfinished game is resumed; when fin is true or no canvas
	    	// exists, the current screen stays.
	    	if(battleCanvas != null && !fin)
	    	{
	    		MidiSoundManager.stop();
	    		battleCanvas.resume();
	    		Display.getDisplay( this ).setCurrent(battleCanvas);
	    	}
	    	}catch(Exception err){limpiar();continuar();}
	    }
	    
	    public void salir()
	    {
	    	MidiSoundManager.stop();
		    wantToExit = true;
		    if(battleCanvas!=null)
		    battleCanvas.finished = true;
		    menucanvas = null;  
    	    battleCanvas = null;   
    	    limpiar();
    	    
    	    try {
    	    destroyApp(true);    
    	    vservMidlet = this;
    		if (isEndInstanceRunning) {
    			return;
    		}

    		isEndInstanceRunning = true;

    		configHashTable = new Hashtable();
    		configHashTable.put("zoneId", "YOUR_ZONE_ID");
    		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
    		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
    		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
    		configHashTable.put("staticAdPosition", "0");
    		configHashTable.put("staticAdOnlyOnFailure", "false");
    		configHashTable.put("viewMandatory", "true");
    		configHashTable.put("showAds", "true");
    		new VservManager(vservMidlet, configHashTable).showAtEnd();
    	} catch (MIDletStateChangeException e) {
			
		}
		    
	    }  

    /**
     * Copies screenState into keykey when it is between 1 and 7, and leaves other states, such as
     * 0, without effect; state 2 set by menuGral gives keykey 2.
     */
    public void action()
    {
    	System.gc();
    	if(leer() == 1)
    	{
    		keykey = 1;
    	}
    	
    	if(leer() == 2)
    	{
    		keykey = 2;
    	}
    	
    	if(leer() == 3)
    	{
    		keykey = 3;
    	}
    	
    	if(leer() == 4)
    	{
    		keykey = 4;
    	}

    	if(leer() == 5)
    	{
    		keykey = 5;
    	}
    	
    	if(leer() == 6)
    	{
    		keykey = 6;
    	}
    	
    	if(leer() == 7)
    	{
    		keykey = 7;
    	}

    }
	
	public int keykey;
	
	protected void pauseApp()	 	 
	{
		if(!VservManager.startMainApp)
		       return;
		pauseMainApp();
	}
	
	public void commandAction( Command command, Displayable displayable ) 
	{
	}
    
    public Image accept;
    public Image cancel;
    public Image previous;
    public Image next;
    public Image turn;
	
	
    public int opcion_menu;

    public boolean cruz, arreglo, dulce, dulceotro, waiting, comienzo, iniciado, valor;
    public static final int HEIGHT_STATUS_BAR = 20;
    public static int offsetYSoftkey = 0;
    public static int offsetXSoftkeyLeft = 0;
    
    
    public int viejovalor;
	/**
	 * toma picks the ConnectCanvas message: 0 draws the loading bar, 1 the waiting text and 2 the
	 * connecting text. modo is set to 0 on cancel and when Bluetooth is absent.
	 */
	public int toma, modo, valori;
	public boolean jugar1, jugar2;
	
	private Command cancelCommand;

  	/**
  	 * Selects the ConnectCanvas bar fill: 0 grows up to three eighths of the width, 1 starts from
  	 * three eighths plus a restarted growth, and 2 is full.
  	 */
  	public int vale;
  	public int score;
  	public String jugada;
  	
  	public BattleCanvas2  battleCanvas;
  	public BattleCanvas menucanvas;
  	
    public ConnectCanvas net;

    public Layer layer;

    public BluetoothConnection connect;
    
	public char user[];
	
	public char rival[];
	
	/**
	 * Time in milliseconds; while it is above 0 and valori is 0, ConnectCanvas.run clears both
	 * once 3000 ms have passed.
	 */
	public long ciclo1;
    
  	public int nivel;
  	/**
  	 * ConnectCanvas.run waits while this is 0; any other value ends the wait and starts the game.
  	 */
  	public int espera;
  	public boolean fin;
	
	public boolean jugando;
	public boolean perdio;
	  		
    public String name;
    
    public String men_error;
    
    /** True when the Bluetooth API (javax.bluetooth) is available on the device */
    public boolean conf ;	
    
	/**
	 * Constructor
	 */
	public void constructorMainApp()
	{
    	first=1;
    	wantToExit = false;
        cruz = true;
        arreglo = false;
        dulce = false;
        dulceotro = false;
        waiting = true;
        comienzo = false;
        iniciado = false;
        valor = false;
        vale = 0;
        viejovalor = 0;
        toma = 0;
        modo = 0;
        valori = 0;
        jugar1 = false;
        jugar2 = false;
        opcion_menu = 0;
        screenState = 0;
    	user = new char[8];
    	rival = new char[8];
    	ciclo1 = 0;
    	name = "";
    	men_error = "";
    	conf = false;
    	keykey = 0;
    	// Class.forName on a javax.bluetooth class tests whether the API exists; catching
    	// Throwable also covers the linkage errors a missing class can raise.
    	try
    	{
    		Class.forName("javax.bluetooth.LocalDevice");
    		conf = true;
    	}catch(Throwable err){}
    	if(conf)
    	{
    		connect = new BluetoothConnection();
    	}
    	else 
    	{
    		modo=0;
    	}
		cambiar(0);
    	Command acceptCommand = new Command( "Aceptar", Command.SCREEN, 1 );
    	Command showCommand = new Command( "Menu", Command.SCREEN, 1 );
		this.cancelCommand = new Command("Cancelar", Command.SCREEN, 1);
	}
	
	/**
	 * Contructor de la clase
	 */
	public Seawar ()
	{
		super();

	}
	
	//
	// Variables para los datos salvados.
	//
	
	static byte savedValue       = -1;
	private static byte[]      saveBuffer;
	private static RecordStore recordStore=null;
	
	/**
	 * Loads the first byte of the last BZS record. A null from readStore makes the index throw, so
	 * a missing or empty store returns false.
	 */
	static boolean loadSaved(){
		try {
			byte[] stored;
			stored = readStore("BZS");
			savedValue = stored[0];
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Recreates the BZS store and writes one record holding only savedValue, the first of the
	 * buffer's 8 bytes.
	 */
	static void saveData() {
		saveBuffer = new byte[8];
		saveBuffer[0] =  savedValue;
		String storeName = "BZS";
		int capacidadMinima=1;
		if (deleteStore(storeName)) {
			recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				if(capacidadMinima <= recordStore.getSizeAvailable()) {
					recordStore.addRecord(saveBuffer,0,1);
				}
				recordStore.closeRecordStore();
			} catch(Exception ex) {
				try {
					recordStore.closeRecordStore();
				} catch(Exception e) {
				}
				deleteStore(storeName);
			}
		}
		saveBuffer = null;
		System.out.println("Salvando datos...");
	}
	
	/**
	 * Opens with create set to true so the store exists, then closes and deletes it. A
	 * RecordStoreException counts as success and lets saveData continue; any other exception
	 * returns false.
	 */
	private static boolean deleteStore(String storeName) {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore != null) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordStore = null;
			}
		} catch (RecordStoreException ex) {
			return true;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * When several records exist, returns the last, since each loop step overwrites data. An empty
	 * store or any error deletes the store and returns null.
	 */
	private static byte[] readStore(String storeName) {
		byte[] data = null;
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
			int recNum = recordStore.getNumRecords();
			if (recNum == 0) {
				recordStore.closeRecordStore();
				deleteStore(storeName);
				return null;
			}
			for (int i = 0; i < recNum; i++) {
				data = recordStore.getRecord(i + 1);
			}
			recordStore.closeRecordStore();
			return data;
		} catch (Exception ex) {
			deleteStore(storeName);
			return null;
		}
	}
	
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	
}
