package com.ixnevia.alert;

import java.util.Map;

/**
 * 
 * Use customized Alert in case of custom content to sent in mail or sms.
 * */
public interface Communicator {
	/**
	 * AlertCommunicator adds the configured APP_HANDLED_CC groups as CC and throws EmailException
	 * when none are configured.
	 */
	public void sendCustomizedAlert(String subject, String message, String[] recipientTo) throws EmailException;
	public void sendCustomizedAlert(String subject, String message, String[] recipientTo, String[] recipientCc) throws EmailException;	
	/**
	 * attachmentFiles are local file paths attached in order.
	 */
	public void sendAttachmentMail(String subject, String message, String[] recipientTo, String[] recipientCc, String[] attachmentFiles) throws EmailException;		
	/**
	 * Sends to exactly the given TO and CC, without the configured CC groups.
	 */
	public void sendCustomizedAlertTo(String subject,String message,String[] recipientTo, String[] recipientCc) throws EmailException;
	
	/**
	 * 
	 * This method use to send custom alerts using event.
	 * */
	public void sendAlert(String event, String subject,String message) throws EmailException;	
	/**
	 * This method is used to send alert using event with the given subject and message templates.
	 * When useTemplate is set, $key$ placeholders are replaced with values from templateMap.
	 * */
	public void sendAlert(String event, String subject, Map<String, String> templateMap, String messageTemplate, boolean useTemplate) throws EmailException;
	/**
	 * 
	 * This method for sending alerts using event name 
	 * with event templates defined in properties as eventName_SUBJECT and eventName_CONTENT 
	 * */
	public void sendAlert(String event, Map<String, String> templateMap) throws EmailException;
}
