package com.milavik.ecomm;

import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.infra.framework.util.snmp.SNMPTrap;
import com.milavik.infra.framework.util.snmp.SNMPVariable;

import java.net.InetAddress;

/**
 * This class sets up and sends out an SNMP trap when called by MemoryAlert
 * to do so.
 * 
 */
class MemoryAlertSendSNMP
{

   private SNMPTrap trap;

   private String snmpErrorNum;

   private String appName;

   private String processTimestamp;
   
   private String headerMsg = null;

   private long freeMemory;
   
   private long totalMemory;
   
   private long memoryAlertThresh;
   
   public static final String Header = "%PID%";
   
   /**
    * Constructing the object sends the trap at once; there is no separate send call.
    */
   public MemoryAlertSendSNMP( String processTimestamp, String headerMsg,
               String errorCode, long freeMemory, long totalMemory,
               long memoryAlertThresh ){
      
      this.processTimestamp = processTimestamp;
      
      this.headerMsg = headerMsg;
      
      snmpErrorNum = errorCode;
      
      this.freeMemory = freeMemory;
		
      this.totalMemory = totalMemory;

      this.memoryAlertThresh = memoryAlertThresh;
      
      sendSNMPAlert();  //send SNMP message
      
   }
   
   /**
    * This method builds and sends the SNMP trap for the memory alert, including
    * the process timestamp, JVM name, max memory and the alert message.
    *  
    */
   private void sendSNMPAlert()
   {
      String snmpStatus = null;
      SNMPVariable specificMsg = null;
      SNMPVariable timeStampMsg = null;
      SNMPVariable JVMnameMsg = null;
      SNMPVariable maxMemMsg = null;
      
      try {
          
         // appName feeds getPagerLine, so it must be set before any later failure is logged.
         appName = getSNMPVariables("ECommSNMPOIDAppName");
       
      } 
      catch (Exception e) 
      {
         FrameworkLogger.println("ECommSNMPOIDAppName"+
                 " entry is missing from the application config ");
         //application name not specified so trap cannot be sent 
         return;
      }
      
      // configure the SNMPTrap variable
      try 
      {
         trap = new SNMPTrap();
         String ecommSNMPOIDMsg = getSNMPVariables("ECommSNMPOIDMsg");
         // All message variables share the ECommSNMPOIDMsg identifier. If that key is missing they
         // are built with a null identifier, not skipped.
         timeStampMsg = new SNMPVariable(ecommSNMPOIDMsg, 4,""+processTimestamp);
         maxMemMsg = new SNMPVariable(ecommSNMPOIDMsg, 4,"Max Memory: "+Runtime.getRuntime().maxMemory());
         // For example, headerMsg "Low memory" with threshold 80 gives "[Low memory:80]".
         specificMsg = new SNMPVariable(ecommSNMPOIDMsg, 4,"["+ headerMsg +":"+memoryAlertThresh+"]");  
         // String concatenation turns an unset ecomm.jvm.name into the text "null" instead of
         // failing.
         JVMnameMsg = new SNMPVariable(ecommSNMPOIDMsg, 4,""+System.getProperty("ecomm.jvm.name"));

          // getSNMPNumericVar never throws; a missing, invalid or zero value arrives here as 0.
          trap.setSpecificTrap(getSNMPNumericVar("SNMPSpecificTrapNumber"));

      } catch (Exception e) 
      {
         FrameworkLogger.println("No SNMP trap ["+getPagerLine()+"] sent out.  e:" + e);
         e.printStackTrace();
         //cannot set up SNMP trap variable
         return;
      }
    
      try 
      {
         trap.setVersion(0);
         trap.setCommunity("public");
         trap.setEnterprise(getSNMPVariables("SNMPEnterpriseValue"));
        
         // getLocalHost can throw UnknownHostException, which lands in the catch below and no trap
         // is sent.
         trap.setAgentAddress(InetAddress.getLocalHost().getHostAddress());
         // Generic trap 6 is the SNMPv1 enterprise-specific type, which is why a specific trap
         // number is set above.
         trap.setGenericTrap(6);
         trap.setTimeStamp(0L);
         trap.setHostIPAddress(getSNMPVariables("SNMPReceiverAddress"));
         trap.setHostPort(getSNMPNumericVar("SNMPReceiverPort"));
         
         SNMPVariable snmpvar = new SNMPVariable(
                 getSNMPVariables("ECommSNMPOIDNumber"), 4, snmpErrorNum);
         
         // Variables go in this fixed order: error number, app name, JVM name, timestamp, max
         // memory, message.
         trap.addSNMPVariable(snmpvar);
         SNMPVariable snmpApp = new SNMPVariable(
                 getSNMPVariables("ECommSNMPOIDApp"), 4, appName);
         
         trap.addSNMPVariable(snmpApp);
         trap.addSNMPVariable(JVMnameMsg);
         trap.addSNMPVariable(timeStampMsg);
         trap.addSNMPVariable(maxMemMsg);
         trap.addSNMPVariable(specificMsg);
         
         // send SNMP trap.
         trap.send();
         FrameworkLogger.println("SNMP trap ["+getPagerLine()+"] sent out. ");
         
         
           
      } 
      catch (Exception e) 
      {
         FrameworkLogger.println("No SNMP trap ["+getPagerLine()+"] sent out.  e:" + e);
         e.printStackTrace();
         return;
      }


   }
   


