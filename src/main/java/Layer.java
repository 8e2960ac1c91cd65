/**
 * Runnable with an empty run, so any thread given it ends immediately.
 */
public final class Layer implements Runnable
{

	public final void run() {}

}
