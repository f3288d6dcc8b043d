package com.melbevo.greenbox.translators;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Text;
import com.melbevo.greenbox.util.XSLSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>An XSLT translator.  This class is used to read an XSL file and compile it into a
 * transformer.  If the XSL file is missing or cannot be compiled, the {@link #canExecute()}
 * method returns false.</p>
 */
public class XSLTransformer extends Translator {
	private File XSLFile = null;
	private Transformer transformer = null;

	protected XSLTransformer(String XSLFileName, Element root, Element docRoot) {
		super(root, docRoot);
		XSLFile = FileSupport.getFile(XSLFileName);
		Debug.append("Using \"" + XSLFile.getPath() + "\".");
	}

	/**
	 * <p>Compiles the XSL file on first use.</p>
	 * @return true if the XSL file has been compiled into a transformer; false otherwise.
	 */
	public boolean canExecute() {
		if (XSLFile == null) return false;
		// Compiles at most once on success. A failed compile leaves the field null, so each later
		// call tries again.
		if (transformer == null) transformer = XSLSupport.compileXSL(XSLFile);
		return transformer != null;
	}

	/**
	 * @return The String that identifies this translator in Error messages.
	 */
	public String getIdentity() {
		return XSLFile == null ? null : XSLFile.getPath();
	}

	/**
	 * <p>Creates a Process that when run() transforms the XML file in <code>args[0]</code>
	 * with the compiled XSL and writes the result to the file in <code>args[1]</code>.
	 * Returns null if the translator cannot execute or the arguments are missing.</p>
	 */
	public com.melbevo.greenbox.util.Process createProcess(final String[] args) {
		if (XSLFile == null || !canExecute()) return null;
		// Both the input path and the output path are required.
		if (args == null || args.length < 2 || args[0] == null || args[1] == null) return null;
		// Final so the anonymous Runnable can capture it.
		final File XMLFile = new File(args[0]);
		return new com.melbevo.greenbox.util.Process(
			new com.melbevo.greenbox.util.Process.Runnable() {
				public void run() {
					Document outputDocument = null;
					// Every process from this translator shares one Transformer, which is not
					// thread-safe, so transforms run one at a time.
					synchronized (transformer) {
						outputDocument = XSLSupport.applyXSL(transformer, XMLFile);
					}
					// No output file is created when the transform fails.
					if (outputDocument == null) return;
					XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
					FileOutputStream fos = null;
					try {
						// Creates the output file, or truncates an existing one.
						fos = new FileOutputStream(args[1]);
					} catch (FileNotFoundException e) {
						stderr(Text.get("greenbox.not_writable") + args[1] + '\n');
						return;
					}
					try {
						xmlOutputter.output(outputDocument, fos);
					} catch (IOException e) {
						// The stream is still closed below, so a partly written file may remain.
						stderr(Text.get("greenbox.write_failed") + args[1] + '\n');
					}
					try {
						fos.close();
					} catch (IOException e) {
						stderr(Text.get("greenbox.close_failed") + args[1] + '\n');
					}
				}
			});
	}
}
