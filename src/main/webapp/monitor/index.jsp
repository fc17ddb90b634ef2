<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% request.setAttribute("sessions", new java.util.ArrayList<Object>(com.belratix.realTime.monitor.impl.ServerHandler.sessionMap.values())); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Component monitors</title></head>
<body>
<h1>Component monitors</h1>
<p><a href="/index.jsp">Home</a></p>
<c:if test="${not empty exec_response}"><p>Last command ran: <c:out value="${exec_response}"/></p></c:if>
<table border="1">
<tr><th>session</th><th>address</th><th>component</th><th>pid</th><th>status</th><th>health</th><th></th></tr>
<c:forEach items="${sessions}" var="s">
<tr><td><c:out value="${s.sessionId}"/></td><td><c:out value="${s.remoteAddress}"/></td><td><c:out value="${s.nodeType}"/></td>
<td><c:out value="${s.pid}"/></td><td><c:out value="${s.status}"/></td><td><c:out value="${s.detail}"/></td>
<td><a href="/monitor?op=start&sessionId=${s.sessionId}">start</a> <a href="/monitor?op=stop&sessionId=${s.sessionId}">stop</a>
 <a href="/monitor?op=restart&sessionId=${s.sessionId}">restart</a> <a href="/monitor?op=read&sessionId=${s.sessionId}">config file</a></td></tr>
</c:forEach>
</table>
</body></html>
