package com.meltara.common.base;

import com.meltara.common.utilities.CommonUtilities;

import java.util.HashMap;

import org.apache.log4j.Logger;

/************************************************************************************
* MessageBeanFactory is the class which acts as the message bean factory for all the
* message beans used. This implements a singleton model hence care should be taken not
* use the constructor to create the beans
************************************************************************************/
public class MessageBeanFactory
{
    public static Logger logger = Logger.getLogger(MessageBeanFactory.class);
    /**
     * Stays null until getInstance(Class) succeeds, so getInstance() returns null before that.
     */
    private static volatile MessageBeanFactory theInstance;

    protected HashMap messageBeanHash;

    // Singleton access
    public static MessageBeanFactory getInstance(Class pClass)
    {
        // Only the first successful call's class is used; later calls ignore pClass and return the
        // existing instance.
        if(theInstance == null)
        {
            synchronized (MessageBeanFactory.class)
            {
                if(theInstance == null)
                {
                    try
                    {
                        // pClass must be a MessageBeanFactory with an accessible no-arg
                        // constructor; otherwise the error is logged, null is returned and a later
                        // call may try again.
                        MessageBeanFactory lMessageBeanFactory = (MessageBeanFactory) pClass.newInstance();
                        lMessageBeanFactory.initialize();

                        // Assigned only after initialize() completes, so a failing initialize
                        // leaves the instance null.
                        theInstance = lMessageBeanFactory;
                    }
                    catch (Exception lException)
                    {
                        logger.error("Error while instantiating MessageBeanFactory", lException);
                    }
                 }
            }
        }

        return theInstance;
    }

    // Normal operation access
    public static MessageBeanFactory getInstance()
    {
        return theInstance;
    }

    // No other instantiation allowed
    protected MessageBeanFactory()
    {
        messageBeanHash = new HashMap();
        // The common response code is always registered; subclasses can add their own codes to
        // this map.
        messageBeanHash.put(CommonResponseMessageBean.MESSAGE_CODE, CommonResponseMessageBean.class);
    }

    // No initialization for the base case
    public void initialize()
    {
    }

    // Method to get the required MessageBean
    public IMessageBean getMessageBean(String pMessageCode)
    {
        IMessageBean lMessageBean = null;

        try
        {
            // Unknown codes give null; each call builds a new bean.
            Class lClass = (Class) messageBeanHash.get(pMessageCode);
            if(lClass != null)
            {
                lMessageBean = (IMessageBean) lClass.newInstance();
            }
        }
        catch(Exception lException)
        {
            logger.error("Error while instantiating messagebean " + pMessageCode, lException);
        }
        return lMessageBean;
    }

    // Method to get the message bean from a pipe separated string
    public IMessageBean getMessageBeanFromMessage(String pMessage)
    {
        // The first field is the message code; the whole array, code included, is handed to fill.
        String[] lFields = CommonUtilities.splitString(pMessage, "|");
        IMessageBean lMessageBean = getMessageBean(lFields[0]);
        if(lMessageBean != null)
        {
            lMessageBean.fill(lFields, null);
        }
        return lMessageBean;
    }
}
