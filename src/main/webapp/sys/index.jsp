<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>System</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/sys?method=index">Menus</a></p>
<h1>Organisations, roles, user groups and users</h1>
<p><a href="/sys?method=tree" target="answer">The tree</a></p>
<form method="post" action="/sys" target="answer">
  <input type="hidden" name="method" value="select">
  <select name="type"><option>org</option><option>role</option><option>group</option><option>user</option></select>
  id <input name="id" size="5"> <button>Show</button>
</form>
<h2>Organisation</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="org">
  id <input name="id" size="5"> name <input name="name"><br>
  add <input name="children_name"> as <select name="addOrgOrRole"><option value="on">an organisation</option><option value="">a role</option></select>
  <button>Save</button>
</form>
<h2>Role</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="role">
  id <input name="id" size="5"> name <input name="name"> description <input name="desc">
  status <select name="status"><option>y</option><option>n</option></select><br>
  add a user: account <input name="username"> password <input name="password" type="password"> group ids <input name="groupIds" size="5">
  <button>Save</button>
</form>
<h2>User group</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="group">
  id <input name="id" size="5"> name <input name="name"><br>
  add a user: account <input name="children_name"> password <input name="children_password" type="password">
  <button>Save</button>
</form>
<h2>User</h2>
<form method="post" action="/sys">
  <input type="hidden" name="method" value="save"><input type="hidden" name="type" value="user">
  id <input name="id" size="5"> password <input name="password" type="password"> (blank: unchanged)
  group ids <input name="groupIds" size="5"> <input name="groupIds" size="5"> <input name="groupIds" size="5">
  <button>Save</button>
</form>
<iframe name="answer" style="width:100%;height:20em"></iframe>
</body></html>
