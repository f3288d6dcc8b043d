package com.melbevo.greenbox.util;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Common support for XML I/O tasks using the JDOM package.
 */

public class XMLSupport {
    
	/**
	 * Index to the localization key.
	 */
	private static final String NOT_FILE = "greenbox.not_file";

	/**
	 * Index to the localization key.
	 */
	private static final String NOT_READABLE = "greenbox.not_readable";

	/**
	 * Index to the localization key.
	 */
	private static final String XML_ERR = "greenbox.xml_file.error";

	/**
	 * Error index.
	 */
	private static final String XPATH_ERR = "greenbox.xpath.error";


    /**
     * Private constructor. This class is not meant to be instantiated. 
     */
    private XMLSupport() {

    }


    /**
     * Read an XML file and return a JDOM Element. The intent here 
	 * is that we can avoid the detailed Exception reporting in 
	 * preference to a single warning message, rather than 
	 * using a try..catch. 
	 * 
     * @param file the XML file to be read.
     * @param validate Whether or not a validating parser should be used.
     * @return A JDOM <code>Element</code>, or null if it can't open the File.
     */
    public static Element readFile (File file, boolean validate) {

        Document doc = null;
        Element element = null;
        SAXBuilder sb = null;

		// A null file gives null without logging. The checks below log the path before returning
		// null.
		if (file == null) {
			return (null);
		} 

		// Verify the properties of the file. 

		if (!file.isFile()) {
			Log.append(Text.get(NOT_FILE) + " " + file.getPath());
			return (null);
		} 

		if (!file.canRead()) {
			Log.append(Text.get(NOT_READABLE) + " " + file.getPath());
			return (null);
		} 
        
        // Create a parser which will catch all invalid docs, if asked. 

		sb = new SAXBuilder("org.apache.xerces.parsers.SAXParser", validate);
		// validate turns on both the builder's validation and XML Schema validation through this
		// Xerces feature.
		sb.setFeature("http://apache.org/xml/features/validation/schema", validate);

		// Do not resolve external entities. 

		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both external entity features off, the content of external entities is not included
		// while building.
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Read in the XML file as a document. 

		try {
			doc = sb.build (file);
		} catch (Exception e) {
			// Any failure, including invalid content when validating, is logged and gives null.
			Log.append (Text.get(XML_ERR) + " -- " + file.getPath());
			Log.append (e.toString());
		}

		// Return the root element from the document: 

		if (doc != null) {
			element = doc.getRootElement();
		} 

		return (element);

    }


    /**
     * Get a list of nodes from an XPath. Run the query on the element using 
	 * the given XPath string. The prefix specifies the prefix for the 
	 * namespace resource identifier reference. The client is responsible for 
	 * providing a proper prefix. A procedure for this: 
	 * <ul>
	 *   <li>Read the namespace from the XML file as a string like this: 
	 * "http://www.SystemsBiologyWorkbench.org/sbml/level2". In this 
	 * example, our prefix is: SBML</li>
	 *   <li>Prepend "SBML:" to the element names that you want in the XPath
	 * expression that we pass.</li>
	 *   <li>The resulting prefixed namespace definition will look like this:
	 * xmlns:SBML="http://www.SystemsBiologyWorkbench.org/sbml/level2"</li> 
	 * </ul>
     *
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
     * @return A list of objects which is returned.
     */
    public static List getNodes (Element element, String prefix, String xPathString) {

        List nodes = null;

        if (element == null || xPathString == null) {
			return null;
        }

        // Use JDOM to get an XPath instance. 

        try {

  	        XPath xPath = XPath.newInstance(xPathString);

            // Use the given prefix, if we have one. The namespace URI is 
			// taken from the namespace of the given element: 

			if (prefix != null && ! prefix.equals("")) {
				// The prefix is bound to the namespace of the given element, not of the document
				// root. If that element has no namespace, the prefix stays unbound.
				String namespace = element.getNamespace().getURI();
	            if (namespace != null && ! namespace.equals("")) {
    	            xPath.addNamespace(prefix, namespace);
				}
        	}

            // Query XPath on the element to get nodes.

            nodes = xPath.selectNodes(element);

        } catch (JDOMException e) {
                Log.append(Text.get(XPATH_ERR));
                Log.append(e.getMessage());
        }

        // null means the query could not be built or run; a query that matches nothing gives a
        // list with no entries.
        return (nodes);

    }


