<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Data source saved</title></head>
<body><p>The data source was saved.</p><p><a href="/datasources?method=index">Data sources</a></p></body></html>
