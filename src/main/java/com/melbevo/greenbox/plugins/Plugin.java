package com.melbevo.greenbox.plugins;

import com.melbevo.greenbox.util.Process;

import org.jdom.Element;

/**
 * Base for plug-ins loaded by PluginTranslator. Subclasses need a public constructor taking
 * exactly one Element.
 */
public abstract class Plugin {

   private Element root = null;

   /**
    * get root of element
    * @return Element
    */
   protected Element getRoot () {
      return root;
   }

   /**
    * Plugin constructor
    * @param root - element
    */
   public Plugin (Element root) {
      this.root = root;
   }

   /**
    * whether the plug-in can be executed
    * @return boolean
    */
   public abstract boolean canExecute ();

   /**
    * Create Process
    * @param arguments - String containing command arguments
    * @return Process object
    */
   public abstract Process createProcess (String arguments[]);
   
   /**
    * Being private, this forces every subclass through Plugin(Element).
    */
   private Plugin () {
      super();
   }
   
} // Plugin.
