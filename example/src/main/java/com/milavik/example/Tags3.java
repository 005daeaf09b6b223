package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The EComm3 style transaction of the example application's JSP page. It
 * creates or joins the session, keeps the form value <code>name</code> in it
 * and parses the screen <code>tags</code> (<code>tags.jsp</code>): ECommUtil
 * forwards to the page (page type 2) with the keywords under JSPKeywordsBeanID
 * and the session under JSPSessionBeanID.
 */
public class Tags3 implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        eu.registerTPObject(new DemoItems(new String[] { "first", "second" }));
        eu.setEncryptionKey(DemoKeys.PAIR.getPublic());
        try
        {
            EComm3Session sess = eu.getSession();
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
        eu.parse("tags", res.getWriter(), true);
    }

    public void cleanUp()
    {
    }
}
