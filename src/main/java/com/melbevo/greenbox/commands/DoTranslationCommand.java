package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.TranslationJobFactory;
import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Exit;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.ThreadPool.Processor;
import com.melbevo.greenbox.util.ThreadPool.ThreadPool;

import java.io.File;

/**
 * Creates a translation job from its arguments and queues it on a pool shared by all instances. It
 * then either waits for the result or returns at once.
 */
public class DoTranslationCommand implements Command {
    private static final String commandName = "DoTranslation";

    /**
     * States if the Quit command was called.
     */
    private static volatile boolean shuttingDown = false;

    /**
     * The thread pool for translation jobs.
     */
    private static final ThreadPool pool;
    static {
        // If the property is missing or not an integer, parseInt throws and the default of 2
        // stays. Zero or negative counts also fall back to 2.
        int threads = 2;
        try {
            threads = Integer.parseInt(Properties.get("greenbox.translation.threads"));
        } catch (NumberFormatException e) {
            Debug.append("greenbox.translation.threads is not an integer.");
        }
        pool = new ThreadPool(threads > 0 ? threads : 2, TranslationProcessor.class);
    }

    /**
     * Set the shutdown flag.
     * @param shutdown True when a Quit command was made.
     */
    private static void setShutdown(boolean shutdown) {
        // The lock is the interned literal held in commandName.
        synchronized (commandName) {
            shuttingDown = shutdown;
        }
    }

    /**
     * A delayed shutdown. The translation threads are
     * checked to see if they are idle. If they are then
     * the GreenBox code can safely shutdown.
     */
    public static void shutdown() {
        // Set the shutdown flag.
        setShutdown(true);

        // The sleep doubles each pass: 1 s, 2 s, 4 s and so on. The loop stops once the pool is
        // idle, once Quit is cancelled, or once the doubled amount passes 14 days (1,209,600,000
        // ms). That happens after 21 sleeps, about 24 days in total. If shutdown is still set at
        // that point, the process exits even with jobs running.
        new Thread(new Runnable() {
            public void run() {
                // The amount of time to sleep between checks.
                int amount = 1000;

                do {

                    try {
                        // Sleep for a specific amount.
                        Thread.sleep(amount);
                    } catch (InterruptedException e) {}

                    // Increase the amount of time to sleep.
                    amount *= 2;

                    // Check the conditions of shuttingDown and the pool idle.
                } while ((amount <= 1000 * 60 * 60 * 24 * 14) && shuttingDown && !pool.isIdle());

                // Check to see if we should be shutting down.
                if (shuttingDown) {
                    // Do the exit.
                    Exit.exit(0);
                }
            }
        }).start();
    }

    /**
     * States if help was called.
     */
    private boolean wantHelp = false;

    /**
     * The job ID for this command.
     */
    private long jobID = TranslationJobFactory.NO_JOB;
    /**
     * States if the translation should be done synchronously.
     */
    private boolean synchronousTranslation = true;

    /**
     * The file source for any input type.
     */
    private File file = null;

