/*
 * Maps template names to mail-sender classes and hands out a new sender per request. One subclass
 * is picked through getInstance(Class), which builds it by reflection and runs initialize() before
 * publishing it, while getInstance() returns that shared object or null before then. Senders
 * register under their getTemplate() value, and getMailSender and getTemplates build instances
 * from the stored class on demand.
 */
package com.meltara.common.messaging;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class BulkMailSenderFactory 
{
    public static Logger logger = Logger.getLogger(BulkMailSenderFactory.class);

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built factory.
     */
    private static volatile BulkMailSenderFactory theInstance;

    /**
     * Raw map from template name to the sender's Class, not to a sender object.
     */
    protected HashMap bulkMailSenderHash = new HashMap();

    public static BulkMailSenderFactory getInstance(Class pClass) 
    {
        if (theInstance == null) 
        {
            synchronized (BulkMailSenderFactory.class) 
        {
                if (theInstance == null) 
                {
                    try 
                            {
                                BulkMailSenderFactory lBulkMailSenderFactory = 
                (BulkMailSenderFactory) pClass.newInstance();
                                // initialize() runs before the assignment below, so other threads
                                // never see an uninitialised factory; if anything throws, the
                                // error is logged, theInstance stays null and a later call tries
                                // again.
                                lBulkMailSenderFactory.initialize();
                                theInstance = lBulkMailSenderFactory;
                            }
                            catch (Exception lException) 
                    {
                                logger.error("Error while instantiating BulkMailSenderFactory", 
                lException);
                            }

                }
            }
        }
        return theInstance;
    }

    public static BulkMailSenderFactory getInstance() 
    {
        return theInstance;
    }

    protected BulkMailSenderFactory() 
{
    }

    public void initialize() 
    {

    }

    public void registerMailSender(IBulkMailSender pBulkMailSender) 
    {
        // Ignored until a factory exists; a second sender with the same template keeps the first
        // class and is only logged.
        if (theInstance != null) 
{
            if (!theInstance.bulkMailSenderHash.containsKey(pBulkMailSender.getTemplate()))
            {
        bulkMailSenderHash.put(pBulkMailSender.getTemplate(), 
        pBulkMailSender.getClass());
      }
            else 
            {
                logger.info(new StringBuilder("Template : ").append
                (pBulkMailSender.getTemplate()).append(" already exists.").toString());
            }
        }
    }

    public IBulkMailSender getMailSender(String pTemplateName) 
    {
        IBulkMailSender lMailSender = null;
        try 
{
      Class lClass = (Class) bulkMailSenderHash.get(pTemplateName);
            if (lClass != null)
            {
        // Each call builds a new sender through the no-arg constructor; an unknown template or
        // failed construction returns null.
        lMailSender = (IBulkMailSender) lClass.newInstance();
      }
        }
        catch (Exception lException) 
        {
            logger.error(new StringBuilder("Error while instantiating messagebean ").
            append(pTemplateName).toString(), lException);
        }
        return lMailSender;
    }

    public HashMap<String, String> getTemplates() 
    {
        HashMap<String, String> lTemplates = new HashMap<String, String>();
        IBulkMailSender lTmpBulkMailSender = null;
        for (Object lTemplate : bulkMailSenderHash.keySet()) 
        {
            // A throwaway sender is built per key to read its template and description; keys whose
            // construction fails are left out.
            lTmpBulkMailSender = getMailSender(lTemplate.toString());

            if (lTmpBulkMailSender != null)
            lTemplates.put(lTmpBulkMailSender.getTemplate(), 
            lTmpBulkMailSender.getTemplateDescription());
        }
        return lTemplates;
    }

}
