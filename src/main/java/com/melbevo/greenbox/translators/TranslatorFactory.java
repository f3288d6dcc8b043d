package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.XMLSupport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/*
 * This is a translator factory.
 */
public class TranslatorFactory {
   
   // Property keys.
   private static final String APPLICATION_XPATH = 
                               "greenbox.application";
   private static final String DOCUMENTATION_LOCATION = 
                               "greenbox.documentation.location";
   private static final String DOCUMENTATION_XPATH = 
                               "greenbox.documentation";
   private static final String PLUGIN_XPATH = 
                               "greenbox.plugin";
   private static final String XSL_XPATH = 
                               "greenbox.xsl";
   private static final String XML_PREFIX = 
                               Properties.get("greenbox.xml.prefix");

   // Get the documentation directory.
   private static final File DOCUMENTATION_DIRECTORY = 
                             FileSupport.getDirectory(
                             Properties.get(DOCUMENTATION_LOCATION, 
                             "xml/docs"));
   // Perform a validity check unless it is turned off.
   private static boolean DO_VALIDITY_CHECK = false;
   static {
      // Checking is on unless the property is set to something other than "true", case ignored. An
      // unset property leaves it on.
      final String string = 
            Properties.get("greenbox.validity_check");
      if ((string != null) && !string.equalsIgnoreCase("true")) {
	 DO_VALIDITY_CHECK = false;
      } else {
	 DO_VALIDITY_CHECK = true;
      }
   } // Perform validity check.
   
   // Map document names to their parsed roots.
   private static final Map docMap = new HashMap();

   /**
    * Never instantiated; only the static methods are used.
    */
   private TranslatorFactory() {
      super();
   } // TranslatorFactory().

   /**
    * new instance of Translator
    * @param file - xml File containing translator information
    * @return Translator or null
    */
   public static Translator newInstance(File file) {

      // Validation follows DO_VALIDITY_CHECK. A null read result makes newInstance return null.
      return newInstance(XMLSupport.readFile(file, DO_VALIDITY_CHECK));
      
   } // newInstance(file).

   /**
    * new instance Translator
    * @param xmlRoot - Element
    * @return Translator or null
    */
   public static Translator newInstance(Element xmlRoot) {

      // Bogus element.
      if (xmlRoot == null) {
	 return null;
      }

      // Find the documentation.
      Element docRoot = null;
      // Documentation is resolved before the translator kind, so every kind receives the same
      // docRoot. docRoot stays null without a documentation element.
      final Element docNode = (Element) XMLSupport.getNode(xmlRoot, 
							   XML_PREFIX, 
							   Properties.get(DOCUMENTATION_XPATH), 
							   Element.class);
      if (docNode != null) {
	 docRoot = getDocumentationRoot(docNode.getTextTrim());
      }

      // Determine if we have an application element.
      Element node = (Element) XMLSupport.getNode(xmlRoot, 
						  XML_PREFIX, 
						  Properties.get(APPLICATION_XPATH), 
						  Element.class);
      // Precedence is application, then plugin, then stylesheet. Only the first element found is
      // used and the rest are ignored.
      if (node != null) {
	 final String identity = node.getTextTrim();
	 return new CommandLineTranslator(identity, xmlRoot, docRoot);
      }

      // Determine if we have plugin element.
      node = (Element) XMLSupport.getNode(xmlRoot, 
					  XML_PREFIX, 
					  Properties.get(PLUGIN_XPATH), 
					  Element.class);
      if (node != null) {
	 final String identity = node.getTextTrim();
	 return new PluginTranslator(identity, xmlRoot, docRoot);
      }

      // Determine if we have a stylesheet element.
      node = (Element) XMLSupport.getNode(xmlRoot, 
					  XML_PREFIX, 
					  Properties.get(XSL_XPATH), 
					  Element.class);
      if (node != null) {
	 final String identity = node.getTextTrim();
	 return new XSLTransformer(identity, xmlRoot, docRoot);
      }

      // We have no translator.
      return null;

   } // newInstance(xmlRoot).

   /*
    * Read in a documentation root.
    */
   private static Element getDocumentationRoot (final String name) {

      // Roots are cached by name relative to DOCUMENTATION_DIRECTORY, so a file shared by several
      // translators is read once. A null result is stored but looks like a miss, so that name is
      // read again on the next call.
      Element root = (Element) docMap.get(name);
      if (root == null) {
	 File file = new File(DOCUMENTATION_DIRECTORY, name);
	 root = XMLSupport.readFile(file, false);
	 docMap.put(name, root);
         Debug.append("Read " + file.getPath());
      }

      return root;
      
   } // getDocumentationRoot(name).
   
} // TranslatorFactory.
