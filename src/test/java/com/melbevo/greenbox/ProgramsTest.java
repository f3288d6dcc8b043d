/*
 * Runs GreenBox, Shutdown, TestClient and checksum as separate programs through Packets.java and
 * checks what they print. Each server test picks a free port and passes it as greenbox.port, so
 * the programs of one test talk to the same server and tests do not clash.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbevo.greenbox.commands.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The programs as a user runs them, each in a JVM of its own.
 */
public class ProgramsTest
{
	private static String output(Process p) throws Exception
	{
		// Reads all output before waiting, so a child that fills its output pipe cannot block and
		// stall waitFor.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	@Test(timeout = 60000)
	public void shutdownStopsRunningServer() throws Exception
	{
		int port = Packets.freePort();
		String portOption = "-Dgreenbox.port=" + port;
		Process server = Packets.java(portOption, "com.melbevo.greenbox.GreenBox");
		Packets.awaitServer(port);

		// The same Shutdown program prints a different message once the server is gone, which
		// shows the first run stopped it.
		assertTrue(output(Packets.java(portOption, "com.melbevo.greenbox.Shutdown")).contains("A server is running. Terminating."));
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		assertTrue(output(Packets.java(portOption, "com.melbevo.greenbox.Shutdown")).contains("Server is not running. Exitting."));
	}

	@Test(timeout = 60000)
	public void testClientStartsServerSendsCommandsAndQuitsOnEmptyLine() throws Exception
	{
		Process client = Packets.java("-Dgreenbox.port=" + Packets.freePort(), "TestClient");
		OutputStream in = client.getOutputStream();

		// TestClient starts a server itself when none answers on its port.
		assertTrue(Packets.readUntil(client.getInputStream(), "Command: ").contains("Server is not running. Starting server."));
		// The client drops what is typed while it prints its prompt, and its server needs a moment.
		Thread.sleep(1500);
		in.write("Property greenbox.cut\n".getBytes());
		in.flush();
		// Property answers in the form name = value, here for greenbox.cut.
		assertTrue(Packets.readUntil(client.getInputStream(), "Command: ").contains("greenbox.cut = 1.0-1"));
		Thread.sleep(500);
		// An empty line ends the client, which must then exit with status 0.
		in.write("\n".getBytes());
		in.flush();
		assertTrue(client.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, client.exitValue());
	}

	@Test(timeout = 60000)
	public void testClientQuitsAtEndOfInput() throws Exception
	{
		Process client = Packets.java("-Dgreenbox.port=" + Packets.freePort(), "TestClient");
		Packets.readUntil(client.getInputStream(), "Command: ");
		// Closing the child's standard input gives it end of input, which must also end the
		// client.
		client.getOutputStream().close();
		assertTrue(client.waitFor(20, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void checksumListsEveryTranslatorFile() throws Exception
	{
		File list = File.createTempFile("checksum", ".txt");
		list.deleteOnExit();
		output(Packets.java("checksum", list.getPath()));

		// The listing must have one line per .xml file in xml/, with no repeats, and equal the set
		// in xml/checksum regardless of order.
		String[] files = new File("xml").list((dir, name) -> name.endsWith(".xml"));
		HashSet written = new HashSet(Files.readAllLines(list.toPath()));
		assertEquals(files.length, written.size());
		assertEquals(new HashSet(Files.readAllLines(new File("xml/checksum").toPath())), written);
	}
}
