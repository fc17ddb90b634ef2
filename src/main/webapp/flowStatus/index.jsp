<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flow runs</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/flow?method=index">Flows</a></p>
<form action="/flowStatus" method="get"><input type="hidden" name="method" value="<c:out value='${pager.params.method}'/>">
<c:if test="${not empty pager.params.id}"><input type="hidden" name="id" value="<c:out value='${pager.params.id}'/>"></c:if>
Flow name <input name="flowName" value="<c:out value='${pager.params.flowName}'/>"> Project id <input name="projectId" size="4" value="<c:out value='${pager.params.projectId}'/>"><button>Search</button></form>
<table border="1">
<tr><th>Flow</th><th>Project</th><th>Node</th><th>Period</th><th>Status</th><th>Started</th><th>Stopped</th><th></th></tr>
<c:forEach items="${pager.list}" var="s">
<tr><td>${s.flowName}</td><td>${s.projectName}</td><td><c:out value="${s.nodeInfo}"/></td><td><c:out value="${s.period}"/></td>
<td><c:out value="${s.periodStatus}"/></td><td><c:out value="${s.runTime}"/></td><td><c:out value="${s.stopTime}"/></td>
<td><a href="/flowStatus?method=history&flowId=${s.flowId}">History</a> <a href="/flowStatus?method=history2&flowId=${s.flowId}">Current run</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>
<c:if test="${pager.offset > 0}"> <a href="/flowStatus?method=<c:out value='${pager.params.method}'/>&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/flowStatus?method=<c:out value='${pager.params.method}'/>&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
