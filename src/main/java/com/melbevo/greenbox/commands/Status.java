/*
 * String constants for the status element of a Response, which commands set and readers compare
 * against. The private constructor keeps the class from being instantiated.
 */
package com.melbevo.greenbox.commands;

public class Status {
    public static final String SUCCESS         = "Success";
    public static final String NO_SUCH_JOB     = "NoSuchJob";
    public static final String NO_SUCH_COMMAND = "NoSuchCommand";
    public static final String COMMAND_FAILED  = "CommandFailed";
    public static final String ABSENT_ARGUMENT = "AbsentArgument";
    public static final String SHUTTING_DOWN   = "ShuttingDown";
    public static final String UNKNOWN_HOST    = "UnknownHost";
    public static final String IOEXCEPTION     = "IOException";
    
    private Status() {
    }
}
