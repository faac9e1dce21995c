/*
 * Routes alerts to email, SMS or log outputs according to keys in AlertProperties, and also sends
 * ad-hoc emails to caller-given recipients. Every email path ends in sendEmail, which fills the
 * shared Email instance's fields and then calls send. sendAlert reads an event's type, optional
 * CACHE send type and receiver groups. With caching, messages pile up per event in eventCache and
 * go out as one joined body once the configured count is reached. isCached and cacheSize are
 * fields written by sendAlert and read by sendEmail, so they carry the settings of the latest
 * sendAlert call.
 */
package com.ixnevia.alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlertCommunicator implements Communicator {
	
	/**
	 * Fetched when this object is built, so creating the communicator also builds the mail
	 * session; replacing Email's static instance later does not reach this field.
	 */
	private Email email = Email.getInstance();
	private static Communicator communicator = null;
	/**
	 * Mode and size from the last SEND_TYPE parsed in sendAlert, read by sendEmail during the same
	 * call.
	 */
	private int cacheSize = 0;
	private boolean isCached = false;
	/**
	 * Messages queued per event name while that event's send type is CACHE. An entry leaves the
	 * map once it holds the cache size and every EMAIL group of the event has been sent the batch.
	 */
	private Map<String, List<String>> eventCache = new HashMap<String, List<String>>();
	
	private AlertCommunicator(){
	}
	
	public static Communicator getInstance(){
		if(communicator == null){
			communicator = new AlertCommunicator();
		}
		return communicator;
	}
	
	@Override
	public void sendCustomizedAlert(String subject, String message,String[] recipientTo) throws EmailException {
		
		// APP_HANDLED_CC lists group keys separated by commas, and each key starting with EMAIL
		// holds the CC addresses, so one email goes out per such group with the same To list;
		// names are not trimmed, so a space after a comma makes startsWith fail and skips that
		// group.
		String appHandleCC = AlertProperties.getProperty(AlertProperties.APP_HANDLED_CC);
		if(appHandleCC!=null){
			String[] groups = appHandleCC.split(",");
			
			for (String group : groups) {
				
				if(group.startsWith("EMAIL")){
					String emailIds = AlertProperties.getProperty(group);
					
					if(emailIds!=null){
						String[] ccEmailIds = emailIds.split(",");
						// Only non-null event names are ever put into eventCache, so a null event
						// always takes the direct-send branch of sendEmail.
						sendEmail(null,subject,message,recipientTo,ccEmailIds,null);
					}
				}
			}
		}else{
			throw new EmailException("Error application handled alerts should have CC receivers configured.");
		}
		
	}
	
	@Override
	public void sendCustomizedAlert(String subject, String message,String[] recipientTo, String[] recipientCc) throws EmailException {
		
		String appHandleCC = AlertProperties.getProperty(AlertProperties.APP_HANDLED_CC);
		if(appHandleCC!=null){
			String[] groups = appHandleCC.split(",");
			
			for (String group : groups) {
				
				if(group.startsWith("EMAIL")){
					String emailIds = AlertProperties.getProperty(group);
					
					if(emailIds!=null){
						String[] ccEmailIds = emailIds.split(",");
						// The caller's CC addresses follow the group's, e.g. group [a,b] plus
						// caller [c] gives [a,b,c], once per group.
						if(recipientCc!=null){
							try{
								ArrayList<String> allCCs = new ArrayList<String>();
								allCCs.addAll(Arrays.asList(ccEmailIds));
								allCCs.addAll(Arrays.asList(recipientCc));
								ccEmailIds = allCCs.toArray(new String[0]);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						sendEmail(null,subject,message,recipientTo,ccEmailIds,null);
					}
				}
			}
		}else{
			throw new EmailException("Error application handled alerts should have CC receivers configured.");
		}
		
	}
	
	@Override
	public void sendAttachmentMail(String subject, String message, String[] recipientTo, String[] recipientCc, String[] attachmentFiles) throws EmailException{
		sendEmail(null,subject,message,recipientTo,recipientCc,attachmentFiles);
	}
	
	@Override
	public void sendCustomizedAlertTo(String subject, String message,String[] recipientTo, String[] recipientCc) throws EmailException {
		
		sendEmail(null,subject,message,recipientTo,recipientCc,null);
	}
	
	@Override
	public void sendAlert(String event,String subject,String message) throws EmailException{
		
		/*If server name is set in property append server name to subject.*/
		String serverName = AlertProperties.getProperty(AlertProperties.SERVER_NAME);
		// With SERVER.NAME set to prod1, the subject " Disk full " becomes "Disk full from SERVER
		// :: prod1".
		if(serverName!=null && serverName.length()>0){
			subject=subject.trim()+" from SERVER :: "+serverName;
		}
		/**
		 * Read type of event i.e. EMAIL/SMS/LOG and send accordingly.
		 * */
			if(event!=null && event.trim().length()>0){
				
				// The event is upper-cased for these keys, so the event disk_full reads
				// DISK_FULL_TYPE and DISK_FULL_SEND_TYPE; an event without a _TYPE entry does
				// nothing.
				String typeKey = event.toUpperCase()+"_TYPE";
				String sendTypeKey = event.toUpperCase()+"_SEND_TYPE";
				String eventType = AlertProperties.getProperty(typeKey.toUpperCase());
				
				if(eventType!=null){
					
					String sType = AlertProperties.getProperty(sendTypeKey);
					// Cleared first so that a previous cached event's mode does not apply to an
					// event with no SEND_TYPE.
					isCached = false;
					if(sendTypeKey!=null && sType!=null && sType.trim().length()>0){
						// SEND_TYPE is "MODE::SIZE". For example, "CACHE::5" queues messages until
						// five are held. A value without "::" throws
						// ArrayIndexOutOfBoundsException, and a non-numeric size throws
						// NumberFormatException. Both settings are kept in fields, and sendEmail
						// applies them only to the queue of the event it is given.
						String st[] = sType.split("::");				
						isCached = st[0].equalsIgnoreCase("CACHE");						
						cacheSize = Integer.parseInt(st[1]);
						if(isCached){
							// The message is queued under the event name as given, before any
							// sending, so sendEmail already counts it.
							if(eventCache.containsKey(event)){
								List<String> msgList = eventCache.get(event);
								msgList.add(message);
							}else{
								List<String> msgList = new ArrayList<String>();
								msgList.add(message);
								eventCache.put(event, msgList);
							}
						}
					}
					
					// The _TYPE value names the receiver list, e.g. a type of ALERT reads
					// ALERT_RECEIVERS, whose value lists group keys separated by commas.
					String receivers = AlertProperties.getProperty(typeKey)+"_RECEIVERS";
					
					if(AlertProperties.getProperty(receivers.toUpperCase())!=null){
						
						String recipientGrp = AlertProperties.getProperty(receivers.toUpperCase());
						if(recipientGrp!=null){
							String[] recipientGrps = recipientGrp.split(",");
							for(String rGroup : recipientGrps){
								if(rGroup.startsWith("EMAIL")){
									String emails = AlertProperties.getProperty(rGroup.toUpperCase());
									if(emails!=null){
										String[] emailIds = emails.split(",");
										sendEmail(event,subject,message,emailIds,null,null);
									}
									
								}else if(rGroup.startsWith("SMS")){
									String smsNos = AlertProperties.getProperty(rGroup.toUpperCase());
									if(smsNos!=null){
										String[] smsNumbers = smsNos.split(",");
										sendSMS(subject,message,smsNumbers);
									}								
									
								}else{
									createLog(subject,message);
								}
							}
							// Removal happens after the loop, so every EMAIL group gets the full
							// batch. With CACHE::3 the first two calls mail nothing to EMAIL
							// groups, the third mails all three messages and empties the queue,
							// and a size of 0 or 1 mails each message at once.
							if(isCached && eventCache.get(event).size()>=cacheSize){
								eventCache.remove(event);
							}
						}
					}
				}
				
			}
	}
	
	@Override
	public void sendAlert(String event,String subject,Map<String, String> templateMap,String messageTemplate,boolean useTemplate) throws EmailException{
		
		if(useTemplate){
			String sub = createMessage(templateMap,subject);
			String message = createMessage(templateMap, messageTemplate);
			sendAlert(event, sub,message);
		}else{
			sendAlert(event, subject,messageTemplate);
		}		
	}
	
	/**
	 * Read type of event i.e. EMAIL/SMS/LOG and send accordingly.
	 * */
	@Override
	public void sendAlert(String event, Map<String, String> templateMap) throws EmailException {
		
		// These keys use the event name exactly as passed, while the _TYPE keys use it
		// upper-cased.
		String subjectTemplate = AlertProperties.getProperty(event+"_SUBJECT");
		String messageTemplate = AlertProperties.getProperty(event+"_CONTENT");		
		if(subjectTemplate!=null && messageTemplate!=null){
			sendAlert(event, subjectTemplate,templateMap, messageTemplate, true);
		}else{
			throw new EmailException("Subject/Message content missing.");
		}
	}

	/**
	 * Every Email field is set here, including null CC and attachments, so nothing carries over
	 * from the previous call. When the given event has a queue, the passed message itself is not
	 * mailed. Instead, that queue is mailed as one body once it holds at least cacheSize messages.
	 */
	private void sendEmail(String event, String subject, String message, String[] toEmailIds,String[] ccEmailIds,String[] attachments) throws EmailException {
		
		email.setRecipientTo(toEmailIds);
		email.setCcRecipientTo(ccEmailIds);
		email.setSubject(subject);
		
		email.setAttachmentFilePath(attachments);
		// Only this event's queue is mailed, and only once it holds at least cacheSize messages;
		// otherwise the call returns without sending.
		if(isCached && eventCache.containsKey(event)){
			System.out.println("Send Type is cached  === "+isCached);
			System.out.println("Cache size ===== "+cacheSize);
			for (Iterator<String> keyIterator = eventCache.keySet().iterator(); keyIterator.hasNext();) {
				String eventKey = keyIterator.next();
				List<String> msgs = eventCache.get(eventKey);
				int messagesSize = msgs.size();
				System.out.println("Current cache size "+messagesSize);
				if(eventKey.equals(event) && cacheSize <= messagesSize){
					StringBuilder sb = new StringBuilder("");
					for(String strMsg : msgs){
						// The queued messages are concatenated in arrival order into one HTML
						// body, each one followed by the tag in this literal.
						sb.append(strMsg).append("<br \\>");
					}
					email.setMessage(sb.toString());
					email.send();
				}else{
					System.out.println("Waiting for cache to reach specified size.");
				}
			} 
		}else{
			email.setMessage(message);
			email.send();
		}
		
	}
	
	private void sendSMS(String subject, String message, String[] numbers) {
		if(numbers!=null){
			for (String no : numbers) {
				System.out.println("No. "+no);
			}
		}
	}

	private void createLog(String subject, String message) {
		System.out.println("Alert logged :: "+subject+" :: "+message);
	}

	/**
	 * Each key replaces only the first $key$ in the template, and a null or blank value removes
	 * the placeholder. With {NAME=ops}, "Hi $NAME$, $NAME$" becomes "Hi ops, $NAME$". A null
	 * template throws.
	 */
	private String createMessage(Map<String, String> templateMap, String template) {
		
		StringBuilder sb = new StringBuilder(template);
		
		if(templateMap!=null){
			for (String key : templateMap.keySet()) {
				String toBeReplace = "$"+key+"$";
				if(sb.toString().contains(toBeReplace)){
					int startIdx = sb.indexOf(toBeReplace);
					if(templateMap.get(key)!=null && templateMap.get(key).trim().length()>0){
						sb.replace(startIdx, startIdx+toBeReplace.length(), templateMap.get(key));
					}else{
						sb.replace(startIdx, startIdx+toBeReplace.length(), "");
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Returns false only when the address contains the literal fragment; a null address throws
	 * inside the try and yields true.
	 */
	public static boolean isReceiverValid(String toEmail){
		
		try{
			if(!toEmail.contains("@wraplive")){
				return true;
			}		
			return false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	public static void main(String[] args) throws EmailException {
		
		Map<String, String> templateMap = new HashMap<String, String>();
		templateMap.put("INPUT", "firstparameter");
		templateMap.put("OUTPUT", "secondparam");
		
		Communicator communicator = AlertCommunicator.getInstance();
		communicator.sendAlert("COMPANY_NAME_MISSING","test subject","test message");
	}
}
