/*
 * Keeps sessions and attributes in concurrent maps in process memory: sessions are keyed by id,
 * and attributes are grouped per session id and keyed by name. The maps hold the objects passed
 * in, so a later change to a session returned by getSession is seen by later lookups. Update
 * delegates to insert for both sessions and attributes, and every write returns 1. Inserting a new
 * session first sweeps out invalid sessions together with their attribute groups.
 */
package com.meltara.common.http.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存存储。
 */
public class MemorySessionPersistance implements ISessionPersistance {

	// 以 id 为 key 存储 Session 信息，每个 session id 的属性
	private ConcurrentHashMap<String, ExcellexSession> sessionMap = new ConcurrentHashMap<String, ExcellexSession>();
	/**
	 * The outer key is the session id and the inner key the attribute name; a group is created
	 * lazily by insertAttribute and removed by deleteSession or the sweep in insertSession.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, ExcellexSessionAttribute>> attributeMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, ExcellexSessionAttribute>>();

	@Override
	public ExcellexSession getSession(String pSessionId) {
		ExcellexSession lSession = sessionMap.get(pSessionId);
		// A stored session is no longer new, so the manager extends its expiry on access.
		if (lSession != null) lSession.isNew = false;
		return lSession;
	}

	@Override
	public int insertSession(ExcellexSession pSession) {
		// The sweep scans every stored session, so it runs only for new sessions and not for
		// updates, which also arrive here.
		if (pSession.isNew) {
			// Sessions that expired without being looked up again go here, with their attributes.
			sessionMap.values().removeIf(lSession -> !lSession.isValid());
			// Drops every attribute group whose id has no stored session, including groups written
			// for ids never inserted as sessions.
			attributeMap.keySet().retainAll(sessionMap.keySet());
		}
		// Replaces any session already stored under the same id.
		sessionMap.put(getKey(pSession), pSession);
		return 1;
	}

	@Override
	public int deleteSession(ExcellexSession pSession) {
		sessionMap.remove(getKey(pSession));
		// The whole attribute group for the id is discarded with the session.
		attributeMap.remove(getKey(pSession));
		return 1;
	}

	@Override
	public int updateSession(ExcellexSession pSession) {
		// Because update is a plain put, updating an unknown session creates it.
		return this.insertSession(pSession);
	}

	@Override
	public ExcellexSessionAttribute getAttribute(String pSessionId, String pName) {
		Map<String, ExcellexSessionAttribute> lMap = attributeMap.get(pSessionId);
		if (lMap != null) {
			return lMap.get(pName);
		}
		return null;
	}

	@Override
	public int insertAttribute(ExcellexSessionAttribute pAttribute) {
		ConcurrentHashMap<String, ExcellexSessionAttribute> lMap = attributeMap.get(pAttribute.getSessionId());
		if(lMap == null) {
			lMap = new ConcurrentHashMap<String, ExcellexSessionAttribute>();
			// putIfAbsent settles a race between two threads creating the same group: the one that
			// loses adopts the stored map, so neither attribute is put into a map that is thrown
			// away.
			ConcurrentHashMap<String, ExcellexSessionAttribute> lExisting = attributeMap.putIfAbsent(pAttribute.getSessionId(), lMap);
			if (lExisting != null) lMap = lExisting;
		}
		lMap.put(getKey(pAttribute), pAttribute);
		return 1;
	}

	@Override
	public int deleteAttribute(ExcellexSessionAttribute pAttribute) {
		Map<String, ExcellexSessionAttribute> lMap = attributeMap.get(pAttribute.getSessionId());
		if (lMap != null) {
			// A session with no attribute group is not an error, and 1 is still returned.
			lMap.remove(getKey(pAttribute));
		}
		return 1;
	}

	@Override
	public int updateAttribute(ExcellexSessionAttribute pAttribute) {
		// Updating an attribute that is not stored adds it.
		return this.insertAttribute(pAttribute);
	}

	private String getKey(ExcellexSession pSession) {
		return pSession.getId();
	}

	private String getKey(ExcellexSessionAttribute pAttribute) {
		return pAttribute.getName();
	}

}
