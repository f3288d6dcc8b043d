package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Text;

/**
 * Command to return the status of a job. If no such
 * job exists then the status "NoSuchJob" is returned.
 */
public class GetStatusCommand implements Command {
	private static final String commandName = "GetStatus";
	
	// Command parameters:
	private boolean wantHelp = false;
	/**
	 * Zero stands for "no job id". A missing, "0" or non-numeric argument leaves it here and gives
	 * AbsentArgument.
	 */
	private long jobID = TranslationJobFactory.NO_JOB;

	public Response run() {
		Response response = new Response();

		
		if(wantHelp) {
			response.setText("GetStatus [jobID]: gets the status of a job.\n"+
					"	Returns NO_JOB text if the job doesn't exist.");
		} else if(jobID == TranslationJobFactory.NO_JOB) {
			// Missing job ID argument. Return code "absent argument".
			response.setStatus("AbsentArgument");
		} else {
			// Got job id.
			response.setStatus("Success");
			getStatus(jobID,response);
		}
		
		return response;
	}

	/**
	 * Also used by KillJobCommand. It overrides the caller's status with NoSuchJob when the job is
	 * unknown.
	 */
	public static void getStatus(long jobID, Response response) {
		// An unknown job is detected by comparing the status text with the localised no-job
		// message. The status is fetched again below when the job exists.
		if(jobID == TranslationJobFactory.NO_JOB || TranslationJobFactory.getJobStatus(jobID).equals(Text.get("greenbox.no_job"))) {
			response.setStatus("NoSuchJob");
		} else {
			response.setJobMessage(TranslationJobFactory.getJobStatus(jobID));
			response.setJobStdout(TranslationJobFactory.getJobStdout(jobID));
			response.setJobStderr(TranslationJobFactory.getJobStderr(jobID));
			response.setJobExitValue(TranslationJobFactory.getJobExitValue(jobID));
		}
	}
	
	/**
	 * @param args Arguments for the command. For instance:
	 * "8888".
	 */
	protected GetStatusCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			// Help is only honoured while debugging.
			wantHelp = Debug.debugging();
		} else if(args != null && args.length > 0 && args[0] != null){
			try {
				jobID = Long.parseLong(args[0]);
			} catch(NumberFormatException e) {
				Debug.append("GetStatusCommand.java NumberFormatException occurred for \"jobID\".");
			}
		}
	}

	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private GetStatusCommand() {}
}
