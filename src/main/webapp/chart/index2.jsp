<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Saved charts</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/chart?method=index">New chart</a> | <a href="/dashBoard?method=index">Dashboard</a></p>
<form method="get" action="/chart"><input type="hidden" name="method" value="index2">Name <input name="name" value="${pager.params.name}"> <button>Search</button></form>
<h2>Charts (<c:out value="${pager.total}"/>)</h2>
<table border="1"><tr><th>Id</th><th>Name</th><th>Type</th><th>SQL</th><th>Owner</th><th></th></tr>
<c:forEach items="${pager.list}" var="ch"><tr><td><c:out value="${ch.id}"/></td><td>${ch.name}</td><td>${ch.chartType}</td>
<td>${ch.sql}</td><td>${ch.createUsername}</td>
<td><a href="/search?method=loadIndexData&amp;graphid=${ch.id}">Data</a>
<form method="post" action="/chart?method=deleteById"><input type="hidden" name="id" value="${ch.id}"><button>Delete</button></form></td></tr></c:forEach>
</table>
<p><c:if test="${pager.offset > 0}"><a href="/chart?method=index2&amp;name=${pager.params.name}&amp;pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/chart?method=index2&amp;name=${pager.params.name}&amp;pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
