/*
 * Starts the server. It checks the JRE specification version and reads the port and timeout from
 * properties. It then starts a thread listening on a loopback port for shutdown requests, blocks
 * accepting client connections handled by LookaheadHandler until that accept loop ends, and exits.
 */
package com.melbevo.greenbox;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Exit;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;

public class GreenBox
{
	private static final double requiredJavaVersion = 1.4;

	private static final String TIMED_OUT       = "greenbox.timed_out";
	private static final String BAD_VERSION     = "greenbox.version.bad";
	private static final String UNKNOWN_VERSION = "greenbox.version.unknown";

	public static void main(String[] args)
	{
		// Verify that the correct JRE is running.

		try
		{
			// The version string is read as a decimal, so 1.3 is rejected against 1.4 while 1.8 or
			// 17 pass; a string that does not parse stops startup.
			double jreVersion = Double.parseDouble(System.getProperty("java.specification.version"));

			if (jreVersion < requiredJavaVersion)
			{
				System.err.println(Text.get(BAD_VERSION) + " " + requiredJavaVersion);
				return;
			}
		}

		catch (NumberFormatException e)
		{
			System.err.println(Text.get(UNKNOWN_VERSION));
			return;
		}

		// Get port number, socket timeout value, etc.

		String portStr     = Properties.get("greenbox.port");
		String timeoutStr  = Properties.get("greenbox.timeout");
		String host        = null;

		if (Debug.debugging())
		{
			host = Properties.get("greenbox.host", null);
		}

		// A port or timeout that fails to parse stays 0, which binds any free port and leaves
		// accept without a timeout in watchPort.
		int port = 0;
		int timeout = 0;

		try
		{
			port = Integer.parseInt(portStr);
		}
		catch (NumberFormatException e)
		{
			Debug.append("GreenBox.java NumberFormatException occurred for \"port\".");
		}

		try
		{
			timeout = Integer.parseInt(timeoutStr);
		}
		catch (NumberFormatException e)
		{
			Debug.append("GreenBox.java NumberFormatException occurred for \"timeout\".");
		}
		
		// Create shutdown watch-thread.
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Port 0 takes a free loopback port, and watchPort publishes the chosen number
					// in the greenbox.shutdown.port system property.
					Server.watchPort("localhost", 0, 0, ShutdownHandler.class, "greenbox.shutdown.port");
				}
				catch (Exception e)
				{
					Debug.append("Shutdown watch threw an exception.");
				}
			}
		}).start();
		

		// Watch for connections on the server port.

		try
		{
			// With a positive timeout, watchPort closes the listener and throws
			// SocketTimeoutException once accept waits that long with no client, which is logged
			// as a timeout.
			Server.watchPort(host, port, timeout, LookaheadHandler.class, null);
		}
		catch (Exception e)
		{
			Log.append(Text.get(TIMED_OUT));
		}

		// Exit the server.

		Exit.exit(0);
	}
}
