/*
 * Loads two fixed-column routing tables from one directory into memory when constructed and
 * answers lookups against them afterwards. The secissid table maps a 13-character issue id to a
 * value string that getData returns. The mfnd table maps an issue id joined to a transaction id to
 * a host, a port and an optional system id, and falls back to an "issueId*" wildcard row. Read
 * failures, and missing entries in getIpAddress, getPort or getData, are logged, turned into an
 * ECommError that also raises an SNMP notification and marks the system unavailable, and then
 * thrown. File timestamps taken at load let modified and mfndModified report changes on disk,
 * which RouterCfgCache combines with lastChecked to decide when to build a fresh instance.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.error.DSTException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class represents the router configuration information
 * read from the mfnd and secissid router files.
 */
public final class RouterCfg {
	public static final String Header = "%PID%";
	/**
	 * Substituted into log and SNMP text when no system id is found or an IP or port lookup fails.
	 */
	private static final String UNKNOWN_HOST = "UNKNOWN HOST";
	private static final String INVALID_IP = "INVALID IP";
	private static final String INVALID_PORT = "INVALID PORT";

	/**
	 * Directory with a trailing '/' appended by the constructor; the file names are concatenated
	 * directly onto it.
	 */
	private String baseCfgPath;
	private File secFile;
	private File mfndFile;
	/**
	 * Timestamp of the secissid file, taken just before it is opened; modified() compares the
	 * file's current timestamp against it.
	 */
	private long lastModified;
	/**
	 * Timestamp of the mfnd file, taken just before it is opened; mfndModified() compares the
	 * file's current timestamp against it.
	 */
	private long mfndLastModified;

	/**
	 * Key is the trimmed text before BEA_ on an mfnd line, which is either an issue id plus
	 * transaction id or an issue id plus '*'. Filled only by readMfndTable.
	 */
	private Hashtable cfgData;
	/**
	 * Key is the trimmed first 13 characters of a secissid line, and the value is the trimmed
	 * remainder. Read by getData.
	 */
	private Hashtable rtgData;

	/**
	 * Time of construction, or of the last check that found both files unchanged. The
	 * package-private accessors below let RouterCfgCache limit how often timestamps are compared.
	 */
	private long lastChecked;

	/**
	 * RouterCfg constructor that fills the structures from the configuration files.
	 * @param pathBase The directory containing the router files.
	 * @param mfndFile The mfnd router file name.
	 * @param secissidFile The secissid router file name.
	 * @exception ECommError
	 */
	public RouterCfg(String pathBase, String mfndFile, String secissidFile)
		throws DSTException, com.milavik.ecomm.ECommError {
		this.cfgData = new Hashtable();
		this.rtgData = new Hashtable();

		// Set at construction, so a new instance is not checked again until the cache interval has
		// passed.
		this.lastChecked = System.currentTimeMillis();

		// Only the directory is checked for null. A null file name becomes the text "null" in the
		// path and then fails as a missing file.
		if (pathBase == null)
			throw new java.lang.IllegalArgumentException("Argument \"basePath\" is null.");

		// A forward slash is used as the separator; java.io.File also accepts it on Windows.
		this.baseCfgPath = pathBase + '/';

		try {
			String secPath = this.baseCfgPath + secissidFile;
			String mfndPath = this.baseCfgPath + mfndFile;
			// The secissid file is read first, so a failure there stops construction before the
			// mfnd file is opened. The instance is never returned with only part of its tables
			// filled, because every failure throws.
			readSecissidTable(secPath);
			readMfndTable(mfndPath);
		} catch (NullPointerException ne) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Null Pointer Exception - Unable to read the router file: "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ne:"
					+ ne);

			ewe.setErrorText(
				"Null Pointer Exception - Unable to read the router file: "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ne:"
					+ ne);

