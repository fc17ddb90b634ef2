<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Analytics history</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/analytics?method=edit">SQL analytics</a></p>
<h1>Analytics history</h1>
<table border="1">
<tr><th>id</th><th>model</th><th>SQL</th><th>account</th><th></th></tr>
<c:forEach items="${pager.list}" var="h">
<tr><td>${h.id}</td><td>${h.anaId}</td><td><c:out value="${h.sql}"/></td><td>${h.createAccount}</td>
<td><a href="/anaHistory?method=run&id=${h.id}&anaId=${h.anaId}">Open</a></td></tr>
</c:forEach>
</table>
<p>${pager.total} runs.
<c:if test="${pager.offset > 0}"><a href="/anaHistory?method=index&anaId=${param.anaId}&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/anaHistory?method=index&anaId=${param.anaId}&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
