package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;

import java.io.File;

import org.jdom.Element;

/**
 * Translator backed by an executable looked up under bin/.
 */
public class CommandLineTranslator extends Translator {

   private static final String TRANSLATOR_CLASS = 
                               Properties.get("greenbox.translator.class");

   // Every translator has a command.
   private File command = null;

   /*
    * Constructor(identity, root, docRoot).
    */
   protected CommandLineTranslator (String identity, 
			 Element root, 
			 Element docRoot) {

      super(root, docRoot);

      String translatorClass = getAttributeValue(TRANSLATOR_CLASS);

      // E.g. class "2D" and identity "x" give base "bin/2D/x". With no class attribute the base is
      // "bin/x".
      String base = ((translatorClass == null) ? 
                      "bin/" : ("bin/" + translatorClass + '/')) + identity;

      // Look for a command.
      command = FileSupport.getFile(base + ".bat");
      // Lookup order is base.bat, base.exe, base, then bin/<class>/bin/<identity>. The first that
      // exists wins.
      if (command == null) {
	 command = FileSupport.getFile(base + ".exe");
      }
      if (command == null) {
	 command = FileSupport.getFile(base);
      }
      if (command == null) {
	 command = FileSupport.getFile("bin/" + 
		 translatorClass + "/bin/" + identity);
      }
      // This fallback keeps command non-null after construction, so createProcess() never returns
      // null here and getIdentity() always returns a path. canExecute() then decides on this bare
      // path.
      if (command == null) {
	 // Set it to something we don't hope to find.
	 command = new File(identity);
      }

      Debug.append("Using " + 
		   "\"" + command.getPath() + "\"" +
		   ".");

      return;
   } // CommandLineTranslator().

   /*
    * Make sure that we can execute the command.
    */
   public boolean canExecute () {

      // Assume that we can't be executed.
      if (command == null) {
	 return false;
      }

      // Ask the file support classs.
      return FileSupport.canExecute(command.getPath());
      
   } // canExecute().

   public String getIdentity () {
      return (command == null) ? null : command.getPath();
   } // getIdentity().

   // Create the process.
   public Process createProcess (String [] arguments) {
      
      // If there is no command then we can't create a process.
      if (command == null) {
	 return null;
      }

      String commandLine[] = new String[(arguments == null) ? 
                                        1 : (arguments.length + 1)];

      // Set the command.
      commandLine[0] = command.getPath();

      // Copy the arguments.
      if (arguments != null) {

         // Source array and offset, destination array and offset.
	 System.arraycopy(arguments, 0, 
			  commandLine, 1, 
			  arguments.length);
      }

      return new Process(commandLine, null);
      
   } // createProcess().

} // CommandLineTranslator.
