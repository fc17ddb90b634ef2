<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Charts</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/chart?method=index2">Saved charts</a> | <a href="/search?method=menus">Index fields (JSON)</a></p>
<h2>Count a search</h2>
<form method="post" action="/search?method=sqlMethod">
SQL <input name="sql" size="60" value="select count(*) from " required> Range <input name="rangeType" value="full"> From <input name="startTime"> To <input name="stopTime"> <button>Count</button></form>
<h2>New chart from a search</h2>
<form method="post" action="/chart?method=createFromSearch">
SQL <input name="sql" size="60" required><br>
Columns (comma separated) <input name="columns" size="40" required><br>
Range <input name="rangeType" value="full"> From <input name="startTime"> To <input name="stopTime"><br>
<button>Next</button></form>
</body></html>
