<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<c:set var="chart" value="${sessionScope.session_insert_chart}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Chart from a search</title></head>
<body>
<p><a href="/chart?method=index">Back</a> | <a href="/chart?method=index2">Saved charts</a></p>
<c:choose>
<c:when test="${empty chart}"><p>No chart in progress: start one from a search.</p></c:when>
<c:otherwise>
<p>Search: ${chart.sql} (${chart.rangeType} ${chart.startTime} - ${chart.stopTime})</p>
<form method="post" action="/chart?method=save">
Id (to change a saved chart) <input name="id" size="5"><br>
Name <input name="name" required><br>
Chart type <select name="chartType"><option>spline</option><option>column</option><option>pie</option></select><br>
Group by <select name="groupFields"><option value=""></option><c:forEach items="${chart.ds_fields}" var="f"><option>${f.name}</option></c:forEach></select><br>
Quota <select name="quota"><option value="*">*</option><c:forEach items="${chart.ds_fields}" var="f"><option>${f.name}</option></c:forEach></select><br>
Function <select name="quotaFunc"><option>old</option><option>count</option><option>sum</option><option>avg</option><option>max</option><option>min</option></select><br>
<button>Save</button></form>
</c:otherwise>
</c:choose>
</body></html>
