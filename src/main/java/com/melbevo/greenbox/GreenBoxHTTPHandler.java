/*
 * Answers a plain HTTP request. It reads the request line, takes its first token as the method and
 * its second as the path, and hands both to the command that HTTPCommandFactory selects. When no
 * command matches, it writes a 501 error instead.
 */
package com.melbevo.greenbox;

import com.melbevo.greenbox.HTTPCommands.HTTPCommand;
import com.melbevo.greenbox.HTTPCommands.HTTPCommandFactory;
import com.melbevo.greenbox.HTTPCommands.HTTPError;
import com.melbevo.greenbox.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class GreenBoxHTTPHandler implements Server.ClientHandler
{
	public void run(InputStream i, OutputStream o)
	{
		if (i == null)
		{
			Debug.append("No InputStream to GreenBoxHTTPHandler.run()");
			return;
		}

		if (o == null)
		{
			Debug.append("No OutputStream to GreenBoxHTTPHandler.run()");
			return;
		}

		// Get the client's request.

		String request;
		// LookaheadHandler passes a stream with its first bytes pushed back, so the request line
		// is read whole; headers after it are left unread.
		BufferedReader b = new BufferedReader(new InputStreamReader(i));

		try
		{
			request = b.readLine();
		}
		catch (IOException e)
		{
			HTTPError.outputError(400, o);
			Debug.append("Failed to read client request.");
			return;
		}

		if (request == null)
		{
			HTTPError.outputError(400, o);
			Debug.append("Client request was null.");
			return;
		}

		StringTokenizer st = new StringTokenizer(request);
		if (st.countTokens() < 2)
		{
			HTTPError.outputError(400, o);
			Debug.append("Client request has no method and path.");
			return;
		}
		String protocol = st.nextToken();
		URL url = null;

		// Load the URL object.

		try
		{
			// The path is placed on a fixed http base with host localhost and port 8080. GET
			// /a.html HTTP/1.0 gives protocol GET and a URL whose file part is /a.html. A
			// malformed path ends the call without writing any response.
			url = new URL("http", "localhost", 8080, st.nextToken());
		}
		catch (MalformedURLException e)
		{
			System.out.println("ERROR: Malformed URL.");
			return;
		}

		process(protocol, url, o);
	}

	private void process(String protocol, URL url, OutputStream o)
	{
		HTTPCommand command = HTTPCommandFactory.getCommandObject(protocol, url);
		if (command == null)
		{
			HTTPError.outputError(501, o);
		}
		else
		{
			command.run(o);
		}
	}
}
