package com.melbevo.greenbox;

import com.melbevo.greenbox.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Routes each connection by its first 10 bytes. Input starting with the Content-Length header goes
 * to the XML handler; anything else goes to the HTTP handler.
 */
public class LookaheadHandler implements Server.ClientHandler
{
	private static final int LOOKAHEAD = 10;

	private static final Class httpHandlerClass = GreenBoxHTTPHandler.class;

	private static final Class xmlHandlerClass  = GreenBoxXMLHandler.class;

	public void run(InputStream ip, OutputStream op)
	{
		if (ip == null)
		{
			Debug.append("No InputStream to LookaheadHandler.run()");
			return;
		}

		if (op == null)
		{
			Debug.append("No OutputStream to LookaheadHandler.run()");
			return;
		}

		// The pushback capacity must be at least LOOKAHEAD so every peeked byte can be unread.
		PushbackInputStream pi = new PushbackInputStream(ip, LOOKAHEAD);

		// Read the beginning of the stream.

		byte[] buffer = new byte[LOOKAHEAD];

		try
		{
			// One read may return fewer than 10 bytes, so reading goes on while the bytes so far
			// still start the header. Other input leaves the tail of buffer zero and goes to HTTP.
			int count = 0;
			int n;
			while (count < buffer.length && "Content-Length".startsWith(new String(buffer, 0, count)) &&
			       (n = pi.read(buffer, count, buffer.length - count)) > 0)
			{
				count += n;
			}

			// Push back only the bytes actually read.

			if (count > 0)
			{
				pi.unread(buffer, 0, count);
			}
		}
		catch (IOException ioe)
		{
			Debug.append("Failed to peek ahead on the input stream.");
			return;
		}

		Server.ClientHandler handler = null;
		String string = new String(buffer);

		try
		{
			// Compares against "Content-Le", the first 10 characters of the header.
			if (string.equals("Content-Length".substring(0, LOOKAHEAD)))
			{
				handler = (Server.ClientHandler)xmlHandlerClass.newInstance();
			}
			else
			{
				handler = (Server.ClientHandler)httpHandlerClass.newInstance();
			}
		}
		catch (Exception e)
		{
			Debug.append("Failed to instantiate a client handler.\n" + e.getMessage());
		}

		if (handler != null)
		{
			// The handler is given the pushback stream, so it reads the peeked bytes again.
			handler.run(pi, op);
		}
	}
}
