package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.ECommData;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * EComm3Transaction is the TransactionObject for EComm3 object requests.
 *
 */

public class EComm3Transaction extends TransactionObject
{
	public static final String Header = "%PID%";

	//Members
	private ECommUtil eu;

	public EComm3Transaction(ECommData data, boolean debug, Hashtable classCache,
							 HttpServletRequest req, HttpServletResponse res,
							 ServletContext context, ECommBase ecommObj)
	{
   		super(data, debug, classCache, req, res, context,ecommObj);
	}

  /**
   * FanWebCgi subclasses are rejected. The thread's ECommUtil is reused or created, and secure
   * objects need a logged-on session before service() runs.
   */
  public void run(ECommBase o) throws Exception
	{
		EComm3Object eo = (EComm3Object)o;

		if (eo instanceof FanWebCgi)
		{
			throw new java.lang.Exception("EComm3 objects cannot extend FanWebCgi.");
		}

		// Get the ECommUtil for this thread, creating a new one if necessary
		eu = ECommResources.getECommUtil();
		if (eu == null)
		{
			eu = new ECommUtil(this.getECommData(), isDebug(),
							 getHttpServletRequest(),
							 getHttpServletResponse(),
							 getServletContext());
			// Registering the new ECommUtil lets later calls on this thread share it.
			ECommResources.addECommUtilToTLV(eu);
		}

		// This is needed so that we can make unique keywords per page.
		// This is not JSP specific but it is used by JSPs so we support it here.
		Object isELB = ECommResources.getHttpServletRequest().getAttribute("##ECOMMLOADERBEAN##");
		if (isELB != null) {
			ECommResources.getHttpServletRequest().setAttribute("##ELB_KEYWORDS##", eu.getKeywords());
		}
		
		if (eo instanceof EComm3SecureObject)
		{
			// Must build the session

			EComm3SecureObject eso = (EComm3SecureObject)eo;
			int type = eso.sessionType();
			try {
				EComm3Session sess;

				switch(type)
				{
				case EComm3SecureObject.SESS_LOCKED :
					// Secure objects never create a session. A missing or timed-out one surfaces
					// as ECommError.
					sess = eu.getLockedSession(false);
					break;
				case EComm3SecureObject.SESS_READ_ONLY:
					sess = eu.getReadOnlySession();
					break;
				default:
					sess = eu.getSession(false);
				}

				if ( !sess.isLoggedOn())
				{
					// This is a plain Exception rather than ECommError, so it escapes the catch
					// below and no wrap page is rendered.
					throw new Exception("The object is not secure - the session must be in a logged-on state");
				}
			}
			catch (ECommError e)
			{
				// Client config takes precedence over app config.
				String scr = eu.getClientCfgData("SessionErrorWrap");
				if (scr == null)
				{
					scr = eu.getAppCfgParameter("SessionErrorWrap");
				}
		
				if (scr == null)
				{
					throw new Exception("Error creating session for EComm3SecureObject.  No SessionErrorWrap specified in App Config or Client Config:" +
						e.getUserText());
				}

				// The object is still exposed under the JSP bean ID so the wrap page can use it.
				// service() is skipped.
				this.getECommData().setAttribute(eu.getJSPUseBeanID(), eo);
				eu.parse(scr, getHttpServletResponse().getWriter(), true);
				return;
			}
		}

		// Service the request
		this.getECommData().setAttribute(eu.getJSPUseBeanID(), eo);
		try
		{
			eo.service(getHttpServletRequest(), getHttpServletResponse(), eu);
		}
		finally
		{
			// Set the linkingId to the tidx.
			String tidx = eu.getTIDX();
			try {
				if( tidx != null )
				{
					// The linking id is the tidx prefix before the first "$", so "abc$123" gives
					// "abc". Without a "$", indexOf returns -1, substring throws, and the linking
					// id becomes null.
					tidx = tidx.substring(0,tidx.indexOf("$") );
				}
			}
			catch(Exception e)
			{
				FrameworkLogger.println( "EComm3Transcation - Invalid tidx value: " + tidx );
				tidx = null;
			}
			getECommData().getMessageManager().setLogLinkingId(tidx);
		}
	}


	public void cleanUp()
	{
		// Order matters: the object is cleaned up first, then the session is saved, then
		// HttpSession use is checked.
		getEcommBase().cleanUp();

		// If we are using FanWeb/CGI sessions, write out the session
		if (eu != null)
		{
		 eu.saveSessionInfo();
		}

		// Check for proper HttpSession Usage
		HttpSession ses = getHttpServletRequest().getSession(false);
		if (ses == null)
		{
			// Without a container session there is nothing to check.
			return;
		}

		if (ECommLoader.getAppConfigBooleanValue("UseHttpSession"))
		{
			String tidx = (String) ses.getAttribute("##EC_TIDX##");
			// With UseHttpSession on, a container session lacking the ##EC_TIDX## attribute is
			// invalidated and a RuntimeException is thrown, unless AttachToHttpSession is set.
			if (tidx == null && !ECommLoader.getAppConfigBooleanValue("AttachToHttpSession"))
			{
				ses.invalidate();

				//Throw an exception if improper access is attempted.
				RuntimeException e = new RuntimeException("Direct access to the container's " +
					"HttpSession from the request is not allowed." +
					" You must use the ECommUtil session methods to access the session.");

				e.printStackTrace();

				throw e;
			}
		}
	}
}
