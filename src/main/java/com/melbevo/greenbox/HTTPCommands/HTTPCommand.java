package com.melbevo.greenbox.HTTPCommands;

import java.io.OutputStream;

/**
 * The <code>HTTPCommand</code> interface is used to construct an object
 * with its own "run" behavior that is rendered at the end of an HTTP task.
 */

public interface HTTPCommand {
    
    /**
     * Runs the command and writes the response.
     * @param os the output stream object.
     */
    public void run (OutputStream os);
}
