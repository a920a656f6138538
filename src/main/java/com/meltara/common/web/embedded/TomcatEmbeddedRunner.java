/*
 * Builds one embedded Tomcat server that hosts a single web application, then starts it or stops
 * it. The constructor does all the setup in a fixed order: it reads a base directory and a realm
 * class name through CommonUtilities.getProperty, adds the HTTP and AJP connectors that are
 * enabled, installs a realm, and registers the webapp context with its listener and JAR scanner
 * setting. startTomcat and stopTomcat both act on the Tomcat instance the constructor built. main
 * turns command-line arguments into ports and paths and hands them to configureAndRun.
 */
package com.meltara.common.web.embedded;

import com.meltara.common.utilities.CommonUtilities;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Manager;
import org.apache.catalina.Realm;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to run Apache Tomcat Embedded. 
 * 
 */
public class TomcatEmbeddedRunner {
	
	/**
	 * One public static logger is shared by every instance and by the static entry points.
	 */
	public static Logger logger = LoggerFactory.getLogger(TomcatEmbeddedRunner.class);

    /**
     * The ports, context name and docBase are kept after construction for the start and stop log
     * messages and the startup URL. A port of zero or below means that connector is never created.
     */
    private final int httpPort;
    private final int ajpPort;
    private final int redirectPort;
    private final String contextName;
    private final String docBase;
    /**
     * This instance is fully configured in the constructor, so startTomcat and stopTomcat only
     * change its lifecycle state.
     */
    private final Tomcat tomcat;

