<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>500</title></head>
<body><h1>500</h1><p><c:out value="${pageContext.exception.message}"/></p><p><a href="/index.jsp">Home</a></p></body></html>
