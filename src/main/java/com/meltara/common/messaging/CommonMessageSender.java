package com.meltara.common.messaging;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.meltara.common.io.ManagedThread;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.messaging.dao.MessageDataDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import groovy.json.JsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/*
 * This is queue processor class who will fetch message from queue and pass
 * each message object to processMessage()
 */
public abstract class CommonMessageSender extends ManagedThread 
{
    public static Logger logger = Logger.getLogger(CommonMessageSender.class);

    /**
     * Filled by addMessage from any thread and drained by serviceThread.
     */
    private ConcurrentLinkedQueue<MessageBean> queue = new ConcurrentLinkedQueue<MessageBean>();

    protected int retryCount;

    /**
     * Compiled templates keyed by template name, filled lazily by getMustache.
     */
    private HashMap<String, Mustache> templates = new HashMap<String, Mustache>();

    protected boolean isTemplateInDatabase;

    public static String FILE_SOURCE_FILESYSTEM = "file";

    public static String FILE_SOURCE_DATABASE = "db";

    /**
     * This getQueueSize() method is used to get size of queue
     */
    public int getQueueSize() 
    {
        return queue.size();
    }

    /**
     * This addMessage() method is used to add a message object built from the
     * message template and data map to the queue.
     */
    public void addMessage(String pTemplate, Map<String, Object> pDataValues) 
    {
        queue.add(new MessageBean(pTemplate, pDataValues));
    }

    /**
     * This getMustache() method is used to get .mustache file from templates
     * Map if it is not then read .mustache file and store it in templates Map
     * object and return it
     */
    public Mustache getMustache(String pTemplate) 
    {
        Mustache lMustache = templates.get(pTemplate);

        DefaultMustacheFactory lDefaultMustacheFactory = new DefaultMustacheFactory();

        if (lMustache == null) 
        {
            String lContents = null;

            if (isTemplateInDatabase) 
            {
                lContents = readTemplateFromDB(pTemplate);

                // An empty or missing database template caches null, so it is read again on the
                // next call and null is returned.
                if (CommonUtilities.hasValue(lContents)) 
                {
                    StringReader lReader = new StringReader(lContents);

                    lMustache = lDefaultMustacheFactory.compile(lReader, 
                    pTemplate);
                }
            }
            else 
            {
                // In filesystem mode the template is loaded as a classpath resource named exactly
                // pTemplate.
                InputStream lInputStream = Thread.currentThread().
                getContextClassLoader().getResourceAsStream(pTemplate);

                if (lInputStream != null) 
                {
                    lMustache = lDefaultMustacheFactory.compile(new InputStreamReader(lInputStream), 
                    pTemplate);
                }
            }
            templates.put(pTemplate, lMustache);
        }
        return lMustache;
    }

    /**
     * This serviceThread() drains the queue, trying each message up to
     * retryCount times; once the queue is empty it sleeps and returns
     */
    @Override
    public void serviceThread() 
    {
        // Each pass drains the whole queue. Once it is empty, it waits one second and returns.
        while (true) 
{
            MessageBean lMessageBean = queue.poll();
            if (lMessageBean == null) 
{
                try 
{
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) 
{
                }
                return;
            }

            // A message is attempted at most retryCount times and then dropped. With retryCount of
            // zero or less, messages are polled and never processed.
            int lTryCount = 0;

            while (lTryCount < retryCount) 
            {
                try 
                {
                    processMessage(lMessageBean);
                    break;
                }
                catch (Exception lException) 
                {
                    logger.error("Error while processing message", 
                    lException);

                    lTryCount++;
                }
            }
        }
    }

    /**
     * this method processMessage() is abstract so it should give implementation
     * to class which is extended by CommonMessageSender
     */
    public abstract void processMessage(MessageBean pMessageBean)
            throws Exception;

    @Override
    public void destroyThread() 
{
    }

