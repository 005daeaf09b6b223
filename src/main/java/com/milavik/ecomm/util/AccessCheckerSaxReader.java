/*
 * Turns SAX events from an access configuration file into calls on the AccessChecker it was built
 * with: a Rule element sets the allow flag from its allow attribute, each non-blank IP text adds a
 * range, and ResponseMessage text builds the message. The name of the latest opened element links
 * startElement to characters, and every warning or error aborts the parse by throwing.
 */
package com.milavik.ecomm.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The receiver of SAX parser events
 */
public class AccessCheckerSaxReader extends DefaultHandler
{
    public static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/AccessCheckerSaxReader.java   1.1   14 Jan 2004 16:30:28   user1  $";

	private AccessChecker checker;
	private static final String RULE = "Rule";
	private static final String ALLOW_ATTR = "allow";
	private static final String IP = "IP";
	private static final String RESPONSE_MESSAGE = "ResponseMessage";
	private String elementName;


	AccessCheckerSaxReader(AccessChecker checker)
	{
		this.checker = checker;
	}


	/**
	 * Beginning of an element
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// Namespace-aware parsers report the local name; qName covers parsers that leave it empty.
		String elementName = (localName.length() > 0?
													 localName :
												     qName);

		if(elementName.equals(RULE))
		{
			checker.allow( ((Boolean) ConvertUtils.convertToPrimitive(boolean.class, atts.getValue(ALLOW_ATTR))).booleanValue());
		}
		else
		if(elementName.equals(RESPONSE_MESSAGE))
		{
			// Starts the message empty so later text chunks can be appended; the checker's load
			// sets the message to null first.
			checker.setResponseMessage("");
		}

  		// Stays set until the next start tag, so whitespace after a closing IP tag still reaches
  		// the IP branch, where trimming empties it and it is ignored.
  		this.elementName = elementName;
	}


	/**
	 * characters within an element
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String value = new String(ch, start, length);

		if(elementName.equals(IP))
		{
			value = value.trim();
			if(value.length() > 0)
			{
				try
				{
					checker.addIPRange(value);
				}
				catch(Exception e)
				{
					if(ECommDebug.isDebugOn()) e.printStackTrace();
					// The parse stops here; AccessChecker.load catches it, empties the ranges and
					// sets allow true, so allowed then returns false for every address.
					throw new SAXException("Invalid IP range : " + value, e);
				}
			}
		}
		else
		if(elementName.equals(RESPONSE_MESSAGE))
		{
			checker.appendResponseMessage(value);
		}

	}


	/**
	 * Handles a parsing warning(normally non-fatal)
	 */
	@Override
	public void warning(SAXParseException e) throws SAXException
	{
		throw new SAXException("Waring ( Parsing ) - Line : " + e.getLineNumber() + ", URI : " + e.getSystemId() + ", Message : " + e.getMessage());
	}


	/**
	 * Handles a parsing error(normally non-fatal)
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		throw new SAXException("Error ( Parsing ) - Line : " + e.getLineNumber() + ", URI : " + e.getSystemId() + ", Message : " + e.getMessage());
	}


	/**
	 * Handles a fatal error
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		throw new SAXException("Fatal Error ( Parsing ) - Line : " + e.getLineNumber() + ", URI : " + e.getSystemId() + ", Message : " + e.getMessage());
	}

}
