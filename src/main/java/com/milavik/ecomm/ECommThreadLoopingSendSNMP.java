/*
 * Builds one SNMP trap describing a long-running or finished transaction and sends it, all during
 * construction. Field values come from the caller's log message manager, the error code and the
 * header text. Trap settings and OIDs are read from the JVM global properties file through
 * getSNMPVariables and getSNMPNumericVar, which log and rethrow on a bad entry. sendSNMPAlert
 * assembles the variables in one guarded block and configures and sends the trap in a second, so a
 * lookup failure in the first leaves some variables null, and a failure in the second is reported
 * on the console without a trap. The pager and error line helpers combine the application name
 * with the code.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.GlobalPropertiesConfigFile;
import com.milavik.infra.framework.util.snmp.SNMPTrap;
import com.milavik.infra.framework.util.snmp.SNMPVariable;

import java.net.InetAddress;
import java.util.Date;

/**************************************************************************************************
 **************************************************************************************************
 * <P>
 * Send SNMP thread looping
 * </P>
 ***************************************************************************************************** 
 */
class ECommThreadLoopingSendSNMP
{
    private ECommLogMessageManager msgMrg;
    private SNMPTrap trap;
    private String snmpErrorNum;
    private String appName;
    private String headerMsg;
    /**
     * Set when the object is built, so all console messages from it carry the construction time.
     */
    private String currentDate;
    
    public static final String Header = "%PID%";

    /*************************************************************************************************
     * <P>
     * Read the config file and send to the SNMP trap message to an SNMP version
     * 1 compliant network management console
     * 
     * 
     * @param caller
     *            [ECommThreadWrapper] the wrapper of the monitored thread
     * @param headerMsg
     *            [String]
     * @param errorCode
     *            [String]
     ************************************************************************************************* 
     */
    public ECommThreadLoopingSendSNMP(ECommThreadWrapper caller, String headerMsg,
                                      String errorCode)
    {
    	this.headerMsg = headerMsg;
        this.msgMrg = caller.getECommLogMessageManager();
        currentDate = new Date().toString();
        // The error code serves both as the value of the number variable and as the suffix of the
        // pager and error lines.
        this.snmpErrorNum = errorCode;

        // The completion code bypasses the caller's alert flag, so a completion trap is attempted
        // even after earlier alerts.
        if (caller.getIsAlertSent() == false ||  "00000".equals(errorCode) )
            sendSNMPAlert();
    }

    /*************************************************************************************************
     * <P>
     * Send SNMP alert via trap
     * </P>
     * 
     ************************************************************************************************* 
     */
    public void sendSNMPAlert()
    {
        SNMPVariable snmpvar, snmpApp;

        SNMPVariable snmpMsg = null;
        SNMPVariable specificMsg = null;
        SNMPVariable timeStampMsg = null;
        SNMPVariable screenMsg = null;
        SNMPVariable JVMnameMsg = null;
        SNMPVariable logLinkID = null; 

        try
        {
            // A missing application name is only printed here; appName stays null, and the pager
            // line then reads "null.Page.<code>".
            appName = getSNMPVariables("ECommSNMPOIDAppName");
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // A fresh trap is made on each call. If this construction or any lookup below throws,
            // the remaining variables stay null, and a null trap makes the next block fail before
            // anything is sent.
            trap = new SNMPTrap();

            // Every content variable uses the same OID entry, which is read again for each one;
            // the variables differ only in the value they carry.
            snmpMsg = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"), 
                                       4, msgMrg.getClassName());
  
            screenMsg = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"),
                                         4, msgMrg.getScreenName());

