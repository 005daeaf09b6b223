package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommLoader;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * Abstract base class for messages written to the database log.
 */
public abstract class ECommLogMessage implements IECommDatabaseLogObject {

    //.-------------------------------------------------- Class Data Members

    /** Headings.  (Assigned by application.) */
    public static final String Header = "ECOMMCORE:N9G3K ECMMLGMSSG JV.BASE-JAVA;8";

    /** String used to delimit the message segments. */
    private static final String MESSAGE_DELIMITER = " | ";


    /** Maximum length of the class name. */
    private static final int CLASS_NM_LEN = 50;

    /** Maximum length of the screen name. */
    private static final int SCREEN_NM_LEN = 30;





    //.-------------------------------------------------- Object Data Members

    /** Object used to manage message data. */
    private ECommLogMessageManager messageManager;


    //.-------------------------------------------------- Object Methods

    /**
     * Constructs the object from a message manager.
     * @param messageManager Message manager that supports this object.
     */
    public ECommLogMessage(ECommLogMessageManager messageManager) {
        // Every delegating getter below dereferences this manager, so it must be set before any of
        // them is called.
        setMessageManager(messageManager);
    }


    /**
     * Get the string used to delimit the message segments.
     * @return The string used to delimit the message segments.
     */
    public String getMessageDelimiter() {
        return MESSAGE_DELIMITER;
    }

    /**
     * Return the IP address of the local machine generating the message.
     *
     * @return IP address of server constructing message or "unknown" if error.
     */
    public String getServerIPAddress() {

        // Any lookup failure, such as an unresolvable local host name, yields "unknown" so the log
        // message can still be built.
        try  {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Return the server name of the machine generating the message, read
     * from the "ecomm.server.name" system property.
     *
     * @return Server name, or "ServerName undefined" if not set.
     */
    public String getServerName() {

        String serverName = null;

        try {
            serverName = System.getProperty("ecomm.server.name");
            if (serverName == null) {
                return "ServerName undefined";
            }

            // An empty property is treated like a missing one, so the result is never null or
            // empty.
            if (serverName.length() != 0) {
                return serverName;
            } else {
                return "ServerName undefined";
            }
        } catch (Exception e) {
            return "ServerName undefined";
        }
    }

    /**
     * This function is going to retrieve the log linking identifier and then 
     * take it's length and if it is greater than 40 characters it will remove
     * the "-"'s.
     *
     * @return Linking identifier
     */
    public String getLogLinkingId() {
        //declare local varaibles
        String logLinkId = null;
        String logLinkingId = getMessageManager().getLogLinkingId();
        StringTokenizer stoke;
        StringBuffer tokens = new StringBuffer();
        int count;

        try {
            // Only IDs longer than 40 characters lose their hyphens. A 44-character ID with 4
            // hyphens becomes 40 characters, and shorter IDs keep their hyphens.
            if (logLinkingId.length() > 40) {
                stoke = new StringTokenizer(logLinkingId, "-");
                count = stoke.countTokens();
                // The token count is taken once so the loop consumes every token exactly once.
                // StringTokenizer skips empty segments, so "a--b" joins to "ab".
                for (int cnt=0; count>cnt; cnt++) {
                    tokens.append(stoke.nextToken());
                }

                logLinkId = tokens.toString();
            } else {
                logLinkId = logLinkingId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logLinkId;
    }

    /**
     * This function is used to retrieve the process timestamp from the 
     * message manager and return.
     *
     * @return Process timestamp.
     */
    public String getProcessTimestamp() {

        return getMessageManager().getProcessTimestamp();
    }
    /**
     * This function is used to retrieve the message manager and return.
     *
     * @return Message manager.
     */
    public ECommLogMessageManager getMessageManager() {

        return messageManager;
    }

    /**
     * Set the message manager for this object.
     * @param messageManager Message manager that supports this object.
     */
    public void setMessageManager(ECommLogMessageManager messageManager) {
        this.messageManager = messageManager;
    }

    /**
     * This function is used to return the process time.
     *
     * @return Process time.
     */
    public long getProcessTime() {

        return getMessageManager().getProcessTime();
    }

    /**
     * This function is used to return the IP Address of the client from the
     * message manager.
     *
     * @return Remote IP Address.
     */
    public String getRemoteIPAddress() {
        return getMessageManager().getRemoteIPAddress();
    }

    /**
     * This function is used to retrieve the service name from the 
     * message manager and return
     *
     * @return Service name.
     */
    public String getServiceName() {

        return getMessageManager().getServiceName();

    }
    /**
     * Get the name of the class that originated the message.
     *
     * @return Class name.
     *     Not null.
     */
    public String getClassName() {
        String classname = null;
        String className = getMessageManager().getClassName();

        // If null or blank, then set to default name.
        if (className == null || className.trim().equals("")) {
            className = "Class undefined";
        }

        if (className.length() > CLASS_NM_LEN) { //checks the length against the data size

            // The config flag picks which end survives. For a 60-character name, right truncation
            // drops the first 10 characters and left truncation drops the last 10.
            if (ECommLoader.getAppConfigBooleanValue("rightTruncateClassName")) {
                classname = right(className, CLASS_NM_LEN);
            } else {
                classname = left(className, CLASS_NM_LEN);

            } //if
        } else {
            classname = className;
        } //if

        return classname;

    }

    /**
     * This function is used to return the template directory
     *
     * @return Template directory.
     */
    public String getTemplateDirectory() {

        return getMessageManager().getTemplateDirectory();

    }

    /**
     * Retrieves the screen name from the message manager and returns.
     *
     * @return Screen name.
     *     Not null.
     */
    public String getScreenName() {

        String screenname = null;
        String screenName = getMessageManager().getScreenName();

        // If null or blank, then set to default name.
        if (screenName == null || screenName.trim().equals("")) {
            screenName = "screen name undefined";
        }

        if (screenName.length() > SCREEN_NM_LEN) { //checks the length against the data size

            // The config flag picks which end survives. For a 40-character name, right truncation
            // drops the first 10 characters and left truncation drops the last 10.
            if (ECommLoader.getAppConfigBooleanValue("rightTruncateScreenName")) {
                screenname = right(screenName, SCREEN_NM_LEN);
            } else {
                screenname = left(screenName, SCREEN_NM_LEN);

            } //if
        } else {
            screenname = screenName;
        } //if

        return screenname;

    }

    /**
     * This operation checks if the debug flag is on or off.
     *
     * @return "true" if the debug flag is On, else "false".
     */
    public boolean isDebugOn() {

        return getMessageManager().isDebugOn();
    }

    /**
     * This method checks the string length to the data size and returns if less to avoid 
     * string index out of bounds
     *
     * @param  string        - The string to truncate.
     * @param  maxLength     - Maximum length of data object field.
     * @return String less than or equal to the specified maximum length.
     */
    public String left(String string, int maxLength) {

        // maxLength must not be negative. Strings already within the limit are returned as the
        // same object.
        return (string.length() <= maxLength) ? string : (string.substring(0, maxLength));

    }

    /**
     * This method checks the string length to the data size and returns if less to avoid 
     * string index out of bounds
     *
     * @param  string        - The string to truncate.
     * @param  maxLength     - Maximum length of data object field.
     * @return String less than or equal to the specified maximum length.
     */
    public String right(String string, int maxLength) {

        // Keeps the last maxLength characters, so right("abcdef", 4) gives "cdef".
        return (string.length() <= maxLength) ? string : (string.substring(string.length() - maxLength));

    }

} //ECommLogMessage
