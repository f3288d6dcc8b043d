/*
 * Serves XML command packets. It reads a first chunk and parses it as XML, collects any further
 * non-empty chunks into a temporary file, and writes the resulting Response to the client. process
 * reads the command element's text and every arg element's text from the root. It then asks
 * CommandFactory for a matching Command and returns that command's result, or a Response with
 * status NoSuchCommand.
 */
package com.melbevo.greenbox;

import com.melbevo.greenbox.commands.Command;
import com.melbevo.greenbox.commands.CommandFactory;
import com.melbevo.greenbox.commands.Response;
import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

// This class uses JDOM.

public class GreenBoxXMLHandler implements Server.ClientHandler
{
	/**
	 * Looked up once when the class loads; the temp file path is appended to it when logging a
	 * write failure.
	 */
	private static final String WRITE_FAILED = Text.get("greenbox.write_failed");

	private static final String COMMAND = "command";
	private static final String ARGUMENT = "arg";

	public void run(InputStream i, OutputStream o)
	{
		if (i == null)
		{
			Debug.append("No InputStream to GreenBoxXMLHandler.run()");
			return;
		}

		if (o == null)
		{
			Debug.append("No OutputStream to GreenBoxXMLHandler.run()");
			return;
		}

		// Read the XML.

		byte[] data = FileSupport.readChunk(i);
		if (data == null)
		{
			Debug.append("Input stream contained no contents.");
			return;
		}

		// false builds without DTD validation.
		SAXBuilder builder = new SAXBuilder(false);

		// Resolve external entities to empty content so client XML cannot pull in local files.

		builder.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return(new InputSource(new StringReader("")));
			}
		});

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Document  doc;

		try
		{
			doc = builder.build(bais);
		}
		catch (IOException ioexc)
		{
			Debug.append("Failed to read message from client. " + ioexc.getMessage());
			return;
		}
		catch (JDOMException jde)
		{
			Debug.append("Invalid XML file. " + jde.getMessage());
			return;
		}

		// Read any binary data.

		data = FileSupport.readChunk(i);

		// TestClient sends an empty chunk right after the XML, so its packets take this branch and
		// the command gets a null file.
		if (data == null || data.length == 0)
		{
			process(doc, null).output(o);
		}
		else
		{
			File inputFile = null;
			FileOutputStream fos = null;

			try
			{
				inputFile = File.createTempFile("GreenBox", "in");
				fos = new FileOutputStream(inputFile);
				// The first data chunk is already in hand; chunks keep being appended until
				// readChunk returns null or an empty chunk, which marks the end of the upload.
				for (;;)
				{
					fos.write(data);
					if ((data = FileSupport.readChunk(i)) == null || data.length == 0)
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				// A failed write is only logged; processing still goes on with the file as written
				// so far, or with null if createTempFile failed.
				Log.append(WRITE_FAILED + inputFile);
				Log.append(e.getMessage());
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						Log.append(WRITE_FAILED + inputFile);
					}
				}
			}

			process(doc, inputFile).output(o);
		}
	}

	private Response process(Document doc, File inputFile)
	{
		Response rsp = new Response();

		// These early returns give back a Response on which process has set no status.
		if (doc == null)
		{
			return(rsp);
		}

		// Get the root node of the XML.

		Element rootElement = doc.getRootElement();

		if (rootElement == null)
		{
			Debug.append("No root element in client message.");
			return(rsp);
		}

		// Get the command from the XML.

		Element commandElement = rootElement.getChild(COMMAND);

		if (commandElement == null)
		{
			Debug.append("No \"" + COMMAND + "\" element in root node.");
			return(rsp);
		}

		// Surrounding whitespace is trimmed, so <command> Ping </command> names Ping.
		String command = commandElement.getTextTrim();

		// Get the args from the XML.

		ListIterator iter = rootElement.getChildren(ARGUMENT).listIterator();
		List list = new LinkedList();

		while (iter != null && iter.hasNext())
		{
			list.add(((Element)iter.next()).getTextTrim());
		}

		// With no arg elements, toArray fills the supplied one-element array, so the command
		// receives an array holding a single null rather than an empty one; otherwise the array
		// holds each trimmed arg in document order.
		String[] args = (String[])list.toArray(new String[1]);

		// Get command.

		Command commandObject = CommandFactory.getCommandObject(command, args,  inputFile);

		if (commandObject == null)
		{
			rsp.setStatus("NoSuchCommand");
			return(rsp);
		}

		return(commandObject.run());
	}
}
