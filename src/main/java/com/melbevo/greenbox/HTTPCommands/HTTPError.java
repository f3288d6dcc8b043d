package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Text;

import java.io.OutputStream;

/**
 * The HTTPError writes an HTTP error answer: the status line for the
 * code and a short HTML page naming it.
 */
public class HTTPError {

    /**
     * Writes the error with the given status code.
     * @param code the HTTP status code, for example 404.
     * @param os the output stream object.
     */
    public static void outputError (int code, OutputStream os) {
        String desc = Text.get ("greenbox.http." + code);
        String body = "<html><head><title>" + code + " " + desc +
            "</title></head><body><h1>" + code + " " + desc +
            "</h1></body></html>\n";
        HTTPOutput.output (os, body.getBytes (), "text/html", code, desc);
    }
}
