/*
 * Extends the user bean with a second login id column, AULoginId2.
 */
package com.meltara.common.user.bean;

public interface IUserBeanAdv extends IUserBean {

	public static final String f_LoginId2 = "AULoginId2";

	public String getLoginId2();

	public void setLoginId2(String pLoginId2);
}
