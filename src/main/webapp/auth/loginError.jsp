<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Login</title></head>
<body><h3>The login failed.</h3></body>
</html>
