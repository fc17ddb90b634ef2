<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<c:set var="fields" value="${empty param.fields ? 2 : param.fields}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data models</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/es?method=indexTree">Model tree (JSON)</a> | <a href="/es?method=esIndexSearchList">Indices and tables (JSON)</a> | <a href="/es?method=esTemplateList">Parse-rule templates (JSON)</a></p>
<form method="get" action="/es"><input type="hidden" name="method" value="index">
Field rows per form: <input name="fields" size="3" value="<c:out value='${fields}'/>"> <button>Show</button></form>

<h2>New index and table</h2>
<form method="post" action="/es?method=saveTree">
<input type="hidden" name="compId" value="${param.compId}"><input type="hidden" name="compType" value="${param.type}">
Index <input name="indexName" required> Table <input name="tableName" required> Charset <input name="charset" value="UTF-8"> Category id <input name="categoryId" size="4" value="0">
<table><tr><th>Field</th><th>Type</th><th>Remark</th></tr>
<c:forEach begin="1" end="${fields}"><tr><td><input name="pamName" required></td>
<td><select name="pamType"><option>text</option><option>string</option><option>long</option><option>integer</option><option>double</option><option>date</option></select></td>
<td><input name="pamRemark"></td></tr></c:forEach></table>
<button>Create</button></form>

<h2>New table in an index</h2>
<form method="post" action="/es?method=saveTree"><input type="hidden" name="type" value="indexName">
Index <input name="indexName" required> Table <input name="tableName" required> Charset <input name="charset" value="UTF-8"> Category id <input name="categoryId" size="4" value="0">
<table><tr><th>Field</th><th>Type</th><th>Remark</th></tr>
<c:forEach begin="1" end="${fields}"><tr><td><input name="pamName" required></td>
<td><select name="pamType"><option>text</option><option>string</option><option>long</option><option>integer</option><option>double</option><option>date</option></select></td>
<td><input name="pamRemark"></td></tr></c:forEach></table>
<button>Add table</button></form>

<h2>Edit a table (database only)</h2>
<form method="post" action="/es?method=saveTree"><input type="hidden" name="type" value="tableName">
Id <input name="id" size="5" required> Index <input name="indexName" required> Table <input name="tableName" required> Charset <input name="charset" value="UTF-8"> Category id <input name="categoryId" size="4" value="0">
<table><tr><th>Field</th><th>Type</th><th>Remark</th></tr>
<c:forEach begin="1" end="${fields}"><tr><td><input name="pamName" required></td>
<td><select name="pamType"><option>text</option><option>string</option><option>long</option><option>integer</option><option>double</option><option>date</option></select></td>
<td><input name="pamRemark"></td></tr></c:forEach></table>
<button>Save table</button></form>

<h2>Look up</h2>
<form method="get" action="/es"><select name="method"><option value="select">Model</option><option value="esColumnsByTableName">Columns</option></select>
Id <input name="id" size="5"> <select name="type"><option value="tableName">table</option><option value="indexName">index</option></select>
Name <input name="name"> Index <input name="indexName"> Table <input name="tableName"> <button>Show</button></form>
<form method="get" action="/es"><input type="hidden" name="method" value="esTableByIndex">Tables of index <input name="index" required> <button>Show</button></form>

<h2>Check a name</h2>
<form method="get" action="/es"><input type="hidden" name="method" value="exist">Index <input name="indexName" required> <button>Check</button></form>
<form method="get" action="/es"><input type="hidden" name="method" value="existTable">Table <input name="tableName" required> in index id <input name="indexId" size="5" required> <button>Check</button></form>

<h2>Delete</h2>
<form method="post" action="/es?method=delete">
Id <input name="id" size="5" required> <select name="nodeType"><option value="tableName">table</option><option value="indexName">index</option></select>
Name <input name="name" required> <button>Delete</button></form>

<h2>Parse-rule templates</h2>
<form method="post" action="/es?method=saveToDsTemplateFunc">Name <input name="tmpName" required> Rule <input name="ruleConf" size="60" required> <button>Save template</button></form>
<form method="get" action="/es"><input type="hidden" name="method" value="esTemplateChange">Template id <input name="tmpId" size="5" required> <button>Show</button></form>
</body></html>
