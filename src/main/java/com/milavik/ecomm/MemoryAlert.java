package com.milavik.ecomm;

/**
 * This class is run when low memory is encountered or cleared.  It invokes
 * MemoryAlertSendMail to send out an email to the specified recipient and/or
 * MemoryAlertSendSNMP to send out an SNMP trap to the specified SNMP server,
 * as configured.
 */
class  MemoryAlert implements Runnable {
	
	private boolean isCleared = false;
	
	private String serviceName;
	
	private String processTimestamp;
	
	private long freeMemory;
	
	private long totalMemory;
	
	private long memoryAlertThresh;
	
	public MemoryAlert(  String serviceName, String processTimestamp, long freeMemory, 
			long totalMemory, long memoryAlertThresh ){
		this.serviceName = serviceName;
		this.processTimestamp = processTimestamp;
		this.freeMemory = freeMemory;
		this.totalMemory = totalMemory;
		this.memoryAlertThresh = memoryAlertThresh;
	}

	
	public void run(){
		
		String headerMsg = "Memory alert for ";
		String errorCode = JVMGlobalProperties.getProperty("MemoryAlertErrorCode");
	
		// setCleared() must be called before run(); otherwise the alert text and
		// MemoryAlertErrorCode are used.
		if ( isCleared ){
			headerMsg = "Memory alert cleared for ";
			errorCode = JVMGlobalProperties.getProperty("MemoryAlertClearCode");
		}
		
		// With free 1024 and total 4096 this gives "Memory alert for <jvm>.  Memory:1024/4096.";
		// an unset ecomm.jvm.name prints as "null".
		headerMsg = headerMsg + System.getProperty("ecomm.jvm.name") + ".  Memory:" +
					freeMemory + "/" + totalMemory + ".";
		
		
		
		// Each sender does its work in its constructor, so creating it sends the notice.
		if ( getCfgBooleanValue("MemoryAlertSendSNMP") ){
		    
			new MemoryAlertSendSNMP( processTimestamp,headerMsg, errorCode, 
							freeMemory, totalMemory, memoryAlertThresh );
		}
		
		
		if ( getCfgBooleanValue("MemoryAlertSendMail") ){
		
			new MemoryAlertSendMail( serviceName, processTimestamp, headerMsg, errorCode, 
						freeMemory, totalMemory, memoryAlertThresh );
		}
		 
	}


	/**
	 * returns the boolean value if present, otherwise returns false.  Used
	 * specifically for getting MemoryAlertSendMail and MemoryAlertSendSNMP
	 * 
	 * @param tag property to get
	 * @return value of the property
	 */
	private boolean getCfgBooleanValue(String tag){
		String value = JVMGlobalProperties.getProperty(tag);
		if ( value != null ){
			// Only "true" in any case counts as true, so "yes" or "1" turn the channel off.
			return Boolean.valueOf(value.trim()).booleanValue();
		}
		else{
			return false;
		}
	}
	
	public void setCleared(){
		isCleared = true;
	}
}
