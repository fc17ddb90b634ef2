<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% if (request.getParameter("id") != null) { request.setAttribute("cc", com.belratix.realTime.services.db.ConnConfServices.selectById0(Integer.valueOf(request.getParameter("id")),
	((com.belratix.realTime.services.db.bean.UserInfo) session.getAttribute("session_userInfo")).getId())); } %>
<c:set var="m" value="${cc.confMap}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Connection</title></head>
<body>
<form action="/user/connConf" method="post">
<input type="hidden" name="method" value="save">
<input type="hidden" name="id" value="${param.id}">
Type <select name="type"><c:forEach items="PassiveFtp,ActiveFtp,scp,MySql,Oracle,SqlServer,db2,hbase" var="t"><option ${t == cc.type ? 'selected' : ''}>${t}</option></c:forEach></select>
Name <input name="name" value="${cc.name}"><br>
Host <input name="host" value="${m.host}"> Port <input name="port" size="6" value="${m.port}"> User <input name="username" value="${m.username}"> Password <input type="password" name="password" value="${m.password}"><br>
Database <input name="database" value="${m.database}"> Oracle mode <select name="mode"><option>sid</option><option ${m.mode == 'serviceName' ? 'selected' : ''}>serviceName</option></select>
Platform <input name="platform" value="${m.platform}"><br>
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
