/*
 * Holds one tracked request: the request, its log message manager, the start time taken from that
 * manager, and the alert object used to report it. The constructor tags the request with an id
 * built from the manager's hash code, which ECommThreadTracker uses as its table key. The tracker
 * calls sendLoopingAlert when the request runs too long and sendCompletedAlert when it ends; the
 * alert object is passed this wrapper and can read its state through the getters.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommLogMessageManager;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ECommThreadWrapper {

	private ECommLogMessageManager msgMgr;
	private HttpServletRequest req;
	private long currTime, runTime;
	private boolean isAlertSent = false;
	/**
	 * Created on the first looping alert and reused after that; null until then.
	 */
	private ITrxnTrackerAlert alertObject;
	private AppCfg appCfg;

	private static final String ECOMM_THREAD_ATTRIBUTE = "$$ECommThread";

	public static final String Header = "%PID%";

	public ECommThreadWrapper(AppCfg appCfg, HttpServletRequest req, ECommLogMessageManager messageManager) {
		this.appCfg = appCfg;
		this.req = req;
		this.msgMgr = messageManager;
		currTime = messageManager.getProcessTime();
		setWrapperId(messageManager);
	}


	void sendCompletedAlert() {
		// Does nothing when no looping alert ever created an alert object.
		if (alertObject == null) return;

		alertObject.sendCompletedAlert(this);
	}


	void sendLoopingAlert(long runTime) {
		// Stored before alerting so the alert object can read it with getRunTime.
		this.runTime = runTime;  
		String objName = null;

		if (alertObject != null) {
			alertObject.sendLoopingAlert(this);
		}
		else {
	        try {
				//
				// Retrieve the value of the "looping" alert bean to send the alert
				//
				objName = this.appCfg.getValue("ECommThreadAlertObject");
		
				// The class name comes from the ECommThreadAlertObject setting; when it is missing
				// objName is null, and Class.forName(null) throws the NullPointerException handled
				// below.
				Class c = Class.forName(objName);
				// The class needs a public no-argument constructor. If creation or the cast fails,
				// alertObject stays null and the next call tries again.
				alertObject = (ITrxnTrackerAlert)c.newInstance();
	
				alertObject.sendLoopingAlert(this);
	
			} catch(NullPointerException ne) {
				System.out.println("Application configuration has invalid value for the key, " +
									 "ECommThreadAlertObject.   A fully-qualified class " +
									 "name of an ITrxnTrackerAlert implementation is expected.");
				// Only this case returns early; the other catches reach the end of the method,
				// with the same result.
				return;
			} catch(ClassNotFoundException ex) {
				System.out.println(" ClassNotFoundException: No alert object entry in the app config file " + currTime);
				System.out.println("Invalid Alert Init Object specified: " + objName);
				System.out.println(ex.getMessage());
				ex.printStackTrace(System.out);
			} catch(InstantiationException ex) {
				System.out.println("Error instantiating Alert Init object: " + currTime + "  " + objName);
				System.out.println(ex.getMessage());
				ex.printStackTrace(System.out);
			} catch(ClassCastException ex) {
				System.out.println("Error in class cast of Alert Init Object: " + currTime + "  " + objName);
				System.out.println(ex.getMessage());
				ex.printStackTrace(System.out);
			} catch(IllegalAccessException ex) {
				System.out.println("IlleagalAccesException while creating Alert Init object: " + currTime + "  " + objName);
				System.out.println(ex.getMessage());
				ex.printStackTrace(System.out);
			} catch(Exception ex) {
				System.out.println("Exception caught while creating Alert Init object: " + currTime + "  " + objName);
				System.out.println(ex.getMessage());
				ex.printStackTrace(System.out);
			}
		}
	}


	public ECommLogMessageManager getECommLogMessageManager() {
		return msgMgr;
	}


	public HttpServletRequest getHttpServletRequest() {
		return req;
	}


	public AppCfg getAppCfgObject() {
		return appCfg;
	}


	public Hashtable getAppCfg() {
		return appCfg.getHashtable();
	}


	public long getStartTime() {
		return currTime;
	}


	public long getRunTime() {
		return runTime;
	}


	private void setWrapperId(ECommLogMessageManager messageManager) {
		// Kept on the request rather than in a field, so getWrapperId and the tracker's lookup
		// from the request read the same value.
		req.setAttribute(ECOMM_THREAD_ATTRIBUTE, String.valueOf(messageManager.hashCode()));
	}


	public String getWrapperId() {
		return (String)req.getAttribute(ECOMM_THREAD_ATTRIBUTE);
	}


	public void setIsAlertSent() {
		isAlertSent = true; 
	}


	public boolean getIsAlertSent() {
		return isAlertSent;
	}
}
