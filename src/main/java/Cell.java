public final class Cell
{   
	public int row, column;
	
	public int value;

	public boolean flagged;

	public Cell( int _row, int _column )
	{
		row = _row;
		column = _column;
		value = 0;
		flagged = false;	
	}
	
}
