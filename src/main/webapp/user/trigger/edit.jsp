<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Trigger</title></head>
<body>
<h1>Trigger</h1>
<p><a href="/user/trigger?method=index">Triggers</a> | <a href="/user/monitor?method=popIndex" target="_blank">Pick a monitor (its id)</a></p>
<form method="get" action="/user/trigger" target="answer">
  <input type="hidden" name="method" value="exist"><input type="hidden" name="id" value="${param.id}">
  Name <input name="name"> <button>Check name</button>
</form>
<iframe name="answer" style="width:100%;height:3em"></iframe>
<form method="post" action="/user/trigger">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="id" value="${param.id}">
  <input type="hidden" name="status" value="off">
  <table>
  <tr><td>Name</td><td><input name="name"></td></tr>
  <tr><td>Priority</td><td><select name="priority"><option>high</option><option>middle</option><option>low</option></select></td></tr>
  <tr><td>Period</td><td><select name="periodType"><option value="crontab">every N</option><option value="second">seconds</option></select>
    <select name="crontabType"><option>minute</option><option>hour</option><option>day</option></select>
    N <input name="digital" value="5" size="3"> cron <input name="cron" value="0 0 * * *"></td></tr>
  <tr><td>Notice</td><td><select name="noticeType"><option>email</option></select> to <input name="emailList"></td></tr>
  <tr><td>Notice template</td><td><input name="noticeTemplate"></td></tr>
  <tr><td>Script</td><td><input name="shellFile"></td></tr>
  <tr><td>Max times</td><td><input name="maxTimes" value="3"></td></tr>
  <tr><td>Category id</td><td><input name="categoryId" value="0"></td></tr>
  </table>
  <p>Condition: monitor
    <input type="hidden" name="simple_num" value="1">
    id <input name="id_simple_m1" value="${param.monitorId}" size="4"> name <input name="simple_m1">
    <select name="simple_category"><option value="static">value</option><option value="dynamicBaseline">baseline</option></select>
    <select name="simple_compareOp"><option>&gt;</option><option>&lt;</option><option>=</option></select>
    <input name="simple_result" value="0"> baseline id <input name="simple_jixian" size="4">
    <input type="hidden" name="simple_andOr" value="and"></p>
  <button>Save</button>
</form>
</body></html>
