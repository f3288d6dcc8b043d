package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Set;

/**
 * Maps command names to implementing classes and builds instances by reflection. Every registered
 * class needs a declared constructor taking String[]. A class used with a file also needs one
 * taking (String[], File).
 */
public class CommandFactory {

    /**
     * A Hashtable that holds the command name as the key
     * and the class that implements the command as the value.
     */
    private static Hashtable commandTable = new Hashtable();

    /**
     * Put the commands into the hashtable.
     */
    static {
        // Help is registered only if debugging is on when this class loads, and the check is never
        // repeated. Without it, a "Help" lookup finds no entry and returns null.
        if (Debug.debugging()) {
            commandTable.put(HelpCommand.getCommandName(), HelpCommand.class);
        }
        // Keys come from each class's getCommandName, so two classes with the same name would
        // leave only the later one. A missing class throws NoClassDefFoundError here, and
        // CommandFactory then fails to initialise.
        commandTable.put(RemoveJobCommand.getCommandName(), RemoveJobCommand.class);
        commandTable.put(DoTranslationCommand.getCommandName(), DoTranslationCommand.class);
        commandTable.put(GetClassesCommand.getCommandName(), GetClassesCommand.class);
        commandTable.put(GetFileCommand.getCommandName(), GetFileCommand.class);
        commandTable.put(GetInputsCommand.getCommandName(), GetInputsCommand.class);
        commandTable.put(GetNodeCommand.getCommandName(), GetNodeCommand.class);
        commandTable.put(GetOutputsCommand.getCommandName(), GetOutputsCommand.class);
        commandTable.put(GetStatusCommand.getCommandName(), GetStatusCommand.class);
        commandTable.put(GetTranslationPairsCommand.getCommandName(), GetTranslationPairsCommand.class);
        commandTable.put(GetLogfileNameCommand.getCommandName(), GetLogfileNameCommand.class);
        commandTable.put(KillJobCommand.getCommandName(), KillJobCommand.class);
        commandTable.put(PingCommand.getCommandName(), PingCommand.class);
        commandTable.put(PropertyCommand.getCommandName(), PropertyCommand.class);
        commandTable.put(Quit.getCommandName(), Quit.class);
        commandTable.put(SetFilesCommand.getCommandName(), SetFilesCommand.class);
    }

    /**
     * Get an object that implements the given command and pass
     * the arguments to it.
     * @param commandName The name of the command to run. No need to
     * validate this. Returns null if no such command.
     * @param args The arguments you want to give to the given command. Null
     * if no arguments.
     * @return The Command that can be run.
     */
    public static Command getCommandObject(String commandName, String[] args) {
        return getCommandObject(commandName, args, null);
    }

    /**
     * Get an object that implements the given command and pass
     * the arguments to it.
     * @param commandName The name of the command to run. No need to
     * validate this. Returns null if no such command.
     * @param args The arguments you want to give to the given command. Null
     * if no arguments.
     * @param file The file that is used for the DoTranslationCommand. If the
     * command name is any other one then this argument is ignored.
     * @return The Command that can be run.
     */
    public static Command getCommandObject(String commandName, String[] args, File file) {
        if (commandName == null) {
            Debug.append("CommandFactory.getCommandObject() null commandName.");
            return null;
        }

        // Hashtable lookup uses String.equals, so names match exactly and case-sensitively.
        Class commandClass = (Class)commandTable.get(commandName);

        if (commandClass == null) {
            Debug.append("CommandFactory.getCommandObject() no \"" + commandName + "\" in command table.");
            return null;
        }

        // A null file selects the String[] constructor. Any non-null file requires a (String[],
        // File) constructor, so a command without one yields null.
        if (file == null) {
            return getCommandObject(commandClass, args);
        } else {
            return getCommandObject(commandClass, args, file);
        }

    }

    /**
     * Get an object that implements the given command and pass
     * the arguments to it.
     * @param args The arguments you want to give to the given command. Null
     * if no arguments.
     * @return The Command that can be run.
     */
    private static Command getCommandObject(Class commandClass, String[] args) {
        Class[] sig = {String[].class};

        // Get the constructor object.
        Constructor con = null;

        try {
            // getDeclaredConstructor finds the protected constructors too, and this class shares
            // their package, so newInstance may call them.
            con = commandClass.getDeclaredConstructor(sig);
        } catch (NoSuchMethodException e) {
            Debug.append("CommandFactory.getCommandObject() no such constructor on " + commandClass.getName());
        }

        if (con == null) {
            Debug.append("CommandFactory.getCommandObject() no constructor.");
            return null;
        }

        Command command = null;

        Object[] arguments = new Object[1];

        // The array is wrapped in an Object[] so newInstance receives it as one argument rather
        // than spreading its elements as separate arguments.
        arguments[0] = args;

        try {
           command = (Command)con.newInstance(arguments);
        } catch (Exception e) {
            Debug.append("CommandFactory.getCommandObject() exception\n" + e.toString());
        }

        return command;
    }

    /**
     * Get an object that implements the given command and pass
     * the arguments to it.
     * @param args The arguments you want to give to the given command. Null
     * if no arguments.
     * @param file The file that is used for the DoTranslationCommand. If the
     * command name is any other one then this argument is ignored.
     * @return The Command that can be run.
     */
    private static Command getCommandObject(Class commandClass, String[] args, File file) {
        Class[] sig = {String[].class, File.class};

        // Get the constructor object.
        Constructor con = null;

        try {
            con = commandClass.getDeclaredConstructor(sig);
        } catch (NoSuchMethodException e) {
            Debug.append("CommandFactory.getCommandObject() no such constructor on " + commandClass.getName());
        }

        if (con == null) {
            Debug.append("CommandFactory.getCommandObject() no constructor.");
            return null;
        }

        Command command = null;

        Object[] arguments = new Object[2];

        arguments[0] = args;
        arguments[1] = file;

        try {
           command = (Command)con.newInstance(arguments);
        } catch (Exception e) {
            Debug.append("CommandFactory.getCommandObject() exception\n" + e.toString());
        }

        return command;
    }

    /**
     * Returns the name of all the Commands.
     * @return The names of the commands.
     */
    public static String[] getCommandNames() {
        Set keys = commandTable.keySet();

        if (keys == null) {
            return null;
        }

        // The order follows Hashtable iteration, not the order of registration.
        return (String[])keys.toArray(new String[keys.size()]);
    }
}
