package com.melbevo.greenbox.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends the process after running every ExitListener once, in the order they were added.
 */
public class Exit {

	private static final List listeners = new ArrayList();

	private static boolean exiting = false;

	private Exit()
	{
	}

	public static void addExitListener(ExitListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * A later call waits for the first, which never returns, and runs no listener again.
	 */
	public static synchronized void exit(int status)
	{
		if (!exiting)
		{
			exiting = true;

			Object[] toRun;

			synchronized (listeners)
			{
				toRun = listeners.toArray();
			}

			for (int i = 0; i < toRun.length; i ++)
			{
				((ExitListener)toRun[i]).onExit();
			}
		}

		System.exit(status);
	}
}
