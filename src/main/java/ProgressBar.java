/*
 * Draws a rounded panel 210 pixels wide at x 15 from the given y and height: a light outer shape,
 * then an inner shape inset 6 pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Dibuja un panel redondeado con relleno en dos tonos.
 */
public final class ProgressBar
{

	/*
	 *  Offset and size of items
	 */
    private static final int[][] mainRects = {
    	{ 23, 224, 15, 15 },
    	{ 56, 154, 15, 15 },
    	{ 138, 273, 15, 15 },
		{ 153, 129, 15, 15 },
    };

	public static void drawProgressBar( Graphics g, int x, int y, int width, int heightBackRect )
	{
		g.setColor( 0xf6bd9a );
		g.fillRoundRect( 15, y, 210, heightBackRect, 7, 7 );

		// Below 30 pixels the inner shape is one flat tone; at a height of 40 the clip gives rows
		// y to y+23 the light tone and the rows after them the dark one.
		if(heightBackRect<30)
		{
			g.setColor( 0xf46e3a );
			g.fillRoundRect( 21, y+6, 198, heightBackRect-12, 7, 7 );
		}
		else
		{
			g.setColor( 0xf46e3a );
			g.setClip( 15, y, 210, (heightBackRect>>1)+3 );
			g.fillRoundRect( 21, y+6, 198, heightBackRect-12, 7, 7 );
			
			g.setColor( 0x993310 );
			g.setClip( 15, y+(heightBackRect>>1)+3, 210, (heightBackRect>>1) );
			g.fillRoundRect( 21, y+6, 198, heightBackRect-12, 7, 7 );
			g.setClip( 21, y+6, 198, heightBackRect-6 );
			g.fillRoundRect( 15, y+(heightBackRect>>1)-3, 210, 12, 105, 12 );
			g.setClip( 0, 0, 240, 320 );
		}
	}
}
