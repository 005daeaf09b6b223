/*
 * Applies an XSLT stylesheet read from a character stream to an XML byte stream and writes the
 * transformed result to a writer.
 */
package com.milavik.ecomm.web;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTParser
{
 public static final String Header = "$Header:   //vcs-server.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/WEB/XSLTParser.java   1.2   18 Jun 2003 15:17:24   devuser  $";
    public void xsltParse(BufferedReader xsltTemplate, InputStream xmlIn, PrintWriter out) throws Exception{

        // A fresh factory and transformer are built on every call, so no state is shared between
        // calls.
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Do not resolve external DTDs or entities referenced by the input XML
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = tFactory.newTransformer(new StreamSource(xsltTemplate));
        // The reader, stream and writer are left open here, so the caller must close them.
        transformer.transform(new StreamSource(xmlIn),new StreamResult(out));
    }
}
