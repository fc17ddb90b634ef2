<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Connection</title></head>
<body>
<form action="/user/connConf" method="post">
<input type="hidden" name="method" value="save">
<input type="hidden" name="id" value="<c:out value='${param.id}'/>">
Type <select name="type"><option>PassiveFtp</option><option>ActiveFtp</option><option>scp</option><option>MySql</option>
<option>Oracle</option><option>SqlServer</option><option>db2</option><option>hbase</option></select>
Name <input name="name"><br>
Host <input name="host"> Port <input name="port" size="6"> User <input name="username"> Password <input type="password" name="password"><br>
Database <input name="database"> Oracle mode <select name="mode"><option>sid</option><option>serviceName</option></select>
Platform <input name="platform"><br>
<input type="submit" value="Save">
</form>
<h4>Test a connection</h4>
<form action="/user/connConf" method="post">
<input type="hidden" name="method" value="testLink">
Type <input name="type" value="MySql"><br>
<textarea name="linkConf" rows="3" cols="80">{"host":"","port":"","username":"","password":"","database":"","mode":"sid"}</textarea><br>
<input type="submit" value="Test">
</form>
</body></html>
