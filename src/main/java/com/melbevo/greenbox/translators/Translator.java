package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.XMLSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Base for translators. It holds the translator document and an optional documentation document,
 * and records its inputs and outputs in maps shared by all translators.
 */
public abstract class Translator {
   
  // Get prefix information.
   private static final String XML_PREFIX = Properties.get("greenbox.xml.prefix");
   private static final String DOCS_PREFIX = Properties.get("greenbox.documentation.prefix");

   // These are the paths.
   private static final String TRANSLATOR_ID = Properties.get("greenbox.translator.id");
   private static final String TRANSLATOR_INPUT = 
           Properties.get("greenbox.translator.input", "/at:translator/at:input");
   private static final String TRANSLATOR_OUTPUT = 
           Properties.get("greenbox.translator.output", "/at:translator/at:output");
   private static final String FILETYPE_NAME = 
           Properties.get("greenbox.filetype.name", "at:filetype/@name");
   private static final String INPUT_SUFFIX = 
           Properties.get("greenbox.input.suffix", "/at:translator/at:input/at:filetype/@suffix");
   private static final String OUTPUT_SUFFIX = 
           Properties.get("greenbox.output.suffix", "/at:translator/at:output/at:filetype/@suffix");

   // Keep a map of all of the inputs and outputs, keyed by file type.
   
   private static Map inputMap = new HashMap();
   /**
    * The maps are static, so a file type declared by a later translator replaces the node an
    * earlier one stored. Every access locks the map itself.
    */
   private static Map outputMap = new HashMap();
   
   // XML document.
   private Element xmlRoot = null;
   
   // XML document describing the documentation.
   private Element docXmlRoot = null;

   // Input and output suffixes, just their primary one.
   private String inputSuffix = null;
   private String outputSuffix = null;

   /**
    * Constructor(xmlRoot, docXmlRoot).
    */
   protected Translator (Element xmlRoot, Element docXmlRoot) {
      // Both roots must be set before addToInputAndOutputMaps(), which reads xmlRoot. Subclass
      // constructors only run after all of this.
      this.xmlRoot = xmlRoot;
      this.docXmlRoot = docXmlRoot;
      
      // Build inputMap and outputMap.
      addToInputAndOutputMaps();

      // inputSuffix
      String string = getAttributeValue(Translator.INPUT_SUFFIX);
      // Only the first space-separated suffix is kept, e.g. "tif tiff" gives "tif". A leading
      // space gives an empty suffix. Without the attribute the suffix stays null.
      if (string != null) {
         
         // Split by spaces and take only the first element.
         
         String [] strings = string.split(" ");
         if (strings.length > 0) {
            inputSuffix = strings[0];
         }
      }

      // outputSuffix
      string = getAttributeValue(Translator.OUTPUT_SUFFIX);
      if (string != null) {
         String [] strings = string.split(" ");
         if (strings.length > 0) {
            outputSuffix = strings[0];
         }
      }
   } // Translator().

   /*
    * Build inputMap and outputMap.
    */
   private final void addToInputAndOutputMaps () {
      // Private and final, so a subclass cannot change it while the base constructor is still
      // running.
      List inputNodes = getNodes(TRANSLATOR_INPUT, Element.class);
      List outputNodes = getNodes(TRANSLATOR_OUTPUT, Element.class);

      String translatorId = getAttributeValue(TRANSLATOR_ID);

      // inputNodes.
      for (Iterator iterator = inputNodes.iterator();
	   iterator.hasNext();) {
	 Element element = (Element) iterator.next();

	 // FILETYPE_NAME is a relative path, evaluated against each input or output element.
	 String fileType = XMLSupport.getAttributeValue(element, 
                                                        Translator.XML_PREFIX, 
                                                        Translator.FILETYPE_NAME);
                                                      
         Debug.append("Adding the node for \"" + 
	      fileType + "\" " +
	      "to the inputMap for \"" + translatorId + "\"");

         // Synchronized on inputMap.
         synchronized (inputMap) {

            // Add it to the map.
            inputMap.put(fileType, element);
         }
      } // for each inputNode.

      // outputNodes.
      for (Iterator iterator = outputNodes.iterator();
	   iterator.hasNext();) {
	 Element element = (Element) iterator.next();

	 String fileType = XMLSupport.getAttributeValue(element, 
                                                        Translator.XML_PREFIX, 
                                                        Translator.FILETYPE_NAME);
                                                      
         Debug.append("Adding the node for \"" + 
	      fileType + "\" " +
	      "to the outputMap for \"" + translatorId + "\"");

         // Synchronized on outputMap.
         synchronized (outputMap) {

            // Add it to the map.
            outputMap.put(fileType, element);
         }
      } // for each outputNode.

   } // addToInputAndOutputMaps().

