/*
 * Tests the translators shipped in xml/ through Packets, without a socket. Each test uses the
 * default rule location and a temporary directory made once for the class. text fails the test
 * unless the status is Success, and lines turns a reply into a set of lines so order is ignored.
 * translate runs a job synchronously and requires it to be done when the reply comes.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbevo.greenbox.commands.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped translators of xml/ and the commands that list and run them, through
 * GreenBoxXMLHandler as the server joins it.
 */
public class TranslationTest
{
	private static File dir;

	@BeforeClass
	public static void makeDirectory() throws Exception
	{
		dir = Files.createTempDirectory("translation").toFile();
	}

	private static String text(String command, String... args)
	{
		Response r = Packets.reply(command, args);
		assertEquals("Success", r.getStatus());
		return r.getText();
	}

	/** The lines of a command's text. */
	private static Set lines(String command, String... args)
	{
		// String.split drops trailing empty strings, so a final newline adds no empty entry to the
		// set.
		return new HashSet(Arrays.asList(text(command, args).split("\n")));
	}

	private static File write(String name, String content) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private static Response translate(File in, File out, String from, String to)
	{
		Response r = Packets.reply("DoTranslation", in.getPath(), out.getPath(), from, to, "true");
		assertEquals("Success", r.getStatus());
		assertEquals("Job is done.", r.getJobMessage());
		return r;
	}

	@Test
	public void classesAndPairsListEveryKind()
	{
		assertEquals(new HashSet(Arrays.asList("2D", "TEXT", "XML")), lines("GetClasses"));
		assertTrue(lines("GetPairs").contains("XML HTML xml2html all"));
		// The lowercase class name still finds the TEXT pair, and it must be the only pair in that
		// class.
		assertEquals("DOS UNIX dos2unix all", text("GetPairs", "text"));
		assertTrue(lines("GetPairs", "2D").contains("PNG GIF convert all"));
	}

	@Test
	public void inputsAndOutputsOfAType()
	{
		assertTrue(lines("GetInputs", "HTML").contains("XML xml2html"));
		assertTrue(lines("GetOutputs", "PNG").contains("GIF convert"));
	}

	@Test
	public void getNodeAnswersAttributesElementsDocsAndInputForm()
	{
		// GetNode takes input type, output type, a namespace prefix and an XPath; an attribute
		// path gives its value as text, while the element answers are read raw with call and
		// checked for markup.
		assertEquals("dos2unix", text("GetNode", "DOS", "UNIX", "at", "/at:translator/@id"));
		assertTrue(Packets.call("GetNode", "DOS", "UNIX", "at", "/at:translator/at:application").contains(">dos2unix</application>"));
		assertTrue(Packets.call("GetNode", "XML", "HTML", "at", "/at:translator/at:*/at:filetype", "all").contains("name=\"HTML\""));
		assertTrue(Packets.call("GetNode", "PNG", "GIF", "doc", "/doc:documentation/doc:summary", "docs").contains("ImageMagick"));
		// This form begins with input, then a translator id and a type, and its XPath has no
		// leading slash.
		assertEquals("-n", text("GetNode", "input", "dos2unix", "DOS", "at", "at:argument/@flag"));
		// A pair with no translator answers AbsentArgument.
		assertEquals("AbsentArgument", Packets.reply("GetNode", "NONE", "NONE", "at", "/at:translator").getStatus());
	}

	@Test
	public void pluginTurnsPngIntoGif() throws Exception
	{
		File png = new File(dir, "a.png");
		// A 4 by 4 image with default black pixels is enough to have a real PNG to convert.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		File gif = new File(dir, "a.gif");

		Response r = translate(png, gif, "PNG", "GIF");
		assertEquals(0, r.getJobExitValue());
		// A GIF file starts with GIF8, the first bytes of both GIF87a and GIF89a.
		assertEquals("GIF8", new String(Files.readAllBytes(gif.toPath()), 0, 4));
	}

	@Test
	public void commandLineTranslatorTurnsCrLfIntoLf() throws Exception
	{
		File unix = new File(dir, "unix.txt");
		Response r = translate(write("dos.txt", "a\r\nb\r\n"), unix, "DOS", "UNIX");
		// The tool's stderr must mention dos2unix, which shows the command-line translator ran.
		assertTrue(r.getJobStderr().contains("dos2unix"));
		assertEquals("a\nb\n", new String(Files.readAllBytes(unix.toPath())));
	}

	@Test
	public void streamedInputIsTranslatedAndFetchedWithGetFile()
	{
		// Here the data travels in the packet after the XML, so DoTranslation gets only the two
		// types and the sync flag instead of file paths.
		byte[] reply = Packets.handle(Packets.packet("a\r\nb\r\n".getBytes(), "DoTranslation", "DOS", "UNIX", "true"));
		Response r = new Response(new ByteArrayInputStream(reply), null);
		assertEquals("Success", r.getStatus());

		String job = Long.toString(r.getJobID());
		byte[] file = Packets.handle(Packets.packet(null, "GetFile", job, "dest"));
		assertEquals("a\nb\n", new String(file));
		// GetFile answers with the bare file content, so the same bytes come back both as plain
		// text and through Response.getBinary.
		assertEquals("a\nb\n", new String(new Response(new ByteArrayInputStream(file), null).getBinary()));
	}

	@Test(timeout = 60000)
	public void stylesheetRunsAsynchronously() throws Exception
	{
		File html = new File(dir, "a.html");
		Response r = Packets.reply("DoTranslation", write("a.xml", "<note><to>Ann</to></note>").getPath(), html.getPath(), "XML", "HTML", "false");
		assertEquals("Success", r.getStatus());
		String job = Long.toString(r.getJobID());
		// With sync "false" the reply comes before the stylesheet ends, so the test polls
		// GetStatus; the timeout ends the test if the job never finishes.
		while (!"Job is done.".equals(Packets.reply("GetStatus", job).getJobMessage()))
		{
			Thread.sleep(200);
		}
		String page = new String(Files.readAllBytes(html.toPath()));
		assertTrue(page.contains("<html xmlns=\"http://www.w3.org/1999/xhtml\">"));
		assertTrue(page.contains(": Ann"));
	}

	@Test
	public void missingArgumentsAndUnknownJobs()
	{
		// Each of these commands needs an argument; with none each must answer AbsentArgument, and
		// the command name is the failure message.
		String[] commands = { "GetStatus", "GetFile", "GetLogfileName", "SetFiles", "KillJob", "RemoveJob", "GetInputs", "GetOutputs" };
		for (int i = 0; i < commands.length; i ++)
		{
			assertEquals(commands[i], "AbsentArgument", Packets.reply(commands[i]).getStatus());
		}
		// 12345 is taken as an ID no test has made; DoTranslation with an unknown pair also
		// answers NoSuchJob.
		assertEquals("NoSuchJob", Packets.reply("GetStatus", "12345").getStatus());
		assertEquals("NoSuchJob", Packets.reply("GetFile", "12345", "list").getStatus());
		assertEquals("NoSuchJob", Packets.reply("GetLogfileName", "12345").getStatus());
		assertEquals("NoSuchJob", Packets.reply("SetFiles", "12345", "a").getStatus());
		assertEquals("NoSuchJob", Packets.reply("KillJob", "12345").getStatus());
		assertEquals("NoSuchJob", Packets.reply("DoTranslation", "a", "b", "NONE", "NONE", "true").getStatus());
	}
}
