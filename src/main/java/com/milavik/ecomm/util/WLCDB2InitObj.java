package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;

/*
 * This class contains the values parsed from the application configuration file required for the DB2 object.
 */

public class WLCDB2InitObj implements ILogPoolInitObject {
    //
// Simple header detection.
//        
    public static final String Header = "%PID%";

    private String loggingJDBCDriver = null;
    private String loggingJDBCURL = null;
    private String loggingJDBCUser = null;
    private String loggingJDBCUserPassword = null;
    private int loggingJDBCRetryAttempts = 1;
    /**
     * Always replaced by a WLCInitObj in initialize; null only before initialize runs.
     */
    private ILogPoolInitObject rolloverInitObject = null;
    private boolean debug = false;

    /**
     * Constructor for the DB2 log client init object.
     */
    public WLCDB2InitObj() {
    }

    /**
     * Setup the DB2 initialization Object
     */
    public boolean initialize(AppCfg appCfg) {
        setLoggingJDBCDriver(appCfg.getValue("loggingJDBCDriver"));
        setLoggingJDBCURL(appCfg.getValue("loggingJDBCURL"));
        setLoggingJDBCUser(appCfg.getValue("loggingJDBCUser"));
        setLoggingJDBCUserPassword(appCfg.getValue("loggingJDBCUserPassword"));
        setLoggingJDBCRetryAttempts(appCfg.getValue("loggingJDBCRetryAttempts"));
        setDebug(appCfg.getValue("Debug"));
        setRolloverInitObject(appCfg);
        // Only validity is returned; the rollover object is built before this check, so it exists
        // even when the JDBC settings are incomplete.
        return isValid();
    }

    /**
     * isValid
     * This method verifies that the JDBC Driver, URL, User and User Password
     * have been set.  If any of them was not set this object is not valid.
     *
     * @return true if all of the JDBC settings have been set, else false.
     */
    public boolean isValid() {
        boolean vval = true;

        // Checks run in order and stop at the first missing value, so only one problem is logged
        // per call even when several settings are absent.
        if (getLoggingJDBCDriver() == null) {
            FrameworkLogger.println("WLCDB2InitObj - No JDBC Driver specified");
            vval = false;
        } else if (getLoggingJDBCURL() == null) {
            FrameworkLogger.println("WLCDB2InitObj - No JDBC URL specified");
            vval = false;
        } else if (getLoggingJDBCUser() == null) {
            FrameworkLogger.println("WLCDB2InitObj - No JDBC User specified");
            vval = false;
        } else if (getLoggingJDBCUserPassword() == null) {
            FrameworkLogger.println("WLCDB2InitObj - No JDBC User password specified");
            vval = false;
        }

        return vval;
    }

    /**
     * Get Method for the JDBC Driver String.
     * @return String id for the JDBC driver to use.
     */
    public String getLoggingJDBCDriver() {
        return loggingJDBCDriver;
    }

    /**
     * Set method for the JDBC Driver String.
     */
    private void setLoggingJDBCDriver(String driver) {
        loggingJDBCDriver = driver;
    }

    /**
     * Get Method for the JDBC URL String.
     * @return String id for the DB2 Database connect URL.
     */
    public String getLoggingJDBCURL() {
        return loggingJDBCURL;
    }

    /**
     * Set method for the JDBC URL String.
     */
    private void setLoggingJDBCURL(String url) {
        loggingJDBCURL = url;
    }

    /**
     * Get Method for the JDBC UserID String.
     * @return String id for the DB2 Database User ID.
     */
    public String getLoggingJDBCUser() {
        return loggingJDBCUser;
    }

    /**
     * Set method for the JDBC User String.
     */
    private void setLoggingJDBCUser(String user) {
        loggingJDBCUser = user;
    }

    /**
     * Get Method for the JDBC password String.
     * @return String id for the DB2 Database User password.
     */
    public String getLoggingJDBCUserPassword() {
        return loggingJDBCUserPassword;
    }

    /**
     * Set method for the JDBC User password String.
     */
    private void setLoggingJDBCUserPassword(String password) {
        loggingJDBCUserPassword = password;
    }

    /**
     * Get Method for the count of retry attempts before failing.
     * @return int count of DB attempts to retry before failing.
     */
    public int getLoggingJDBCRetryAttempts() {
        return loggingJDBCRetryAttempts;
    }

    /**
     * Set method for the count of retry attempts.
     */
    private void setLoggingJDBCRetryAttempts(String RetryCount) {
        if (RetryCount != null) {
            // Stays at 1 when the key is absent; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException out of initialize.
            loggingJDBCRetryAttempts = Integer.parseInt(RetryCount);
        }
    }

    /**
     * Get Method for the Debug indicator.
     * @return boolean setting for Debug.
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Set method for the Debug indicator.
     */
    private void setDebug(String debugString) {
        if (debugString == null) {
            debug = false;
        } else {
            // Boolean.valueOf is true only for "true" in any case; trimming lets " true " count,
            // and any other text gives false.
            debug = Boolean.valueOf(debugString.trim()).booleanValue();
        }
    }

    private void setRolloverInitObject(AppCfg appCfg) {

        // Set up in case of failure within the DB2 words.  Failover is a white log
        // file.
        rolloverInitObject = new WLCInitObj();
        // Built from the same configuration as the DB2 settings, so the log server host and port
        // keys also drive the fallback; its return value is not checked.
        rolloverInitObject.initialize(appCfg);

    }

    public ILogPoolInitObject getRolloverInitObject() {
        return rolloverInitObject;
    }

} // end of class WLCDB2InitObj
