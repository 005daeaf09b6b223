package com.milavik.example;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The upload transaction of the example application. For a
 * <code>multipart/form-data</code> POST it shows the form value
 * <code>note</code> and the bytes of the file field <code>upload</code>; for a
 * <code>multipart/related</code> POST the data of each part, by its Content-ID.
 */
public class Upload3 implements EComm3Object
{
    public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil eu) throws Exception
    {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        // A multipart/related request is answered here and returns before the form fields are
        // read.
        HashMap related = (HashMap) eu.getMultipartFormData("multipart/related");
        if (related != null)
        {
            for (Iterator ids = related.keySet().iterator(); ids.hasNext();)
            {
                String id = (String) ids.next();
                HashMap part = (HashMap) related.get(id);
                // Each part is itself a HashMap whose data entry holds its body.
                out.println("part " + id + ": " + part.get("data"));
            }
            return;
        }
        out.println("note: " + eu.getMultipartFormData("note"));
        InputStream in = eu.getMultipartFormInputStream("upload");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // The file is read to the end in 1024-byte chunks and held whole in memory.
        while ((n = in.read(buf)) != -1)
        {
            file.write(buf, 0, n);
        }
        in.close();
        // ISO-8859-1 maps every byte to one character, so any file content prints without decoding
        // errors.
        out.println("upload: " + file.toString("ISO-8859-1"));
    }

    public void cleanUp()
    {
    }
}
