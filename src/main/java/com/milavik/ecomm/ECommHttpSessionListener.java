/*
 * Gives every new session a freshly generated TIDX and logs session creation and destruction,
 * showing only the TIDX part before "$".
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class ECommHttpSessionListener implements HttpSessionListener {

	private static final String Header = "%PID%";


	/** Stores a newly generated TIDX in the created session.
	 */	
	public void sessionCreated(HttpSessionEvent se) {
		// Set on the container session directly, since ECommHttpSession drops writes to this name;
		// the wrapper's constructor later reads it for the cipher key.
		se.getSession().setAttribute("##EC_TIDX##", Utilities.generateTIDX());

		FrameworkLogger.debugPrintln("ECommHttpSessionListener - session created. ID: " + se.getSession().getId() + " TIDX: " + ECommHttpSession.getIdFromTIDX((String)se.getSession().getAttribute("##EC_TIDX##")));
	}


	public void sessionDestroyed(HttpSessionEvent se) {
		FrameworkLogger.debugPrintln("ECommHttpSessionListener - session destroyed. ID: " + se.getSession().getId() + " TIDX: " + ECommHttpSession.getIdFromTIDX((String)se.getSession().getAttribute("##EC_TIDX##")));
	}
}
