package com.meltara.common.base;

import com.meltara.common.http.XSSUtils;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.user.AuthenticationHandler;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ControllerServlet extends HttpServlet {

    public static Logger logger = Logger.getLogger(ControllerServlet.class);
    
    public static final String PARAM_MODE     = "Mode";
    public static final String PARAM_LOGINKEY = "LoginKey";
    public static final String PARAM_COMMAND = "Cmd";		// Command Name.. 
    public static final String PARAM_MBEAN   = "MBean";		// Message Beans... 
    public static final String ATTRIB_ATTRIBUTES = "Attrib";	// Attributes to be passed on to JSP 

    // ==================== Servlet methods ========================

    /**
     * This method will initialize the memory database manager, the command
     * cache and the database helper.
     * <p>
     */
    @Override
    public void init() throws ServletException {

        // ** Initialize the singletons up front.
        MemoryDBManager.getInstance();
        MessageBeanFactory.getInstance(CommonMessageBeanFactory.class);
        // Touching each singleton here builds it when the servlet starts rather than on the first
        // request.
        CommandCache.getInstance();
        DBHelper.getInstance();
    }

    /**
     * This calls doPost which services HTTP
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // GET and POST are handled identically.
        doPost(request, response);
    }

    /**
     * This method will invoke the correct command as passed in the "Cmd"
     * parameter and write out the plain text response if any
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {

        CommandRequest commandRequest = new CommandRequest();
        Enumeration<?> requestParams = request.getParameterNames();
        IMessageBean messageBean = null;

        // Check if it is a multipart form/data request, not a regular form post
        String contentType = request.getContentType();
        // Multipart requests skip MBean parsing and the Mode parameter; only Cmd, LoginKey and the
        // client address are taken from them.
        if ((contentType != null && contentType.indexOf("multipart/form-data") >= 0)) {
            processMultipart(request, commandRequest);
        } else {
            // ** Standard - process each form parameter value and create the
            // CommandRequest object
            while (requestParams.hasMoreElements()) {
                String key = (String)requestParams.nextElement();
                String[] values = request.getParameterValues(key);
                int valueCount = values == null ? 0 : values.length;

                // ** Look for Message Bean objects in the request
                if (PARAM_MBEAN.equals(key)) {
                    for (int valuePtr = 0; valuePtr < valueCount; valuePtr++) {
                        // A bean value is "code|rest". The position must be above zero, so an
                        // empty code or a value with no "|" builds no bean.
                        int pos = values[valuePtr].indexOf("|");
                        if (pos > 0) {
                            String beanCode = values[valuePtr].substring(0, pos);
                            messageBean = MessageBeanFactory.getInstance().getMessageBean(beanCode);
                            if (messageBean != null) {
                                // The bean receives the whole value, including the leading code,
                                // and unknown codes are silently skipped.
                                messageBean.fill(values[valuePtr], null);
                                commandRequest.addMessageBean(messageBean);
                            }
                        }
                    }
                }
                // Every parameter is stored raw, including MBean values that also produced beans.
                commandRequest.put(key, values);
            }
        
            // Extract standard parameters from request.
            commandRequest.setCommandName(request.getParameter(PARAM_COMMAND));
    
            // Client address of the request
            commandRequest.setIpAddress(request.getRemoteHost()); 
    
            // Get the mode out of the request
            String mode = request.getParameter(PARAM_MODE);
            // Mode must be numeric text because it is parsed as a Long here; any other value gets
            // an error reply.
            if (CommonUtilities.hasValue(mode)) {
                try {
                    commandRequest.setMode(new Long(mode));
                } catch (NumberFormatException nfe) {
                    try {
                        PrintWriter win = new PrintWriter(response.getOutputStream());
                        win.write("1|Invalid Mode");
                        win.flush();
                    } catch (Exception e) {
                        logger.error("Error while writing to output", e);
                    }
                    return;
                }
            }
        }

        // Only the multipart path reads LoginKey into the session key, so a regular post always
        // falls back to the login key from AuthenticationHandler.
        if (!CommonUtilities.hasValue(commandRequest.getSessionKey())) {
            commandRequest.setSessionKey(AuthenticationHandler.getInstance().getLoginKey(request));
        }

        if (logger.isDebugEnabled()) logger.debug(commandRequest);

        String response_String = null;
        byte[] responseBytes = null;
        ArrayList<IMessageBean> messageBeans = null;
        ArrayList<String> messageStrings = null;
        
        CommandContext context = new CommandContext(commandRequest, null);
        context.setServletRequest(request);
        context.setServletResponse(response);
        CommandCache.getInstance().execute(context);
        CommandResponse commandResponse = context.getCommandResponse();

        if (commandResponse.getCommandException() != null) {
            // Error replies start with "1|" and success lists start with "0|". For example, an
            // error message "Bad key" is sent as "1|Bad key".
            response_String = new StringBuilder("1|").append(commandResponse.getCommandException().getErrorMessage()).toString();
        } else {
            // ** If there is no CommandException, check for response string,
            // byte array, and list of beans and strings
            response_String = commandResponse.getResponseText();
            responseBytes = commandResponse.getResponseBytes();
            messageBeans = commandResponse.getMessageBeans();
            messageStrings = commandResponse.getMessageStrings();
	   
            if (commandResponse.getMimeType() != null) {
                response.setContentType(commandResponse.getMimeType());
            }
            // The header is added only when it is exactly a name and value pair; any other length
            // is ignored.
            if (commandResponse.getHeader() != null && commandResponse.getHeader().length == 2) {
                response.addHeader(commandResponse.getHeader()[0], commandResponse.getHeader()[1]);
            }
        }

        // ** No response was assigned by the command, set default error message
        if (response_String == null && responseBytes == null && messageBeans == null && messageStrings == null) {
            response_String = "1|No data in response";
        }

        if (logger.isDebugEnabled()) logger.debug(response_String);

        // Forward to the JSP if one is set, else write the response plain text
        // out to the output stream, else send out message beans/bytes/message
        // strings to front end.
        try {
            // A forward JSP takes priority over everything else. After it come response text, then
            // beans, then bytes, then strings, and only the first present one is sent.
            if (commandResponse.getForwardJsp() != null) {
                // We have a forward URI specified
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(commandResponse.getForwardJsp());
                // Pass attributes, if any set in the CommandResponse
                request.setAttribute(ATTRIB_ATTRIBUTES, commandResponse.getAttributes());
                dispatcher.forward(request, response);
            } else if (response_String != null) {
                // We have a response string
                PrintWriter win = new PrintWriter(response.getOutputStream());
                win.write(response_String);
                win.flush();
            } else {
                // Check if we have message beans to process
                if (messageBeans != null) {
                    PrintWriter win = new PrintWriter(response.getOutputStream());
                    int beanCount = messageBeans.size();
                    // Each item is prefixed with "~". For example, two beans whose strings are "A"
                    // and "B" give "0|~A~B", and an empty list gives "0|".
                    win.write("0|");
                    for (int beanPtr = 0; beanPtr < beanCount; beanPtr++) {
                        IMessageBean msgBean = (IMessageBean)messageBeans.get(beanPtr);
                        win.write("~");
                        win.write(msgBean.getAsString(CommonConstants.DEFAULT_FORMATS_BEAN));
                    }
                    win.flush();
                } else if (responseBytes != null) {
                    ServletOutputStream win = response.getOutputStream();
                    win.write(responseBytes);
                    win.flush();
                } else if (messageStrings != null) {
                    PrintWriter win = new PrintWriter(response.getOutputStream());
                    int stringCount = messageStrings.size();
                    win.write("0|");
                    for (int stringPtr = 0; stringPtr < stringCount; stringPtr++) {
                        String messageString = (String)messageStrings.get(stringPtr);
                        win.write("~");
                        win.write(messageString);
                    }
                    win.flush();
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the client may receive a partial or empty body.
            logger.error(commandRequest.getCommandName() + ": Error while writing to output", e);
        }
    }


    private void processMultipart(HttpServletRequest request, CommandRequest commandRequest) {
        // ** This is a multipart form data
        try {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            List items = upload.parseRequest(request);
            Iterator itr = items.iterator();
            String key = null;
            XSSUtils xssUtils = new XSSUtils();
            
            while (itr.hasNext()) {
                FileItem item = (FileItem) itr.next();
                String[] values = null;
                key = item.getFieldName();
                if (item.isFormField()) {
                    // XSS strip the field
                    values = new String[] { xssUtils.stripXSS(item.getString()) };
                    commandRequest.put(key, values);
                } else {
                    // Uploaded file, stored under its field name
                    FileParameter fileParam = new FileParameter(xssUtils.stripXSS(item.getName()), item.getContentType(), item.get());
                    commandRequest.put(key, fileParam);
                }
            }
            // Extract standard parameters from request.
            commandRequest.setCommandName(commandRequest.getParameter(PARAM_COMMAND));
            commandRequest.setSessionKey(commandRequest.getParameter(PARAM_LOGINKEY));
            // Client address of the request
            commandRequest.setIpAddress(request.getRemoteHost()); 
        } catch (Exception e) {
            // On a parse failure the request goes on with whatever was stored so far, and the
            // command name may stay unset.
            logger.error("Error while processing multipart request.", e);
        } 
    }

}
