/**
 *  Datos de progreso del jugador en la partida actual.
 */

public final class MoveState
{
	public int hits, misses, moves, bonus, lives;
   
   public MoveState( int _hits, int _misses, int _moves, int _bonus, int _lives )
   {
      hits = _hits; bonus = _bonus; lives = _lives;
      misses = _misses; moves = _moves;
   }
}
