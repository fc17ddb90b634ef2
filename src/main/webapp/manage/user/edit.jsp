<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>User</title></head>
<body>
<p><a href="/manage/user?method=index">Users</a></p>
<h1><c:choose><c:when test="${empty info}">New user</c:when><c:otherwise>User ${info.username}</c:otherwise></c:choose></h1>
<form method="post" action="/manage/user">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="id" value="${info.id}">
  Account <input name="username" value="${info.username}"><br>
  Password <input name="password" type="password"> (blank: unchanged)<br>
  Nickname <input name="nickname" value="${info.nickname}"><br>
  Email <input name="email" value="${info.email}"><br>
  Role <select name="roleId"><option value=""></option>
  <c:forEach items="${roles}" var="r"><option value="${r.id}" <c:if test="${info.roleId == r.id}">selected</c:if>>${r.name}</option></c:forEach>
  </select><br>
  Organisation <select name="orgId"><option value=""></option>
  <c:forEach items="${orgs}" var="o"><option value="${o.id}" <c:if test="${info.orgId == o.id}">selected</c:if>>${o.fullName}</option></c:forEach>
  </select><br>
  <button>Save</button>
</form>
</body></html>
