package com.ixnevia.alert;

/**
 * Checked exception for alert configuration and template errors, and for failures inside
 * Email.send.
 */
public class EmailException extends Exception {

	public EmailException(){		
	}
	
	public EmailException(String msg){
		super(msg);
	}
	
	public EmailException(Throwable throwable){
		super(throwable);
	}
	
	public EmailException(String msg, Throwable throwable){
		super(msg,throwable);
	}
}
