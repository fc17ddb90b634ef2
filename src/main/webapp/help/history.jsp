<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>版本历史</title></head>
<body>
<p><a href="/index.jsp">首页</a> | <a href="/manage/upgrade/index.jsp">系统升级</a></p>
<h3>版本历史</h3>
<table border="1">
<tr><th>版本</th><th>主机</th><th>状态</th><th>更新时间</th><th>说明</th></tr>
<c:forEach items="${pager.list}" var="v">
<tr><td>V<c:out value="${v.version}"/></td><td><c:out value="${v.url}"/></td><td><c:out value="${v.status}"/></td>
<td><c:out value="${v.updatetime}"/></td><td>${fn:replace(fn:escapeXml(v.remark), '&lt;br&gt;', '<br>')}</td></tr>
</c:forEach>
</table>
<p>共 <c:out value="${pager.total}"/> 个版本
<c:if test="${pager.offset > 0}"> <a href="/version?method=index&amp;pager.offset=${pager.offset - pager.pageSize}">上一页</a></c:if>
<c:if test="${pager.offset + pager.pageSize < pager.total}"> <a href="/version?method=index&amp;pager.offset=${pager.offset + pager.pageSize}">下一页</a></c:if>
</p>
</body></html>
