/*
 * Stand-in for the Vserv ad SDK's ad manager (the SDK can't be had; it is an ad service).
 * It shows no ad: at start it lets the game start, at the end it ends the MIDlet.
 */

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class VservManager
{
	/** True once the game has been let start */
	public static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		((UVserv) midlet).startMainApp();
	}

	public void showAtEnd() throws MIDletStateChangeException
	{
		midlet.notifyDestroyed();
	}
}
