package com.milavik.ecomm.web;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.encryption.AESEncryption;
import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.util.Mutex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Session facade over a main session store and up to 16 namespace files. Unless the session was
 * opened read-only, saveSessInfo() must run before the object is dropped; it writes the session
 * and its namespaces and releases the lock.
 */
public class CgiSession {

	private static final String Header = "%PID%";
	/**
	 * Not read anywhere in this class.
	 */
	private static final String DK1 = "FWS198CZ";
	private static final String DK2 = "9337FAN9";

	/**
	 * The limit counts every namespace name in nsSet, including names loaded from earlier
	 * requests.
	 */
	private static final int MAX_NS = 16;
	private static final String COMPRESS_SESSION = "CompressSession";
	/**
	 * Key in the main session under which the HashSet of namespace names is stored. It cannot be
	 * removed through this class.
	 */
	public static final String NSLIST = "##EC_NSLIST##";
	public static final String TIDXID = "##EC_TIDX##";
	/**
	 * A tidx is "<id>$<key>". Only the first "$" splits it, so any later "$" becomes part of the
	 * key.
	 */
	public static final String TIDX_SEP = "$";
	public static final String ETIDX_KEY = "EtidxEncryptionKey";

	protected String encKey;

	private String sessionDir;

	private String tidx;

	protected boolean readOnly;

	private ISession ses = null;

	/**
	 * Holds only the namespaces loaded or created by this instance. nsSet holds every known name.
	 */
	private Hashtable namespaces = null;

	private HashSet nsSet = null;

	/**
	 * NSLIST is rewritten on save only when a namespace was created.
	 */
	private boolean nsSetChanged = false;

	private Mutex mutex = null;

	protected boolean isEtidx = false;

	/**
	 * No-arg constructor.
	 */
	CgiSession() {}

	/**
	 * Creates or reopens a session. This constructor calls the more verbose
	 * constructor passing <code>true</code> for encrypt and
	 * <code>false</code> for lock and readOnly.
	 * 
	 * @param basePath
	 * @param client
	 * @param tidx
	 * @param sessionTimeout
	 * @param newSession
	 * @see #CgiSession(String, String, String, long, boolean, boolean, boolean,
	 *      boolean)
	 * @throws Exception
	 */
	public CgiSession(String basePath, String client, String tidx,
		long sessionTimeout, boolean newSession) throws Exception {

		this(basePath, client, tidx, sessionTimeout, newSession, true, false,
			false, null);

	}

	/**
	 * Creates or reopens a session. This constructor calls the more verbose
	 * constructor passing <code>false</code> for lock and readOnly.
	 * 
	 * @param encrypt
	 *            Not used; session encryption is taken from the
	 *            EncryptSessions setting
	 * @see #CgiSession(String, String, String, long, boolean, boolean, boolean,
	 *      boolean)
	 * @throws Exception
	 */
	public CgiSession(String basePath, String client, String tidx,
		long sessionTimeout, boolean newSession, boolean encrypt)
		throws Exception {

		this(basePath, client, tidx, sessionTimeout, newSession, encrypt, false, false,
			null);

	}

	/**
	 * Creates or reopens a session. This constructor calls the more verbose
	 * constructor passing <code>null</code> for encKey.
	 * 
	 * @param readOnly
	 *            Indicates if the session file should be left unmodified (i.e.,
	 *            not updated)
	 * @param encrypt
	 *            Not used; session encryption is taken from the
	 *            EncryptSessions setting
	 * @see #CgiSession(String, String, String, long, boolean, boolean, boolean,
	 *      boolean, String)
	 * @throws Exception
	 */
	public CgiSession(String basePath, String client, String tidx,
		long sessionTimeout, boolean newSession, boolean encrypt,
		boolean lock, boolean readOnly) throws Exception {

		this(basePath, client, tidx, sessionTimeout, newSession, encrypt, lock, readOnly,
			null);

	}

	/**
	 * Creates or reopens a session. This constructor calls the more verbose
	 * constructor passing <code>false</code> for readOnly.
	 * 
	 * @see #CgiSession(String, String, String, long, boolean, boolean, boolean,
	 *      boolean, String)
	 * @throws Exception
	 */
	public CgiSession(String basePath, String client, String tidx,
		long sessionTimeout, boolean newSession, boolean encrypt,
		boolean lock) throws Exception {

		this(basePath, client, tidx, sessionTimeout, newSession, encrypt, lock, false,
			null);

	}

