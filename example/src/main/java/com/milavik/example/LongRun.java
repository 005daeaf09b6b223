package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An EComm3 style transaction of the example application that can be told
 * to run long: it waits the milliseconds given in the form value
 * <code>ms</code> and then shows the page <code>longrun</code>.  With
 * <code>TrackECommInfiniteLoopThread=true</code> in the application
 * configuration, a wait past <code>ECommThreadTimeoutLimit</code> raises the
 * long-running request alert.
 */
public class LongRun implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        String ms = req.getParameter("ms");
        if (ms != null)
        {
            // Spaces around the value are ignored. Text that is not a number throws
            // NumberFormatException, and a negative number makes sleep throw
            // IllegalArgumentException.
            Thread.sleep(Long.parseLong(ms.trim()));
        }
        eu.parse("longrun", res.getWriter(), true);
    }

    public void cleanUp()
    {
    }
}
