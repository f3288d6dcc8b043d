package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Text;
import com.melbevo.greenbox.util.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * The HTTPOutput takes raw output, puts an HTTP header in front of it,
 * and then writes the whole thing out.
 */
public class HTTPOutput {
    
    /**
     * Writes the content with a "200" status line.
     */
    public static void output (OutputStream os, byte[] buffer,
                               String mimeType) {
        output (os, buffer, mimeType, 200, Text.get ("greenbox.http.200"));
    }

    /**
     * Writes the content with the given status code and description.
     */
    public static void output (OutputStream os, byte[] buffer,
                               String mimeType, int code, String desc) {
        
        // Create the HTTP header
        String headerString = "HTTP/1.1 " + String.valueOf (code) +" "+ desc +"\r\n"+
            "Date: "+ new Date () +"\r\n"+
            "Server: "+ Version.getProductName () +"/"+
            Version.getVersion () +"\r\n"+
            "Content-length: "+ ((buffer != null) ? buffer.length : 0) +"\r\n"+
            "Content-type: "+ mimeType +"\r\n\r\n";
        
        // Output the HTTP header
        try {
            // The blank line that ends headerString separates header from body. Content-length is
            // 0 when buffer is null. getBytes uses the platform default charset.
            os.write(headerString.getBytes ());
            if (buffer != null)
                os.write (buffer);
            os.flush ();
        }
        catch (IOException ioe) {
            // Write failures are only logged, and the caller is not told.
            Debug.append("HTTPOutput.output() threw an exception.\n" +ioe.getMessage ());
        }
    }
}
