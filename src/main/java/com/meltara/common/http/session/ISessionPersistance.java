/*
 * Declares how sessions and their named attributes are stored, looked up, updated and deleted,
 * each attribute being addressed by a session id and a name.
 */
package com.meltara.common.http.session;

public interface ISessionPersistance {

	ExcellexSession getSession(String pSessionId);

	int insertSession(ExcellexSession pSession);

	int deleteSession(ExcellexSession pSession);

	int updateSession(ExcellexSession pSession);

	ExcellexSessionAttribute getAttribute(String pSessionId, String pName);

	int insertAttribute(ExcellexSessionAttribute pAttribute);

	int deleteAttribute(ExcellexSessionAttribute pAttribute);

	int updateAttribute(ExcellexSessionAttribute pAttribute);

}
