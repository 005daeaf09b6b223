package com.milavik.ecomm.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A utility class for sending email messages.
 */
class ECommLogFileEmailUtil {

	public static final String Header = "%PID%";

	// ---------------------------------------------------- Instance Variables
	// ----
	private static Session SESSION = null;

	// ---------------------------------------------------- Constructors -------
	private ECommLogFileEmailUtil() {

	}

	// ---------------------------------------------------- Public Methods -----

	/**
	 * Generic method for sending email messages.
	 * 
	 * @param emailTo
	 *            Email recipients seperated by single commas.
	 * @param subject
	 *            Subject of email message.
	 * @param emailFrom
	 *            From portion of message.
	 * @param message
	 *            Actual message text.
	 * @param mailServer
	 *            Mail server to be used.
	 * @throws Exception
	 */
	public static void sendEmail(String emailTo, String subject,
			String emailFrom, String message, String mailServer)
			throws Exception {

		// The session is created once, so only the first call's mailServer is ever used.
		if (SESSION == null) {
			// property for SMTP server
			// get system properties
			Properties props = System.getProperties();

			props.put("mail.smtp.host", mailServer);

			// Setup mail server
			SESSION = Session.getDefaultInstance(props, null);
		}

		// Define message
		MimeMessage mimeMessage = new MimeMessage(SESSION);
		mimeMessage.setFrom(new InternetAddress(emailFrom));
		// The string form parses a comma-separated address list.
		mimeMessage.addRecipients(Message.RecipientType.TO, emailTo);
		mimeMessage.setSubject(subject);

		// create the message part
		MimeBodyPart messageBodyPart = new MimeBodyPart();

		// fill message
		messageBodyPart.setText(message);

		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);

		// Put parts in message
		mimeMessage.setContent(multipart);

		// send email
		Transport.send(mimeMessage);
		message = null;
		multipart = null;
	}
}
