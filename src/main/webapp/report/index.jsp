<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Reports</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/dashBoard?method=index">Dashboard</a></p>
<h2>Saved reports (<c:out value="${pager.total}"/>)</h2>
<table border="1"><tr><th>Title</th><th>User</th><th>Group</th><th></th></tr>
<c:forEach items="${pager.list}" var="r"><tr><td><c:out value="${r.title}"/></td><td><c:out value="${r.user}"/></td><td><c:out value="${r.group}"/></td>
<td><form method="post" action="/dashBoard?method=deleteReport"><input type="hidden" name="title" value="<c:out value='${r.id}'/>"><button>Delete</button></form></td></tr></c:forEach>
</table>
<p><c:if test="${pager.offset > 0}"><a href="/dashBoard?method=report&amp;pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/dashBoard?method=report&amp;pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
