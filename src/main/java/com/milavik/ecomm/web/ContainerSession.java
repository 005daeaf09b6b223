/*
 * Backs the ISession calls with the servlet HttpSession of the current request, storing each value
 * as a session attribute. The constructor binds the session and checks it against the transaction
 * id kept under "##EC_TIDX##", in one of two ways chosen by the AttachToHttpSession setting. A
 * read-only instance silently skips writes and removals, though invalidation is still allowed when
 * isEtidx is set. The session file methods do nothing here.
 */
package com.milavik.ecomm.web;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
* ContainerSession.java
*
* Container level session data implementation
*/
final class ContainerSession implements ISession {

    private static final String HEADER = "%PID%";

    // HttpSession variable 
    private HttpSession ses = null;
    private boolean readOnly = false;

    private boolean encrypt = false;
    private boolean isEtidx = false;

    ContainerSession(int sessionTimeout,  // Session timeout in minutes
                     boolean newSession,  // Load session
                     String tidx,	  // Transaction ID
                     boolean readOnly,
                     boolean encrypt,
                     boolean isEtidx
                    )
                    throws Exception {

	this.encrypt = encrypt;
	this.readOnly = readOnly;
	this.isEtidx = isEtidx;

	HttpServletRequest req =  ECommData.getHttpServletRequest();
	// Attached mode: an existing session is reused whatever tidx it holds, a new one is created
	// only when newSession is true, and tidx is stored only if none is there yet.
	if (ECommLoader.getAppConfigBooleanValue("AttachToHttpSession")) {
	    ses = req.getSession(false);
	    if(ses == null) {		// there is no active http session
		if(!newSession) {
		    throw new SessionTimeoutException (1, "Session Timeout");
		} else {
		    // Start new session
		    ses = req.getSession(); // create new http session
		}
	    }

	    // The timeout arrives in minutes and the container takes seconds, so 30 minutes becomes
	    // 1800.
	    if(ses.getMaxInactiveInterval() != (sessionTimeout * 60))
		// convert minuts to seconds
		ses.setMaxInactiveInterval(sessionTimeout * 60);

	    String theTidx =(String)ses.getAttribute("##EC_TIDX##");
	    if (theTidx == null)
		ses.setAttribute("##EC_TIDX##", tidx);
	} else {
	    // test for new session
	    if(newSession) {
		// Any old session is invalidated first, so a new session starts with no leftover
		// attributes.
		ses = req.getSession(false);
		if(ses!=null)	
		    ses.invalidate();
		ses = req.getSession(); 
		ses.setMaxInactiveInterval(sessionTimeout * 60);
		ses.setAttribute("##EC_TIDX##", tidx);
	    } else { // not a new session, verify old
		ses = req.getSession(false);
		if(ses == null) {	// session timeout
		    throw new SessionTimeoutException (1, "Session Timeout");
		}
		String theTidx =(String)ses.getAttribute("##EC_TIDX##");
		// A session holding another transaction id is reported as a timeout too, so the session
		// cannot be used under a different tidx.
		if(theTidx == null || ! theTidx.equals(tidx)) {
		    FrameworkLogger.println("ContainerSession - Could not find EComm transaction id in HttpSession");
		    // the existing session is left intact
		    throw new SessionTimeoutException (1, "Session Timeout");
		}
	    }
	}
    }

    public void readSessFile(String fileName) throws DSTException, FileNotFoundException, IOException  { }

    public void writeSessFile(String fileName)throws DSTException, FileNotFoundException, IOException { }

    public void saveSessInfo() throws DSTException { }

    /**
     * Returns null for a missing key, where getSessData throws a DSTException with code 3.
     */
    public String getData(String key) throws DSTException {
	return(String) ses.getAttribute(key);
    }

    public String getSessData(String key)  throws DSTException {
	String val = (String) ses.getAttribute(key);
	if(val == null)
	    throw new DSTException (3, "key '" + key + "' not found in session data");
	else
	    return  val;
    }

    public String getNewlineSessData(String key) throws DSTException {
	// use getSessData
	return getSessData(key);
    }

