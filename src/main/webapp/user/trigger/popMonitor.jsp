<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Pick a monitor</title></head>
<body>
<form method="get" action="/user/monitor">
  <input type="hidden" name="method" value="popIndex"><input type="hidden" name="m1_name" value="${pager.params.m1_name}">
  Name <input name="name" value="${pager.params.name}"> <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>index</th></tr>
<c:forEach items="${pager.list}" var="m">
<tr><td><c:out value="${m.id}"/></td><td>${m.name}</td><td>${m.type}</td><td>${m.index}</td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/user/monitor?method=popIndex&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/monitor?method=popIndex&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
