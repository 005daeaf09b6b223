package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.web.DefaultTemplateProcessing;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The XSLT transaction of the example application. The client's stylesheet
 * <code>items.xsl</code> (<code>wrap=</code> alias <code>items</code>) turns the
 * item list into HTML: by default through the <code>XSLT:ITEMSXML:items</code>
 * keyword of the page <code>xsldemo</code>, with the form value
 * <code>xslParse</code> through ECommUtil.xslParse.
 */
public class Xsl3 implements EComm3Object
{
    private static final String XML = "<items><item>first</item><item>second</item></items>";

    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        // The anonymous object answers only ITEMSXML, the keyword that XSLT:ITEMSXML:items in
        // xsldemo reads.
        eu.registerTPObject(new DefaultTemplateProcessing()
        {
            public String getValue(String keyword)
            {
                return "ITEMSXML".equals(keyword) ? XML : null;
            }
        });
        // Any value of xslParse, even an empty one, picks the direct transform.
        if (req.getParameter("xslParse") != null)
        {
            // getBytes uses the platform default encoding. The XML is plain ASCII, so the bytes
            // are the same under any common default.
            eu.xslParse("items", res.getWriter(), new ByteArrayInputStream(XML.getBytes()), true);
        }
        else
        {
            eu.parse("xsldemo", res.getWriter(), true);
        }
    }

    public void cleanUp()
    {
    }
}
