/*
 * A JSP tag that asks the request's TemplateProcessing object for a key built from an XML keyword
 * and a stylesheet alias, in the form XSLT:xmlKeyword:xslAlias, and writes the result into the
 * page. Both attributes are set through their setters before doStartTag. The body is skipped and
 * failures are only logged.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.TemplateProcessing;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class XsltTag extends TagSupport
{
    protected String xmlKeyword;
    protected String xslAlias;

    /**
     * Constructor
     */

    public XsltTag()
    {
        super();

    } // End of constructor.

    public void setXmlKeyword(String kwd)
    {
        xmlKeyword = kwd;

    } // End of setXmlKeyword

    public void setXslAlias(String a)
    {
        xslAlias = a;

    } // End of setXslAlias

    /**
     * doStartTag
     *
     * @returns int
     *
     */

    public int doStartTag()

        throws javax.servlet.jsp.JspTagException
    {
        // ECOMM_BEAN names the request attribute holding the TemplateProcessing object; without it
        // the tag throws a JspTagException instead of writing.
        String ecb = (String)pageContext.getAttribute("ECOMM_BEAN",PageContext.REQUEST_SCOPE);
        if (null == ecb)
        {
            throw new JspTagException("The ecommBean tag must be set before any other ecomm tag can be used.");
        }

        try
        {
            TemplateProcessing tp = (TemplateProcessing)pageContext.getAttribute(ecb,PageContext.REQUEST_SCOPE);
            StringBuffer sb = new StringBuffer();
            // With xmlKeyword order and xslAlias view the key is XSLT:order:view; an unset
            // attribute appears as null in the key.
            sb.append("XSLT:").append(xmlKeyword).append(":").append(xslAlias);
            String val = tp.getValue(sb.toString());
            if (null == val) val = "";
            pageContext.getOut().write(val);
        }
        catch(Exception e)
        {
            FrameworkLogger.println("Error in xslt tag: " + e);
        }
        return SKIP_BODY;

    } // doStartTag
}
