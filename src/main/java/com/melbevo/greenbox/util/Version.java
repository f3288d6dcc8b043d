package com.melbevo.greenbox.util;

/**
 * Product name, version and copyright line.
 */
public class Version {

	private static final String PRODUCT_NAME = "GreenBox";

	private static final String VERSION = "1.0";

	private Version()
	{
	}

	public static String getProductName()
	{
		return(PRODUCT_NAME);
	}

	public static String getVersion()
	{
		return(VERSION);
	}

	public static String getCopyright()
	{
		// Changing either constant also changes this line.
		return(PRODUCT_NAME + " " + VERSION + " Copyright (c) Melbevo");
	}
}
