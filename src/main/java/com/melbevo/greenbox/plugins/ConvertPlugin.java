package com.melbevo.greenbox.plugins;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Plug-in that adds one input and/or output node to the translator's XML root for each format its
 * command reports.
 */
public class ConvertPlugin extends Plugin {
   
   private static final String XML_PREFIX = Properties.get("greenbox.xml.prefix");
   private static final String URN = Properties.get("greenbox.urn");
   private static final String application = "bin/2D/convert";
   private static final String windowsApplication = "bin\\2D\\convert.bat";

   // The command, shared by all instances.
   private static File command = null;
   
   /*
    * Constructor(root).
    */
   public ConvertPlugin (Element root) {
      
      super(root);

      // Get the command.

      command = FileSupport.getFile(ConvertPlugin.application);
      // The Unix-style path is tried first, and the .bat form only when it is missing. Because
      // command is static, each new instance replaces the command seen by all instances.
      if (command == null) {
         command = FileSupport.getFile(ConvertPlugin.windowsApplication);
         if (command == null) {
            Debug.append("Failed to find " + "plugin's command.");
         }
      }

      // Update the XML.  Only if there is a command.
      if (command != null) {
         // Without a command there is nothing to list, so the root is left unchanged and
         // canExecute() and createProcess() report failure.
         updateXML(root);
      }

   } // Constructor.

   /*
    * Make sure that we can execute the command.
    */
   public boolean canExecute () {

      // Assume that we can't be executed.
      if (command == null) {
	 return false;
      }

      // Ask the File Support classs.
      return FileSupport.canExecute(command.getPath());
      
   } // canExecute().

   // Create the process.
   public Process createProcess (String [] arguments) {
      
      // If there is no command then we can't create a process.
      if (command == null) {
	 return null;
      }

      // The command path takes slot 0 and the arguments follow in order. A null arguments array
      // yields a one-element command line.
      String commandLine[] = new String[(arguments == null) ? 1 : 
                                                              (arguments.length + 1)];

      // Set the command.
      commandLine[0] = command.getPath();

      // Copy the arguments.
      if (arguments != null) {

	 System.arraycopy(arguments, 0, // Source array and offset.
			  commandLine, 1, // Destination array and offset.
			  arguments.length);
      }

      return new Process(commandLine, null);
      
   } // createProcess().

   // --------------------------------------------------------------------------

   /*
    * Update the XML root with information about the plug-in.
    */
   private void updateXML (Element root) {

      // Asks the command for its format list, and each stdout line is parsed by processLine().
      String commandLine[] = {command.getPath(),
			      "-list",
			      "format"};

      // Create the process.
      Process process = new Process(commandLine, null);

      // Run the process.
      process.run();

      // Read from the standard output.
      BufferedReader reader = new BufferedReader(new StringReader(process.getStdout()));

      String line = null;
      // An IOException stops reading, and nodes added for earlier lines stay in the root.
      do {
	 try {
	    line = reader.readLine();
	 } catch (IOException exception) {
	    break;
	 }
	 if (line != null) {
	    processLine(line.trim(), root);
	 }
      } while (line != null);

      // Close the reader.
      try {
	 reader.close();
      } catch (IOException exception) {
	 Debug.append("ConvertPlugin.java " + "IOException for \"close\".");
      }

   } // updateXML().

   // --------------------------------------------------------------------------

