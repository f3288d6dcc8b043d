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
     * These fields cache Class objects so that each name goes through loadClass only once. They
     * start null. The command classes are filled during static initialisation, and
     * stringArrayClass and fileClass on first use.
     */
    static Class helpCommandClass;
    static Class removeJobCommandClass;
    static Class doTranslationCommandClass;
    static Class getClassesCommandClass;
    static Class getFileCommandClass;
    static Class getInputsCommandClass;
    static Class getNodeCommandClass;
    static Class getOutputsCommandClass;
    static Class getStatusCommandClass;
    static Class getTranslationPairsCommandClass;
    static Class getLogfileNameCommandClass;
    static Class killJobCommandClass;
    static Class pingCommandClass;
    static Class propertyCommandClass;
    static Class quitClass;
    static Class setFilesCommandClass;
    static Class stringArrayClass;
    static Class fileClass;

    /**
     * Put the commands into the hashtable.
     */
    static {
        // Help is registered only if debugging is on when this class loads, and the check is never
        // repeated. Without it, a "Help" lookup finds no entry and returns null.
        if (Debug.debugging()) {
            commandTable.put(HelpCommand.getCommandName(), (helpCommandClass == null) ? (helpCommandClass = loadClass("com.melbevo.greenbox.commands.HelpCommand")) : helpCommandClass);
        }
        // Keys come from each class's getCommandName, so two classes with the same name would
        // leave only the later one. A missing class throws NoClassDefFoundError here, and
        // CommandFactory then fails to initialise.
        commandTable.put(RemoveJobCommand.getCommandName(),(removeJobCommandClass == null) ? (removeJobCommandClass = loadClass("com.melbevo.greenbox.commands.RemoveJobCommand")) : removeJobCommandClass);
        commandTable.put(DoTranslationCommand.getCommandName(),(doTranslationCommandClass == null) ? (doTranslationCommandClass = loadClass("com.melbevo.greenbox.commands.DoTranslationCommand"))  : doTranslationCommandClass);
        commandTable.put(GetClassesCommand.getCommandName(),(getClassesCommandClass == null) ? (getClassesCommandClass = loadClass("com.melbevo.greenbox.commands.GetClassesCommand")) : getClassesCommandClass);
        commandTable.put(GetFileCommand.getCommandName(),(getFileCommandClass == null) ? (getFileCommandClass = loadClass("com.melbevo.greenbox.commands.GetFileCommand")) : getFileCommandClass);
        commandTable.put(GetInputsCommand.getCommandName(),(getInputsCommandClass == null) ? (getInputsCommandClass = loadClass("com.melbevo.greenbox.commands.GetInputsCommand")) : getInputsCommandClass);
        commandTable.put(GetNodeCommand.getCommandName(),(getNodeCommandClass == null) ? (getNodeCommandClass = loadClass("com.melbevo.greenbox.commands.GetNodeCommand")) : getNodeCommandClass);
        commandTable.put(GetOutputsCommand.getCommandName(),(getOutputsCommandClass == null) ? (getOutputsCommandClass = loadClass("com.melbevo.greenbox.commands.GetOutputsCommand")) : getOutputsCommandClass);
        commandTable.put(GetStatusCommand.getCommandName(),(getStatusCommandClass == null) ? (getStatusCommandClass = loadClass("com.melbevo.greenbox.commands.GetStatusCommand")) : getStatusCommandClass);
        commandTable.put(GetTranslationPairsCommand.getCommandName(),(getTranslationPairsCommandClass == null) ? (getTranslationPairsCommandClass = loadClass("com.melbevo.greenbox.commands.GetTranslationPairsCommand")) : getTranslationPairsCommandClass);
        commandTable.put(GetLogfileNameCommand.getCommandName(),(getLogfileNameCommandClass == null) ? (getLogfileNameCommandClass = loadClass("com.melbevo.greenbox.commands.GetLogfileNameCommand")) : getLogfileNameCommandClass);
        commandTable.put(KillJobCommand.getCommandName(),(killJobCommandClass == null) ? (killJobCommandClass = loadClass("com.melbevo.greenbox.commands.KillJobCommand")) : killJobCommandClass);
        commandTable.put(PingCommand.getCommandName(),(pingCommandClass == null) ? (pingCommandClass = loadClass("com.melbevo.greenbox.commands.PingCommand")) : pingCommandClass);
        commandTable.put(PropertyCommand.getCommandName(),(propertyCommandClass == null) ? (propertyCommandClass = loadClass("com.melbevo.greenbox.commands.PropertyCommand")) : propertyCommandClass);
        commandTable.put(Quit.getCommandName(),(quitClass == null) ? (quitClass = loadClass("com.melbevo.greenbox.commands.Quit")) : quitClass);
        commandTable.put(SetFilesCommand.getCommandName(),(setFilesCommandClass == null) ? (setFilesCommandClass = loadClass("com.melbevo.greenbox.commands.SetFilesCommand")) : setFilesCommandClass);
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
        // This is the binary name Class.forName accepts for String[]. If two threads fill the
        // cache at once, both store the same Class.
        Class[] sig = {stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass};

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
        Class[] sig = {stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass,
                        fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass};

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

    /**
     * Loads a class by name, turning a ClassNotFoundException
     * into a NoClassDefFoundError.
     * @param name The name of the class.
     * @return The Class object.
     * @throws NoClassDefFoundError When the name can't be related to anything.
     */
    static Class loadClass(String name) {
        // Turning the checked exception into an Error lets this be called inside the field
        // initialiser expressions above.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
