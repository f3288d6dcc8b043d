package com.melbevo.greenbox.commands;

/**
 * Implementations are built by CommandFactory through a declared constructor that takes a
 * String[].
 */
public interface Command {

    /**
     * Run the command and that's all the implementer
     * needs to do.
     */
    public Response run();
}
