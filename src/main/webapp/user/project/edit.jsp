<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Project</title></head>
<body>
<form action="/user/project" method="post">
<input type="hidden" name="method" value="save">
<input type="hidden" name="id" value="${param.id}">
<input type="hidden" name="flowId" value="${param.flowId}">
Name <input name="name" value="${param.name}">
<input type="submit" value="Save">
</form>
</body></html>
