package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Version;

/**
 * Command to determine if the GreenBox server is alive. Returns
 * GreenBox version information.
 */
public class PingCommand implements Command {
	private static final String commandName = "Ping";
	
	// Command parameters:
	private boolean wantHelp = false;
	/**
	 * Built once when the class loads. Later changes to "greenbox.cut" are not shown by Ping.
	 */
	private static final String response = Version.getCopyright() + '\n' + "Build: " + Properties.get("greenbox.cut");
	
	public Response run() {
		Response response = new Response();
		
		if(wantHelp) {
			response.setText("Ping: returns GreenBox version information.");
		} else {
			response.setStatus("Success");
			// Qualified because the local Response variable hides this static field.
			response.setText(PingCommand.response);
		}
		
		return response;
	}
	
	/**
	 * @param args Arguments for the command.
	 */
	protected PingCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			wantHelp = Debug.debugging();
		}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private PingCommand() {}
}
