<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<c:set var="dashBoardId" value="${empty param.id ? 1 : param.id}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Dashboard</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/dashBoard?method=edit">Save a chart</a> | <a href="/chart?method=index2">Charts</a> | <a href="/dashBoard?method=report">Reports</a></p>
<form method="get" action="/dashBoard"><input type="hidden" name="method" value="index">Dashboard <input name="id" size="4" value="${dashBoardId}"> <button>Show</button></form>
<h2>Panels of dashboard ${dashBoardId}</h2>
<pre><c:out value="${panelArray}"/></pre>

<h2>Add a panel</h2>
<form method="post" action="/panel?method=save"><input type="hidden" name="dashBoardId" value="${dashBoardId}">
Name <input name="name"> Chart id <input name="chartId" size="5"> Html <input name="html" size="40"> <button>Add</button></form>
<h2>Panel style</h2>
<form method="post" action="/panel?method=savePanelStyleFunc">Style (JSON with the panel id) <input name="style" size="60" value='{"id":0}'> <button>Save</button></form>
<h2>Remove a panel</h2>
<form method="post" action="/panel?method=deletePanel">Panel id <input name="panelid" size="5" required> <button>Remove</button></form>
</body></html>
