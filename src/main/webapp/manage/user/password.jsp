<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Password</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>Change password</h1>
<p style="color:red"><c:out value="${message}"/></p>
<form method="post" action="/manage/user">
  <input type="hidden" name="method" value="updatePwd">
  Old password <input name="oldPwd" type="password"><br>
  New password <input name="password" type="password"><br>
  Again <input name="password2" type="password"><br>
  <button>Change</button>
</form>
</body></html>
