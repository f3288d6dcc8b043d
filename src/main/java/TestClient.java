/*
 * Interactive console client for the server. It optionally takes a host from the first argument
 * and pings the port named by greenbox.port, starting an in-process server on a new thread when
 * that connection fails. Each typed line is split into a command and arguments and wrapped in an
 * XML packet. The packet is framed with a Content-Length header, followed by a zero-length frame,
 * and sent over a fresh socket whose reply is printed. An empty line or quit ends the loop;
 * Shutdown ends it after its reply.
 */
import com.melbevo.greenbox.GreenBox;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestClient
{
	/**
	 * Shared by main, serverRunning and sendCommand; replaced by args[0] when one is given.
	 */
	private static String          host    = "localhost";
	/**
	 * Stays 0 when greenbox.port does not parse as an integer.
	 */
	private static int             port    = 0;

	private final static String    basicPattern        = "[^\" \t]+";
	private final static String    quotedPattern       = "\"[^\"]*\"";
	private final static String    wsPattern           = "[ \t]+";
	/**
	 * Alternation of unquoted runs, double-quoted strings and whitespace runs. A lone double quote
	 * matches none of them, so find() skips over it: say "abc yields the tokens say and abc.
	 */
	private final static String    argPattern          = "(" + basicPattern + "|" +
	                                                           quotedPattern + "|" +
	                                                           wsPattern + ")";

	private final static Pattern   compiledArgPattern  = Pattern.compile(argPattern);

	public static void main(String[] args) throws IOException
	{
		String command = null;

		if (args.length > 0 && args[0] != null)
		{
			host = args[0];
			// Both properties are set before any server thread starts, so an in-process GreenBox
			// started below can see them; GreenBox reads greenbox.host only when Debug.debugging()
			// is true.
			System.setProperty("greenbox.debug", "true");
			System.setProperty("greenbox.host",  host);
		}

		// Get port number from the environment.

		port = 0;
		try
		{
			port = Integer.parseInt(Properties.get("greenbox.port"));
		}
		catch (NumberFormatException e)
		{
			System.out.println("TestClient.java NumberFormatException occurred for \"port\".");
		}

		// See if soft-socket is running.

		if (serverRunning())
		{
			System.out.println("A server is already running.");
		}
		else
		{
			System.out.println("Server is not running. Starting server.");
			new Thread(new Runnable()
			           {
			                   public void run()
			                   {
			                           // GreenBox.main blocks in its accept loop, so it runs on
			                           // its own thread and leaves the console free.
			                           GreenBox.main(null);
			                   }
			           }).start();
		}

		// Loop until "quit" is entered.

		while (true)
		{
			command = input("Command: ");

			// An empty line, which is also what input returns when stdin cannot be drained, is
			// treated as quit.
			if (command.equals(""))
			{
				command = "quit";
			}

			if (command.equals("quit"))
			{
				break;
			}

			String xmlCommand = buildXMLCommand(command);

			System.out.println("Sending\n" + xmlCommand);

			String response = sendCommand(xmlCommand);
			if (response != null)
			{
				System.out.println(response);
			}
			// Shutdown has already been sent and its reply printed, so the loop ends here instead
			// of prompting again.
			if (command.equals("Shutdown"))
			{
				break;
			}
		}

		// System.exit also ends the in-process server thread if one was started.
		System.exit(0);
	}

	/**
	 * Any IOException from a Ping round trip, such as a refused connection, counts as no server;
	 * the reply itself is not checked.
	 */
	private static boolean serverRunning()
	{
		try
		{
			sendCommand(buildXMLCommand("Ping"));
		}
		catch (IOException e)
		{
			return(false);
		}

		return(true);
	}

	/**
	 * Prefixes data with the header Content-Length: N and a blank line. Five bytes give a 21-byte
	 * header and a 26-byte buffer. An empty array gives the header alone, which sendCommand uses
	 * as the end marker. The leading Content-Le bytes are what LookaheadHandler matches to route
	 * the connection to GreenBoxXMLHandler.
	 */
	private static byte[] chunkData(byte[] data)
	{
		final int CR = 13, LF = 10;

		if (data == null)
		{
			return(null);
		}

		byte[] lengthHeader = (new StringBuffer().append("Content-Length: ").append(data.length)
		                              .append((char)CR).append((char)LF)
		                              .append((char)CR).append((char)LF).toString()).getBytes();
		byte[] buffer = new byte[data.length + lengthHeader.length];

		for (int i = 0; i < lengthHeader.length; i ++)
		{
			buffer[i] = lengthHeader[i];
		}

		for (int i = 0; i < data.length; i ++)
		{
			buffer[i + lengthHeader.length] = data[i];
		}

		return(buffer);
	}

	/**
	 * Opens one socket per command and writes the framed XML and then the empty frame before
	 * reading the reply with FileSupport.readFile. The socket is closed even when a write or read
	 * throws, and connection errors reach the caller as IOException.
	 */
	private static String sendCommand(String command) throws IOException
	{
		Socket s = new Socket(host, port);
		byte[] data;

		try
		{
			InputStream  i = s.getInputStream();
			OutputStream o = s.getOutputStream();

			o.write(chunkData(command.getBytes()));
			o.write(chunkData(new byte[0]));
			data = FileSupport.readFile(i);
		}
		finally
		{
			s.close();
		}

		// A null reply stays null, and main then prints nothing for it.
		return(data != null ? new String(data) : null);
	}

	/**
	 * Discards bytes already waiting on stdin, then collects characters until CR, LF or end of
	 * input. With CRLF, a leftover LF that is still waiting is dropped by the next call's
	 * draining. Each byte is cast to char, so multi-byte characters are not decoded.
	 */
	private static String input(String prompt)
	{
		System.out.print(prompt);

		try
		{
			while (System.in.available() > 0)
			{
				System.in.read();
			}
		}
		catch (IOException e)
		{
			return("");
		}

		StringBuffer sb = new StringBuffer();

		for (;;)
		{
			int c;

			try
			{
				c = System.in.read();
			}
			catch (IOException e)
			{
				break;
			}

			switch (c)
			{
				case '\r':

				case '\n':
					return(new String(sb));

				case -1:
					return(new String(sb));

				default:
					sb.append((char)c);
			}
		}

		// Reached only when a read throws, returning what was typed so far.
		return(new String(sb));
	}

	/**
	 * The first non-whitespace token becomes the command element and the rest become arg elements
	 * in order. For example, Copy "a b" c gives command Copy and args a b and c.
	 */
	private static String buildXMLCommand(String command)
	{
		Matcher matcher = compiledArgPattern.matcher(command);
		Vector argVector = new Vector();
		String cmd = null;

		while (matcher.find())
		{
			String arg = matcher.group();

			if (!arg.matches(wsPattern))
			{
				if (arg.matches(quotedPattern))
				{
					// Strips the surrounding quotes, so "a b" keeps its inner space and "" becomes
					// an empty arg.
					arg = arg.substring(1, arg.length() - 1);
				}
				
				if (cmd == null)
				{
					cmd = arg;
				}
				else
				{
					argVector.add(arg);
				}
			}
		}

		String[] args = null;

		if (argVector.size() > 0)
		{
			args = (String[])argVector.toArray(new String[1]);
		}

		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\"?>\n");
		sb.append("<packet>\n");
		sb.append("\t<command>");
		sb.append(cmd);
		sb.append("</command>\n");

		if (args != null)
		{
			for (int i = 0; i < args.length; i ++)
			{
				sb.append("\t<arg>");

				if (!args[i].equals("\"\""))
				{
					// The markup characters are escaped so that the packet stays well-formed.
					sb.append(args[i].replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
				}

				sb.append("</arg>\n");
			}
		}

		sb.append("</packet>\n\n");

		return(new String(sb));
	}
}
