<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data categories</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/dataCategory?method=mainTree">category tree</a> (JSON)</p>
<form action="/dataCategory" method="post"><input type="hidden" name="method" value="save">
New top-level category <input name="name"> <input type="submit" value="Save"></form>
<form action="/dataCategory" method="post"><input type="hidden" name="method" value="newChild">
New category under id <input name="pid" size="4"> named <input name="insertName"> <input type="submit" value="Add"></form>
<form action="/dataCategory" method="post"><input type="hidden" name="method" value="editChild">
Rename id <input name="id" size="4"> (parent <input name="editPid" size="4">) to <input name="editName"> <input type="submit" value="Rename"></form>
<form action="/dataCategory" method="post"><input type="hidden" name="method" value="deleteNode">
Delete id <input name="id" size="4"> (parent <input name="pid" size="4">) <input type="submit" value="Delete"></form>
<form action="/dataCategory" method="get"><input type="hidden" name="method" value="selectNode">
What category id <input name="id" size="4"> holds <input type="submit" value="Show"></form>
<form action="/dataCategory" method="get"><input type="hidden" name="method" value="index">
Data models of category id <input name="categoryId" size="4"> <input type="submit" value="List"></form>
<table border="1">
<tr><th>id</th><th>index</th><th>table</th><th>category</th><th>created by</th></tr>
<c:forEach items="${pager.list}" var="e">
<tr><td><c:out value="${e.id}"/></td><td>${e.indexName}</td><td>${e.tableName}</td>
<td><c:out value="${e.categoryId}"/></td><td>${e.createAccount}</td></tr>
</c:forEach>
</table>
<p><c:out value="${pager.total}"/> in all.</p>
</body></html>
