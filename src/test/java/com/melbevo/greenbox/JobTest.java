/*
 * Tests loading translator rules and the job commands, in-process through Packets.reply and
 * Packets.handle. settings runs before any packet is handled: it points greenbox.xml.location at
 * the test rules and turns debugging on, which helpAnswersWhileDebugging relies on. It also makes
 * one temporary directory that the tests share. Jobs use the SCRIPT-to-LOG pair, whose input is a
 * shell script written by startScript.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbevo.greenbox.commands.Response;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading rules and the job commands, with the test translators of src/test/resources/xml, while
 * debugging. The script translator runs its input with sh, given the output file name.
 */
public class JobTest
{
	private static File dir;

	@BeforeClass
	public static void settings() throws Exception
	{
		System.setProperty("greenbox.xml.location", "src/test/resources/xml");
		System.setProperty("greenbox.debug", "true");
		dir = Files.createTempDirectory("jobs").toFile();
	}

	/** Starts a script job and gives its ID. */
	static String startScript(String script, File output, String sync) throws Exception
	{
		File input = new File(dir, "script.sh");
		Files.write(input.toPath(), script.getBytes());
		// The last argument is the sync flag; with "true" the test reads the output right after
		// the reply, with "false" it polls GetStatus instead.
		Response r = Packets.reply("DoTranslation", input.getPath(), output.getPath(), "SCRIPT", "LOG", sync);
		assertEquals("Success", r.getStatus());
		return Long.toString(r.getJobID());
	}

	private static String file(String... args)
	{
		// GetFile answers with the raw file bytes, so the reply is turned into text and not parsed
		// as a Response.
		return new String(Packets.handle(Packets.packet(null, "GetFile", args)));
	}

	@Test
	public void onlyUnchangedValidFilesForThisPlatformAreLoaded()
	{
		assertEquals("SCRIPT LOG script", Packets.reply("GetPairs").getText());
	}

	@Test
	public void jobFilesLogAndRemoval() throws Exception
	{
		File output = new File(dir, "out.txt");
		// $1 is the output path and ${1%.*} strips its extension, so out.txt gets a log file
		// out.log beside it.
		String job = startScript("echo translated > \"$1\"; echo logged > \"${1%.*}.log\"", output, "true");

		assertEquals("translated\n", file(job, "dest"));
		// Index 0 names the same file as dest; after SetFiles, index 1 names the second file
		// given.
		assertEquals("translated\n", file(job, "0"));
		assertEquals("logged\n", file(job, "log"));
		assertEquals("out.log", Packets.reply("GetLogfileName", job).getText());
		assertEquals(output.getPath(), Packets.reply("GetFile", job, "list").getText());

		File other = new File(dir, "other.txt");
		Files.write(other.toPath(), "other".getBytes());
		assertEquals("Success", Packets.reply("SetFiles", job, output.getPath(), other.getPath()).getStatus());
		assertEquals("other", file(job, "1"));

		assertEquals("Success", Packets.reply("RemoveJob", job).getStatus());
		assertTrue(output.exists() && other.exists());
		// RemoveJob deletes the job's log but leaves both listed files in place.
		assertFalse(new File(dir, "out.log").exists());
		assertEquals("NoSuchJob", Packets.reply("GetStatus", job).getStatus());
	}

	@Test(timeout = 60000)
	public void runningJobIsKilledNotRemoved() throws Exception
	{
		String job = startScript("exec sleep 30", new File(dir, "long.txt"), "false");
		// Polls until the job is really running, because the next step checks that RemoveJob
		// refuses a running job.
		while (!"Job is running.".equals(Packets.reply("GetStatus", job).getJobMessage()))
		{
			Thread.sleep(100);
		}
		assertEquals("CommandFailed", Packets.reply("RemoveJob", job).getStatus());

		Response killed = Packets.reply("KillJob", job);
		assertEquals("Success", killed.getStatus());
		assertEquals("Job was killed.", killed.getJobMessage());
		assertEquals("Success", Packets.reply("RemoveJob", job).getStatus());
	}

	@Test
	public void helpAnswersWhileDebugging()
	{
		assertTrue(Packets.reply("help", "GetStatus").getText().startsWith("GetStatus [jobID]"));
	}
}
