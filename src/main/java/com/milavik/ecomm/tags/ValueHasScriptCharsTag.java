/*
 * A JSP tag that writes true or false into the page, as reported by
 * ECommKeywords.containsScriptChars for the value attribute set through setValue.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.ECommKeywords;
import com.milavik.ecomm.util.FrameworkLogger;

import javax.servlet.jsp.tagext.TagSupport;

public class ValueHasScriptCharsTag
        extends TagSupport
{
    private static final String  Header  = "%PID%";

    protected String value;

    public void setValue(String v)
    {
        value = v;

    } // End of setValue

    /**
     * Constructor
     */

    public ValueHasScriptCharsTag()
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
        try
        {
            // String.valueOf turns the boolean into the text true or false. Any exception is
            // logged, and nothing is written.
            pageContext.getOut().write(String.valueOf(ECommKeywords.containsScriptChars(value)));
        }
        catch(Exception e)
        {
            FrameworkLogger.println("Error in valueHasScriptChars tag: " + e);
        }
        return SKIP_BODY;

    } // doStartTag

}
