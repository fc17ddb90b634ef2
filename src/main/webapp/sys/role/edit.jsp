<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Role</title></head>
<body>
<p><a href="/role?method=index">Roles</a></p>
<h1><c:choose><c:when test="${empty param.roleId}">New role</c:when><c:otherwise>Role ${param.name}</c:otherwise></c:choose></h1>
<p>The menus and buttons the role may use: <a href="/sys?method=menuTree&roleId=${param.roleId}" target="answer">menu tree</a> (checked = granted).</p>
<form method="post" action="/role" target="answer">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="roleId" value="${param.roleId}">
  Name <input name="name" value="${param.name}"><br>
  Menu and button ids <input name="ids" size="60"> (comma separated)<br>
  <button>Save</button> (answers with the role id)
</form>
<iframe name="answer" style="width:100%;height:20em"></iframe>
</body></html>
