<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Component log</title></head>
<body>
<p>Flow <c:out value="${param.id}"/> component <c:out value="${param.flowCompId}"/> period <c:out value="${param.period}"/></p>
<div>${fn:replace(fn:escapeXml(detail), '&lt;br&gt;', '<br>')}</div>
</body></html>
