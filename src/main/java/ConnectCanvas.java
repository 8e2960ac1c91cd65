import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas de conexion utilizado para presentar al usuario que conexion
 * con el servidor de juego es hecha, intentadas y posiblemente
 * fallando.
 */
public final class ConnectCanvas extends Canvas implements Runnable
{
	/** Referencia para la instancia del Seawar */
	private Seawar game;

	/** El hilo que avanza la barra de progreso */
	private Thread thread = null;

	/** Ancho de la barra de progreso */
	private int barWidth = 0;

	/** Bandera de partida de barra ya ejecutado */
	private int barStarted = 0;
	
	private char[] cargandoText = {'C','a','r','g','a','n','d','o'};
	private char[] esperandoText = {'E','s','p','e','r','a','n','d','o',' ','c','o','n','e','x','i','o','n'};
	private char[] conectandoText = {'C','o','n','e','c','t','a','n','d','o'};
	private char[] cancelarText = {'C','a','n','c','e','l','a','r',' ','(','O','K',')'};
	

	/**
	 * Construtor básico
	 */
	public ConnectCanvas( Seawar game )
	{
		// Guarda la referencia del motor del juego
		this.game = game;

		getHeight();

		// Si el Thread no ha sido aun instanciado, empieza el thread
		if( thread == null )
		{
			thread = new Thread( this );
			thread.start();
		}		
	}
	
	/**
	 * Dibuja un mensaje en el centro del canvas
	 *
	 * @param g
	 */
	protected final void paint( Graphics g )
	{
		int saveColor = g.getColor();
		Font saveFont = g.getFont();
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		// Cambia la fuente
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM ) );
		// toma picks the message: 0 shows the loading bar, 1 the waiting text, 2 the connecting
		// text.
		if(game.toma==0)
		{	
			
		g.setColor( 0xffffff );
		g.drawChars(cargandoText,0,cargandoText.length,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
		
		
		g.setColor(255,0,0);
		g.drawRect(getWidth()/8, getHeight()*3/5, getWidth()*6/8, getHeight()/15);
		// The outline is 6/8 of the width and the growing bar is capped at 3/8. On a 240-pixel
		// screen the cap is 90 pixels.
		if(barWidth>getWidth()*3/8)barWidth=getWidth()*3/8;
		
		if(game.vale==0)
		g.fillRect(getWidth()/8, getHeight()*3/5+1, barWidth, getHeight()/15-1);
		
		if(game.vale==1)
		{
			// On the first paint with vale 1 the counter restarts, so this phase grows from the
			// half mark.
			if(barStarted==0)
			{
				barWidth=0;
				barStarted=1;
			}
			
			g.fillRect(getWidth()/8, getHeight()*3/5+1, getWidth()*3/8+barWidth, getHeight()/15-1);	
		}
		
		// With vale 2 the whole outline is filled.
		if(game.vale==2)g.fillRect(getWidth()/8, getHeight()*3/5+1, getWidth()*6/8, getHeight()/15-1);
		}
		
		if(game.toma==1)
		{	
		g.setColor(0,0,255);
		g.drawChars(esperandoText,0,esperandoText.length,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
		}
		
		if(game.toma==2)
		{	
		g.setColor(0,0,255);
		g.drawChars(conectandoText,0,conectandoText.length,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
		}
		
		g.setColor(127,127,127);
		g.drawChars(cancelarText,0,cancelarText.length,getWidth()/2,getHeight()*3/4,Graphics.HCENTER|Graphics.TOP);
		  
		
		// Restaura el color y fuente originales
		g.setFont( saveFont );
		g.setColor( saveColor );
		System.gc();
	}

	/**
	 * Avanza la barra de progreso mientras se espera; al terminar la espera
	 * inicia el juego.
	 */
	public final void run()
	{
		// The bar grows one pixel per 100 ms tick until espera becomes nonzero.
		while( game.espera == 0 )
		{
			// Cancelado: ya empezo la partida contra la maquina
			if( thread == null )
			{
				return;
			}
			barWidth++;
			repaint();
			try
			{
				Thread.sleep(100);
			}catch(InterruptedException err){}
			// A nonzero ciclo1 more than 3000 ms old while valori is 0 is cleared.
			if(game.ciclo1>0 && game.valori == 0)
			if(System.currentTimeMillis() - game.ciclo1 > 3000)
			{
				game.valori = 0;
				game.ciclo1 = 0;
			}
		}

		// This runs under the same lock as keyPressed, so only whichever side nulls thread first
		// starts the game.
		synchronized( this )
		{
			// Cancelado a la vez: la partida ya la empezo keyPressed
			if( thread == null )
			{
				return;
			}
			thread = null;
		}
		game.net = null;
		System.gc();
		game.iniciarJuego();
	}
	
	/**
	 * Bloquear el objecto
	 */
	private synchronized void holdLock()
	{
	}
	
	/**
	 * Key codes -7 and -6, or FIRE, stop the wait and start a game with modo 0.
	 */
	protected final synchronized void keyPressed( int keyCode )
	{
		// La espera ya termino y run empezo la partida
		if( thread == null )
		{
			return;
		}
		if( keyCode == -7 || keyCode == -6  )
		{
			if( game.layer != null )
			{
				// With thread cleared, run() returns at its next check instead of starting a
				// second game.
				thread = null;
				// The caller already holds this lock, so this returns at once.
				holdLock();
				game.net = null;
				System.gc();
				game.modo=0;
				game.iniciarJuego();
				return;
			}
			
			thread = null;
			game.net = null;
			System.gc();
			game.modo=0;
			game.iniciarJuego();
			return;
		}
		
		switch( getGameAction( keyCode ) )
		{
			case FIRE:
				if( game.layer != null )
				{
					thread = null;
					holdLock();
					game.net = null;
					System.gc();
					game.modo=0;
					game.iniciarJuego();
					return;
				}
				
				thread = null;
				game.net = null;
				System.gc();
				game.modo=0;
				game.iniciarJuego();
				return;
		}		
	}
}
