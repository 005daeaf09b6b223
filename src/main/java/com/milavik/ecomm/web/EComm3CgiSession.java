package com.milavik.ecomm.web;

/**
 * Merges the ISession interface back onto the EComm implementation
 * of it.
 *
 */
public final class EComm3CgiSession extends CgiSession
{
    private static final String Header = "%PID%";
    private static final String LOGGED_ON = "##EC_LoggedOn##";
    private String tidx;
    private long sessionTimeout = -1;
    private boolean newSession;
    private boolean lock;

    //
    // Constructor - EComm Session data 
    //
    public EComm3CgiSession (String basePath, // Product directory
			   String client,   // Client name
			   String tidx,     // Transaction ID
			   long sessionTimeout, // Session timeout in minutes
			   boolean newSession,  // Create new session if not exists
			   boolean lock,        // Lock session
			   boolean readOnly,    // ReadOnly session 
			   String encKey    // Encryption key (may be null)
			  ) throws Exception {
	// The sixth argument is always true; readOnly is kept by the superclass.
	super(basePath, client, tidx, sessionTimeout, newSession, true, lock, readOnly, encKey);
	this.tidx = tidx;
	this.sessionTimeout = sessionTimeout;
	this.newSession = newSession;
	this.lock = lock;
    }

    /**
     * The EComm transaction index uniquely identifies the session we're
     * working in.
     */
    public String getId() { return tidx; }
    /**
     * Returns the session timeout value in minutes.
     */
    public long getTimeoutValue() { return sessionTimeout; }
    /**
     * Lock and new flags reflect the constructor arguments only.
     */
    public boolean isLocked() { return lock; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isNew() { return newSession; }

    /**
     * Marks the state of the session to indicate whether the user
     * is supposed to be logged in.
     * Other's that test this will get a quickie valid check.
     */
    public void setLoggedOn(boolean f) {
	// Stored as the text "true" or "false".
	putSessData(LOGGED_ON, String.valueOf(f));
    }

    /**
     * Returns the logged on state of the <code>ISession</code>
     */
    public boolean isLoggedOn() {
	try {
	    String flag = getFromSessData(LOGGED_ON);
	    // Only "true", in any case, counts; a missing value reads as false.
	    return Boolean.valueOf(flag).booleanValue();
	} catch (Exception e) {
	    // Any failure reading session data counts as not logged on.
	    return false;
	}
    }
}
