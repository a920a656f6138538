/*
 * Servlet filter that adds a fixed set of response headers to each request before passing it down
 * the chain. The header list is built once in init, from the headers init parameter or from
 * built-in cache and framing defaults, and is then read on every request.
 */
package com.meltara.common.http.filter;

import com.meltara.common.utilities.CommonUtilities;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Generic filter for JSP files to ensure that browser caching can be stopped
 * and also to increase the security by X_FRAME header
 */
public class JSPFilter
    implements Filter
{
    private ConcurrentLinkedQueue<String[]> headers;

    public void init(FilterConfig filterConfig)
        throws ServletException
    {
        // Each entry is a pair: element 0 is the header name and element 1 its value.
        headers = new ConcurrentLinkedQueue<String[]>();

        // Headers are configured as "name|value~name|value..."
        String lHeader = filterConfig.getInitParameter("headers");
        if (CommonUtilities.hasValue(lHeader))
        {
            String[] lHeaders = CommonUtilities.splitString(lHeader, "~");
            for (String lTmp : lHeaders)
            {
                String[] lTmp1 = CommonUtilities.splitString(lTmp, "|");
                // Entries need both a non-empty name and a non-empty value, and parts after the
                // second are ignored. If no entry passes, no headers are added at all.
                if (lTmp1.length >= 2 && CommonUtilities.hasValue(lTmp1[0])
                    && CommonUtilities.hasValue(lTmp1[1]))
                {
                    headers.add(lTmp1);
                }
            }
        }
        else
        {
            // Used only when the init parameter is absent or has no value. Both Cache-control
            // values are sent because addHeader adds a header rather than replacing one.
            headers.add(new String[] { "Cache-control", "no-store" });
            headers.add(new String[] { "Cache-control", "no-cache" });
            headers.add(new String[] { "X-FRAME-OPTIONS", "SAMEORIGIN" });
        }
    }

    public void destroy()
    {

    }

    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
        throws IOException, ServletException
    {

        for (String[] lHeader : headers)
        {
            ( (HttpServletResponse)response ).addHeader(lHeader[0],
                                                        lHeader[1]);
        }
        chain.doFilter(request, response);
    }

}