   /*
    * Process a line.
    */
   private void processLine (final String line, Element root) {

      // Expected line shape is a suffix token, an optional module token, a three-character mode
      // token, then free description text. E.g. "TIFF* rw+ Tagged Image" or "TIFF* TIFF rw+ Tagged
      // Image" gives suffix "TIFF", both nodes, and label "Tagged Image".
      StringTokenizer stringTokenizer = new StringTokenizer(line);

      if (!stringTokenizer.hasMoreTokens()) {
	 return;
      }
      String suffixes = stringTokenizer.nextToken();

      // Blank lines and lines with a single token add nothing.
      if (!stringTokenizer.hasMoreTokens()) {
	 return;
      }
      String rw = stringTokenizer.nextToken();

      // When the second token is not a mode it is the module, and the mode follows it.
      if (!isMode(rw) && stringTokenizer.hasMoreTokens()) {
	 rw = stringTokenizer.nextToken();
      }
      
      // Check that rw is of length 3 and holds the read/write flags.
      if (!isMode(rw)) {
	 // A mode token that is not three characters with r or - then w or -, such as a column
	 // header word, skips the line. The third character is never checked.
	 return;
      }

      // Ignore a star at the end.
      if (suffixes.charAt(suffixes.length() - 1) == '*') {
	 // suffixes is a whole token, so it is never empty before this. A lone "*" becomes the empty
	 // string.
	 suffixes = suffixes.substring(0, suffixes.length() - 1);
      }

      // Get the text.
      StringBuffer buffer = new StringBuffer();
      // Remaining tokens are rejoined with single spaces, so runs of whitespace collapse. A line
      // without a description gives an empty label.
      if (stringTokenizer.hasMoreTokens()) {
	 buffer.append(stringTokenizer.nextToken());
	 while (stringTokenizer.hasMoreTokens()) {
	    buffer.append(' ');
	    buffer.append(stringTokenizer.nextToken());
	 }
      }
      final String text = new String(buffer);

      // Add the element depending on who we are.
      if (rw.charAt(0) == 'r') {
	 root.addContent(buildNode(true, suffixes, text));
      }

      // A mode starting "rw" adds both an input and an output node for the same suffix.
      if (rw.charAt(1) == 'w') {
	 root.addContent(buildNode(false, suffixes, text));
      }

   } // processLine().

   // Whether a token is a mode such as "rw+" or "r--".
   private static boolean isMode (final String rw) {
      return !(rw == null || rw.length() != 3 || 
	  (rw.charAt(0) != 'r' && rw.charAt(0) != '-') ||
	  (rw.charAt(1) != 'w' && rw.charAt(1) != '-'));
   } // isMode().

   // Build a node.
   private Element buildNode (final boolean input, 
			      final String suffix,
			      final String text) {
                              
      String lowerCaseSuffix = suffix.toLowerCase();
      String prefix = input ? "input" : "output";

      Element node = new Element(prefix, ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      // The id joins suffix and role, e.g. "TIFFinput" and "TIFFoutput", so the two nodes of one
      // format differ.
      node.setAttribute("id", suffix + prefix);

      // label
      Element label = new Element("label", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      Element textElement = new Element("text", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      textElement.setAttribute("encoding", "en_US");
      textElement.addContent(text);
      label.addContent(textElement);
      node.addContent(label);

      // argument
      Element argument = new Element("argument", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      Element filename = new Element("filename", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      argument.addContent(filename);
      node.addContent(argument);

      // filetype
      Element filetype = new Element("filetype", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
      filetype.setAttribute("name", suffix);
      filetype.setAttribute("version", "");
      // The name keeps the reported case while the suffix is lower-cased, e.g. name "TIFF", suffix
      // "tiff".
      filetype.setAttribute("suffix", lowerCaseSuffix);
      node.addContent(filetype);

      // criteria - when necessary
      if (input) {
	 // Only input nodes get criteria, matching on the lower-cased suffix.
	 Element criteria = new Element("criteria", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
	 Element suffixElement = new Element("suffix", ConvertPlugin.XML_PREFIX, ConvertPlugin.URN);
	 suffixElement.setAttribute("operator", "==");
	 suffixElement.setAttribute("value", lowerCaseSuffix);
	 criteria.addContent(suffixElement);
	 node.addContent(criteria);
      }

      // Done.
      return node;
      
   } // buildNode().

} // ConvertPlugin.
