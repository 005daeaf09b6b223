package com.milavik.ecomm.util;

import com.milavik.infra.framework.util.snmp.SNMPTrap;
import com.milavik.infra.framework.util.snmp.SNMPVariable;

import java.net.InetAddress;

/**
 * This is a common SNMP trap class for the ECommLib framework.
 */
public class ECommSNMP {

  private SNMPTrap                trap;
  private String                  snmpErrorNum;
  private SNMPVariable            snmpMsg;
  private String                  appName;
  public static final String Header 
       = "%PID%";
  
  /**
   * This constructor requires a severity code and will retrieve the application
   * name from the JVM global properties file.  Only the {@code appname} need to be 
   * set in the JVM global properties file as the SNMP application OID.  
   * 
   * All other records located in 
   * the JVM global properties file are standard.
   * 
   * @param snmpErrorNum
   * @param snmpMessage
   */
  public ECommSNMP(String snmpErrorNum, String snmpMessage){
    this.snmpErrorNum = snmpErrorNum;
    try {
      // Runs before the trap is built because getErrorLine() and getPagerLine() build their
      // property keys from appName. If this lookup fails, appName stays null and those keys begin
      // with "null".
      appName = getSNMPVariables("ECommSNMPOIDAppName");
    } catch (Exception e){}
    try {
      trap              = new SNMPTrap();
      snmpMsg           = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"),
                                4, snmpMessage);
      trap.setSpecificTrap(this.getSNMPNumericVar("SNMPSpecificTrapNumber"));

      // The port is read only when the pager entry is "Y". A missing or unparsable port throws
      // into the catch below, so no trap is sent, but the object is still built.
      if (this.isSendSNMPTrap() && getSNMPNumericVar("SNMPReceiverPort") != 0) {
        sendSNMPAlert();
      }
    } catch (Exception e) {
      // Failures go to standard output, not FrameworkLogger, and construction still completes.
      e.printStackTrace(System.out);
    }
  }

  
  /**
   * This constructor requires a severity code and will retrieve the application
   * name from the JVM global properties file.  Only the {@code appname} need to be 
   * set in the JVM global properties file as the SNMP application OID.  
   * 
   * All other records located in 
   * the JVM global properties file are standard.
   * 
   * @param snmpErrorNum
   */
  public ECommSNMP(String snmpErrorNum){
    this.snmpErrorNum = snmpErrorNum;
    try {
      appName = getSNMPVariables("ECommSNMPOIDAppName");
    } catch (Exception e){}
    try {
      trap              = new SNMPTrap();
      // The message text is itself looked up in the properties, under the key from getErrorLine(),
      // so each error number needs its own Error entry.
      snmpMsg           = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"),
                                4, 
                                getSNMPVariables(getErrorLine())); 
      trap.setSpecificTrap(this.getSNMPNumericVar("SNMPSpecificTrapNumber"));

      if (this.isSendSNMPTrap() && getSNMPNumericVar("SNMPReceiverPort") != 0) {
        sendSNMPAlert();
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  
  /**
   * This constructor requires a severity code and will retrieve the application
   * name from the JVM global properties file.  Only the {@code appname} need to be 
   * set in the JVM global properties file as the SNMP application OID.  
   * 
   * All other records located in 
   * the JVM global properties file are standard.
   * 
   * @param snmpErrorNum
   * @param specificTrapNumber
   * @param snmpMessage
   */
  public ECommSNMP(String snmpErrorNum, int specificTrapNumber, String snmpMessage) {
    this.snmpErrorNum = snmpErrorNum;
    try {
      appName = getSNMPVariables("ECommSNMPOIDAppName");
    } catch (Exception e){}
    try {
      trap = new SNMPTrap();
      snmpMsg           = new SNMPVariable(getSNMPVariables("ECommSNMPOIDMsg"),
                                4, snmpMessage);
      trap.setSpecificTrap(specificTrapNumber);

      if (this.isSendSNMPTrap() && getSNMPNumericVar("SNMPReceiverPort") != 0) {
        sendSNMPAlert();
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  private void sendSNMPAlert() {
    try {
      trap.setVersion(0);
      trap.setCommunity("PUBLIC");
      trap.setEnterprise(getSNMPVariables("SNMPEnterpriseValue"));
      trap.setAgentAddress(InetAddress.getLocalHost().getHostAddress());
      // Generic trap 6 is the SNMPv1 enterprise-specific type, under which the specific trap
      // number set in the constructor applies.
      trap.setGenericTrap(6);
      trap.setTimeStamp(0L);
      trap.setHostIPAddress(getSNMPVariables("SNMPReceiverAddress"));
      trap.setHostPort(this.getSNMPNumericVar("SNMPReceiverPort"));
      // The error number, application name and message are bound in this order.
      SNMPVariable snmpvar = new SNMPVariable(getSNMPVariables("ECommSNMPOIDNumber"),
                                4, snmpErrorNum);
      trap.addSNMPVariable(snmpvar);
      SNMPVariable snmpApp = new SNMPVariable(getSNMPVariables("ECommSNMPOIDApp"),
                              4, appName);
      trap.addSNMPVariable(snmpApp);
      trap.addSNMPVariable(snmpMsg);
      trap.send();
      FrameworkLogger.println("SNMP trap [" + getPagerLine() + "] sent out.");

    } catch (Exception e) {
      // Any failure here, such as a missing property or an unresolvable local host, is only
      // logged; the constructor never learns of it.
      FrameworkLogger.println("No SNMP trap [" + getPagerLine() + "] sent out.  e:" + e);
    }
  }

  private String getSNMPVariables(String propertyName) throws Exception {
    String propertiesVariable = null;
    try {
      // A null value fails on trim() and is reported like any other lookup failure. The exception
      // is rethrown so the caller stops building or sending the trap.
      propertiesVariable = GlobalPropertiesConfigFile.getProperty(propertyName).trim();
    } catch (Exception e) {
      FrameworkLogger.println(propertyName
                    + " is not a valid entry in the JVM Global properties file."
                    + " Modify the JVM Global properties file to contain a valid record."
                    + " Exception thrown in class [" + getClass().getName() + "] No SNMP trap message will be sent out."
                    + "  e:" + e);
      throw e;
    }

    return propertiesVariable;
  }

  private int getSNMPNumericVar(String propertyName) throws NumberFormatException, Exception {

    int numericVar = 0;
    
    try {
      numericVar = Integer.parseInt(GlobalPropertiesConfigFile.getProperty(propertyName).trim());

      // Zero is logged as invalid but still returned, not thrown. The constructors treat a zero
      // receiver port as "do not send".
      if (numericVar == 0) {
        FrameworkLogger.println(propertyName
                    + " in the JVM Global properties file could not be zero."
                    + " Modify the JVM Global properties file to contain a valid record."
                    + " Exception thrown in class [" + getClass().getName() + "] No SNMP trap message will be sent out. ");
      }
    } catch (Exception e) {
      FrameworkLogger.println(propertyName
                    + " is not a valid entry in the JVM Global properties file."
                    + " Modify the JVM Global properties file to contain a valid record."
                    + " Exception thrown in class [" + getClass().getName() + "] No SNMP trap message will be sent out."
                    + "  e:" + e);
      throw e;
    }

    return numericVar;
  }
  /**
   * Queries the JVM global properties file for the pager entry of this error.
   * If the entry exists and equals "Y", trap message should be sent.
   * If the entry does not exist, no trap message is sent.
   *
   * @return true - if trap message should be sent out.
   *         false - if trap message should not be sent out. 
   */
  public boolean isSendSNMPTrap() throws Exception {

    try {
      // Only "y" in either case, after trimming, enables the trap. Every lookup failure returns
      // false, so this never actually throws.
      if (getSNMPVariables(this.getPagerLine()).equalsIgnoreCase("y")) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  public String getErrorLine() {
      // Property key for the message text. For example, appName "Shop" and error number "1001"
      // give "Shop.Error.1001".
      return appName
              + "."
              + "Error"
              + "."
              + snmpErrorNum;
  }

  public String getPagerLine() {
      // Property key for the send switch, e.g. "Shop.Page.1001" for the same values.
      return appName
              + "."
              + "Page"
              + "."
              + snmpErrorNum;
  }

}
