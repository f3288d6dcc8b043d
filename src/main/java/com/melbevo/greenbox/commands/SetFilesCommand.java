/*
 * Command that records the files a translation job produced. The constructor parses the arguments
 * into a job ID and file names, and run() turns them into a Response carrying either help text or
 * a status that says whether TranslationJobFactory accepted them.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;

public class SetFilesCommand implements Command {
    
    static final private String commandName = "SetFiles";
    
    private boolean wantHelp  = false;
    private long    jobID     = TranslationJobFactory.NO_JOB;
    private String[] filenames = null;
    
    public Response run() {
        Response response = new Response();
        if (wantHelp) {
            response.setText("SetFiles [jobID] [filename] [filename] ...: sets the files produced by a job.");
        } else if (jobID == TranslationJobFactory.NO_JOB) {
            response.setStatus(Status.ABSENT_ARGUMENT);
        } else if (!TranslationJobFactory.setFilenames(jobID, filenames)) {
            response.setStatus(Status.NO_SUCH_JOB);
        } else {
            // Success
            response.setStatus(Status.SUCCESS);
        }
        return response;
    }
    
    /**
     * At least two arguments are needed: {"42", "a.txt", "b.txt"} gives jobID 42 and filenames
     * {"a.txt", "b.txt"}, while a lone "42" leaves jobID at NO_JOB, so run() reports an absent
     * argument.
     */
    protected SetFilesCommand(String[] args) {
        if (args != null && args.length > 0) {
            if (args[0] != null && args[0].equals("help")) {
                // Help is honoured only while debugging; otherwise wantHelp stays false and run()
                // reports an absent argument.
                wantHelp = Debug.debugging();
            } else if (args.length > 1) {
                // args[0] is the jobID, and the rest are filenames.
                try {
                    jobID = Long.parseLong(args[0]);
                } catch (NumberFormatException numberFormatException) {
                    // An unparsable job ID leaves jobID at NO_JOB, so run() reports an absent
                    // argument even though the file names are still copied.
                    Debug.append("SetFilesCommand.java NumberFormatException occurred for \"jobID\".");
                }
                filenames = new String[args.length -1];
                for (int i = 1; i < args.length; i++) {
                    filenames[i-1] = args[i];
                }
            }
        }
    }
        
    public static String getCommandName() {
        return commandName;
    }

    private SetFilesCommand() {
    }
}
