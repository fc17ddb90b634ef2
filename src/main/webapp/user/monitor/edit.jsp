<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Monitor</title></head>
<body>
<h1>Monitor</h1>
<p><a href="/user/monitor?method=index">Monitors</a></p>
<form method="get" action="/user/monitor" target="answer">
  <input type="hidden" name="method" value="exist"><input type="hidden" name="id" value="${param.id}">
  Name <input name="name"> <button>Check name</button>
</form>
<iframe name="answer" style="width:100%;height:3em"></iframe>
<form method="post" action="/user/monitor">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="id" value="${param.id}">
  <table>
  <tr><td>Name</td><td><input name="name"></td></tr>
  <tr><td>Type</td><td><select name="type"><option>hbase</option><option>es</option></select></td></tr>
  <tr><td>Index / table</td><td><input name="index"></td></tr>
  <tr><td>Condition (SQL for hbase, query JSON for es)</td><td><textarea name="cond" rows="4" cols="60"></textarea></td></tr>
  <tr><td>Target</td><td><select name="target"><option>searchCount</option><option>agg</option></select></td></tr>
  <tr><td>Aggregation (sum, avg, max, min, count)</td><td><input name="polyMethod"> on column <input name="colName"></td></tr>
  <tr><td>Time range</td><td><select name="rangeType"><option>full</option><option>fix</option><option>dynamic</option></select>
    field <input name="datetimeField"> fixed <input name="startTime"> - <input name="stopTime">
    dynamic <input name="dy_startTime"> - <input name="dy_stopTime"></td></tr>
  <tr><td>Group fields (comma separated)</td><td><input name="groupFields"> max/min <input name="maxMin"></td></tr>
  <tr><td>Quota</td><td><input name="quota"> function <input name="quotaFunc"></td></tr>
  <tr><td>Category id</td><td><input name="categoryId" value="0"></td></tr>
  <tr><td>Remark</td><td><input name="remark"></td></tr>
  <tr><td>Then create a trigger</td><td><input type="checkbox" name="isCreatTriger" value="1"></td></tr>
  </table>
  <button>Save</button>
</form>
</body></html>
