<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.belratix.realTime.services.db.AnalyticsServices,com.belratix.realTime.services.db.AnalyticsHistoryServices,com.belratix.realTime.services.db.bean.UserInfo"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%
	// the model (id) and a run of its history (historyId) opened in the editor
	UserInfo u = (UserInfo) session.getAttribute("session_userInfo");
	String id = request.getParameter("id");
	String historyId = request.getParameter("historyId");
	if (u != null && id != null && id.matches("[1-9]\\d*")) {
		request.setAttribute("ana", AnalyticsServices.selectById(id, u.getId()));
	}
	if (u != null && historyId != null && historyId.matches("\\d+")) {
		request.setAttribute("history", AnalyticsHistoryServices.selectById(Integer.parseInt(historyId), u.getUsername()));
	}
%>
<c:set var="linktype" value="${empty param.linktype ? (empty ana.type ? 'Hbase' : ana.type) : param.linktype}"/>
<%-- a model's sql is stored as the request filter escaped it, a run's history as it ran --%>
<c:set var="sql" value="${empty history ? ana.sql : fn:escapeXml(history.sql)}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>SQL analytics</title></head>
<body>
<p><a href="/index.jsp">Home</a> | <a href="/analytics?method=edit&linktype=Hbase">HBase</a> | <a href="/analytics?method=edit&linktype=Hive">Hive</a>
 | <a href="/anaHistory?method=index<c:if test='${not empty ana}'>&anaId=${ana.id}</c:if>">History</a></p>
<h1>SQL analytics (${linktype})</h1>

<h2>Model</h2>
<form method="post" action="/analytics?method=save">
<input type="hidden" name="id" value="<c:out value='${ana.id}'/>">
<input type="hidden" name="linktype" value="${linktype}">
<input type="hidden" name="compId" value="${param.compId}">
<p>Name <input name="name" value="${ana.name}"> Project id <input name="projectId" value="<c:out value='${empty ana ? 0 : ana.projectId}'/>">
 Status <input name="status" value="${empty ana.status ? 'y' : ana.status}"> Method <input name="anaMethod" value="${ana.anaMethod}"></p>
<p><textarea name="sql" rows="6" cols="100">${sql}</textarea></p>
<p><button>Save</button></p>
</form>
<c:if test="${not empty ana}">
<form method="post" action="/analytics?method=delete&id=${ana.id}"><button>Delete model</button></form>
</c:if>

<h2>Run</h2>
<form method="post" action="/analytics?method=running">
<input type="hidden" name="linktype" value="${linktype}">
<input type="hidden" name="id" value="<c:out value='${empty ana ? 1 : ana.id}'/>">
<input type="hidden" name="inte_type" value="runJob">
<p><textarea name="sql" rows="6" cols="100">${sql}</textarea></p>
<p><button>Run</button> (answers the job id)</p>
</form>

<h2>Result of a job</h2>
<form method="get" action="/analytics">
<input type="hidden" name="method" value="analyticsResult"><input type="hidden" name="linktype" value="${linktype}">
<p>Job id <input name="resultJobId" size="40"> Statement <input name="resultId" value="1" size="3"> <label><input type="checkbox" name="isLog" value="true"> log</label> <button>Show</button></p>
</form>
<form method="get" action="/analytics">
<p>Export: job id <input name="jobId" size="40"> statement <input name="id" value="1" size="3">
<button name="method" value="exportExcel">Excel</button> <button name="method" value="exportPdf">PDF</button></p>
</form>

<h2>Sources</h2>
<p><a href="/analytics?method=dsMenus&linktype=${linktype}">Tables and columns</a>
 | <a href="/analytics?method=menus&linktype=${linktype}">Models by project</a>
 | <a href="/analytics?method=hbaseTablesSpace">HBase storage use</a> | <a href="/analytics?method=esTablesSpace">ES storage use</a></p>
</body></html>
