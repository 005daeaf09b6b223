package com.milavik.ecomm.util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Encapsulates logic for whether to allow a request from a particular ip based on defined ranges
 * of ip addresses.  Addresses outside the defined ranges get the opposite of the configured rule.
 * This class is a loadable object
 */
public class AccessChecker extends LoadableConfigFile
{
	public static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/UTIL/AccessChecker.java   1.2   14 Jan 2004 16:40:42   user1  $";

	/**
	 * The file is loaded as soon as the checker is built, so a new checker is usable right away.
	 */
	AccessChecker(String fileName, long checkInterval)//constructor is package level
	{
		super(fileName, checkInterval);
		load();
	}

	private ArrayList ipRanges = new ArrayList();
	private boolean allow;
	private StringBuffer responseMessage;

	/**
	 * Sets whether to allow within range or not
	 */
	public void allow(boolean allow)
	{
		this.allow = allow;
	}


	/**
	 * Add in a single ip range for the range list
	 * @param String address - single ip range to add to the range list
	 */
	public void addIPRange(String address) throws Exception
	{
		ipRanges.add( new IPRange(address) );
	}

	/**
	 * Add in a single ip range for the range list
	 * @param ipRange - single ip range to add to the range list
	 */
	public void addIPRange(IPRange ipRange)
	{
		ipRanges.add( ipRange );
	}


	/**
	 * returns whether the address is within any configured range.
	 */
	private boolean isInRange(String address) throws Exception
	{
		// The ranges are checked in the order they were added, and the first match ends the
		// search. Exceptions from IPRange for a malformed address reach the caller.
		Iterator iprs = ipRanges.iterator();
		while(iprs.hasNext())
		{
			IPRange ipr = (IPRange) iprs.next();
			if(ipr.isAddressInRange(address))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Returns whether the request should be allowed
	 * @param String address - address to test for access
	 */
	public boolean allowed(String address) throws Exception
	{
		// With allow true, an address inside a range gets true and any other gets false. With
		// allow false, both results are reversed.
		if(isInRange(address))
		{
			return allow;
		}
		else
		{
			return !allow;
		}
	}


	/**
	 * Returns the pre-configured message to send back in response to request
	 * @return String responseMessage
	 */
	public String getResponseMessage()
	{
		return responseMessage.toString();
	}


	/**
	 * Sets the pre-configured message to send back in response to request
	 */
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = new StringBuffer(responseMessage);
	}


	/**
	 * Appends text to the pre-configured message to send back in response to request
	 */
	public void appendResponseMessage(String responseMessage)
	{
		this.responseMessage.append(responseMessage);
	}


	@Override
	public void load()
	{
		// Each load starts from no ranges and no message, so a reload replaces the previous
		// configuration instead of adding to it. allow is not reset here, so a file without a Rule
		// element keeps the earlier value. responseMessage stays null unless the file has a
		// ResponseMessage element.
		ipRanges = new ArrayList();
		responseMessage = null;
		try
		{
			AccessCheckerSaxReader readConfig = new AccessCheckerSaxReader(this);
			SAXParserFactory fact = SAXParserFactory.newInstance();
 			fact.setNamespaceAware(true);
			fact.setValidating(false);
			// external entities and DTDs are not resolved
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = fact.newSAXParser();
			parser.parse(getFileName(), readConfig);
		}

		catch(Exception e)
		{
			ECommLogger.getECommLogger().logInfoMsg("Load failed for " + this.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
			// with no usable configuration, no address is allowed
			ipRanges = new ArrayList();
			allow = true;
		}
	}


	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(allow);
		sb.append("\n");
		Iterator it = ipRanges.iterator();
		while(it.hasNext())
		{
			sb.append(it.next().toString());
			sb.append("\n");
		}
		sb.append(responseMessage);

		return sb.toString();
	}

}
