package com.melbevo.greenbox.util;

/**
 * The server log, written to standard error.
 */
public class Log {

	private Log()
	{
	}

	public static void append(String line)
	{
		System.err.println(line);
	}
}
