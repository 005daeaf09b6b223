/*
 * Resolves where a transaction for a given fund family is sent. The constructor reads two router
 * table names and a directory from JVMGlobalProperties, obtains a RouterCfg from RouterCfgCache
 * and maps the fund family to a key. It then looks up the host ID, address and port for that key
 * and the transaction ID. The results are kept in fields and handed out through the IRouter
 * getters that SocketCommunicator reads to connect. Lookup failures surface from the constructor
 * as DSTException or ECommError.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.JVMGlobalProperties;
import com.milavik.ecomm.error.DSTException;

/**
 * Description: This class will load fund family routing information and provide server
 *              specific routing information.
 */
public class TA2000Router implements IRouter {
	public static final String Header = "%PID%";
	/**
	 * sServer and sServerIp are assigned together from one lookup and so hold the same routed
	 * address.
	 */
	private String sPort, sServer, sServerIp, sServerId, fundFamily, txnId;
	private RouterCfg rcg;
	
	public TA2000Router(String fFamily, String transId) throws DSTException, ECommError {
		txnId = transId;
		if(fFamily == null) {
			ECommError ewe = new ECommError(2, "1000");
			ewe.setErrorText("No valid fund family: [null] txnId: [" + txnId + "] found in this transaction." 
			+ " This transaction will be routed to [NOCUSIP T01] SRV." 
			+ " Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText());
			// A null fund family is routed under this fixed fallback name instead of failing the
			// constructor.
			fundFamily = "NOCUSIP T01";
		} else {
			fundFamily = fFamily.trim();
		}
		
		getRouterInfo();
	}
	
	private void getRouterInfo() throws DSTException, ECommError {
		String mfndTableName = null;
		String secIssueTableName = null;
		String routerPrivatePath = null;
		
		// The two table names may be null; they are passed to RouterCfgCache as read.
		mfndTableName = JVMGlobalProperties.getProperty("mfndRouter");
		secIssueTableName = JVMGlobalProperties.getProperty("secIssueRouter");
		
		// Only the directory is required; its absence is thrown as ECommError outside the try
		// below, so it is not converted to DSTException.
		if((routerPrivatePath = JVMGlobalProperties.getProperty("RouterPrivateDirectory")) == null) {
			ECommError ewe = new ECommError(2, "1000");
			FrameworkLogger.println("TA2000Router - No valid router files path entry found in the JVM Global properties file." 
			+ " Modify the JVM Global properties file to contain:  [RouterPrivateDirectory=...]"
			+ " Exception thrown in class [" + getClass().getName() + "] " + ewe);
			ewe.setErrorText("No valid router files path entry found in the JVM Global properties file." 
			+ " Modify the JVM Global properties file to contain:  [RouterPrivateDirectory=...]"
			+ " Exception thrown in class [" + getClass().getName() + "] " + ewe);
			ewe.invokeSNMP("No valid router files path entry found in the JVM Global properties file. [RouterPrivateDirectory=...]");
			ewe.setSystemUnavailable();
			throw ewe;
		}
		
		try {
			// Get the cache singleton instance that contains the SecIssueFile and 
			// MFNDFile files information.
			rcg = RouterCfgCache.getRouterCfg(routerPrivatePath, mfndTableName, secIssueTableName);
			
			// Get the key used to find the host server control record		
			String key = rcg.getData(fundFamily);
			// A fund family missing from the table stops routing with code 1000.
			if(key == null) {
				ECommError ewe = new ECommError(2, "1000");
				FrameworkLogger.println("TA2000Router - No valid entry found in the Security Issue ID table for"
				+ " fund family: [" + fundFamily + "] txnId: ] " + txnId + "]." 
				+ " Modify the Security Issue ID table to contain:  [" + fundFamily + "]" 
				+ " Exception thrown in class [" + getClass().getName() + "] " + ewe);
				ewe.setErrorText("No valid entry found in the Security Issue ID table for"
				+ " fund family: [" + fundFamily + "] txnId: ] " + txnId + "]." 
				+ " Modify the Security Issue ID table to contain:  [" + fundFamily + "]" 
				+ " Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText());
				ewe.invokeSNMP("No valid entry found in the Security Issue ID table for fund family: [" + fundFamily + "] txnId: ] " + txnId + "]");
				ewe.setSystemUnavailable();
				throw ewe;
			}
				
			try {
				// A failed host ID lookup does not stop routing; in the shown code the ID only
				// labels log and error messages.
				sServerId = rcg.getSystemId(key, txnId);
			} catch(Exception e) {
				sServerId = "UNKNOWN HOST";
			}
			
			try {
				// The routing entry's address serves as both the server name and the IP address.
				sServer = sServerIp = rcg.getIpAddress(key, txnId);
				sPort = rcg.getPort(key, txnId);
			} catch(NullPointerException ne) {
				// Only a NullPointerException from these lookups is mapped to code 1000 here;
				// other exceptions go to the outer handler.
				ECommError ewe = new ECommError(2, "1000");
				ewe.setErrorText("No valid entry found in the routing file for"
				+ " fund family: [" + fundFamily + "] txnId: ] " + txnId + "]." 
				+ " Modify the Security Issue ID table to contain:  [" + fundFamily + "]" 
				+ " Exception thrown in class [" + getClass().getName() + "] " + ewe.getErrorText());
				ewe.invokeSNMP("No valid entry found in the Security Issue ID table for fund family: [" + fundFamily + "] txnId: ] " + txnId + "]");
				ewe.setSystemUnavailable();
				throw ewe;
			}
		} catch(Exception e) {
			// Any Exception from the block is printed to standard output and rethrown as a
			// DSTException built from 3 and its message, so its original type is not kept.
			e.printStackTrace(System.out);
			throw new DSTException(3, e.getMessage());
		}
	}
	
	/**
	 * Returned untrimmed, unlike the other getters; with this router the retry in
	 * SocketCommunicator.connect targets the same address as the first attempt, only trimmed.
	 */
	public String getServerDomainName() {
		return sServer;
	}
	
	public String getServerIpAddress() {
		return sServerIp.trim();
	}
	
	public String getServerPortNumber() {
		return sPort.trim();
	}
	
	public String getServerID() {
		return sServerId.trim();
	}
}
