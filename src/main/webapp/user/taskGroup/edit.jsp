<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Task group</title></head>
<body>
<p><a href="/user/taskGroup?method=index">Task groups</a></p>
<form action="/user/taskGroup" method="post"><input type="hidden" name="method" value="save"><input type="hidden" name="id" value="${param.id}">
Name <input name="name"> <button>Save</button></form>
</body></html>
