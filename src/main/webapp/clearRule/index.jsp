<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Clean-up rules</title></head>
<body>
<h1>Clean-up rules</h1>
<p><a href="/index.jsp">Home</a> | <a href="/clearRule?method=edit">New rule</a></p>
<form method="get" action="/clearRule">
  <input type="hidden" name="method" value="index">
  Resource <input name="name" value="${pager.params.name}">
  Type <select name="searchType"><option value="">any</option><option>es</option><option>hdfs</option></select>
  <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>type</th><th>resource</th><th>days kept</th><th>enabled</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="r">
<tr><td><c:out value="${r.id}"/></td><td>${r.type}</td><td>${r.dir}</td>
<td><form method="post" action="/clearRule" target="answer"><input type="hidden" name="method" value="update"><input type="hidden" name="id" value="${r.id}">
  <input name="days" value="${r.days}" size="4"><button>Change</button></form></td>
<td><c:out value="${r.status}"/></td><td><c:out value="${r.createTime}"/></td>
<td><c:choose><c:when test="${r.status == 'y'}"><a href="/clearRule?method=cancel&id=${r.id}&status=n">disable</a></c:when>
  <c:otherwise><a href="/clearRule?method=cancel&id=${r.id}&status=y">enable</a></c:otherwise></c:choose>
 <a href="/clearRule?method=deleteById&id=${r.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/clearRule?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/clearRule?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
<iframe name="answer" style="width:100%;height:3em"></iframe>
</body></html>
