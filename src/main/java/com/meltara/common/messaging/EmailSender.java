/*
 * Sends templated email over SMTP, keeping one instance per settings resource in a shared static
 * map. initThread reads the JSON settings once per instance and builds the mail Session, the
 * sender defaults, the common data and the optional EML logging options. processMessage needs
 * those fields set first. It renders a Mustache template into JSON text, parses it, and builds a
 * MIME message from its subject, body, recipients and attachments. getRecipients merges recipients
 * from the message data, the rendered template and the common data, and the message is optionally
 * written to disk as EML before Transport sends it.
 */
package com.meltara.common.messaging;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.sun.mail.util.MailSSLSocketFactory;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EmailSender extends CommonMessageSender {
	public static Logger logger=Logger.getLogger(EmailSender.class);
	
	//One instance per settings file.
	private static final ConcurrentHashMap<String, EmailSender> instances=new ConcurrentHashMap<String, EmailSender>();
	
	/**
	 * Default settings resource name, used when no name or a blank name is given; it is loaded
	 * from the class path, not from a file system path.
	 */
	public static final String SETTINGS_JSON="EmailSettings.json";
	
	/**
	 * Keys read from the top level of the settings JSON.
	 */
	public static final String FROMEMAIL="fromEmail";
	public static final String FROMNAME="fromName";
	public static final String LOGIN="login";
	public static final String PASSWORD="password";
	public static final String FILESOURCE = "fileSource";
	public static final String SMTPSETTINGS="smtpSettings";
	public static final String COMMONDATA="commonData";
	
	
	/**
	 * Keys read from the JSON produced by rendering a template; FROM holds the same text as
	 * FROMEMAIL, so settings and templates both use the key fromEmail.
	 */
	public static final String FROM="fromEmail";
	public static final String TO="to";
	public static final String CC="cc";
	public static final String BCC="bcc";
	public static final String SUBJECT="subject";
	public static final String BODY="body";
	public static final String MIMETYPE="mimeType";
	/**
	 * Under this key the rendered template holds a list of maps with path and cid, while the
	 * message data values hold a list of ready MimeBodyPart objects.
	 */
	public static final String ATTACHMENTS="attachments";
	public static final String CID="cid";
	public static final String PATH="path";
	
	/**
	 * Settings keys that control writing each outgoing message to disk as an .eml file.
	 */
	public static final String LOG_EML = "logEml";
	public static final String LOG_EML_DAYFOLDER = "logEmlDayFolder";
	public static final String LOG_EML_PATH = "logEmlPath";

	private final String settingsJson;
	
	private String fromEmail;
	private String fromName;
	private String login;
	private String password;
	private String fileSource;
	/**
	 * Stays false unless the settings set logEml to true and also give a non-empty logEmlPath.
	 */
	private boolean logEml = false;
	private boolean logEmlDayFolder = false;
	private String logEmlPath = null;
	/**
	 * Created in initThread and used only for file name suffixes in logEmlToDisk, so EML logging
	 * relies on initThread having run.
	 */
	private Random random = null;

	/**
	 * Built in initThread from the system properties overlaid with smtpSettings; processMessage
	 * needs it set before it builds any message.
	 */
	private Session session;
	/**
	 * Shared values from the settings, used both as the second template scope and as the third
	 * recipient source.
	 */
	private Map<String, Object> commonData;

	/**
	 * One folder per calendar day under logEmlPath when logEmlDayFolder is on.
	 */
	private static final String FORMAT_FOLDERNAME = "yyyyMMdd";
	/**
	 * File names are this timestamp down to milliseconds plus a random number, so two messages
	 * logged in the same millisecond usually still get different names.
	 */
	private static final String FORMAT_FILENAME = "yyyyMMddHHmmssSSS";
	private static final String FILE_EXTENSTION = ".eml";
	
	/**
	 * Private, so instances are made only through getInstance; retryCount is an inherited field,
	 * set to 1 here.
	 */
	private EmailSender(String pSettings) {
		settingsJson=pSettings;
		retryCount=1;
	}

	public static EmailSender getInstance() {
		return getInstance(SETTINGS_JSON);
	}
	
	public static void reloadInstance() {
		reloadInstance(SETTINGS_JSON);
	}

	/**
	 * Blank names map to SETTINGS_JSON, so getInstance("") and getInstance() share one instance.
	 * This uses double-checked creation: the unsynchronized get is the fast path, and the second
	 * check under the lock stops two threads from both building an instance for the same name.
	 */
	public static EmailSender getInstance(String pSettingsJson) {
		if(StringUtils.isBlank(pSettingsJson)) {
			pSettingsJson=SETTINGS_JSON;
		}
		if (instances.get(pSettingsJson) == null) {
			synchronized (instances) {
				if (instances.get(pSettingsJson) == null) {
					EmailSender lEmailSender=new EmailSender(pSettingsJson);
					instances.put(pSettingsJson, lEmailSender);
					lEmailSender.newThread(pSettingsJson);
				}
			}
		}
		
		return instances.get(pSettingsJson);
	}
	
	/**
	 * Stops the instance's thread and drops it from the map, so the next getInstance for that name
	 * builds a new instance. Unlike getInstance, a blank name is not replaced by SETTINGS_JSON, so
	 * it matches no stored instance.
	 */
	public static void reloadInstance(String pSettingsJson) {
		EmailSender lSMSSender = instances.get(pSettingsJson);
		if (lSMSSender != null) {
			synchronized (instances) {
				lSMSSender.stopThread();
				instances.remove(pSettingsJson);
			}
		}
	}
	
	@Override
	public boolean initThread() {
		// The settings are loaded as a class path resource through the current thread's context
		// class loader and parsed into nested maps and lists.
		InputStream lInputStream=Thread.currentThread().getContextClassLoader().getResourceAsStream(settingsJson);
		JsonSlurper lJsonSlurper=new JsonSlurper();
		Map<String, Object> lSettings=(Map<String, Object>)lJsonSlurper.parse(lInputStream);
		
		fromEmail=(String)lSettings.get(FROMEMAIL);
		fromName=(String)lSettings.get(FROMNAME);
		login=(String)lSettings.get(LOGIN);
		password=(String)lSettings.get(PASSWORD);
		fileSource = (String) lSettings.get(FILESOURCE);
		
		//Check whether need to log eml to disk.
		if(lSettings.containsKey(LOG_EML)){
			// logEml is switched back off when no logEmlPath is given, so logEmlToDisk only ever
			// runs with a non-empty base path.
			logEml = (Boolean) lSettings.get(LOG_EML);
			if(lSettings.containsKey(LOG_EML_PATH)){
				logEmlPath = (String) lSettings.get(LOG_EML_PATH);
			}
			if(StringUtils.isEmpty(logEmlPath) && logEml){
				logEml = false;
			}
		}
		// The day folder flag is read even when logEml is absent; it only matters when logEml ends
		// up true.
		if(lSettings.containsKey(LOG_EML_DAYFOLDER)){
			logEmlDayFolder = (Boolean) lSettings.get(LOG_EML_DAYFOLDER);
		}
		
		isTemplateInDatabase=false;
		// Templates come from the database only when fileSource equals FILE_SOURCE_DATABASE,
		// ignoring case; any other value or a missing value leaves isTemplateInDatabase false.
		if (CommonUtilities.hasValue(fileSource) && FILE_SOURCE_DATABASE.equalsIgnoreCase(fileSource)) {
			isTemplateInDatabase=true;
		}
		
		Map<String, String> lSmtpSettings=(Map<String, String>)lSettings.get(SMTPSETTINGS);
		Properties lProperties=new Properties();
		// System properties are copied first, so every key in smtpSettings overrides a system
		// property of the same name.
		lProperties.putAll(System.getProperties());
		for(String lKey:lSmtpSettings.keySet()) {
			lProperties.put(lKey, lSmtpSettings.get(lKey));
		}
		
		Authenticator lAuthenticator=null;
		// Unless both a login and a password have a value, the session is given a null
		// Authenticator.
		if(CommonUtilities.hasValue(login) && CommonUtilities.hasValue(password)) {
			lAuthenticator=new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password);
				}
			};
		}
		
		// When mail.smtp.starttls.enable is "true" in any case, a MailSSLSocketFactory is
		// installed as the SMTP socket factory. If that factory cannot be created, the stack trace
		// is printed and the session is built without it.
		if("true".equalsIgnoreCase((String)lProperties.get("mail.smtp.starttls.enable"))) {
			try {
				MailSSLSocketFactory lSocketFactory=new MailSSLSocketFactory();
				lProperties.put("mail.smtp.socketFactory", lSocketFactory);
				lProperties.put("mail.smtp.socketFactory.fallback", "true");
			}catch(GeneralSecurityException pException) {
				pException.printStackTrace();
			}
		}
		
		// Session.getInstance returns a new session for these properties rather than the shared
		// default one, so each settings file keeps its own SMTP configuration.
		session=Session.getInstance(lProperties, lAuthenticator);
		
		this.commonData=(Map<String, Object>)lSettings.get(COMMONDATA);
		
		random = new Random();
		
		return true;
	}
	
	@Override
	public void processMessage(MessageBean pMessageBean) throws Exception{
		Mustache lMustache=getMustache(pMessageBean.getTemplate());
		// getMustache returns null for an unknown template, and that case is turned into an
		// Exception naming the template.
		if(lMustache==null) {
			throw new Exception("Template not found : "+pMessageBean.getTemplate());
		}
		
		StringWriter lStringWriter=new StringWriter();
		// The template is rendered against two scopes, the message's data values and the settings'
		// commonData. Its output must be JSON text, because parseText throws otherwise and the
		// message is not sent.
		lMustache.execute(lStringWriter, new Object[]{pMessageBean.getDataValues(),this.commonData});
		Map<String, Object> lParsedData=(Map<String, Object>)(new JsonSlurper()).parseText(lStringWriter.toString());
		
		MimeMessage lMimeMessage=new MimeMessage(session);
		
		String lSubject=(String)lParsedData.get(SUBJECT);
		// Each recipient list merges the message data, the rendered template and commonData, so a
		// bcc in commonData, for example, is added to every message.
		InternetAddress[] lToAddresses=getRecipients(pMessageBean.getDataValues(), lParsedData, TO);
		InternetAddress[] lCCAddresses=getRecipients(pMessageBean.getDataValues(), lParsedData, CC);
		InternetAddress[] lBCCAddresses=getRecipients(pMessageBean.getDataValues(), lParsedData, BCC);
		String lFromEmail=(String)lParsedData.get(FROMEMAIL);
		String lBody=(String)lParsedData.get(BODY);
		String lMimeType=(String)lParsedData.get(MIMETYPE);
		List<Map<String, String>> lAttachments=(List<Map<String, String>>)lParsedData.get(ATTACHMENTS);
		// Prebuilt parts passed in the data values are attached as they are; main shows a PDF part
		// added this way.
		List<MimeBodyPart>lMultipartAttachments=(List<MimeBodyPart>)pMessageBean.getDataValues().get(ATTACHMENTS);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Template : "+pMessageBean.getTemplate());
			logger.debug("TO : ");
			for(InternetAddress lAddress:lToAddresses) {
				logger.debug("\t"+lAddress.getAddress());
			}
			logger.debug("CC : ");
			for(InternetAddress lAddress:lCCAddresses) {
				logger.debug("\t"+lAddress.getAddress());
			}
			logger.debug("BCC : ");
			for(InternetAddress lAddress:lBCCAddresses) {
				logger.debug("\t"+lAddress.getAddress());
			}
			logger.debug(lMimeType);
			logger.debug(lSubject);
			logger.debug(lBody);
			logger.debug("Attachements : "+lAttachments);
			if(lMultipartAttachments!=null) {
				logger.debug("MultiPart Attachments : "+lMultipartAttachments.size());
				int lFilePtr=1;
				for(MimeBodyPart lMimeBodyPart:lMultipartAttachments){
					logger.debug("Attachment "+(lFilePtr++)+" : "+(lMimeBodyPart!=null?lMimeBodyPart.getFileName():""));
				}
			}
		}
		
		
		//Set Common Data Elements
		lMimeMessage.setSubject(lSubject);
		// A fromEmail in the rendered template overrides the address from the settings, but the
		// display name is always fromName from the settings.
		if(!CommonUtilities.hasValue(lFromEmail)) {
			lFromEmail=this.fromEmail;
		}
		lMimeMessage.setFrom(new InternetAddress(lFromEmail, this.fromName));
		lMimeMessage.setRecipients(Message.RecipientType.TO, lToAddresses);
		lMimeMessage.setRecipients(Message.RecipientType.CC, lCCAddresses);
		lMimeMessage.setRecipients(Message.RecipientType.BCC, lBCCAddresses);
		
		// With no attachments of either kind, the body is the whole message. With mimeType set,
		// for example to text/html, the body is sent as that type; otherwise setText sends it as
		// plain text.
		if(lAttachments==null && lMultipartAttachments==null) {
			if(CommonUtilities.hasValue(lMimeType)) {
				lMimeMessage.setContent(lBody, lMimeType);
			}else {
				lMimeMessage.setText(lBody);
			}
		}else {
			// A related multipart keeps the body first and the attachments after it, so an HTML
			// body can refer to an attachment through cid: and its Content-ID.
			MimeMultipart lMultipart = new MimeMultipart("related");
			MimeBodyPart lTextPart=new MimeBodyPart();
			if(CommonUtilities.hasValue(lMimeType)) {
				lTextPart.setContent(lBody, lMimeType);
			}else {
				lTextPart.setText(lBody);
			}
			lMultipart.addBodyPart(lTextPart);
			
			if(lAttachments!=null) {
				for(Map<String, String> lAttachment:lAttachments) {
					MimeBodyPart lAttachmentPart=new MimeBodyPart();
					
					String lPath=lAttachment.get(PATH);
					String lCid=lAttachment.get(CID);
					
					// The part is named after the last segment of the path, so /tmp/a/report.pdf
					// is sent as report.pdf.
					File lFile=new File(lPath);
					lAttachmentPart.setDataHandler(new DataHandler(new FileDataSource(lFile)));
					lAttachmentPart.setFileName(lFile.getName());
					if(CommonUtilities.hasValue(lCid)) {
						// The Content-ID is wrapped in angle brackets, so a cid of logo is sent as
						// <logo> and is matched by src="cid:logo" in the body.
						lAttachmentPart.setHeader("Content-ID", "<"+lCid+">");
					}
					
					lMultipart.addBodyPart(lAttachmentPart);
				}
			}
			if(lMultipartAttachments!=null) {
				for(MimeBodyPart lMimeBodyPart:lMultipartAttachments) {
					// Null entries in the supplied list are skipped rather than added as empty
					// parts.
					if(lMimeBodyPart!=null) {
						lMultipart.addBodyPart(lMimeBodyPart);
					}
				}
			}
			lMimeMessage.setContent(lMultipart);
		}
		// The EML copy is written before sending, so it exists even when Transport.send throws.
		if(logEml){
			logEmlToDisk(lMimeMessage);
		}
		// A send failure leaves processMessage as an exception, and the steps after this line are
		// skipped.
		Transport.send(lMimeMessage);
		logToDatabase();
		
		logger.debug("Email Sent");
	}
	
	/**
	 * Function to log email to EML files on Disk. 
	 * @param pMimeMessage
	 */
	private void logEmlToDisk(MimeMessage pMimeMessage){
		// Every failure here is caught and logged at info level, so a disk problem never stops the
		// email from being sent.
		try{
			if(logEml){
				String lFolder = "";
				// With the day folder on, files go into logEmlPath plus a yyyyMMdd subfolder;
				// otherwise they go straight into logEmlPath.
				if(logEmlDayFolder){
					//Create day level folder name.
					lFolder = FormatHelper.getDisplay(FORMAT_FOLDERNAME, CommonUtilities.getCurrentDate());
				}
				File lDir = new File(this.logEmlPath + 
						(lFolder != "" ? 
							File.separator + lFolder  : ""));
				//create dir if not exists
				try{
					if(!lDir.exists()){
						// createDirectories also makes any missing parent folders, so a new day
						// folder under a missing base path is created in one step.
						Path destinationDir = Paths.get(lDir.getCanonicalPath());
						Files.createDirectories(destinationDir);
					}
					String lFileName = FormatHelper.getDisplay(FORMAT_FILENAME, CommonUtilities.getCurrentDateTime());
					// nextInt(999) appends a number from 0 to 998 without padding, so the suffix
					// has one to three digits, for example 7 or 512.
					lFileName = lFileName + random.nextInt(999);
					// try-with-resources closes the stream even when writeTo fails.
					try (FileOutputStream lOutputStream=new FileOutputStream(lDir.getAbsolutePath() + File.separator +lFileName + FILE_EXTENSTION)) {
						pMimeMessage.writeTo(lOutputStream);
					}
				}catch(Exception pEx){
					logger.info("EmailSender : Unable to create " + lDir.getAbsolutePath());
				}
			}
		}catch(Exception pEx){
			logger.info("Error in logEmlToDisk : " + pEx.getMessage());
		}
	}
	
	private void logToDatabase() {
		
	}
	
	private InternetAddress[] getRecipients(Map<String, Object> pDataValues, Map<String, Object> pParsedTemplate, String pKey){
		HashMap<String, String> lDistinctValues=new HashMap<String, String>();
		for(Map<String, Object> lMap:new Map[] {pDataValues, pParsedTemplate, this.commonData}) {
			Object lObject=lMap.get(pKey);
			if(lObject!=null) {
				if(lObject instanceof String) {
					try {
						List<String> lList=(List<String>)(new JsonSlurper()).parseText((String)lObject);
						lObject=lList;
					} catch (Exception e) {
					}
				}
				if(lObject instanceof List) {
					List<String> lList=(List<String>)lObject;
					for(String lEmail:lList) {
						lDistinctValues.put(lEmail, lEmail);
					}
				}else if(lObject instanceof String[]) {
					for(String lEmail:(String[])lObject) {
						lDistinctValues.put(lEmail, lEmail);
					}
				}else if(lObject instanceof String) {
					String lEmail=(String)lObject;
					lDistinctValues.put(lEmail, lEmail);
				}
			}
		}
		
		InternetAddress[] lInternetAddress=new InternetAddress[lDistinctValues.size()];
		int lPtr=0;
		for(String lEmail:lDistinctValues.keySet()) {
			try {
				// An address that InternetAddress rejects is logged and skipped without advancing
				// lPtr, and copyOf trims the array to the addresses that parsed; for example,
				// three values with one bad address give an array of two.
				lInternetAddress[lPtr]=new InternetAddress(lEmail);
				lPtr++;
			}catch(Exception lException) {
				logger.error("Error while parsing email id : "+lEmail+". "+lException.getMessage());
			}
		}
		
		return Arrays.copyOf(lInternetAddress, lPtr);
	}
	
	/**
	 * Manual demo: it compiles testemail.json from the class path as a Mustache template and
	 * prints the rendered text, then queues a message for that template on the default instance
	 * with a small PDF part under attachments.
	 */
	public static void main(String pArgs[]) throws Exception{
		String lTemplate="Hello {{name}} !";
		
		InputStream lInputStream=Thread.currentThread().getContextClassLoader().getResourceAsStream("testemail.json");
		DefaultMustacheFactory lDefaultMustacheFactory=new DefaultMustacheFactory();
		Mustache lMustache=lDefaultMustacheFactory.compile(new InputStreamReader(lInputStream), "testemail.json");
		
		Map<String, Object> lData=new HashMap<String, Object>();
		lData.put("name", "<b>Jane</b>");
		
		StringWriter lStringWriter=new StringWriter();
		lMustache.execute(lStringWriter, lData);
		System.out.println(lStringWriter.toString());
		
		MimeBodyPart lMimeBodyPart=new MimeBodyPart();
		lMimeBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource("aaaaa".getBytes(), "application/pdf")));
		lMimeBodyPart.setFileName("test.pdf");
		List<MimeBodyPart> lList=new ArrayList<MimeBodyPart>();
		lList.add(lMimeBodyPart);
		lData.put(ATTACHMENTS, lList);
		getInstance().addMessage("testemail.json", lData);
	}
}
