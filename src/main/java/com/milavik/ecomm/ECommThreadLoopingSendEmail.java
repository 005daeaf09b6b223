/*
 * Builds and sends one plain-text email about a long-running or finished transaction, doing all of
 * its work inside the constructor. Recipients, sender, SMTP host and timeout limit come from the
 * caller's config. The body joins the header text with request details from the caller's log
 * message manager and the local host address. Failures are printed to the console and never
 * thrown, so a bad config yields no mail rather than an error.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommLogMessageManager;

import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**************************************************************************************************
 **************************************************************************************************
 * <P>
 * This class will send email looping thread messages.
 * </P>
 ***************************************************************************************************** 
 */
class ECommThreadLoopingSendEmail
{

    private String[] addr;
    private AppCfg appCfg;
    private ECommLogMessageManager msgMrg;
    private String headerMsg;
    /**
     * Captured once at construction, so every console message from this object shows the same
     * time.
     */
    private String currentDate;

    public static final String Header = "%PID%";

    /*************************************************************************************************
     * <P>
     * to send java mail
     *
     * @param caller
     *            [ECommThreadWrapper] - the wrapper of the monitored thread
     * @param headerMsg
     *            [String]
     * @param errorCode
     *            [String]
     ************************************************************************************************* 
     */
    public ECommThreadLoopingSendEmail(ECommThreadWrapper caller, String headerMsg, String errorCode)
    {
        this.headerMsg = headerMsg;
        this.msgMrg = caller.getECommLogMessageManager();
        this.appCfg = caller.getAppCfgObject();
        
        currentDate = new Date().toString();

        // Sends when the caller has not yet flagged an alert, and always sends for the completion
        // code.
        if (caller.getIsAlertSent() == false || "00000".equals(errorCode) )
            sendJavaMail();
    }

    /*************************************************************************************************
     * <P>
     * Send java mail
     * </P>
     ************************************************************************************************* 
     */
    private void sendJavaMail()
    {
    	int numAddr = 0;
    	String fromAddr = null;
        try 
        {
	        // The To entry is split on commas and each part is trimmed, so " one , two " gives
	        // "one" and "two". A missing entry makes the tokenizer throw, which leaves addr null;
	        // the send step below then fails and is caught.
	        StringTokenizer st = new StringTokenizer(
	        		getConfigValue("ECommThreadLoopingSendEmailTo") , ",");
	        numAddr = st.countTokens();
	        addr = new String[numAddr];
	        for (int i = 0; st.hasMoreTokens(); i++) 
	        {
	        	addr[i] = st.nextToken().trim();
	        }
        } 
        catch (Exception e) 
        {
        	System.out.println("Error parsing address string  " + currentDate);
    		e.printStackTrace();
        }
        
		fromAddr = getConfigValue("ECommThreadLoopingSendEmailFrom");		
		// An absent or blank sender falls back to a fixed value.
		if (fromAddr == null || fromAddr.length() == 0) 
		{
			System.out.println("fromAddr not found in application config  "
					+ currentDate);
			fromAddr = "pop.mailhost.example";
		}
		
		try 
		{
			Session session = getEmailSession();			

			MimeMessage msg = new MimeMessage(session);
			InternetAddress internetAddr[];

			msg.setFrom(new InternetAddress(fromAddr));
			msg.setSubject("Application Infinite Loop Detected ");

			internetAddr = new InternetAddress[addr.length];
			for (int i = 0; i < addr.length; i++) {
				internetAddr[i] = new InternetAddress(addr[i]);
			}
			msg.setRecipients(Message.RecipientType.TO, internetAddr);

			msg.setText(headerMsg
								+ "Remote Address: " + msgMrg.getRemoteIPAddress()
								+ "\n" + "Machine Address: "
								+ InetAddress.getLocalHost().getHostAddress()
						+ "\n" + "Application Name: " + msgMrg.getServiceName()
						+ "\n" + "Program Name: " + msgMrg.getClassName() + "\n"
						+ "Log Link ID: " + msgMrg.getLogLinkingId() + "\n"
						+ "Screen Name: " + msgMrg.getScreenName() + "\n"
						+ "JVM Name: " + System.getProperty("ecomm.jvm.name") + "\n"
						+ "Time Stamp: " + msgMrg.getProcessTimestamp() + "\n"
						+ "Timeout ThreshHold: "		
						+ getConfigValue("ECommThreadTimeoutLimit")
						+ "\n");

			Transport.send(msg);

        }
        catch (Exception e) 
        {
        	System.out.println("Error sending java.mail message "  + currentDate);
    		e.printStackTrace();
        }
    }
    
	/**
	 * Returns the trimmed value. A NullPointerException from the lookup or the trim is treated as
	 * a missing entry and yields null.
	 */
	private String getConfigValue(String tag) 
	{
		try 
		{
			return appCfg.getValue(tag).trim();
		} 
		catch (NullPointerException ne) 
		{
        	System.out.println(tag + " entry is missing from the application config  " 
        			+ currentDate);
			ne.printStackTrace();
			return null;
		}
	}
	
    /*************************************************************************************************
     * <P>
     * Get java mail session
     * 
     * @return Session
     *            
     ************************************************************************************************* 
     */
	private Session getEmailSession() 
	{

		// Writes the SMTP host into the JVM-wide system properties, and a null host makes put
		// throw, which the caller catches. Session.getDefaultInstance returns the session created
		// on its first call, so a later host change may not take effect in this JVM.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", getConfigValue("ECommThreadLoopingMailServer"));
		return Session.getDefaultInstance(props, null);
	}

}
