/*
 * Runs a real server in a child JVM and drives it over a socket. start returns only once Ping
 * answers, so commands sent after it reach a listening server. Each test shuts its server down so
 * that no child outlives it.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbevo.greenbox.commands.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Quit, and jobs kept across Shutdown and a restart, with the server in a child process.
 */
public class ServerLifeTest
{
	private static Process start(int port) throws Exception
	{
		Process server = Packets.java("-Dgreenbox.port=" + port, "com.melbevo.greenbox.GreenBox");
		Packets.awaitServer(port);
		return server;
	}

	@Test(timeout = 120000)
	public void finishedXslJobIsKnownAfterRestart() throws Exception
	{
		int port = Packets.freePort();
		File dir = Files.createTempDirectory("restart").toFile();
		File xml = new File(dir, "a.xml");
		Files.write(xml.toPath(), "<a/>".getBytes());

		Process server = start(port);
		// The job runs synchronously and is done before Shutdown, so after the restart GetStatus
		// must still report it as done.
		Response r = Packets.send(port, "DoTranslation", xml.getPath(), new File(dir, "a.html").getPath(), "XML", "HTML", "true");
		assertEquals("Job is done.", r.getJobMessage());
		String job = Long.toString(r.getJobID());
		Packets.java("-Dgreenbox.port=" + port, "com.melbevo.greenbox.Shutdown").waitFor();
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));

		server = start(port);
		assertEquals("Job is done.", Packets.send(port, "GetStatus", job).getJobMessage());
		Packets.java("-Dgreenbox.port=" + port, "com.melbevo.greenbox.Shutdown").waitFor();
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}

	@Test(timeout = 120000)
	public void quitEndsIdleServerUnlessDoTranslationFollows() throws Exception
	{
		int port = Packets.freePort();
		Process server = start(port);

		// Quit with the argument "help" must succeed yet leave the server running.
		assertEquals("Success", Packets.send(port, "Quit", "help").getStatus());
		assertFalse(server.waitFor(3, TimeUnit.SECONDS));

		assertEquals("Success", Packets.send(port, "Quit").getStatus());
		// A DoTranslation after Quit, even one with no arguments, keeps the server alive past the
		// wait.
		Packets.send(port, "DoTranslation");
		assertFalse(server.waitFor(5, TimeUnit.SECONDS));

		// Quit with nothing after it must end an idle server.
		assertEquals("Success", Packets.send(port, "Quit").getStatus());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
	}
}
