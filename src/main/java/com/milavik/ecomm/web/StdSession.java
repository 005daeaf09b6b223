package com.milavik.ecomm.web;

import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session data is held in a Hashtable that is read from and written back to a per-session file.
 * The file's modification time serves as the last-access time for the timeout check.
 */
final class StdSession implements ISession {
    public static String HEADER = "%PID%";
    private String sessFileName;
    private boolean encrypt = true;
    private boolean sessionDeleted = false;
    private boolean readOnly = false;
    private String encKey;
    private Hashtable sessData = null;
    private boolean isEtidx = false;

    // When set, an HTTP session is created alongside the file-based session
    // and invalidated when the session file is deleted.
    private boolean pinECommStdSession = false;

    StdSession(long sessionTimeout, boolean newSession, String tidx, String sessFileName, boolean readOnly, boolean encrypt, String encKey, boolean isEtidx) throws Exception {
        // A new session is always writable, whatever readOnly says, so its first file is actually
        // written.
        if (!newSession)
            this.readOnly = readOnly;
        this.encKey = encKey;
        this.encrypt = encrypt;
        this.sessFileName = sessFileName;
        this.isEtidx = isEtidx;

        IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();

        // Optionally make sure an HTTP session exists for this request.
        pinECommStdSession = fr.getAppCfg().getBooleanValue("PinECommStdSession");
        // getSession() creates an HTTP session when none exists yet.
        if (pinECommStdSession) {
            ((HttpServletRequest) fr.getRequest()).getSession();
        }

        try {
            if (newSession) {
                sessData = new Hashtable();
            } else {
                File fn = new File(sessFileName);
                long modTime = fn.lastModified();
                // File.lastModified() returns 0 when the file does not exist, which is reported as
                // a missing session rather than a timeout.
                if (modTime == 0) {
                    throw new SessionMissingException(1, "Session data missing");
                }

                // Minutes become milliseconds, so 20 gives 1,200,000.
                long toTime = 60000L * sessionTimeout;
                long curTime = System.currentTimeMillis();
                if (curTime - modTime > toTime) {
                    // The stale file is deleted before the timeout is thrown, so a later request
                    // with the same file name finds no session.
                    fn.delete();
                    throw new SessionTimeoutException(1, "Session Timeout");
                }

                readSessFile(sessFileName);
            }
        } catch (SessionMissingException e) {
            throw e;
        } catch (SessionTimeoutException e) {
            throw e;
        } catch (Exception ex) {
            FrameworkLogger.println("StdSession - Unknown serialization error has occured for sess file:  " + sessFileName);
            ex.printStackTrace();
            throw new DSTException(3, "Unknown Exception: " + ex.getMessage());
        }
    }

    /**
     * readSessFile - A method that will read the given session file and re-create the
     * session data.  Will throw a session timeout if the session file stream is corrupted.
     *
     * @param fileName - The file name of the session file to process
     */
    public void readSessFile(String fileName) throws DSTException, IOException {
        try {
            sessData = CgiSession.readSessFile(fileName, getEncrypt(), getEncryptionKey());
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            throw new DSTException(3, ex.getMessage());
        } // A corrupted session stream is treated as a session timeout.
        catch (StreamCorruptedException ex) {
            ex.printStackTrace();
            throw new SessionTimeoutException(1, "Session Timeout");

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DSTException(3, ex.getMessage());
        }

    }

    /**
     * writeSessFile - A method to write object data to a file.
     */
    public void writeSessFile(String fileName) throws DSTException, IOException {
        // Changes made in read-only mode stay in memory only. Touching the file restarts the
        // timeout without rewriting the data.
        if (readOnly) {
            // If a read-only session, update modified date of the session file and return...
            File fn = new File(fileName);
            fn.setLastModified(System.currentTimeMillis());
            return;
        }
        //encryption and write encrypted file.
        try {
            CgiSession.writeSessFile(fileName, sessData, getEncrypt(), getEncryptionKey());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DSTException(3, e.getMessage());
        }
    }

    /**
     * getEncrypt - A method that will return encrypt boolean value
     *
     * @return boolean
     */
    public boolean getEncrypt() {
        return encrypt;
    }

    /**
     * getEncryptionKey - A method that will return the key that was used
     * to encrypte the session data.
     *
     * @return String
     */
    public String getEncryptionKey() {
        return encKey;
    }

