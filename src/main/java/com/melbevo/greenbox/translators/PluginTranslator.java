package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.plugins.Plugin;
import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Process;

import java.lang.reflect.Constructor;

import org.jdom.Element;

/**
 * Translator that delegates to a Plugin subclass whose class name is the identity, loaded by
 * reflection.
 */
public class PluginTranslator extends Translator {

   private Plugin plugin = null;

   /*
    * Constructor(identity, root, docRoot).
    */
   protected PluginTranslator (String identity, 
                               Element root, 
                               Element docRoot) {

      super(root, docRoot);

      Debug.append("Attempting to load " + identity);
      // Runs after the Translator constructor has filled the shared maps, so nodes the plug-in
      // adds to the root are not in them. Any failure is only logged and leaves plugin null.
      loadPlugin(identity);

   } // PluginTranslator().

   /*
    * Make sure that we can execute the command.
    */
   public boolean canExecute () {

      Debug.append("Attempting to call canExecute() on plugin.");

      // A null plugin means loading failed, so this and createProcess() report failure instead of
      // throwing.
      return (plugin == null) ? false : plugin.canExecute();
      
   } // canExecute().

   public String getIdentity () {
      return (plugin == null) ? null : plugin.getClass().getName();
   } // getIdentity().

   // Create the process.
   public Process createProcess (String [] arguments) {
      
      Debug.append("Attempting to call createProcess() on plugin.");

      // If there is no command then we can't create a process.
      return (plugin == null) ? null : plugin.createProcess(arguments);
      
   } // createProcess().

   /*
    * Load a plug-in.
    */
   private void loadPlugin (final String identity) {

      // Get the class.
      Class identityClass = null;
      try {
	 identityClass = Class.forName(identity);
      } catch (ClassNotFoundException exception) {
	 Debug.append("Failed to load plug-in " + identity);
	 return;
      }

      // Determine whether it is a plug-in.
      // Checked before the constructor lookup, so the cast on instantiation cannot fail.
      if (!Plugin.class.isAssignableFrom(identityClass)) {
	 Debug.append("Plugin does not derive from Plugin.java: " + identity);
	 return;
      }
      
      // Get the constructor.
      Constructor constructor = null;
      try {
	 Class []classes = {Element.class}; 
	 // getConstructor only finds a public constructor taking exactly one Element.
	 constructor = identityClass.getConstructor(classes);
      } catch (NoSuchMethodException exception) {
	 Debug.append("Failed to find proper " + "constructor for " + identity);
	 return;
      }
	 
      Object [] arguments = { getRoot() };
      try {
	 plugin = (Plugin) constructor.newInstance(arguments);
	 Debug.append("Succeeded in loading plugin " + 
	      "\"" + identity + "\"");
	 return;
      } catch (Exception exception) {
	 Debug.append("Failed to instantiate " + identity);
	 Debug.append(exception.toString());
	 return;
      }

   } // loadPlugin().

} // PluginTranslator.
