/*
 * Stand-in for the Vserv ad SDK's MIDlet base class (the SDK can't be had; it is an ad service).
 * It shows no ad: it builds the game and hands startApp() to the game's start().
 */

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class UVserv extends MIDlet
{
	public UVserv()
	{
		constructorMainApp();
	}

	protected void startApp() throws MIDletStateChangeException
	{
		start();
	}

	public abstract void constructorMainApp();

	protected abstract void start();

	protected abstract void startMainApp();
}
