<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Users</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>Users</h1>
<form method="get" action="/manage/user">
  <input type="hidden" name="method" value="index">
  Account <input name="name" value="${param.name}"> <button>Search</button>
</form>
<p><a href="/manage/user?method=edit">New user</a></p>
<table border="1">
<tr><th>id</th><th>account</th><th>nickname</th><th>email</th><th>role</th><th>organisation</th><th></th></tr>
<c:forEach items="${pager.list}" var="u">
<tr><td>${u.id}</td><td>${u.username}</td><td>${u.nickname}</td><td>${u.email}</td>
  <td><c:out value="${u.roleId}"/></td><td><c:out value="${u.orgId}"/></td>
  <td><a href="/manage/user?method=edit&id=${u.id}">edit</a> <a href="/manage/user?method=deleteById&id=${u.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} users.
<c:if test="${pager.offset > 0}"><a href="/manage/user?method=index&name=${param.name}&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/manage/user?method=index&name=${param.name}&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
