package com.melbevo.greenbox.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * Manage the execution of a process through either the Java runtime, or 
 * optionally a class that extends the Process.Runnable class. This 
 * class takes an array of strings used to exec a new process, and 
 * accumulates the stdout and stderr in two StringBuffer objects. 
 */

public class Process implements Serializable {
    
    /**
     * The exit value that is kept when no exit value could be obtained. 
     */
    public final static int EXIT_UNKNOWN = -1;

    /**
     * The underlying process is null.
     */
    public final static int NO_PROCESS = 0;

    /**
     * The underlying process is idle, waiting to run.
     */
    public final static int PROCESS_IDLE = 1;

    /**
     * The underlying process is still running.
     */
    public final static int PROCESS_RUNNING = 2;

    /**
     * The underlying process failed to return zero exit code.
     */
    public final static int PROCESS_FAILED = 3;

    /**
     * This status means that an exception occurred while starting the 
	 * process. 
     */
    public final static int PROCESS_PROCESS_FAILED = 4;

    /**
     * The underlying process is done and the exit code returned was zero.
     */
    public final static int PROCESS_DONE = 5;

    /**
     * The underlying process was interrupted by another thread.
     */
    public final static int PROCESS_INTERRUPTED = 6;

    /**
     * The underlying process was killed by another thread. Note that this is 
	 * a value local to this class and not meant to be related to any 
	 * particular operating system process numbers or anything. This value 
	 * gets set if the kill() method is invoked while a process is 
	 * running. 
     */
    public final static int PROCESS_KILLED = 7;

    /**
     * Flag to indicate the state of this instance.
     */
    private volatile int status = PROCESS_IDLE;

    /**
     * The process to be run.
     */
    private String[] command = null;

    /**
     * The environment for the process.
     */
    private String[] envp = null;

    /**
     * A StringBuffer which will contain the standard output.
     */
    private StringBuffer stdout = new StringBuffer();

    /**
     * A StringBuffer which will contain the standard error.
     */
    private StringBuffer stderr = new StringBuffer();

    /**
     * A java class which will be run instead of a process. The command and 
	 * the envp will be ignored. Not serialized: a saved process is never 
	 * run again. 
     */
    private transient Runnable runnable = null;

    /**
     * The exit value of the process.
     */
    private int exitValue = EXIT_UNKNOWN;


    /**
     * The running operating-system process; not serialized. 
     */
    private transient volatile java.lang.Process process = null;


    /**
     * The thread in which the runnable is running.
     */
    private transient Thread thread = null;


    /**
     * Get the status of the instance.
     * 
     * @return One of:
     * <ul>
     *  <li>NO_PROCESS</li>
     *  <li>PROCESS_IDLE</li>
     *  <li>PROCESS_RUNNING</li>
     *  <li>PROCESS_FAILED</li>
     *  <li>PROCESS_PROCESS_FAILED</li>
     *  <li>PROCESS_DONE</li>
     *  <li>PROCESS_KILLED</li>
     * </ul>
     * In the last four cases, the process is done running.
     */
    public int getProcessStatus () {
        // Stays PROCESS_IDLE if run() found no command. A runnable that finishes without being
        // killed always ends as PROCESS_DONE, whatever it did.
        return this.status;
    }


    /**
     * Return the exit status. If the status is NO_PROCESS, or the Process 
     * hasn't terminated yet, the return value will be -1. For return values 
	 * other than -1, some host operating-system dependent exit codes are 
	 * related to the status. 
     */
    public int getExitStatus () {

        // Only the command path sets this. A runnable, or a command that failed to start, leaves
        // EXIT_UNKNOWN.
        return this.exitValue;

    }


    /**
     * Get the stdout of the child process.
     */
    public String getStdout () {
	String string;
	
	synchronized (this.stdout) {
	    // Locking the buffer matches the reader threads and Runnable.stdout(), so the copy never
	    // sees a half-done append. The result is a snapshot; later output does not appear in it.
	    string = new String(this.stdout);
	}
        return string;
    }

    /**
     * Get the stderr of the child process.
     */
    public String getStderr () {
	String string;
	
	synchronized (this.stderr) {
	    string = new String(this.stderr);
	}
	return string;
    }

    /**
     * Get the command used to run the child process.
     */
    public String[] getCommand () {

        // The array held by this instance is returned as is, so changes the caller makes to it
        // change the instance's command.
        return (this.command);

    }

