package com.melbevo.greenbox.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;

/**
 * This utility class provides file I/O operations. 
 */

public class FileSupport {

    /**
     * The size of the buffered input stream in bytes. 
     */
    public final static int BUFFER_SIZE = 65536;

    /**
     * Search roots in order of precedence: greenbox.home, then the working directory, then the
     * user's home. A system property that is not set leaves a null entry, which getNamedObject
     * skips.
     */
    private static String[] directories = null;

    static {
        directories = new String[3];
        directories[0] = System.getProperty("greenbox.home");
        directories[1] = System.getProperty("user.dir");
        directories[2] = System.getProperty("user.home");
    }

    /**
     * Private constructor. This class is not meant to be instantiated. 
     */
    private FileSupport() {

    }
    
    /** 
     * This method retrieves a File object. The client supplies a relative 
     * pathname. The getNamedObject method tries to locate the file by checking to 
     * see if a first File exists in in greenbox home directory, then checks 
     * the current working directory, then checks in the users home directory.
     * 
     * @return a File object with the given name, null if not found.
     */
    private static File getNamedObject (String name) {

        File file = null;
        // The first root in which the name exists decides the result. exists() is true for files
        // and directories alike. So a file of that name in an earlier root is returned ahead of a
        // directory in a later one, and getDirectory then gives null. getFile behaves the same way
        // with the kinds swapped.
        for (int ii = 0; ii < directories.length; ii++) {
            if (directories[ii] != null) {
                file = new File(directories[ii], name);
                if (file.exists())
                    return file;
            }
        }
        // Also reached when none of the three properties is set.
        return null;

    }

    /**
     * Retrieve a named directory relative to greenbox home, current working 
     * directory, or user's home directory. You will need to use this method if 
     * you want to verify that a directory exists, and you do not know the 
     * absolute pathname of the directory. If you accept a sequence of 
     * pathnames from the user, use the {@link #getValidDirectory( String[] )} 
     * method.
     *
     * @param name a relative pathname to a directory.
     * @return a File object pointing to the directory, or null if verification 
     * failed.
     */
    public static File getDirectory (String name) {

        File f = getNamedObject(name);
        if (f != null && f.isDirectory()) { 
            return f;
        } else {
            return null;
        }

    }

    /**
     * Retrieve the first valid directory in a sequence of directory pathnames. 
	 * Valid pathnames must point to a directory that exists and is writable. 
	 * 
     * @param pathnames a sequence of pathnames
     * @return a File object or null if none of the pathnames checked out.
     */
    public static File getValidDirectory (String[] pathnames) { 

        File file; 

		// A null array gives null. Otherwise the first entry that is an existing, writable
		// directory wins, so pathnames should be listed in order of preference.
		if (pathnames != null) {
			for (int i = 0; i < pathnames.length; i++) {
				file = new File(pathnames[i]);
				if (file.exists() && file.isDirectory() && file.canWrite()) {
					return file;
				}
			}
		}

		return null;

    }

    /**
     * Retrieve a named file relative to greenbox home, current working 
     * directory, or user's home directory. You will need to use this method 
	 * if you want to verify that a file exists, and you do not know the 
	 * absolute pathname of the file. 
     *
     * @param name a relative pathname to a file.
     * @return a File object if successful, or null otherwise.
     */
    public static File getFile (String name) {

        File f = getNamedObject(name);
        if (f != null && f.isFile()) { 
            return f;
        } else {
            return null;
        }

    }

    /**
     * Read a file and return the contents as an array of bytes. This method 
	 * uses the {@link #readFile( InputStream )} method.
     * 
     * @param data the file to be read.
     * @return the array of bytes for the given file, or null for error.
     */
    public static byte[] readFile (File data) {

		// A missing file and an empty file both give null, since readFile(InputStream) returns
		// null when no bytes arrive.
		byte[] bytes = null;

        try {

			// See if we can open it for reading. 

            FileInputStream stream = new FileInputStream(data);

			// Call this class' readFile() method.

			bytes = readFile(stream);

			// Close the stream. 

           stream.close();

        } catch (FileNotFoundException e) {
            Debug.append("FileSupport.readFile() failed to find " + data.getName());
        } catch (IOException e) {
            Debug.append("FileSupport.readFile() failed to close " + data.getName());
        } 
        
		return bytes;

    }

