/**
 * Holds a ship length, a ship number, an int value starting at 0 and an unflagged mark.
 */
public final class Cell
{   
	public int shipLength, ship;
	
	public int value;

	public boolean flagged;

	public Cell( int _shipLength, int _ship )
	{
		shipLength = _shipLength;
		ship = _ship;
		value = 0;
		flagged = false;	
	}
	
}
