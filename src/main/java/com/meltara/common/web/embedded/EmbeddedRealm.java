/*
 * Keeps the users of an embedded Tomcat in memory: addUser stores one principal per name, and
 * RealmBase looks up passwords and principals through the two overrides, which give null for an
 * unknown name.
 */
package com.meltara.common.web.embedded;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

/**
 * In-memory realm of the embedded Tomcat; users are added in code (TomcatEmbeddedRunner).
 */
public class EmbeddedRealm extends RealmBase {

	private final Map<String, GenericPrincipal> principals = new HashMap<String, GenericPrincipal>();

	public void addUser(String pUser, String pPassword, String pRole) {
		if (pUser == null) return;
		// A later call with the same name replaces the earlier user; pRole "a,b" gives roles a and
		// b, and a null role gives none.
		principals.put(pUser, new GenericPrincipal(pUser, pPassword,
				(pRole == null) ? Arrays.<String>asList() : Arrays.asList(pRole.split(","))));
	}

	@Override
	protected String getPassword(String pUser) {
		GenericPrincipal lPrincipal = principals.get(pUser);
		return (lPrincipal == null) ? null : lPrincipal.getPassword();
	}

	@Override
	protected Principal getPrincipal(String pUser) {
		return principals.get(pUser);
	}

}