	/**
	 * 
	 * Constructor.
	 * 
	 * @param pHttpPort
	 * @param pAjpPort
	 * @param pRedirectPort
	 * @param pContextName
	 * @param pDocBase
	 */
	public TomcatEmbeddedRunner(int pHttpPort, int pAjpPort, int pRedirectPort, String pContextName, String pDocBase) {
		// Passing a null manager skips the setManager call further down, so the context keeps the
		// session manager Tomcat gives it.
		this(pHttpPort, pAjpPort, pRedirectPort, pContextName, pDocBase, null);
	}
	/**
	 * 
	 * Constructor
	 * 
	 * @param pHttpPort
	 * @param pAjpPort
	 * @param pRedirectPort
	 * @param pContextName
	 * @param pDocBase
	 * @param pManager
	 */
	public TomcatEmbeddedRunner(int pHttpPort, int pAjpPort, int pRedirectPort, String pContextName, String pDocBase, Manager pManager) {
        this.httpPort = pHttpPort;
        this.ajpPort = pAjpPort;
        this.redirectPort = pRedirectPort;
        this.contextName = pContextName;
        this.docBase = pDocBase;
        
        // If either property has no value, Tomcat keeps its default base directory, or the
        // embedded realm is used instead of a custom one.
        String lTomcatBase = CommonUtilities.getProperty("ExcellexTomcat", "xlx.tomcat.base");
        String lRealm = CommonUtilities.getProperty("ExcellexTomcat", "xlx.tomcat.realm");

        logger.info("Configuring tomcat : httpPort - " + httpPort +
        		" ajpPort - " + ajpPort +
        		" redirectPort - " + redirectPort +
        		" contextName - /" + contextName +
        		" docBase - " + docBase
        );
        
        tomcat = new Tomcat();
        
        if (CommonUtilities.hasValue(lTomcatBase)) {
	        tomcat.setBaseDir(lTomcatBase);
        }
        
        // When both HTTP and AJP ports are positive, the AJP block calls setPort last, so ajpPort
        // is the value left on Tomcat's default port setting.
        if (httpPort > 0) {
            tomcat.setPort(httpPort);
            //HTTP connector
            final Connector lHttpConnector = new Connector("HTTP/1.1");
            lHttpConnector.setPort(httpPort);
            lHttpConnector.setSecure(false);
            configureConnector(lHttpConnector);
            tomcat.getService().addConnector(lHttpConnector);
        }
        if (ajpPort > 0) {
            tomcat.setPort(ajpPort);
            //AJP connector
            final Connector ajpConnector = new Connector("AJP/1.3");
            ajpConnector.setPort(ajpPort);
            // A redirect port of zero or below falls back to 8443. For example, the arguments
            // "8080 8009 0" give an AJP connector on 8009 that redirects to 8443.
            ajpConnector.setRedirectPort((redirectPort > 0 ? redirectPort : 8443));
            ajpConnector.setSecure(false);
            configureConnector(ajpConnector);
            tomcat.getService().addConnector(ajpConnector);
        }
        
        // The realm class is loaded by name and built with its no-argument constructor, and it
        // must implement Realm. Any failure, such as the class not being found or the cast
        // failing, is printed and leaves lHasRealm false, so the embedded realm is installed
        // instead.
        boolean lHasRealm = false;
        if (CommonUtilities.hasValue(lRealm)) {
	        try {
		        Class<?> lClass = Class.forName(lRealm);
		        final Realm lRealmInst = (Realm) lClass.newInstance();
	        	tomcat.getEngine().setRealm(lRealmInst);
	        	lHasRealm = true;
	        } catch (Exception pException) {
	        	System.err.println("Realm failed");
		        pException.printStackTrace(System.err);
	        }
        }
        
        if (!lHasRealm) {
	        //Setup an embedded realm
        	logger.info("adding default realm");

	        // The fallback realm gets exactly one user, whose name, password and role come from
	        // properties.
	        final EmbeddedRealm lEmbeddedRealm = new EmbeddedRealm();
	        
	        String lUser = CommonUtilities.getProperty("ExcellexTomcat", "xlx.tomcat.default.username");
	        String lPass =  CommonUtilities.getProperty("ExcellexTomcat", "xlx.tomcat.default.password");
	        String lRole =  CommonUtilities.getProperty("ExcellexTomcat", "xlx.tomcat.default.role");
	        
	        lEmbeddedRealm.addUser(lUser, lPass, lRole);
	        
	        tomcat.getEngine().setRealm(lEmbeddedRealm);
        }
        
        // On the before_start event, the listener sets the JSP servlet's compiler source and
        // target levels to 1.8. If the context has no child named "jsp", it does nothing.
        final LifecycleListener lListener = new LifecycleListener() {
            @Override
            public void lifecycleEvent(LifecycleEvent pEvent) {
                if("before_start".equals(pEvent.getType())) {
                    // This cast holds because the listener is only ever added to ctx, which is a
                    // StandardContext.
                    final StandardContext lContext = (StandardContext) pEvent.getLifecycle();
                    final Wrapper lWrapper = (Wrapper) lContext.findChild("jsp");
                    if (lWrapper != null) {
                        // Compile JSPs for Java 1.8
                        lWrapper.addInitParameter("compilerSourceVM", "1.8");
                        lWrapper.addInitParameter("compilerTargetVM", "1.8");
                    }
                }
            }
        };
        
        // The context path is a slash followed by the given name, so "samplen" is served under
        // "/samplen".
        final StandardContext ctx = (StandardContext) tomcat.addWebapp("/" + contextName, docBase);
        
        // The manager and listener are attached here, before start, so the listener is already
        // registered when before_start fires.
        if (pManager != null) {
	        ctx.setManager(pManager);
        }

        ctx.addLifecycleListener(lListener);
        
        // Turning off manifest scanning stops the scanner from following Class-Path entries in the
        // manifests of webapp JARs.
        final StandardJarScanner scanner = (StandardJarScanner) ctx.getJarScanner();
        scanner.setScanManifest(false);

        logger.info("Done configuring tomcat : httpPort - " + httpPort +
        		" ajpPort - " + ajpPort +
        		" redirectPort - " + redirectPort +
        		" contextName - /" + contextName +
        		" docBase - " + docBase
        );
    }
    
    /**
     * configure tomcat connector with special characters
     * @param pConnector
     */
    private void configureConnector(final Connector pConnector) {
        // These characters are allowed unencoded in query strings, so requests that contain them
        // are not rejected as invalid.
        pConnector.setAttribute("relaxedQueryChars", "|{}[]^");
    }
    
