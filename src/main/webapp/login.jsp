<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Log in</title></head>
<body>
<h1>Log in</h1>
<p style="color:red"><c:out value="${message}"/></p>
<form method="post" action="/manage/user">
  <input type="hidden" name="method" value="doLogin">
  Account <input name="username" value="${username}"><br>
  Password <input name="password" type="password"><br>
  <button>Log in</button>
</form>
</body></html>