	/**
	 * 
	 * @param basePath
	 * @param client
	 * @param tidx
	 * @param sessionTimeout
	 * @param newSession
	 * @param encrypt
	 * @param lock
	 * @param readOnly
	 * @param encKey
	 *            Not used; the key is taken from the tidx.
	 * @throws Exception
	 */
	public CgiSession(String basePath, String client, String tidx,
		long sessionTimeout, boolean newSession, boolean encrypt,
		boolean lock, boolean readOnly, String encKey) throws Exception {
		
		HttpServletRequest request = ECommData.getHttpServletRequest();
		String rEtidx = request.getParameter("__etidx");
		String rTidx = request.getParameter("tidx");
		// An encrypted tidx is used only when no plain tidx is sent. The session is then forced
		// read-only, and every public data accessor refuses access.
		if(rTidx == null && rEtidx != null) {
			this.isEtidx = true;
			readOnly = true;
			String etidxKey = ECommLoader.getAppConfigValue(ETIDX_KEY);
			tidx = decryptEtidx(rEtidx, etidxKey);			
		}
			

		int idx;
		try {
			// "4711$k9" gives tidx "4711" and key "k9". With no "$", indexOf returns -1 and
			// substring throws; a null tidx throws too. Both cases become "Invalid tidx value".
			idx = tidx.indexOf(TIDX_SEP);

			this.tidx = tidx.substring(0, idx);
			this.encKey = tidx.substring(idx + 1);
		} catch (Exception e) {
			FrameworkLogger.println("CgiSession - Invalid tidx value: " + tidx);
			throw new Exception("Invalid tidx value.");
		}

		this.readOnly = readOnly;

		// basePath is used as given, so it must end with a separator. For example, "/data/" plus
		// "shop" plus "/sessions/" gives the directory "/data/shop/sessions/".
		StringBuffer sessFileName = new StringBuffer(basePath);

		sessFileName.append(client).append("/sessions/");

		IFrameworkResources resources = FrameworkResourcesManager
			.getFrameworkResources();
		boolean useTwoDigitsForSessDirSplit = resources.getAppCfg()
			.getBooleanValue("useTwoDigitsForSessionDirSplit");
		boolean splitSessionDir = resources.getAppCfg().getBooleanValue(
			"splitSessionDirectory");

		// Must run after this.tidx is set, because the subdirectory is taken from it.
		if (splitSessionDir) {
			sessFileName = getSplitSessionDirectory(sessFileName, client,
				useTwoDigitsForSessDirSplit);
		}

		// Stored before the file name is appended, so the namespace files sit in the same
		// directory as the session file.
		this.sessionDir = sessFileName.toString();
		sessFileName.append(this.tidx).append(".ses");

		// Starts as true so that sessions opened without a lock go ahead.
		boolean locked = true;
		if (lock) {
			// The lock file name is the session file name plus "lock.ses", for example
			// "4711.seslock.ses".
			mutex = new Mutex(sessFileName.toString() + "lock.ses");
			locked = mutex.lock();
		}

		if (locked) {

		    boolean encSess;
		    // Encryption is decided only by this setting; it defaults to true when the setting is
		    // absent, and the encrypt argument plays no part.
		    if(ECommLoader.getAppConfigValue("EncryptSessions") != null) {
			    encSess = ECommLoader.getAppConfigBooleanValue("EncryptSessions");
		    }
		    else {
			    encSess = true;
		    }

			try {
				if (ECommLoader.getAppConfigBooleanValue("UseHttpSession")) {
					// ContainerSession receives the whole tidx including its key, while StdSession
					// receives the id and the key separately.
					this.ses = new com.milavik.ecomm.web.ContainerSession(
						(int) sessionTimeout, newSession, tidx,
						this.readOnly, encSess, this.isEtidx);
				} else {
					this.ses = new StdSession(sessionTimeout, newSession,
						this.tidx, sessFileName.toString(), this.readOnly,
						encSess, this.encKey, this.isEtidx);
				}
			} catch (Exception e) {
				// The caller never receives an object to call saveSessInfo() on, so the lock is
				// released here before rethrowing.
				this.releaseMutexLock();
				throw e;
			}

			this.namespaces = new Hashtable();
			// Namespace tables are loaded lazily on first access; only their names are read up
			// front.
			this.nsSet = (HashSet) this.ses.getObjectSessData(NSLIST);
			if (nsSet == null) {
				this.nsSet = new HashSet();
			}
		}
		else {
			throw new DSTException(3, "Could not get lock on the session file.");
		}
	}
		
	/**
	 * Every public data accessor calls this check first. Opening, saving and deleteSessionFile()
	 * are not blocked.
	 */
	protected void checkEtidxAccess() {
		if(isEtidx) {
			throw new RuntimeException("Access to the session is not allowed when encrypted tidx is passed in.");
		}
	}

