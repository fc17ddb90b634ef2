<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Install 2/3</title></head>
<body>
<h1>Install, step 2 of 3: Spark and cluster resources</h1>
<form method="post" action="/install" target="answer">
  <input type="hidden" name="method" value="checkSpark">
  Spark master <input name="sparkUrl" value="local" size="40">
  <button>Check Spark</button>
</form>
<form method="post" action="/install" target="answer">
  <input type="hidden" name="method" value="checkCdh">
  Resource manager (ip:port) <input name="cdhIp" value="127.0.0.1:8088" size="30">
  YARN <select name="isYarn"><option>true</option><option>false</option></select>
  <button>Check resources</button>
</form>
<iframe name="answer" style="width:100%;height:4em"></iframe>
<p><a href="/install/index.jsp">Back</a> <a href="/install/p3.jsp">Next</a></p>
</body></html>