   /**
    * This method returns the appropriate parameter associated with the given
    * supplied key, tag.
    * 
    * @param tag String property to get
    * @return String
    */
   private String getSNMPVariables( final String tag ) 
   {
      // Never throws. A missing key makes trim fail, which is logged and turns into a null return.
      String propertiesVariable = null;
      try 
      {
         propertiesVariable = JVMGlobalProperties.getProperty( tag ).trim( );
      } 
      catch ( Exception e ) 
      {
         FrameworkLogger.println(tag + " is not a valid entry in the Application Configuration file."
                            + " Modify the Application Configuration file to contain a valid record." 
                            + " Exception thrown in class [" + this.getClass( ).getName( ) + "] No SNMP trap message will be sent out.  e: " + e);
         e.printStackTrace( );
      }
      return propertiesVariable;
   }

   /**
    * This method returns the appropriate parameter associated with the given
    * supplied key, tag.  This method is used specifically for grabbing numeric
    * values.
    * 
    * @param tag String property to get
    * @return integer value
    */
   private int getSNMPNumericVar( final String tag )
   {
      int numericVar = 0;
      try 
      {
         numericVar = JVMGlobalProperties.getInteger( tag );
         // Zero is logged as invalid but still returned to the caller.
         if ( numericVar == 0 )
         {
            FrameworkLogger.println(tag + " in the Application Configuration file could not be zero." 
                                     + " Modify the Application Configuration file to contain a valid record." 
                                     + " Exception thrown in class [" + this.getClass( ).getName( )
                                     + "] No SNMP trap message will be sent out. ");
         }
      } 
      catch ( Exception e ) 
      {
         FrameworkLogger.println(tag + " is not a valid entry in the Application Configuration file."
                                + " Modify the Application Configuration file to contain a valid record." 
                                + " Exception thrown in class [" + this.getClass( ).getName( ) + "] No SNMP trap message will be sent out.  e:" + e);
         e.printStackTrace( );
      }
      return numericVar;
   }

   
   /**
    * This method determines whether or not an SNMP trap needs to be sent out to
    * the SNMP trap receiver.
    * 
    * @return boolean
    */
   private boolean isSendSNMPTrap( ) throws Exception 
   {
       try 
       {
          String sendTrap = getSNMPVariables(getPagerLine());
          if (!sendTrap.equalsIgnoreCase("y"))
          {
             return false;
          }
          return true;
       } 
       catch ( Exception e ) 
       {
          return false;  //  An error message should have been logged already, so just return false
       }
   }

   /**
    * This method returns the concatenated string used as the error key
    * for an SNMP trap.
    * 
    * @return String
    */
   private String getErrorLine() 
   {
      return appName + ".Error." + snmpErrorNum;
   }

   /**
    * This method returns the concatenated string used as the pager key
    * for an SNMP trap.
    * 
    * @return String
    */
   private String getPagerLine() 
   {
      // For example, appName "Shop" with error code "17" gives "Shop.Page.17".
      return appName + ".Page." + snmpErrorNum;
   }

   
}
