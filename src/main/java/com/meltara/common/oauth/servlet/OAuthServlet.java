/*
 * Drives a two-step OAuth login across several providers. init reads the servlet parameters, falls
 * back to default pages and a default handler class, creates the handler by reflection and builds
 * one helper per provider, all sharing that handler and callback. A request carrying xlx-loginfor
 * picks a helper, saves the provider name and the other non-empty parameters in the session, and
 * redirects to the helper's URL. A later request without that parameter reads the provider back
 * from the session, lets the helper process the authorization with the saved parameters, and
 * redirects to the success page. Any exception in either step forwards to the error page.
 */
package com.meltara.common.oauth.servlet;

import com.meltara.common.oauth.FacebookHelper;
import com.meltara.common.oauth.GoogleHelper;
import com.meltara.common.oauth.IOAuthHandler;
import com.meltara.common.oauth.LiveHelper;
import com.meltara.common.oauth.OAuthHelper;
import com.meltara.common.utilities.CommonUtilities;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class OAuthServlet
 */
public class OAuthServlet extends HttpServlet {
	private static final long serialVersionUID = 1126344329435258588L;
	public static Logger logger = Logger.getLogger(Logger.class);
	
	/**
	 * Request parameter naming the provider; the same string is also the session key that
	 * remembers the provider between the two steps.
	 */
	public static final String PARAM_LOGINFOR = "xlx-loginfor";
	/**
	 * Session key for the map of request parameters saved in the first step and handed to the
	 * helper in the second.
	 */
	public static final String ATTRIBUTE_ECHODATA = "xlx-echodata";
	
	public static final String INIT_PARAM_SUCCESS = "SuccessPath";
	public static final String INIT_PARAM_ERROR = "ErrorPath";
	public static final String INIT_PARAM_CALLBACK = "Callback";
	public static final String INIT_PARAM_HANDLER = "OAuthHandler";
	
	/**
	 * Filled once in init and only read afterwards; keys are the provider constants of
	 * OAuthHelper, matched against the xlx-loginfor value.
	 */
	private HashMap<String, OAuthHelper> helpers = null;
	
	private String successPath;
	private String errorPath;
	private String handler;
	private String callback;
	
	public static int count = 0;
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public OAuthServlet() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		
		// A missing or valueless parameter leaves the default handler class name.
		handler = getServletConfig().getInitParameter(INIT_PARAM_HANDLER);
		if(!CommonUtilities.hasValue(handler)) {
			handler = "com.meltara.common.oauth.DefaultOAuthHandler";
		}
		
		successPath = getServletConfig().getInitParameter(INIT_PARAM_SUCCESS);
		errorPath = getServletConfig().getInitParameter(INIT_PARAM_ERROR);
		callback = getServletConfig().getInitParameter(INIT_PARAM_CALLBACK);
		
		if(!CommonUtilities.hasValue(successPath)) {
			successPath = "auth/loginSuccess.jsp";
		}
		if(!CommonUtilities.hasValue(errorPath)) {
			errorPath = "auth/loginError.jsp";
		}
		
		// If loading or creating the handler fails, init fails with a ServletException.
		IOAuthHandler authHandler = null;
        try {
        	// The named class must be loadable, have an accessible no-argument constructor and
        	// implement IOAuthHandler.
        	authHandler = (IOAuthHandler)(Class.forName(handler).newInstance());
		} catch (InstantiationException e) {
			throw new ServletException("Cannot create OAuth handler " + handler, e);
		} catch (IllegalAccessException e) {
			throw new ServletException("Cannot create OAuth handler " + handler, e);
		} catch (ClassNotFoundException e) {
			throw new ServletException("Cannot create OAuth handler " + handler, e);
		}
		
		// All three helpers get the same handler instance and the same callback, which stays null
		// when the Callback parameter is not set.
		helpers = new HashMap<String, OAuthHelper>();
		helpers.put(OAuthHelper.FACEBOOK, new FacebookHelper(authHandler, callback));
		helpers.put(OAuthHelper.GOOGLE, new GoogleHelper(authHandler, callback));
		helpers.put(OAuthHelper.LIVE, new LiveHelper(authHandler, callback));
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// GET and POST go through the same two-step logic.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String loginFor = request.getParameter(PARAM_LOGINFOR);
		
		try {
			// Command Type of target URL
			if(CommonUtilities.hasValue(loginFor)) {
				OAuthHelper oAuthHelper = helpers.get(loginFor);
				if(oAuthHelper != null) {
					String url = oAuthHelper.getLocationURI(request);
					System.out.println(url);
					// The response request will not carry xlx-loginfor, so the provider is kept in
					// the session for the second step.
					request.getSession().setAttribute(PARAM_LOGINFOR, loginFor);
					Enumeration<String> enumeration = request.getParameterNames();
					HashMap<String, String> requestParams = new HashMap<String, String>();
					String key = null, value = null;
					
					// For ?xlx-loginfor=google&next=home&x= the saved map is {next=home}: the
					// provider parameter and empty values are skipped, and a repeated parameter
					// keeps only its first value.
					while(enumeration.hasMoreElements()) {
						key = enumeration.nextElement();
						value = request.getParameter(key);
						
						/**
						 * NOTE:: Nothing to do if 
						 * 		  1. Param selects the OAuth provider
						 * 		  2. Doesn't have value
						 * 
						 * WARNING: DO NOT USE request data when not required; this will expose session data to clients
						 */
						if(PARAM_LOGINFOR.equals(key) || !CommonUtilities.hasValue(value)) {
							continue;
						}
						
						requestParams.put(key, value);
					}
					
					request.getSession().setAttribute(ATTRIBUTE_ECHODATA, requestParams);
					response.sendRedirect(url);
					// Returning here skips the success redirect, which belongs only to the second
					// step.
					return;
				}
				else {
					throw new Exception("Invalid Login type");
				}
			}
			// Response for a command
			else {
				// If no login was started in this session the key is null, get returns null and
				// the request fails as an invalid response.
				String responseFor = (String)request.getSession().getAttribute(PARAM_LOGINFOR);
				OAuthHelper oAuthHelper = helpers.get(responseFor);
				if(oAuthHelper != null) {
					// Removed before processing, so a repeated response request in the same
					// session fails; the saved parameter map stays in the session.
					request.getSession().removeAttribute(PARAM_LOGINFOR);
					Map<String, String> requestParams = (Map<String, String>)request.getSession().getAttribute(ATTRIBUTE_ECHODATA);
					oAuthHelper.processAuthorization(request, response, requestParams);
				}
				else {
					throw new Exception("Invalid Response");
				}
				// With context path /app and the default success path this redirects to
				// /app/auth/loginSuccess.jsp.
				response.sendRedirect(new StringBuilder(
						String.valueOf(request.getContextPath())).append("/").append(successPath).toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.debug("ERR::", e);
			
			// The error page is reached by a server-side forward, so it sees the original request
			// and its parameters.
			RequestDispatcher requestDispatcher = request.getRequestDispatcher(errorPath);
		    requestDispatcher.forward(request, response);
		}
	}
}