	/** 
	 * Get a list of nodes of the given type from an XPath. 
	 * 
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
     * @param nodeClass The class type of the objects which are to be found 
	 * and returned. 
     * @return A list of objects which is returned.
	 * @see #getNodes( Element, String, String ). 
	 */
	public static List getNodes (Element element, String prefix, String xPathString, Class nodeClass) {

		List nodes = getNodes (element, prefix, xPathString);

		if (nodes == null) {
			return (null);
		}
		
		// A new list is returned. Matches of other types are dropped, and document order is kept.
		LinkedList filteredNodes = new LinkedList();

		// Keep every node of the required type: 

		for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			if (nodeClass.isInstance(obj)) {
				filteredNodes.addLast(obj);
			}

		}

		return (filteredNodes);

	}


	/** 
	 * This method returns a single JDOM node. 
	 * 
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
     * @return A JDOM Node.
	 * @see #getNodes( Element, String, String ). 
	 */
	public static Object getNode (Element element, String prefix, String xPathString) {

        Object node = null;

        if (element == null || xPathString == null) {
			return null;
        }

        // Use JDOM to get an XPath instance. 

        try {

            XPath xPath = XPath.newInstance(xPathString);

            // Use the given prefix, if we have one. The namespace URI is 
			// taken from the namespace of the given element: 

			if (prefix != null && ! prefix.equals("")) {
				String namespace = element.getNamespace().getURI();
	            if (namespace != null && ! namespace.equals("")) {
    	            xPath.addNamespace(prefix, namespace);
				}
        	}

			// Query XPath on the element to get a single node.

            node = xPath.selectSingleNode (element);

        } catch (JDOMException e) {
                Log.append(Text.get(XPATH_ERR));
                Debug.append(Text.get(XPATH_ERR));
                Debug.append(e.getMessage());
        }

        return (node);

    }

	/** 
	 * This method returns a single JDOM node. It queries the results of 
	 * its parent method {@link #getNode( Element, String, String )}. 
	 * 
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
     * @param nodeClass The class of object to be returned. 
     * @return A JDOM Node.
	 * @see #getNodes( Element, String, String ). 
	 */
	public static Object getNode (Element element, String prefix, String xPathString, Class nodeClass) {

		Object node = getNode(element, prefix, xPathString);

		// Make sure the node is the required type:

		if (nodeClass.isInstance(node)) {
			return (node);
		} else {
			return (null);
		}

	}


	/**
	 * A convenience method to return the value of an attribute. 
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
	 * @return The attribute value, or null if it doesn't exist. 
	 */
	public static String getAttributeValue (Element element, String prefix, String xPathString) {
	
		String string = null;
		Object node;

		// Filtering on Attribute.class means an XPath that selects an element gives null instead
		// of a ClassCastException below.
		node = getNode (element, prefix, xPathString, Attribute.class);
		if (node != null) {
			string = ((Attribute) node).getValue();
		}
		
		return (string);

	}

	/**
	 * A convenience method to return the value of zero or more attributes. 
     * @param element The JDOM Element to be queried. 
     * @param prefix The namespace resource identifier prefix. 
     * @param xPathString The XPath query to perform on the element. 
	 * @return The attribute values as a string[], or null if it doesn't exist. 
	 */
	public static String[] getAttributeValues (Element element, String prefix, String xPathString) {
	
		List nodes;
		Iterator iterator;
		String[] values;
		int i;

		nodes = getNodes (element, prefix, xPathString, Attribute.class);
		// No matching attributes gives null rather than an empty array.
		if (nodes == null || nodes.size() == 0) {
			return (null);
		}

		// Instantiate a string array.

		values = new String[nodes.size()];

		// Iterate through the list of attribute values. 

		i = 0;
		for (iterator = nodes.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			values[i++] = ((Attribute) obj).getValue();
		}
		
		return (values);

	}


}
