/*
 * Servlet filter that marks each request as having passed through it, lets the rest of the chain
 * run, and afterwards, if a session exists, sets the log linking id to the part of the session's
 * TIDX before its first "$". For a session that is new it also writes a browser line.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ECommHttpSessionFilter implements Filter {
	private static final String HEADER = "%PID%";
	public static final String FILTER_LOADED = "##EC_HttpSessionFilterLoaded##";

	public ECommHttpSessionFilter() {
	}


	public void init(FilterConfig filterConfig) throws ServletException {
	}

    
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Flag that the ECommHttpSessionFilter has been loaded.
		req.setAttribute(FILTER_LOADED, new Boolean(true));
		
		chain.doFilter(req, res);

		// Runs after the chain so a session created by this request is seen, and passing false
		// means no session is created just for logging.
		HttpSession ses = ((HttpServletRequest)req).getSession(false);
	
		if (ses != null)
			setLogLinkingId(ses);
	}

    
	public void destroy() {
	}


	private void setLogLinkingId(HttpSession ses) {
		IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();

		String tidx = (String)ses.getAttribute("##EC_TIDX##");
	
		if (tidx != null) {
			try {
				// A TIDX with no "$" makes indexOf return -1 and substring throw, which lands in
				// the catch below and skips both log calls.
				tidx = tidx.substring(0, tidx.indexOf("$"));
				fr.getLogMessageManager().setLogLinkingId(tidx);

				if(ses.isNew()) {
					fr.getLogMessageManager().createBrowserLine(true, fr.getClientCfg());
				}
			}
			catch (Exception e) {
				FrameworkLogger.println("ECommHttpSessionFilter - Invalid tidx value: " + tidx);
			}
		}
	}
}