    /**
     * Read a stream into a byte array. Reads data from a stream into a byte 
	 * array, and returns the array. The data in the byte array matches the 
	 * data read from the given stream. The data size exactly co-incides with 
	 * the data that was read. The given stream is wrapped in a 
	 * BufferedInputStream.
     *
     * @param stream the stream to be read.
     * @return The bytes read, or null if nothing was read.
     */
    public static byte[] readFile (InputStream stream) {

        BufferedInputStream bufferedStream;
	    byte[] buffer = null;
	    byte[] result = null;
	    java.util.List list = new LinkedList();
        int offset = 0;
        int total = 0;
        // Every buffer moved to the list is exactly this long. The copy loop below relies on that
        // when it copies whole chunks.
        int bufferSize = BUFFER_SIZE;
        int count = 0;

        // Set up the stream. 

        if (stream == null) {
            return null;
        }

        // The caller's stream is wrapped but never closed here; closing it stays with the caller.
        bufferedStream = new BufferedInputStream(stream);

        // Full buffers are collected in the list; the last, partly filled 
        // buffer stays in buffer with offset bytes in use. 

        buffer = new byte[bufferSize];
        count = 0;
        offset = 0;

        try {

            // The first read may return fewer bytes than the buffer holds; offset records how much
            // of the buffer is filled.
            count = bufferedStream.read(buffer);
            if (count > 0) {
                offset = count;
            }
            while (count != -1) {
                if (count == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Each successful read is counted once, at the top of the next pass. The -1
                    // that ends the loop adds nothing.
                    total += count;
                    // A full buffer is moved to the list before the next read, so the length asked
                    // for below is always at least one byte.
                    if (offset >= bufferSize) {
                        list.add(buffer);
                        buffer = new byte[bufferSize];
                        offset = 0;
                    }
                    count = bufferedStream.read(buffer, offset, (bufferSize - offset));
                    if (count > 0) {
                        offset += count;
                    }
                }
            }
        } catch (IOException e) {
            // Bytes read before the failure are still counted and returned.
            Debug.append("FileSupport.java threw IOException.");
        }

        // If we didn't read anything, return null. 

        if (total == 0) {
            // An empty stream gives null, not a zero-length array.
            return null;
        }

        // Move everything into the result array: 

        result = new byte[total];
        // total is reused as the write position. For 150000 bytes the list holds two chunks of
        // 65536 (131072 bytes), and the last buffer holds offset = 18928.
        total = 0;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            byte[] chunk = (byte[])iterator.next();
            for (int k = 0; k < chunk.length; k++) {
                result[total++] = chunk[k];
            }
        }
        list.clear();

        // Move the partly filled last buffer: 

        if (offset > 0) {
            for (int k = 0; k < offset; k++) {
                result[total++] = buffer[k];
            }
        }