	/**
	 * Must be called before the session is disposed. Saves the session and
	 * its namespaces and releases the lock on the session file.
	 * 
	 * @throws DSTException
	 */
	public final void saveSessInfo() throws DSTException {
		try {
			// The updated name set goes into the main session before it is saved, so new namespace
			// names are written together with it.
			if (this.nsSetChanged)
				this.ses.putObjectSessData(NSLIST, nsSet);

			IFrameworkResources resources = FrameworkResourcesManager
				.getFrameworkResources();
			if (resources.getAppCfg().getBooleanValue("checkForDuplicateLogin")
				&& ((HttpServletRequest) resources.getRequest())
					.getAttribute("##EC_HttpSessionFilterLoaded##") == null) {
				// Exceptions from touch() are ignored so that saving goes on. The touch is skipped
				// when the request carries the HTTP session filter attribute.
				try {
					resources.getLoginChecker().touch();
				} catch (Exception e) {}
			}

			// The main session is saved before the namespace files. If either step throws, the
			// finally block still releases the lock.
			this.ses.saveSessInfo();
			saveNamespaces();
		}
		finally {
			releaseMutexLock();
		}

	}

	public final String getData(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.getData(key);
	}

	public final String getSessData(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.getSessData(key);
	}

	/**
	 * Package-private, and skips the encrypted-tidx check.
	 */
	final String getFromSessData(String key) throws DSTException {
		return this.ses.getSessData(key);
	}

	/**
	 * Retrieves newline-encoded data with the specified key from session data.
	 * 
	 * @see #putNewlineSessData(String, String)
	 */
	public final String getNewlineSessData(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.getNewlineSessData(key);
	}

	public final int intValue(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.intValue(key);
	}

	public final boolean isTrue(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.isTrue(key);
	}

	public final void putSessData(String key, String value) {

		checkEtidxAccess();
		this.ses.putSessData(key, value);
	}

	/**
	 * Adds the specified newline-encoded data to the session.
	 * 
	 * @see #getNewlineSessData(String)
	 */
	public final void putNewlineSessData(String key, String value) {

		checkEtidxAccess();
		this.ses.putNewlineSessData(key, value);
	}

	public final Serializable removeObjectSessData(String key)
		throws DSTException {

		checkEtidxAccess();
		// Removing the name set would orphan the namespace files.
		if (key.equals(NSLIST)) {
			throw new DSTException(3, "Cannot remove " + key);
		}
		return this.ses.removeObjectSessData(key);
	}

	/**
	 * Removes the data with the specified key from session data.
	 * 
	 * @param key
	 *            Key of the value to be removed.
	 * @return The value that was removed
	 */
	public final String removeSessData(String key) throws DSTException {

		checkEtidxAccess();
		if (key.equals(NSLIST)) {
			throw new DSTException(3, "Cannot remove " + key);
		}
		return this.ses.removeSessData(key);
	}

	// besides removing all sessData it removes namespaces
	public final void removeAllSessData() throws DSTException {

		checkEtidxAccess();
		this.ses.removeAllSessData();

		// The namespace files are deleted as well as the main session data.
		deleteNamespaces();
	}

	/**
	 * Removes all session data items whose key starts with the specified
	 * characters. For example, to remove all session data beginning with
	 * <code>pertext_</code>:
	 * 
	 * <pre>
	 * 	ses.removeSessDataStartingWith(&quot;pertext_&quot;)
	 * </pre>
	 * 
	 * @param key
	 *            The prefix of the keys to be removed.
	 * @return Number of keys removed from data.
	 */
	public final int removeSessDataStartingWith(String key) throws DSTException {

		checkEtidxAccess();
		return this.ses.removeSessDataStartingWith(key);
	}

	public synchronized String toString() {
		return this.ses.toString();
	}

	/**
	 * Deletes the session file; on success also deletes the namespaces and
	 * releases the lock.
	 */
	public final boolean deleteSessionFile() {
		boolean b = this.ses.deleteSessionFile();
		// On failure the namespaces stay and the lock stays held, so saveSessInfo() is still
		// needed to release it.
		if (b) {
			deleteNamespaces();
			releaseMutexLock();
		}
		return b;
	}

	/**
	 * Get the encryption setting for this session.
	 */
	protected final boolean getEncrypt() {
		return this.ses.getEncrypt();
	}

	/**
	 * Set the specified serializable object in the session.
	 * 
	 * @param key
	 *            The www variable to store the data in
	 * @param o
	 *            The serializable object to put in the session
	 * @throws NullPointerException
	 */
	public final void putObjectSessData(String key, Serializable o)
		throws NullPointerException {

		checkEtidxAccess();
		this.ses.putObjectSessData(key, o);
	}

