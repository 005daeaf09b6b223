package com.milavik.example;

import com.milavik.ecomm.EComm3Session;
import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.WebAppUtil;
import com.milavik.ecomm.WebAppUtilFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plain servlet of the example application, mapped behind ECommFilter but
 * not behind the loader: it gets the framework's services through a
 * WebAppUtil. The client is named by the parameter <code>client</code> (its
 * directory name), by the extra path (<code>/WebAppDemo/&lt;cz&gt;</code>) or
 * by the parameter <code>cz</code>, which the filter has already loaded. It
 * creates or joins (<code>tidx</code>) a session, keeps the parameter
 * <code>name</code> in it (the filter saves the session) and renders the
 * client's template <code>webappdemo</code>.
 */
public class WebAppDemo extends HttpServlet
{
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        try
        {
            WebAppUtil wau;
            // The client is chosen in this order: the client parameter, then the extra path, then
            // whatever the filter loaded from cz.
            if (req.getParameter("client") != null)
            {
                wau = WebAppUtilFactory.getFromClientName(req.getParameter("client"));
            }
            else if (req.getPathInfo() != null)
            {
                // substring(1) drops the leading slash, so /WebAppDemo/ab gives the cz ab.
                wau = WebAppUtilFactory.getFromCZ(req.getPathInfo().substring(1));
            }
            else
            {
                wau = WebAppUtilFactory.getInstance();
            }
            EComm3Session sess = wau.getSession();
            if (req.getParameter("name") != null)
            {
                // No save call is needed here because the filter saves the session.
                sess.setSessionData("name", req.getParameter("name"));
            }
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();
            out.println("<html><head><title>WebAppDemo</title></head><body>");
            out.println("<p>Service: " + wau.getAppCfg().getServiceName() + ", client: " + wau.getClientCfg().getCfgData("clientname") + "</p>");
            wau.parse("webappdemo", out);
            out.println("</body></html>");
        }
        catch (Exception e)
        {
            // Exceptions are wrapped for the container with the cause kept.
            throw new ServletException(e);
        }
        catch (ECommError e)
        {
            // ECommError needs its own catch because it is not an Exception. Only its user text
            // reaches the container.
            throw new ServletException(e.getUserText());
        }
    }
}
