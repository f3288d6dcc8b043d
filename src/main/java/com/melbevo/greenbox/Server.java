package com.melbevo.greenbox;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Exit;
import com.melbevo.greenbox.util.ExitListener;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;
import com.melbevo.greenbox.util.ThreadPool.Processor;
import com.melbevo.greenbox.util.ThreadPool.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Listens on a port and hands each accepted socket to a pooled thread, which runs a fresh handler
 * instance for it.
 */
public class Server
{
	private static final String OPEN_CLIENT_SOCKET_FAILED = "greenbox.open_client_socket_failed";
	private static final String OPEN_SERVER_SOCKET_FAILED = "greenbox.open_server_socket_failed";
	private static final String SET_TIMEOUT_FAILED        = "greenbox.set_timeout_failed";
	private static final String UNKNOWN_HOST              = "greenbox.unknown_host";

	private static final ThreadPool pool;	

	/**
	 * This is used with java.net.ServerSocket to watch a port for connection requests.
	 *
	 * @param host  The host to bind to. Set to null to bind to any available host.
	 * @param port  The port to bind to. Set to zero to bind to any available port.
	 * @param timeout  Timeout value (for socket requests). Set to zero to never timeout.
	 * @param handler  A class object which implements ClientHandler.
	 * @param propertyName A name to use to set system property. Use null for no property.
	 * @exception  SocketTimeoutException  Thrown upon socket timeout (except when the value is zero).
	 */
	public static void watchPort(String host, int port, int timeout, Class handler, String propertyName)
	  throws SocketTimeoutException
	{
		// Create a server socket to listen on the specified port.

		if (handler != null && ClientHandler.class.isAssignableFrom(handler))
		{
			// Reached only when handler is non-null and implements ClientHandler. Otherwise the
			// method returns without listening.
			final ServerSocket ss;
			
			try
			{
				if (host == null)
				{
					ss = new ServerSocket(port);
				}
				else
				{
					// A backlog of 0 asks for the implementation's default queue length.
					ss = new ServerSocket(port, 0, InetAddress.getByName(host));
				}
				if (propertyName != null)
				{
					// Publishes the actual bound port, which matters when port 0 let the system
					// choose.
					System.setProperty(propertyName, String.valueOf(ss.getLocalPort()));
				}
			}
			catch (UnknownHostException e)
			{
				Log.append(Text.get(UNKNOWN_HOST));
				return;
			}
			catch (IOException e)
			{
				Log.append(Text.get(OPEN_SERVER_SOCKET_FAILED));
				return;
			}
			catch (IllegalArgumentException iae)
			{
				// Thrown for a port outside 0 to 65535.
				Log.append(Text.get(OPEN_SERVER_SOCKET_FAILED) + " " + port);
				return;
			}

		    // Close the listening socket if we exit() (this should break us out of accept()).

			Exit.addExitListener(new ExitListener()
			{
				// Closing the socket makes a thread blocked in accept() get a SocketException,
				// which ends the loop below.
				public void onExit()
				{
					try
					{
						ss.close();
					}
					catch (IOException e)
					{
						Debug.append("Failed to close serverSocket during exit().\n");
					}
				}
			});

			// A zero or negative timeout leaves accept() blocking with no limit.
			if (timeout > 0)
			{
				try
				{
					// The timeout is in milliseconds.
					ss.setSoTimeout(timeout);
				}
				catch (java.net.SocketException e)
				{
					Log.append(Text.get(SET_TIMEOUT_FAILED));
				}
			}

			// Wait for connection requests.

			Socket s = null;

			try
			{
				for (;;)
				{
					// With a timeout set, one accept() that sees no client in time ends listening
					// entirely, not just that wait.
					s = ss.accept();

					// Give responsibility for the socket to a thread in a thread pool.

					ClientRequest r = new ClientRequest(s, handler);
					// From here the pool owns the socket; ServerProcessor closes it after the
					// handler runs.
					pool.add(r);
				}
			}
			catch (SocketTimeoutException e)
			{
				try
				{
					if (ss != null)
					{
						ss.close();
					}
				}
				catch (IOException ioe)
				{
					Debug.append("Server.java IOException occurred for \"close\".");
				}

				// Rethrown after closing the socket, so the caller learns that listening stopped
				// on a timeout.
				throw e;
			}
			catch (SocketException e)
			{
                // This exception is thrown when accept() fails due to serverSocket closing,
                // such as when we exit due to the shutdown socket being triggered.
				Debug.append("accept() failed, likely due to server socket closing on exit.");
			}
			catch (IOException e)
			{
				Log.append(Text.get(OPEN_CLIENT_SOCKET_FAILED));
			}
		}
	}
	
	/**
	 * Pool size comes from greenbox.threads. An unparsable, zero or negative value falls back to
	 * 25. The size is fixed once the class loads.
	 */
	static
	{
		final int defaultThreads = 25;
		int threads = defaultThreads;

		try
		{
			threads = Integer.parseInt(Properties.get("greenbox.threads"));
		}
		catch (NumberFormatException e)
		{
			Debug.append("greenbox.threads is not an integer.");
		}

		if (threads <= 0)
		{
			threads = defaultThreads;
		}

		pool = new ThreadPool(threads, ServerProcessor.class);
	}

	private static class ClientRequest
	{
		public Socket socket = null;
		public Class handler = null;

		public ClientRequest(Socket s, Class h)
		{
			socket = s;
			handler = h;
		}
	}

	public static class ServerProcessor implements Processor
	{
		/**
		 * Runs on a pool thread. Creates a new handler for each connection, runs it, and then
		 * shuts down and closes the socket whether or not a handler was created.
		 */
		public void process(Object object)
		{
			ClientRequest r = (ClientRequest)object;

			if (r == null)
			{
				Debug.append("ServerProcessor.process received a null object.");
				return;
			}

			Socket s = r.socket;
			ClientHandler h = null;

			try
			{
				h = (ClientHandler)r.handler.newInstance();
			}
			catch (Exception e)
			{
				Debug.append("Failed to instantiate a client handler.\n" + e.getMessage());
			}

			try
			{
				if (h != null)
				{
					h.run(s.getInputStream(), s.getOutputStream());
				}
			}
			catch (IOException e)
			{
				Debug.append("Failed to get streams from client socket.");
			}
			finally
			{
				try
				{
					s.shutdownInput();
					s.shutdownOutput();
				}
				catch (IOException e)
				{
					Debug.append("Server.java IOException occurred for \"close\" et al.");
				}
				try
				{
					s.close();
				}
				catch (IOException e)
				{
					Debug.append("Server.java IOException occurred for \"close\" et al.");
				}
			}
		}
	}
	
	/**
	 * Receives the raw socket streams. They must not be used after run returns, because the socket
	 * is closed then.
	 */
	public interface ClientHandler
	{
		public void run(InputStream ip, OutputStream op);
	}
}
