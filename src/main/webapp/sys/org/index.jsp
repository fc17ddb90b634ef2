<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Organisations</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/manage/user?method=index">Users</a></p>
<h1>Organisations</h1>
<p>Each action answers below: JSON, or 0 (done), 1 (no id) and 2 (it has sub-organisations).</p>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="orgTree">
  <input type="hidden" name="isTree" value="false">
  <button>Show the tree</button>
</form>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="select">
  Members of organisation id <input name="id" size="5"> (-1: 其他)
  with sub-organisations <input type="checkbox" name="checkAll">
  role id <input name="newSelect" size="5"> name <input name="searchName"> <button>Show</button>
</form>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="newOrg">
  New organisation under id <input name="pid" size="5"> name <input name="name"> node id <input name="addNodeId" size="5"> <button>Add</button>
</form>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="editOrg">
  Organisation id <input name="id" size="5"> parent id <input name="editPid" size="5"> name <input name="editName"> node id <input name="editNodeId" size="5"> <button>Save</button>
</form>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="deleteCheck">
  Organisation id <input name="id" size="5"> <button>May it be deleted?</button>
</form>
<form method="post" action="/org" target="answer">
  <input type="hidden" name="method" value="deleteOrg">
  Organisation id <input name="id" size="5"> <button>Delete</button>
</form>
<iframe name="answer" style="width:100%;height:20em"></iframe>
</body></html>
