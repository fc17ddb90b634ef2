<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source: files</title></head>
<body>
<h3>Step 1: uploaded files</h3>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="toFmt">
<input type="hidden" name="id" value="${param.id}">
<input type="hidden" name="source" value="upload">
<input type="hidden" name="sourceType" value="upload">
Files <input name="files" size="60">
<input type="submit" value="Next">
</form>
</body></html>
