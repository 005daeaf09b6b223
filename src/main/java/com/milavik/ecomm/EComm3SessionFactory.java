package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.EComm3CgiSession;
import com.milavik.ecomm.web.SessionMissingException;
import com.milavik.ecomm.web.SessionTimeoutException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds EComm3SessionImpl wrappers around EComm3CgiSession. The three entry points differ only in
 * the create, lock and readOnly flags they pass.
 */
final class EComm3SessionFactory
{
	static final String Header = "%PID%";

	/**
	 * Get a non-locked and non-read-only session, creating a new session, if necessary.
	 */
	static EComm3SessionImpl getSession(ECommUtil eu, boolean create) throws Exception, ECommError
	{
		return createSessionInstance(eu, create, false, false);
	}

	/**
	 * Get a locked and non-read-only session, creating a new session, if necessary.
	 */
	static EComm3SessionImpl getLockedSession(ECommUtil eu, boolean create) throws Exception, ECommError
	{
		return createSessionInstance(eu, create, true, false);
	}

	/**
	 * Get a non-locked and read-only session.  The session must already exist.
	 */
	static EComm3SessionImpl getReadOnlySession(ECommUtil eu) throws Exception, ECommError
	{
		// create is always false here, so the tidx must already arrive with the request.
		return createSessionInstance(eu, false, false, true);
	}

	/**
	 * A new tidx is generated only when create is true. It then goes into the cookie (if enabled),
	 * the form data and a request attribute so that later pages can find the session. Otherwise
	 * the existing tidx is read from eu.
	 */
	private static EComm3SessionImpl createSessionInstance(ECommUtil eu, boolean create, boolean lock, boolean readOnly) throws Exception, ECommError
	{
		String tidx = null;
		String serviceName = eu.getAppCfgParameter("ServiceName");
		String cz = eu.getCZ();
		HttpServletResponse res = eu.getHttpServletResponse();

		if( create )
		{
			FrameworkLogger.debugPrintln( "EComm3SessionFactory - Creating new session" );

			// Create a unique value for the tidx parameter
			tidx = FanWebCgi.generateTIDX();
			
			if (eu.useCookieTidx())
			{
				// Store the tidx value in a cookie using the service name and cz as part of the
				// cookie name, just to make it a little less likely that there will be a cookie collision.
				Cookie cookie = new Cookie("tidx_" + serviceName + "_" + cz, tidx);
				cookie.setPath("/");
				// The Secure flag follows the scheme of the application's base URL, so on an https
				// site the tidx cookie is never sent over plain http.
				cookie.setSecure(eu.buildURL("", "").startsWith("https"));
				Utilities.addSetCookieHeader(res, cookie, true);	
			}
			
			// Put the tidx value into the formData hashtable so that it can be used to retrieve
			// the session in other web pages rendered thru the application server.				
			eu.getFormData().put("tidx", tidx); 
			eu.setRequestAttribute("tidx", tidx);
			
			// Collect Stat data
			eu.getECommLogger().createBrowserLine(true, eu.getClientCfg());
		}
		else
		{
			tidx = eu.getTIDX();
		}

		if( null == tidx )
		{
			FrameworkLogger.debugPrintln( "EComm3SessionFactory - The tidx parameter is missing." );
			// This is thrown outside the try below. It therefore skips the mapping to ECommError
			// "1020" and the cookie deletion.
			throw new SessionMissingException( 3, "The tidx parameter is missing.");
		}

		try
		{
			// Create the Session Instance.
			EComm3CgiSession e3Sess = new EComm3CgiSession(eu.getSessionPath(), eu.getClient(), tidx, eu.getClientCfg().getSessionTimeout(), create, lock, readOnly, null);

			// Use the pmode kept in the session data to select pmode-specific client config entries,
			// e.g. MG_fanserv, MG_fundfamily, MG_srcsysid etc.
			setSpecialOptions(e3Sess, eu);
			
			return new EComm3SessionImpl(e3Sess);
		}
		catch (SessionTimeoutException ex)
		{
			eu.setSessionTimeout();
			ECommError err = new ECommError(3, "1019");	
			eu.setECommError(err);
			deleteCookieTidx(eu, tidx);
			throw err;
		}
		catch (SessionMissingException ex)
		{
			eu.setSessionMissing();
			ECommError err = new ECommError(3, "1020");
			eu.setECommError(err);
			deleteCookieTidx(eu, tidx);
			throw err;
		}
		catch (Exception e)
		{
			FrameworkLogger.println( "EComm3SessionFactory - Error creating Ecomm3CgiSession: " );
			e.printStackTrace();
			deleteCookieTidx(eu, tidx);
			throw e;
		}
	}

