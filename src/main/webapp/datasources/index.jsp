<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data sources</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/datasources/conn.jsp">New data source</a> | <a href="/datasources/upload/files.jsp">Upload</a></p>
<form action="/datasources" method="get">
<input type="hidden" name="method" value="index">
Name or tag <input name="keyword" value="${pager.params.keyword}">
Source <select name="source"><option value=""></option><option>upload</option><option>offLine</option><option>realTime</option></select>
Project id <input name="projectId" size="4" value="${pager.params.projectId}">
<input type="submit" value="Search">
</form>
<table border="1">
<tr><th>id</th><th>name</th><th>source</th><th>status</th><th>table</th><th>tags</th><th>project</th><th></th></tr>
<c:forEach items="${pager.list}" var="d">
<tr><td><c:out value="${d.id}"/></td><td>${d.name}</td><td><c:out value="${d.sourceText}"/></td>
<td><c:out value="${d.statusValue}"/></td><td>${d.tableName}</td><td>${d.tags}</td>
<td>${d.projectName}</td>
<td><a href="/datasources?method=edit&id=${d.id}">edit</a> <a href="/datasources?method=deleteById&id=${d.id}">delete</a></td></tr>
</c:forEach>
</table>
<p><c:out value="${pager.total}"/> in all.
<c:if test="${pager.offset > 0}"><a href="/datasources?method=index&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/datasources?method=index&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
