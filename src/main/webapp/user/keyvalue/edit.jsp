<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% if (request.getParameter("id") != null) { int id = Integer.valueOf(request.getParameter("id"));
	request.setAttribute("kv", com.belratix.realTime.services.db.KeyValueMainServices.selectById(id)); request.setAttribute("items", com.belratix.realTime.services.db.KeyValueItemServices.selectList(id)); } %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Dictionary</title></head>
<body>
<form action="/user/keyvalue" method="post">
<input type="hidden" name="method" value="save">
<input type="hidden" name="kvMainId" value="${param.id}">
Field <input name="field" value="${kv.field}"><br>
<table border="1"><tr><th>key</th><th>value</th></tr>
<c:forEach items="${items}" var="i">
<tr><td><input type="hidden" name="id" value="${i.id}"><input name="key" value="${i.key}"></td><td><input name="value" value="${i.value}"></td></tr>
</c:forEach>
<c:forEach begin="1" end="5">
<tr><td><input type="hidden" name="id" value="0"><input name="key"></td><td><input name="value"></td></tr>
</c:forEach>
</table>
<input type="submit" value="Save">
</form>
</body></html>
