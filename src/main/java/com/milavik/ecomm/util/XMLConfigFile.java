package com.milavik.ecomm.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XMLConfigFile.java
 * Loadable configuration file backed by an XML document.
 */
public class XMLConfigFile extends LoadableConfigFile {
public static final String Header = 
    "%PID%";
private Document xmlDoc = null;
private String docPath = null;

public XMLConfigFile() {
	super();
}

public XMLConfigFile( String fileName ) {
	super( fileName, 0L );
	// docPath must be set before load, which opens this path.
	docPath = fileName;
	load();
	
	// Set the check interval
	this.setCheckInterval( this.getCheckIntervalValue() );
}
/**
 * Loads the XML parsed document associated with this config file into
 * memory.
 */
public void load() {
	BufferedInputStream f = null;
	try {

		f = new BufferedInputStream(new FileInputStream(docPath));
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(false);
		// External general and parameter entities are turned off, so parsing does not read outside
		// content into the document. A parser that rejects these features throws, and the document
		// is then not loaded.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// xmlDoc is only replaced after a successful parse, so a failed reload keeps the previous
		// document.
		xmlDoc = db.parse( new InputSource( f ) );

		// Reset the check interval if this is the first time we've loaded the doc
		if(this.getCheckInterval() == 0)
		    this.setCheckInterval( this.getCheckIntervalValue() );
        } catch (FileNotFoundException fnfe) {
		FrameworkLogger.println("XMLConfigFile.load() - File " + docPath + " not found.");
	} catch (Exception e) {
		e.printStackTrace();
    }
    finally
    {
        if( f != null )
        {
            try { f.close(); } catch( Exception e ) {}
        }
    }
}

/**
 * @return org.w3c.dom.NodeList - Retrieves a list of nodes from the server's associated
 * XML document.
 * @param String - name of the node that is requested from its parent's document.
 */

public NodeList getServerDocumnentNodeList( String nodeListName ) {
	NodeList nl = null;
	
	//before reading the doc get the latest version from the loadable config file
	getServerDocument();

	// The field is copied to a local so the null check and the lock use the same reference even if
	// a reload replaces xmlDoc.
	Document doc = xmlDoc;
	if( doc == null )
	    return nl;

	synchronized(doc)
    {
        nl = doc.getElementsByTagName( nodeListName );
    }
	
	return nl;
}

/**
 * @return org.w3c.dom.Document - Retrieves reference to the loadable
 * XML document.
 */

private Document getServerDocument()
{
	//before reading the doc get the latest version from the loadable config file
	com.milavik.ecomm.util.GlobalUtils.loadConfigFile(this);

	return xmlDoc;
}

/**
 * This reads the CheckInterval attribute of the first ConfigFile element in milliseconds, e.g.
 * CheckInterval="10000". It falls back to 5000 when the element is absent or the value is missing
 * or not a number.
 */
private long getCheckIntervalValue() {
	Node n = null;			
	
	// set the default value
	long ret = 5000;
	
	NodeList nl = getServerDocumnentNodeList( "ConfigFile" );
	
	if( nl != null )
	synchronized(nl)
	{
       n = nl.item(0);
	}

	if( n == null ) 
    {
        FrameworkLogger.println( "XMLConfigFile - CheckInterval was not set in configuration file \"" + 
                docPath + "\".  Default value of " + ret + "ms is being used." );
        return ret;
    }

	String checkInterval = XMLUtils.getAttributeValue( n, "CheckInterval" );
	
	try
	{
        ret = Long.parseLong(checkInterval);
	}
	catch( Exception e )
    {
        FrameworkLogger.println( "XMLConfigFile - CheckInterval \"" + 
            checkInterval + "\" is invalid in configuration file \"" + 
            docPath + "\".  Default value of " + ret + "ms is being used." );
	}
	
	return ret;
	
}

    /* (non-Javadoc)
     * @see com.milavik.ecomm.util.LoadableConfigFile#setFileName(java.lang.String)
     */
    public void setFileName(String fileName) {
        // docPath is kept in step with the base file name, because load reads docPath.
        docPath = fileName;
        super.setFileName(fileName);
    }
}
