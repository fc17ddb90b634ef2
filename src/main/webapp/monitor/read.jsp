<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Component config file</title></head>
<body>
<h1>Config file of session ${param.sessionId}</h1>
<p><a href="/monitor/index.jsp">Component monitors</a></p>
<form method="post" action="/monitor">
  <input type="hidden" name="op" value="writer"><input type="hidden" name="sessionId" value="${param.sessionId}">
  <textarea name="confLines" rows="20" cols="80"><c:out value="${confLines}"/></textarea><br>
  <button>Write the file</button> <a href="/monitor?op=read&sessionId=${param.sessionId}">Read again</a>
</form>
</body></html>
