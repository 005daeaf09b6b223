package com.milavik.example;

import com.milavik.ecomm.EComm3SecureObject;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommResources;
import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.util.LoginChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The logoff transaction of the example application: it marks the session
 * logged off and, with <code>checkForDuplicateLogin</code>, frees its user
 * for a logon from another browser.
 */
public class Logoff implements EComm3SecureObject
{
    public int sessionType()
    {
        return SESS_NORMAL;
    }

    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        try
        {
            EComm3Session sess = eu.getSession();
            LoginChecker lc = ECommResources.getLoginChecker();
            // With no checker, only the logged-on flag is cleared.
            if (lc != null)
            {
                // The user is read from the entry Logon stored. It is freed before the session is
                // marked logged off.
                lc.logoff((String) sess.getSessionData("user"));
            }
            sess.setLoggedOn(false);
        }
        catch (ECommError e)
        {
            // A missing or timed-out session leaves every flag as it was.
            eu.parse("sessionerror", res.getWriter(), true);
            return;
        }
        eu.parse("logoff", res.getWriter(), true);
    }

    public void cleanUp()
    {
    }
}
