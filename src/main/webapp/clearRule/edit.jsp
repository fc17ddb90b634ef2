<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Clean-up rule</title></head>
<body>
<h1>Clean-up rule</h1>
<p><a href="/clearRule?method=index">Clean-up rules</a></p>
<form method="post" action="/clearRule" target="answer">
  <input type="hidden" name="method" value="select">
  Resource <input name="dir" size="50"> <button>Look up its rule</button>
</form>
<form method="post" action="/clearRule" target="answer">
  <input type="hidden" name="method" value="saveClearRule">
  <table>
  <tr><td>Type</td><td><select name="type"><option>es</option><option>hdfs</option></select></td></tr>
  <tr><td>Resource (ES cluster/index[/type] or HDFS path)</td><td><input name="resources" size="50"></td></tr>
  <tr><td>Directory shown</td><td><input name="clearDir" size="50"></td></tr>
  <tr><td>Days kept</td><td><input name="days" value="7"></td></tr>
  </table>
  <button>Save</button>
</form>
<iframe name="answer" style="width:100%;height:3em"></iframe>
</body></html>
