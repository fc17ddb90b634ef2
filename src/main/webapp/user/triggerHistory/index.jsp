<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Trigger history</title></head>
<body>
<h1>Trigger ${pager.params.triggerId}: history</h1>
<p><a href="/user/trigger?method=index">Triggers</a></p>
<table border="1">
<tr><th>id</th><th>fired at</th></tr>
<c:forEach items="${pager.list}" var="h">
<tr><td><c:out value="${h.id}"/></td><td><c:out value="${h.triggerDateTime}"/></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/user/triggerHistory?method=index&triggerId=${pager.params.triggerId}&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/triggerHistory?method=index&triggerId=${pager.params.triggerId}&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
