/*
 * Parses a job ID from the first argument and asks TranslationJobFactory.removeJob to drop that
 * job, mapping its boolean result to Success or CommandFailed.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;

/**
 * Command to remove a job from the translation job table.
 */
public class RemoveJobCommand implements Command {
	private static final String commandName = "RemoveJob";
	
	// Command parameters:
	private boolean wantHelp = false;
	/**
	 * NO_JOB stays here when the argument is missing or not a number, which run() reports as
	 * AbsentArgument.
	 */
	private long jobID = TranslationJobFactory.NO_JOB;

	public Response run() {
		Response response = new Response();

		
		if(wantHelp) {
			response.setText("RemoveJob [jobID]: Removes a job from the job table.\n" +
					"	Success is returned if the job was removed, CommandFailed\n" +
					"	if the job is running or idle. Such a job should be killed\n" +
					"	before it can be removed.\n");
		} else if(jobID != TranslationJobFactory.NO_JOB) {
			if(TranslationJobFactory.removeJob(jobID)) {
				response.setStatus("Success");
			} else{
				response.setStatus("CommandFailed");
			}
		} else {
			response.setStatus("AbsentArgument");
		}
		
		return response;
	}
	
	/**
	 * @param args Arguments for the command. For instance:
	 * "8888".
	 */
	protected RemoveJobCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			// With debugging off, "help" leaves jobID at NO_JOB, so run() answers AbsentArgument
			// instead of help text.
			wantHelp = Debug.debugging();
		} else if(args != null && args.length > 0 && args[0] != null){
			try {
				// Input such as "abc" throws NumberFormatException, which is only logged through
				// Debug.append.
				jobID = Long.parseLong(args[0]);
			} catch(NumberFormatException e) {
				Debug.append("RemoveJobCommand.java NumberFormatException for \"jobID\".");
			}
		}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private RemoveJobCommand() {}
}
