<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.belratix.realTime.services.db.ScriptServices,com.belratix.realTime.services.db.bean.UserInfo"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%
	UserInfo u = (UserInfo) session.getAttribute("session_userInfo");
	String id = request.getParameter("id");
	if (u != null && id != null && id.matches("[1-9]\\d*")) {
		request.setAttribute("script", ScriptServices.selectById0(id, u.getId()));
	}
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Script</title></head>
<body>
<p><a href="/script?method=index">Scripts</a></p>
<h1>Script</h1>
<form method="post" action="/script?method=save">
<input type="hidden" name="id" value="<c:out value='${script.id}'/>">
<p>Name <input name="name" value="${script.name}"> Version <input name="version" value="${script.version}"></p>
<p>Type <select name="type"><option value="singleShell">单机shell</option><option value="singleJar" ${script.type == '单机jar' ? 'selected' : ''}>单机jar</option><option value="sparkJar" ${script.type == 'sparkJar' ? 'selected' : ''}>sparkJar</option></select>
 Main file (shell) <input name="mainFile" value="${script.mainFile}"> Class (jar) <input name="scriptClassName" value="${script.scriptClassName}"></p>
<p>Status <select name="status"><option value="online">启用</option><option value="offline" ${script.status == '禁用' ? 'selected' : ''}>禁用</option></select>
 Files <input name="files" value="${script.filePath}"> Remark <input name="remark" value="${script.remark}"></p>
<p>Input: type <input name="pamType"> value <input name="pamValue"></p>
<p>Parameters now: ${script.params}</p>
<p><button>Save</button></p>
</form>
</body></html>
