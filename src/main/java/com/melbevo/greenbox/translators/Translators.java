package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;
import com.melbevo.greenbox.util.XMLSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Registry of translators, filled once when the class loads from the XML files in the configured
 * directory. A file is loaded only if its checksum matches the checksum list and its platform
 * list, if any, names this machine's architecture.
 */
public class Translators {
	private static final String
		DEFAULT_XML_LOCATION    = "xml";
	private static final String
		XML_SUFFIX              = ".xml";

	// JDOM XPath constants
	private static final String
		INPUT_TYPE_XPATH        = "greenbox.input",
		OUTPUT_TYPE_XPATH       = "greenbox.output";
	/**
	 * The value of this property should be the path to the directory in which the XML files reside, which translator factories create
	 * translators from.
	 */
	private static final String
		XML_LOCATION            = "greenbox.xml.location";
	/**
	 * The value of this property is the XPath expression for the ID node of an XML file or DOM tree
	 * that holds information about a translator.
	 */
	private static final String
		TRANSLATOR_ID           = "greenbox.translator.id";
	/**
	 * The value of this property is the XPath expression for the class node of an XML file or DOM tree
	 * that holds information about a translator.
	 */
	private static final String
		CLASS_XPATH             = "greenbox.translator.class";
	/**
	 * The value of this property is the XPath expression for the authorization node of an XML file or DOM tree
	 * that holds information about a translator.
	 */
	private static final String
		AUTHORIZATION_XPATH     = "greenbox.translator.authorization";
	private static final String
		PLATFORMS_XPATH         = "greenbox.translator.platforms";

	// User Text keys
	private static final String
		CANNOT_CLOSE            = "greenbox.close_failed",
		CANNOT_OPEN             = "greenbox.open_failed",
		CANNOT_READ             = "greenbox.not_readable",
		LOAD_ERROR              = "greenbox.xml_file.error",
		MODIFIED                = "greenbox.modified";

	private static final String
		XML_PREFIX              = Properties.get("greenbox.xml.prefix"),
		NO_XML_DIRECTORY        = "greenbox.no_xml_directory",
		NO_XML_FILES            = "greenbox.no_xml_files",
		BAD_XML_FILE            = "greenbox.xml_file.error";

	private static Map allTranslatorsMap = new HashMap(),
												classMap         = new HashMap(),
												idMap            = new HashMap();
	private static Map pairsMap;

	static {
		boolean shouldValidate = true;
		String validityCheck = Properties.get("greenbox.validity_check");
		// Validation stays on when the property is missing. Any value other than "true" (ignoring
		// case) turns it off.
		if (validityCheck != null && !validityCheck.equalsIgnoreCase("true"))shouldValidate = false;
		Map checksums = getChecksums();
		File[] xmlFiles = getXMLFiles();
		// Without files or checksums nothing is registered, so every lookup returns null.
		if (xmlFiles == null || xmlFiles.length == 0
				|| checksums == null || checksums.size() == 0) {
			Log.append(Text.get(NO_XML_FILES));
		} else {
			String arch = Properties.get("os.arch");
			File xmlFile;
			long computedChecksum;
			Element xmlRoot;
			Translator translator;
			for (int i = 0; i < xmlFiles.length; ++i) {
				xmlFile = xmlFiles[i];
				computedChecksum = FileSupport.checksumFile(xmlFile);
				// A file missing from the checksum list gets null here, which never equals a Long,
				// so it is skipped as modified.
				if (!new Long(computedChecksum).equals(checksums.get(xmlFile.getName()))) {
					Log.append(Text.get(LOAD_ERROR));
					Log.append(Text.get(MODIFIED) + xmlFile.getName());
					continue;
				}
				xmlRoot = XMLSupport.readFile(xmlFile, shouldValidate);
				if (xmlRoot == null) {
					Log.append(Text.get(LOAD_ERROR));
					Log.append(Text.get(BAD_XML_FILE) + xmlFile.getName());
				} else {
					// Skip translators restricted to other platforms
					Element platformsNode =
						(Element) XMLSupport.getNode(xmlRoot, XML_PREFIX, Properties.get(PLATFORMS_XPATH), Element.class);
					// A translator with no platforms node loads on every architecture.
					if (platformsNode != null) {
						// Names are separated by single spaces and must equal os.arch exactly.
						// Empty text gives [""], which never matches, so the translator is
						// skipped.
						String[] platformNames = platformsNode.getTextNormalize().split(" ");
						boolean found = false;
						for (int j = 0; j < platformNames.length; ++j)
						if (arch.equals(platformNames[j])) {
							found = true;
							break;
						}
						if (!found) continue;
					}
					translator = TranslatorFactory.newInstance(xmlRoot);
					if (translator != null) {
						// For an XSLTransformer this compiles its XSL, so compilation happens
						// during class loading.
						if (translator.canExecute()) {
							// Later registrations replace earlier ones with the same key. Since
							// listFiles order is unspecified, which duplicate wins is unspecified
							// too.
							addToAllTranslatorsMap(translator, allTranslatorsMap);
							addToClassMap(translator);
							addToIDMap(translator);
						} else {
							Debug.append("Can't execute " + translator.getIdentity() + ".");
						}
					}
				}
			}
		}
		// The pairs cache starts empty only after all translators are registered.
		pairsMap = new HashMap();
	}

