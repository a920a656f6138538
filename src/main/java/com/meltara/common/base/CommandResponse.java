/*
 * Collects what a command sends back: text or bytes with a mime type, an optional exception, one
 * header pair, lists of message beans and strings, and a JSP name with attributes to forward to.
 * Each list is created on its first add, so its getter returns null while nothing has been added.
 * No method here checks whether the text, bytes and forward fields agree with one another.
 */
package com.meltara.common.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CommandResponse
{
  private String responseText;
  private byte[] responseBytes;
  private String mimeType;
  private String[] header;
  private CommandException commandException;
  private ArrayList messageBeans;
  private ArrayList messageStrings;
  private HashMap attributes;
  private String forwardJsp;
  private int splitSize;

  public CommandResponse()
  {
  }

  public CommandException getCommandException()
  {
    return commandException;
  }

  public void setCommandException(CommandException pException)
  {
    commandException = pException;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public void setMimeType(String pMimeType)
  {
    mimeType = pMimeType;
  }

  public byte[] getResponseBytes()
  {
    return responseBytes;
  }

  public void setResponseBytes(byte[] pResponseBytes)
  {
    responseBytes = pResponseBytes;
  }

  public String getResponseText()
  {
    return responseText;
  }

  public void setResponseText(String pResponseText)
  {
    responseText = pResponseText;
  }

  public int getSplitSize()
  {
      return splitSize;
  }

  public void setSplitSize(int pSplitSize)
  {
      splitSize = pSplitSize;
  }
  
  public void addMessageBean(IMessageBean pMessageBean)
  {
      if (messageBeans == null)
      {
          messageBeans = new ArrayList();
      }
      messageBeans.add(pMessageBean);
  }

  /**
   * Copies the collection's ordered view, so the collection must have been built with list mode
   * on; otherwise addAll receives null and throws.
   */
  public void addMessageBean(CommonCollection pMessageBeanList)
  {
      if (messageBeans == null)
      {
          messageBeans = new ArrayList();
      }
      messageBeans.addAll(pMessageBeanList.getOrderedCollection());
  }

  public void addMessageBean(Collection pMessageBeanList)
  {
      if (messageBeans == null)
      {
          messageBeans = new ArrayList();
      }
      messageBeans.addAll(pMessageBeanList);
  }
  
  public void addMessageString(String pString)
  {
      if (messageStrings == null)
      {
          messageStrings = new ArrayList();
      }
      messageStrings.add(pString);
  }

  public void addMessageString(Collection pStringList)
  {
      if (messageStrings == null)
      {
          messageStrings = new ArrayList();
      }
      messageStrings.addAll(pStringList);
  }
  
  public ArrayList getMessageStrings()
  {
      return messageStrings;
  }

  public ArrayList getMessageBeans()
  {
    return messageBeans;
  }


  /**
   * Replaces any earlier header with a new two-element array, so only the last pair added is kept.
   */
  public void addHeader(String pHeader1, String pHeader2)
  {
      header = new String[2];
      header[0] = pHeader1;
      header[1] = pHeader2;
  }
  
  public String[] getHeader()
  {
      return header;
  }
  
  public HashMap getAttributes()
  {
    return attributes;
  }

  public void setAttributes(HashMap pAttributes)
  {
    attributes = pAttributes;
  }

  public String getForwardJsp()
  {
    return forwardJsp;
  }

  public void setForwardJsp(String pForwardJsp)
  {
    forwardJsp = pForwardJsp;
  }

  /**
   * Sets both forward fields in one call; either may be null.
   */
  public void setForwardDetails(String pForwardJsp,HashMap pAttributes)
  {
    forwardJsp = pForwardJsp;
    attributes = pAttributes;
  }
}
