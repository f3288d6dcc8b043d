package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;

/**
 * Command to get help on a command. 
 * 
 * help [commandName]
 */
public class HelpCommand implements Command {
	
	private static final String commandName = "help";
	
	// Command parameters:
	private boolean wantHelp = false;
	private String command = null;

	public Response run() {
		// Stays null when no command was named and debugging is off, so run can return null.
		Response response = null;
		
		if(wantHelp) {
			response = new Response();
			response.setText("help [commandName]: returns help on the given command.\n"+
					"	If no command name is given help on all commands is given.");
		} else if(command != null){
			// The target command is built with the single argument "help", and its response is
			// returned as is.
			Command cmd = CommandFactory.getCommandObject(command,new String[] { "help" } );
			response = cmd.run();
		}

		return response;
	}
	
	/**
	 * @param args Arguments for the command.
	 */
	protected HelpCommand(String[] args) {
		if(args == null || args.length == 0 || args[0] == null) {
			wantHelp = Debug.debugging();
		} else {
			command = args[0];
		}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private HelpCommand() {}
}
