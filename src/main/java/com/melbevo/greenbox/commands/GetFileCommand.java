/*
 * Answers the GetFile command for a translation job: the constructor parses a job ID and a
 * selector from the arguments into fields, and run() uses them to attach an indexed file, the
 * destination file or the log file to the response, or to list the job's file names as text.
 * CommandFactory builds it through the String[] constructor; a lone help argument gives usage text
 * only while debugging is on.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;

public class GetFileCommand implements Command {
    private static final String commandName = "GetFile";

    /**
     * States if help was called.
     */
    private boolean wantHelp = false;

    /**
     * States if the dest file is wanted.
     */
    private boolean wantDest = false;

    /**
     * States is the log file is wanted.
     */
    private boolean wantLog = false;

    /**
     * States if the list of files is wanted.
     */
    private boolean wantList = false;

    /**
     * the index for GetFile.
     */
    private int index = -1;

    /**
     * The jobID for GetFile.
     */
    private long jobID = TranslationJobFactory.NO_JOB;

    public Response run() {
        Response response = new Response();

        if (wantHelp) {
            response.setText("GetFile [jobID] [#|dest|list|log]: returns a file.\n"
                             +"# returns an indexed file from the list.\n"
                             +"dest returns the product file, list returns a list\n"
                             +"of product files, and log returns the log file.\n"
                             +"GetFile 0 is the same as GetFile dest.\n"
                             +"AbsentArgument is returned if an argument is missing\n"
                             +"or bad. NoSuchJob is returned if the jobID doesn't map\n"
                             +"to a job."
                             );
        } else if (jobID == TranslationJobFactory.NO_JOB) {
            // Reached when fewer than two arguments came in or the job ID did not parse as a long.
            response.setStatus("AbsentArgument");
        } else {
            // Only one branch runs, checked in this order; a selector that matched none, or a
            // negative number such as -1, leaves the response with no file, text or status.
            if (index >= 0) {
                response.setFile(TranslationJobFactory.getFile(jobID, index));
            } else if (wantDest) {
                response.setFile(TranslationJobFactory.getDestinationFile(jobID));
            } else if (wantLog) {
                response.setFile(TranslationJobFactory.getLogfile(jobID));
            } else if (wantList) {
                String[] names;
                names = TranslationJobFactory.getFilenames(jobID);

                // A missing or empty name list is taken to mean the job does not exist.
                if (names == null || names.length == 0) {
                    response.setStatus("NoSuchJob");
                } else {
                    StringBuffer buf = new StringBuffer();

                    // Newlines go only between names, so three names give two separators and no
                    // trailing newline.
                    for (int i = 0; i < names.length; i++) {
                        if (i > 0) {
                            buf.append('\n');
                        }
                        buf.append(names[i]);
                    }

                    response.setText(buf.toString());

                    response.setStatus("Success");
                }
            }
        }

        return response;
    }

    protected GetFileCommand(String[] args) {
        if (args != null && args.length > 0) {
            if (args[0] != null && args[0].equals("help")) {
                wantHelp = Debug.debugging();
            } else if (args.length > 1) {
                try {
                    // A bad job ID leaves NO_JOB, but the selector is still parsed; run() then
                    // reports AbsentArgument whatever the selector was.
                    jobID = Long.parseLong(args[0]);
                } catch (NumberFormatException e) {
                    Debug.append("GetFileCommand.java NumberFormatException occurred for \"jobID\".");
                }
                if (args[1] != null) {
                    try {
                        // A numeric selector becomes the index, so arguments "12 3" ask for file 3
                        // of job 12; only when parsing fails is the word matched against dest,
                        // list and log, and any other word sets nothing.
                        index = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        if (args[1].equals("dest")) {
                            wantDest = true;
                        } else if (args[1].equals("list")) {
                            wantList = true;
                        } else if (args[1].equals("log")) {
                            wantLog = true;
                        }
                    }
                }
            }
        }
    }

    public static String getCommandName() {
        return commandName;
    }

    private GetFileCommand() {}
}
