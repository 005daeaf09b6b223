/*
 * Parses XML from a string, file, stream or reader into a DOM Document and holds it. The string
 * and file constructors delegate to the Reader constructor. The stream and Reader constructors
 * parse with a builder from XMLUtils.getDocumentBuilder(false, false). Parse errors propagate out
 * of the constructor, so a constructed instance holds a parsed document unless a subclass replaces
 * it.
 */
package com.milavik.ecomm.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLReader {

    public static final String HEADER = 
        "%PID%";

    private Document document;
	
    public XMLReader(final String xmlData) 
            throws SAXException, IOException, ParserConfigurationException 
        {
        this( new StringReader(xmlData) );
    }

    public XMLReader(final File xmlFile)
            throws SAXException, IOException, ParserConfigurationException 
        {
        // new String(byte[]) decodes the file bytes with the platform default charset before the
        // parser sees them.
        this( new String(com.milavik.ecomm.util.XMLUtils.readXMLFile(xmlFile)) );
    }

    public XMLReader(final InputStream xmlStream) 
            throws IOException, SAXException, ParserConfigurationException 
    {
        DocumentBuilder builder = 
            com.milavik.ecomm.util.XMLUtils.getDocumentBuilder(false, false);
		
        this.setDocument( builder.parse( new InputSource(xmlStream) ) ); 
    }

    public XMLReader(final Reader xmlReader) 
            throws IOException, SAXException, ParserConfigurationException 
    {
        DocumentBuilder builder =
            com.milavik.ecomm.util.XMLUtils.getDocumentBuilder(false, false);

        this.setDocument( builder.parse( new InputSource(xmlReader) ) );
    }

    public final Document getDocument() {
        return document;
    }

    public Node getRootNode() {
        // Returns the top-level element of the held document.
        return getDocument().getDocumentElement();
    }

    /**
     * Protected so subclasses can replace the document; getDocument is final and always returns
     * what was set last.
     */
    protected final void setDocument( final Document xmlDocument ) {
        document = xmlDocument;
    }
}
