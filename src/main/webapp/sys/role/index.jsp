<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Roles</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>Roles</h1>
<form method="get" action="/role">
  <input type="hidden" name="method" value="index">
  Name <input name="name" value="${param.name}"> <button>Search</button>
</form>
<p><a href="/role?method=edit">New role</a></p>
<table border="1">
<tr><th>id</th><th>name</th><th>description</th><th>status</th><th></th></tr>
<c:forEach items="${pager.list}" var="r">
<tr><td>${r.id}</td><td>${r.name}</td><td>${r.desc}</td><td><c:out value="${r.status}"/></td>
  <td><a href="/role?method=edit&roleId=${r.id}&name=${r.name}">edit</a>
  <a href="/role?method=userList&roleId=${r.id}&roleName=${r.name}">users</a>
  <a href="/role?method=onlineRole&roleId=${r.id}">enable</a> <a href="/role?method=offlineRole&roleId=${r.id}">disable</a>
  <a href="/role?method=deleteById&id=${r.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} roles.
<c:if test="${pager.offset > 0}"><a href="/role?method=index&name=${param.name}&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/role?method=index&name=${param.name}&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
