<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Task groups</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/task?method=index">Tasks</a> | <a href="/user/taskGroup?method=edit">New group</a></p>
<form action="/user/taskGroup" method="get"><input type="hidden" name="method" value="index">
Name <input name="name" value="${pager.params.name}"><button>Search</button></form>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Created by</th><th></th></tr>
<c:forEach items="${pager.list}" var="g">
<tr><td>${g.id}</td><td>${g.name}</td><td>${g.createUsername}</td>
<td><a href="/user/taskGroup?method=edit&id=${g.id}">Edit</a> <a href="/user/taskGroup?method=deleteById&id=${g.id}" onclick="return confirm('Delete?')">Delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>
<c:if test="${pager.offset > 0}"> <a href="/user/taskGroup?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/user/taskGroup?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
