<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Triggers</title></head>
<body>
<h1>Triggers</h1>
<p><a href="/index.jsp">Home</a> | <a href="/user/trigger?method=edit">New trigger</a> | <a href="/user/monitor?method=index">Monitors</a></p>
<form method="get" action="/user/trigger">
  <input type="hidden" name="method" value="index">
  Name <input name="name" value="${name}">
  Priority <select name="priority"><option value="">any</option><option>high</option><option>middle</option><option>low</option></select>
  <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>name</th><th>priority</th><th>period</th><th>cron</th><th>status</th><th>node</th><th>fired</th><th></th></tr>
<c:forEach items="${pager.list}" var="t">
<tr><td><c:out value="${t.id}"/></td><td>${t.name}</td><td>${t.priority}</td>
<td>${t.periodType}</td><td>${t.cron}</td><td><c:out value="${t.status}"/></td>
<td>${t.nName} ${t.nIp}<c:if test="${not empty t.nPort}">:<c:out value="${t.nPort}"/></c:if></td>
<td><c:out value="${t.triggerDateTime}"/></td>
<td><a href="/user/trigger?method=changeOnLine&id=${t.id}&onLine=on" target="answer">on</a>
 <a href="/user/trigger?method=changeOnLine&id=${t.id}&onLine=off" target="answer">off</a>
 <a href="/user/trigger?method=edit&id=${t.id}">edit</a>
 <a href="/user/triggerHistory?method=index&triggerId=${t.id}">history</a>
 <a href="/user/trigger?method=deleteById&id=${t.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/user/trigger?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/trigger?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
<p>Answer of on/off (status "0" = the node took it):</p>
<iframe name="answer" style="width:100%;height:4em"></iframe>
</body></html>
