<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.belratix.realTime.services.db.UdcServices,com.belratix.realTime.services.db.bean.UserInfo"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%
	// the component (id) and its earlier versions
	UserInfo u = (UserInfo) session.getAttribute("session_userInfo");
	String id = request.getParameter("id");
	if (u != null && id != null && id.matches("[1-9]\\d*")) {
		request.setAttribute("udc", UdcServices.selectById0(id, u.getId()));
		request.setAttribute("history", UdcServices.selectUdcHistoryList(id));
	}
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>User-defined component</title></head>
<body>
<p><a href="/udc?method=index">Components</a></p>
<h1>User-defined component</h1>
<form method="post" action="/udc?method=save">
<input type="hidden" name="id" value="<c:out value='${udc.id}'/>">
<input type="hidden" name="versionOld" value="${udc.version}">
<p>Name <input name="name" value="${udc.name}"> Version <input name="version" value="${udc.version}"></p>
<p>Type <select name="type"><option value="singleShell">单机shell</option><option value="singleJar" ${udc.type == '单机jar' ? 'selected' : ''}>单机jar</option><option value="sparkJar" ${udc.type == 'sparkJar' ? 'selected' : ''}>sparkJar</option></select>
 Main file (shell) <input name="mainFile" value="${udc.mainFile}"> Class (jar) <input name="udcClassName" value="${udc.udcClassName}"></p>
<p>Status <select name="status"><option value="online">启用</option><option value="offline" ${udc.status == '禁用' ? 'selected' : ''}>禁用</option></select>
 Files <input name="files" value="${udc.filePath}"> Remark <input name="remark" value="${udc.remark}"></p>
<p>Parameter: type <select name="pamType"><option>text</option><option>select</option></select> name <input name="pamName"> remark <input name="pamRemark">
 select key <input name="selectKey1"> value <input name="selectValue1"></p>
<p>Parameters now: ${udc.params}</p>
<p><button>Save</button></p>
</form>
<c:if test="${not empty history}">
<h2>Earlier versions</h2>
<table border="1"><tr><th>version</th><th>name</th><th>type</th><th>status</th><th>main file</th><th>parameters</th></tr>
<c:forEach items="${history}" var="h">
<tr><td>${h.version}</td><td>${h.name}</td><td>${h.type}</td><td><c:out value="${h.status}"/></td>
<td>${h.mainFile}</td><td>${h.params}</td></tr>
</c:forEach></table>
</c:if>
</body></html>