    /**
     * Create a thread to read the stream. Instantiate a new reader 
	 * for our stream, then create a Thread that reads the stream, appending 
	 * to the given buffer. 
     */
    private Thread readStream (final StringBuffer b, final InputStream is) {

        // Bytes are decoded with the platform default charset.
        final InputStreamReader stream = 
	    new InputStreamReader(new BufferedInputStream(is));
        java.lang.Runnable runnable = new java.lang.Runnable(){
           public void run() {

               char[] chars = new char[256];
               int count = 0;
                // Read the input stream and append to buffer:
                try {
                    // Ends when read reports end of stream, which happens once the child closes
                    // its side of the pipe.
                    do {
                       count = stream.read(chars, 0, 256);
                       if (count > 0) {
                          synchronized (b) {
                              b.append(new String(chars, 0, count));
                          }
                       }
                    } while (count > 0);
                } catch (IOException e) {
                   Debug.append("Process.java readStream() "
                        + "threw IOException.");
                } finally {
                   try {
                      stream.close();
                   } catch (IOException e) {
                   }
                }
           }
        };
        // One thread per stream keeps both pipes drained while the caller blocks in waitFor, so a
        // full stdout or stderr pipe does not stall the child.
        Thread thread = new Thread(runnable);
  
        // Start the thread running, before waiting.
        thread.start();
  
        return thread;

    }

    /**
     * Run the thing. If given a runnable, run it in a new thread. If an 
	 * array of commands was given, execute it in a new process by using 
	 * Runtime.exec(). 
     */
    public void run () { 

        // Does nothing while a thread or process is attached. run() blocks until the work
        // finishes, so kill() has to be called from another thread.
        if (this.thread == null && this.process == null) {
            if (this.runnable != null) {

                // Run the Java runnable in a new thread. 

                runThread();

            } else {

                // Run the array of strings to execute the process: 

                runProcess();

            }
        }

    }

    /**
     * Run the runnable in another thread and wait for it. 
     */
    private void runThread () {

        // Create a new thread and start it running. 

        this.thread = new Thread(this.runnable);
        // Status is set before start so that kill(), which acts only on PROCESS_RUNNING, can stop
        // the thread from the moment it exists.
        this.status = PROCESS_RUNNING;
        this.thread.start();

        // Wait for completion

        try {
            this.thread.join();
        } catch (InterruptedException e) {
        }

        // Same lock as kill(), so a KILLED status set there is not overwritten by DONE.
        synchronized(this) {
            this.thread = null;
            if (this.status != PROCESS_KILLED) {
                this.status = PROCESS_DONE;
            }
        }

    }

    /**
     * Start another process using the exec() method in the Java 
	 * java.lang.Runtime class and wait for it. 
     */
    private void runProcess () {

        Thread stdoutThread = null;
        Thread stderrThread = null;
        int newStatus = PROCESS_RUNNING;
	Runtime runTime = null;

        // Check to see if we have something to execute: 

	if (this.command == null) {
	    // A missing command leaves the status as it was.
	    return;
	}

        // Create a new Process object with arguments and environment.

        runTime = Runtime.getRuntime();
        try {
            this.process = runTime.exec(this.command, this.envp);
        } catch (Exception e) {
            // An exception from exec means the command never started, as distinct from a started
            // command that exits non-zero.
            this.status = PROCESS_PROCESS_FAILED;
            return;
        }
        if (this.process == null) {
            this.status = PROCESS_FAILED;
            return;
        }

        // Nothing is written to the child, so its stdin is closed and a child reading it sees end
        // of input.
        try {
            this.process.getOutputStream().close();
        } catch (IOException e) {
        }

        // Spawn threads to read from stdout with a buffer, and read from 
		// stderr with a buffer. 

        if (this.stdout != null) {
            // The readers start before waitFor, so output is consumed while the child runs.
            stdoutThread = readStream(this.stdout, this.process.getInputStream());
        }
        if (this.stderr != null) {
            stderrThread = readStream(this.stderr, this.process.getErrorStream());
        }

	// Signal that we are running the process: 

	this.status = PROCESS_RUNNING;

        // Wait for it:

        newStatus = this.status;
        try {
            this.exitValue = this.process.waitFor();
        } catch (InterruptedException e) {
            newStatus = PROCESS_INTERRUPTED;
            // The child is ended too, so its pipes close and the readers below finish.
            this.process.destroy();
            if (stdoutThread != null && stdoutThread.isAlive()) {
                stdoutThread.interrupt();
            }
            if (stderrThread != null && stderrThread.isAlive()) {
                stderrThread.interrupt();
            }
        }

        // Derive the status from the exit value, unless interrupted. 

        if (this.exitValue == 0) {
            newStatus = PROCESS_DONE;
        } else if (newStatus != PROCESS_INTERRUPTED) {
            newStatus = PROCESS_FAILED;
        }

	// Assign the status, unless the process was killed: 

        synchronized (this) {
            // A zero exit code replaces any status, including PROCESS_KILLED. Any other result
            // leaves a KILLED status from killProcess in place.
            if (newStatus == PROCESS_DONE || this.status != PROCESS_KILLED) {
                this.status = newStatus;
            }
            // Cleared under the lock, so a kill() after this point finds no process and does
            // nothing.
            this.process = null;
        }

        // Wait for the stdout and stderr threads to finish, since the 
        // caller may try to use the output buffers. 

        if (stdoutThread != null && stdoutThread.isAlive()) {
            // Joined after the status is set. The buffers are complete only once both readers have
            // reached end of stream.
            try {
                stdoutThread.join();
            } catch (InterruptedException e) {
                Debug.append("Process.runProcess() interrupted while "
	            + "joining stdoutThread.");
            }
        }
        if (stderrThread != null && stderrThread.isAlive()) {
            try {
                stderrThread.join();
            } catch (InterruptedException e) {
                Debug.append("Process.runProcess() interrupted while "
                    + "joining stderrThread.");
            }
        }

    }

