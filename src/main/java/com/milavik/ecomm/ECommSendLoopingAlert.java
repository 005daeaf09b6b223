/*
 * Decides which looping or completion alerts go out for a monitored thread by email and SNMP, and
 * remembers for each channel whether its first alert has been handled. sendLoopingAlert and
 * sendCompletedAlert build a message from the caller's run time and pass it, with a code, to
 * sendAnAlert. sendAnAlert rereads both enable flags from the caller's config on every call.
 */
package com.milavik.ecomm;

public class ECommSendLoopingAlert implements ITrxnTrackerAlert {
	
	private AppCfg appCfg;
	private boolean sendEmailAlert;
	private boolean sendSNMPAlert;
	/**
	 * These two flags are set once a channel has been handled, even when it is disabled, so each
	 * instance issues at most one non-completion alert per channel.
	 */
	private boolean isSNMPAlertSent;
	private boolean isEmailAlertSent;
	
	public static final String Header = "%PID%";

	public void sendCompletedAlert(ECommThreadWrapper caller) 
	{
		String headerMsg = "This transaction is finally completed. "
				+ "It has been running for " + caller.getRunTime() + " milliseconds.";
		sendAnAlert(caller, headerMsg, "00000") ;
	}	
	
	public void sendLoopingAlert(ECommThreadWrapper caller) 
	{
		String headerMsg = "This transaction has been running for "
				+ caller.getRunTime() + " milliseconds. The application is possibly" + " looping.";
		sendAnAlert(caller, headerMsg, "1042") ;
	}	
	

	
	private void sendAnAlert(ECommThreadWrapper caller, String headerMsg, String errorCode) 
	{
		appCfg = caller.getAppCfgObject();
		sendEmailAlert = appCfg.getBooleanValue("ECommSendThreadLoopingEMail");
		sendSNMPAlert = appCfg.getBooleanValue("ECommSendThreadLoopingSNMP");

		try 
		{
			// send the end messed msg
			if( "00000".equals(errorCode) ) 
			{
				// A completion alert goes to a channel here only if that channel was handled
				// before. If it was not, the blocks below send the completion code instead and
				// mark the channel as handled.
				if (isEmailAlertSent && sendEmailAlert) 
				{
					ECommThreadLoopingSendEmail sendEmail = new ECommThreadLoopingSendEmail( caller,  headerMsg, errorCode);
				}

				if (isSNMPAlertSent && sendSNMPAlert) 
				{
					ECommThreadLoopingSendSNMP sendSNMP = new ECommThreadLoopingSendSNMP( caller,  headerMsg, errorCode);
				}
			}
			
			if (!isEmailAlertSent) 
			{
				if (sendEmailAlert) 
				{
					ECommThreadLoopingSendEmail sendEmail = new ECommThreadLoopingSendEmail( caller,  headerMsg, errorCode);
				}
				isEmailAlertSent = true;
			}

			if (!isSNMPAlertSent) 
			{
				if (sendSNMPAlert) 
				{
					ECommThreadLoopingSendSNMP sendSNMP = new ECommThreadLoopingSendSNMP( caller,  headerMsg, errorCode);
				}
				isSNMPAlertSent = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Reads from the config of the last caller; appCfg is null until sendAnAlert has run once.
	 */
	public boolean getAppCfgBooleanValue(String tag) 
	{
		return appCfg.getBooleanValue(tag);
	}
	
	
}
