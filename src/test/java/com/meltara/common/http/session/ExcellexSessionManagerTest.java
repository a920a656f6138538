/*
 * Runs one session scenario against two persistence back ends: the default, and
 * JdbcSessionPersistance found through a service file. Requests are dynamic proxies. Their
 * container session supplies the 1800 s max inactive time, and their XLX-SESSION-ID header carries
 * the id of the session to resume. After the JDBC run, the stored rows of the invalidated session
 * are checked.
 */
package com.meltara.common.http.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltara.common.utilities.DBHelper;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class ExcellexSessionManagerTest {

	/** A request carrying pSessionId in the XLX-SESSION-ID header, in a container session of 1800 s. */
	static HttpServletRequest request(String pSessionId) {
		HttpSession lContainerSession = (HttpSession) Proxy.newProxyInstance(ExcellexSessionManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (pProxy, pMethod, pArgs) -> 1800);
		return (HttpServletRequest) Proxy.newProxyInstance(ExcellexSessionManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (pProxy, pMethod, pArgs) -> pMethod.getName().equals("getSession")
						? lContainerSession : pMethod.getName().equals("getHeader") ? pSessionId : null);
	}

	/** Sessions and attributes through the manager: values, expiry and its extension, invalidation. */
	static String exercise(ExcellexSessionManager pManager) throws Exception {
		ExcellexSession lSession = pManager.getSession(request(null));
		assertEquals(1800, lSession.getMaxInactive());
		String lId = lSession.getId();
		lSession.setAttribute("user", "alice");
		lSession.setAttribute("user", "bob");
		// The third argument is a per-attribute lifetime in seconds, as the 1 s "otp" attribute
		// below shows.
		lSession.setAttribute("cart", new ArrayList<String>(List.of("x")), 60);
		assertEquals("bob", pManager.getSession(request(lId), false).getAttribute("user"));
		assertEquals(List.of("x"), pManager.getSession(request(lId), false).getAttribute("cart"));
		assertEquals("bob", lSession.removeAttribute("user"));
		assertNull(lSession.getAttribute("user"));

		// Max inactive 1 s. The lookup after 600 ms extends the session, so it is still there at
		// 1.2 s, but the 1 s attribute has expired by then. After 1.3 s more without access, the
		// session is gone.
		ExcellexSession lShort = pManager.getSession(request(null), true, 1);
		lShort.setAttribute("otp", "1234", 1);
		Thread.sleep(600);
		pManager.getSession(request(lShort.getId()), false);
		Thread.sleep(600);
		ExcellexSession lAgain = pManager.getSession(request(lShort.getId()), false);
		assertEquals(lShort.getId(), lAgain.getId());
		assertNull(lAgain.getAttribute("otp"));
		Thread.sleep(1300);
		assertNull(pManager.getSession(request(lShort.getId()), false));

		lSession.invalidate();
		assertNull(pManager.getSession(request(lId), false));
		// Once the old id is invalidated, asking for it with creation allowed gives a new session
		// with a new id.
		assertNotEquals(lId, pManager.getSession(request(lId)).getId());
		return lId;
	}

	@Test
	void memoryPersistanceIsTheDefault() throws Exception {
		exercise(new ExcellexSessionManager());
	}

	@Test
	void jdbcPersistanceFromTheServiceLoaderKeepsSessionsInTheExcellexSessionsTables() throws Exception {
		Path lDir = Files.createTempDirectory("xlxsession");
		// The service file names JdbcSessionPersistance as the ISessionPersistance provider.
		// ServiceLoader looks through the thread context class loader, so that loader is set only
		// while the manager is built.
		Path lService = lDir.resolve("META-INF/services/" + ISessionPersistance.class.getName());
		Files.createDirectories(lService.getParent());
		Files.writeString(lService, JdbcSessionPersistance.class.getName());
		Thread lThread = Thread.currentThread();
		ClassLoader lLoader = lThread.getContextClassLoader();
		ExcellexSessionManager lManager;
		try (URLClassLoader lServiceLoader = new URLClassLoader(new URL[] { lDir.toUri().toURL() }, lLoader)) {
			lThread.setContextClassLoader(lServiceLoader);
			lManager = new ExcellexSessionManager();
		} finally {
			lThread.setContextClassLoader(lLoader);
		}
		String lId = exercise(lManager);

		try (Connection lConnection = DBHelper.getInstance().getConnection();
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT (SELECT status FROM excellex_sessions WHERE id = ?),"
						+ " (SELECT count(*) FROM excellex_sessions_attributes WHERE session_id = ? AND name = 'cart')")) {
			lStatement.setString(1, lId);
			lStatement.setString(2, lId);
			ResultSet lResultSet = lStatement.executeQuery();
			lResultSet.next();
			assertEquals("D", lResultSet.getString(1));
			assertEquals(1, lResultSet.getInt(2));
		}
	}
}
