<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>404</title></head>
<body><h1>404</h1><p>No such page.</p><p><a href="/index.jsp">Home</a></p></body></html>