	/**
	 * Get the specified serializable object from the session.
	 * 
	 * @param key
	 *            The www variable the data is stored in
	 * @return The serializable object from the session
	 */
	public final Serializable getObjectSessData(String key) {

		checkEtidxAccess();
		return this.ses.getObjectSessData(key);
	}

	/**
	 * Returns the encryption key for this session.
	 * 
	 * @return The key to be used for session encryption
	 */
	public String getEncryptionKey() {
		return encKey;
	}

	/**
	 * Return enumeration of session data names.
	 * 
	 * @return data names
	 */
	public final Enumeration getDataNames() {

		checkEtidxAccess();
		return this.ses.getDataNames();
	}

	// this function allows the developer, through the properties file,
	// to turn off the key scrambeling.
	// returns the original key or scrambled key.
	static String scrambleKey(String key) {
		// Scrambling is on unless ScrambleKey is set. Boolean.valueOf is true only for "true" in
		// any case, so any other value turns scrambling off.
		boolean scramble = true;
		String scrambleStr = ECommLoader.getAppConfigValue("ScrambleKey");

		if (scrambleStr != null)
			scramble = Boolean.valueOf(scrambleStr.trim()).booleanValue();

		if (scramble) {
			// The two halves are swapped: "ABCDEFG" (half 3) becomes "DEFG" + "ABC" = "DEFGABC".
			// Reading and writing must use the same setting, or files written earlier cannot be
			// read.
			int half = key.length() / 2;
			StringBuffer sb = new StringBuffer();
			sb.append(key.substring(half)).append(key.substring(0, half));
			return sb.toString();
		} else
			return key;
	}

	private void releaseMutexLock() {

		// mutex is null when the session was opened without a lock.
		if (this.mutex != null) {
			this.mutex.unlock();
		}
	}

	public final boolean containsNamespace(String namespace) {

		checkEtidxAccess();
		return this.nsSet.contains(namespace);
	}

	public final Iterator getNamespaceNames() {

		checkEtidxAccess();
		return this.nsSet.iterator();
	}

	public final String getData(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		// Returns null for a missing key, where getSessData(namespace, key) throws.
		return (String) this.getNamespace(namespace).get(key);
	}

	public final String getSessData(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		String val = (String) this.getNamespace(namespace).get(key);
		if (val == null)
			throw new DSTException(3, "key '"
				+ key + "' not found in session data for namespace "
				+ namespace);
		return val;
	}

