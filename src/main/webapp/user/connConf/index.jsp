<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Connections</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/user/connConf?method=index&type=ftp">FTP / SCP</a> | <a href="/user/connConf?method=index&type=database">Databases</a>
| <a href="/user/connConf?method=index&type=hbase">HBase</a> | <a href="/user/connConf?method=edit">New connection</a></p>
<table border="1">
<tr><th>id</th><th>name</th><th>type</th><th>created by</th><th>created</th><th></th></tr>
<c:forEach items="${pager.list}" var="c">
<tr><td><c:out value="${c.id}"/></td><td>${c.name}</td><td>${c.type}</td>
<td>${c.createUsername}</td><td><c:out value="${c.createTime}"/></td>
<td><a href="/user/connConf?method=edit&id=${c.id}">edit</a>
<a href="/user/connConf?method=deleteById&id=${c.id}&type=${pager.params.type}">delete</a></td></tr>
</c:forEach>
</table>
<p><c:out value="${pager.total}"/> in all.
<c:if test="${pager.offset > 0}"><a href="/user/connConf?method=index&type=${pager.params.type}&pager.offset=${pager.offset - pager.pageSize}">previous</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"><a href="/user/connConf?method=index&type=${pager.params.type}&pager.offset=${pager.offset + pager.pageSize}">next</a></c:if></p>
</body></html>
