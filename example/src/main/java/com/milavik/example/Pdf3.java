package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PDF transaction of the example application: it renders the client's
 * FO document <code>demo.fo</code> with Apache FOP into the buffered output,
 * which the loader sends as <code>application/pdf</code>.
 */
public class Pdf3 implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        // The content type is set before any output. The PDF bytes go to the buffered stream, not
        // to the writer.
        res.setContentType("application/pdf");
        eu.renderPDF(new File(eu.getClientPath() + "/demo.fo"), eu.getBufferedOutputStream());
    }

    public void cleanUp()
    {
    }
}