	public final Enumeration getDataNames(String namespace)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		return this.getNamespace(namespace).keys();
	}

	public final Serializable getObjectSessData(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		Hashtable ht = this.getNamespace(namespace);

		return (Serializable) ht.get(key);
	}

	public final boolean isTrue(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		String val = (String) this.getNamespace(namespace).get(key);

		if (val == null)
			throw new DSTException(3, "key '"
				+ key + "' not found in session data for namespace "
				+ namespace);

		// Only the exact string "true" counts; "TRUE" gives false.
		return val.equals("true");
	}

	public final int intValue(String namespace, String key) throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		String val = (String) this.getNamespace(namespace).get(key);

		if (val == null)
			throw new DSTException(3, "key '"
				+ key + "' not found in session data for namespace "
				+ namespace);
		// NumberFormatException from a non-numeric value is not wrapped in DSTException.
		return Integer.parseInt(val);
	}

	public final void putObjectSessData(String namespace, String key,
		Serializable value) throws NullPointerException, DSTException {

		checkEtidxAccess();
		if (value == null)
			throw new NullPointerException(
				"Serializable Object being added to session was null");

		// No nsExist check here: the first put creates the namespace, subject to the name rules
		// and the limit of 16.
		this.getNamespace(namespace).put(key, value);

	}

	public final void putSessData(String namespace, String key, String value)
		throws DSTException {

		checkEtidxAccess();
		// A null value makes Hashtable.put throw NullPointerException.
		this.getNamespace(namespace).put(key, value);

	}

	public final void removeAllSessData(String namespace) throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);
		this.getNamespace(namespace).clear();
	}

	/**
	 * Removes the data with the specified key from specified namespace.
	 * 
	 * @param key
	 *            The key of the value to be removed.
	 * @return The value that was removed
	 */
	public final String removeSessData(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		// Returns null when the key is absent; the remove is then a no-op.
		String val = (String) this.getNamespace(namespace).get(key);
		this.getNamespace(namespace).remove(key);

		return val;
	}

	public final Serializable removeObjectSessData(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		Serializable val = (Serializable) this.getNamespace(namespace).get(key);
		this.getNamespace(namespace).remove(key);

		return val;
	}

	public final int removeSessDataStartingWith(String namespace, String key)
		throws DSTException {

		checkEtidxAccess();
		nsExist(namespace);

		int matchlen;
		String matchkey;
		Vector keyVector = new Vector(10);
		String hash;
		Enumeration e;

		try {
			// The prefix is trimmed, so " cart_" matches the same keys as "cart_".
			matchkey = key.trim();
			matchlen = matchkey.length();

			e = this.getNamespace(namespace).keys();
			// Iterate through the keys in the hash, find matches, and
			// add the keys to be removed to keyVector
			while (e.hasMoreElements()) {
				hash = (String) e.nextElement();
				if (hash.length() >= matchlen) {
					if (hash.startsWith(matchkey)) {
						keyVector.addElement(hash);
					}
				}
			}

			// All keys are collected before any is removed, so the table does not change while its
			// keys are being enumerated.
			int foundCount = keyVector.size();
			// Remove the elements that are listed in keyVector from the
			// namespace
			for (int i = 0; i < foundCount; i++)
				this.getNamespace(namespace).remove(keyVector.elementAt(i));

			// Return number of elements removed
			return foundCount;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DSTException(3,
				"Unknown Exception in removeSessDataStartingWith(namespace, key): "
					+ ex.getMessage());
		}
	}

	private void nsExist(String ns) throws DSTException {
		if (!this.nsSet.contains(ns))
			throw new DSTException(3,
				"Error accessing namespace. Namespace \"" + ns
					+ "\" does not exist.");
	}

	private void saveNamespaces() throws DSTException {
		try {
			Enumeration enu = this.namespaces.keys();
			while (enu.hasMoreElements()) {
				String ns = (String) enu.nextElement();
				Hashtable data = (Hashtable) this.namespaces.get(ns);

				// A read-only session only refreshes the modification time; it never rewrites the
				// file.
				if (this.readOnly)
					touchNamespaceFile(getNSFileName(ns));
				else
					writeNamespaceFile(getNSFileName(ns), data, ns);
			}

			// Namespaces not loaded by this instance are touched too, so every namespace file of
			// the session gets a fresh modification time on each save.
			touchUnusedNamespaces();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DSTException(3,
				"Error saving namespaces: " + e.getMessage());
		}
	}

	private void touchUnusedNamespaces() {
		Iterator it = this.nsSet.iterator();
		while (it.hasNext()) {
			String namespace = (String) it.next();
			if (!this.namespaces.containsKey(namespace))
				touchNamespaceFile(getNSFileName(namespace));
		}
	}

	private void touchNamespaceFile(String fileName) {
		File fn = new File(fileName);
		// Returns false and creates nothing when the file does not exist; the result is not
		// checked.
		fn.setLastModified(System.currentTimeMillis());
	}

	private void writeNamespaceFile(String fileName, Hashtable ht,
		String namespace) throws DSTException, FileNotFoundException,
		IOException {
		try {
			writeSessFile(fileName, ht, this.getEncrypt(), this
				.getEncryptionKey());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DSTException(3,
				"Error writing namespace " + namespace + " : "
					+ e.getMessage());
		}
	}

	private Hashtable getNamespace(String namespace) throws DSTException {
		if (this.namespaces.containsKey(namespace)) {
			return (Hashtable) this.namespaces.get(namespace);
		} else {
			return loadNamespace(namespace);
		}
	}

	private Hashtable loadNamespace(String namespace) throws DSTException {
		try {
			String fileName = this.getNSFileName(namespace);
			File f = new File(fileName);
			// Name validation and the limit apply only when the namespace file does not exist yet.
			if (f.exists())
				return readNamespaceFile(fileName, namespace);
			else
				return createNamespace(namespace);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DSTException(3,
				"Error loading namespace: " + e.getMessage());
		}
	}

	private Hashtable createNamespace(String namespace) throws DSTException {
		this.validateNsName(namespace);

		// Compared with == because createNamespace is the only place that adds names.
		if (this.nsSet.size() == MAX_NS) {
			throw new DSTException(3,
				"Could not create namespace \"" + namespace
					+ "\". The maximum number of namespaces is "
					+ MAX_NS);
		}

		Hashtable ht = new Hashtable();
		this.namespaces.put(namespace, ht);
		this.nsSet.add(namespace);
		this.nsSetChanged = true;
		return ht;
	}

	private void validateNsName(String ns) throws DSTException {
		if (ns == null)
			throw new DSTException(3,
				"Invalid namespace name. The namespace name cannot be null.");
		if (ns.length() == 0)
			throw new DSTException(3,
				"Invalid namespace name. The namespace name cannot be an empty String");
		// The name becomes part of the file name, for example "4711.cart.ses".
		if (ns.length() > 25)
			throw new DSTException(3,
				"Invalid namespace name \"" + ns
					+ "\". The namespace name cannot be greater than 25 characters.");

		// The name is split on the listed characters, so "a:b" yields two tokens and is rejected.
		StringTokenizer strTok = new StringTokenizer(ns, "\\/:\"*?<>|");
		if (strTok.countTokens() > 1) {
			throw new DSTException(3,
				"Invalid namespace name \""
					+ ns
					+ "\". The namespace name cannot contain the following characters: \\/:\"*?<>|");
		}
	}

	private Hashtable readNamespaceFile(String fileName, String namespace)
		throws DSTException, FileNotFoundException, IOException {
		try {
			// Namespace files use the same encryption setting and key as the main session.
			Hashtable ht = readSessFile(fileName, this.getEncrypt(),
				this.getEncryptionKey());
			this.namespaces.put(namespace, ht);
			return ht;
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			throw new DSTException(3, ex.getMessage());
		} catch (StreamCorruptedException ex) {
			ex.printStackTrace();
			// A corrupted stream is reported with code 1; all other failures use code 3.
			throw new DSTException(1,
				"Namespace file corrupted. Namespace: " + namespace);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DSTException(3, ex.getMessage());
		}
	}

	private String getNSFileName(String namespace) {
		StringBuffer sb = new StringBuffer(this.sessionDir);
		sb.append(this.tidx).append(".").append(namespace).append(".ses");

		// return the fully qualified file name
		return sb.toString();
	}

	private void deleteNamespaces() {
		// A read-only session keeps its namespace files, except when it was opened through an
		// encrypted tidx.
		if (this.readOnly && !this.isEtidx)
			return;

		Iterator it;
		it = this.nsSet.iterator();
		while (it.hasNext()) {
			String ns = (String) it.next();
			File f = new File(this.getNSFileName(ns));
			// The result of delete is not checked; the in-memory sets are cleared anyway.
			f.delete();
		}

		this.namespaces.clear();
		this.nsSet.clear();
		this.nsSetChanged = false;
	}
	
	public static String decryptEtidx(String etidx, String encKey) throws Exception{
		AESEncryption aese = new AESEncryption(encKey);
		return aese.decryptStringToken(etidx);
	}
	
	public static String encryptEtidx(String tidx, String encKey) throws Exception{
		AESEncryption aese = new AESEncryption(encKey);
		return aese.encryptStringToken(tidx);
	}

	/**
	 * Reads the specified file and creates a Hashtable from the file.
	 * 
	 * @param fileName
	 *            The fully qualified file name of the file to be read.
	 * @return A Hashtable representing the session file or namespace file.
	 */
	static Hashtable readSessFile(String fileName, boolean encrypt,
		String encKey) throws Exception {
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			// Open the file
			is = new FileInputStream(fileName);
			is = new BufferedInputStream(is);

			// The layers are file, buffer, decryption, inflation, then object stream.
			// writeSessFile must stack its layers in the mirror order, and CompressSession must
			// have the same value when writing and reading.
			if (encrypt) {
				try {
					String key = scrambleKey(encKey);
					// The first 16 characters of the scrambled key are passed as bytes in the
					// platform charset. A key shorter than 16 characters makes substring throw.
					AESEncryption aes = new AESEncryption(key, 1, key
						.substring(0, 16).getBytes());
					is = aes.getCipherInputStream(is);
				} catch (NoClassDefFoundError e) {
					FrameworkLogger
						.println("CgiSession - Could not find JCE provider - it is missing from the classpath");
					e.printStackTrace();
					// A missing class is rethrown as a checked Exception with the error as its
					// cause.
					throw new Exception(e.getMessage(), e);
				}
			}

			// If the CompressSession option is set in the configuration file,
			// then add the Inflater
			if (ECommLoader.getAppConfigBooleanValue(COMPRESS_SESSION)) {
				is = new InflaterInputStream(is);
				is = new BufferedInputStream(is);
			}

			// Now, create the object stream for deserialization
			ois = new ObjectInputStream(is);
			// Read the Hashtable from the stream and return it
			return (Hashtable) ois.readObject();
		} finally {
			if (ois != null)
				ois.close();
			// Closed separately because ois stays null when the ObjectInputStream constructor
			// fails, for example on a bad stream header.
			if (is != null)
				is.close();
		}
	}

	/**
	 * Writes the provided Hashtable to the specified file.
	 * 
	 * @param fileName
	 *            The fully qualified file name of the file to be written.
	 * @param ht
	 *            The Hashtable to be written to file.
	 */
	static void writeSessFile(String fileName, Hashtable ht, boolean encrypt,
		String encKey) throws Exception {
		OutputStream os = null;
		ObjectOutputStream oos = null;
		CounterOutputStream cos = null;
		CounterOutputStream cosUncompressed = null;

		int idStats = getSessionStatsField();
		int idWritten = getSessionWrittenField();

		try {
			// Open the file
			os = new FileOutputStream(fileName);
			// The counter sits directly on the file, so it counts the bytes stored after
			// encryption and compression.
			if (idStats != 0 || idWritten != 0) {
				cos = new CounterOutputStream(os);
				os = cos;
			}

			if (encrypt) {
				try {
					String key = scrambleKey(encKey);
					AESEncryption aes = new AESEncryption(key, 1, key
						.substring(0, 16).getBytes());
					os = aes.getCipherOutputStream(os);
				} catch (NoClassDefFoundError e) {
					FrameworkLogger
						.println("CgiSession - Could not find JCE provider - it is missing from the classpath");
					e.printStackTrace();
					throw new Exception(e.getMessage(), e);
				}
			}

			// If the CompressSession option is set in the configuration file,
			// then add the Deflater
			if (ECommLoader.getAppConfigBooleanValue(COMPRESS_SESSION)) {
				Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				os = new DeflaterOutputStream(os, deflater, 8192);
				// Placed above the deflater, so it counts bytes before compression. It exists only
				// when a stats field is configured.
				if (idStats > 0) {
					cosUncompressed = new CounterOutputStream(os);
					os = cosUncompressed;
				}
			}

			os = new BufferedOutputStream(os);

			// Put an object stream on top of the file stream
			oos = new ObjectOutputStream(os);
			// Write the HashTable to the file

			oos.writeObject(ht);

			// Flushes the object stream and the buffered stream beneath it.
			oos.flush();
		} finally {
			// Flush out the output buffer, close the ObjectOutputStream, and
			// close the output stream connection.
			if (oos != null) {
				// Close comes before reading the counters, because closing finishes the deflater
				// and cipher output. Without compression the uncompressed size falls back to the
				// written size.
				oos.close();
				long written = getWritten(cos, 0);
				long uncompressed = getWritten(cosUncompressed, written);
				updateApplicationSpecificFields(written, uncompressed);
			}

			// os is closed again for the case where the ObjectOutputStream constructor failed and
			// oos is null.
			if (os != null)
				os.close();
		}
	}

	private static long getWritten(CounterOutputStream cos, long defaultValue) {
		return (cos == null) ? defaultValue : cos.getWritten();
	}

	private static void updateApplicationSpecificFields(long length,
		long lengthUncompressed) {
		int idStats = getSessionStatsField();
		int idWritten = getSessionWrittenField();

		// When both settings name the same field, only the stats value is written to it.
		if (idWritten != 0 && idWritten == idStats) {
			FrameworkLogger
				.println("The value of \"SessionWrittenField\" in the JVMGlobalProperties file will be ignored "
					+ "because it has the same value as \"SessionStatsField\".");
			idWritten = 0;
		}

		if (idStats != 0)
			CgiSession.updateSessionStats(idStats, length, lengthUncompressed);

		if (idWritten != 0)
			CgiSession.updateSessionWritten(idWritten, length);
	}

	private static int getSessionWrittenField() {
		return getCustomField("SessionWrittenField");
	}

	private static int getSessionStatsField() {
		return getCustomField("SessionStatsField");
	}

	private static int getCustomField(String name) {
		int result;
		String temp = JVMGlobalProperties.getProperty(name);

		if (temp == null)
			result = 0;
		else {
			temp = temp.trim();
			// Only "1", "2" and "3" select a field. Absent, empty, "0" and any other value mean 0,
			// which is off.
			if (temp.equals("1"))
				result = 1;
			else if (temp.equals("2"))
				result = 2;
			else if (temp.equals("3"))
				result = 3;
			else if (temp.length() == 0 || temp.equals("0"))
				result = 0;
			else {
				if (FrameworkLogger.isDebugOn())
					FrameworkLogger.println("An invalid value (" + name
						+ "=" + temp + ") was found in the JVM global "
						+ "properties. This property will " + "be ignored.");
				result = 0;
			}
		}

		return result;
	}

	private static void updateSessionStats(int idStats, long length,
		long lengthUncompressed) {
		String strStats = getStatApplicationSpecificId(idStats);
		long totalWritten = 0;
		long totalUncompressed = 0;

		if (strStats != null) {
			strStats = strStats.trim();
			if (strStats.length() > 0) {
				try {
					// The stored value is "written/uncompressed": "1200/4800" plus 300 and 900
					// becomes "1500/5700". With no "/", both totals restart at 0. If only the part
					// after the "/" is invalid, the parsed written total is kept.
					int slash = strStats.indexOf('/');

					totalWritten = Long.parseLong(strStats.substring(0, slash));
					totalUncompressed = Long.parseLong(strStats
						.substring(slash + 1));
				} catch (Exception ex) {
					FrameworkLogger
						.println("ApplicationSpecificId"
							+ idStats
							+ " contained invalid data ("
							+ strStats
							+ "). "
							+ "This value will be overwritten with session stats. "
							+ "This may indicate a configuration error. "
							+ "Check the values in the JVMGlobalProperties file.");
				}
			}
		}

		// Add the length of this request to the current totals
		totalWritten += length;
		totalUncompressed += lengthUncompressed;

		// Write the total size of sessions written to disk to the
		// application specific id
		strStats = totalWritten + "/" + totalUncompressed;
		setStatApplicationSpecificId(idStats, strStats);
	}

	private static void updateSessionWritten(int idWritten, long length) {
		String strTotalWritten = getStatApplicationSpecificId(idWritten);
		long totalWritten = 0;

		if (strTotalWritten != null) {
			strTotalWritten = strTotalWritten.trim();
			if (strTotalWritten.length() > 0) {
				try {
					totalWritten = Long.parseLong(strTotalWritten);
				} catch (Exception ex) {
					FrameworkLogger
						.println("ApplicationSpecificId"
							+ idWritten
							+ " contained invalid data ("
							+ strTotalWritten
							+ "). "
							+ "This value will be overwritten with the session size. "
							+ "This may indicate a configuration error. "
							+ "Check the value of \""
							+ "SessionWrittenField"
							+ "\" in the JVMGlobalProperties file.");
				}
			}
		}

		// Add the length of this request to the current total
		totalWritten += length;

		// Write the total size of sessions written to disk to the
		// application specific id
		strTotalWritten = String.valueOf(totalWritten);
		setStatApplicationSpecificId(idWritten, strTotalWritten);
	}

	private static String getStatApplicationSpecificId(int id) {
		String result = null;

		// Ids outside 1 to 3 read as null and are never written.
		if (id < 1 || id > 3)
			result = null;
		else {
			ECommLogger logger = ECommResources.getECommLogger();

			switch (id) {
			case 1:
				result = logger.getStatApplicationSpecificId1();
				break;
			case 2:
				result = logger.getStatApplicationSpecificId2();
				break;
			case 3:
				result = logger.getStatApplicationSpecificId3();
				break;
			}
		}

		return result;
	}

	private static void setStatApplicationSpecificId(int id, String value) {
		if (id < 1 || id > 3)
			return;

		ECommLogger logger = ECommResources.getECommLogger();

		switch (id) {
		case 1:
			logger.setStatApplicationSpecificId1(value);
			break;
		case 2:
			logger.setStatApplicationSpecificId2(value);
			break;
		case 3:
			logger.setStatApplicationSpecificId3(value);
			break;
		}
	}

	private StringBuffer getSplitSessionDirectory(StringBuffer sessFileName,
		String client, boolean useTwoDigitsForSessDirSplit) {
		String sessSubDir = null;

		// tidx must have at least 1 or 2 characters; this substring call sits outside the try.
		// With two digits, "4711" gives the subdirectory "47/".
		if (useTwoDigitsForSessDirSplit)
			sessSubDir = this.tidx.substring(0, 2);
		else
			sessSubDir = this.tidx.substring(0, 1);

		// convert the subdir to an int to allow us to test its range
		try {
			// A subdirectory that does not parse as an integer throws, and the path is left
			// unchanged.
			if (Integer.parseInt(sessSubDir.trim()) != -1) {
				sessFileName.append(sessSubDir).append("/");
			}
		} catch (Exception e) {
			// don't do any more update to the sessFileName Stringbuffer
			// when an exception is encountered.
		}

		return sessFileName;

	}

	/**
	 * Each write forwards straight to out and counts once. Forwarding through super instead would
	 * route bytes back through write(int) and count them twice.
	 */
	private static class CounterOutputStream extends FilterOutputStream {
		private long written;

		public CounterOutputStream(OutputStream out) {
			super(out);
		}

		public long getWritten() {
			return written;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte[] b) throws IOException {
			out.write(b);
			written += b.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			written += len;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.FilterOutputStream#write(int)
		 */
		public void write(int b) throws IOException {
			out.write(b);
			written++;
		}
	}
}
