package com.milavik.ecomm.util;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * This class is the general server socket for application servers to
 * write data to.
 */
public final class ECommLogFileServer {

    //.-------------------------------------------------- Class Data Members

    /** CVS Revision Info. */
    public static final String Header = "%PID%";

    /** Timeout value in milliseconds for all sockets. */
    private static final int SOCKET_TIMEOUT = 60000;


    //.-------------------------------------------------- Object Data Members

    /** Port number to listen on. */
    private int port;

    /** Socket to listen on. */
    private ServerSocket sktServer;

    /** Client socket connection. */
    private Socket sktClient;

    /** Name of directory to write to. */
    private String outputDirectory;

    /** Configuration properties. */
    private Properties configuration;


    //.-------------------------------------------------- Object Methods

    /**
     * Entry point for program.
     * @param args Command-line arguments.
     */
    public static void main(String[] args) throws Exception
    {
        ECommLogFileServer server;


        server = new ECommLogFileServer();
        server.run(args);
    }

    /**
     * Entry point non-static version.
     */
    private void run(String[] args)
    {
        try
        {
            // With no config file argument, print usage and return without opening a socket.
            if (args.length < 1)
            {
                System.out.println("USAGE: ECommLogFileServer <config_file>");
                return;
            }

            // Load the configuration properties.
            loadConfigFile(args[0]);

            // Set parameters.
            port = Integer.parseInt(configuration.getProperty("serverPort"));
            // A missing inputFileDirectory makes File throw NullPointerException, which
            // getCanonicalPath does not catch.
            outputDirectory = getCanonicalPath(configuration.getProperty("inputFileDirectory"));
            log("Started on port " + port + " writing to directory \"" + outputDirectory + "\".");

            // Create socket.
            sktServer = new ServerSocket(port);
            log("Listening on port " + port + "...");
            int id = 0;

            // Listen on socket for ever.
            while (null != (sktClient = sktServer.accept()))
            {
                // Incremented before use, so the first connection gets id 1.
                id++;
                log("Accepted socket " + id + ".");

                // Reads on this client fail after 60000 ms (60 s) without data instead of blocking
                // forever.
                sktClient.setSoTimeout(SOCKET_TIMEOUT);
                ECommLogFileServerThread logWorker = new ECommLogFileServerThread(sktClient, this.outputDirectory, id);
                // Daemon workers do not keep the JVM alive once the accept loop ends.
                logWorker.setDaemon(true);
                logWorker.start();

                // The worker holds its own reference; this field only carries the socket during
                // hand-off.
                sktClient = null;      // Release sktClient since thread has control.
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a missing or non-numeric serverPort, ends the accept loop and
            // the server.
            log("Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Load the properties configuration file.
     * @param fileName Name of configuration file to load properties from.
     */
    private void loadConfigFile(String fileName)
    {
        configuration = new Properties();
        new PropertiesConfigFile(configuration, fileName);
    }

    /**
     * Return the canonical path name of a path.
     * @param path Path to return the canonical path name for.
     * @return The canonical path name, or the given path if it cannot be resolved.
     */
    private String getCanonicalPath(String path)
    {
        String result;

        try
        {
            result = new File(path).getCanonicalPath();
        }
        catch (IOException ex)
        {
            // An unresolvable path is used as given rather than stopping startup.
            result = path;
        }
        return result;
    }

    /**
     * Log messages to screen or file.
     */
    private void log(Object message)
    {
        FrameworkLogger.println("ECommLogFileServer: " + message);
    }

} // ECommLogFileServer