            timeStampMsg = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"),
                                            4, msgMrg.getProcessTimestamp() );

            specificMsg = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"), 
                                           4, "[" + headerMsg + "]");

            JVMnameMsg = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"), 
                                          4, System.getProperty("ecomm.jvm.name") );

            logLinkID = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"), 4, 
                                         msgMrg.getLogLinkingId());

            
            // The specific trap number must parse as an integer; zero is logged but still set.
            trap.setSpecificTrap(getSNMPNumericVar("SNMPSpecificTrapNumber"));
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
        }

        try
        {
            // Fixed settings come first, followed by the enterprise, this host as agent address,
            // and the receiver host and port from the properties file. Any missing entry throws
            // and ends in the catch below.
            trap.setVersion(0);
            trap.setCommunity("public");
            trap.setEnterprise(getSNMPVariables("SNMPEnterpriseValue"));
            trap.setAgentAddress(InetAddress.getLocalHost().getHostAddress());
            trap.setGenericTrap(6);
            trap.setTimeStamp(0l);
            trap.setHostIPAddress(getSNMPVariables("SNMPReceiverAddress"));
            trap.setHostPort(getSNMPNumericVar("SNMPReceiverPort"));
            
            // Variables are added in a fixed order: error number, application, class name, JVM
            // name, screen, timestamp, header text, then log link. This differs from the order
            // they were built in.
            snmpvar = new SNMPVariable(getSNMPVariables("ECommSNMPOIDNumber"), 
                                                       4, 
                                                       snmpErrorNum);
            trap.addSNMPVariable(snmpvar);
      
            snmpApp = new SNMPVariable(getSNMPVariables("ECommSNMPOIDApp"), 
                                       4, 
                                       appName);
            trap.addSNMPVariable(snmpApp);

            trap.addSNMPVariable(snmpMsg);
            trap.addSNMPVariable(JVMnameMsg);
            trap.addSNMPVariable(screenMsg);
            trap.addSNMPVariable(timeStampMsg);
            trap.addSNMPVariable(specificMsg);
            trap.addSNMPVariable(logLinkID);
            
            trap.send();
            // For example, appName "Shop" and code "1042" log the pager line "Shop.Page.1042".
            System.out.println("SNMP trap [" + getPagerLine() + "] sent out on " + currentDate
                               + " for className: " + msgMrg.getClassName());
        } catch (Exception e)
        {
            // Any failure while configuring or sending ends here, and it is printed with the
            // exception but not rethrown.
            System.out.println("No SNMP trap [" + getPagerLine()
                               + "] sent out on " + currentDate
                               + " for className: " 
                               + msgMrg.getClassName() 
                               + "   " 
                               + e);
        }
    }

    /*************************************************************************************************
     * <P>
     * Get the SNMP log message values from the JVM Global properties file.
     * </P>
     * 
     * @param propertyName
     *            [String] the property to lookup
     * 
     * @return propertiesVariable [String] the property value looked up
     * 
     * @exception Exception
     *                if the expected property could not be found
     ************************************************************************************************* 
     */
    private String getSNMPVariables(String propertyName) throws Exception
    {
        String propertiesVariable = null;
        try
        {
            // Trims the value. A missing property or any lookup error is printed with advice and
            // then rethrown, so callers abandon the trap.
            propertiesVariable = GlobalPropertiesConfigFile
                    .getProperty(propertyName).trim();
            return propertiesVariable;
        } catch (Exception e)
        {
            System.out.println(propertyName
                               + " is not a valid entry in the JVM Global properties file."
                               + " Modify the JVM Global properties file"
                               + " to contain a valid record."
                               + " Exception thrown in class ["
                               + getClass().getName()
                               + "] No SNMP trap message will be sent out. "
                               + currentDate + " e: " + e);
            throw e;
        }
    }

    /*************************************************************************************************
     * <P>
     * Get a numeric configuration variable.
     * </P>
     * 
     * @param propertyName
     *            [String] the property to lookup
     * @return numericVar [int] the property value looked up
     *           
     ************************************************************************************************* 
     */
    private int getSNMPNumericVar(String propertyName)
            throws NumberFormatException, Exception
    {
        int numericVar = 0;
        try
        {
            // Parses the trimmed property; a missing or non-numeric value throws and is rethrown
            // after the message below.
            numericVar = Integer.parseInt(GlobalPropertiesConfigFile.getProperty(propertyName).trim());
            // Zero only triggers a warning and is still returned to the caller.
            if (numericVar == 0)
            {
                System.out.println(propertyName
                                   + " in the JVM Global properties file could not be zero."
                                   + " Modify the JVM Global properties file"
                                   + " to contain a valid record."
                                   + " Exception thrown in class ["
                                   + getClass().getName()
                                   + "] No SNMP trap message will be sent out. "
                                   + currentDate);
            }
            return numericVar;
        } 
        catch (Exception e)
        {
            System.out.println(propertyName
                               + " is not a valid entry in the JVM Global properties file."
                               + " Modify the JVM Global properties file"
                               + " to contain a valid record."
                               + " Exception thrown in class ["
                               + getClass().getName()
                               + "] No SNMP trap message will be sent out. "
                               + currentDate + " e:" + e);

            throw e;
        }
    }

    /*************************************************************************************************
     * <P>
     * Check the properties file to determine if we should send SNMP trap
     * messages out on this processing step.
     * </P>
     * 
     * @return boolean
     * 
     * @exception Exception
     *                if the enable SNMP trap message property could not be
     *                found
     *                
     ************************************************************************************************* 
     */
    public boolean isSendSNMPTrap() throws Exception
    {
        try
        {
            // Looks up a property named after the pager line, such as "Shop.Page.1042". It returns
            // true only for a value of "y" in either case, and any lookup failure yields false.
            if (getSNMPVariables(getPagerLine()).equalsIgnoreCase("y"))
            {
                return true;
            }
        } 
        catch (Exception e)
        {
            return false;
        }

        return false;
    }

    public String getErrorLine()
    {
    	// Follows the pager line pattern, so appName "Shop" with code "00000" gives
    	// "Shop.Error.00000".
    	return appName + ".Error." + snmpErrorNum;
    }

    public String getPagerLine()
    {
        return appName + ".Page." + snmpErrorNum;
    }
}