    public int intValue(String key) throws DSTException {
	// The key is trimmed before lookup; a stored value that is not an integer throws
	// NumberFormatException rather than DSTException.
	String val = (String) ses.getAttribute(key.trim());
	if(val == null)
	    throw new DSTException (3, "key '" + key + "' not found in session data");
	else
	    return (new Integer(val)).intValue(); 
    }

    public boolean isTrue(String key) throws DSTException {
	// Only the exact string "true" gives true; "TRUE" or "yes" give false.
	String val = (String) ses.getAttribute(key.trim());
	if(val == null)
	    throw new DSTException (3, "key '" + key + "' not found in session data");
	else
	    return val.equals("true"); 
    }

    public void putSessData(String key, String value) {
	// Key and value are trimmed, so a null value throws NullPointerException.
	if (!readOnly) ses.setAttribute(key.trim(), value.trim());
    }

    public void putNewlineSessData(String key, String value) {
	if (!readOnly) putSessData(key, value);
    }  

    public Serializable removeObjectSessData(String key) throws DSTException {
	// The value is returned even when read-only mode prevents the removal.
	Serializable ser = (Serializable) ses.getAttribute(key);
	if (!readOnly) ses.removeAttribute(key);
	return ser;
    }

    public String removeSessData(String key) throws DSTException {
	String str = (String) ses.getAttribute(key);
	// pmode, pgopt and the transaction id are never removed, here or by removeAllSessData.
	if (!readOnly && ( !key.equals("pmode") && !key.equals("pgopt") && !key.equals("##EC_TIDX##"))) ses.removeAttribute(key);
	return str;
    }


    public void removeAllSessData()  throws DSTException {
	if (readOnly) return;
	Enumeration e = ses.getAttributeNames();
	while(e.hasMoreElements()) {
	    String key = (String) e.nextElement();
	    if (!key.equals("pmode") && !key.equals("pgopt") && !key.equals("##EC_TIDX##"))
		ses.removeAttribute(key);
	}
    }

    public int removeSessDataStartingWith(String key)  throws DSTException {
	if (readOnly) return 0;
	// Matches are collected first and removed after the walk, so no attribute is removed while the
	// name enumeration is running. Besides the three reserved keys, "##EC_NSLIST##" is also kept.
	// Example: prefix "cart" removes "cart1" and "cartItems" and returns 2.
	Vector keyVector = new Vector(10);
	try {
	    String matchkey = key.trim();
	    int matchlen = matchkey.length();
	    Enumeration e = ses.getAttributeNames();
	    while(e.hasMoreElements()) {
		String hash = (String) e.nextElement();
		if (!hash.equals("pmode") && !hash.equals("pgopt")
		    && !hash.equals("##EC_TIDX##")
		    && !hash.equals("##EC_NSLIST##")
		    && hash.length() >= matchlen
		    && hash.startsWith(matchkey))
		    keyVector.addElement(hash);
	    }
	    int foundCount = keyVector.size();
	    for (int i=0; i<foundCount; i++)
		ses.removeAttribute((String) keyVector.elementAt(i));
	    return foundCount;
	} catch (Exception ex) {
	    // Any failure here, such as a null key, is printed and rethrown as DSTException code 3.
	    ex.printStackTrace();
	    throw new DSTException (3, "Unknown Exception: " + ex.getMessage());
	}
    }

    public boolean deleteSessionFile() {
	// Read-only sessions refuse to invalidate unless isEtidx is set.
	if (readOnly && !isEtidx) return false;
	ses.invalidate();
	return true;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public void putObjectSessData(String key, Serializable o) throws NullPointerException {
	if (readOnly) return;
	// A null object throws NullPointerException only when the session is writable, because the
	// read-only return comes first.
	if (o!=null) {
	    ses.setAttribute(key, o);
	} else
	    throw new NullPointerException("Serializable Object being added to session was null");
    }

    public Serializable getObjectSessData(String key) {
	return (Serializable) ses.getAttribute(key.trim());
    }

    public String getEncryptionKey()
    { return ""; }

    public Enumeration getDataNames() {
	return ses.getAttributeNames();
    }
}
