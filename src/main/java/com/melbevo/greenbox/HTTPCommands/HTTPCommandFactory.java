package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Debug;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Hashtable;
import java.util.Set;

/**
 * The HTTPCommandFactory creates <code>HTTPCommand</code> objects.
 * It can return a command based on the command name.
 */

public class HTTPCommandFactory {
    
    /**
     * Maps a request method name, such as "GET", to the command class that handles it.
     */
    private static Hashtable commandTable = null;

    static {
        commandTable = new Hashtable ();
        // The key comes from HTTPGETCommand itself, so the table and the command agree on the
        // name.
        commandTable.put (HTTPGETCommand.getCommandName (), HTTPGETCommand.class);
    }

    /**
     * Returns the correct command object based on the commandName.
     * @param commandName the protocol command name, for example PUT, or GET
     * @param url the url from the con object.
     * @return the command for the correct match, or null.
     */
    public static HTTPCommand getCommandObject (String commandName,
                                                URL url) {
        if (commandName == null) {
            Debug.append("HTTPCommandFactory.getCommandObject() null commandName.");
            return null;
        }
        // Lookup is by exact string, so names are case-sensitive.
        Class clazz = (Class)commandTable.get (commandName);
        if (clazz == null) {
            Debug.append("HTTPCommandFactory.getCommandObject() no \"" +
                         commandName + "\" in command table.");
            return null;
        }
        return getCommandObject (clazz, url);
    }

    /**
     * Creates a command object of the given class through its
     * <code>URL</code> constructor.
     * @param clazz a <code>java.lang.Class</code> instance.
     * @param url the url from the con object.
     * @return the new command, or null.
     */
    private static HTTPCommand getCommandObject (Class clazz, URL url) {
        // A command class needs a constructor taking exactly one URL. getDeclaredConstructor finds
        // it even when it is protected, as in HTTPGETCommand.
        Class [] paramTypes = new Class [1];
        paramTypes[0] = URL.class;
        Constructor cons = null;
        try {
            cons = clazz.getDeclaredConstructor (paramTypes);
        } catch (NoSuchMethodException nsme) {
            Debug.append("HTTPCommandFactory.getCommandObject() no such constructor on "+
                         clazz.getName ());
        }

        if (cons == null) {
            Debug.append("HTTPCommandFactory.getCommandObject() no constructor.");
            return null;
        }

        HTTPCommand httpc = null;
        Object[] args = new Object [1];
        args[0] = url;
        try 
        {
            // Any failure during construction is logged and null is returned, the same as for a
            // missing constructor.
            httpc = (HTTPCommand)cons.newInstance (args);
        }
        catch (Exception iae) {
            Debug.append("HTTPCommandFactory.getCommandObject() exception\n" +
                         iae.toString ());
        }
    
        return httpc;
    }

    /**
     * Gets the names of all registered commands.
     * @return an array containing all command names or null.
     */
    public static String[] getCommandNames () {
        Set s = commandTable.keySet ();
        if (s == null)
            return null;
        return (String[])s.toArray (new String [s.size ()]);
    }
}
