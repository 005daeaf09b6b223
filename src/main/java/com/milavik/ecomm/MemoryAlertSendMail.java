/*
 * Builds and sends one plain-text memory alert email as soon as it is constructed. The constructor
 * copies the alert figures, then reads the to, from and SMTP server entries from
 * JVMGlobalProperties, and returns without sending if any entry is absent. sendJavaMail splits the
 * to list on commas, fills a MimeMessage with the alert details and hands it to Transport.send,
 * logging rather than throwing on failure. getEmailSession puts the SMTP host into the JVM system
 * properties and obtains the JavaMail session from them.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;

import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class sends JavaMail to specified mail address when called by MemoryAlert
 * to do so.
 * 
 */

class MemoryAlertSendMail {

    /**
     * Filled by sendJavaMail from the comma-separated toAddr, one trimmed entry per token.
     */
    private String[] addr;

    private String mailServer;

    private String toAddr;

    private String fromAddr;

    private String serviceName;

    private String processTimestamp;

    private String headerMsg;

    private String errorCode;

    private long freeMemory;

    private long totalMemory;

    private long memoryAlertThresh;

    public static final String Header = "%PID%";

    public MemoryAlertSendMail(String serviceName, String processTimestamp, String headerMsg,
            String errorCode, long freeMemory, long totalMemory, long memoryAlertThresh) {

        this.serviceName = serviceName;

        this.processTimestamp = processTimestamp;

        this.headerMsg = headerMsg;

        this.errorCode = errorCode;

        this.freeMemory = freeMemory;

        this.totalMemory = totalMemory;

        this.memoryAlertThresh = memoryAlertThresh;

        try {
            // getProperty returns null for a missing entry, so trim throws NullPointerException;
            // the catch turns that into a log line and an early return, and no mail is sent.
            toAddr = JVMGlobalProperties.getProperty(JVMGlobalProperties.MEMORY_ALERT_MAIL_TO_ADDRESS)
                    .trim();
        } catch (NullPointerException ne) {
            FrameworkLogger.println(JVMGlobalProperties.MEMORY_ALERT_MAIL_TO_ADDRESS
                    + " entry is missing from the application config  ");
            return;
        }
        try {
            fromAddr = JVMGlobalProperties.getProperty(JVMGlobalProperties.MEMORY_ALERT_MAIL_FROM_ADDRESS)
                    .trim();
        } catch (NullPointerException ne) {
            FrameworkLogger.println(JVMGlobalProperties.MEMORY_ALERT_MAIL_FROM_ADDRESS
                    + " entry is missing from the application config  ");
            return;
        }

        try {
            mailServer = JVMGlobalProperties.getProperty(JVMGlobalProperties.MEMORY_ALERT_SMTP_SERVER)
                    .trim();
        } catch (NullPointerException e) {
            FrameworkLogger.println(JVMGlobalProperties.MEMORY_ALERT_SMTP_SERVER
                    + " not found in application config  ");
            return;
        }
        // Sending happens inside the constructor, so creating the object is the whole action and
        // MemoryAlert keeps no reference to it.
        sendJavaMail(); // send JavaMail notification to specified mail addresses.

    }

    /**
     * This method sends JavaMail to the configured email addresses.
     *  
     */
    private void sendJavaMail() {
        //create Addr array so code will handle mulitple addresses.
        int numAddr = 0; //number of token's, or 'mail addresses' specified
        // set up address array for 1 or many recepients
        try {
            // Example: a to value of two entries separated by a comma and a space gives
            // countTokens 2, and each entry is trimmed; an empty or all-comma value gives zero
            // tokens and an empty array.
            StringTokenizer st = new StringTokenizer(toAddr, ",");
            numAddr = st.countTokens();
            addr = new String[numAddr];
            int i = 0;
            while (st.hasMoreTokens()) {
                addr[i] = st.nextToken().trim();
                i++;
            }
        } catch (Exception e) {
            FrameworkLogger.println("Error parsing address string: " + toAddr);
            e.printStackTrace();
        } // end parsing addr string

        // An empty from value is only logged; building the message continues regardless.
        if (fromAddr.length() == 0) {
            FrameworkLogger
                    .println(JVMGlobalProperties.MEMORY_ALERT_MAIL_FROM_ADDRESS
                            + " entry from the application config has no value  ");
        }
        
        
        
        try {
            Session session = getEmailSession();
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(fromAddr));
            // Adds "Cleared " only when errorCode equals "00000"; a null errorCode makes equals
            // false, so no suffix is added.
            msg.setSubject("Application Memory Alert "
                    + ("00000".equals(errorCode) ? "Cleared " : ""));
            InternetAddress[] internetAddr = new InternetAddress[addr.length];
            for (int i = 0; i < addr.length; i++) {
                internetAddr[i] = new InternetAddress(addr[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, internetAddr);
            // headerMsg ends with a period and no newline, so "Machine Address" continues its line
            // while each later field gets its own. Max Memory is read from the running JVM at send
            // time, unlike the free and total figures captured when the alert was raised.
            msg.setText(new StringBuilder().append(headerMsg).append("Machine Address: ").append(
                    InetAddress.getLocalHost().getHostAddress()).append("\n").append(
                    "Application Name: ").append(serviceName).append("\n").append("JVM Name: ").append(
                    System.getProperty("ecomm.jvm.name")).append("\n").append("Time Stamp: ").append(
                    processTimestamp).append("\n").append("Free Memory: ").append(freeMemory).append(
                    "\n").append("Total Memory: ").append(totalMemory).append("\n").append(
                    "Max Memory: ").append(Runtime.getRuntime().maxMemory()).append("\n").append(
                    "Memory Alert Threshold: ").append(memoryAlertThresh).append("\n").toString());

            // Any failure from address parsing, host lookup or delivery lands in the catch below
            // and is printed, never rethrown.
            Transport.send(msg);
        } catch (Exception e) {
            FrameworkLogger.println("Error sending java.mail message ");
            e.printStackTrace();
        }
    } // method sendJavaMail

    /**
     * This method uses the system properties to get the email session which will
     * be used by sendJavaMail  
     * 
     * @return email session
     */
    private Session getEmailSession() {
        // Set up mail properties
        Properties props = System.getProperties();
        // Writing into System.getProperties() sets mail.smtp.host for the whole JVM, not just this
        // message.
        props.put("mail.smtp.host", mailServer);
        // Session.getDefaultInstance hands back the JVM-wide default session, built from these
        // properties the first time it is requested.
        return Session.getDefaultInstance(props, null);
    }
}
