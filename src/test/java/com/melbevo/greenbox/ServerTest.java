/*
 * Starts Server.watchPort with LookaheadHandler on a daemon thread and sends it real socket
 * packets. Port 0 asks for any free port, and the setup loops until greenbox.test.port is set,
 * then reads the bound port from it. The tests therefore rely on watchPort publishing its port in
 * the named property.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbevo.greenbox.commands.Response;
import com.melbevo.greenbox.util.Version;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The basic commands over a real socket, served by Server.watchPort with LookaheadHandler as
 * GreenBox joins them.
 */
public class ServerTest
{
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Server.watchPort(null, 0, 0, LookaheadHandler.class, "greenbox.test.port");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		// A daemon thread, so the listening loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		while (System.getProperty("greenbox.test.port") == null)
		{
			Thread.sleep(50);
		}
		port = Integer.parseInt(System.getProperty("greenbox.test.port"));
	}

	private static Response send(String command, String... args) throws Exception
	{
		return Packets.send(port, command, args);
	}

	@Test
	public void pingAnswersCopyrightAndBuild() throws Exception
	{
		Response r = send("Ping");
		assertEquals("Success", r.getStatus());
		assertEquals(Version.getCopyright() + "\nBuild: 1.0-1", r.getText());
	}

	@Test
	public void propertyAnswersOneOrAll() throws Exception
	{
		assertEquals("greenbox.port = 7070", send("Property", "greenbox.port").getText());
		Response all = send("Property");
		assertEquals("Success", all.getStatus());
		assertTrue(all.getText().contains("greenbox.port = 7070\n"));
		// The full listing includes the property that watchPort set, holding the bound port.
		assertTrue(all.getText().contains("greenbox.test.port = " + port + "\n"));
	}

	@Test
	public void packetWhoseFirstBytesArriveAloneIsACommand() throws Exception
	{
		Socket s = new Socket("localhost", port);
		byte[] packet = Packets.packet(null, "Ping");
		// Sends the first four bytes alone and pauses, so the server must wait for the rest of the
		// packet instead of acting on that prefix.
		s.getOutputStream().write(packet, 0, 4);
		s.getOutputStream().flush();
		Thread.sleep(300);
		s.getOutputStream().write(packet, 4, packet.length - 4);
		Response r = new Response(s.getInputStream(), null);
		s.close();
		assertEquals("Success", r.getStatus());
	}

	@Test
	public void unknownCommandAnswersNoSuchCommand() throws Exception
	{
		assertEquals("NoSuchCommand", send("Frobnicate").getStatus());
	}
}
