package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;

/**
 * Command to kill a background job. Returns the status of
 * the job. Blocks until the thread is dead.
 */
public class KillJobCommand implements Command {
	private static final String commandName = "KillJob";
	
	// Command parameters:
	private boolean wantHelp = false;
	/**
	 * Zero means the job id was missing or could not be parsed.
	 */
	private long jobID = TranslationJobFactory.NO_JOB;
	
	public Response run() {
		Response response = new Response();
		
		if(wantHelp) {
			response.setText("KillJob [jobID]: Kills a job. Returns the job status.\n"+
					"	The command blocks until the process is dead.");
		} else if(jobID == TranslationJobFactory.NO_JOB) {
			// Missing job ID argument. Return code "absent argument".
			response.setStatus("AbsentArgument");
		} else {
			// Got job id.
			TranslationJobFactory.killJob(jobID);
			// Success is set after the kill. getStatus then replaces it with NoSuchJob for an
			// unknown id, or adds the job's final message, output and exit value.
			response.setStatus("Success");
			GetStatusCommand.getStatus(jobID,response);
		}
	
		return response;
	}
	
	/**
	 * @param args Arguments for the command. For instance:
	 * "9999".
	 */
	protected KillJobCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			wantHelp = Debug.debugging();
		} else if(args != null && args.length > 0 && args[0] != null){
			try {
				// A non-numeric id is only logged. jobID stays 0, so run answers AbsentArgument.
				jobID = Long.parseLong(args[0]);
			} catch(NumberFormatException e) {
				Debug.append("KillJobCommand.java NumberFormatException occurred for \"jobID\".");
			}
		}
	}
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private KillJobCommand() {}
}
