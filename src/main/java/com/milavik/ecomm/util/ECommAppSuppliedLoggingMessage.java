/*
 * Log message carrying free text supplied by the application. The constructor stores the text on a
 * single line, and messageString() joins linking id, timestamp, service name, template directory
 * and the text with the manager's delimiter.
 */
package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

/*
 * This class will have the methods and variables for the application supplied
 * message.
 */

public class ECommAppSuppliedLoggingMessage extends ECommLogMessage {

	public static final String Header =
		"%PID%";

	public static final String JDKLOGGING_TABLENAME = "APP_SUPPLIED_MESSAGE";
	private String message;

	public ECommAppSuppliedLoggingMessage(
		ECommLogMessageManager messageManager,
		String appSuppliedMessage) {

		super(messageManager);
		this.setMessage(appSuppliedMessage);

	}

	public PreparedStatement prepareStatementForConnection(Connection con)
		throws Exception {
		// This message type builds no insert statement; callers receive null.
		return null;
	}

	public String messageString() {

		StringBuffer messageBuffer = new StringBuffer();
		final String DELIMITER = getMessageDelimiter();

		messageBuffer.append(getLogLinkingId());
		messageBuffer.append(DELIMITER);
		messageBuffer.append(getProcessTimestamp());
		messageBuffer.append(DELIMITER);
		messageBuffer.append(getServiceName());
		messageBuffer.append(DELIMITER);
		messageBuffer.append(getTemplateDirectory());
		messageBuffer.append(DELIMITER);
		messageBuffer.append(getMessage());

		return messageBuffer.toString();
	}

	public String getTableName() {
		return JDKLOGGING_TABLENAME;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String appSuppliedMessage) {
		// "\r\n" is replaced before the lone "\n" and "\r", so a Windows line break becomes one
		// space: "a\r\nb" gives "a b", not "a  b". Null input throws a NullPointerException here,
		// and so does the constructor.
		message = appSuppliedMessage.replaceAll("\r\n", " ");
		message = message.replaceAll("\n", " ");
		message = message.replaceAll("\t", " ");
		message = message.replaceAll("\r", " ");
	}

}
