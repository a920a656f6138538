<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Login</title></head>
<body><h3>You are logged in.</h3></body>
</html>
