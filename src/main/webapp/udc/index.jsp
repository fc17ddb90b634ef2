<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>User-defined components</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/udc?method=edit">New component</a></p>
<h1>User-defined components</h1>
<form method="get" action="/udc"><input type="hidden" name="method" value="index">
Name <input name="name" value="${param.name}"> <button>Search</button></form>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>version</th><th>status</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="u">
<tr><td>${u.id}</td><td>${u.name}</td><td>${u.type}</td><td>${u.version}</td>
<td><c:out value="${u.status}"/></td><td><c:out value="${u.createTime}"/></td>
<td><a href="/udc?method=edit&id=${u.id}">Edit</a> <a href="/udc?method=deleteById&id=${u.id}">Delete</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} components.
<c:if test="${pager.offset > 0}"><a href="/udc?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/udc?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
