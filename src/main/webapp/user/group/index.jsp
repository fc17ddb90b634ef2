<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>User groups</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>User groups</h1>
<form method="get" action="/user/group">
  <input type="hidden" name="method" value="index">
  Name <input name="name" value="${param.name}"> <button>Search</button>
</form>
<p><a href="/user/group?method=edit">New group</a></p>
<table border="1">
<tr><th>id</th><th>name</th><th>space</th><th></th></tr>
<c:forEach items="${pager.list}" var="g">
<tr><td>${g.id}</td><td>${g.name}</td><td>${g.total} ${g.unit}</td>
  <td><a href="/user/group?method=deleteById&id=${g.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} groups.
<c:if test="${pager.offset > 0}"><a href="/user/group?method=index&name=${param.name}&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/group?method=index&name=${param.name}&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
