<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Servers</title></head>
<body>
<h1>Servers</h1>
<p><a href="/index.jsp">Home</a> | <a href="/server?method=edit">Add a server</a> | <a href="/node?method=index">Service nodes</a> | <a href="/user/properties/edit.jsp">Configuration</a></p>
<table border="1">
<tr><th>id</th><th>name</th><th>host</th><th>sshd port</th><th>agent port</th><th>link</th><th></th></tr>
<c:forEach items="${pager.list}" var="s">
<tr><td><c:out value="${s.id}"/></td><td>${s.name}</td><td>${s.host}</td>
<td><c:out value="${s.sshdPort}"/></td><td><c:out value="${s.communicatePort}"/></td><td><c:out value="${s.status}"/></td>
<td><a href="/server?method=edit&amp;id=${s.id}&amp;name=${s.name}&amp;host=${s.host}&amp;sshdPort=${s.sshdPort}&amp;communicatePort=${s.communicatePort}">edit</a>
<a href="/server?method=deleteById&amp;id=<c:out value='${s.id}'/>">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/server?method=index&amp;pager.offset=<c:out value='${pager.offset - pager.pageSize}'/>">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/server?method=index&amp;pager.offset=<c:out value='${pager.offset + pager.pageSize}'/>">next</a></c:if></p>
<p>JSON: <a href="/ajaxServer?method=serverList">link status</a> | <a href="/ajaxServer?method=serviceList">services</a> |
<a href="/ajaxServer?method=nodeCheckdeList">hosts of this HDFS</a> | <a href="/ajaxServer?method=esCheckList">ES hosts</a> |
<a href="/ajaxServer?method=getMaxResources">cluster resources</a></p>
</body></html>
