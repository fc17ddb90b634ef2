<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>User group</title></head>
<body>
<p><a href="/user/group?method=index">User groups</a></p>
<h1>New user group</h1>
<form method="post" action="/user/group">
  <input type="hidden" name="method" value="save">
  Name <input name="name"><br>
  Space <input name="total" size="5"> <select name="unit"><option>GB</option><option>TB</option></select><br>
  <button>Save</button>
</form>
</body></html>
