<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Tasks</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/task?method=edit">New task</a> | <a href="/user/taskGroup?method=index">Task groups</a></p>
<form action="/task" method="get"><input type="hidden" name="method" value="index">
Name <input name="name" value="${pager.params.name}">
On line <select name="onLine"><option value="">all</option><option value="on">on</option><option value="off">off</option><option value="add">new</option></select><button>Search</button></form>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Type</th><th>On line</th><th>Status</th><th>Last period</th><th></th></tr>
<c:forEach items="${pager.list}" var="t">
<tr><td>${t.id}</td><td>${t.name}</td><td><c:out value="${t.typeText}"/></td><td><c:out value="${t.onLineText}"/></td>
<td><c:out value="${t.statusText}"/></td><td><c:out value="${t.period}"/></td>
<td><a href="/task?method=edit&id=${t.id}">Edit</a>
 <a href="/task?method=changeOnLine&id=${t.id}&type=dataSource&onLine=on">On line</a>
 <a href="/task?method=changeOnLine&id=${t.id}&type=dataSource&onLine=off">Off line</a>
 <a href="/task?method=changeStatus&id=${t.id}&status=running">Run</a>
 <a href="/task?method=deleteById&id=${t.id}" onclick="return confirm('Delete?')">Delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>
<c:if test="${pager.offset > 0}"> <a href="/task?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/task?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
