<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% if (request.getParameter("id") != null) { com.belratix.realTime.services.db.bean.DatasourceInfo ds = com.belratix.realTime.services.db.DatasourceServices.selectById(request.getParameter("id"));
	request.setAttribute("ds", ds); request.setAttribute("d", ds == null ? null : com.alibaba.fastjson.JSON.parseObject(ds.getSourceDetail())); } %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source: connection</title></head>
<body>
<h3>Step 1: where the data comes from</h3>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="toFmt">
<input type="hidden" name="id" value="${param.id}">
Source <select name="source"><option>offLine</option><option ${ds.source == 'realTime' ? 'selected' : ''}>realTime</option></select>
Type <input name="sourceType" value="<c:out value='${empty ds ? param.sourceType : ds.sourceType}'/>"> (offLine: ftp, scp, hdfs, db; realTime: flume, tcp, udp, localMonitor, remoteMonitor, localScript)<br>
<b>ftp / scp</b>: file rule <input name="fileRule" value="${d.rule}"> read <input name="getMethod" value="${d.getMethod}">
range <select name="ftp_range_type"><c:forEach items="none,fix,dynamic" var="t"><option ${t == d.range_type ? 'selected' : ''}>${t}</option></c:forEach></select>
<c:set var="fix" value="${d.range_type == 'fix'}"/>
from <input name="start_time" value="${fix ? d.start_time : ''}"> to <input name="stop_time" value="${fix ? d.stop_time : ''}"> (dynamic: <input name="dy_startTime" value="${fix ? '' : d.start_time}"> <input name="dy_stopTime" value="${fix ? '' : d.stop_time}">)<br>
<b>realTime</b>: port <input name="port" value="${d.port}"> ip:port <input name="ipPort" value="${d.ipPort}"> path to watch <input name="monitorPath" value="${d.monitorPath}">
script directory <input name="dir"> script <input name="files"> (see <a href="/datasources?method=getFilesByDir&dir=/script/">scripts</a>)<br>
<input type="submit" value="Next">
</form>
<p>Check a path: <form action="/datasources" method="get"><input type="hidden" name="method" value="pathExists"><input name="monitorPath"><input type="submit" value="Check"></form></p>
</body></html>
