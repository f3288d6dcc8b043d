/*
 * Stops a locally running server from the command line. main reads the server port from the
 * properties and checks for a server there with an XML Ping. It then asks that port for the value
 * of greenbox.shutdown.port, takes the port number out of the reply and sends a bare SHUTDOWN
 * string to that second port. Requests to the main port are framed with Content-Length headers,
 * while the shutdown message is sent raw. The process exits with status 0 whether or not a server
 * was found.
 */
package com.melbevo.greenbox;

import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Properties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Main class for Shutdown TestClient.
 * Stops the server on the port specified in greenbox.properties.
 */
public class Shutdown {

    /**
     * Main entry point for shutdown.
     * 
     * @param argv arguments are ignored.
     * 
     * @throws IOException if communication with the server fails.
     */
    public static void main( String[] argv) throws IOException
    {
        // Stays 0 if the property value is not an integer; Integer.parseInt also throws
        // NumberFormatException on a null string, so a null value lands in the same branch.
        int port = 0;

        try {
            port = Integer.parseInt( Properties.get( "greenbox.port"));
        }
        catch (NumberFormatException nfe) {
            System.out.println( "TestClient.java NumberFormatException occurred for \"port\"." );
        }

        if (serverRunning( port)) {
            System.out.println( "A server is running. Terminating." );
            String result = sendCommand( buildXMLCommand( "Property greenbox.shutdown.port"), port, true);
            port = getPort( result);

            if (port != -1) {
                // With the reply flag false the bytes go out without a Content-Length header, and
                // the socket's output is half-closed after writing.
                sendCommand( "SHUTDOWN", port, false);
            }
        }
        else {
            System.out.println( "Server is not running. Exitting." );
        }

        System.exit( 0);
    }

    /**
     * Any completed Ping exchange counts as a running server; a refused connection or any other
     * IOException during the exchange yields false.
     */
    private static boolean serverRunning( int port)
    {
        try {
            sendCommand( buildXMLCommand( "Ping"), port, true);
            return true;
        }
        catch (IOException ioe) { /* an IOException here means no server was running */} 
        return false;
    }

    /**
     * Splits the command on whitespace: the first token becomes the command element and each later
     * token an arg element, in order. For "Property greenbox.shutdown.port" the packet holds
     * command Property and one arg. The command needs at least one token, otherwise nextToken
     * throws NoSuchElementException.
     */
    private static String buildXMLCommand( String command)
    {
        StringTokenizer st = new StringTokenizer( command);

        String operation = st.nextToken();
        String[] options = null;

        if (st.hasMoreElements()) {
            int i = 0;

            options = new String[st.countTokens()];
            while (st.hasMoreElements()) {
                options[i++] = st.nextToken();
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append( "<?xml version=\"1.0\"?>\n");
        sb.append( "<packet>\n");
        sb.append( "\t<command>");
        sb.append( operation);
        sb.append( "</command>\n");
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                sb.append( "\t<arg>");
                // A token written as two double quotes stands for an empty argument and yields an
                // empty arg element.
                if ( !options[i].equals( "\"\"")) {
                    sb.append( options[i]);
                }
                sb.append( "</arg>\n");
            }
        }
        sb.append( "</packet>\n\n");
        return new String( sb);
    }

    /**
     * Prefixes the data with a Content-Length header and a blank line; for 5 bytes the result is
     * "Content-Length: 5", then CR LF CR LF, then those 5 bytes, 26 bytes in all. Null input
     * returns null.
     */
    private static byte[] chunkData( byte[] data)
    {
        int k;
        char CR = 13;
        char LF = 10;

        if (data == null) {
            return null;
        }

        byte[] packet = new StringBuffer()
            .append( "Content-Length: ")
            .append( data.length)
            .append( CR)
            .append( LF)
            .append( CR)
            .append( LF)
            .toString().getBytes();

        byte[] newdata = new byte[data.length + packet.length];

        for (k = 0; k < packet.length; k++) {
            newdata[k] = packet[k];
        }
        
        for (k = 0; k < data.length; k++) {
            newdata[k + packet.length] = data[k];
        }

        return newdata;	
    }

    /**
     * Opens a new connection for each call and closes it in the finally block, even when writing
     * or reading throws.
     */
    private static String sendCommand( String xml, int port, boolean reply) throws IOException
    {
        byte[] tosend;
        Socket socket = new Socket( "localhost", port);
        byte[] response;
        try {
            InputStream inStream = socket.getInputStream();
            OutputStream outStream = socket.getOutputStream();

            if (reply) {
                tosend = chunkData( xml.getBytes());
                outStream.write( tosend);

                // The empty array produces a second chunk whose header reads Content-Length: 0,
                // sent after the framed command.
                tosend = chunkData( new byte[] {});
                outStream.write( tosend);
            }
            else {
                outStream.write( xml.getBytes());
                socket.shutdownOutput();
            }

            response = FileSupport.readFile( inStream);
        }
        finally {
            socket.close();
        }

        return (response == null) ? null : new String( response);
    }

    /**
     * Parses the reply as XML without validation and with external entities off, then reads the
     * trimmed text of the root's text child. It skips the first two whitespace-separated tokens
     * and parses the third, so "a b 8081" yields 8081. Every failure prints a message and returns
     * -1.
     */
    private static int getPort( String response)
    {
        Document doc = null;
        ByteArrayInputStream bais = new ByteArrayInputStream( response.getBytes());
        SAXBuilder builder = new SAXBuilder( false);
        // do not resolve external entities in the server response
        builder.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);

        try {
            doc = builder.build( bais);
        } 
        catch( IOException ioe) {
            System.out.println( "Failed to read message from client. " + ioe.getMessage());
            return -1;
        } 
        catch( JDOMException jde) {
            System.out.println( "Invalid XML file. " + jde.getMessage());
            return -1;
        }

        Element root = doc.getRootElement();
        String result;

        if (root == null) {
            System.out.println( "No root element in client message.");
            return -1;
        }

        Element text = root.getChild(( "text"));

        if (text == null) {
            System.out.println( "No \"text\" element in root node.");
            return -1;
        }

        result = text.getTextTrim();
        StringTokenizer st = new StringTokenizer( result);
        if( !st.hasMoreElements()) {
            System.out.println( "Malformed response \"" + result + "\".");
            return -1;
        }
        st.nextToken();

        if( !st.hasMoreElements()) {
            System.out.println( "Malformed response \"" + result + "\".");
            return -1;
        }
        st.nextToken();

        if( !st.hasMoreElements()) {
            System.out.println( "Malformed response \"" + result + "\".");
            return -1;
        }
        String portToken = st.nextToken();

        try {
            return Integer.parseInt( portToken);
        }
        catch( NumberFormatException nfe) {
            System.out.println( "\"" + portToken + "\" is not a parsable integer.");
        }

        return -1;
    }
}