    /**
     * Starts tomcat.
     * 
     * @throws Exception
     */
    public void startTomcat() throws Exception {
    	logger.info("starting tomcat : httpPort - " + httpPort +
        		" ajpPort - " + ajpPort +
        		" redirectPort - " + redirectPort +
        		" contextName - /" + contextName +
        		" docBase - " + docBase
        );
        // await blocks the calling thread until the server receives its shutdown command, so
        // startTomcat does not return while Tomcat is serving. stopTomcat has to be called from
        // another thread.
        tomcat.start();
        if (httpPort > 0) {
        	logger.info("****************************************************************");
        	// The startup URL is logged only for HTTP and always points at the loopback address.
        	logger.info("http://127.0.0.1:" + httpPort + "/" + contextName);
        	logger.info("****************************************************************");
        }
        tomcat.getServer().await();
    }
    
    /**
     * Stops Tomcat.
     * 
     * @throws Exception
     */
    public void stopTomcat() throws Exception {
        logger.info("stopping tomcat : httpPort - " + httpPort +
        		" ajpPort - " + ajpPort +
        		" redirectPort - " + redirectPort +
        		" contextName - /" + contextName +
        		" docBase - " + docBase
        );
        tomcat.stop();
    }
    
    /**
     * Configure and start tomcat.
     * 
     * @param pHttpPort
     * @param pAjpPort
     * @param pRedirectPort
     * @param pContextName
     * @param pDocBase
     * @throws Exception
     */
    public static void configureAndRun(int pHttpPort, int pAjpPort, int pRedirectPort, String pContextName, String pDocBase) throws Exception {
    	// configureAndRun uses the constructor without a manager and blocks inside startTomcat for
    	// as long as the server runs.
    	TomcatEmbeddedRunner lTomcatEmbeddedRunner = new TomcatEmbeddedRunner(pHttpPort, pAjpPort, pRedirectPort, pContextName, pDocBase);
    	lTomcatEmbeddedRunner.startTomcat();
    }

    /**
     * Main method.
     * 
     * @param args
     */
    public static void main(String... args) {
        int lHttpPort = 0;
        int lAjpPort = 0;
        int lRedirectPort = 0;

        System.out.println("System.getProperty(\"DevMode\") = " + System.getProperty("DevMode"));
        // DevMode defaults to "Y" when it is unset, and it is set before any Tomcat setup takes
        // place.
        if (System.getProperty("DevMode") == null) {
        	System.setProperty("DevMode", "Y");
        }
        
        // The context path, docBase and HTTP port are required. The AJP and redirect ports are
        // optional and default to zero.
        if (args.length < 3) {
        	System.err.println("arguments missing\nUsage : " + TomcatEmbeddedRunner.class.getSimpleName() + " <contextPath> <docBase> [httpport] [ajpport] [redirectport]");
        	System.err.println("example : " + TomcatEmbeddedRunner.class.getSimpleName() + " samplen D:\\app\\samplen\\webapp 8080 0 0");
        	System.err.println(" OR     : " + TomcatEmbeddedRunner.class.getSimpleName() + " samplen D:\\app\\samplen\\webapp 8080 8009 0");
        	System.err.println(" OR     : " + TomcatEmbeddedRunner.class.getSimpleName() + " samplen D:\\app\\samplen\\webapp 0 8009 0");
        	System.err.println(" OR     : " + TomcatEmbeddedRunner.class.getSimpleName() + " samplen D:\\app\\samplen\\webapp 0 8009 8445");
        	System.err.println(" OR     : " + TomcatEmbeddedRunner.class.getSimpleName() + " samplen D:\\app\\samplen\\webapp 8080 8009 8445");
        	return;
        }

        final String lContextPath = args[0];
        final String lDocBase = args[1];
        // Non-numeric port text makes parseInt throw outside the try block, which ends main with
        // an uncaught exception. For example, "samplen /app 8080" gives an HTTP connector on 8080
        // and no AJP connector.
        lHttpPort = Integer.parseInt(args[2]);
        if (args.length > 3) {
        	lAjpPort = Integer.parseInt(args[3]);
        }
        if (args.length > 4) {
        	lRedirectPort = Integer.parseInt(args[4]);
        }
        
        // Configuration and startup failures are printed to standard error, and main then returns.
        try {
    		configureAndRun(lHttpPort, lAjpPort, lRedirectPort, lContextPath, lDocBase);
    	} catch (Exception pException) {
			pException.printStackTrace(System.err);
		}
    }
}
