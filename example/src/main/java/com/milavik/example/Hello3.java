package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An EComm3 style transaction of the example application. It creates or
 * joins the session named by the tidx, keeps the form value
 * <code>name</code> in it and shows the page <code>hello3</code>.
 */
public class Hello3 implements EComm3Object
{
    private static final String[] ITEMS = { "first", "second" };

    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        // It is registered before the session is fetched, so the ITEM records are there even when
        // the sessionerror page is parsed.
        eu.registerTPObject(new DemoItems(ITEMS));
        try
        {
            EComm3Session sess = eu.getSession();
            // Only a name that was sent replaces the one in the session.
            String name = req.getParameter("name");
            if (name != null)
            {
                sess.setSessionData("name", name);
            }
        }
        catch (ECommError e)
        {
            eu.parse("sessionerror", res.getWriter(), true);
            return;
        }
        // getScreen lets Tags3 reuse this flow with its own screen.
        eu.parse(getScreen(), res.getWriter(), true);
    }

    /**
     * @return the screen that shows the session
     */
    protected String getScreen()
    {
        return "hello3";
    }

    public void cleanUp()
    {
    }
}
