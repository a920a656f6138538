/*
 * Sends SMS messages built from message beans, keeping one sender per settings resource name in a
 * shared map. getInstance creates and registers a sender the first time a name is requested and
 * calls newThread on it. reloadInstance calls stopThread and drops the entry, so the next
 * getInstance builds a fresh sender. initThread reads the JSON settings into the fields that
 * processMessage and sendSmsMessage use, and can load a gateway handler class named in those
 * settings. processMessage works out the text, gathers distinct recipients and sends to each one,
 * either through that handler or through an HTTP GET built from the configured URL.
 */
package com.meltara.common.messaging;

import com.github.mustachejava.Mustache;
import com.meltara.common.utilities.CommonUtilities;

import groovy.json.JsonSlurper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SMSSender extends CommonMessageSender implements ISMSGatewayHandler {

	public static Logger logger = Logger.getLogger(SMSSender.class);

	/**
	 * Keyed by settings resource name, so each resource has at most one sender.
	 */
	private static final ConcurrentHashMap<String, SMSSender> instances = new ConcurrentHashMap<String, SMSSender>();

	public static final String SETTINGS_JSON = "SMSSettings.json";

	public static final String SMSURL 			= "smsUrl";
	public static final String PARAMMOBLIE 		= "paramMobile";
	public static final String PARAMMESSAGE		= "paramMessage";
	public static final String COMMONDATA		= "commonData";
	public static final String MOBILENO 		= "mobileNumber";
	public static final String MESSAGE 			= "message";
	public static final String PARAMPROXYHOST 	= "proxyHost";
	public static final String PARAMPROXYPORT 	= "proxyPort";
	public static final String FILESOURCE 		= "fileSource";
	public static final String GATEWAYHANDLER 	= "gatewayHandler";

	private final String settingsJson;
	private String 		smsUrl;
	private String 		paramMobile;
	private String 		paramMessage;
	private String 		smsProxyHost;
	private String 		smsProxyPort;
	private ISMSGatewayHandler smsGatewayHandler;
	private Map<String, Object> commonData;
	private String		fileSource;

	private SMSSender(String pSettings) {
		settingsJson = pSettings;
		// retryCount is an inherited field, and every new sender starts it at 1.
		retryCount = 1;
	}

	public static SMSSender getInstance() {
		return getInstance(SETTINGS_JSON);
	}

	public static void reloadInstance() {
		reloadInstance(SETTINGS_JSON);
	}

	/**
	 * Blank names fall back to SMSSettings.json. The unlocked get is a fast path, and the second
	 * check inside the lock stops two threads from both creating a sender for one name. The sender
	 * is put into the map before newThread is called on it.
	 */
	public static SMSSender getInstance(String pSettingsJson) {
		if ( StringUtils.isBlank(pSettingsJson))
			pSettingsJson = SETTINGS_JSON;
		if ( instances.get(pSettingsJson) == null){
			synchronized(instances){
				if ( instances.get(pSettingsJson) == null){
					SMSSender lSMSSender = new SMSSender(pSettingsJson);
					instances.put(pSettingsJson, lSMSSender);
					lSMSSender.newThread(pSettingsJson);
				}
			}
		}
		return instances.get(pSettingsJson);
	}

	/**
	 * Does nothing when no sender is registered under the name. There is no blank-name fallback
	 * here, so reloadInstance("") does not find a sender that getInstance("") stored under
	 * SMSSettings.json.
	 */
	public static void reloadInstance(String pSettingsJson) {
		SMSSender lSMSSender = instances.get(pSettingsJson);
		if ( lSMSSender != null ){
			synchronized (instances) {
				lSMSSender.stopThread();
				instances.remove(pSettingsJson);
			}
		}
	}

	public boolean initThread(){
		// Reads the settings through the context class loader, by the resource name given at
		// construction.
		InputStream lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(settingsJson);
		JsonSlurper 				 	lJsonSlurper = new JsonSlurper();
		Map<String, Object> 			lSettings = (Map) lJsonSlurper.parse(lInputStream);
		// A key missing from the JSON leaves its field null.
		smsUrl = (String)lSettings.get(SMSURL);
		paramMobile = (String)lSettings.get(PARAMMOBLIE);
		paramMessage = (String)lSettings.get(PARAMMESSAGE);
		commonData = (Map<String, Object>)lSettings.get(COMMONDATA);
		smsProxyHost = (String)lSettings.get(PARAMPROXYHOST);
		smsProxyPort = (String)lSettings.get(PARAMPROXYPORT);
		fileSource	= (String)lSettings.get(FILESOURCE);
		isTemplateInDatabase = false;
		// The template is marked as stored in the database only when fileSource equals
		// FILE_SOURCE_DATABASE, ignoring case. Any other value, or none, leaves the flag false.
		if ( CommonUtilities.hasValue(fileSource) && FILE_SOURCE_DATABASE.equalsIgnoreCase(fileSource) ){
			isTemplateInDatabase = true;
		}
		if ( CommonUtilities.hasValue(smsProxyHost) && CommonUtilities.hasValue(smsProxyPort)){}
		String lSmsGatewayHandler = (String)lSettings.get(GATEWAYHANDLER);
		// The handler class is created by name through its no-argument constructor. If creation
		// fails, the field keeps its previous value. If initialize() throws, the handler is
		// already assigned and is still used for sending.
		if ( CommonUtilities.hasValue(lSmsGatewayHandler) ){
			try {
				smsGatewayHandler = (ISMSGatewayHandler)Class.forName(lSmsGatewayHandler).newInstance();
				smsGatewayHandler.initialize();
			} catch (Exception lException){
				logger.error(new StringBuilder("Error will instantiating sms gateway handler ")
					.append( lSmsGatewayHandler).toString(), lException);
			}
		}
		// Always returns true, because handler failures are only logged.
		return true;
	}

	public void processMessage(MessageBean pMessageBean)
		throws Exception {
		String						lMessage = null;
		Map<String, Object>			lParsedData = null;
		// Without a template, the text is the raw "message" data value. With a template, the
		// output of rendering against the data values and commonData must be JSON whose "message"
		// entry is the text. The parsed map is also searched for recipients.
		if (pMessageBean.getTemplate() == null) {
			lMessage = (String) pMessageBean.getDataValues().get("message");
		}else{
			Mustache lMustache = getMustache(pMessageBean.getTemplate());
			if (lMustache == null) {
				throw new Exception(new StringBuilder("Template not found : ")
					.append(pMessageBean.getTemplate()).toString());
			}
			StringWriter lStringWriter = new StringWriter();
			lMustache.execute(lStringWriter, new Object[] {
				pMessageBean.getDataValues(), commonData });
			lParsedData = (Map) new JsonSlurper().parseText(lStringWriter.toString());
			lMessage = (String) lParsedData.get(MESSAGE);
		}
		// Recipients under mobileNumber in the data values and in the rendered JSON are merged
		// without duplicates.
		String[] 					lMobileNumbers = getRecipients(pMessageBean.getDataValues(), lParsedData, MOBILENO);
		for (String lMobileNumber: lMobileNumbers) {
			// Trimming happens after de-duplication, so "900" and " 900" are both sent.
			lMobileNumber = lMobileNumber.trim();
			logger.info(new StringBuilder("Sending sms to ").append(lMobileNumber)
				.append(", Message: ").append(lMessage).toString());
			String lResponse = null;
			// A send that throws ends the loop, so the remaining numbers get nothing.
			if ( smsGatewayHandler == null ){
				lResponse = sendSmsMessage( lMobileNumber, lMessage);
			}else{
				lResponse = smsGatewayHandler.sendSmsMessage(lMobileNumber, lMessage);
			}
			logger.info(lResponse);
		}
	}

	// Collects the distinct recipients found under pKey in the data values and the parsed template
	private String[] getRecipients(Map<String, Object> pDataValues, Map<String, Object> pParsedTemplate, String pKey) {
		HashMap<String, String> lDistinctValues = new HashMap<String, String>();
		// The parsed map is null when there is no template. A List, a String array or a single
		// String is accepted, and any other type is ignored.
		for (Map<String, Object> lMap: new Map[]{pDataValues, pParsedTemplate}){
			if ( lMap == null ) continue;
			Object lObject = lMap.get(pKey);
			if (lObject == null) continue;
			if (lObject instanceof List) {
				List<String> lList = (List) lObject;
				for (String lMobileNumber: lList){
					lDistinctValues.put(lMobileNumber, lMobileNumber);
				}
			} else if (lObject instanceof String[]) {
				for (String lMobileNumber : (String[]) lObject) {
					lDistinctValues.put(lMobileNumber, lMobileNumber);
				}
			} else if (lObject instanceof String) {
				String lMobileNumber = (String)lObject;
				lDistinctValues.put(lMobileNumber, lMobileNumber);
			}
		}
		// The order follows HashMap iteration, not input order. When nothing is found the array is
		// empty and no SMS is sent.
		String lMobileNumbers[] = new String[lDistinctValues.size()];
		int lPtr = 0;
		for (String lMobileNumber : lDistinctValues.keySet()) {
			lMobileNumbers[lPtr++] = lMobileNumber;
		}
		return lMobileNumbers;
	}

	public void initialize(){}
	/**
	 * Both values are UTF-8 URL-encoded and appended as "&name=value" pairs to smsUrl. For
	 * example, the message "Hi there" becomes "Hi+there".
	 */
	public String sendSmsMessage(String pMobileNumber, String pMessage)
			throws Exception {
		pMessage = URLEncoder.encode(pMessage, "UTF-8");
		pMobileNumber = URLEncoder.encode(pMobileNumber, "UTF-8");
		StringBuilder 		lUrl = new StringBuilder(this.smsUrl);
		lUrl.append("&").append(paramMobile).append("=").append(pMobileNumber);
		lUrl.append("&").append(paramMessage).append("=").append(pMessage);
		String lSMSUrl = lUrl.toString();
		URLConnection lURLConnection = null;
		// The proxy is used only when both host and port are set. A port that is not an integer
		// throws NumberFormatException.
		if ( CommonUtilities.hasValue(smsProxyHost) && CommonUtilities.hasValue(smsProxyPort)) {
			Proxy lProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(smsProxyHost, Integer.parseInt(smsProxyPort)));
			lURLConnection = new URL(lSMSUrl).openConnection(lProxy);
		}else{
			lURLConnection = new URL(lSMSUrl).openConnection();
		}
		// The response is read in the platform default charset, and every line gets "\r\n" added
		// back in the returned text.
		BufferedReader lInputBuffer = new BufferedReader(new InputStreamReader(lURLConnection.getInputStream()));
		StringBuffer 		 lReturnString = new StringBuffer();
		String 				lBuffer;
		try {
			while (( lBuffer = lInputBuffer.readLine()) != null) {
				lReturnString.append(new StringBuilder(lBuffer).append("\r\n").toString());
			}
		} finally {
			lInputBuffer.close();
		}
		return lReturnString.toString();
	}

	/**
	 * Manual run: passes one data map and the template name otpsms.json to addMessage on the
	 * default sender.
	 */
	public static void main(String[] args) throws Exception {
		SMSSender lSMSSender = SMSSender.getInstance();
		HashMap<String, Object> lData = new HashMap<String, Object>();
		lData.put("mobileNumber", "9000000001");
		lData.put("MESSAGE", "Sample");
		lSMSSender.addMessage("otpsms.json", lData);

	}
}
