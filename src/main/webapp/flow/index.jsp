<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flows</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/flow?method=edit">New flow</a> | <a href="/flow?method=index&isTemplate=y">Templates</a>
 | <a href="/flowStatus?method=index">Runs</a> | flows <c:out value="${flowCount}"/>, online <c:out value="${onlineCount}"/></p>
<form action="/flow" method="get">
<input type="hidden" name="method" value="index"><input type="hidden" name="isTemplate" value="${pager.params.isTemplate}">
Name <input name="name" value="${pager.params.name}">
Status <select name="status"><option value="">all</option><option value="online">online</option><option value="offline">offline</option></select>
Project <select name="projectId"><option value="">all</option>
<c:forEach items="${projectList}" var="p"><option value="${p.id}">${p.name}</option></c:forEach></select>
<button>Search</button></form>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Project</th><th>Period</th><th>Cron</th><th>Node</th><th>Status</th><th>Created</th><th></th></tr>
<c:forEach items="${pager.list}" var="f">
<tr><td>${f.id}</td><td><a href="/flow/init.jsp?id=${f.id}">${f.name}</a></td><td>${f.projectName}</td>
<td>${f.periodType}</td><td>${f.cron}</td><td><c:out value="${f.nodeInfo}"/></td>
<td><c:out value="${f.status}"/></td><td><c:out value="${f.createTime}"/></td>
<td><a href="/flow?method=edit&id=${f.id}">Edit</a>
 <a href="/flow?method=sendFlow&id=${f.id}&status=online">Online</a>
 <a href="/flow?method=sendFlow&id=${f.id}&status=offline">Offline</a>
 <a href="/flowStatus?method=history&flowId=${f.id}">History</a>
 <a href="/flow?method=deleteById&id=${f.id}" onclick="return confirm('Delete?')">Delete</a>
 <form action="/flow" method="post" style="display:inline"><input type="hidden" name="method" value="copy"><input type="hidden" name="id" value="${f.id}">
 <input name="newName" size="10"><select name="isTemplate"><option value="n">copy</option><option value="y">as template</option></select><button>Copy</button></form></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>
<c:if test="${pager.offset > 0}"> <a href="/flow?method=index&isTemplate=${pager.params.isTemplate}&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/flow?method=index&isTemplate=${pager.params.isTemplate}&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