			// Each failure path follows the same order: log, set the error text, raise the SNMP
			// notification, mark the system unavailable, then throw.
			ewe.invokeSNMP(
				"Null Pointer Exception - Unable to read the router file: ");
			ewe.setSystemUnavailable();
			throw ewe;
		} catch (Exception e) {
			// Same error code as the null-pointer case, but the first argument is 3 instead of 2,
			// so unexpected exceptions are reported apart from null pointers.
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					3,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Exception - catastrophic error reading the router file: "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);

			ewe.setErrorText(
				"Exception - catastrophic error reading the router file: "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);

			ewe.invokeSNMP(
				"Exception - catastrophic error reading the router file: ");
			ewe.setSystemUnavailable();
			throw ewe;
		}
	}

	/**
	 * Internal helper method to read the secissid configuration table.
	 * @param secissidFile The full path of the secissid file.
	 * @exception ECommError
	 */
	private void readSecissidTable(String secissidFile) throws ECommError {
		int idx;
		BufferedReader br = null;
		try {
			String hash;
			secFile = new File(secissidFile);
			// The timestamp is taken before reading, so an edit made during the read still differs
			// afterwards and modified() reports it.
			lastModified = secFile.lastModified();
			br = new BufferedReader(new FileReader(secFile));
			String aLine = br.readLine();

			while (aLine != null) {
				// Skips empty lines and lines that Format.isACommentLine accepts.
				if (aLine.length() > 0) { // skip blank lines
					if (Format.isACommentLine(aLine) == false) { // skip comment lines

						idx = aLine.indexOf(aLine.charAt(0));
						if (idx != -1) {
							// we have at least one value
							hash = aLine.substring(0, 13); // obtain issue id 
							// Splits at a fixed column: characters 0-12 form the key and the rest
							// the value. A non-blank line shorter than 13 characters makes
							// substring throw, which the generic catch reports as a catastrophic
							// read error. A duplicate key replaces the earlier line's value.
							String value = aLine.substring(13, aLine.length());
							rtgData.put(hash.trim(), value.trim()); // map issue id to <mfnd> issue id
						}
					}
				}
				aLine = br.readLine();
			}

		} catch (FileNotFoundException fne) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Unable to locate the secissid routing file ["
					+ secissidFile
					+ "]. "
					+ " Modify the JVM Global properties file to contain [secIssueRouter=...]"
					+ " Make sure that the file is in the proper directory with proper access permissions."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ fne);
			ewe.setErrorText(
				"FileNotFoundException - Unable to locate the secissid router file ["
					+ secissidFile
					+ "]. "
					+ " Modify the JVM Global properties file to contain [secIssueRouter=...]"
					+ " Make sure that the file is in the proper directory with proper access permissions."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ fne);

			ewe.invokeSNMP(
				"secissid File Not Found. Unable to locate [secissid]. Check JVM properties, path, and file access.");
			ewe.setSystemUnavailable();
			throw ewe;

		} catch (IOException ex) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - IOException - Unable to access the secissid router file ["
					+ secissidFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ex:"
					+ ex);

			ewe.setErrorText(
				"IOException - Unable to access the secissid router file ["
					+ secissidFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ex:"
					+ ex);
			ewe.invokeSNMP(
				"IOException - Unable to access secissid router file ["
					+ secissidFile
					+ "].");

			ewe.setSystemUnavailable();
			throw ewe;
		} catch (Exception e) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					3,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Exception - Catastrophic error reading the secissid router file ["
					+ secissidFile
					+ "]. "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);
			ewe.setErrorText(
				"Exception - Catastrophic error reading the secissid router file ["
					+ secissidFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);

			ewe.invokeSNMP(
				"Exception - Catastrophic error reading secissid router file ["
					+ secissidFile
					+ "].");
			ewe.setSystemUnavailable();
			throw ewe;

		} finally {
			// Closing in finally runs both on success and after a catch has built its ECommError.
			// A failure to close is only printed, so it cannot replace the error being thrown.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	/**
	 * Internal helper method to read the mfnd configuration table.
	 * @param mfndFile The full path of the mfnd file.
	 * @exception ECommError
	 */
	private void readMfndTable(String mfndFile) throws ECommError {
		int idx;
		String hostip, portNum, systemId = null;
		BufferedReader br = null;
		try {
			String hash;

			this.mfndFile = new File(mfndFile);
			// Taken before reading for the same reason as in readSecissidTable, so mfndModified()
			// catches edits made during the load.
			mfndLastModified = this.mfndFile.lastModified();
			br = new BufferedReader(new FileReader(this.mfndFile));
			String aLine = br.readLine();

			while (aLine != null) {
				if (aLine.length() > 0) { // skip blank lines
					if (Format.isACommentLine(aLine) == false) { // skip comment lines

						// Only lines containing BEA_ are routing entries; other lines are ignored
						// without notice. The key is everything before the first BEA_, trimmed.
						idx = aLine.indexOf("BEA_");
						if (idx != -1) {
							// we have a least one value
							hash = aLine.substring(0, idx); // obtain the issue id from
							// the mfnd file
							hostip = aLine.substring(37, 100).trim();
							// Fixed columns: the host is 37-99 and the port is 101-107. A BEA_
							// line shorter than 108 characters throws here, and the whole load
							// fails as a catastrophic error.
							portNum = aLine.substring(101, 108).trim();
							try {
								// The system id in columns 125-128 is optional. A line too short
								// to hold it throws here, and the exception is ignored.
								systemId = aLine.substring(125, 129).trim();
							} catch (Exception e) {
								// ignore since the systemId field is optional.
							}
							// A duplicate key replaces the entry from the earlier line.
							cfgData.put(hash.trim(), new RouterValueObject(hostip, portNum, systemId));
							// map hash to an object
							// containing connection parameters
						}
					}
				}
				aLine = br.readLine();
			}

		} catch (FileNotFoundException ef) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Unable to locate the MFND routing file ["
					+ mfndFile
					+ "]. "
					+ " Modify the JVM Global properties file to contain [mfndRouter=...]"
					+ " Make sure that the file is in the proper directory with proper access permissions."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ ef);
			ewe.setErrorText(
				"FileNotFoundException - Unable to locate the mfnd router file ["
					+ mfndFile
					+ "]. "
					+ " Modify the JVM Global properties file to contain [mfndRouter=...]"
					+ " Make sure that the file is in the proper directory with proper access permissions."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ ef);

			ewe.invokeSNMP(
				"mfnd File Not Found. Unable to locate [mfnd]. Check JVM properties, path, and file access.");
			ewe.setSystemUnavailable();
			throw ewe;

		} catch (IOException ex) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - IOException - Unable to access the mfnd router file ["
					+ mfndFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ex:"
					+ ex);

			ewe.setErrorText(
				"IOException - Unable to access the mfnd router file ["
					+ mfndFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] ex:"
					+ ex);
			ewe.invokeSNMP(
				"IOException - Unable to access mfnd router file ["
					+ mfndFile
					+ "].");

			ewe.setSystemUnavailable();
			throw ewe;
		} catch (Exception e) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					3,
					"1018");
			FrameworkLogger.println(
				"RouterCfg - Exception - Catastrophic error reading the mfnd router file ["
					+ mfndFile
					+ "]. "
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);
			ewe.setErrorText(
				"Exception - Catastrophic error reading the mfnd router file ["
					+ mfndFile
					+ "]."
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] e:"
					+ e);

			ewe.invokeSNMP(
				"Exception - Catastrophic error reading mfnd router file ["
					+ mfndFile
					+ "].");
			ewe.setSystemUnavailable();
			throw ewe;

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	/**
	 * Looks up the host IP address for the supplied issue id and transaction id,
	 * falling back to the issue id wildcard entry.
	 * @param issueId The issue id.
	 * @param txnID The transaction id.
	 * @return String The host IP address.
	 * @exception ECommError
	 */
	public String getIpAddress(String issueId,
		String txnID)
		throws
		ECommError {
		// The exact key is the issue id followed directly by the transaction id, with no
		// separator. For example, issue ABC and transaction 100 give ABC100; if that is absent,
		// ABC* is tried.
		String key = issueId + txnID;

		String IpAddress = null;
		String hostId;
		try {
			// The system id is used only in the SNMP text. Any exception from getSystemId,
			// including one caused by a missing entry, becomes UNKNOWN HOST.
			hostId = getSystemId(issueId, txnID);
		} catch (Exception e) {
			hostId = UNKNOWN_HOST;
		}
		try {
			// A missing key makes get return null, and dereferencing it throws the
			// NullPointerException that starts the wildcard fallback. A present entry is returned
			// even if its host text is empty.
			IpAddress = ((RouterValueObject) cfgData.get(key)).hostIp;
		} catch (NullPointerException ne) {
			key = issueId + '*';
			try {
				IpAddress = ((RouterValueObject) cfgData.get(key)).hostIp;
			} catch (NullPointerException nu) {
				// Neither the exact nor the wildcard key exists, so the error is reported with
				// code 1000 and thrown.
				com.milavik.ecomm.ECommError ewe =
					new com.milavik.ecomm.ECommError(
						2,
						"1000");
				FrameworkLogger.println(
					"RouterCfg - No Valid (IP) entry found in the mfnd routing table for the fund family/issue id ["
						+ issueId
						+ "]."
						+ " Modify the mfnd routing table to contain valid: "
						+ " ["
						+ issueId
						+ "]"
						+ " Exception thrown in class ["
						+ this.getClass().getName()
						+ "] nu:"
						+ nu);
				ewe.setErrorText(
					"No Valid (IP) entry found in the mfnd routing table for the fund family/issue id ["
						+ issueId
						+ "]."
						+ " Modify the mfnd routing table to contain valid: "
						+ " ["
						+ issueId
						+ "]"
						+ " Exception thrown in class ["
						+ this.getClass().getName()
						+ "] "
						+ ewe);
				ewe.invokeSNMP(
					"Null Pointer Exception for ["
						+ hostId
						+ "] ["
						+ INVALID_IP
						+ "] "
						+ " for Issue Id ["
						+ issueId
						+ "]. Check mfnd table.");
				ewe.setSystemUnavailable();
				throw ewe;
			}
		}
		return IpAddress;
	}

	/**
	 * Looks up the port for the supplied issue id and transaction id,
	 * falling back to the issue id wildcard entry.
	 * @param issueId The issue id.
	 * @param txnID The transaction id.
	 * @return String The port.
	 * @exception ECommError
	 */
	public String getPort(String issueId, String txnID) throws ECommError {
		// Same exact-then-wildcard lookup as getIpAddress. The port is returned as the trimmed
		// column text and is never parsed or range-checked.
		String key = issueId + txnID;

		String port = null;
		String hostId;
		try {
			hostId = getSystemId(issueId, txnID);
		} catch (Exception e) {
			hostId = UNKNOWN_HOST;
		}
		try {
			port = ((RouterValueObject) cfgData.get(key)).port;
		} catch (NullPointerException ne) {
			key = issueId + '*';
			try {
				port = ((RouterValueObject) cfgData.get(key)).port;
			} catch (NullPointerException nu) {
				com.milavik.ecomm.ECommError ewe =
					new com.milavik.ecomm.ECommError(
						2,
						"1000");
				FrameworkLogger.println(
					"RouterCfg - No Valid (port) entry found in the mfnd routing table for the fund family/issue id ["
						+ issueId
						+ "]."
						+ " Modify the mfnd routing table to contain valid: "
						+ " ["
						+ issueId
						+ "]"
						+ " Exception thrown in class ["
						+ this.getClass().getName()
						+ "] ne:"
						+ ne);
				ewe.setErrorText(
					"No valid (port) entry found in the mfnd routing table for the fund family/issue id ["
						+ issueId
						+ "]."
						+ " Modify the mfnd routing table to contain valid: "
						+ " ["
						+ issueId
						+ "]"
						+ " Exception thrown in class ["
						+ this.getClass().getName()
						+ "] "
						+ ewe);
				ewe.invokeSNMP(
					"Null Pointer Exception for ["
						+ hostId
						+ "] ["
						+ INVALID_PORT
						+ "] "
						+ " for Issue Id ["
						+ issueId
						+ "]. Check mfnd table.");
				ewe.setSystemUnavailable();
				throw ewe;
			}
		}
		return port;
	}

	/**
	 * Looks up the system id for displaying on the logs.
	 * 
	 * @param issueId The issue id.
	 * @param txnID The transaction id.
	 * @return String The system id, or UNKNOWN HOST.
	 */
	public String getSystemId(String issueId, String txnID) {
		String key = issueId + txnID;
		String hostId;
		try {
			// An exact entry's systemId is returned as stored. The null-or-empty replacement below
			// applies only to the wildcard result.
			hostId = ((RouterValueObject) cfgData.get(key)).systemId; // full issue id + transaction id
		} catch (NullPointerException ne) {
			key = issueId + '*';
			// If the wildcard row is also missing, this dereference throws a NullPointerException
			// out of the method, because the sibling catch does not cover code inside this catch
			// block. getIpAddress and getPort turn that into UNKNOWN HOST.
			hostId = ((RouterValueObject) cfgData.get(key)).systemId;
			if ((hostId == null) || (hostId.length() == 0)) {
				hostId = UNKNOWN_HOST;
			}
		} catch (Exception e) {
			hostId = UNKNOWN_HOST;
		}
		return hostId;
	}

	/**
	 * public method to look up and return
	 * a value for the supplied issue id from the security Issue Router table.
	 * @param hashKey The issue id.
	 * @return String The return value of type String.
	 * @exception ECommError
	 */
	public String getData(String hashKey) throws ECommError {
		String key = null;

		// Exact lookup only, with no wildcard fallback. A null hashKey makes Hashtable.get throw
		// NullPointerException before the error path is reached.
		key = (String) rtgData.get(hashKey);

		if (key == null) {
			com.milavik.ecomm.ECommError ewe =
				new com.milavik.ecomm.ECommError(
					2,
					"1000");
			FrameworkLogger.println(
				"RouterCfg - No valid entry found in the Security Issue Id routing table for the fund family/issue id ["
					+ hashKey
					+ "]."
					+ " Modify the Security Issue ID table to contain: "
					+ " ["
					+ hashKey
					+ "]"
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ ewe);
			ewe.setErrorText(
				"No valid entry found in the Security Issue Id routing table for the fund family/issue id ["
					+ hashKey
					+ "]."
					+ " Modify the Security Issue ID table to contain: "
					+ " ["
					+ hashKey
					+ "]"
					+ " Exception thrown in class ["
					+ this.getClass().getName()
					+ "] "
					+ ewe);
			ewe.invokeSNMP(
				"No valid entry located for the fund family/issue id ["
					+ hashKey
					+ "]. Make valid entry into Sec. issue id table.");
			ewe.setSystemUnavailable();
			throw ewe;
		}

		return key;
	}

	public boolean modified() {
		// Any difference counts as a change, not only a newer time. File.lastModified returns 0
		// for a missing file, so deleting the file after a load also reads as modified.
		if (lastModified != secFile.lastModified())
			return true;
		else
			return false;
	}

	/**
	 * Same test for the mfnd file. RouterCfgCache builds a new instance when either method reports
	 * a change, which reloads both tables.
	 */
	public boolean mfndModified() {
		if (mfndLastModified != mfndFile.lastModified())
			return true;
		else
			return false;
	}

	/**
	 * Read by RouterCfgCache to decide whether its check interval has passed since the last
	 * comparison.
	 */
	long getLastChecked() {
		return lastChecked;
	}

	/**
	 * Called by RouterCfgCache when neither file has changed, which puts off the next timestamp
	 * comparison by a full interval.
	 */
	void updateLastChecked() {
		lastChecked = System.currentTimeMillis();
	}

	/**
	 * Class to store router values found in the mfnd file.
	 */
	private static class RouterValueObject {

		/**
		 * Filled once from one mfnd line and read directly by the lookup methods. hostIp and port
		 * are trimmed column text; systemId is null when no value was ever parsed.
		 */
		public String hostIp;
		public String systemId;
		public String port;

		public RouterValueObject(String hostIp, String port, String systemId) {
			this.hostIp = hostIp;
			this.port = port;
			this.systemId = systemId;
		}
	}
}
