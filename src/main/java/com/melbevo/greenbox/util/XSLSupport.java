package com.melbevo.greenbox.util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * Support for applying XSL transformations using the JDOM package.
 */

public class XSLSupport {
    
    /**
     * Private constructor. This class is not meant to be instantiated. 
     */
    private XSLSupport() {

    }


    /**
     * Run the XSL transformation specified in <code>xslFile</code> on <code>srcFile</code>
     * and return the resulting document, or null if the transformation failed. 
     */
    public static Document applyXSL (File xslFile, File srcFile) {

		// Apply the XSL transformation to the starting document: 

        JDOMResult results = applyXSL (new StreamSource(xslFile), new StreamSource(srcFile), null);

		// The stylesheet file is compiled anew on every call. To reuse it, compile it once with
		// compileXSL and use the Transformer overloads.
		return (results == null) ? null : results.getDocument();

    }


    /**
     * Run the XSL transformation in <code>xslTransformer</code> on <code>srcFile</code>
     * and return the resulting document, or null if the transformation failed. 
     */
    public static Document applyXSL (Transformer xslTransformer, File srcFile) {

		// Apply the transformation to the starting document: 

        JDOMResult results = applyXSL (xslTransformer, new StreamSource(srcFile), null);

		// Parameters set on the given transformer by earlier calls remain in effect here, since
		// this overload passes none and clears nothing.
		return (results == null) ? null : results.getDocument();

    }


    /**
     * Run the XSL transformation specified in <code>xslFile</code> on <code>src</code>
     * and return the resulting document. This variant allows parameterization 
     * of the XSL stylesheet. 
     */
    public static Document applyXSL (File xslFile, Document src, Map Parameters) {


		// Apply the XSL transformation to the starting document: 

        JDOMResult results = applyXSL (new StreamSource(xslFile), new JDOMSource(src), Parameters);

		return (results == null) ? null : results.getDocument();

    }


    /**
     * Run the XSL transformation specified in <code>xslDoc</code> on <code>doc</code>
     * and return the resulting document, or null if the transformation failed. 
     */
    public static Document applyXSL (Document xslDoc, Document doc) {

        JDOMResult results = applyXSL (new JDOMSource(xslDoc), new JDOMSource(doc), null);

		return (results == null) ? null : results.getDocument();

    }

    /**
     * Run the XSL transformation in <code>xslTransformer</code> on <code>doc</code>
     * and return the resulting document, or null if the transformation failed. 
     */
    public static Document applyXSL (Transformer xslTransformer, Document doc) {

		// Apply the transformation to the starting document: 

        JDOMResult results = applyXSL (xslTransformer, new JDOMSource(doc), null);

		return (results == null) ? null : results.getDocument();

    }


    /**
     * Apply the stylesheet in <code>xslSource</code> to the document in 
     * <code>srcSource</code>. 
     * @param xslSource is the stylesheet.
     * @param srcSource is the XML document to be processed. 
     * @param Parameters the stylesheet parameters, or null. 
     * @return the result, or null on error.
     */
    public static JDOMResult applyXSL (Source xslSource, Source srcSource, Map Parameters) {
        
		Transformer xslTransformer;

        try {
        
            // Compile the stylesheet

            xslTransformer = compileXSL (xslSource);
			// compileXSL has already logged the reason; the null is passed on.
			if (xslTransformer == null) {
				return (null);
			}

			// Set any parameters in the stylesheet.

			if (Parameters != null) {
				// Each key is cast to String, so every key in the map must be a String. A value
				// may be any object the stylesheet processor accepts.
				Iterator iterator = Parameters.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					xslTransformer.setParameter ((String) key, Parameters.get(key));
				}
			}

            // Do the transformation. 

	        JDOMResult results = new JDOMResult();
	        // Only TransformerException is caught. A ClassCastException from a non-String key
	        // reaches the caller.
	        xslTransformer.transform (srcSource, results);
	        return (results);

        } catch (TransformerException e) {

            String string = "XSLSupport.applyXSL() threw an exception.\n";
            string += e;
            Debug.append(string);
   
        }

        return (null);

    }


    /**
     * Apply a stylesheet in <code>xslTransformer</code> to the document in 
     * <code>src</code>. 
     * @param xslTransformer compiled transformer.
     * @param src is the XML document to be processed. 
     * @param Parameters the stylesheet parameters, or null. 
     * @return the result, or null on error.
     */
    public static JDOMResult applyXSL (Transformer xslTransformer, Source src, Map Parameters) {
        
        try {
        
			// Set any parameters in the stylesheet.

			if (Parameters != null) {
				// Parameters stay set on the transformer after this call and carry over to later
				// transformations with the same instance.
				Iterator iterator = Parameters.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					xslTransformer.setParameter ((String) key, Parameters.get(key));
				}
			}

            // Do the transformation. 

	        JDOMResult results = new JDOMResult();
	        xslTransformer.transform (src, results);
	        return (results);

        } catch (TransformerException e) {

            String string = "XSLSupport.applyXSL() threw an exception.\n";
            string += e;
            Debug.append(string);
   
        }

        return (null);

    }


    /**
     * Compile the XSL transformation specified in <code>xslFile</code>, 
	 * and return a compiled transformer. 
     */
    public static Transformer compileXSL (File xslFile) {

		// Compile the XSL transformation. 

        return compileXSL (new StreamSource(xslFile));

	}


    /**
     * Compile the XSL transformation specified in <code>doc</code>, 
	 * and return a compiled transformer. 
     */
    public static Transformer compileXSL (Document doc) {

        return compileXSL (new JDOMSource(doc));

    }


    /**
     * Compile an XSL Source specified in <code>srcSource</code>, 
	 * and return a compiled transformer, or null on error. 
     */
    public static Transformer compileXSL (Source srcSource) {

        Transformer xslTransformer;

        // A new factory is obtained and the stylesheet compiled on each call. The Transformer
        // taken from the Templates can be kept and reused across documents.
        try {

	        // Compile the stylesheet into templates, then create a transformer. 
    
			xslTransformer = TransformerFactory.newInstance(
        	).newTemplates(
	           srcSource 
    	    ).newTransformer(); 

        } catch (TransformerConfigurationException e) {
            String string = "XSLSupport.compileXSL() threw an exception.\n";
            string += e;
            Debug.append(string);
            // A stylesheet that fails to compile gives null, which every applyXSL variant checks
            // for.
            return null;
        }

        return (xslTransformer);

    }


}
