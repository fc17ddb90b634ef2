<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Server</title></head>
<body>
<h1><c:choose><c:when test="${empty param.id}">Add a server</c:when><c:otherwise>Edit server ${param.id}</c:otherwise></c:choose></h1>
<form method="post" action="/server">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="id" value="${param.id}">
  Name <input name="name" value="${param.name}"><br>
  Host <input name="host" value="${param.host}"><br>
  Root password <input name="rootPwd" type="password"> (blank keeps the stored one when editing)<br>
  SSH port <input name="sshdPort" value="${empty param.sshdPort ? 22 : param.sshdPort}"><br>
  Agent port <input name="communicatePort" value="${param.communicatePort}"><br>
  <button>Save</button>
</form>
<p><a href="/server?method=index">Back to the servers</a></p>
</body></html>
