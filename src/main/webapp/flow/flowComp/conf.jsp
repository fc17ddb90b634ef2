<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Component</title></head>
<body>
<c:set var="compId"><c:out value="${param.compId}"/></c:set>
<c:set var="flowId"><c:out value="${param.flowId}"/></c:set>
<c:set var="type"><c:out value="${param.type}"/></c:set>
<p><a href="/flow?method=index">Flows</a> | Component ${compId} (${type})
<c:if test="${not empty flowId}"> of <a href="/flow/init.jsp?id=${flowId}">flow ${flowId}</a></c:if></p>
<c:if test="${not empty param.compId}">
<c:import url="/flow/flowComp?method=selectById&id=${compId}" var="comp"/>
<p>Stored: <code><c:out value="${comp}"/></code></p>
<p><a href="/flow/flowComp?method=activa&id=${compId}&activated=true">Activate</a> | <a href="/flow/flowComp?method=activa&id=${compId}&activated=false">Deactivate</a>
 | <a href="/flow/flowComp?method=deleteById&id=${compId}" onclick="return confirm('Delete?')">Delete</a></p>
</c:if>
<h3>Settings</h3>
<form action="/flow/flowComp" method="post"><input type="hidden" name="method" value="save">
<p>Flow id <input name="flowId" value="${flowId}" size="5"> Component id <input name="compId" value="${compId}" size="5"> Type <input name="type" value="${type}">
 Name <input name="name"></p>
<p>Connection id <input name="connId" size="5"> Directory rule <input name="dirRule"> File rule <input name="fileRule"> Charset <input name="charset" value="UTF-8" size="6">
 Threads <input name="threads" value="1" size="3"> Timeout <input name="timeout" value="60" size="3"> Retry <input name="retry" value="3" size="3"> Sleep <input name="sleep" value="1" size="3">
 On error <input name="exception" value="stop" size="6"> Compress <input type="checkbox" name="isCompress" value="y"></p>
<p>HDFS path <input name="hdfsPath"> Output <input name="output"> User component <input name="udcComp" size="5"> Version <input name="compVersion" size="5">
 Parameter <input name="pamName" size="8"> <input name="pamType" size="6"> <input name="pamValue" size="8"></p>
<button>Save</button></form>
<h3>Raw config</h3>
<form action="/flow/flowComp" method="post"><input type="hidden" name="method" value="saveCommon">
Flow id <input name="flowId" value="${flowId}" size="5"> Component id <input name="id" value="${compId}" size="5"> Code <input name="code" value="${type}"> Name <input name="name"><br>
<textarea name="config" rows="6" cols="80"></textarea><br><button>Save config</button></form>
<h3>To HBase</h3>
<p><a href="/flow/flowComp?method=loadingHbaseTables">Phoenix tables</a></p>
<form action="/flow/flowComp" method="get"><input type="hidden" name="method" value="phoenixColumnsByTableName">
Columns of table <input name="tableName" placeholder="SCHEMA.TABLE"><button>Show</button></form>
</body></html>
