/*
 * A JSP tag that writes whatever the request's TemplateProcessing object returns for the key
 * URLENCODE(keyword). The keyword attribute is set through setKeyword before doStartTag runs, and
 * the tag body is always skipped.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class URLEncodeTag extends TagSupport
{
    private static final String  Header  = "%PID%";

    protected String keyword;

    /**
     * Constructor
     */

    public URLEncodeTag()
    {
        super();

    } // End of constructor.

    public void setKeyword(String kwd)
    {
        keyword = kwd;

    } // End of setKeyword

    /**
     * doStartTag
     *
     * @returns int
     *
     */

    public int doStartTag()

        throws javax.servlet.jsp.JspTagException
    {
        // ECOMM_BEAN names the request attribute that holds the TemplateProcessing object; if it
        // is absent a JspTagException stops the page.
        String ecb = (String)pageContext.getAttribute("ECOMM_BEAN",PageContext.REQUEST_SCOPE);
        if (null == ecb)
        {
            throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
        }

        try
        {
            TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute(ecb,PageContext.REQUEST_SCOPE);
            // With keyword set to name the lookup key is URLENCODE(name); an unset keyword yields
            // URLENCODE(null).
            String val = tp.getValue("URLENCODE(" + keyword +")");
            // A null result becomes empty text, and any exception is logged rather than rethrown.
            if (null == val) val = "";
            pageContext.getOut().write(val);
        }
        catch(Exception e)
        {
            FrameworkLogger.println("Error in urlEncode tag: " + e);
        }
        return SKIP_BODY;

    } // doStartTag

}
