<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flow period</title></head>
<body>
<c:set var="flowId"><c:out value="${pager.params.flowId}"/></c:set>
<c:set var="period"><c:out value="${pager.params.period}"/></c:set>
<p><a href="/flowStatus?method=history&flowId=${flowId}">Periods</a> | Flow ${pager.params.flowName} period ${period}
 | <a href="/flowStatus?method=run&id=${flowId}&period=${period}">Run</a> | <a href="/flowStatus?method=kill&id=${flowId}&period=${period}">Kill</a></p>
<table border="1">
<tr><th>Component</th><th>Status</th><th>Started</th><th>Stopped</th><th>Log</th></tr>
<c:forEach items="${pager.list}" var="p">
<tr><th colspan="5">Period <c:out value="${p.period}"/>: <c:out value="${p.periodStatus}"/>, <c:out value="${p.runTimeMin}"/> - <c:out value="${p.stopTimeMax}"/></th></tr>
<c:forEach items="${p.flowCompList}" var="s">
<c:set var="cperiod"><c:out value="${p.period}"/></c:set>
<tr><td><c:out value="${s.flowCompName}"/> (${s.flowCompId})</td><td><c:out value="${s.status}"/></td><td><c:out value="${s.runTime}"/></td><td><c:out value="${s.stopTime}"/></td>
<td><a href="/flowStatus?method=showLogClick&id=${flowId}&flowCompId=${s.flowCompId}&period=${cperiod}">Log</a></td></tr>
</c:forEach>
</c:forEach>
</table>
</body></html>
