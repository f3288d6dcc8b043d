package com.melbevo.greenbox.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User messages, read from the resource bundle com/melbevo/greenbox/util/messages.properties. An
 * unknown key is given back as the message.
 */
public class Text {

	private static final String BUNDLE = "com.melbevo.greenbox.util.messages";

	private Text()
	{
	}

	public static String get(String key)
	{
		try
		{
			return(ResourceBundle.getBundle(BUNDLE).getString(key));
		}
		catch (MissingResourceException e)
		{
			return(key);
		}
	}
}