	/**
	 * Returns null if the directory is missing, or if listFiles fails. The ".xml" suffix match is
	 * case-sensitive.
	 */
	private static File[] getXMLFiles() {
		File dir = FileSupport.getDirectory(Properties.get(XML_LOCATION, DEFAULT_XML_LOCATION));
		if (dir == null) {
			Log.append(Text.get(NO_XML_DIRECTORY));
			return null;
		}
		return dir.listFiles(
			new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().endsWith(XML_SUFFIX);
				}
			});
	}

	/**
	 * Each line must hold a bare file name and a decimal long, separated by whitespace. A line
	 * with fewer tokens, or a non-numeric value, is skipped, so its file is rejected as modified.
	 */
	private static Map getChecksums() {
		File directory = FileSupport.getDirectory(Properties.get(XML_LOCATION, DEFAULT_XML_LOCATION));
		if (directory == null) {
			Log.append(Text.get(NO_XML_DIRECTORY));
			return null;
		}
		File checksumsFile = new File(directory, Properties.get("greenbox.xml.checksum", "checksum"));
		FileReader fileReader = null;
		String line;
		try {
			fileReader = new FileReader(checksumsFile); 
		} catch (FileNotFoundException fnfe) {
			Log.append(Text.get(CANNOT_OPEN) + checksumsFile.getName());
			return null;
		}
		Map checksumMap = new HashMap();
		BufferedReader br = new BufferedReader(fileReader);
		StringTokenizer tokenizer;
		try {
			while (null != (line = br.readLine())) {
				tokenizer = new StringTokenizer(line);
				if (tokenizer.countTokens() < 2) {
					continue;
				}
				try {
					checksumMap.put(tokenizer.nextToken(), Long.valueOf(tokenizer.nextToken()));
				} catch (NumberFormatException e) {
					Log.append(Text.get(CANNOT_READ) + checksumsFile.getName());
				}
			}
		} catch (IOException e) {
			// The lines read so far are kept. Files listed after the failure are later rejected as
			// modified.
			Log.append(Text.get(CANNOT_READ) + checksumsFile.getName());
		}
		try {
			br.close();
			fileReader.close();
		} catch (IOException e) {
			Log.append(Text.get(CANNOT_CLOSE) + checksumsFile.getName());
		}
		return checksumMap;
	}

	/**
	 * HashMap accepts a null ID. A duplicate ID replaces the earlier translator.
	 */
	private static void addToIDMap(Translator translator) {
		String id = translator.getAttributeValue(Properties.get(TRANSLATOR_ID));
		idMap.put(id, translator);
	}

	/**
	 * Registers every input/output combination: 2 inputs and 3 outputs give 6 keys. If either list
	 * is null, nothing is registered.
	 */
	private static void addToAllTranslatorsMap(Translator translator, Map translatorsMap) {
		String[] inputs = translator.getAttributeValues(Properties.get(INPUT_TYPE_XPATH));
		String[] outputs = translator.getAttributeValues(Properties.get(OUTPUT_TYPE_XPATH));
		if (inputs != null && outputs != null) {
			for (int x = 0; x < inputs.length; ++x)
			for (int y = 0; y < outputs.length; ++y) {
				translatorsMap.put(generateKey(inputs[x], outputs[y]), translator);
				Debug.append("Registered translation for " + inputs[x] + " to " + outputs[y]);
			}
		}
	}

	private static void addToClassMap(Translator translator) {
		String classString = translator.getAttributeValue(Properties.get(CLASS_XPATH));
		if (classString == null) {
			Debug.append("addToClassMap() got null class for " + translator.getIdentity());
			return;
		}
		// Upper-casing makes class lookups case-insensitive; getTranslationPairs upper-cases the
		// same way.
		classString = classString.toUpperCase();
		Map typedMap = (Map) classMap.get(classString);
		if (typedMap == null) {
			typedMap = new HashMap();
			classMap.put(classString, typedMap);
		}
		addToAllTranslatorsMap(translator, typedMap);
	}

	/**
	 * @return The translator whose ID matches the given value, if one exists; otherwise null is returned.
	 */
	public static Translator getTranslator(String id) {
		return (Translator) idMap.get(id);
	}
		
	private static String generateKey(String inputType, String outputType) {
		// Inputs "A" and "B" give the key "A B".
		return new StringBuffer().append(inputType).append(' ').append(outputType).toString();
	}

	/**
	 * @return The translator that transforms the given input type to the given output type, if one exists;
	 * otherwise null is returned.
	 */
	public static Translator getTranslator(String inputType, String outputType) {
		return (Translator) allTranslatorsMap.get(generateKey(inputType, outputType));
	}

	/**
	 * <p>Produces a String array of descriptions of existing translators for the given class
	 * specified in the DOM tree at the node named by the XPath string CLASS_XPATH, or of all
	 * translators if the class is null.  Each element is the input type, a space, the output
	 * type, a space and the translator ID, followed by a space and the authorization node's
	 * text if the translator has one.  Results are cached per class.</p>
	 * @return an array of translator descriptions, or null if no translators exist for the
	 * given class.
	 */
	public static String[] getTranslationPairs(String translationClass) {
		// A null class is cached under "".
		String[] translationPairs = (String[]) pairsMap.get(translationClass == null ? "" : translationClass);
		// The cached array itself is returned, so callers share it.
		if (translationPairs != null) return translationPairs;
		Map currMap = allTranslatorsMap;
		if (translationClass != null) {
			currMap = (Map) classMap.get(translationClass.toUpperCase());
			if (currMap == null) return null;
		}
		Debug.append("Building translation pairs for " + translationClass);
		Set keys = currMap.keySet();
		if (keys == null) return null;
		String idPath = Properties.get(TRANSLATOR_ID);
		String authorizationPath = Properties.get(AUTHORIZATION_XPATH);
		// One entry per key. Entries are never removed, so the array is always full.
		translationPairs = new String[keys.size()];
		int i = 0;
		for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
			String key = (String) iter.next();
			Translator translator = (Translator) currMap.get(key);
			String translatorID = translator.getAttributeValue(idPath);
			Element authorizationNode = (Element) translator.getNode(authorizationPath, Element.class);
			if (authorizationNode == null) {
				// Key "A B" with ID "x" gives "A B x".
				translationPairs[i++] = key + ' ' + translatorID;
			} else {
				translationPairs[i++] = key + ' ' + translatorID + ' ' + authorizationNode.getTextTrim();
			}
		}
		pairsMap.put(translationClass == null ? "" : translationClass, translationPairs);
		return translationPairs;
	}

	/**
	 * @return All classes for registered translators.
	 */
	public static String[] getTranslationClasses() {
		// Names come back upper-cased and in no fixed order.
		Set classes = classMap.keySet();
		if (classes == null) return null;
		return (String[]) classes.toArray(new String[classes.size()]);
	}

	/**
	 * @return All registered translations
	 */
	public static String[] getTranslationPairs() {
		return getTranslationPairs(null);
	}
}
