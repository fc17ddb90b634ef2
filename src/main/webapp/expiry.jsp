<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.belratix.realTime.services.listener.StartListener"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Licence</title></head>
<body>
<h1>The licence is not valid</h1>
<p><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(StartListener.expiryMessage)) %></p>
</body></html>
