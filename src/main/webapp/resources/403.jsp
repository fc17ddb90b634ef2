<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>403</title></head>
<body><h1>403</h1><p>You may not use this page.</p><p><a href="/index.jsp">Home</a></p></body></html>
