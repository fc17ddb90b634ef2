<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source: description</title></head>
<body>
<h3>Step 3: name and description</h3>
<form action="/datasources" method="post">
<input type="hidden" name="method" value="toDone">
<input type="hidden" name="id" value="${param.id}">
Name <input name="name"> Table <input name="tableName"> Tags <input name="tags"><br>
Remark <input name="remark" size="60"><br>
Project id <input name="projectId" size="4"> Days kept <input name="validDay" size="4"> Charset <input name="charset" value="UTF-8">
Full-text index <input type="checkbox" name="addLuceneIndex"> Accelerate <input type="checkbox" name="accelerate"><br>
<input type="submit" value="Done">
</form>
</body></html>
