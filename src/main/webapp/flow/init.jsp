<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<% if (request.getParameter("id") != null) { request.setAttribute("comps", com.belratix.realTime.services.db.FlowCompServices.selectList(Integer.valueOf(request.getParameter("id")))); } %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flow ${param.id}</title></head>
<body>
<c:set var="id">${param.id}</c:set>
<p><a href="/flow?method=index">Flows</a> | Flow ${id}: <a href="/flow?method=edit&id=${id}">Edit</a>
 | <a href="/flow?method=sendFlow&id=${id}&status=online">Online</a> | <a href="/flow?method=sendFlow&id=${id}&status=offline">Offline</a>
 | <a href="/flowStatus?method=history2&flowId=${id}">Current run</a> | <a href="/flowStatus?method=history&flowId=${id}">History</a></p>
<table border="1"><tr><th>Component</th><th>Type</th><th>Name</th><th>Activated</th></tr>
<c:forEach items="${comps}" var="comp">
<tr><td><a href="/flow/flowComp/conf.jsp?flowId=${id}&compId=${comp.id}&type=<c:out value='${comp.code}'/>">${comp.id}</a></td><td><c:out value="${comp.code}"/></td><td><c:out value="${comp.name}"/></td><td><c:out value="${comp.activated}"/></td></tr>
</c:forEach></table>
<form action="/flow/flowComp" method="post"><input type="hidden" name="method" value="insertNew"><input type="hidden" name="flowId" value="${id}">
Add component of type <input name="type"><button>Add</button></form>
<form action="/flow/flowComp/conf.jsp" method="get"><input type="hidden" name="flowId" value="${id}">
Configure component id <input name="compId" size="5"> type <input name="type"><button>Configure</button></form>
<form action="/flowStatus" method="post"><input type="hidden" name="method" value="addPeriod"><input type="hidden" name="flowId" value="${id}">
Back-fill from <input name="startTime" placeholder="yyyy-MM-dd HH:mm:ss"> to <input name="stopTime" placeholder="yyyy-MM-dd HH:mm:ss"><button>Back-fill</button></form>
</body></html>
