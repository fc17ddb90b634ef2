<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source: format</title></head>
<body>
<h3>Step 2: how lines are parsed</h3>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="toDesc">
<input type="hidden" name="id" value="${param.id}">
<input type="hidden" name="source" value="${param.source}">
<input type="hidden" name="sourceType" value="<c:out value='${param.sourceType}'/>">
New line <input name="newLine" value="\n"> Delimiter <input name="delimited" size="4"> (REGX for a regular expression: <input name="delimited_char">)
Do not parse <input type="checkbox" name="notParser"><br>
Multi-line records <input type="checkbox" name="line"> line start <input name="lineReg"><br>
<table border="1"><tr><th>time</th><th>name</th><th>description</th><th>date format</th><th>type</th><th>dictionary id</th></tr>
<c:forEach begin="1" end="5" var="i">
<tr><td><input type="radio" name="columnTime" value="${i}"></td><td><input name="columnName"></td><td><input name="columnDesc"></td>
<td><input name="columnDateFormat"></td><td><input name="columnType" value="string"></td><td><input name="kvMainId" size="4"></td></tr>
</c:forEach>
</table>
<input type="submit" value="Next">
</form>
<h4>Parse-rule templates</h4>
<p><a href="/datasources?method=hbaseTemplateList">HBase templates</a> (JSON)</p>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="saveToDsTemplateFunc">
Save as template <input name="tmpName"> type <input name="type" value="hbase"><br>
<textarea name="ruleConf" rows="3" cols="60"></textarea>
<input type="submit" value="Save template">
</form>
</body></html>
