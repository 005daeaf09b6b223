/*
 * A JSP tag that writes the TXDIR value into the page output, getting it from the request's
 * TemplateProcessing object, and never evaluates its body.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class TxDirTag
        extends TagSupport
{
    private static final String  Header  = "%PID%";

    /**
     * Constructor
     */

    public TxDirTag()
    {
        super();

    } // End of constructor.

    /**
     * doStartTag
     *
     * @returns int
     *
     */

    public int doStartTag()

        throws javax.servlet.jsp.JspTagException
    {
        // ECOMM_BEAN holds the name of a second request attribute, which is where the
        // TemplateProcessing object is stored; without it the tag fails instead of writing
        // anything.
        String ecb = (String)pageContext.getAttribute("ECOMM_BEAN",PageContext.REQUEST_SCOPE);
        if (null == ecb)
        {
            throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
        }

        try
        {
            TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute(ecb,PageContext.REQUEST_SCOPE);
            String val = tp.getValue("TXDIR");
            // A missing value is written as empty text. Lookup or write failures are only logged,
            // so the page goes on without output from this tag.
            if (null == val) val = "";
            pageContext.getOut().write(val);
        }
        catch(Exception e)
        {
            FrameworkLogger.println("Error in txdir tag: " + e);
        }
        return SKIP_BODY;

    } // doStartTag

}
