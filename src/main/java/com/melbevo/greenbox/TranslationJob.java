/*
 * Represents one translation of a file by an external program chosen for an input and output type
 * pair. A constructor looks up the translator and fixes the input and output files, either from
 * given names or as temp files with the translator's suffixes. It then calls initialize, which
 * draws a job ID, derives the log file name and builds the argument list and the Process.
 * doTranslation runs that process unless killProcess came first, the getters report its status,
 * exit value and output, and cleanup deletes temp files, the log file and, for temp output, the
 * product files. When no translator matches, the constructor returns early, leaving jobID at
 * NO_JOB and process null.
 */
package com.melbevo.greenbox;

import com.melbevo.greenbox.translators.Translator;
import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Process;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class TranslationJob implements Serializable {

    private static final String NO_TRANSLATOR    = "greenbox.no_translator";
    private static final String DELETE_FAILED    = "greenbox.delete_failed";
    private static final String NO_BASE_ATTRIBUTE= "greenbox.no_base";
    private static final String NO_REMOVE_ATTRIBUTE= "greenbox.no_remove";
    private static final String CREATE_FAILED    = "greenbox.create_failed";

    private static final String INPUT_FLAG       = "greenbox.input.flag";
    private static final String LOGFILE_BASE     = "greenbox.logfile.base";
    private static final String LOGFILE_BASE_USE_OUTPUT= "greenbox.logfile.base.output";
    private static final String LOGFILE_REMOVESUFFIX= "greenbox.logfile.removeSuffix";
    private static final String LOGFILE_SUFFIX   = "greenbox.logfile.suffix";
    private static final String OUTPUT_FLAG      = "greenbox.output.flag";

    /**
     * Marks a job that was never initialized; getNextJobID never hands this value out.
     */
    public static final long    NO_JOB           = 0L;

    /**
     * Shared by all jobs; getNextJobID locks on this object so concurrent calls do not interleave
     * inside getNext.
     */
    private static JobID currentJobID = new JobID();

    private long   jobID = NO_JOB;

    private File             inputFile       = null;
    private File             outputFile      = null;
    private boolean          inputFileIsTemp = false;
    private boolean          outputFileIsTemp= false;
    /**
     * Paths of the files the job produced, read through getFile and getFilenames; a constructor
     * sets it to the output path alone, and setFilenames may replace it.
     */
    private String[]         filenames       = null;
    private Process          process         = null;
    private String[]         translatorArguments = null;

    /**
     * Creation time in milliseconds, returned by getTimestamp.
     */
    private long             timestamp       = System.currentTimeMillis();

    private boolean          killed          = false;

    private String           logfilename     = null;

    /**
     * Loops so that 0, the NO_JOB value, is never returned as an ID.
     */
    private static long getNextJobID()
    {
        long nextJobID = NO_JOB;
        
        while( nextJobID == NO_JOB) {
            synchronized( currentJobID) {
                nextJobID = currentJobID.getNext();
            }
        }
        return nextJobID;
    }

    protected TranslationJob( String inputFileName, String outputFileName, String inputType, String outputType, String[] options)
    {
        Translator translator = Translators.getTranslator( inputType, outputType);
        if( translator == null) {
            Log.append( Text.get(NO_TRANSLATOR)+ " " +inputType+ " : " +outputType);
            return;
        }

        if( inputFileName != null) {
            inputFile = new File( inputFileName);
        }
        if( outputFileName != null) {
            outputFile = new File( outputFileName);
            filenames = new String[1];
            filenames[0] = outputFile.getPath();
        }

        initialize( translator, options);
    }

    /**
     * Takes over the supplied file as the job's input by moving it with renameTo into a new temp
     * file with the translator's input suffix. The output becomes a new temp file with the output
     * suffix. Both files are flagged as temp, so cleanup deletes them.
     */
    protected TranslationJob( File inputFileContents, String inputType, String outputType, String[] options) 
    {
        Translator translator = Translators.getTranslator( inputType, outputType);
        if( translator == null) {
            Log.append( Text.get(NO_TRANSLATOR)+ " " +inputType+ " : " +outputType);
            return;
        }

        try {
            String outputSuffix = translator.getOutputSuffix();
            // A suffix such as "pdf" becomes ".pdf"; a null suffix falls back to "out" as the
            // temp-file suffix.
            if( outputSuffix != null && !outputSuffix.startsWith( ".")) {
                outputSuffix = "." + outputSuffix;
            }

            outputFile = File.createTempFile( "GreenBoxOut", outputSuffix==null ? "out" : outputSuffix);
        } 
        catch (IOException ioe) {
            Log.append( Text.get(CREATE_FAILED)+ "GreenBoxOut");
            Log.append( ioe.getMessage());
            return;
        }
        try {
            String inputSuffix = translator.getInputSuffix();
            if( inputSuffix != null && !inputSuffix.startsWith( ".")) {
                inputSuffix = "." + inputSuffix;
            }

            File temp = File.createTempFile( "GreenBoxIn", inputSuffix==null ? "in" : inputSuffix);
            // When the move fails, the empty temp file is removed and the supplied file is used in
            // its place; it is still flagged as temp below, so cleanup deletes it.
            if( !inputFileContents.renameTo( temp)) {
                Debug.append( "Failed to rename " +inputFileContents.getPath()+ " to " +temp.getPath());
                temp.delete();
                inputFile = inputFileContents;
            }
            else {
                inputFile = temp;
            }
        } 
        catch (IOException ioe) {
            Log.append( Text.get(CREATE_FAILED)+ "GreenBoxOut");
            Log.append( ioe.getMessage());
            // The output temp file already exists at this point, so it is removed before giving
            // up.
            outputFile.delete();
            return;
        }
        filenames = new String[1];
        filenames[0] = outputFile.getPath();

        inputFileIsTemp = true;
        outputFileIsTemp = true;

        initialize( translator, options);
    }

    /**
     * Must run after inputFile and outputFile are set, because both the log file name and the
     * argument list are built from them.
     */
    private void initialize( Translator translator, String[] options) 
    {
        jobID = getNextJobID();

        String inputFlag = translator.getAttributeValue( Properties.get( INPUT_FLAG));
        String outputFlag = translator.getAttributeValue( Properties.get( OUTPUT_FLAG));
        logfilename = getLogfileName( translator);

        // Leaves room for the two flags, the two paths and every option; the filled part is then
        // copied into an array of exact size.
        String[] tmpArgs = new String[ 4 + ((options==null) ? 0 : options.length)];
        int actualCount = 0;
        
        // Empty or missing flags, paths and options are dropped. With input flag "-i", output flag
        // "-o", files a.txt and b.pdf and options {"-v", ""}, the arguments are -i a.txt -o b.pdf
        // -v.
        if( inputFlag!=null && inputFlag.length()>0) {
            tmpArgs[actualCount++] = inputFlag;
        }
        if( inputFile!=null && inputFile.getPath().length()>0) {
            tmpArgs[actualCount++] = inputFile.getPath();
        }
        if( outputFlag!=null && outputFlag.length()>0) {
            tmpArgs[actualCount++] = outputFlag;
        }
        if( outputFile!=null && outputFile.getPath().length()>0) {
            tmpArgs[actualCount++] = outputFile.getPath();
        }
        
        if( options!=null) {
            for( int i=0; i<options.length; i++) {
                if( options[i] != null && options[i].length() > 0) {
                    tmpArgs[actualCount++] = options[i];
                }
            }
        }

        translatorArguments = new String[actualCount];
        for( int i=0; i<actualCount; i++) {
            translatorArguments[i] = tmpArgs[i];
        }

        process = translator.createProcess( translatorArguments);
    }

    protected void doTranslation()
    {
        // Does nothing after killProcess, or when construction created no process.
        if( !killed && process != null) {
            process.run();
        }
    }

    protected void killProcess()
    {
        if( process != null) {
            process.kill();
        }
        // Set even when there is no process, so a later doTranslation is skipped and getStatus
        // reports PROCESS_KILLED.
        killed = true;
    }

    protected void cleanup()
    {
        if( inputFileIsTemp) {
            if( inputFile!=null) {
                if( inputFile.exists()) {
                    if( !inputFile.delete()) {
                        Log.append( Text.get( DELETE_FAILED) +' '+ inputFile.getPath());
                    }
                }
            }
        }
        if( outputFileIsTemp) {
            if( outputFile!=null) {
                if( outputFile.exists()) {
                    if( !outputFile.delete()) {
                        Log.append( Text.get( DELETE_FAILED) +' '+ outputFile.getPath());
                    }
                }
            }
        }
        // The log file is deleted for every job, whether or not its files are temp.
        File logfile = getLogfile();
        if( logfile != null) {
            if( logfile.exists()) {
                if( !logfile.delete()) {
                    Log.append( Text.get( DELETE_FAILED) +' '+ logfile.getPath());
                }
            }
        }
        // The product files are deleted only where the job chose the output file itself.
        if( filenames != null && outputFileIsTemp) {
            for( int i=0; i<filenames.length; i++) {
                File file = new File( filenames[i]);
                if( file!=null) {
                    if( file.exists()) {
                        if( !file.delete()) {
                            Log.append( Text.get( DELETE_FAILED) +' '+ file.getPath());
                        }
                    }
                }
            }
        }
    }

    protected long getJobID()
    {
        return jobID;
    }

    protected int getStatus()
    {
        // The killed flag overrides whatever status the process reports.
        if( killed) {
            return Process.PROCESS_KILLED;
        }
        return( process==null ? Process.PROCESS_IDLE : process.getProcessStatus());
    }

    protected int getExitValue()
    {
        return( process==null ? -1 : process.getExitStatus());
    }

    protected String getStdout()
    {
        return( process==null ? null : process.getStdout());
    }

    protected String getStderr()
    {
        return( process==null ? null : process.getStderr());
    }

    protected File getDestinationFile()
    {
        return outputFile;
    }

    protected File getFile( int id)
    {
        // Valid ids run from 0 to filenames.length - 1; any other id, or a null filenames array,
        // gives null.
        if( filenames==null || id<0 || (id+1)>filenames.length) {
            return null;
        }
        return new File( filenames[id]);
    }

    protected long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Joins the process's command words with single spaces; words that contain spaces are not
     * quoted.
     */
    protected String getCommand()
    {
        if( process == null) {
            return null;
        }
        else {
            String[] command = process.getCommand();

            if( command == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer();
            for( int i=0; i<command.length; i++) {
                sb.append( command[i]);

                if( i < (command.length-1)) {
                    sb.append( ' ');
                }
            }

            return new String( sb);
        }
    }

    /**
     * Places the log file in the output file's directory, or resolves the bare name against the
     * working directory when there is no output file. A null name yields null.
     */
    protected File getLogfile()
    {
        String name = getLogfileName();
        File result = null;
        if( name == null) {
            return null;
        }
        if( outputFile == null) {
            result = new File( name);
        }
        else {
            result = new File( outputFile.getParentFile(), name);
        }
        return result;
    }

    protected String getLogfileName()
    {
        return logfilename;
    }

    /**
     * Builds the log file name from translator attributes. The base is the output file's name when
     * the base attribute equals the configured output marker, and the input file's name otherwise.
     * Its last extension is dropped unless the remove-suffix attribute reads false, and a missing
     * attribute counts as true. The suffix attribute is then appended with one leading dot, so
     * input report.tex with suffix "log" gives report.log. Returns null when there is neither a
     * base name nor a suffix.
     */
    private String getLogfileName( Translator translator) 
    {
        String base = translator.getAttributeValue( Properties.get( LOGFILE_BASE));
        if( base == null) {
            Debug.append( Text.get( NO_BASE_ATTRIBUTE) +' '+ translator.getIdentity());
        }
        boolean baseIsOutput = base!=null && base.equals( Properties.get( LOGFILE_BASE_USE_OUTPUT));

        String removeSuffix = translator.getAttributeValue( Properties.get( LOGFILE_REMOVESUFFIX));
        if( removeSuffix == null) {
            Debug.append( Text.get( NO_REMOVE_ATTRIBUTE) +' '+ translator.getIdentity());
        }
        boolean doRemoveSuffix = (removeSuffix==null) ? true : Boolean.valueOf( removeSuffix).booleanValue();

        String suffix = translator.getAttributeValue( Properties.get( LOGFILE_SUFFIX));

        String basename = baseIsOutput ? (outputFile != null ? outputFile.getName() : null)
                                       : (inputFile  != null ? inputFile.getName()  : null);

        if( (basename != null) && doRemoveSuffix) {
            int dotPos = basename.lastIndexOf( ".");
            if( dotPos > 0) {
                basename = basename.substring( 0, dotPos);
            }
            else if( dotPos == 0) {
                basename = "";
            }
        }
        if( suffix != null) {
            if( basename == null) {
                // Without a base name the suffix is used as it stands, with no dot added.
                basename = suffix;
            }
            else {
                basename += (suffix.charAt( 0)=='.' ? suffix : "." +suffix);
            }
        }
        return basename;
    }

    protected void setFilenames( String[] files) {
        filenames = files;
    }

    protected String[] getFilenames() {
        return filenames;
    }

    /**
     * Produces IDs equal to the millisecond clock times 100 plus a counter. A call in a new
     * millisecond returns nowTick*100 and resets the counter. Each further call in the same
     * millisecond adds the next count, so three calls at tick 1000 after a call in an earlier tick
     * give 100000, 100001 and 100002. The constructor records the current tick, so a first call in
     * that same millisecond already adds 1.
     */
    private static class JobID {
        private long count;
        private long lastTick;

        public JobID()
        {
            reset();
        }

        private void reset()
        {
            count = 0L;
            lastTick = System.currentTimeMillis();
        }

        public long getNext()
        {
            long nowTick = System.currentTimeMillis();
            long result = nowTick*100;

            if( nowTick == lastTick) {
                count++;
                result += count;
            }
            else {
                count = 0;
                lastTick = nowTick;
            }
            return result;
        }
    }
}
