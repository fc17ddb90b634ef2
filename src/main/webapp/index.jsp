<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Console</title></head>
<body>
<p>${session_userInfo.username} | <a href="/manage/user?method=updatePwd">Password</a> | <a href="/manage/user?method=logout">Log out</a></p>
<ul>
<c:forEach items="${session_userPrivilegeMenus}" var="m">
  <c:choose>
    <c:when test="${m.type == 'module'}"><li><b>${m.name}</b></li></c:when>
    <c:when test="${fn:contains(m.url, '?') or fn:endsWith(m.url, '.jsp')}"><li><a href="${m.url}">${m.name}</a></li></c:when>
    <c:otherwise><li><a href="${m.url}?method=index">${m.name}</a></li></c:otherwise>
  </c:choose>
</c:forEach>
</ul>
</body></html>
