<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Dictionaries</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/user/keyvalue?method=edit">New dictionary</a></p>
<table border="1">
<tr><th>id</th><th>field</th><th></th></tr>
<c:forEach items="${pager.list}" var="k">
<tr><td><c:out value="${k.id}"/></td><td>${k.field}</td>
<td><a href="/user/keyvalue?method=getKvById&id=${k.id}">entries</a>
<a href="/user/keyvalue?method=edit&id=${k.id}">edit</a>
<a href="/user/keyvalue?method=deleteById&id=${k.id}">delete</a></td></tr>
</c:forEach>
</table>
<p><c:out value="${pager.total}"/> in all.
<c:if test="${pager.offset > 0}"><a href="/user/keyvalue?method=index&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/keyvalue?method=index&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
