<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Flow</title></head>
<body>
<p><a href="/flow?method=index">Flows</a></p>
<%-- FlowServices.selectByIdToJsp takes the "every N" step out of the cron for this page; it goes back into its field on save --%>
<form action="/flow" method="post" onsubmit="var c=this.cron.value.trim().split(/\s+/),f={minute:0,hour:1,day:2,month:3,week:4}[this.periodType.value];
if(this.digital.value&&f!=null&&c.length==5){c[f]='*/'+this.digital.value;this.cron.value=c.join(' ')}">
<input type="hidden" name="method" value="save"><input type="hidden" name="id" value="${flowInfo.id}">
<p>Name <input name="name" value="${flowInfo.name}"> Type <input name="type" value="${flowInfo.type}"></p>
<p>Project <select name="projectId"><c:forEach items="${projectList}" var="p">
<option value="${p.id}" ${p.id == flowInfo.projectId ? 'selected' : ''}>${p.name}</option></c:forEach></select>
Node <select name="nodeId"><option value="0">least loaded</option><c:forEach items="${nodeList}" var="n">
<option value="${n.id}" ${n.id == flowInfo.nodeId ? 'selected' : ''}>${n.name} ${n.ip}:${n.port}</option></c:forEach></select></p>
<p>Period <select name="periodType"><c:forEach items="once,rt,dict,minute,hour,day,week,month" var="t">
<option ${t == flowInfo.periodType ? 'selected' : ''}>${t}</option></c:forEach></select>
Cron <input name="cron" value="${flowInfo.cron}"> every <input name="digital" size="3" value="${flowInfo.digital}">
Rely on itself <input name="relyMySelf" value="${flowInfo.relyMySelf}" size="3">
Max threads <input name="cronMaxThreads" value="<c:out value='${flowInfo.cronMaxThreads}'/>" size="3"></p>
<button>Save</button></form>
<c:if test="${not empty flowInfo}">
<h3>Components</h3>
<p><a href="/flow/init.jsp?id=${flowInfo.id}">Components and runs</a></p>
<form action="/flow" method="post"><input type="hidden" name="method" value="ajaxSave"><input type="hidden" name="id" value="${flowInfo.id}">
Flow graph (JSON) <textarea name="config" rows="4" cols="80"><c:out value="${flowInfo.config}"/></textarea><button>Save graph</button></form>
</c:if>
</body></html>
