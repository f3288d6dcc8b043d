package com.melbevo.greenbox;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Exit;
import com.melbevo.greenbox.util.FileSupport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ShutdownHandler mearly exits the server when it receives a request to
 * shutdown from the shutdown client.
 */
public class ShutdownHandler implements Server.ClientHandler 
{
    /**
     * @param inputstream The input stream for this client socket.
     * @param outputstream The output stream for this client socket.
     *
     * Reads the input stream and terminates the server if the input stream
     * starts with the word "SHUTDOWN".  Will ignore all other data.
     * 
     * Will <b>not</b> close the inputstream or outputstream when done.
     * 
     */
    public void run( InputStream inputstream, OutputStream outputstream)
    {
        if( inputstream == null) {
            Debug.append( "No InputStream to ShutdownHandler.run()");
            return;
        }
        if( outputstream == null) {
            Debug.append( "No OutputStream to ShutdownHandler.run()");
            return;
        }

        byte[] fileBytes = FileSupport.readFile( inputstream);
        if( fileBytes == null) {
            Debug.append( "ShutdownHandler: Input stream contained no contents.");
            return;
        }

        String data = new String( fileBytes);
        if( data.startsWith( "SHUTDOWN")) {
            Exit.exit( 0);
        }
    }
}
