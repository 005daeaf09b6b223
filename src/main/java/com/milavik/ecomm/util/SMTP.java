package com.milavik.ecomm.util;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.mail.smtp.SMTPTransport;

/**
 * Sends one plain-text mail message through the given SMTP server and port.
 */
public class SMTP {

	public static final String Header = "%PID%";

	private String server;
	private int port;
	private String recipient;
	private String sender;
	private String subject;
	private String message;

	/**
	 * @param server the SMTP server
	 * @param port the port of the SMTP server
	 * @param recipient the address the message is sent to
	 * @param sender the address the message is sent from
	 */
	public SMTP(String server, int port, String recipient, String sender) {
		this.server = server;
		this.port = port;
		this.recipient = recipient;
		this.sender = sender;
	}

	/**
	 * @param s the subject of the message
	 */
	public void setSubject(String s) {
		subject = s;
	}

	/**
	 * @param s the text of the message
	 */
	public void setMessage(String s) {
		message = s;
	}

	/**
	 * Sends the message.
	 * 
	 * @return the reply code of the server to the message, 250 when it was accepted
	 * @throws IOException if the server cannot be reached or refuses the message
	 */
	public int send() throws IOException {
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		props.put("mail.smtp.port", String.valueOf(port));
		// Only host and port are set, and there is no authenticator, so the server must accept
		// mail without login.
		Session session = Session.getInstance(props, null);

		try {
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(sender));
			// A String recipient is parsed as an address list, so it may hold several
			// comma-separated addresses.
			mimeMessage.addRecipients(Message.RecipientType.TO, recipient);
			mimeMessage.setSubject(subject);
			mimeMessage.setText(message);

			SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
			transport.connect();
			try {
				transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
				// Taken right after sendMessage, this is the server's reply to the message data.
				return transport.getLastReturnCode();
			} finally {
				transport.close();
			}
		} catch (MessagingException e) {
			// Mail errors are wrapped so callers handle only IOException, with server and port in
			// the text.
			throw new IOException("Unable to send mail through " + server + ":" + port + " " + e.getMessage(), e);
		}
	}
}
