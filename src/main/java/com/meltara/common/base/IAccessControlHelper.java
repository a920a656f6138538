/*
 * Decides whether a given user may access a named resource.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.IUserBean;

public interface IAccessControlHelper
{
    boolean hasAccess(String pResource, IUserBean pUser);
}
