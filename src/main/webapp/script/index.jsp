<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Scripts</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/script?method=edit">New script</a></p>
<h1>Scripts</h1>
<form method="get" action="/script"><input type="hidden" name="method" value="index">
Name <input name="name" value="${param.name}"> <button>Search</button></form>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>version</th><th>status</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="s">
<tr><td>${s.id}</td><td>${s.name}</td><td>${s.type}</td><td>${s.version}</td>
<td><c:out value="${s.status}"/></td><td><c:out value="${s.createTime}"/></td>
<td><a href="/script?method=edit&id=${s.id}">Edit</a> <a href="/script?method=deleteById&id=${s.id}">Delete</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} scripts.
<c:if test="${pager.offset > 0}"><a href="/script?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/script?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
