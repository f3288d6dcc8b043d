package com.melbevo.greenbox;

import com.melbevo.greenbox.commands.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: frames command packets as clients do, runs them through LookaheadHandler or a
 * socket, and starts the programs in child JVMs.
 */
public class Packets
{
	/** Child JVMs, ended when the test JVM ends, so that a failed test leaves none running. */
	private static final List children = new ArrayList();

	static
	{
		Runtime.getRuntime().addShutdownHook(new Thread(() -> children.forEach(p -> ((Process)p).destroyForcibly())));
	}

	public static byte[] frame(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = ("Content-Length: " + data.length + "\r\n\r\n").getBytes();
		out.write(header, 0, header.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** The framed XML packet, the framed data if any, and the empty chunk. */
	public static byte[] packet(byte[] data, String command, String... args)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<packet>\n<command>" + command + "</command>\n");
		for (String arg : args)
		{
			sb.append("<arg>").append(arg).append("</arg>\n");
		}
		sb.append("</packet>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(frame(sb.toString().getBytes()));
		if (data != null)
		{
			out.writeBytes(frame(data));
		}
		out.writeBytes(frame(new byte[0]));
		return out.toByteArray();
	}

	/** Runs raw request bytes through LookaheadHandler, as the server does for a connection. */
	public static byte[] handle(byte[] request)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LookaheadHandler().run(new ByteArrayInputStream(request), out);
		return out.toByteArray();
	}

	public static String call(String command, String... args)
	{
		return new String(handle(packet(null, command, args)));
	}

	public static Response reply(String command, String... args)
	{
		return new Response(new ByteArrayInputStream(handle(packet(null, command, args))), null);
	}

	/** Sends a command to a server over a socket and parses its reply. */
	public static Response send(int port, String command, String... args) throws IOException
	{
		Socket s = new Socket("localhost", port);
		s.getOutputStream().write(packet(null, command, args));
		byte[] reply = s.getInputStream().readAllBytes();
		s.close();
		return new Response(new ByteArrayInputStream(reply), null);
	}

	public static int freePort() throws IOException
	{
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	/** Starts a program in a child JVM on this classpath, with -D options before its name. */
	public static Process java(String... args) throws IOException
	{
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		children.add(child);
		return child;
	}

	/** Waits for a child server to answer Ping. */
	public static void awaitServer(int port) throws InterruptedException
	{
		for (int i = 0; i < 100; i ++)
		{
			try
			{
				send(port, "Ping");
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(200);
			}
		}
		throw new AssertionError("no server on port " + port);
	}

	/** Reads a child's output up to and including the given text. */
	public static String readUntil(InputStream in, String text) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while (sb.indexOf(text) < 0 && (c = in.read()) != -1)
		{
			sb.append((char)c);
		}
		return sb.toString();
	}
}
