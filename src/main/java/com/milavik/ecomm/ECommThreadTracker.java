/*
 * Keeps a table of in-flight requests, keyed by the id each ECommThreadWrapper stores on its
 * request, and flags those running past a time limit. saveThreadInfo adds a wrapper,
 * removeSavedThreadInfo drops it when the request ends, and scanListForLongRunningTrans, called in
 * a loop by ECommTimeTrackerThread, compares each entry's age with the configured limit. The
 * Hashtable is shared between request threads and the scanning thread.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommLogMessageManager;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

class ECommThreadTracker {

	private Hashtable threadInfoTable;
	private AppCfg appCfg;
	private static final String ECOMM_THREAD_ATTRIBUTE = "$$ECommThread";

	public static final String Header = "%PID%";

	public ECommThreadTracker(AppCfg appCfg) {
		this.appCfg = appCfg;
		threadInfoTable = new Hashtable();
	}


	public void saveThreadInfo(ECommThreadWrapper wrapper) {
		try {
			threadInfoTable.put(wrapper.getWrapperId(), wrapper);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void removeSavedThreadInfo(HttpServletRequest req) {
		String attribute = getWrapperId(req);
		
		if (attribute != null) {		
			ECommThreadWrapper wrapper = (ECommThreadWrapper)threadInfoTable.get(attribute);
	
			if (wrapper != null) {
				// A completed alert goes out only for requests that already drew a looping alert.
				if (wrapper.getIsAlertSent())
					wrapper.sendCompletedAlert();
	
				threadInfoTable.remove(attribute);
			}
		}
	}


	public void scanListForLongRunningTrans() {
		ECommLogMessageManager msgMgr = null;
		long runTime = 0;

		try {
			Enumeration e = threadInfoTable.keys();
		
			while (e.hasMoreElements()) {
				String hashcode = (String)e.nextElement();
		
				ECommThreadWrapper wrapper = (ECommThreadWrapper)threadInfoTable.get(hashcode);

				if (wrapper == null) continue;	// entry was removed in the meantime
				else {
					// determine if the run time exceeds the limit
					runTime = getRunTime(wrapper.getStartTime());

					// Example: started at 1,000,000 ms and scanned at 1,700,000 ms gives 700,000,
					// above the 600,000 default, so an alert is sent.
					if (runTime > getThresholdTimeLimit()) {
						// The looping alert repeats on every scan while the request runs, but the
						// stat line is written only on the first, because the flag is set
						// afterwards.
						try {
							// send alert that the time has expired
							wrapper.sendLoopingAlert(runTime);

							// also write the time to the statline
							if (!wrapper.getIsAlertSent()) {
								msgMgr = wrapper.getECommLogMessageManager();
								msgMgr.setTrackableStatLineRunTime(runTime);
								msgMgr.logTrackableMessages();
							}

							wrapper.setIsAlertSent();
						}
						catch (Exception ee) {
							// A failure on one entry is printed and the scan goes on with the
							// rest.
							ee.printStackTrace();
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	private long getRunTime(long startTime) {
		long endTime = System.currentTimeMillis();
		return (endTime - startTime);
	}


	private long getThresholdTimeLimit() {
		long timeLimit = appCfg.getLongValue("ECommThreadTimeoutLimit");
		// Values are in milliseconds; any value other than -1, including 0, is used as it is.
		if (timeLimit == -1)
			timeLimit = 600000L;	// default to 10 min
		return timeLimit;
	}


	private String getWrapperId(HttpServletRequest req) {
		return (String)req.getAttribute(ECOMM_THREAD_ATTRIBUTE);
	}

	
	public Hashtable getAppCfg() {
		return appCfg.getHashtable();
	}

	
	public AppCfg getAppCfgObject() {
		return appCfg;
	}
	
}
