package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The logon transaction of the example application: it creates or joins the
 * session, keeps the form value <code>user</code> in it and marks the
 * session logged on, so that the secure transaction {@link Account} may run.
 */
public class Logon implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        try
        {
            EComm3Session sess = eu.getSession();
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
