<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Install 3/3</title></head>
<body>
<h1>Install, step 3 of 3: the database</h1>
<p>Creates the database from darwin.sql (an existing one of that name is dropped) and marks the app installed.
Restart the app afterwards.</p>
<form method="post" action="/install" target="answer">
  <input type="hidden" name="method" value="checkDb">
  Database <input name="dbName" value="realtimedb"><br>
  Host <input name="hostname" value="127.0.0.1"> Port <input name="port" value="3306"><br>
  User <input name="username" value="root"> Password <input name="passowrd" type="password"><br>
  HDFS root <input name="hdfsPath" value="hdfs://127.0.0.1:8020">
  HDFS user <input name="hdfsUserName" value="realtime">
  Spark master <input name="sparkUrl" value="local"><br>
  <button>Install</button>
</form>
<iframe name="answer" style="width:100%;height:4em"></iframe>
<p><a href="/install/p2.jsp">Back</a> <a href="/login.jsp">Log in</a></p>
</body></html>
