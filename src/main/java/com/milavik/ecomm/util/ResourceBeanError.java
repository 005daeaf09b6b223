package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommUtil;
import com.milavik.ecomm.error.DSTException;

/**
 * This class is used to construct IBeanError instances with literal 
 * keys and predefined messages.
 * Specifically, this class is meant to handle those use cases where 
 * the decodeKey and the error string are 1-to-1.
 */
public class ResourceBeanError extends AbstractBeanError{
	public static final String Header = "%PID%";
	private ECommUtil eu;
	private String errCode;
	
	/**
	 * Class constructor. 
	 *
	 * @param resKey 	the literal error code.
	 */
	public ResourceBeanError(String resKey, ECommUtil eu){
		this.errCode = resKey;
		// eu is used on every getErrorText() call, so it must still be usable then.
		this.eu = eu;
	}

	/**
	 * Class constructor. 
	 *
	 * @param resKey 	the literal error code.
	 */
	public ResourceBeanError(String resKey, ECommUtil eu, Object[] params){
		this.errCode = resKey;
		this.eu = eu;
		this.parameters = params;
	}
	
	/**
	 * Returns the error code.
	 *
	 * @return the error code.
	 */
	public String getErrorCode(){
		return errCode;
	}
	
	/**
	 * Returns the error message text.
	 *
	 * @return the error message text.
	 */
	protected String getErrorText(){
		String errMsg;
		// The text is looked up on every call and not cached. If the lookup fails, the exception
		// message becomes the text.
		try{
			ClientCfg cfg = eu.getClientCfg();
			errMsg = cfg.getResourceValue(errCode);
		}catch(DSTException ex){
			errMsg = ex.getMessage();
		}
		return errMsg;
	}	
}
