/*
 * Maps request paths onto configured forward targets and turns path segments into request
 * parameters. At init, each registry entry under common.resturl becomes a template: the key is a
 * base path, and the value is a forward url with an optional query of fixed values or $n
 * references. A request is matched by trying its first one, two, then three path segments as a
 * key. A match forwards a wrapped request carrying the template's parameters; anything else goes
 * down the chain unchanged.
 */
package com.meltara.common.http.filter;

import com.meltara.common.http.DefaultHttpRequestWrapper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

// A filter to simulate RESTful url handling
public class RestFilter
    implements Filter
{
    // Registry key holding the REST url templates.
    public static final String REGISTRY_RESTURL = "common.resturl";

    public static final String URL_SEPARATOR = "/";

    // Used to hold the template configurations.
    private ConcurrentHashMap<String, TemplateConfigBean> templateConfigsHash;

    public void destroy()
    {
    }

    public void doFilter(ServletRequest pRequest,
                         ServletResponse pResponse,
                         FilterChain pChain)
        throws IOException, ServletException
    {

        // Check if the url matches any configured pattern
        HttpServletRequest lRequest = (HttpServletRequest)pRequest;
        DefaultHttpRequestWrapper lRequestWrapper = new DefaultHttpRequestWrapper(lRequest);

        String lServletPath = lRequest.getServletPath();
        // A path such as /api/users/42 splits into an empty first element followed by api, users
        // and 42, so real segments start at index 1. String.split drops trailing empty parts.
        String[] lParts = lServletPath.split(URL_SEPARATOR);
        int lPartsLength = lParts.length;
        StringBuilder lKey = new StringBuilder();
        TemplateConfigBean lTemplateConfigBean = null;
        // Search For base url.
        int lPartsPtr = 1;
        // The increment runs once more after a match before the condition ends the loop, so
        // lPartsPtr ends as the index of the first segment after the matched base. Keys must
        // therefore look like /api or /api/users.
        for (; lPartsPtr <= 3 && lPartsPtr < lPartsLength
            && lTemplateConfigBean == null; lPartsPtr++)
        {
            lKey.append(URL_SEPARATOR).append(lParts[lPartsPtr]);
            lTemplateConfigBean = templateConfigsHash.get(lKey.toString());
        }

        if (lTemplateConfigBean == null)
        {
            // The request does not match any template pattern, pass it on.
            pChain.doFilter(pRequest, pResponse);
        }
        else
        {
            RequestDispatcher lRequestDispatcher = pRequest.getRequestDispatcher(lTemplateConfigBean.forwardUrl);

            // We have to add the parameters.
            if (lTemplateConfigBean.paramList != null)
            {
                for (TemplateParamBean lParamBean : lTemplateConfigBean.paramList)
                {
                    if (lParamBean != null
                        && CommonUtilities.hasValue(lParamBean.paramName))
                    {
                        // Example: key /api with template /handler.jsp?id=$1&mode=view on path
                        // /api/users/42 matches at index 1 and leaves lPartsPtr at 2. id then
                        // takes index 3, which is 42, and mode takes view. On /api/users, index 3
                        // is past the end, so id gets the null paramValue.
                        int lEffectiveIndex = lParamBean.paramIndex + lPartsPtr;
                        String lParamValue = null;
                        if (lParamBean.paramIndex >= 0
                            && lEffectiveIndex < lPartsLength)
                        {
                            lParamValue = lParts[lEffectiveIndex];
                        }
                        else
                        {
                            lParamValue = lParamBean.paramValue;
                        }
                        lRequestWrapper.addParameter(lParamBean.paramName,
                                                     lParamValue);
                    }
                }
            }

            //Let us Now Forward the request.
            lRequestDispatcher.forward(lRequestWrapper, pResponse);
        }
    }

    public void init(FilterConfig pFilterConfig)
        throws ServletException
    {
        HashMap<String, String> lTemplates = RegistryHelper.getInstance().getStringHash(REGISTRY_RESTURL);

        templateConfigsHash = new ConcurrentHashMap<String, TemplateConfigBean>();

        if (lTemplates != null)
        {
            for (final String lKey : lTemplates.keySet())
            {
                String lTemplate = lTemplates.get(lKey);
                if (lTemplate != null)
                {
                    templateConfigsHash.put(lKey,
                                            new TemplateConfigBean(lTemplate));
                }
            }
        }

    }

    /*
     * Class to hold configuration details for a template.
     */
    private static final class TemplateConfigBean
    {

        private String forwardUrl;
        private TemplateParamBean[] paramList;

        public TemplateConfigBean(String pTemplate)
        {
            int lPos = pTemplate.indexOf("?");
            forwardUrl = pTemplate;
            paramList = null;
            // A ? at index 0, or no ? at all, keeps the whole template as the forward url and
            // leaves paramList null.
            if (lPos > 0)
            {
                forwardUrl = pTemplate.substring(0, lPos);
                String lQueryString = pTemplate.substring(lPos + 1);
                if (CommonUtilities.hasValue(lQueryString))
                {
                    String[] lParams = lQueryString.split("&");
                    int lCount = lParams.length;
                    paramList = new TemplateParamBean[lCount];
                    for (int lPtr = 0; lPtr < lCount; lPtr++)
                    {
                        paramList[lPtr] = new TemplateParamBean(lParams[lPtr]);
                    }
                }
            }
        }
    }

    /*
     * Class to hold configuration details for a template's parameter.
     * A value of the form "$n" refers to the n-th path part after the matched base url.
     */
    private static final class TemplateParamBean
    {
        private String paramName;
        private int paramIndex;
        private String paramValue;

        public TemplateParamBean(String pParam)
        {
            int lPos = pParam.indexOf("=");
            paramName = pParam;
            paramIndex = -1;
            paramValue = null;
            // An entry with no = after its first character is taken whole as the name, with index
            // -1 and a null value. If that name has a value, the filter adds it with null.
            if (lPos > 0)
            {
                paramName = pParam.substring(0, lPos);
                String lParamValue = pParam.substring(lPos + 1);
                if (lParamValue.startsWith("$"))
                {
                    // A $ followed by anything but an integer throws NumberFormatException here,
                    // and it escapes init through the TemplateConfigBean constructor.
                    paramIndex = Integer.parseInt(lParamValue.substring(1));
                }
                else
                {
                    paramValue = lParamValue;
                }
            }
        }
    }

}
