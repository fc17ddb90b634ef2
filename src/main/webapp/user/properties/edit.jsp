<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Configuration</title></head>
<body>
<h1>Configuration files</h1>
<p><a href="/index.jsp">Home</a> | <a href="/server?method=index">Servers</a> | <a href="/configure?method=configMenusAll">file tree (JSON)</a></p>
<c:if test="${not empty sessionScope.session_configure_fileName}">
<p>Last change: <c:out value="${sessionScope.session_configure_fileName}"/>, <c:out value="${sessionScope.session_configure_updateCount}"/> value(s).
<c:out value="${sessionScope.session_configure_errorMessage}"/></p>
</c:if>
<c:set var="fileName" value="${empty param.fileName ? sessionScope.session_configure_fileName : param.fileName}"/>
<form method="get" action="/user/properties/edit.jsp">
  File <input name="fileName" value="${fileName}" size="30"> <button>Open</button>
  (system.properties, c3p0.properties, or a file of the tree such as elasticsearch.yml)
</form>
<c:if test="${not empty fileName}">
<c:import var="json" url="/configure"><c:param name="method" value="selectById"/><c:param name="nodeId" value="0"/><c:param name="fileName" value="${fileName}"/></c:import>
<% pageContext.setAttribute("rows", com.alibaba.fastjson.JSON.parseArray(String.valueOf(pageContext.getAttribute("json")).trim())); %>
<h2>${fileName}</h2>
<form method="post" action="/configure">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="fileName" value="${fileName}">
  <table border="1">
  <tr><th>key</th><th>value (a value starting with # switches the key off)</th><th>default</th><th>remark</th></tr>
  <c:forEach items="${rows}" var="r">
  <tr><td><c:out value="${r.key}"/><input type="hidden" name="conKey" value="<c:out value='${r.key}'/>">
    <input type="hidden" name="conValueOld" value="<c:out value='${r.value}'/>"></td>
    <td><input name="conValue" value="<c:out value='${r.value}'/>" size="60"></td>
    <td><c:out value="${r.valueDef}"/></td><td><c:out value="${r.remark}"/></td></tr>
  </c:forEach>
  </table>
  <button>Save and push</button>
</form>
<c:if test="${fileName != 'system.properties' && fileName != 'c3p0.properties'}">
<c:url var="sendUrl" value="/configure"><c:param name="method" value="sendConfig"/><c:param name="fileName" value="${fileName}"/></c:url>
<c:url var="rebootUrl" value="/configure"><c:param name="method" value="reboot"/><c:param name="fileName" value="${fileName}"/></c:url>
<p><a href="<c:out value='${sendUrl}'/>">Send this file to every server again</a> |
<a href="<c:out value='${rebootUrl}'/>">Reset this file to the factory values on every server</a></p>
</c:if>
</c:if>
</body></html>
