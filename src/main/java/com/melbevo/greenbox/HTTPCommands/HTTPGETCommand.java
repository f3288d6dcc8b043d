package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.activation.MimetypesFileTypeMap;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The HTTPGETCommand serves files, files inside zip files and
 * XSL-transformed query results for HTTP GET requests.
 */

public class HTTPGETCommand implements HTTPCommand {
    
    private URL url = null;

    /**
     * Set on every run from the properties. isInsideDocRoot, getXSLFile and serveQuery all depend
     * on it.
     */
    private File docRoot = null;

    /**
     * Shared by all instances. determineMIMEType locks it around each lookup.
     */
    private static final MimetypesFileTypeMap mimeTypesMap =
        new MimetypesFileTypeMap ();

    private static final String commandName = "GET";

    protected HTTPGETCommand (URL url) {
        this.url = url;
    }
    
    /**
     * Tries, in order: a query with a matching stylesheet, the file itself, the path's index.html,
     * then an entry inside a zip file. Any candidate outside the document root gets 404.
     */
    public void run (OutputStream os) {

        // Pull the path apart.
        String logicalPath = url.getPath ();

        // Get the site root from the properties file
        String siteRootName = Properties.get ("greenbox.docserver.root");
        if (siteRootName == null) {
            Log.append (Text.get ("greenbox.http.no_doc_root_prop"));
            HTTPError.outputError (500, os);
            return;
        }

        docRoot = FileSupport.getDirectory (siteRootName);
        if (docRoot == null) {
            Log.append (Text.get ("greenbox.http.no_doc_root"));
            HTTPError.outputError (500, os);
            return;
        }

        // Check if this is a query, compute the XSL filename
        if (url.getQuery() != null) {
            // A query whose stylesheet is missing, unreadable or outside the root falls through to
            // plain file serving.
            File stylesheet = getXSLFile();
            if (isInsideDocRoot(stylesheet) && stylesheet.canRead()) {
                serveQuery(stylesheet,os);
                return;
            }
        }
        
        // Search for a physical path for this URL.
        String physicalPath = siteRootName + logicalPath;
        File localFile = FileSupport.getFile (physicalPath);
        if (localFile != null && !isInsideDocRoot (localFile)) {
            HTTPError.outputError(404,os);
            return;
        }
        if (localFile != null ) {
            serveFile (localFile,os);
            return;
        }
        
        // Try to use the given URL as a directory and serve the
        // index.html file if we have one.
        File newLocalFile =  FileSupport.getFile (physicalPath + "index.html");
        // The path is appended as is, so only a logical path ending in '/' reaches a directory's
        // index.html.
        if (newLocalFile != null && !isInsideDocRoot (newLocalFile)) {
            HTTPError.outputError(404,os);
            return;
        }
        if (newLocalFile != null ) {
            serveFile(newLocalFile,os);
            return;
        }
        
        // The URL may be split across a doc.zip boundary and its path 
        // component may not exist locally.
        int indexOfZipFile = logicalPath.indexOf('/', 1);
        // The split is at the second '/'. "/manual/ch1/a.html" looks for root + "/manual.zip" and
        // the entry "ch1/a.html". A single-segment path has no entry part and gets 404.
        if (indexOfZipFile == -1 || indexOfZipFile == logicalPath.length()) {
            HTTPError.outputError(404,os);
            return;
        }
        
        String logicalZipFilePath = logicalPath.substring(0, indexOfZipFile);
        String zippedFilePath = logicalPath.substring(indexOfZipFile +1);
        
        String physicalZipFilePath = siteRootName + logicalZipFilePath + ".zip";
        
        // Try to load the zip file to see if it is there.  If not, we have
        // nothing.
        File actualZipFile = FileSupport.getFile (physicalZipFilePath);
        
        // If we have an actual zip file, try to extract the file with the
        // zippedFilePath and provide that.
        if (actualZipFile != null && isInsideDocRoot (actualZipFile)) {
            serveFileFromZipFile (zippedFilePath, actualZipFile.getPath (), os);
            return;
        } else {
            // If not, say "404 Not Found"
            HTTPError.outputError(404,os);
            return;
        }
    }

    /**
     * Tells whether the file lies within the document root.
     */
    private boolean isInsideDocRoot (File file) {
        // Canonical paths resolve ".." and symbolic links before the check. The separator is
        // appended so that root /srv/docs does not accept /srv/docs2/a. An IOException counts as
        // outside.
        try {
            String root = docRoot.getCanonicalPath ();
            String path = file.getCanonicalPath ();
            String prefix = root.endsWith (File.separator) ?
                root : root + File.separator;
            return path.equals (root) || path.startsWith (prefix);
        } catch (IOException ioe) {
            return false;
        }
    }

    private String determineMIMEType (String file) {
        synchronized (mimeTypesMap) {
            return mimeTypesMap.getContentType (file);
        }
    }

    /**
     * Reads the whole file into memory, since HTTPOutput needs its length for the header.
     */
    private void serveFile (File localFile, OutputStream os) {

        byte[] buffer = null;

        if (!localFile.canRead()) {
            Log.append (Text.get ("greenbox.not_readable") +' '+
                    localFile.getPath ());
            HTTPError.outputError (500, os);
            return;
        }    
        String mimeType = this.determineMIMEType (localFile.getPath ());

        // Read the whole file.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(
                new BufferedInputStream( new FileInputStream (localFile) ));
            