	/**
	 * Only the first cookie with the matching name is examined. It is expired only when its value
	 * equals the tidx that just failed, so a cookie holding a different tidx survives.
	 */
	private static void deleteCookieTidx(ECommUtil eu, String tidx)
	{
		// If we are storing tidx in cookie, we need to make sure we delete the cookie.
		// This can happen when tidx is bogus, in which case we delete the cookie.  
		// Otherwise, we may end up in a loop where we're continually getting the same cookieTidx
		// over and over.
		if (eu.useCookieTidx())
		{
			HttpServletRequest req = eu.getHttpServletRequest();
			String serviceName = eu.getAppCfgParameter("ServiceName");
			String cz = eu.getCZ();
			Cookie[] cookies = req.getCookies();
			if (cookies != null)
			{
				for (int i=0; i < cookies.length; i++)
				{
					if (cookies[i].getName().equals("tidx_" + serviceName + "_" + cz))
					{
						// If the matching tidx cookie has the bogus value we just attempted to
						// create a session with, then null it out.
						if (tidx.equals(cookies[i].getValue()))
						{
							HttpServletResponse res = eu.getHttpServletResponse();
							cookies[i].setValue(null);
							cookies[i].setPath("/");
							// A max age of 0 tells the browser to drop the cookie. The path must
							// match the "/" it was set with.
							cookies[i].setMaxAge(0);
							res.addCookie(cookies[i]);
						}
						break;
					}
				}
			}
		}
	}


	/**
	 * Support of PMODE and FANSERVE usage so that it may be used to drive config data.
	 * 
	 */
	private static void setSpecialOptions(EComm3CgiSession sess, ECommUtil eu)
	{
		String pmode = null;
		String tmp = null;
		
		// Cache the PMODE in the cgi session for use in driving config data.
		try
		{
			// A lookup failure is swallowed. The finally block falls back to the request's pmode
			// whenever the session yields none.
			pmode = sess.getSessData("pmode");
		}
		catch (Exception ex) { /*No-op*/ }
		finally
		{
			if (pmode == null)
			{
				pmode = eu.getRequestParameter("pmode");
			}
		}

		// For pmode "X", the client config entries "X_srcsysid", "X_fanserv" and "X_fundfamily"
		// are copied to the generic keys. Each copy has its own try so that one failure does not
		// skip the others.
		if (pmode != null)
		{
			try { // cache off the srcsysid associated with the pmode
				tmp = pmode + "_srcsysid"; 
				tmp = eu.getClientCfgData(tmp);
				eu.getClientCfg().putCfgData("srcsysid", tmp);
			}
			catch (Exception ex) { /*ignore*/ }
			
			try { // cache off the fanserv associated with the pmode
				tmp = pmode + "_fanserv";
				tmp = eu.getClientCfgData(tmp);
				eu.getClientCfg().putCfgData("fanserv", tmp);
			}
			catch (Exception ex) { /*ignore*/ }
			
			try { // cache off the fundfamily associated with the pmode
				tmp = pmode + "_fundfamily";
				tmp = eu.getClientCfgData(tmp);
				eu.getClientCfg().putCfgData("fundfamily", tmp);
			}
			catch (Exception ex) { /*ignore*/ }
			
			// Put the most recent pmode in the cgi session's sessData
			sess.putSessData("pmode",pmode);
		}
		
		// cache the most recent pgopt into the cgi session's sessData. This could be used
		// by userbeans to drive config items.
		tmp = eu.getRequestParameter("pgopt");
		// pgopt is written only when the request carries it, so an earlier value stays in the
		// session otherwise.
		if (null != tmp)
		{
			sess.putSessData("pgopt", tmp);
		}
	}
}
