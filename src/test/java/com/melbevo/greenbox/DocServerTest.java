/*
 * Tests the document server by feeding raw HTTP request text straight through Packets.handle, with
 * no socket. docRoot copies htdocs to target/docroot once for the class, adds a one-entry zip
 * archive, and points greenbox.docserver.root at the copy, so that property is set before the
 * first request. Each test builds a request line, reads the whole answer back as text and checks
 * the status line, headers and body. Several tests also check through /proc that nothing under the
 * root stays open afterwards.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document server through LookaheadHandler and GreenBoxHTTPHandler, on a copy of htdocs with
 * a zip file added.
 */
public class DocServerTest
{
	@BeforeClass
	public static void docRoot() throws Exception
	{
		// Files.walk visits a directory before its contents, so each directory exists before files
		// are copied into it; REPLACE_EXISTING lets a rerun overwrite an earlier copy.
		Path root = new File("target/docroot").toPath();
		try (Stream<Path> files = Files.walk(new File("htdocs").toPath()))
		{
			for (Path p : (Iterable<Path>)files::iterator)
			{
				Path copy = root.resolve(new File("htdocs").toPath().relativize(p));
				if (Files.isDirectory(p))
				{
					Files.createDirectories(copy);
				}
				else
				{
					Files.copy(p, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The archive manual.zip holds one entry, ch1/a.txt, which servesPageIndexAndZipEntry
		// fetches as /manual/ch1/a.txt and expects to read back as "chapter one".
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root.resolve("manual.zip").toFile()));
		zip.putNextEntry(new ZipEntry("ch1/a.txt"));
		zip.write("chapter one".getBytes());
		zip.close();
		System.setProperty("greenbox.docserver.root", "target/docroot");
	}

	private static String request(String line)
	{
		// Appends the HTTP version, a Host header and the closing blank line, so "GET /" becomes
		// "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".
		return new String(Packets.handle((line + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes()));
	}

	private static String get(String path)
	{
		return request("GET " + path);
	}

	/** The files that this JVM holds open under the document root. */
	private static String openFiles() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Each entry in /proc/self/fd is a link to what that descriptor holds open, so this check
		// works only on Linux.
		try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath()))
		{
			for (Path fd : (Iterable<Path>)fds::iterator)
			{
				try
				{
					sb.append(Files.readSymbolicLink(fd)).append('\n');
				}
				catch (Exception e)
				{
					// Closed while listed.
				}
			}
		}
		String open = sb.toString();
		// Returns the whole listing only when some link names docroot, so a failing assertEquals
		// against empty text prints every open file.
		return open.contains("docroot") ? open : "";
	}

	@Test
	public void servesPageIndexAndZipEntry() throws Exception
	{
		String page = get("/");
		assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(page.contains("Content-type: text/html\r\n"));
		assertTrue(page.contains("<title>GreenBox translation server</title>"));
		// The body of / must equal that of /index.html; both answers are cut at the offset of the
		// first blank line in the answer to /, so their headers must also be the same length.
		assertEquals(page.substring(page.indexOf("\r\n\r\n")), get("/index.html").substring(page.indexOf("\r\n\r\n")));

		String entry = get("/manual/ch1/a.txt");
		assertTrue(entry.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(entry.contains("Content-type: text/plain\r\n"));
		assertTrue(entry.endsWith("\r\n\r\nchapter one"));
		assertEquals("", openFiles());
	}

	@Test
	public void missingFilesAndPathsOutsideTheRootAnswer404() throws Exception
	{
		assertTrue(get("/missing.html").startsWith("HTTP/1.1 404 Not Found\r\n"));
		assertTrue(get("/manual/ch1/missing.txt").startsWith("HTTP/1.1 404 Not Found\r\n"));
		assertEquals("", openFiles());
		assertTrue(new File("pom.xml").exists());
		// The pom.xml check shows the file exists, so the 404 for /../../pom.xml comes from the
		// path leaving the root and not from a missing file.
		assertTrue(get("/../../pom.xml").startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	public void otherMethodsAnswer501()
	{
		assertTrue(request("POST /index.html").startsWith("HTTP/1.1 501 Not Implemented\r\n"));
	}

	@Test
	public void searchFindsPageByABodyWord() throws Exception
	{
		String page = get("/search.html?text=packets");
		assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(page.contains("<a href=\"index.html\">GreenBox translation server</a>"));
		assertFalse(page.contains("No exact matches"));
		assertEquals("", openFiles());
	}

	@Test
	public void misspeltWordGetsTheDictionarySuggestion()
	{
		String page = get("/search.html?text=servr");
		assertTrue(page.contains("Did you mean"));
		assertTrue(page.contains(">server</a>"));
	}

	@Test
	public void searchWithoutTextAnswers500()
	{
		// A query without text and an empty text value must both give 500, not a results page.
		assertTrue(get("/search.html?x=1").startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
		assertTrue(get("/search.html?text=").startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
	}
}
