<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Templates</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<table border="1"><tr><th>id</th><th>type</th><th>name</th><th></th></tr>
<c:forEach items="es,hbase" var="type">
<%-- the list /dsTemplate?method=selectTemplates answers as JSON --%>
<% pageContext.setAttribute("rows", com.belratix.realTime.services.db.DsTemplateServices.selectList(
		((com.belratix.realTime.services.db.bean.UserInfo) session.getAttribute("session_userInfo")).getId(), (String) pageContext.getAttribute("type"))); %>
<c:forEach items="${rows}" var="t">
<tr><td>${t.id}</td><td>${type}</td><td>${t.name}</td><td><a href="/dsTemplate?method=selectById&id=${t.id}">rule</a> <a href="/dsTemplate?method=deleteById&id=${t.id}">delete</a></td></tr>
</c:forEach>
</c:forEach>
</table>
</body></html>
