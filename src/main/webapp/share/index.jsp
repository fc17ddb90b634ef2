<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Shares</title></head>
<body>
<h1>Shares</h1>
<p><a href="/index.jsp">Home</a> | <a href="/share?method=edit">New share</a></p>
<form method="get" action="/share">
  <input type="hidden" name="method" value="index">
  Resource <input name="name" value="${pager.params.name}">
  Type <select name="searchType"><option value="">any</option><option>es</option><option>hdfs</option><option>hbase</option></select>
  <button>Search</button>
</form>
<table border="1">
<tr><th>id</th><th>type</th><th>resource</th><th>ES type</th><th>shared with</th><th>organisation</th><th>status</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="s">
<tr><td><c:out value="${s.id}"/></td><td>${s.type}</td><td>${s.resources}</td><td>${s.esType}</td>
<td>${s.shareUsers}</td><td>${s.orgName}</td><td><c:out value="${s.status}"/></td><td><c:out value="${s.createtime}"/></td>
<td><a href="/share?method=edit&id=${s.id}">edit</a>
 <c:choose><c:when test="${s.status == 'y'}"><a href="/share?method=cancel&id=${s.id}&status=n">stop sharing</a></c:when>
  <c:otherwise><a href="/share?method=cancel&id=${s.id}&status=y">share again</a></c:otherwise></c:choose>
 <a href="/share?method=deleteById&id=${s.id}">delete</a></td></tr>
</c:forEach>
</table>
<p>Total <c:out value="${pager.total}"/>.
<c:if test="${pager.offset > 0}"><a href="/share?method=index&pager.offset=${pager.offset - pager.pageSize}">Previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/share?method=index&pager.offset=${pager.offset + pager.pageSize}">Next</a></c:if></p>
</body></html>
