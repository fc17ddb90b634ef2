<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<c:set var="dir" value="${empty param.hdfsPath ? '/realtime' : param.hdfsPath}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>HDFS</title></head>
<body>
<p><a href="/index.jsp">Home</a></p>
<h1>HDFS: <c:out value="${dir}"/></h1>
<form method="get" action="/config/hdfs/index.jsp">Folder <input name="hdfsPath" value="<c:out value='${dir}'/>" size="60"> <button>Open</button></form>
<p><a href="/config/hdfs?method=hdfsList&hdfsPath=<c:out value='${dir}'/>&rootPath=<c:out value='${dir}'/>&pageSize=20&curPage=1">Files (JSON)</a>
 | <a href="/config/hdfs?method=getMenus&initShowPath=<c:out value='${dir}'/>">Folder tree (JSON)</a></p>
<form method="post" action="/config/hdfs?method=upload&hdfsPath=<c:out value='${dir}'/>" enctype="multipart/form-data">Upload <input type="file" name="file"> <button>Upload</button></form>
<form method="post" action="/config/hdfs?method=mkdir"><input type="hidden" name="hdfsPath" value="<c:out value='${dir}'/>"><button>New folder</button></form>
<form method="post" action="/config/hdfs?method=rename">Rename <input name="oldPath" size="40"> to <input name="newPath" size="40"> <button>Rename</button></form>
<form method="post" action="/config/hdfs?method=delete">Delete <input name="path" size="40"> <button>Delete</button></form>
<form method="get" action="/config/hdfs">File <input name="path" size="40"> charset <input name="charset" value="utf-8" size="6"> <input type="hidden" name="offset" value="0">
<button name="method" value="cat">View</button> <button name="method" value="exportOrigFile">Download</button>
<button name="method" value="exportExcel">Excel</button> <button name="method" value="exportPdf">PDF</button></form>
</body></html>
