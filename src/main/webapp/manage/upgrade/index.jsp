<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统升级</title></head>
<body>
<p><a href="/index.jsp">首页</a> | <a href="/version?method=index">版本历史</a></p>
<h3>系统升级</h3>
<c:if test="${not empty param.uploaded}"><p>已上传: ${param.uploaded}</p></c:if>
<form action="/manage/upgrade/upload.jsp" method="post" enctype="multipart/form-data">
  1. 升级包 (版本号.zip): <input type="file" name="file"> <input type="submit" value="上传">
</form>
<form action="/manage/upgrade" method="post"><input type="hidden" name="method" value="check"><input type="submit" value="2. 检查升级包"></form>
<form action="/manage/upgrade" method="post"><input type="hidden" name="method" value="backupAll"><input type="submit" value="3. 备份"></form>
<form action="/manage/upgrade" method="post"><input type="hidden" name="method" value="upGradeAll"><input type="submit" value="4. 升级"></form>
<form action="/manage/upgrade" method="post"><input type="hidden" name="method" value="restart"><input type="submit" value="5. 重启服务"></form>
<form action="/manage/upgrade" method="get"><input type="hidden" name="method" value="showlog">
  版本 <input name="version" value="${param.version}"> <input type="submit" value="升级日志"></form>
<form action="/manage/upgrade" method="get"><input type="hidden" name="method" value="showRemark">
  版本 <input name="version" value="${param.version}"> <input type="submit" value="版本说明"></form>
</body></html>
