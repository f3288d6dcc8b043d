package com.melbevo.greenbox.util;

/**
 * Debug output on standard error, written only while greenbox.debug is "true" (in any case).
 */
public class Debug {

	private Debug()
	{
	}

	public static boolean debugging()
	{
		return("true".equalsIgnoreCase(Properties.get("greenbox.debug")));
	}

	public static void append(String line)
	{
		if (debugging())
		{
			System.err.println(line);
		}
	}
}
