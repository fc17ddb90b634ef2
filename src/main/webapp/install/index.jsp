<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Install 1/3</title></head>
<body>
<h1>Install, step 1 of 3: Phoenix and HDFS</h1>
<p>Each check answers with JSON: <code>ok</code> or <code>error</code>.</p>
<form method="post" action="/install" target="answer">
  <input type="hidden" name="method" value="checkPhoenix">
  Phoenix JDBC URL <input name="phoenix" value="jdbc:phoenix:127.0.0.1" size="40">
  <button>Check Phoenix</button>
</form>
<form method="post" action="/install" target="answer">
  <input type="hidden" name="method" value="checkHdfs">
  HDFS root <input name="hdfsPath" value="hdfs://127.0.0.1:8020" size="40">
  <button>Check HDFS</button>
</form>
<iframe name="answer" style="width:100%;height:4em"></iframe>
<p><a href="/install/p2.jsp">Next</a></p>
</body></html>
