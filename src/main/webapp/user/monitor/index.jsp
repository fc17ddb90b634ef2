<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Monitors</title></head>
<body>
<h1>Monitors</h1>
<p><a href="/index.jsp">Home</a> | <a href="/user/monitor?method=edit">New monitor</a> | <a href="/user/trigger?method=index">Triggers</a></p>
<form method="get" action="/user/monitor">
  <input type="hidden" name="method" value="index">
  Name <input name="name" value="${pager.params.name}"> <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>index</th><th>target</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="m">
<tr><td><c:out value="${m.id}"/></td><td>${m.name}</td><td>${m.type}</td>
<td>${m.index}</td><td>${m.target}</td><td><c:out value="${m.createTime}"/></td>
<td><a href="/user/monitor?method=edit&id=${m.id}">edit</a>
 <a href="/user/monitor?method=viewDetails&id=${m.id}" target="answer">details</a>
 <a href="/user/trigger?method=edit&monitorId=${m.id}">new trigger</a>
 <a href="/user/monitor?method=deleteById&id=${m.id}" target="answer">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/user/monitor?method=index&name=${pager.params.name}&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/monitor?method=index&name=${pager.params.name}&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
<p>Answer ("0" deleted, "[ids]" = triggers still using the monitor):</p>
<iframe name="answer" style="width:100%;height:4em"></iframe>
</body></html>
