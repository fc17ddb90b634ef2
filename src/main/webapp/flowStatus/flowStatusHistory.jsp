<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flow history</title></head>
<body>
<c:set var="flowId"><c:out value="${pager.params.flowId}"/></c:set>
<p><a href="/flowStatus?method=index">Runs</a> | Flow <a href="/flow/init.jsp?id=${flowId}">${pager.params.flowName}</a> periods</p>
<table border="1">
<tr><th>Period</th><th>Status</th><th>Started</th><th>Stopped</th><th></th></tr>
<c:forEach items="${pager.list}" var="s">
<c:set var="period"><c:out value="${s.period}"/></c:set>
<tr><td>${period}</td><td><c:out value="${s.periodStatus}"/></td><td><c:out value="${s.runTime}"/></td><td><c:out value="${s.stopTime}"/></td>
<td><a href="/flowStatus?method=history&flowId=${flowId}&period=${period}">Components</a>
 <a href="/flowStatus?method=run&id=${flowId}&period=${period}">Run</a> <a href="/flowStatus?method=kill&id=${flowId}&period=${period}">Kill</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>
<c:if test="${pager.offset > 0}"> <a href="/flowStatus?method=history&flowId=${flowId}&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/flowStatus?method=history&flowId=${flowId}&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
