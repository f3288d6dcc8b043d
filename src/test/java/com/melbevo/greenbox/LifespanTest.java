/*
 * Checks that a job running longer than greenbox.lifespan is dropped without any command. The
 * properties are set before the first packet, with a lifespan of 2000 and a naptime of 500. The
 * script sleeps 30 seconds, so the loop ends in time only if clean-up removes the job well before
 * it finishes.
 */
package com.melbevo.greenbox;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A job outliving greenbox.lifespan is killed and removed by the clean-up thread.
 */
public class LifespanTest
{
	@Test(timeout = 60000)
	public void jobIsRemovedAfterItsLifespan() throws Exception
	{
		System.setProperty("greenbox.xml.location", "src/test/resources/xml");
		System.setProperty("greenbox.lifespan", "2000");
		System.setProperty("greenbox.naptime", "500");
		File dir = Files.createTempDirectory("lifespan").toFile();
		File input = new File(dir, "script.sh");
		Files.write(input.toPath(), "exec sleep 30".getBytes());

		String job = Long.toString(Packets.reply("DoTranslation", input.getPath(), new File(dir, "out.txt").getPath(), "SCRIPT", "LOG", "false").getJobID());
		assertEquals("Success", Packets.reply("GetStatus", job).getStatus());
		while (!"NoSuchJob".equals(Packets.reply("GetStatus", job).getStatus()))
		{
			Thread.sleep(200);
		}
	}
}
