package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;

/**
 * Command to initiate a shutdown of GreenBox.
 */
public class Quit implements Command {
	
	private static final String commandName = "Quit";
	
	// Command parameters:
	private boolean wantHelp = false;
	// Set for "help" even while debugging is off, when no help text is given.
	private boolean helpAsked = false;
	
	public Response run() {
		Response response = new Response();

		if(wantHelp) {
			response.setText("Quit: Initiates a shutdown of GreenBox.\n");
		} else if(!helpAsked) {
			// Shutdown is started through DoTranslationCommand.
			DoTranslationCommand.shutdown();
		}
		
		// Success is returned for both help and shutdown, whatever the shutdown does. "help" never
		// shuts down.
		response.setStatus("Success");
		return response;
	}

	/**
	 * @param args Arguments for the command.
	 */
	protected Quit(String[] args) {
		if(args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
			helpAsked = true;
			wantHelp = Debug.debugging();
		}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private Quit() {}
}