            buffer = new byte [(int)localFile.length ()];
            dis.readFully (buffer);

        }
        catch (FileNotFoundException e) {
            // File Not found HTTP Error 404
            HTTPError.outputError(404,os);
            return;
        }
        catch (IOException ie) {
            // I/O error
            Log.append (Text.get ("greenbox.not_readable") +' '+ 
                    localFile.getPath ());
            HTTPError.outputError(500,os);
            try {
                dis.close();
            } catch (IOException e) {
                Log.append (Text.get ("greenbox.close_failed") +' '+ localFile.getPath ());
            }
            return;
        }

        // cleanup... explicitly close the file, if possible.
        try {
            dis.close();
        }
        catch (IOException e) {
            Log.append (Text.get ("greenbox.close_failed") +' '+ 
                    localFile.getPath ());
            HTTPError.outputError(500,os);
            return;
        }

        HTTPOutput.output (os, buffer, mimeType);
    }

    /**
     * Serves one entry of a zip file. The entry name is the '/' separated path after the zip
     * segment.
     */
    private void serveFileFromZipFile (String zippedFilePath, 
            String physicalZipFilePath, OutputStream os) {

        byte[] buffer = null;
        // The MIME type follows the entry name, not the zip file name.
        String mimeType = this.determineMIMEType (zippedFilePath);

        // Look up the entry by its '/' separated path inside the zip file.
        ZipFile zf = null;
        try {
            zf = new ZipFile (physicalZipFilePath);
        } catch (IOException ioe) {
            Log.append (Text.get ("greenbox.open_failed") +' '+ 
                    physicalZipFilePath);
            HTTPError.outputError (500, os);
            return;
        }
        try {
            DataInputStream dis = null;
            try {
                ZipEntry entry = zf.getEntry(zippedFilePath);
                if (entry == null) {
                    Log.append (Text.get ("greenbox.open_failed") +' '+ 
                                zippedFilePath);
                    HTTPError.outputError (404, os);
                    return;
                }
                InputStream is = zf.getInputStream(entry);
                dis = new DataInputStream( new BufferedInputStream( is ));
                buffer = new byte [(int)entry.getSize ()];

            }
            catch (FileNotFoundException e) {
                // File Not found HTTP Error 404
                HTTPError.outputError(404,os);
                return;
            }
            catch (IOException ie) {
                // IO error
                Log.append (Text.get ("greenbox.open_failed") +' '+ 
                            zippedFilePath);
                HTTPError.outputError(500,os);
                return;
            }

            try {
                dis.readFully(buffer);
            } catch (IOException ioe) {
                Log.append (Text.get ("greenbox.not_readable") +' '+ 
                        physicalZipFilePath +' '+ zippedFilePath);
                HTTPError.outputError (500, os);
                return;
            }

            // cleanup... explicitly close the file, if possible.
            try {
                dis.close();
            } catch (IOException e) {
                Log.append (Text.get ("greenbox.close_failed") +' '+
                             physicalZipFilePath +' '+ zippedFilePath);
                HTTPError.outputError(500,os);
                return;
            }
        } finally {
            try {
                zf.close();
            } catch (IOException e) {
                Log.append (Text.get ("greenbox.close_failed") +' '+ physicalZipFilePath);
            }
        }
        HTTPOutput.output (os, buffer, mimeType);
    }

    /**
     * Replaces the extension of the URL path with .xsl, or
     * appends .xsl if the path has no extension.
     */
    private File getXSLFile () {
        String addressPath = url.getPath();
        // Only the last dot of the file name counts. "/r/list.html" becomes "/r/list.xsl", and
        // "/r/list" becomes "/r/list.xsl" too.
        int extIndex = addressPath.lastIndexOf('.');
        File retval = null;
        if (extIndex > addressPath.lastIndexOf('/')) {
           String stylesheetPath = 
               addressPath.substring(0,extIndex) + ".xsl";
           retval = new File(docRoot, stylesheetPath);
        } else {
            String stylesheetPath = addressPath + ".xsl";
            retval = new File(docRoot, stylesheetPath);
        }
        return retval;
    }
    
    private void serveQuery (File stylesheet, OutputStream os) {

        HTTPQuery query = new HTTPQuery (docRoot);
        // initialize returns an HTTP status. Anything other than 200 is sent back as the error
        // response.
        int qerrcode = query.initialize (url.getQuery());
        if (qerrcode != 200) {
            HTTPError.outputError(qerrcode, os);
            return;
        }
        Document xslRes = query.getTransformedResults (stylesheet);
        XMLOutputter outputter = new XMLOutputter (Format.getPrettyFormat ());
        if (xslRes == null) {
            Debug.append ("Null Query Results (Possible XSL parse error: " +
                          stylesheet.getName () + ")");
            HTTPError.outputError(500, os);
        }
        else if(outputter == null) {
            Debug.append ("Null XML Outputter");
            HTTPError.outputError(500, os);
        }
        else {
            try {
                HTTPOutput.output (os, outputter.outputString (xslRes).getBytes ("UTF-8"),
                                   "text/html");
            }
            catch (IOException ioe) {
                Debug.append ("XML Outputter IOException: "+
                              ioe.getMessage ());
            }
            catch (Exception e) {
                Debug.append ("Got unknown exception.\n"+
                              e.getMessage ());
            }
        }
    }


    /**
     * Exposes the private MIME lookup. url.getFile includes any query string.
     */
    public static String TESTdetermineMIMEType (URL url) {
        return new HTTPGETCommand (url).determineMIMEType (url.getFile ());
    }
    
    protected static String getCommandName () {
        return HTTPGETCommand.commandName;
    }

}
