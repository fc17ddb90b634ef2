<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Task</title></head>
<body>
<p><a href="/task?method=index">Tasks</a></p>
<form action="/task" method="post"><input type="hidden" name="method" value="save"><input type="hidden" name="id" value="${param.id}">
<p>Name <input name="name"> Type <select name="type"><option>dataSource</option><option>analysis</option></select>
 Data source / analysis id <input name="selectDsId" size="5"> Group id <input name="groupId" value="0" size="5"> Depends on task ids <input name="pid" size="5"></p>
<p>Period <select name="periodType"><option value="">none</option><option>second</option><option>minute</option><option>hour</option><option>day</option><option>week</option><option>month</option></select>
 Cron <input name="cronValue"> Priority <select name="priority"><option>high</option><option>middle</option><option>low</option></select>
 Remark <input name="remark"></p>
<button>Save</button></form>
</body></html>
