package com.milavik.ecomm.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

/*
 * This class will have the methods and variables for the free form
 * message.
 */

public class ECommFreeFormMessage extends ECommLogMessage {

	public static final String Header =
		"ECOMMCORE:N9G3K ECMMFRFRMMSSG JV.BASE-JAVA;2";

	private static final String TABLE_NAME = "DB1";
	private String messageCode;
	private String messageText;
	/**
	 * A single blank counts as empty, so getMessageShortText returns "Unknown" unless a non-blank
	 * short text is set.
	 */
	private String messageShortText = " ";
	/**
	 * Set only through the constructor; the setter is private.
	 */
	private int sequenceNumber = 0;
	private static final int MESSAGE_TYPE_CD_LEN = 25;
	private static final int MESSAGE_LONG_TX_LEN = 1000;
	private static final int MESSAGE_SHORT_TX_LEN = 25;

	//Constructor takes in a messageCode, a message text, a sequence number and 
	//the Message Manager that created the message object.
	public ECommFreeFormMessage(
		ECommLogMessageManager messageManager,
		String freeFormMessageCode,
		String freeFormMessageText,
		int sequence) {

		super(messageManager);
		this.setMessageCode(freeFormMessageCode);
		this.setMessageText(freeFormMessageText);
		this.setSequenceNumber(sequence);
	}

	/**
	 * Sets the messageCode to the value given in the parameter.
	 *@param messageCodeValue The message code to set.
	 */
	public void setMessageCode(String messageCodeValue) {

		messageCode = messageCodeValue;
	}

	/**
	 * Returns the current message code.
	 */
	public String getMessageCode() {
		if (messageCode == null || messageCode.trim().equals("")) {
			this.setMessageCode("Unknown message code");
		}
		else if (messageCode.length() > MESSAGE_TYPE_CD_LEN) {
			this.setMessageCode(messageCode.substring(0, MESSAGE_TYPE_CD_LEN - 1));
		}

		return messageCode;
	}

	/**
	 * Returns the current message text.
	 */
	public String getMessageText() {
		if (messageText == null || messageText.trim().equals("")) {
			this.setMessageText("No message text defined");
		}
		else if (messageText.length() > MESSAGE_LONG_TX_LEN) {
			this.setMessageText(messageText.substring(0, MESSAGE_LONG_TX_LEN - 1));
		}

		return messageText;
	}

	/**
	 *Sets the message text to the value define in the parameter.
	 *@param messageTextValue The message text to set.
	 */
	public void setMessageText(String messageTextValue) {
		messageText = messageTextValue;
	}

	/**
	 * Returns the current message short text.
	 */
	public String getMessageShortText() {
		if (messageShortText == null || messageShortText.trim().equals("")) {
			this.setMessageShortText("Unknown");
		}
		else if (messageShortText.length() > MESSAGE_SHORT_TX_LEN) {
			this.setMessageShortText(
				messageShortText.substring(0, MESSAGE_SHORT_TX_LEN - 1));
		}

		return messageShortText;
	}

	/**
	 * Sets the current message short text for the message object.
	 */
	public void setMessageShortText(String shortTextValue) {
		messageShortText = shortTextValue;
	}

	/**
	 * Returns the sequence number.
	 * @return int
	 */
	private int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Sets the sequence number.
	 * @param newSequenceNumber int
	 */
	private void setSequenceNumber(int newSequenceNumber) {
		sequenceNumber = newSequenceNumber;
	}

	/**
	 * This method will create a string log message from the free form object.
	 * This string will be sent to the log file.
	 */
	public String messageString() {

		StringBuffer freeFormMessageBuffer = new StringBuffer();
		final String DELIMITER = getMessageDelimiter();

		freeFormMessageBuffer.append(getLogLinkingId());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getProcessTimestamp());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getSequenceNumber());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getServiceName());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getTemplateDirectory());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getMessageCode());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getMessageText());
		freeFormMessageBuffer.append(DELIMITER);
		freeFormMessageBuffer.append(getMessageShortText());

		return freeFormMessageBuffer.toString();
	}

	/**
		 * Build the preparedStatement object needed to write the free form message to the database
		 *
		 */
	public PreparedStatement prepareStatementForConnection(Connection con)
		throws Exception {
		PreparedStatement pstmnt = null;
		try {
			if (isDebugOn()) {
				FrameworkLogger.println("ECommFreeFormMrssage - In prepareStatementForConnection() in transaction statistic object");
			}

			pstmnt =
				con.prepareStatement("Insert into DB1 values( ?, ?, ?, ?, ?, ?, ?, ?)");
			pstmnt.setString(1, getLogLinkingId());
			pstmnt.setString(2, getProcessTimestamp());
			pstmnt.setInt(3, getSequenceNumber());
			pstmnt.setString(4, getServiceName());
			pstmnt.setString(5, getTemplateDirectory());
			pstmnt.setString(6, getMessageCode());
			pstmnt.setString(7, getMessageText());
			pstmnt.setString(8, getMessageShortText());

			if (isDebugOn()) {
				FrameworkLogger.println("ECommFreeFormMessage - Free Form Message in messageString format: "+messageString());
			}
		} catch (Exception e) {
			FrameworkLogger.println("ECommFreeFormMessage - Free Form Message in messageString format: "+messageString());
			FrameworkLogger.println("ECommFreeFormMessage - Exception caught in prepareStatement:"+e);
		}

		return pstmnt;
	}

	//Returns the table name for the free form message
	public String getTableName() {
		return TABLE_NAME;
	}

}