    /**
     * Kill the current process. 
     */
    public void kill () {

        synchronized (this) {
            if (this.process != null) {
                killProcess();
            } else if (this.thread != null){
                killThread();
            } 
        }

    }

    /**
     * Kill the current process by calling the destroy() method in the 
	 * java.lang.Process class. 
     */
    private void killProcess () {

        // Runs under the lock taken in kill(). destroy() is followed by waitFor(), so the process
        // has ended by the time kill() returns.
        if (getProcessStatus() == PROCESS_RUNNING) {
            this.process.destroy();
            this.status = PROCESS_KILLED;
            try {
                this.process.waitFor();
            } catch (InterruptedException e) {
                // Nothing. We know it's killed. 
            }
            this.process = null;
        }

    }

    /**
     * Kill the current thread. 
     */
    private void killThread () {

        // Interrupting only stops a runnable that reacts to interruption. join waits for it to
        // end, so kill() blocks, holding the lock, for as long as the runnable keeps going.
        if (getProcessStatus() == PROCESS_RUNNING) {
            this.status = PROCESS_KILLED;
            this.thread.interrupt();
            try {
                this.thread.join();
                this.thread = null;
            } catch (InterruptedException e) {
                // Nothing. We know it's killed. 
            }
        }

    }

    /** 
     * Construct a Process with a String array representing the command, and 
     * a string array with the extra environment variables 
	 * (usually not required). An environment is formed like this: name=value
	 * 
     * @param command The command to execute
     * @param envp The environment for the new program 
     */
    public Process (String[] command, String[] envp) {

        super();
        this.command = command;
        this.envp = envp;

    }

    /** 
     * Construct a Process with a Runnable instance. The runnable is used 
     * instead of the process when the Process.run() method is invoked. 
	 * 
     * @param runnable An implementation of the Process.Runnable class. 
     */
    public Process (Runnable runnable) {

        super();
        this.runnable = runnable;
        // runnable must not be null. Its output goes into this instance's buffers, so getStdout
        // and getStderr return what it writes.
        this.runnable.setBuffers(this.stdout, this.stderr);

    }

    /**
     * Private constructor with no arguments. 
     */
    private Process () {

        super();

    }


    /**
     * An abstract class which may be used to implement a custom Runnable. The 
     * buffers need to be set so that the instance can accumulate stdout and 
     * stderr. 
     */
    public abstract static class Runnable implements java.lang.Runnable, Serializable {
    
          private StringBuffer stderr = null;
          private StringBuffer stdout = null;


          /** 
           * Set the two StringBuffer objects used to accumulate 
           * a dummy stdout and stderr. 
           */
          protected void setBuffers (final StringBuffer stdout, final StringBuffer stderr) {
      
              this.stdout = stdout;
              this.stderr = stderr;
      
          }
      
          /** 
           * Catenate a string on the end of stderr.
           */
          protected void stderr (String s) {
      
              // Locks the same buffer as getStderr. Both this method and stdout need setBuffers
              // first, which the Process(Runnable) constructor does.
              synchronized (this.stderr) {
                  this.stderr.append(s);
              }
      
          }
      
          /** 
           * Catenate a string on the end of stdout.
           */
          protected void stdout (String s) {
      
              synchronized (this.stdout) {
                  this.stdout.append(s);
              }
      
          }

          /**
           * Run the code in a Java Runnable instance. The client must override 
           * this method. 
           */
          public abstract void run ();

    }
    
}
