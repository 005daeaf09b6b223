/*
 * Prepares the shared per-thread state for each e-commerce request before the servlet runs, and
 * records log-linking data after it finishes. preServletActions parses the request body into a
 * form-data table and reconciles the 'cz' value between that table and the request attribute. It
 * then publishes an ECommData, loads a client config if none is held, creates an ECommUtil when a
 * client config exists, and resolves the 'tidx' log-linking id. postServletActions takes the
 * 'tidx' from the thread's WebAppUtil, sets it as the log-linking id and saves session info. Both
 * methods reach the shared objects through the ECommResources thread-locals.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTException;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ClientCfgFactory;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.ECommData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ECommFilter extends FrameworkFilter
{
    public final static String HEADER = "%PID%";
    /**
     * Fully qualified class name handed out by getFrameworkResourcesImpl; it must match the real
     * package and class name of ECommFrameworkResourcesImpl.
     */
    private final static String IFRAMEWORK_RESOURCES_ECOMM_IMPL = "com.milavik.ecomm.ECommFrameworkResourcesImpl";

    /**
     * Runs once per request before the servlet; returns false only when the parent filter refuses
     * the request, and otherwise always returns true, even if client config loading or ECommUtil
     * creation failed.
     */
    protected boolean preServletActions(ServletRequest req, ServletResponse res)
    {
        // If the parent filter stops the request, no e-comm thread-locals are set for it.
        if (!super.preServletActions(req, res))
            return false;

        //Flag this request in the thread local as not coming from the e-comm loader.
        ECommResources.addIsECommLoaderToTLV(new Boolean(false));

        IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();

        HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpRes = (HttpServletResponse) res;

        ECommLogMessageManager messageManager = resources.getLogMessageManager();
        ECommStatisticLine statLine = messageManager.getStatLine();
        // The start and end marks bracket only the form parsing, so the stat line records how long
        // body and multipart parsing took.
        statLine.setStartOfECommFormData();

        //get the form data
        Hashtable formData = buildFormTable(httpReq);

        statLine.setEndOfECommFormData();

        //save form data to the request
        httpReq.setAttribute("##EC_FormData##", formData);

        //Determine which value for 'cz' to use: a form data value wins over the request attribute,
        //the request attribute is only used when the form data has no 'cz'.
        String attrCZ = (String) httpReq.getAttribute("cz");
        String tmpCz = (String) formData.get("cz");
        // Cases: form has no 'cz' but the attribute does, so the attribute value is copied into
        // the form; both exist and differ, so the form value is written back to the attribute and
        // the cached client config is dropped; form only, or both equal, leaves everything as is.
        if (tmpCz == null && attrCZ != null)
        {
            formData.put("cz", attrCZ);
        }
        else if ((tmpCz != null && attrCZ != null) && (!(tmpCz.equals(attrCZ))))
        {
            httpReq.setAttribute("cz", tmpCz);
            ECommResources.resetClientConfigTLV(); //Since the 'cz' changed we need to cause a new client config object to be created
        }

        // Built after the 'cz' reconciliation, so the ECommData sees the final 'cz' value in
        // formData.
        ECommData ecd = new ECommData(formData, appConfig, httpReq, httpRes, messageManager, ctx);
        ECommResources.addECommDataToTLV(ecd);

        //At this point if the client config object hasn't been set and we have a 'cz', load the client config object.
        String cz = (String) formData.get("cz");
        // A client config is loaded only when the thread holds none, either because none was set
        // yet or because the 'cz' change above removed it.
        if (ECommResources.getClientCfg() == null && cz != null)
        {
            try
            {
                ClientCfg cfg = ClientCfgFactory.loadClientCfg(cz);
                resources.addClientCfg(cfg);
            }
            catch (DSTException e)
            {
                // On failure the client config stays null, so the ECommUtil step below is skipped
                // for this request.
                FrameworkLogger.println("Unable to load client config file for cz '" + cz + "'. Make sure the cz value is valid and that the client directory exists for the cz.");
                e.printStackTrace();
            }
        }

        // ECommUtil is created only when a client config is available; any exception from its
        // constructor is logged and the request goes on without one.
        if (ECommResources.getClientCfg() != null) {
            try {
                ECommUtil eu = new ECommUtil(ecd, isDebug(), httpReq, httpRes, ctx);
                ECommResources.addECommUtilToTLV(eu);
            }
            catch (Exception e) {
                FrameworkLogger.println("ECommFilter - Error creating ECommUtil object:");
                e.printStackTrace();
            }
        }

        //The following will try to get the 'tidx' from one of the following three sources - 1. the request, 2. the cookies, 3. from a session attribute
        //if found it then saved and used to link the current log messages to a previous request.
        setTIDXFromRequest(ecd, httpReq);

        return true;
    }

    /**
     * Runs after the servlet, then hands off to the parent filter, which is called whether or not
     * the tidx handling succeeded.
     */
    protected void postServletActions(ServletRequest req)
    {
        IFrameworkResources resources = FrameworkResourcesManager.getFrameworkResources();
        ECommLogMessageManager messageManager = resources.getLogMessageManager();

        //Only done for e-comm specific functionality (the log manager object), not for the e-comm loader.
        String tidx = null;
        try {
            // Requests flagged as coming from the e-comm loader skip log linking; an unset flag
            // counts as not a loader.
            if (!ECommResources.isECommLoader()) {
                WebAppUtil wau = ECommResources.getWebAppUtil();
                if (wau != null) {
                    tidx = wau.getTIDX();
                    if (tidx != null) {
                        // Keeps the text before the first '$', e.g. "A17X$3" gives "A17X"; a value
                        // with no '$' makes substring throw, and the catch below logs it.
                        tidx = tidx.substring(0, tidx.indexOf("$"));
                        messageManager.setLogLinkingId(tidx);
                        wau.saveSessionInfo();
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception in the block, not only a bad tidx, ends up here; tidx may still be
            // null in the message.
            FrameworkLogger.println("ECommFilter - Invalid tidx value: " + tidx);
        }

        super.postServletActions(req);

    }

    //Builds the form table from the request parameters and any multipart content
    private Hashtable buildFormTable(HttpServletRequest req)
    {
        // Returns an empty table when the request has no parameters and no parsable multipart
        // body.
        Hashtable formData = new Hashtable();

        String key;
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            key = (String) names.nextElement();
            // Only the first value of a repeated parameter is kept, e.g. a=1&a=2 stores "1".
            formData.put(key, req.getParameterValues(key)[0]);
        }

        //if multipart/form-data then we want to get the form fields and file contents from MultiPartRequest
        if (getMultipartFlag(req)) {
            String key2;
            String value;
            try {
                ECommMultipartRequest multi = new ECommMultipartRequest();
                // The whole body is read through the content length; fields found here overwrite
                // same-named request parameters already in the table.
                multi.processMultipartRequest(req, req.getContentLength());
                for (Enumeration params = multi.getParameterNames(); params.hasMoreElements();) {
                    key2 = (String) params.nextElement();
                    value = multi.getParameter(key2);
                    if (value == null)
                        value = "";
                    // A field with no value is stored as an empty string, so later lookups do not
                    // see it as absent.
                    formData.put(key2, value);
                }
                for (Enumeration files = multi.getFileNames(); files.hasMoreElements();) {
                    key2 = (String) files.nextElement();
                    Object contents = multi.getFileContents(key2);
                    // File entries are stored as the Object returned by getFileContents, not as
                    // strings.
                    formData.put(key2, contents);
                }
                // The raw parts are stored under the key "multipart/form-data" only if no form
                // field already used that name.
                if (formData.get("multipart/form-data") == null)
                    formData.put("multipart/form-data", multi.getParts());
            }
            catch (Exception e) {
                FrameworkLogger.println("ECommFilter - Exception occured parsing 'multipart/form-data' request data");
                e.printStackTrace();
            }
        }
        //multipart/related
        else if (getMultipart2Flag(req)) {
            // Parsing of multipart/related bodies can be switched off through the app config; when
            // off, only the plain request parameters are returned.
            if (parseMultipartRelated()) {
                try {
                    ECommMultipartRequest2 multi = new ECommMultipartRequest2();
                    multi.processMultipartRequest(req, req.getContentLength());
                    formData.put("multipart/related", multi.getParts());
                }
                catch (Exception e) {
                    FrameworkLogger.println("ECommFilter - Exception occured parsing 'multipart/related' request data");
                    e.printStackTrace();
                }
            }
        }

        return formData;
    }


    /**
     * True when the content type's media type is multipart/form-data; a null content type gives
     * false.
     */
    static boolean getMultipartFlag(HttpServletRequest req)
    {
        String mimeType = req.getContentType();
        String sType = null;

        if (mimeType != null)
        {
            try
            {
                // Splitting on ';', '=' and newline isolates the media type, e.g.
                // "Multipart/Form-Data; boundary=xyz" yields "Multipart/Form-Data", which matches
                // because the comparison ignores case.
                StringTokenizer stType = new StringTokenizer(mimeType, ";=\n");
                sType = stType.nextToken().trim();
                if (!(sType.equalsIgnoreCase("multipart/form-data")))
                    return false;
                else
                    return true;
            } catch (NullPointerException e)
            {
                FrameworkLogger.println("ECommFilter - NullPointerException occurred while checking 'multipart/form-data' mime type");
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }


    /**
     * Same test as getMultipartFlag but for multipart/related; the two cannot both be true for one
     * request.
     */
    static boolean getMultipart2Flag(HttpServletRequest req)
    {
        String mimeType = req.getContentType();
        String sType = null;

        if (mimeType != null)
        {
            try
            {
                StringTokenizer stType = new StringTokenizer(mimeType, ";=\n");
                sType = stType.nextToken().trim();
                if (!(sType.equalsIgnoreCase("multipart/related")))
                    return false;
                else
                    return true;
            } catch (NullPointerException e)
            {
                FrameworkLogger.println("ECommFilter - NullPointerException occurred checking 'multipart/related' mime type");
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    /**
     * Reads the "ParseMultipartRelated" app setting; a missing setting means parse.
     */
    private boolean parseMultipartRelated() {
        String pmf = appConfig.getValue("ParseMultipartRelated");
        if (pmf == null) {
            return true;
        }
        else {
            // Only "true" in any case, after trimming, enables parsing; "yes" or "1" give false.
            return Boolean.valueOf(pmf.trim()).booleanValue();
        }
    }

    /**
     * Looks for the tidx first in the request parameter, then in the cookie, then in the session,
     * stopping at the first source that gives a usable value.
     */
    private void setTIDXFromRequest(ECommData data, HttpServletRequest req)
    {
        String tidx = req.getParameter("tidx");

        // The cookie name joins the service name and cz value, e.g. service "shop" and cz "12"
        // gives "tidx_shop_12".
        if (tidx == null) { tidx = data.getCookie("tidx_" + appConfig.getServiceName() + "_" + data.getCZValue()); 

        // This check applies only to the cookie value; a cookie holding the text "null", even
        // padded with spaces, counts as no cookie.
        if ((tidx != null) && (tidx.trim().equals("null"))) 
        { tidx = null; } 
}

        // An empty value from the parameter or cookie counts as absent, so the session is tried
        // next.
        if ((tidx != null) && (tidx.length() == 0)) tidx = null;

        // getSession(false) keeps this lookup from creating a session when the request has none.
        if (tidx == null) { HttpSession ses = req.getSession(false); if (ses != null) { tidx = (String) ses.getAttribute("##EC_TIDX##"); } } 
        //use the part of the 'tidx' before the '$' as the log linking id
        if (tidx != null) {
            try {
                // Same '$' split as in postServletActions; a value with no '$' is logged and the
                // log-linking id is left unchanged.
                tidx = tidx.substring(0, tidx.indexOf("$"));
                FrameworkResourcesManager.getFrameworkResources().getLogMessageManager().setLogLinkingId(tidx);
            }
            catch (Exception e) {
                FrameworkLogger.println("ECommFilter - Invalid tidx value: " + tidx);
                tidx = null;
            }
        }
    }


    /**
     * Static so it can be called without a filter instance; it reflects the JVM-wide debug
     * setting, not a per-request one.
     */
    public static boolean isDebug() {
        return JVMGlobalProperties.isDebug();
    }

    /**
     * Gives the name of the resources implementation that this filter uses for the e-comm
     * framework.
     */
    public String getFrameworkResourcesImpl() {
        return IFRAMEWORK_RESOURCES_ECOMM_IMPL;
    }

}
