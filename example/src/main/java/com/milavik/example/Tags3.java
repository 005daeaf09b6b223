package com.milavik.example;

import com.milavik.ecomm.ECommUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The EComm3 style transaction of the example application's JSP page. Like
 * {@link Hello3} it creates or joins the session and keeps the form value
 * <code>name</code> in it; then it parses the screen <code>tags</code>
 * (<code>tags.jsp</code>): ECommUtil forwards to the page (page type 2) with
 * the keywords under JSPKeywordsBeanID and the session under JSPSessionBeanID.
 */
public class Tags3 extends Hello3
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        // The key must be set before super.service parses the page, because the page's encrypt tag
        // uses it.
        eu.setEncryptionKey(DemoKeys.PAIR.getPublic());
        super.service(req, res, eu);
    }

    protected String getScreen()
    {
        return "tags";
    }
}
