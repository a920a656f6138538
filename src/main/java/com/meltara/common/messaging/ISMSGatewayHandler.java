/*
 * SMS gateway contract: initialize, then send text to a phone number, getting a string back.
 */
package com.meltara.common.messaging;

public interface ISMSGatewayHandler {

	public void initialize();
	
	public String sendSmsMessage(String pPhoneNumber, String pMessage) throws Exception;
	
	
}
