<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Service nodes</title></head>
<body>
<h1>Service nodes</h1>
<p><a href="/index.jsp">Home</a> | <a href="/node?method=edit">Register a node</a> | <a href="/server?method=index">Servers</a></p>
<form method="get" action="/node">
  <input type="hidden" name="method" value="index">
  Name <input name="name" value="${pager.params.name}">
  Type <select name="type"><option value="">all</option>
  <c:forTokens items="node,elasticsearch,api" delims="," var="t"><option<c:if test="${pager.params.type == t}"> selected</c:if>><c:out value="${t}"/></option></c:forTokens></select>
  <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>server</th><th>address</th><th>link</th><th>service</th><th>flows</th><th></th></tr>
<c:forEach items="${pager.list}" var="n">
<tr><td><c:out value="${n.id}"/></td><td>${n.name}</td><td>${n.type}</td><td>${n.serverName}</td>
<td>${n.ip}:<c:out value="${n.port}"/></td><td><c:out value="${n.status}"/></td><td><c:out value="${n.startStopStatus}"/></td><td><c:out value="${n.flowNum}"/></td>
<td><a href="/node?method=edit&amp;id=${n.id}&amp;serverID=${n.serverID}&amp;type=${n.type}&amp;name=${n.name}&amp;port=${n.port}">edit</a>
<a href="/node?method=startNode&amp;nodeId=<c:out value='${n.id}'/>">start</a>
<a href="/node?method=stopNode&amp;nodeId=<c:out value='${n.id}'/>">stop</a>
<a href="/node?method=checkNodeStartStopStatus&amp;id=<c:out value='${n.id}'/>">status</a>
<a href="/node?method=deleteById&amp;id=<c:out value='${n.id}'/>">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/node?method=index&amp;pager.offset=<c:out value='${pager.offset - pager.pageSize}'/>">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/node?method=index&amp;pager.offset=<c:out value='${pager.offset + pager.pageSize}'/>">next</a></c:if></p>
<p>JSON: <a href="/node?method=nodes">all nodes</a></p>
</body></html>
