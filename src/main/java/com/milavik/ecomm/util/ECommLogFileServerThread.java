package com.milavik.ecomm.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

/**
 * This thread handles the incoming data on the socket.
 *
 */
public class ECommLogFileServerThread extends Thread {

    //.-------------------------------------------------- Class Data Members

    /** CVS Revision Info. */
    public static final String Header = "%PID%";

    /** File read buffer size. */
    private static final int readSize = 8192;


    //.-------------------------------------------------- Object Data Members

    /** Client socket connection. */
    private final Socket sktClient;

    /** Name of directory to write to. */
    private final String outputDirectory;

    /** Unique identifier for this object. */
    private final String id;

    /** Address of Client. */
    private InetAddress address;

    /** Number of bytes to receive from client. */
    private long inputLength;


    //.-------------------------------------------------- Object Methods

    /**
     * Constructs the thread from the incoming socket.
     *
     * @param socket Socket to read from.
     * @param outputDirectory Directory to write to.
     * @param id Unique identifier for this object. Not negative.
     *
     * @throws IllegalArgumentException "socket" is null.
     * @throws IllegalArgumentException "outputDirectory" is null.
     * @throws IllegalArgumentException "id" is negative.
     */
    public ECommLogFileServerThread(Socket socket, String outputDirectory, int id) {
        super();

        if (socket == null)
        {
            throw new IllegalArgumentException("Argument \"socket\" is null.");
        }
        if (outputDirectory == null)
        {
            throw new IllegalArgumentException("Argument \"outputDirectory\" is null.");
        }
        if (id < 0)
        {
            throw new IllegalArgumentException("Argument \"id\" must not be negative. (" + id + ")");
        }

        sktClient = socket;
        this.outputDirectory = outputDirectory;
        // Pads the id to five digits so interleaved log lines line up, e.g. 42 becomes "000042"
        // and then "00042". Ids of five or more digits are kept as they are.
        String temp = String.valueOf(id);
        if (temp.length() < 5) {
            temp = "0000" + temp;
            temp = temp.substring(temp.length()-5);
        }
        this.id = temp;
    }

    /**
     * Read incoming socket and write to file.
     */
    public void run()
    {
        boolean successful = false;
        long start, finish;
        InputStream inputStream = null;

        try
        {
            start = System.currentTimeMillis();

            address = sktClient.getInetAddress();
            log("Accepted connection from " + address + ".");

            inputStream = sktClient.getInputStream();
            // The first four bytes pick the protocol. "*002" is followed by a four-digit ASCII
            // filename length, the filename, and then the raw file bytes until the client ends the
            // stream. Any other prefix is taken as the start of an old-format header line.
            String version = readString(inputStream, 4);
            final String fileName;
            if (version.equals("*002")) {
                int fileNameLength = Integer.parseInt(readString(inputStream, 4));
                String tempFileName = readString(inputStream, fileNameLength);
                log("Receiving filename \"" + tempFileName + "\".");
                fileName = getCanonicalPath(tempFileName);
                successful = writeFile2(inputStream, fileName);
            } else {
                log("OLD FORMAT");
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
                // The four bytes already read as the version belong to the filename here, so they
                // are put back in front of the rest of the line.
                String firstLine = version + buffReader.readLine();
                // The old-format header line is "name|size", where size is the number of bytes the
                // client will send.
                String tempFileName = firstLine.substring(0,firstLine.indexOf("|"));
                log("Receiving filename \"" + tempFileName + "\".");
                String fileSizeString = firstLine.substring(firstLine.indexOf("|") + 1, firstLine.length());
                inputLength = Long.parseLong(fileSizeString);
                log("Bytes to receive: " + fileSizeString);
                // The old format is stored gzip-compressed by writeFile, hence the ".gz" suffix.
                fileName = getCanonicalPath(tempFileName + ".gz");
                successful = writeFile(buffReader, fileName);
            }
            // The ".done" marker is created only after the data file is fully written and closed,
            // so a reader that waits for the marker never sees a partial file.
            if (successful) {
                successful = createDoneFile(fileName);
            }
            finish = System.currentTimeMillis();
            log("Milliseconds to recieve: " + (finish - start));

            log("Connection from " + address + " terminated.");
        }
        catch (Exception e)
        {
            // Any failure, including a name outside the output directory or a non-numeric length,
            // ends in the bad response.
            successful = false;
            e.printStackTrace();
        } finally {
            // Exactly one status byte is sent on every path: 1 for success, 3 for failure.
            if (successful) {
                writeGoodResponse();
            } else {
                writeBadResponse();
            }
            try {
                // Closing a socket's output stream also closes the socket, so the later closes are
                // redundant but harmless.
                close(sktClient.getOutputStream());
            } catch (IOException ex) {
            }
            close(inputStream);
            try {
                 sktClient.close();
            } catch (IOException ex) {
            }
            log("Terminating normally for " + address);
        }
    }

