package com.meltara.common.base;

import com.meltara.common.user.bean.AppUserBean;

/**
 * The back end's message bean factory: the request bean (CRM) and the user bean (AU) that the
 * commands read from MBean parameters.
 */
public class CommonMessageBeanFactory extends MessageBeanFactory {

	@SuppressWarnings("unchecked")
	@Override
	public void initialize() {
		messageBeanHash.put(CommonRequestMessageBean.MESSAGE_CODE, CommonRequestMessageBean.class);
		messageBeanHash.put(AppUserBean.MESSAGE_CODE, AppUserBean.class);
	}

}
