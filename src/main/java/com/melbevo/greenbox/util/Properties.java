package com.melbevo.greenbox.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Settings of the server. A Java system property of the same name wins over the value in
 * greenbox.properties, which is looked up with FileSupport.getFile and read once.
 */
public class Properties {

	private static final String FILE_NAME = "greenbox.properties";

	private static final String PREFIX = "greenbox.";

	private static java.util.Properties fileProperties = null;

	private Properties()
	{
	}

	private static synchronized java.util.Properties getFileProperties()
	{
		if (fileProperties == null)
		{
			fileProperties = new java.util.Properties();

			File file = FileSupport.getFile(FILE_NAME);

			if (file != null)
			{
				try
				{
					InputStream is = new FileInputStream(file);
					fileProperties.load(is);
					is.close();
				}
				catch (IOException e)
				{
					System.err.println("Failed to read " + file.getPath() + ". " + e.getMessage());
				}
			}
		}

		return(fileProperties);
	}

	public static String get(String name)
	{
		return(get(name, null));
	}

	public static String get(String name, String defaultValue)
	{
		String value = System.getProperty(name);

		if (value == null)
		{
			value = getFileProperties().getProperty(name);
		}

		return(value == null ? defaultValue : value);
	}

	/**
	 * The names in greenbox.properties and the greenbox.* system properties, sorted.
	 */
	public static Iterator propertyNames()
	{
		TreeSet names = new TreeSet(getFileProperties().keySet());

		for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();

			if (name.startsWith(PREFIX))
			{
				names.add(name);
			}
		}

		return(names.iterator());
	}
}
