/*
 * Contract for a bulk mail source: template name and description, a data map, a send call that
 * reports success, and the last error text.
 */
package com.meltara.common.messaging;

import java.util.Map;

public interface IBulkMailSender {

	public String getTemplate();
	public String getTemplateDescription();
	public Map<String, Object> getData();
	public boolean sendMail(Map<String, Object> pData);
	public String getLastErrorMessage();
}
