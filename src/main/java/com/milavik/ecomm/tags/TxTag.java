/*
 * A JSP tag that echoes the request parameter tx into the page, HTML-escaping it first so the
 * value lands as text rather than markup; a missing parameter writes nothing.
 */
package com.milavik.ecomm.tags;

import com.milavik.ecomm.util.FrameworkLogger;

import javax.servlet.jsp.tagext.TagSupport;

public class TxTag
        extends TagSupport
{
    private static final String  Header  = "%PID%";

    /**
     * Constructor
     */

    public TxTag()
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

    {
        try
        {
            String val = pageContext.getRequest().getParameter("tx");
            if (null == val) val = "";
            pageContext.getOut().write(htmlEncode(val));
        }
        catch(Exception e)
        {
            FrameworkLogger.println("Error in tx tag: " + e);
        }
        return SKIP_BODY;

    } // doStartTag

    /**
     * Replaces each of & < > " ' with its entity and copies every other character, so a<b&'c
     * becomes a&lt;b&amp;&#39;c. The buffer starts at the input length and grows as entities
     * lengthen the text.
     */
    private static String htmlEncode(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