   /**
    * get node from input map
    * @param fileType - String containing the file type
    * @param prefix - String containing prefix info
    * @param path - String containing path info
    * @return an Object of type Node
    */
   public Object getFromInputNode (String fileType, 
		     String prefix, 
		     String path) {

      // Synchronized on inputMap.
      synchronized (inputMap) {
         // A file type that no translator declared passes a null element on to XMLSupport.
         return XMLSupport.getNode((Element) inputMap.get(fileType), 
				   prefix, 
				   path);
      }
      
   } // getFromInputNode(fileType, prefix, path).

   /**
    * get node from output map
    * @param fileType - String containing the file type
    * @param prefix - String containing prefix info
    * @param path - String containing path info
    * @return an Object of type Node
    */
   public Object getFromOutputNode (String fileType, 
		     String prefix, 
		     String path) {

      // Synchronized on outputMap.
      synchronized (outputMap) {
         return XMLSupport.getNode((Element) outputMap.get(fileType), 
				   prefix, 
				   path);
      }
      
   } // getFromOutputNode(fileType, prefix, path).

   /**
    * get nodes
    * @param prefix - XML prefix
    * @param path - XPath expression
    * @param documentation - Boolean value representing documentation
    * @return a list of node information
    */
   public List getNodes(String prefix, String path, boolean documentation) {

      // documentation selects the document only. The caller's prefix is used for either one.
      return XMLSupport.getNodes(documentation ? docXmlRoot : xmlRoot, 
				 prefix, 
				 path);
      
   } // getNodes(prefix, path, documentation).

   /**
    * get nodes
    * @param path - XPath expression
    * @param documentation - Boolean value representing documentation
    * @return a list of node information
    */
   public List getNodes (String path, boolean documentation) {

      // documentation selects both the document and its prefix: DOCS_PREFIX for documentation,
      // XML_PREFIX otherwise.
      return XMLSupport.getNodes(documentation ? docXmlRoot : xmlRoot, 
				 documentation ? DOCS_PREFIX : XML_PREFIX, 
				 path);
      
   } // getNodes(path, documentation).

   /**
    * get nodes
    * @param path - XPath expression
    * @param theClass - Class type
    * @return a list of node information
    */
   public List getNodes (String path, Class theClass) {

      return XMLSupport.getNodes(xmlRoot, XML_PREFIX, path, theClass);
      
   } // getNodes(path, theClass).

   /**
    * get node
    * @param prefix - String containing prefix info
    * @param path - String containing path, or XPath expression
    * @param documentation - Boolean representing documentation
    * @return an Object of type Node
    */
   public Object getNode (String prefix, String path, boolean documentation) {

      return XMLSupport.getNode(documentation ? docXmlRoot : xmlRoot, 
				prefix, 
				path);
      
   } // getNode(prefix, path, documentation).

   /**
    * get node
    * @param path - String containing path, or XPath expression
    * @param documentation - Boolean representing documentation
    * @return an Object of type Node
    */
   public Object getNode (String path, boolean documentation) {

      // Same document and prefix choice as getNodes(path, documentation), for a single node.
      return XMLSupport.getNode(documentation ? docXmlRoot : xmlRoot, 
				documentation ? DOCS_PREFIX : XML_PREFIX, 
				path);
      
   } // getNode(path, documentation).

   /**
    * get node
    * @param path - String containing path, or XPath expression
    * @param theClass - Class type
    * @return an Object of type Node
    */
   public Object getNode (String path, Class theClass) {

      return XMLSupport.getNode(xmlRoot, XML_PREFIX, path, theClass);
      
   } // getNode(path, theClass).

   /**
    * get attribute value
    * @param path - String represting path, or XPath expression
    * @return String
    */
   public String getAttributeValue (String path) {

      // Always reads the translator document, never the documentation.
      return XMLSupport.getAttributeValue(xmlRoot, XML_PREFIX, path);
      
   } // getAttributeValue(path).

   /**
    * get list of attribute values
    * @param path - String representing XPath expression
    * @return a list of the attribute values
    */
   public String [] getAttributeValues (String path) {

      return XMLSupport.getAttributeValues(xmlRoot, XML_PREFIX, path);
      
   } // getAttributeValues(path).

   /**
    * whether the translator can be executed
    * @return boolean
    */
   public abstract boolean canExecute ();

   /**
    * get identity information
    * @return String
    */
   public abstract String getIdentity ();

   /**
    * Create Process
    * @param arguments - String containing command arguments
    * @return Process object
    */
   public abstract Process createProcess (String arguments[]);

   /**
    * Get the primary input suffix.
    * @return String
    */   
   public String getInputSuffix() {
      return inputSuffix;
   } // getInputSuffix().

   /**
    * Get the primary output suffix.
    * @return String
    */
   public String getOutputSuffix() {
      return outputSuffix;
   } // getOutputSuffix().

   /**
    * Get root of XML element 
    * @return Element
    */
   protected Element getRoot() {
      // Gives plug-ins the translator root. The documentation root is not reachable this way.
      return xmlRoot;
   } // getRoot().
   
} // Translator.
