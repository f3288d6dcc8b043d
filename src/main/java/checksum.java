/*
 * Writes one line per regular .xml file in the configured XML directory to the file named by the
 * single argument, each line holding the file name and its FileSupport checksum as a decimal long.
 * The directory comes from greenbox.xml.location and defaults to xml. A wrong argument count exits
 * with status 1, and any IOException exits with status 2.
 */
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Properties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class checksum
{
	private static final String DEFAULT_XML_LOCATION = "xml";
	private static final String XML_LOCATION = "greenbox.xml.location";
	private static final String XML_SUFFIX = ".xml";

	public static void main(String[] args)
	{
		System.setProperty("greenbox.debug", "true");

		if (args.length != 1)
		{
			System.out.println("Usage: checksum output_file");
			System.exit(1);
		}
		
		FileOutputStream fos; 
		PrintStream out; 

		try
		{
			fos = new FileOutputStream(args[0]);
			out = new PrintStream(fos, true);
		
	   	File[] files = getXMLFiles();
	   	// files is null when getDirectory returns null or listFiles fails, which leaves the output
	   	// file empty.
	   	for (int i = 0; files != null && i < files.length; i ++)
	   	{
	   		long sum = FileSupport.checksumFile(files[i]);
	   		out.println(files[i].getName() + " " + Long.toString(sum));
	    }
	    out.close();
	    fos.close();
		} catch (IOException e)
		{
			System.out.println("Failed.\n" +  e.getMessage());
			System.exit(2);
		}
	}
	    
  private static File[] getXMLFiles()
  {
  	File dir = FileSupport.getDirectory(Properties.get(XML_LOCATION, DEFAULT_XML_LOCATION));
   	if (dir == null)
   	{
   	  return(null);
   	}
	  return(dir.listFiles(new FileFilter()
    {
    	public boolean accept(File file)
    	{
      	String filename;

        return(file.isFile() && (filename = file.getName()) != null && filename.endsWith(XML_SUFFIX));
      }
    }));
  }
}
