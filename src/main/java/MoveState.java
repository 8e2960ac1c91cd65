/**
 *  Datos de un barco: tamaño, posicion, orientacion y vidas que le quedan.
 */

public final class MoveState
{
	public int size, row, column, orientation, lives;
   
   /**
    * Lives is stored as given and is not derived from size here.
    */
   public MoveState( int _size, int _row, int _column, int _orientation, int _lives )
   {
      size = _size; orientation = _orientation; lives = _lives;
      row = _row; column = _column;
   }
}
