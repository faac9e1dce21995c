/*
 * Loads AlertSettings.properties from the classpath once, as UTF-8, when the class is first used,
 * and serves static lookups by key. The constants name the keys that other classes read, and the
 * D-prefixed ones hold fallback values.
 */
package com.ixnevia.alert;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class AlertProperties {
	
	private static final Properties properties = new Properties();
	
	public static final String HOST_NAME = "HOST.NAME";
	public static final String FROM_USER_NAME="FROM.USER.NAME";
	public static final String FROM_USER_ID="FROM.USER.ID";
	public static final String AUTH_USER_ID = "AUTH.USER.ID";
	public static final String AUTH_PASSWORD = "AUTH.PASSWORD";
	public static final String SERVER_NAME = "SERVER.NAME";
	public static final String MAIL_DEBUG = "MAIL.DEBUG";
	public static final String MAIL_SMTP_AUTH = "MAIL.SMTPS.AUTH";
	public static final String MAIL_SMTP_PORT = "MAIL.SMTPS.PORT";	
	public static final String MAIL_SMTP_SOCKETFACTORY_PORT = "MAIL.SMTPS.SOCKETFACTORY.PORT";	
	public static final String MAIL_SMTP_SOCKETFACTORY_CLASS = "MAIL.SMTPS.SOCKETFACTORY.CLASS";
	public static final String MAIL_SMTP_SOCKETFACTORY_FALLBACK ="MAIL.SMTPS.SOCKETFACTORY.FALLBACK";
	public static final String MAIL_SMTP_STARTTLS_ENABLE = "MAIL.SMTP.STARTTLS.ENABLE";
	
	/**
	 * Email uses DHOST_NAME as the mail host when HOST.NAME is absent, and main1 uses DPORT.
	 */
	public static final String DHOST_NAME = "smtp.alerts.example";
	public static final String DPORT = "25";
	public static final String DFROM = "support@alerts.example";
	public static final String DRECIPIENT ="support@alerts.example";
	public static final String DFROM_USERNAME = "Wraplive Support";
	public static final String DSERVER_NAME = "defaultServer";
	
	public static final String EVENTS = "EVENTS";
	
	public static final String APP_HANDLED_CC = "APP_HANDLED_CC";
	
	static{
		// If the resource is missing, getResourceAsStream returns null and the reader constructor
		// throws; the rethrow fails class initialization, so every later use of this class fails
		// too.
		try{
			InputStream inputStream =
					AlertProperties.class.getClassLoader().getResourceAsStream("AlertSettings.properties");
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			properties.load(reader);
			reader.close();
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private AlertProperties(){}
	
	public static String getProperty(String key){
		return properties.getProperty(key);
	}
	
	public static String getProperty(String key, String defaultValue){
		return properties.getProperty(key, defaultValue);
	}
	
	/**
	 * Split on commas without trimming; if EVENTS is absent, getProperty returns null and split
	 * throws NullPointerException.
	 */
	public static String[] getEvents(){
		return properties.getProperty(EVENTS).split(",");
	}
}