    protected DoTranslationCommand(String[] args) {
        // "help" is honoured only while debugging. Otherwise jobID stays 0 and run reports
        // NoSuchJob.
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
            wantHelp = Debug.debugging();
        } else if (args == null || args.length < 5) {
            return;
        } else {
            String[] jobArgs = null;
            // Arguments after the fifth go to the translator. With exactly five, jobArgs stays
            // null.
            if (args.length > 5) {
                jobArgs = new String[args.length-5];
                for (int i = 0; i < jobArgs.length; i++) {
                    jobArgs[i] = args[i+5];
                }
            }

            // Per the help text, the order is input file, output file, input type, output type.
            jobID = TranslationJobFactory.createJob(args[0], args[1], args[2], args[3], jobArgs);
            // Only "true", in any case, gives a synchronous run. Any other value, including null,
            // gives an asynchronous one.
            synchronousTranslation = Boolean.valueOf(args[4]).booleanValue();
        }
    }

    /**
     * This is the streamed-file form: input type, output type, sync flag, then translator
     * arguments.
     */
    protected DoTranslationCommand(String[] args, File file) {
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
            wantHelp = Debug.debugging();
        } else if (args == null || args.length < 3) {
            return;
        } else {
            String[] jobArgs = null;
            if (args.length > 3) {
                jobArgs = new String[args.length-3];
                for (int i = 0; i < jobArgs.length; i++) {
                    jobArgs[i] = args[i+3];
                }
            }

            this.file = file;

            jobID = TranslationJobFactory.createJob(file, args[0], args[1], jobArgs);
            synchronousTranslation = Boolean.valueOf(args[2]).booleanValue();
        }
    }

    private DoTranslationCommand() {}

    /**
     * Run the command and that's all the implementer
     * needs to do.
     */
    public Response run() {

        Response response = new Response();

        // Every run clears the flag, even help or a failed job. The shutdown thread's final check
        // then sees false and does not exit.
        if (shuttingDown) {
            // If the user restarts translations then we
            // must restart activity.
            setShutdown(false);
        }

        if (wantHelp) {
            response.setText(
                "DoTranslation [inputFileName] [outputFileName] [inputType] \n"
                +"\t[outputType] [true|false] [args...]: Do a translation.\n"
                +"\tTranslates the input file putting the translated file into\n"
                +"\tthe output file. The input file must be of the inputType\n"
                +"\tand the output file will be of the output type if a\n"
                +"\ttranslation exists. A synchronous translation will be done\n"
                +"\tif the fourth argument is true, asynchronous if false.\n"
                +"\tTranslations are placed in a queue to be processed when\n"
                +"\ta thread is available. This limits the number of processes\n"
                +"\tspawned by GreenBox and keeps the load reasonable on a machine.\n"
                +"\tFinally if the translator takes any arguments they are\n"
                +"\tgiven last. Returns the jobID if no error.\n"
                +"\tNOTE: In general asynchronous translations are preferred over\n"
                +"\tsynchronous translations.\n"
                +"\nDoTranslation [inputType] [outputType] [true|false] [args...]\n"
                +"\tSimilar to the above version but the input file is\n"
                +"\tstreamed after the XML. The result is available\n"
                +"\tthrough GetFile.\n"
                +"\n\tNOTE: If the Quit command has been invoked this command\n"
                +"\twill cancel the Quit.\n"
            );
        } else if (jobID == TranslationJobFactory.NO_JOB) {
            // No job was created, e.g. because of missing arguments.
            response.setStatus("NoSuchJob");
        } else {

            // The job is polled every 3 s. An interrupt stops the wait, and the last status read
            // then decides the result.
            if (synchronousTranslation) {
                // Run this job and get the status of the job at the end.

                // Add the jobID to the queue.
                pool.add(new Long(jobID));

                // Set the jobID on the response.
                response.setJobID(jobID);

                int status;

                // Get the status on this job.
                status = TranslationJobFactory.getJobStatusCode(jobID);

                // Wait while the job is still pending.
                while (status == Process.PROCESS_IDLE || status == Process.PROCESS_RUNNING) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Debug.append("DoTranslationCommand.run(): A thread was interrupted while sleeping.");
                        break;
                    }

                    status = TranslationJobFactory.getJobStatusCode(jobID);
                }

                // Set whether the translation worked.
                if (
                        (status == Process.PROCESS_FAILED)
                        ||
                        (status == Process.PROCESS_PROCESS_FAILED)
                        ||
                        (status == Process.PROCESS_KILLED)
                        ||
                        (status == Process.PROCESS_INTERRUPTED)
                ) {
                    response.setStatus("CommandFailed");
                } else {
                    response.setStatus("Success");
                }

                // Handle anything else.
                GetStatusCommand.getStatus(jobID, response);

            } else {
                // Success here means only that the job was queued, not that it finished.
                pool.add(new Long(jobID));

                // Set the jobID on the response.
                response.setJobID(jobID);

                // Set whether the translation worked.
                response.setStatus("Success");
            }
        }

        return response;
    }

    public static String getCommandName() {
        return commandName;
    }

    public static class TranslationProcessor implements Processor {
        public void process(Object job) {
            // The pool passes back the Long added in run. Anything else would fail this cast.
            TranslationJobFactory.startJob((Long)job);
        }
    }
}
