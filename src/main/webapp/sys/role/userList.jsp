<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Users of a role</title></head>
<body>
<p><a href="/role?method=index">Roles</a></p>
<h1>Users of role ${pager.params.roleName}</h1>
<table border="1">
<tr><th>id</th><th>account</th><th>nickname</th><th>email</th><th></th></tr>
<c:forEach items="${pager.list}" var="u">
<tr><td>${u.id}</td><td>${u.username}</td><td>${u.nickname}</td><td>${u.email}</td>
  <td><a href="/role?method=cancelRole&userId=${u.id}">take the role away</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} users.
<c:if test="${pager.offset > 0}"><a href="/role?method=userList&roleId=${param.roleId}&roleName=${pager.params.roleName}&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/role?method=userList&roleId=${param.roleId}&roleName=${pager.params.roleName}&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
