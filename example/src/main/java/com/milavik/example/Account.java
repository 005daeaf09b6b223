package com.milavik.example;

import com.milavik.ecomm.EComm3SecureObject;
import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A secure EComm3 transaction of the example application: the framework
 * runs it only for a session that {@link Logon} marked logged on, and shows
 * the client's <code>SessionErrorWrap</code> page otherwise.
 */
public class Account implements EComm3SecureObject
{
    public int sessionType()
    {
        return SESS_NORMAL;
    }

    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        // The framework calls this only after Logon has marked the session logged on, so the page
        // needs no check of its own.
        eu.parse("account", res.getWriter(), true);
    }

    public void cleanUp()
    {
    }
}
