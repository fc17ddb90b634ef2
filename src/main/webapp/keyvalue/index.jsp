<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% request.setAttribute("list", com.belratix.realTime.services.db.KeyValueServices.selectList(((com.belratix.realTime.services.db.bean.UserInfo) session.getAttribute("session_userInfo")).getId())); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Value mapping</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<table border="1"><tr><th>data source</th><th>key</th><th>value</th></tr>
<c:forEach items="${list}" var="k">
<tr><td><a href="/keyvalue/index.jsp?dsId=${k.dsId}">${k.dsId}</a></td><td>${k.key}</td><td>${k.value}</td></tr>
</c:forEach>
</table>
<p>Value mapping of data source ${param.dsId}</p>
<form action="/keyvalue" method="post">
<input type="hidden" name="method" value="save">
Data source id <input name="dsId" value="${param.dsId}">
<table border="1"><tr><th>key</th><th>value</th></tr>
<c:forEach items="${list}" var="k"><c:if test="${k.dsId == param.dsId}">
<tr><td><input type="hidden" name="id" value="${k.id}"><input name="key" value="${k.key}"></td><td><input name="value" value="${k.value}"></td></tr>
</c:if></c:forEach>
<c:forEach begin="1" end="5">
<tr><td><input type="hidden" name="id" value="0"><input name="key"></td><td><input name="value"></td></tr>
</c:forEach>
</table>
<input type="submit" value="Save">
</form>
</body></html>
