<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map" %>
<%-- The reply page of an upload: the batch job log of the job the upload started. --%>
<%
    Map lAttributes = (Map) request.getAttribute("Attrib");
    Object lBatchJobLog = (lAttributes == null) ? null : lAttributes.get("BatchJobLog");
%>
<html>
<head><title>Upload</title></head>
<body>
<h3>Upload</h3>
<pre id="BatchJobLog"><%= (lBatchJobLog == null) ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(lBatchJobLog.toString()) %></pre>
</body>
</html>
