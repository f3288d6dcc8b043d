/*
 * Holds the result of one command and moves it over a stream in both directions. The setters fill
 * fields that output() turns into a response element with one child for each field that is set,
 * pretty-printed while debugging; when no child was added but a file is set, raw bytes go out
 * instead. The stream constructor does the reverse: it parses the same elements back into the
 * fields, and when the input is not XML it either copies it to the given output stream or keeps
 * its bytes as the binary buffer. Unset numbers use sentinels: jobID 0, and exit value and percent
 * -1.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Response {
    // XML element names of a response.

    static final private String RESPONSE   = "response";
    static final private String JOBID      = "jobID";
    static final private String STDOUT     = "stdout";
    static final private String STDERR     = "stderr";
    static final private String XML        = "xml";
    static final private String TEXT       = "text";
    static final private String DEBUG      = "debug";
    static final private String STATUS     = "status";
    static final private String MESSAGE    = "message";
    static final private String EXITVALUE  = "exitValue";
    static final private String PERCENT    = "percent";
    
    /**
     * Size of the copy buffers.
     */
    static private int BUFFER_SIZE = 65536;
    
    /**
     * These defaults mark a field as unset, and outputXML omits each such field: jobID 0, null
     * strings and lists, a negative percent and an exit value of -1.
     */
    private long    jobID           = 0;
    private String  status          = null;
    private String  jobMessage      = null;
    private String  jobStdout       = null;
    private String  jobStderr       = null;
    private List    xmlList         = null;
    private byte [] binaryBuffer    = null;
    private File    file            = null;
    private int     percentComplete = -1;
    private String  text            = null;
    private String  debug           = null;
    private int     exitValue       = -1;
    
    public Response() {
    }
    
    public void setJobID(long jobID) {
        this.jobID = jobID;
    }
    
    public long getJobID() {
        return jobID;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setJobMessage(String jobMessage) {
        this.jobMessage = jobMessage;
    }
    
    public String getJobMessage() {
        return jobMessage;
    }
    
    /**
     * Trims the text and stores null when nothing remains, so output made only of whitespace, such
     * as " \n", is left out of the response instead of sending an empty stdout element.
     */
    public void setJobStdout(String jobStdout) {
        this.jobStdout = jobStdout;
        if (this.jobStdout == null) {
            return;
        }
        this.jobStdout = this.jobStdout.trim();
        if (this.jobStdout.length() == 0) {
            this.jobStdout = null;
        }
    }
    
    public String getJobStdout() {
        return jobStdout;
    }
    
    /**
     * Same trimming as setJobStdout, so blank error output is stored as null and never written.
     */
    public void setJobStderr(String jobStderr) {
        this.jobStderr = jobStderr;
        if (this.jobStderr == null) {
            return;
        }
        this.jobStderr = this.jobStderr.trim();
        if (this.jobStderr.length() == 0) {
            this.jobStderr = null;
        }
    }
    
    public String getJobStderr() {
        return jobStderr;
    }
    
    /**
     * Wraps a single element in a one-item list, replacing any list set before.
     */
    public void setXML(org.jdom.Element xml) {
        List list = new ArrayList(1);
        list.add(xml);
        xmlList = list;
    }
    
    public void setXML(List xmlList) {
        this.xmlList = xmlList;
    }
    
    public List getXML() {
        return xmlList;
    }
    
    public void setBinary(byte[] binaryBuffer) {
        this.binaryBuffer = binaryBuffer;
    }
    
    public byte[] getBinary() {
        return binaryBuffer;
    }
    
    public void setFile(File file) {
        this.file = file;
    }
    
    public File getFile() {
        return file;
    }
    
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }
    
    public int getPercentComplete() {
        return percentComplete;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public String getText() {
        return text;
    }
    
    public void setDebug(String debug) {
        this.debug = debug;
    }
    
    public String getDebug() {
        return debug;
    }
    
    public void setJobExitValue(int exitValue) {
        this.exitValue = exitValue;
    }
    
    public int getJobExitValue() {
        return exitValue;
    }
    
    /**
     * Delegates to outputXML, which chooses between the XML form and the raw binary form.
     */
    public void output(OutputStream out) {
        outputXML(out);
    }
    
    private void outputXML(OutputStream out) {
        if (out == null) {
            return;
        }
        Element response = new Element(RESPONSE);
        if (response == null) {
            return;
        }
        // jobID
        if (jobID != 0L) {
            Element element = new Element(JOBID);
            if (element != null) {
                element.addContent(Long.toString(jobID));
            }
            response.addContent(element);
        }
        // status, message
        if (status != null || jobMessage != null) {
            Element element = new Element(STATUS);
            if (element != null) {
                // Status text and the message share one status element, so either alone still
                // produces it; a message with no status gives a status element holding only a
                // message child.
                if (status != null) {
                    element.addContent(status);
                }
                if (jobMessage != null) {
                    Element message = new Element(MESSAGE);
                    if (message != null) {
                        message.addContent(jobMessage);
                        element.addContent(message);
                    }
                }
                response.addContent(element);
            }
        }
        // stdout
        if (jobStdout != null) {
            Element element = new Element(STDOUT);
            if (element != null) {
                element.addContent(jobStdout);
            }
            response.addContent(element);
        }
        // stderr
        if (jobStderr != null) {
            Element element = new Element(STDERR);
            if (element != null) {
                element.addContent(jobStderr);
            }
            response.addContent(element);
        }
        // text
        if (text != null) {
            Element element = new Element(TEXT);
            if (element != null) {
                element.addContent(text);
            }
            response.addContent(element);
        }
        // exitValue
        if (exitValue != -1) {
            Element element = new Element(EXITVALUE);
            if (element != null) {
                element.addContent(String.valueOf(exitValue));
            }
            response.addContent(element);
        }
        // debug
        if (Debug.debugging() && debug != null) {
            // The debug text is written only while debugging is on, so a set debug field is
            // dropped otherwise.
            Element element = new Element(DEBUG);
            if (element != null) {
                element.addContent(debug);
            }
            response.addContent(element);
        }
        // xml, or text for attribute values
        if (xmlList != null && xmlList.size() > 0) {
            // The first item picks the wrapper name: an element list goes under xml, and anything
            // else, such as a list of attributes, goes under text, where each attribute adds its
            // value followed by a newline.
            Object obj = xmlList.get(0);
            Element xml = new Element(obj instanceof org.jdom.Element ? XML : TEXT);
            for (Iterator i = xmlList.iterator(); i.hasNext(); ) {
                obj = i.next();
                if (obj instanceof Attribute) {
                    xml.addContent(((Attribute)obj).getValue() + '\n');
                } else if (obj instanceof org.jdom.Element) {
                    // Elements are cloned because a JDOM element can belong to only one parent,
                    // and the originals may still be attached elsewhere.
                    xml.addContent((org.jdom.Element)((org.jdom.Element)obj).clone());
                }
            }
            response.addContent(xml);
        }
        // percent complete
        if (percentComplete >= 0) {
            Element element = new Element(PERCENT);
            if (element != null) {
                element.addContent(Integer.toString(percentComplete));
            }
            response.addContent(element);
        }
        // If there's nothing in the XML AND there's a file, then dump the binary.
        // Otherwise, output the XML.
        boolean xmlExists = response.getChildren().size() > 0;
        // A binary reply needs a set file and no child elements at all; a file set alongside any
        // field, such as a status, sends XML and the file is not written. The bytes then come from
        // binaryBuffer when present, with the file as fallback.
        if (file != null && !xmlExists) {
            uploadBinary(out);
        } else {
            Document document = new Document(response);
            try {
                XMLOutputter output = null;
                // Pretty format indents while debugging; the default XMLOutputter writes compact
                // output.
                if (Debug.debugging()) {
                    output = new XMLOutputter(Format.getPrettyFormat());
                } else {
                    output = new XMLOutputter();
                }
                output.output(document, out);
            } catch (IOException exception) {
                // Write failures go to the debug log and are not rethrown, so the caller cannot
                // tell the reply was cut short.
                Debug.append(Response.class + " failed to output XML.\n" +
                    exception.toString());
            }
        }
    }
    
    /**
     * Sends binaryBuffer when present, otherwise streams the file in chunks until read returns -1,
     * closing the file in the finally block even when a write fails.
     */
    private void uploadBinary(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            if (binaryBuffer != null) {
                out.write(binaryBuffer);
            } else if (file != null) {
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[BUFFER_SIZE - 1];
                int     numBytesRead = -1;
                try {
                    do {
                        numBytesRead = input.read(buffer);
                        if (numBytesRead > 0) {
                            out.write(buffer, 0, numBytesRead);
                        }
                    } while (numBytesRead != -1);
                } finally {
                    input.close();
                }
            }
        } catch (IOException exception) {
            Debug.append(Response.class + " failed to output binary.\n" +
                exception.toString());
        }
    }
    
    /**
     * Parses with validation off and external entities disabled, so a reply cannot make the parser
     * load outside files; any read or parse error yields null, which the stream constructor treats
     * as non-XML input.
     */
    private static Document createDocument(InputStream in) {
        SAXBuilder builder = new SAXBuilder(false);
        // Do not resolve external entities.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = null;
        try {
            document = builder.build(in);
        } catch (IOException e) {
        } catch (JDOMException e) {
        }
        return document;
    }
    
    /**
     * Returns the trimmed direct text of the first child with that name, or null when there is
     * none; text inside nested elements is not included.
     */
    private static String getResponseField(Element response, String name) {
        String value = null;
        Element element = response.getChild(name);
        if (element != null) {
            value = element.getTextTrim();
        }
        return value;
    }
    
    /**
     * Returns the child elements of the xml element as a new list, or null when that element is
     * missing or has no children, matching the null that means unset in outputXML.
     */
    private static List getXMLResponseField(Element response) {
        List xml = null;
        Element element = response.getChild(XML);
        if (element == null) {
            return xml;
        }
        List children = element.getChildren();
        if (children == null || children.size() == 0) {
            return xml;
        }
        xml = new ArrayList(children.size());
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            xml.add(i.next());
        }
        return xml;
    }
    
    /**
     * Rebuilds a response from a stream: XML input fills the fields, and other input is copied to
     * out when out is given, or else kept in binaryBuffer.
     */
    public Response(InputStream stream, OutputStream out) {
        Document    document = null;    // If this remains null, just dump binary
        byte []     buffer   = null;
        InputStream in       = null;
        
        // Try to create the Document from the input stream, but if "out" is null, or the stream
        // doesn't support mark/reset, then read it into a buffer first so it can be kept or replayed.
        if (out == null || !stream.markSupported()) {
            // Reading everything up front lets the bytes be parsed once and then replayed to out
            // or kept as binaryBuffer; a null result is treated as empty input.
            buffer   = FileSupport.readFile(stream);
            in       = new ByteArrayInputStream(buffer == null ? new byte[0] : buffer);
        } else {
            // The largest mark limit lets the stream be rewound after a failed parse however far
            // the parser read.
            stream.mark(Integer.MAX_VALUE);
            in  = stream;
        }
            
        document = createDocument(in);
        
        Element response = null;
        if (document != null && (response = document.getRootElement()) != null) {
            debug           = getResponseField(response, DEBUG);
            Element statusElement = response.getChild(STATUS);
            jobMessage      = (statusElement == null) ? null : getResponseField(statusElement, MESSAGE);
            jobStdout       = getResponseField(response, STDOUT);
            jobStderr       = getResponseField(response, STDERR);
            text            = getResponseField(response, TEXT);
            // getResponseField keeps only the status element's own text, so the nested message is
            // left out; a status element holding Success plus a message child m gives status
            // Success and message m.
            status          = getResponseField(response, STATUS);
            xmlList         = getXMLResponseField(response);
            // A missing or non-numeric jobID gives 0, and a missing or non-numeric percent or
            // exitValue gives -1. parseLong and parseInt throw on null, and the broad catch covers
            // that.
            String str = getResponseField(response, JOBID);
            try {
                jobID = Long.parseLong(str);
            } catch (Exception e) {
                jobID = 0;
            }
            str = getResponseField(response, PERCENT);
            try {
                percentComplete = Integer.parseInt(str);
            } catch (Exception e) {
                percentComplete = -1;
            }
            str = getResponseField(response, EXITVALUE);
            try {
                exitValue = Integer.parseInt(str);
            } catch (Exception e) {
                exitValue = -1;
            }
            return;
        } else if (out != null) {
            // If possible, reset so the stream is in the original state, otherwise create a new
            // one from the buffer.
            if (stream.markSupported()) {
                try {
                    // Here in is the marked stream itself, so reset rewinds it to the start before
                    // copying.
                    in.reset();
                } catch (IOException exception) {
                    Log.append("Response: reset failed.");
                }
            } else {
                in = new ByteArrayInputStream(buffer == null ? new byte[0] : buffer);
            }
            // Copies the raw input through in BUFFER_SIZE chunks until end of stream; a read or
            // write error is logged and stops the copy, with no exception for the caller.
            buffer = new byte[BUFFER_SIZE];
            int numBytesRead = -1;
            try {
                while ((numBytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, numBytesRead);
                }
            } catch (IOException e) {
                Log.append("Response: streaming failed.");
            }
        } else {
            // With no output stream the unparsed bytes are kept so getBinary can return them; they
            // are null only when readFile gave null.
            binaryBuffer = buffer;
        }
    }
}
