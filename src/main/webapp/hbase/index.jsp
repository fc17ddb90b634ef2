<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>HBase</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>HBase</h1>
<p><a href="/hbase?method=getMenus">HBase analytics tree</a> | <a href="/hbase?method=clusterInfo">HDFS capacity</a>
 | <a href="/analytics?method=edit&linktype=Hbase">SQL analytics</a></p>
<h2>Users</h2>
<form method="get" action="/hbase"><input type="hidden" name="method" value="index">
Name <input name="name" value="${param.name}"> <button>Search</button></form>
<table border="1">
<tr><th>id</th><th>account</th><th>name</th><th>email</th></tr>
<c:forEach items="${pager.list}" var="u">
<tr><td>${u.id}</td><td>${u.username}</td><td>${u.nickname}</td><td>${u.email}</td></tr>
</c:forEach>
</table>
<p>${pager.total} users.</p>
</body></html>
