<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source: connection</title></head>
<body>
<h3>Step 1: where the data comes from</h3>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="toFmt">
<input type="hidden" name="id" value="<c:out value='${param.id}'/>">
Source <select name="source"><option>offLine</option><option>realTime</option></select>
Type <input name="sourceType" value="<c:out value='${param.sourceType}'/>"> (offLine: ftp, scp, hdfs, db; realTime: flume, tcp, udp, localMonitor, remoteMonitor, localScript)<br>
<b>ftp / scp</b>: file rule <input name="fileRule"> read <input name="getMethod">
range <select name="ftp_range_type"><option>none</option><option>fix</option><option>dynamic</option></select>
from <input name="start_time"> to <input name="stop_time"> (dynamic: <input name="dy_startTime"> <input name="dy_stopTime">)<br>
<b>realTime</b>: port <input name="port"> ip:port <input name="ipPort"> path to watch <input name="monitorPath">
script directory <input name="dir"> script <input name="files"> (see <a href="/datasources?method=getFilesByDir&dir=/script/">scripts</a>)<br>
<input type="submit" value="Next">
</form>
<p>Check a path: <form action="/datasources" method="get"><input type="hidden" name="method" value="pathExists"><input name="monitorPath"><input type="submit" value="Check"></form></p>
</body></html>
