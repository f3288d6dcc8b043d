/*
 * Answers the GetLogfileName command by asking TranslationJobFactory for the log file name of the
 * job whose ID is the first argument, returning it as text with a Success status. A lone help
 * argument gives usage text only while debugging is on.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;

public class GetLogfileNameCommand implements Command {
    private static final String commandName = "GetLogfileName";

    /**
     * States if help was called.
     */
    private boolean wantHelp = false;

    /**
     * The jobID.
     */
    private long jobID = TranslationJobFactory.NO_JOB;

    public Response run() {
        Response response = new Response();

        if (wantHelp) {
            response.setText("GetLogfileName [jobID]: gets the log file name for the given job.\n"
                             +"\tReturns NO_JOB text if the job doesn't exist."
                             );
        } else if (jobID == TranslationJobFactory.NO_JOB) {
            // NO_JOB here means the ID was missing, null or not a long.
            response.setStatus("AbsentArgument");
        } else {
            String text = TranslationJobFactory.getLogfileName(jobID);

            // A null name is read as the job not existing.
            if (text != null) {
                response.setText(text);
                response.setStatus("Success");
            } else {
                response.setStatus("NoSuchJob");
            }
        }

        return response;
    }

    protected GetLogfileNameCommand(String[] args) {
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
            wantHelp = Debug.debugging();
        } else if (args != null && args.length > 0 && args[0] != null) {
            try {
                // Parse failure is only logged, leaving jobID at NO_JOB so run() answers
                // AbsentArgument.
                jobID = Long.parseLong(args[0]);
            } catch (NumberFormatException e) {
                Debug.append("GetLogFileNameCommand.java NumberFormatException occurred for \"jobID\".");
            }
        }
    }

    public static String getCommandName() {
        return commandName;
    }

    private GetLogfileNameCommand() {}
}
