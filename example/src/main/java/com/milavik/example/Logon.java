package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.util.LoginChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The logon transaction of the example application: it creates or joins the
 * session, keeps the form value <code>user</code> in it and marks the
 * session logged on, so that the secure transaction {@link Account} may run.
 * With <code>checkForDuplicateLogin</code> it refuses a user who is logged on
 * in another browser until {@link Logoff}.
 */
public class Logon implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        try
        {
            EComm3Session sess = eu.getSession();
            // checkForDuplicateLogin: refuse a user logged on in another browser, or in
            // warn mode (DuplicateLoginWarnMode) log on and report it
            LoginChecker lc = ECommResources.getLoginChecker();
            boolean warn = eu.getAppCfgBooleanValue("DuplicateLoginWarnMode");
            if (lc != null && !lc.allowLogin(req.getParameter("user"), res, req, warn))
            {
                if (!warn)
                {
                    eu.parse("duplicatelogin", res.getWriter(), true);
                    return;
                }
                eu.logMessage("DUPLOGIN", "User " + req.getParameter("user") + " is logged on more than once");
                sess.setSessionData("duplicate", "true");
            }
            sess.setSessionData("user", req.getParameter("user"));
            sess.setLoggedOn(true);
        }
        catch (ECommError e)
        {
            eu.parse("sessionerror", res.getWriter(), true);
            return;
        }
        eu.parse("logon", res.getWriter(), true);
    }

    public void cleanUp()
    {
    }
}