    /**
     * Returns the TFILE text for the key, or null when no row matches or any error occurs. Errors
     * are logged, not thrown.
     */
    public static String readTemplateFromDB(String pTemplate) 
    {
        String lContents = null;

        String lSql = "SELECT TFILE FROM TEMPLATES WHERE TKEY = ?";

        Connection lConnection = null;

        PreparedStatement lStatement = null;

        try 
{
            lConnection = DBHelper.getInstance().getConnection();

            lStatement = lConnection.prepareStatement(lSql);

            lStatement.setString(1, pTemplate);

            ResultSet lResultSet = lStatement.executeQuery();

            if (lResultSet.next()) 
{
                lContents = lResultSet.getString(1);
            }
        }
        catch (Exception lException) 
{
            logger.error("Error while fetching template from database ", 
            lException);
        }
        finally 
        {
            try 
{
                // The statement is closed before its connection.
                if (lStatement != null)
                {
          lStatement.close();
        }
                if (lConnection != null)
                {
          lConnection.close();
        }
            }
            catch (SQLException lSQLException) 
{
                logger.error("Error while fetching template from database ", 
                lSQLException);
            }
        }
        return lContents;
    }

    /**
     * Stores the message for later sending, using the caller's connection without closing it. An
     * insert failure is printed and rethrown.
     */
    public void addScheduledMessage(Connection pConnection, String pType, 
    Long pCreatorId, String pTemplate, Map<String, Object> pDataValues,
            String pClientCode) throws SQLException
{
        MessageDataBean lMessageDataBean = new MessageDataBean();
        lMessageDataBean.setReferenceKey(pClientCode);
        lMessageDataBean.setType(pType);

        String lDataJson = new JsonBuilder(pDataValues).toString();

        int lLimitMultiple = 4000;
        int lStartIndex = 0;
        int lEndIndex = 4000;
        int lLimit = lLimitMultiple;

        String lData;

        String[] lDataArray = new String[3];

        // Split the JSON into up to three chunks of lLimitMultiple characters
        for (int lPtr = 0; lPtr < 3; lPtr++) 
{
            // Each chunk is 4000 characters or less. For a 9500-character JSON the chunks are
            // [0,4000), [4000,8000) and [8000,9500). Anything past 12000 characters is not stored.
            if (lDataJson.length() > lLimit) 
{
                lEndIndex = lLimit;
            }
            else 
{
                // Once the JSON is used up, start equals end, so the remaining chunks are empty
                // strings rather than null. A 3000-character JSON gives one full chunk and two
                // empty ones.
                lEndIndex = lDataJson.length();
            }

            System.out.println("lStartIndex " + lStartIndex + " lEndIndex " + 
            lEndIndex);

            lData = lDataJson.substring(lStartIndex, lEndIndex);

            lDataArray[lPtr] = lData;

            System.out.println("lData.length() " + lData.length());

            lStartIndex = lEndIndex;
            lLimit = lEndIndex + lLimitMultiple;
        }

        lMessageDataBean.setData1(lDataArray[0]);
        lMessageDataBean.setData2(lDataArray[1]);
        lMessageDataBean.setData3(lDataArray[2]);

        lMessageDataBean.setTemplate(pTemplate);
        lMessageDataBean.setRecordTime(new Timestamp(System.
        currentTimeMillis()));
        // Starts with a count of zero and pending status.
        lMessageDataBean.setCount(new Long(0));
        lMessageDataBean.setRecordCreator(pCreatorId);
        lMessageDataBean.setStatus(MessageDataBean.STATUS_PENDING);

        MessageDataDAO lMessageDataDAO = new MessageDataDAO();
        try 
{
            lMessageDataDAO.insert(pConnection, lMessageDataBean);
        }
        catch (SQLException e) 
        {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     * This inner class MessageBean is used to store template name and data
     * values for template.
     */
    public static class MessageBean 
{
        private String template;
        private Map<String, Object> dataValues;

        public MessageBean(String pTemplate, Map<String, Object> pDataValues) 
{
            this.template = pTemplate;
            this.dataValues = pDataValues;
        }

        public String getTemplate() 
{
            return template;
        }

        public Map<String, Object> getDataValues() 
{
            return dataValues;
        }

    }

}
