<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Share</title></head>
<body>
<h1>Share</h1>
<p><a href="/share?method=index">Shares</a></p>
<c:choose>
<c:when test="${not empty param.id}">
<p><a href="/share?method=selectById&id=${param.id}" target="answer">Show share ${param.id}</a></p>
<form method="post" action="/share" target="answer">
  <input type="hidden" name="method" value="update"><input type="hidden" name="id" value="${param.id}">
  <select name="shareType"><option value="shareToUsers">to users</option><option value="shareToOrg">to the organisation</option></select>
  users (comma separated) <input name="shareUsers"> organisation id <input name="orgId" value="0" size="4">
  <button>Change</button>
</form>
</c:when>
<c:otherwise>
<form method="post" action="/share" target="answer">
  <input type="hidden" name="method" value="save">
  <table>
  <tr><td>Type</td><td><select name="type"><option>es</option><option>hdfs</option><option>hbase</option></select></td></tr>
  <tr><td>Resource (ES index or index.type, HDFS path, HBase table)</td><td><input name="resources" size="50"></td></tr>
  <tr><td>Share</td><td><select name="shareType"><option value="shareToUsers">to users</option><option value="shareToOrg">to the organisation</option></select></td></tr>
  <tr><td>Users (comma separated)</td><td><input name="shareUsers"></td></tr>
  <tr><td>Organisation id</td><td><input name="orgId" value="0"></td></tr>
  </table>
  <button>Share</button>
</form>
</c:otherwise>
</c:choose>
<iframe name="answer" style="width:100%;height:4em"></iframe>
</body></html>