        return result;

    }

    /**
     * Compute a checksum for a file. This method is a convenience method. 
	 * Open the file and compute the checksum for a file. Caveat: This method 
	 * buffers the entire file in memory while computing the checksum.
     *
     * @param data the file to compute the checksum for.
     * @return A checksum value.
     */
    public static long checksumFile (File data) {

        // Read the entire file into memory. 

        byte[] bytes = readFile(data);

        // Use the checksum method. 

        return (checksum(bytes));

    }

    /** 
     * Private method to compute a checksum. Return a checksum computed on 
     * the given array of bytes. 
     *
     * @param bytes The array of bytes to be checked.
     * @return The computed checksum.
     */
    private static long checksum (byte[] bytes) {

        // Return if there are no bytes. 

        if (bytes == null) {
            // Null covers a missing, unreadable or empty file, so all of these report 0. Otherwise
            // the 32-bit Adler-32 value has its low 31 bits flipped and bit 31 kept, so the result
            // lies in 0..0xFFFFFFFF. For example, 0x00000001 becomes 0x7FFFFFFE.
            return 0L;
        }

        // Use the adler32 checksum method in Java. 

        Adler32 a = new Adler32();

        // Update the checksum with all of the data. 

        a.update(bytes);

        // Return a positive long, scrambled with a fixed mask. 

        return (a.getValue() ^ 0x7fffffffL);

    }

    /**
     * See if an executable file can be executed on this platform, by trying 
	 * to execute the file. The started process is destroyed right away.
     * 
     * @param program The full pathname of the program to be tested.
     * @return true If the program can be run, false otherwise.
     */
    public static boolean canExecute (String program) {

        String[] command = new String[1];
        java.lang.Process process = null;
        Runtime runTime = Runtime.getRuntime();
        String result;

        if (program == null) {
            return false;
        }

        // Create a new Process object with no arguments, no environment.

        command[0] = program;
        try {
            // Success only means the program could be started. It is destroyed without waiting, so
            // its exit code is never seen, and it may already have begun running when destroy() is
            // called.
            process = runTime.exec(command);
        } catch (Exception e) {
            result = "FileSupport.canExecute threw exception.\n";
            result += e.getMessage();
            Debug.append(result);
            return false;
        }

        if (process != null) {
            process.destroy();
        }

        return true;

    }

    /**
     * Read a single line from input stream, and return as string. This 
	 * routine will read a line of text into a StringBuffer, then return the 
	 * string. Lines end with the sequence "\r\n".
     * 
     * @param stream the stream to read.
     * @return A string without its line terminator, or null if nothing was read.
     */
    public static String readLine (InputStream stream) {

	StringBuffer buffer;
        int ch = 0;
        boolean gotData = false;
        boolean sawReturn = false;
        String result = null;
	
        // Create a new StringBuffer.

        buffer = new StringBuffer();

        // Read the stream one byte at a time. 

        try {
            // Bytes are taken one at a time, and each becomes the char with the same value 0..255;
            // no charset decoding is applied. Only "\r\n" ends a line, and a lone "\n" is kept in
            // the text.
            while ((ch = stream.read()) != -1) {

                // Signal that something good happened.

                gotData = true;

                // Process the next char, which might be a carriage-return. 

                if (ch == 13) {

                    // If we've seen a carriage-return already, then append it 
                    // to the StringBuffer: 

                    if (sawReturn) { 
                        // A carriage return is held back until the next byte shows whether it
                        // starts the terminator. For "\r\r\n" the first one is appended here and
                        // the line is "\r".
                        buffer.append((char) 13);
                    }

                    // Signal that we've seen it. 

                    sawReturn = true;
                    continue;

                } 

                // Next, look for a newline following a carriage-return: 

                if (ch == 10 && sawReturn) {
                    // The terminator is consumed and is not part of the result.
                    return buffer.toString();
                }

                // Append the character to the stringbuffer, after a held carriage-return: 

                if (sawReturn) {
                    buffer.append((char) 13);
                }
                buffer.append((char) ch);

                // Signal that the last character was not a carriage-return. 

                sawReturn = false;

            }
        } catch (IOException e) {
            result  = "FileSupport.readLine() failed.\n";
            result += e.getMessage();
            Debug.append(result);
            // If bytes were read before the failure, the partial line is still returned below.
            result = null;
        }

        // A carriage-return still held at the end of the stream is part of the line.

        if (sawReturn) {
            buffer.append((char) 13);
        }

        // See if we got anything from the stream. If so, return a string. 

        if (gotData) {
            // An empty line "\r\n" gives "" while an exhausted stream gives null, so callers can
            // tell the two apart. Text at the end of the stream with no terminator is also
            // returned as a line.
            result = buffer.toString();
        }
        
        // Return the result.
 
        return (result);
    }


    /**
     * Read a sequential chunk from a stream and return as an array of bytes. 
	 * For example, the input stream might be a pipe from some other process, 
	 * and the stream might contain several chunks of data. The caller will 
	 * need to call this routine several times to get all of the chunks. Each 
	 * chunk starts with a header line containing the content length, 
	 * followed by one more line, followed by the content:
	 * 		Content-Length: xxxxx\r\n...\r\n[content]
	 * Therefore, this routine:
	 * <ul>
	 * <li>Reads the first line and extracts the content length. </li>
	 * <li>Reads the next line and throws it away. </li>
	 * <li>Returns the given number of bytes as an array of bytes. Note that 
	 * chunks can be zero-length.</li> 
	 * </ul> 
     *
     * @param stream The input stream.
     * @return An array of bytes, or null on error.
     */
    public static byte[] readChunk (InputStream stream) {

        String line = null;
        String lengthString = null;
        int length = 0;
        byte[] bytes = null;

        // Read the header line. 

        line = readLine(stream);

        // Verify that the first characters are "Content-Length: "

        if (line == null || 
        	line.equals("") || 
			!line.startsWith("Content-Length: ")) {
			// The header must begin exactly with "Content-Length: ", including the single space. A
			// null line means the stream had already ended.
			Debug.append("FileSupport.readChunk() Chunk started "
				+ "with incorrect header. "
				+ "Header is \"" + line + "\".");
            return null;
        }

        // Extract the length value from the line. 

        lengthString = line.substring (line.indexOf(':')+2);
        // The substring starts two characters after the colon, skipping ": ", so "Content-Length:
        // 42" gives "42". An empty string here means nothing followed the prefix.
        if (lengthString == null || lengthString.length() == 0) {
            Debug.append("FileSupport.readChunk() Failed to read content "
                + "length from header.");
            return null;
        }

        // Try to parse an integer value from the length string. 

        try {
            // parseInt accepts only an optional sign and digits, so trailing spaces or other text
            // make the header invalid.
            length = Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
            line  = "FileSupport.readChunk() received an invalid";
            line += " Content-Length of \"";
            line += lengthString;
            line += "\".";
            Debug.append(line);
            return null;
        }
        if (length < 0) {
            line  = "FileSupport.readChunk() received an invalid";
            line += " Content-Length of \"";
            line += lengthString;
            line += "\".";
            Debug.append(line);
            return null;
        }

        // Skip the line that follows the header. 

        line = readLine(stream);

        // If we need to read zero bytes, then return a zero-length array of 
        // bytes. 

        if (length == 0) {
            // The second line has already been consumed, even for zero-length chunks, so the
            // stream is left at the next header.
            return (new byte[0]);
        }

        // Read the bytes in blocks as they arrive and return an array. 

        int blockSize = Math.min(length, BUFFER_SIZE);
        // The block holds at most BUFFER_SIZE bytes: 100 for a 100-byte chunk, 65536 for a
        // 200000-byte one.
        ByteArrayOutputStream content = new ByteArrayOutputStream(blockSize);
        byte[] block = new byte[blockSize];
        int remaining = length;
        try {
            while (remaining > 0) {
                // Never asks for more than remaining, so the bytes of the following chunk stay in
                // the stream.
                int count = stream.read(block, 0, Math.min(remaining, block.length));
                if (count == -1) {
                    // If the stream ends early, the array returned is shorter than Content-Length.
                    // Callers that need the full count must check its length.
                    break;
                }
                content.write(block, 0, count);
                remaining -= count;
            }
            bytes = content.toByteArray();
        } catch (IOException e) {
            line  = "FileSupport.readChunk() received an IOException.\n";
            line += e.getMessage();
            Debug.append(line);
            return null;
        }
        return (bytes);

    }


}
