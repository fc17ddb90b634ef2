<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Menus</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/sys/index.jsp">Organisations, roles, groups and users</a></p>
<h1>Menus</h1>
<p><a href="/sys?method=menuTree" target="answer">Menu tree</a> |
<form method="get" action="/sys" target="answer" style="display:inline">
  <input type="hidden" name="method" value="menuTree">
  of role id <input name="roleId" size="5"> <button>Show</button>
</form></p>
<form method="post" action="/sys" target="answer">
  <input type="hidden" name="method" value="select">
  <select name="type"><option>module</option><option>page</option><option>button</option></select>
  id <input name="id" size="5"> <button>Show</button>
</form>
<h2>Module</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="module">
  id <input name="id" size="5"> name <input name="name"> order <input name="top_orderNum" size="3"><br>
  add <select name="addModuleOrPage"><option value="page">a page</option><option value="module">a module</option><option value="topModule">a top module</option></select>
  name <input name="children_name"> url <input name="children_url"> order <input name="children_orderNum" size="3">
  <button>Save</button>
</form>
<h2>Page</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="page">
  id <input name="id" size="5"> name <input name="name"> url <input name="url"> order <input name="orderNum" size="3"><br>
  add a button: name <input name="children_name"> code <input name="buttonCode" size="8"> order <input name="orderNumButton" size="3">
  <button>Save</button>
</form>
<h2>Button</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="button">
  id <input name="id" size="5"> name <input name="name"> code <input name="url" size="8"> order <input name="orderNum" size="3">
  <button>Save</button>
</form>
<h2>Delete</h2>
<form method="post" action="/sys" target="answer">
  <input type="hidden" name="method" value="deleteMenu">
  ids <input name="ids"> with what is below them <input type="checkbox" name="deleteParent" value="1">
  <input type="hidden" name="deleteParent" value="0"> <button>Delete</button>
</form>
<h2>A role's privileges</h2>
<form method="post" action="/sys" target="answer">
  <input type="hidden" name="method" value="saveRolePrivilege">
  role id <input name="roleId" size="5"> menu and button ids <input name="ids" size="60"> <button>Save</button>
</form>
<iframe name="answer" style="width:100%;height:20em"></iframe>
</body></html>
