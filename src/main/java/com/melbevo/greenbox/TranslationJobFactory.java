package com.melbevo.greenbox;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Exit;
import com.melbevo.greenbox.util.ExitListener;
import com.melbevo.greenbox.util.FileSupport;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <p><code>TranslationJobFactory</code> is a class that manages the
 * creation of <code>TranslationJob</code> objects.</p>
 * <p><code>TranslationObjects</code> exist in an internal table after
 * they have been created.  They stay there until they are removed with
 * the {@link #removeJob(long)} method or expire through
 * {@link #removeDormantJobs()}.</p> 
 */

public class TranslationJobFactory {

    /**
     * Property names for the two clean-up settings. Both are read once, in the static block below.
     */
    private static final String LIFESPAN_STR = "greenbox.lifespan";
    private static final String NAPTIME_STR  = "greenbox.naptime";
    
    /**
     * The job ID that never refers to a translation job.
     */
    public static final long NO_JOB = 0L;

    private static final String JOB_REMOVED = "greenbox.job_removed";

    /**
     * The classes that a saved job table holds; the serialization file may hold no other.
     */
    private static final String SAVED_CLASSES = "java.util.Hashtable;java.util.Map$Entry;" +
        "java.lang.Number;java.lang.Long;java.lang.String;java.lang.StringBuffer;java.io.File;" +
        "com.melbevo.greenbox.TranslationJob;com.melbevo.greenbox.util.Process;!*";

    private static final int NUM_STATUS_CODES = 8;
    
    /**
     * Indexed by job status code. getJobStatus looks messages up here, so index 0 must hold the
     * "no job" text that is returned for unknown IDs.
     */
    public static final String[] statusCodes = new String[NUM_STATUS_CODES];
    static {
        int i;
        // Every slot gets an empty string first, so a code with no message yields "" rather than
        // null.
        for (i=0; i<NUM_STATUS_CODES; i++)
            statusCodes[i] = "";
        statusCodes[0] = Text.get("greenbox.no_job");
        statusCodes[1] = Text.get("greenbox.job_idle");
        statusCodes[2] = Text.get("greenbox.job_running");
        statusCodes[3] = Text.get("greenbox.job_failed");
        statusCodes[4] = Text.get("greenbox.job_process_failed");
        statusCodes[5] = Text.get("greenbox.job_done");
        statusCodes[6] = Text.get("greenbox.job_interrupted");
        statusCodes[7] = Text.get("greenbox.job_killed");
    }

    /**
     * <p>The dormant job lifespan in milliseconds.</p>
     * <p>If this value is .leq. 0, then translation job
     * objects are kept around indefinitely.</p>
     * @see #removeDormantJobs()
     */
    private static final long LIFESPAN;

    /**
     * <p>The dormant job check delay in milliseconds.</p>
     * <p>Longer values here can protect a job from timing out
     * prematurely but at the expense of longer dormant processes.<br>
     * The shorter the interval, of course, the more dynamic our
     * process timeout can be, but again at the expense of increased
     * background work.</p>
     * <p>This value can also be zero.  In this case the
     * clean-up thread is not started.</p>
     */
    private static final long NAPTIME;

    static {
        /*
         * Initialize the dormant job lifespan.
         */
        long value = 0;
        // A missing property reaches Long.parseLong as null, which also throws
        // NumberFormatException. An absent or malformed value therefore leaves 0.
        try {
            value = Long.parseLong(Properties.get(LIFESPAN_STR));
        }
        catch (NumberFormatException nfe) {
                Debug.append("TranslationJobFactory.java NumberFormatException "+
                             "occurred for \"LIFESPAN\".");
        }
        LIFESPAN = value;
        
        /*
         * Initialize the background dormant process naptime.
         */
        value = 0;
        try {
            value = Long.parseLong(Properties.get(NAPTIME_STR));
        }
        catch (NumberFormatException nfe) {
                Debug.append("TranslationJobFactory.java NumberFormatException"+
                             " occurred for \"NAPTIME\".");
        }
        NAPTIME = value;

        /*
         * Start up the background process.
         */
        if ((LIFESPAN > 0) && (NAPTIME > 0)) {
            // The clean-up thread runs only when both values are positive. It loops forever and is
            // started once, at class initialization.
            new Thread(
                new Runnable () {
                    public void run () {
                        while (true) {
                            // An interrupted sleep just starts the next pass early.
                            try { Thread.sleep(NAPTIME); }
                            catch (InterruptedException ie) { }
                            // If this call arrives before class initialization has finished, it
                            // waits for it, so jobTable is set before the first pass uses it.
                            removeDormantJobs();
                        }
                    }
                }
            ).start();
        }
    }
    
    /**
     * Maps Long job IDs to TranslationJob objects. It is written to disk on exit and reloaded
     * during class initialization, so jobs survive a restart.
     */
    private static Hashtable jobTable;
    static {
        jobTable = new Hashtable();

        // Try to read in old job data
        
        /*
         * Find a "valid" dir to put a serialization file.
         * First create a list of "guess" candidates.
         */
        String candidates[] = new String[] {
            "/var/tmp",
            "/tmp",
            "/usr/tmp",
            "/WINNT",
            "/C:\\WINNT",
            Properties.get("user.home")+"/tmp",
            Properties.get("user.dir"),
            Properties.get("user.home") };
        // Null means no candidate was accepted. The serialization file then goes to the current
        // directory.
        File validDir = FileSupport.getValidDirectory(candidates);

        /*
         * If still no valid dir, use the current directory.
         */
        final File serFile = (validDir == null) ? 
            new File("GreenBox.ser") : new File(validDir, "GreenBox.ser");

        // Save the job table on exit
        Exit.addExitListener( new ExitListener() {
                // The whole table, including every job in it, is serialized here, so
                // TranslationJob must be serializable. A write failure is only logged.
                public void onExit () {
                    /*
                     * Attempt to serialize the Hashtable for saving
                     * job state.
                     */
                    try {
                        ObjectOutputStream os = new ObjectOutputStream(
                                new FileOutputStream(serFile));
                        os.writeObject(jobTable);
                        os.close();
                    }
                    catch (IOException ioe) {
                        Debug.append("Failed to write serialization file."+
                                                     '\n'+ ioe.getMessage());
                    }
                }
        } );

        /*
         * Attempt to read serialized jobTable.
         */
        FileInputStream fis = null;
        try {
            // On a first start there is no file. The resulting IOException is logged and the table
            // stays empty. So does a file that another user owns, or one that holds other classes.
            if (!Files.getOwner(serFile.toPath()).getName().equals(Properties.get("user.name")))
                throw new IOException(serFile.getPath() + " belongs to another user.");
            fis = new FileInputStream(serFile);
            ObjectInputStream is = new ObjectInputStream(fis);
            is.setObjectInputFilter(ObjectInputFilter.Config.createFilter(SAVED_CLASSES));
            Hashtable savedJobs = (Hashtable)is.readObject();
            is.close();

            // Re-register the saved jobs in the job table
            for (Iterator it = savedJobs.values().iterator(); it.hasNext();) {
                // Jobs are re-keyed from their own getJobID rather than from the saved keys.
                TranslationJob tj = (TranslationJob)it.next();
                addJob(tj);
            }
            
            is.close();
        }
        catch (IOException ioe) {
            Debug.append("Caught IOException reading serialized data."+
                                                 '\n'+ ioe.getMessage());
        }
        catch (ClassNotFoundException cnfe) {
            Debug.append("Serialization file is incompatible.");
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ioe) {
                    Debug.append("Failed to close serialization file.");
                }
            }
        }
    }
    
    /**
     * Keys by the boxed job ID. A job whose ID is already present replaces the earlier entry.
     */
    private static void addJob (TranslationJob tj) {
        synchronized (jobTable) {
            Long id = new Long(tj.getJobID());
            jobTable.put(id, tj);
        }
    }

    /**
     * Factory method that creates a job using:
     * @param inputFileName the name of the file to translate.
     * @param outputFileName the name of the translated file.
     * @param inputType the file type of the input.
     * @param outputType the file type of the output.
     * @param options the arguments for the translator.
     * @return the unique ID for this job.
     * @see #createJob(File,String,String,String[])
     * @see TranslationJob#TranslationJob(String,String,String,String,String[])
     * @see #getDestinationFile(long)
     */
    public static long createJob (String inputFileName, String outputFileName,
                          String inputType, String outputType,
                          String[] options) {
        // The ID returned is the one the new job reports. It is usable with every other method
        // here once addJob has run.
        TranslationJob tj = new TranslationJob(inputFileName, outputFileName,
                                               inputType, outputType,
                                               options);
        addJob(tj);
        return tj.getJobID();
    }
        
    
    /**
     * Factory method that creates a job using:
     * @param inputFile the file to translate.
     * @param inputType the file type of the input.
     * @param outputType the file type of the output.
     * @param options the arguments for the translator.
     * @return the unique ID for this job.
     * @see #createJob(String,String,String,String,String[])
     * @see TranslationJob#TranslationJob(File,String,String,String[])
     * @see #getDestinationFile(long)
     */
    public static long createJob (File inputFile, String inputType,
                          String outputType, String[] options) {
        TranslationJob tj = new TranslationJob(inputFile, inputType,
                                               outputType, options);
        addJob(tj);
        return tj.getJobID();
    }
        
    
    private static TranslationJob getJob (long jobID) {
        // ID 0 is reserved, so it returns null without touching the table.
        if (jobID == NO_JOB)
            return null;
        TranslationJob tj = null;
        // Same lock as the one used for removal and for the key snapshot in removeDormantJobs.
        synchronized (jobTable) {
            tj = (TranslationJob)jobTable.get(new Long(jobID));
        }
        return tj;
    }

    /**
     * Returns a job's status code.
     * @param jobID the identifying job ID.
     * @return the job's status code; or 0 if <b>jobID</b>
     * is not a valid ID.
     * @see TranslationJob#getStatus()
     */
    public static int getJobStatusCode (long jobID) {
        // Per-job reads lock the job object itself, so they do not interleave with other blocks
        // synchronized on that job.
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getStatus();
        }
        // 0 for an unknown ID, which getJobStatus maps to the "no job" message.
        return 0;
    }

    /**
     * Returns a job's status message.
     * @param jobID the identifying job ID.
     * @return the job's status message; or the "no job" message if
     * <b>jobID</b> is not a valid ID.
     * @see TranslationJob#getStatus()
     * @see #getJobStatusCode(long)
     * @see #statusCodes
     */
    public static String getJobStatus (long jobID) {
        // The status code doubles as the array index. For example, status 5 gives the
        // "greenbox.job_done" text.
        return statusCodes[getJobStatusCode(jobID)];
    }

    /**
     * Returns the stdout for a job.
     * @param jobID the identifying job ID.
     * @return the home-platform-specific stdout content String.
     * @see TranslationJob#getStdout()
     */
    public static String getJobStdout (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getStdout();
        }
        return null;
    }

    /**
     * Returns the stderr for a job.
     * @param jobID the identifying job ID.
     * @return the home-platform-specific stderr content String.
     * @see TranslationJob#getStderr()
     */
    public static String getJobStderr (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getStderr();
        }
        return null;
    }

    /**
     * Returns the exit value for a job.
     * @param jobID the identifying job ID.
     * @return the translation process's exit value.
     * @see TranslationJob#getExitValue()
     */
    public static int getJobExitValue (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getExitValue();
        }
        // -1 marks an unknown ID.
        return -1;
    }

    /**
     * Start a new translation job.
     * @param jobID the identifying job ID.
     * @see TranslationJob#doTranslation()
     */
    public static void startJob (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            tj.doTranslation();
    }

    /**
     * Kill a job (if running).
     * @param jobID the identifying job ID.
     * @see TranslationJob#killProcess()
     */
    public static void killJob (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            tj.killProcess();
    }

    /**
     * Removes a translation job from the job table and "cleans-up" its files.
     * @param jobID the identifying job ID.
     * @return true if successful.
     */
    public static boolean removeJob (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null) {
            int statusCode = tj.getStatus();
            // Running and idle jobs are kept
            if ( (statusCode != Process.PROCESS_RUNNING) &&
                    (statusCode != Process.PROCESS_IDLE)) {
                // The table entry is removed first. Cleanup of the job's files runs afterwards,
                // outside the table lock.
                synchronized (jobTable) {
                    jobTable.remove(new Long(jobID));
                }
                Debug.append(Text.get(JOB_REMOVED) +' '+
                    Long.toString(jobID) +" \"" + tj.getCommand() + "\".");
                tj.cleanup();
                return true;
            }
        }
        // False both for an unknown ID and for a job kept because of its status.
        return false;
    }

    /**
     * Removes every job whose timestamp is more than LIFESPAN ms old. With LIFESPAN 600000, a job
     * last active 11 minutes ago is killed and removed.
     */
    protected static void removeDormantJobs () {
        // Grow a list of job keys
        long[] keys;
        // Keys are copied under the lock, so the loop below can kill and remove jobs without
        // iterating a table that is changing.
        synchronized (jobTable) {
            Set s = jobTable.keySet();
            Iterator keysIter = s.iterator();
            int i = 0;
            keys = new long [s.size()];
            while (keysIter.hasNext())
                keys[i++] = ((Long)keysIter.next()).longValue();
        }

        // Remove all that have expired
        for (int i=0; i<keys.length; i++) {
            TranslationJob tj = getJob(keys[i]);
            if (tj == null) // unlikely - internal
                continue;
            long lastActive = 0L;
            // Check status/time
            synchronized (tj) {
                lastActive = tj.getTimestamp();
            }
            if ( (System.currentTimeMillis() - lastActive) > LIFESPAN) {
                // killJob runs before removeJob, because removeJob declines a job whose status is
                // still idle or running.
                killJob(keys[i]);
                removeJob(keys[i]);
            }
        }
    }

    /**
     * Returns the name of the logfile for a job.
     * @param jobID the identifying job ID.
     * @return the name of the job's log file.
     * @see TranslationJob#getLogfileName()
     * @see #getLogfile(long)
     * @see #getDestinationFile(long)
     */
    public static String getLogfileName (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getLogfileName();
        }
        return null;
    }

    /**
     * Returns the output file for a job.
     * @param jobID the identifying job ID.
     * @return the output file for a job.
     * @see TranslationJob#getDestinationFile()
     */
    public static File getDestinationFile (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getDestinationFile();
        }
        return null;
    }

    /**
     * Returns one of the input files for a job.
     * @param jobID the identifying job ID.
     * @param num the index of the file, starts from 0.
     * @return the Nth file in the list.
     * @see TranslationJob#getFile(int)
     */
    public static File getFile (long jobID, int num) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getFile(num);
        }
        return null;
    }

    /**
     * Returns the log file for a job.
     * @param jobID the identifying  job ID.
     * @return the log file for the job.
     * @see TranslationJob#getLogfile()
     * @see #getLogfileName(long)
     * @see #getDestinationFile(long)
     */
    public static File getLogfile (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getLogfile();
        }
        return null;
    }

    /**
     * Sets the filename list for the input files.
     * @param jobID the identifying  job ID.
     * @param filenames the file list.
     * @return true if successful.
     * @see TranslationJob#setFilenames(String[])
     */
    public static boolean setFilenames (long jobID, String[] filenames) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                tj.setFilenames(filenames);
                return true;
        }
        return false;
    }

    /**
     * Returns the filename list for the input files.
     * @param jobID the identifying  job ID.
     * @return the file list.
     * @see TranslationJob#getFilenames()
     */
    public static String[] getFilenames (long jobID) {
        TranslationJob tj = getJob(jobID);
        if (tj != null)
            synchronized (tj) {
                return tj.getFilenames();
        }
        return null;
    }
}