    private String getCanonicalPath(String fileName) {
        String result;

        try
        {
            String base = new File(outputDirectory).getCanonicalPath();
            // The trailing separator stops a sibling such as "/out/logs2" from passing the prefix
            // test for base "/out/logs".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            result = new File(outputDirectory, fileName).getCanonicalPath();
            // Canonical paths resolve "..", so a name like "../x" that leaves the output directory
            // is rejected.
            if (!result.startsWith(base)) {
                throw new IllegalArgumentException("File name \"" + fileName + "\" is outside the output directory.");
            }
        }
        catch (IOException ex)
        {
            result = fileName;
        }
        return result;
    }

    private String readString(InputStream in, int length) throws IOException {
        byte buffer[] = new byte[length];
        int totalRead = 0;
        // A single read may return fewer bytes than asked for, so this keeps reading until the
        // count is met. A stream that ends early throws EOFException.
        while (totalRead < length) {
            int read = in.read(buffer, totalRead, length - totalRead);
            if (read < 0) {
                throw new EOFException();
            }
            totalRead += read;
        }
        return new String(buffer);
    }

    /**
     * Write input reader to file.
     * @param reader Reader to read data from.
     * @param fileName Name of file to write to.
     * @return "true" if files written and "false" if error.
     */
    private boolean writeFile(Reader reader, String fileName)
    {
        boolean result = false;
        Writer writer = null;
        try
        {
            log("Writing filename \"" + fileName + "\".");
            writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileName), readSize));
            char[] buffer = new char[readSize];
            long totalRead = 0;
            while (totalRead < inputLength) {
                int read = reader.read(buffer);
                writer.write(buffer, 0, read);
                // The byte count comes from re-encoding the chars with the default charset so that
                // it can be compared with the byte length the client announced.
                totalRead += new String(buffer, 0, read).getBytes().length;
            }

            log("Total bytes read and written: " + totalRead);
            result = true;
        }
        catch (Exception e)
        {
            log("Exception caught writing file");
            e.printStackTrace();
        } finally {
            close(writer);
        }
        return result;
    }

    /**
     * Copy input inputStream to file.
     * @param inputStream to read data from.
     * @param fileName Name of file to write to.
     * @return "true" if file written and "false" if error.
     */
    private boolean writeFile2(InputStream inputStream, String fileName)
    {
        boolean result = false;
        OutputStream outputStream = null;
        try
        {
            log("Writing filename \"" + fileName + "\".");
            outputStream = new FileOutputStream(fileName);
            byte[] buffer = new byte[readSize];
            long totalRead = 0;
            int read;
            // Protocol "*002" sends no length, so everything up to end of stream is the file.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                totalRead += read;
            }
            log("Total bytes read and written: " + totalRead);
            result = true;
        }
        catch (Exception e)
        {
            log("Exception caught writing file");
            e.printStackTrace();
        } finally {
            close(outputStream);
        }
        return result;
    }

    /**
     * Null is accepted so that callers can close resources that were never opened.
     */
    private void close(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            closeable.close();
        }
        catch (IOException ex)
        {
            log("Error closing stream.");
            ex.printStackTrace();
        }
    }

    /**
     * submit a response to the client
     * indicating an abnormal termination
     */
    private void writeBadResponse() {
        try
        {
            log("Terminating abnormally for " + address);
            
            log("Writing out bad response (3)");
            sktClient.getOutputStream().write(3);
            sktClient.getOutputStream().flush();
        }
        catch (Exception e)
        {
            log("Problems occurred writing response");
            e.printStackTrace();
        }
    }

    /**
     * submit a response to the client
     * indicating a normal termination
     */
    private void writeGoodResponse() {
        try
        {
            sktClient.getOutputStream().write(1);
            sktClient.getOutputStream().flush();
        }
        catch (Exception e)
        {
            log("Problems occurred writing response");
            e.printStackTrace();
        }
    }    

    /**
     * Create a ".done" marker file next to the written file.
     * @param fileName The name of the written file.
     * @return "true" if the marker file is written and "false" if error.
     */
    private boolean createDoneFile(String fileName)
    {
        log("Creating .done file '" + fileName + ".done\".");
        FileWriter doneFile = null;
        try {
            // The marker is the data file's name plus ".done", e.g. "a.log.gz.done", with a single
            // space as its content.
            doneFile = new FileWriter(fileName + ".done");
            doneFile.write(" ");
        } catch (Exception e) {
            log("Exception caught creating .done file.");
            e.printStackTrace();
            return false;
        } finally {
            close(doneFile);
        }
        return true;
    }

    /**
     * Log messages to screen or file.
     */
    private void log(Object message)
    {
        FrameworkLogger.println("ECommLogFileServerThread: " + id + " " + message);
    }

} // ECommLogFileServerThread
