<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Service node</title></head>
<body>
<h1><c:choose><c:when test="${empty param.id}">Register a node</c:when><c:otherwise>Edit node ${param.id}</c:otherwise></c:choose></h1>
<form method="post" action="/node">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="id" value="${param.id}">
  Server id <input name="serverID" value="${param.serverID}"> (the node runs on that server's host)<br>
  Type <select name="type"><c:forTokens items="node,elasticsearch,api" delims="," var="t"><option<c:if test="${param.type == t}"> selected</c:if>><c:out value="${t}"/></option></c:forTokens></select><br>
  Name <input name="name" value="${param.name}"><br>
  Port <input name="port" value="${param.port}"><br>
  <button>Save</button>
</form>
<p><a href="/node?method=index">Back to the nodes</a> | <a href="/server?method=index">Servers</a></p>
</body></html>
