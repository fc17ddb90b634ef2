<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Projects</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/user/project?method=edit">New project</a></p>
<form action="/user/project" method="get"><input type="hidden" name="method" value="index">
Name <input name="name" value="${pager.params.name}"> <input type="submit" value="Search"></form>
<table border="1">
<tr><th>id</th><th>name</th><th>created by</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="p">
<tr><td><c:out value="${p.id}"/></td><td>${p.name}</td><td>${p.createUsername}</td>
<td><c:out value="${p.createTime}"/></td>
<td><a href="/user/project?method=edit&id=${p.id}&name=${p.name}">edit</a>
<a href="/user/project?method=deleteById&id=${p.id}">delete</a></td></tr>
</c:forEach>
</table>
<p><c:out value="${pager.total}"/> in all.
<c:if test="${pager.offset > 0}"><a href="/user/project?method=index&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/project?method=index&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
