/*
 * Holds one JavaMail session built from AlertProperties, plus the fields of the next message,
 * behind a lazily created shared instance. Callers set the recipients, CC, subject, message and
 * attachments, then call send, which builds an HTML MIME message from them and hands it to
 * Transport. Fields stay set between sends, so each caller must overwrite all of them. Every
 * failure inside send surfaces as EmailException.
 */
package com.ixnevia.alert;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Email {

	private static Email email = null;
	private String recipientTo[];
	private String ccRecipientTo [];
	private String subject;
	private String message;
	/**
	 * Created once in the constructor; when authentication is on, its Authenticator reads
	 * AUTH.USER.ID and AUTH.PASSWORD whenever the session asks for credentials.
	 */
	private Session session;
	private String attachmentFilePath[];
	
	private Email(){
		setMailProperties();
	}
	
	public static Email getInstance(){
		if(email==null){
			email = new Email();
		}
		return email;
	}
	
	private void setMailProperties(){		
		
		Properties props = new Properties();
		String hostName = AlertProperties.getProperty(AlertProperties.HOST_NAME,AlertProperties.DHOST_NAME);
	    props.setProperty("mail.host", hostName);
		// The MAIL.SMTPS.* keys are copied into the mail.smtp.* names that the session reads.
		// Properties rejects null values, so the port, socket factory port, class and fallback
		// keys must all be set, or construction throws NullPointerException.
		props.put("mail.smtp.auth", AlertProperties.getProperty(AlertProperties.MAIL_SMTP_AUTH,"true"));
	    props.put("mail.smtp.port", AlertProperties.getProperty(AlertProperties.MAIL_SMTP_PORT));
	    props.put("mail.smtp.socketFactory.port", AlertProperties.getProperty(AlertProperties.MAIL_SMTP_SOCKETFACTORY_PORT));	  
	    props.put("mail.smtp.socketFactory.class", AlertProperties.getProperty(AlertProperties.MAIL_SMTP_SOCKETFACTORY_CLASS));
	    props.put("mail.smtp.socketFactory.fallback", AlertProperties.getProperty(AlertProperties.MAIL_SMTP_SOCKETFACTORY_FALLBACK));
	    props.put( "mail.transport.protocol","smtp" );
	    
	    // Credentials are attached only when the value is exactly "true"; any other text, such as
	    // "TRUE", builds a session without them.
	    if(AlertProperties.getProperty(AlertProperties.MAIL_SMTP_AUTH,"true").equals("true")){
		    session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(AlertProperties.getProperty(AlertProperties.AUTH_USER_ID),AlertProperties.getProperty(AlertProperties.AUTH_PASSWORD));
				}
			});
	    }else{
	    	session = Session.getInstance(props);
	    }
	    // parseBoolean returns false for a missing value, so debug output is off unless MAIL.DEBUG
	    // is "true".
	    session.setDebug(Boolean.parseBoolean(AlertProperties.getProperty(AlertProperties.MAIL_DEBUG)));
    	System.out.println("##### AlertCommunicator : Email.java :: Session Established with "+hostName);
	}
	
	public void send() throws EmailException{
		
		try{
			
			MimeMessage msg = new MimeMessage(session);
			// The address and display name come from FROM.USER.ID and FROM.USER.NAME, and the name
			// is encoded as UTF-8.
			msg.setSender(new InternetAddress(AlertProperties.getProperty(AlertProperties.FROM_USER_ID),AlertProperties.getProperty(AlertProperties.FROM_USER_NAME),"UTF-8"));
			if(recipientTo!=null){
				
				for(String addr: recipientTo){
					
					// An address rejected by isReceiverValid ends send at once: nothing is mailed
					// and no exception is raised, even when other addresses in the list pass.
					if(AlertCommunicator.isReceiverValid(addr)){
						msg.addRecipient(Message.RecipientType.TO,new InternetAddress(addr));
					}else{
						return;
					}
				}
			}
			
			if(ccRecipientTo!=null){
				
				for(String addr:ccRecipientTo){
					msg.addRecipient(Message.RecipientType.CC,new InternetAddress(addr));
				}
			}			
			msg.setSubject(subject);
			Multipart multipart = new MimeMultipart();
		    MimeBodyPart messageBodyPart = new MimeBodyPart();
		    // The body is always typed text/html, so message text is treated as HTML, including
		    // the batches joined by AlertCommunicator.
		    messageBodyPart.setContent(message, "text/html");
		    multipart.addBodyPart(messageBodyPart);
		    
		    if(attachmentFilePath!=null && attachmentFilePath.length>0){
		    	System.out.println("AlertCommmunicator.Email : Attachments found");
			    for(String singleAttachmentFilePath : attachmentFilePath){
			    	MimeBodyPart attachPart  = new MimeBodyPart();
			    	// The file is read from the local file system. A missing file raises an
			    	// exception, rethrown below as EmailException, and nothing is sent.
			    	attachPart.attachFile(singleAttachmentFilePath);
				    multipart.addBodyPart(attachPart);
			    }
		    }else{
		    	System.out.println("AlertCommmunicator.Email : Attachments not found");
		    }
		    
		    msg.setContent(multipart);
		    
		    // Transport.send connects using this message's session settings; any failure falls
		    // into the catch below and is rethrown.
		    Transport.send(msg);
		}catch(Exception e){
			e.printStackTrace();
			throw new EmailException(e);
		}
	}

	public String[] getRecipientTo() {
		return recipientTo;
	}

	public void setRecipientTo(String[] recipientTo) {
		this.recipientTo = recipientTo;
	}

	public String[] getCcRecipientTo() {
		return ccRecipientTo;
	}

	public void setCcRecipientTo(String[] ccRecipientTo) {
		this.ccRecipientTo = ccRecipientTo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public static Email getEmail() {
		return email;
	}

	/**
	 * Only later getInstance calls see the replacement; an AlertCommunicator that already exists
	 * keeps the Email it got when it was built.
	 */
	public static void setEmail(Email email) {
		Email.email = email;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public String[] getAttachmentFilePath() {
		return attachmentFilePath;
	}

	public void setAttachmentFilePath(String[] attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
	
	/**
	 * Builds a separate instance with the private constructor and sends one test message with one
	 * attachment, bypassing the shared instance.
	 */
	public static void main(String[] arg){
		try{
			Email email = new Email();
			String[] to = new String[1];
			to[0]="jane.doe@alerts.example";
			String[] cc = new String[1];
			cc[0]="jane.doe@alerts.example"; 
			String subject = "Test mail 1 without attachment";
			String message = "<b>Test mail 1 content without attachement</b>";
			
			String[] attachments = new String[1];
			attachments[0] = "D:\\Mail Attachments\\megawrap_flow.pptx";
			
			email.setRecipientTo(to);
			email.setCcRecipientTo(cc);
			
			email.setAttachmentFilePath(attachments);
			email.setMessage(message);
			email.setSubject(subject);
			email.send();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a test message through its own session built from fixed values, using AlertProperties
	 * only for DPORT, with the SSL socket factory set and fallback off.
	 */
	public static void main1(String[] args){
		try {
			Properties props = new Properties();
			props.setProperty("mail.host","smtp.alerts.example");
			props.put("mail.smtp.auth","false");
			props.put("mail.smtp.port", AlertProperties.DPORT);			
			props.put("mail.smtp.socketFactory.port", AlertProperties.DPORT);			
			props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.setProperty("mail.smtp.quitwait", "false");
			Session session = Session.getInstance(props);
			MimeMessage message=new MimeMessage(session);
			message.setSender(new InternetAddress("support@alerts.example","Wraplive Support Test","UTF-8"));
			message.setReplyTo(new InternetAddress[] {
				       new InternetAddress("support@alerts.example") });
			message.setRecipients(Message.RecipientType.TO, "jane.doe@alerts.example");
			message.setSubject("Test Mail");
			message.setContent("Test message", "text/html");
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
