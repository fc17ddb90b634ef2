<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Saved queries</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/kbnQuery?method=index">My saved queries (JSON)</a></p>
<form method="get" action="/kbnQuery"><input type="hidden" name="method" value="index">Name <input name="name"> From row <input name="offset" size="4" value="0"> <button>List</button></form>
<h2>Save a query</h2>
<form method="post" action="/kbnQuery?method=save">Name <input name="query_name" required> Query <input name="query" size="60" required> <button>Save</button></form>
<h2>Load a query</h2>
<form method="get" action="/kbnQuery"><input type="hidden" name="method" value="select">Id <input name="id" size="5" required> <button>Load</button></form>
<h2>Delete a query</h2>
<form method="post" action="/kbnQuery?method=deleteById">Id <input name="id" size="5" required> <button>Delete</button></form>
</body></html>
