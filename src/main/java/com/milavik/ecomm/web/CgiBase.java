/*
 * Base for request handlers that take their output writer, form fields and loader from one
 * ECommData object, route log lines through tags the subclass supplies, and send mail only to
 * recipients in listed domains. setECommData must run first, because getField, putField and
 * dispose use the cached fields and throw NullPointerException until it does.
 */
package com.milavik.ecomm.web;

import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.SMTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CgiBase{
	public static final String HEADER = "%PID%";
	private Hashtable formData;
	
	protected ECommData data;
	protected PrintWriter out;
	protected ByteArrayOutputStream streamBuf;
	protected ECommLoader loader;
	protected ClientCfg fcg;

	/**
	 * Caches the writer, form table and loader from the given data; calling it again with other
	 * data replaces all three.
	 */
	public void setECommData(ECommData data)
	{
		this.data = data;
		out = getECommData().getOut();
		formData = getECommData().getFormData();
		loader = getECommData().getLoader();
	}
	
	protected ECommData getECommData()
	{
		return this.data;
	}

 	public void dispose() {
		out.flush();
	}

	// Returns the part of the client address before the first '/', or null if there is none
	public String getClientName()
	{

		String s = null, r = null;
		int idx = 0;
              try {
		s = getClientAddress();
		
		// A null address makes indexOf throw; the catch logs the message and the method returns
		// null. Example: "clientA/orders" gives "clientA".
		idx = s.indexOf('/');
		if (idx == -1) return null;
		
		r = s.substring(0,idx);

	      }
	      catch (Exception ex){
		this.logErrMsg(ex.getMessage());
	      }
	      return r;
	}


	public String getField(String f) {
		// Returns the stored value trimmed, or null when the field is absent.
		String s = (String) formData.get(f);
		if (null != s)
			s = s.trim();
		return s;
	}  

	public void putField(String k, String val)
	{
	    // Key and value are both trimmed, so a null key or value throws NullPointerException.
	    formData.put(k.trim(), val.trim());
	}

	public String getBrowserLogTag() { return ""; }

	public String getPageLogTag() { return ""; }

	abstract public String getErrorLogTag();

	public String getStatLogTag() { return ""; }

	abstract public String getInfoLogTag();

	public void logInfoMsg(String f)
	{
		this.inform(getInfoLogTag(),f);
	}
	
	public void logErrMsg(String f)
	{ 
		this.inform(getErrorLogTag(),f);
	}

	public String getClientAddress()
	{
	    return getECommData().getClientAddress();
	}

	public void inform(String msg)
	{
	    getECommData().inform(msg);
	}

	private void inform(String messageCode, String messageText)
	{
	    getECommData().log(messageCode, messageText);
	}

	public String getHeader(String hdr)	{
		return getECommData().getHeader(hdr);
	}

	public void reportCatastrophe(String msg)
	{
		inform(getErrorLogTag(), msg);
	}

	public int sendMail(String server, String port, Vector qualifiedDomains)
	{		
	    // 5555 comes back unchanged when an IOException is caught, 5 means no listed domain
	    // matched, and otherwise the value from SMTP.send is returned.
	    int response = 5555;
		boolean allowed = false;
		String temp = null;
		try{
			    
			// A non-numeric port throws NumberFormatException, which this method does not catch.
			int mailport = Integer.parseInt(port);
		    String sender = getField("sender");
		    String recipient = getField("recipient");
		    String subject = getField("subject");
		    String messageBody = getField("message");
	
			// An empty domain list leaves allowed false; a match on any one domain is enough to
			// send.
			for(int i=0; i<qualifiedDomains.size(); i++){
			       temp = (qualifiedDomains.elementAt(i)).toString();
			       temp = temp.toLowerCase();
		   	   	   recipient = recipient.toLowerCase();
				   if(isQualifiedRecipient(recipient, temp.trim())){
		   	   		allowed= true;
		   		}
	   		}	
			if(allowed == true){
			 	SMTP mail = new SMTP(server, mailport,recipient,sender);
			 	mail.setSubject(subject);
			 	mail.setMessage(messageBody);
			 	
			 	response = mail.send();
		    	logInfoMsg("Mail message sent from " + sender + " to " + recipient);
			}else if(allowed == false){
		    	response=5;
			}
		}catch (IOException e){
			logErrMsg(e.getMessage());
		}
		return response;
	}

	// True if the recipient is a single address whose domain is the given domain or one of its subdomains
	private static boolean isQualifiedRecipient(String recipient, String domain)
	{
		int at = recipient.indexOf('@');
		if (at < 0 || at != recipient.lastIndexOf('@')) return false;
		String host = recipient.substring(at + 1);
		if (domain.startsWith("@")) domain = domain.substring(1);
		if (domain.length() == 0) return false;
		if (host.equals(domain)) return true;
		return domain.startsWith(".") ? host.endsWith(domain) : host.endsWith("." + domain);
	}
}