    /**
     * saveSessInfo - A method to store the session data in the session file,
     * unless the session has been deleted.
     */
    public void saveSessInfo() throws DSTException {
        try {
            // After deleteSessionFile the save is skipped, so the deleted file is not recreated at
            // the end of the request.
            if(!sessionDeleted) {
                writeSessFile(sessFileName);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw new DSTException(3, ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DSTException(3, "Unknown Exception: " + ex.getMessage());
        }
    }

    /**
     * Get session data for the given session name.
     *
     * @param key name of data item
     * @return String contents of data item, or null if not found
     * @exception DSTException
     */
    public String getData(String key) throws DSTException {
        // Unlike getSessData, a missing key gives null instead of an exception.
        return (String) sessData.get(key.trim());
    }

    /**
     * Get session data for the given session name.
     *
     * @param key name of data item
     * @return String contents of data item
     * @exception DSTException
     */
    public String getSessData(String key) throws DSTException {
        String val = (String) sessData.get(key.trim());

        if (val == null) {
            throw new DSTException(3, "key '" + key + "' not found in session data");
        }

        return val;
    }

    /**
     * Get session data for the given session name.
     *
     * @param key name of data item
     * @return String contents of data item
     * @exception DSTException
     */
    public String getNewlineSessData(String key) throws DSTException {
        String val = (String) sessData.get(key.trim());

        if (val == null) {
            throw new DSTException(3, "key '" + key + "' not found in session data");
        }

        return restoreNewlines(val);
    }

    /***
     * Restore any newlines and carriage returns that may have been removed to
     * protect against problems caused by embedded newlines and carraige returns.
     *
     * @param field the source data
     * @return data with newlines and carriage return restored
     */
    private String restoreNewlines(String field) {
        StringBuffer temp = new StringBuffer(field.length());
        for (int i = 0; i < field.length(); i++) {
            char ch = field.charAt(i);
            // Two backspaces in a row become "\r\n". This reverses removeNewlines for a CRLF pair:
            // "a\r\nb" is stored as "a", two backspaces, "b".
            if ((ch == (char) 0x08) && (field.charAt(i + 1) == (char) 0x08)) {
                temp.append('\r');
                i++;
                ch = '\n';
            }
            temp.append(ch);
        }
        return temp.toString();
    }

    /**
     * intValue Method that will return an integer value for the given
     * data name.
     *
     * @param key name of data item
     * @return int contents of data item
     * @exception DSTException
     */
    public int intValue(String key) throws DSTException {
        String val = (String) sessData.get(key.trim());

        if (val == null) {
            throw new DSTException(3, "key '" + key + "' not found in session data");
        }

        // Non-numeric text throws NumberFormatException, which is not wrapped in DSTException.
        return Integer.parseInt(val);
    }

    /**
     * isTrue Method that will return an boolean value for the given
     * data name.
     *
     * @param key name of data item
     * @return boolean whether value is true or false
     * @exception DSTException
     */
    public boolean isTrue(String key) throws DSTException {
        String val = (String) sessData.get(key.trim());

        if (val == null) {
            throw new DSTException(3, "key '" + key + "' not found in session data");
        }

        // The match is case-sensitive, so "TRUE" gives false.
        return val.equals("true") ? true : false;
    }

    /**
     * This method shall add the given key -> data name to the
     * session data for this instance.
     *
     * @param key name of data item being saved
     * @param value contents to put into the tilde_data
     */
    public void putSessData(String key, String value) {
        // There is no read-only check here. In read-only mode writeSessFile only touches the file,
        // so such changes are not persisted.
        sessData.put(key.trim(), value.trim());
    }

    /**
     * This method shall add the given key -> data name to the
     * session data for this instance.
     *
     * @param key name of data item being saved
     * @param value contents to put into the tilde_data
     */
    public void putNewlineSessData(String key, String value) {
        // Newlines are replaced before trimming, so a trailing CRLF becomes two backspaces and is
        // not trimmed away.
        sessData.put(key.trim(), removeNewlines(value).trim());
    }

    /***
     * Remove newlines and carriage returns if found and replace them with a backspace character
     * to protect against problems caused by embedded newlines and carraige returns.
     *
     * @param field the source data
     * @return data with newlines and carriage return removed
     */
    private String removeNewlines(String field) {
        StringBuffer temp = new StringBuffer(field.length());
        for (int i = 0; i < field.length(); i++) {
            char ch = field.charAt(i);
            if ((ch == (char) 0x0A) || (ch == (char) 0x0D)) {
                // Each CR or LF becomes one backspace character, so "x\r\ny" is stored as "x", two
                // backspaces, "y".
                ch = (char) 0x08;
            }
            temp.append(ch);
        }
        return temp.toString();
    }

    /**
     * putObjectSessData - A method for placing
     * a object into the session tilde_data.
     *
     * @param key The name of the session tilde_data item.
     * @param o Data to set for given name
     */
    public void putObjectSessData(String key, Serializable o) throws NullPointerException {
        if (o != null)
            sessData.put(key, o);
        else
            throw new NullPointerException("Serializable Object being added to session was null");
    }

    /**
     * getObjectSessData - A method for retrieving
     * a object from the session tilde_data.
     *
     * @param key The name of the session tilde_data item.
     * @return Serializable Data retrieved for the given name
     */
    public Serializable getObjectSessData(String key) {
        return (Serializable) sessData.get(key.trim());
    }

    /**
     * removeObjectSessData - A method for removing
     * a object from the session tilde_data.
     *
     * @param key The name of the session tilde_data item.
     * @return Serializable Data removed for the given name
     */
    public Serializable removeObjectSessData(String key) throws DSTException {
        return (Serializable) sessData.remove(key);
    }

    /**
     * removeSessData Method that will remove a data item from
     * the session data for this instance.
     *
     * @param key The name of the session tilde_data item.
     * @return String The value of the tilde_data item removed.
     * @exception DSTException
     */
    public String removeSessData(String key) throws DSTException {
        return (String) sessData.remove(key.trim());
    }

    /**
     * removeAllSessData Method that will remove all data items from
     * the session data for this instance, except the pmode and pgopt items.
     *
     * @exception DSTException
     */
    public void removeAllSessData() throws DSTException {
        // Only pmode and pgopt survive. Unlike removeSessDataStartingWith, ##EC_TIDX## and
        // ##EC_NSLIST## are cleared here.
        String pmode = (String) sessData.get("pmode");
        String pgopt = (String) sessData.get("pgopt");

        sessData.clear();

        if (pmode != null)
            sessData.put("pmode", pmode);

        if (pgopt != null)
            sessData.put("pgopt", pgopt);
    }

    /**
     * removeSessDataStartingWith Method that will remove data items from the
     * session data for this instance if the name of the data item begins with
     * the supplied key.
     *
     * @param key The name of the session tilde_data item(s).
     * @return int The number of tilde_data item(s) removed.
     * @exception DSTException
     */
    public int removeSessDataStartingWith(String key) throws DSTException {
        Vector keyVector = new Vector(10);
        String hash;
        int i;

        try {
            String matchkey = key.trim();
            // An empty key has length 0 and matches every name except the four reserved ones.
            int matchlen = matchkey.length();

            Enumeration e = sessData.keys();
            while (e.hasMoreElements()) {
                hash = (String) e.nextElement();
                if (!hash.equals("pmode") &&
                        !hash.equals("pgopt") &&
                        !hash.equals("##EC_TIDX##") &&
                        !hash.equals("##EC_NSLIST##") &&
                        hash.length() >= matchlen &&
                        hash.startsWith(matchkey)) {
                    keyVector.addElement(hash);
                }
            }

            // Removal runs after the enumeration ends, so the Hashtable is not changed while its
            // keys are being walked.
            int foundCount = keyVector.size();
            for (i = 0; i < foundCount; i++) {
                sessData.remove(keyVector.elementAt(i));
            }
            return foundCount;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DSTException(3, "Unknown Exception: " + ex.getMessage());
        }

    }

    public synchronized String toString() {
        return sessData.toString();
    }

    public boolean deleteSessionFile() {
        // If this is a read-only session, do not delete the session unless
        // it is an Existing Transaction ID (ETIDX) session.
        if (readOnly && !isEtidx) {
            return false;
        }

        try {
            File fn = new File(sessFileName);
            // The result of delete() is ignored. The session counts as deleted even if the file is
            // still there.
            fn.delete();
            sessionDeleted = true;
            // The HTTP session is invalidated only when PinECommStdSession created one alongside
            // the file.
            if (pinECommStdSession) {
                IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
                HttpSession ses = ((HttpServletRequest) fr.getRequest()).getSession(false);
                if (ses != null) {
                    ses.invalidate();
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public java.util.Enumeration getDataNames() {
        return sessData.keys();
    }
}
