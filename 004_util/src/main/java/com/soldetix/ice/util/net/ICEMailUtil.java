/*
 * Builds and sends one MIME e-mail over SMTP or SMTPS. The constructor fixes sender, recipients,
 * subject, body and host, and the setters adjust the other options. sendMail reads all of them
 * once to build a session and a multipart message, with the text first and the files after it. It
 * then sends through a transport that is always closed. A bad address or a missing attachment
 * stops the send before the server is contacted.
 */
package com.soldetix.ice.util.net;

import java.io.File;
import java.security.KeyStore;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends one e-mail message through an SMTP server. Every setter accepts null, which keeps the
 * default.
 */
public class ICEMailUtil {

	private final String from;
	private final String to;
	private final String subject;
	private final String body;
	private final String smtpHost;
	/**
	 * The port is kept as text and parsed only in sendMail; a value that is not a number throws
	 * NumberFormatException there.
	 */
	private String smtpPort = "25";
	private String cc = null;
	private String bcc = null;
	private String replyTo = null;
	private String returnPath = null;
	private String header = "";
	private String footer = "";
	private String messageFormat = "text/plain; charset=UTF-8";
	private Vector<String> attachments = null;
	private boolean ignoreNotFoundAttachments = false;
	private String smtpUsername = null;
	private String smtpPassword = null;
	private boolean useSSL = false;
	private boolean useTLS = false;
	private boolean useEHLO = true;
	private KeyStore keyStore = null;

	/**
	 * @param to    the recipients, separated by commas
	 */
	public ICEMailUtil(String from, String to, String subject, String body, String smtpHost) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.body = body;
		this.smtpHost = smtpHost;
	}

	public void sendMail() throws MessagingException {
		Properties properties = new Properties();
		// SSL switches the protocol name, and every property key below is built from it, for
		// example mail.smtps.host instead of mail.smtp.host.
		String protocol = useSSL ? "smtps" : "smtp";
		properties.put("mail.transport.protocol", protocol);
		properties.put("mail." + protocol + ".host", smtpHost);
		properties.put("mail." + protocol + ".port", smtpPort);
		properties.put("mail." + protocol + ".ehlo", Boolean.toString(useEHLO));
		// With TLS, STARTTLS is both enabled and required, so a server that does not offer it
		// fails the connection.
		properties.put("mail." + protocol + ".starttls.enable", Boolean.toString(useTLS));
		properties.put("mail." + protocol + ".starttls.required", Boolean.toString(useTLS));
		// The username alone switches authentication on.
		properties.put("mail." + protocol + ".auth", Boolean.toString(smtpUsername != null));
		if (returnPath != null) {
			// Sets the envelope sender given in MAIL FROM, which is separate from the From header.
			properties.put("mail." + protocol + ".from", returnPath);
		}
		// The key store replaces only the trusted certificates. Without it, or with neither SSL
		// nor TLS, the default trust applies.
		if ((useSSL || useTLS) && keyStore != null) {
			try {
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(keyStore);
				SSLContext context = SSLContext.getInstance("TLS");
				// No key managers are given, so no client certificate is offered.
				context.init(null, trust.getTrustManagers(), null);
				properties.put("mail." + protocol + ".ssl.socketFactory", context.getSocketFactory());
			} catch (Exception e) {
				throw new MessagingException("Cannot use the key store: " + e.getMessage(), e);
			}
		}
		Session session = Session.getInstance(properties);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// Comma-separated lists are parsed here; a malformed address throws AddressException,
		// which is a MessagingException.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		if (replyTo != null) {
			message.setReplyTo(InternetAddress.parse(replyTo));
		}
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		// The header and footer setters turn null into an empty string, and a null body counts as
		// empty.
		String text = header + (body == null ? "" : body) + footer;
		Multipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setContent(text, messageFormat);
		multipart.addBodyPart(textPart);
		if (attachments != null) {
			for (String attachment : attachments) {
				File file = new File(attachment);
				// A missing file is either skipped or stops the whole send, before any connection
				// is made.
				if (!file.isFile()) {
					if (ignoreNotFoundAttachments) {
						continue;
					}
					throw new MessagingException("Attachment not found: " + attachment);
				}
				MimeBodyPart filePart = new MimeBodyPart();
				try {
					filePart.attachFile(file);
				} catch (java.io.IOException e) {
					throw new MessagingException("Cannot attach " + attachment, e);
				}
				multipart.addBodyPart(filePart);
			}
		}
		message.setContent(multipart);
		Transport transport = session.getTransport(protocol);
		try {
			transport.connect(smtpHost, Integer.parseInt(smtpPort), smtpUsername, smtpPassword);
			// getAllRecipients collects the TO, CC and BCC addresses.
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closing in finally releases the connection whether sending succeeded or failed.
			transport.close();
		}
	}

	public void setAttachments(Vector attachments) {
		this.attachments = attachments;
	}

	public void setIgnoreNotFoundAttachments(boolean ignore) {
		this.ignoreNotFoundAttachments = ignore;
	}

	public void setCcRecipients(String cc) {
		this.cc = cc;
	}

	public void setBccRecipients(String bcc) {
		this.bcc = bcc;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setReturnPath(String returnPath) {
		this.returnPath = returnPath;
	}

	public void setBodyMessageHeader(String header) {
		this.header = header == null ? "" : header;
	}

	public void setBodyMessageFooter(String footer) {
		this.footer = footer == null ? "" : footer;
	}

	public void setSmtpPort(String port) {
		if (port != null) {
			this.smtpPort = port;
		}
	}

	/** The MIME type of the text, e.g. "text/html; charset=UTF-8". */
	public void setMessageFormat(String format) {
		if (format != null) {
			this.messageFormat = format;
		}
	}

	public void setSmtpUsername(String username) {
		this.smtpUsername = username;
	}

	public void setSmtpPassword(String password) {
		this.smtpPassword = password;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}

	public void setUseEHLO(boolean useEHLO) {
		this.useEHLO = useEHLO;
	}

	/** Trusted certificates of the SMTP server, used with SSL or TLS. */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/** The key store holds only certificates, so its password is not needed to read them. */
	public void setKeyStorePassword(String password) {
	}
}
