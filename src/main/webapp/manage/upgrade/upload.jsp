<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ page import="java.io.File,java.util.List,org.apache.commons.fileupload.FileItem,org.apache.commons.fileupload.disk.DiskFileItemFactory,org.apache.commons.fileupload.servlet.ServletFileUpload,com.belratix.realTime.services.servlet.UpgradeServlet,com.belratix.realTime.utils.PathUtil"%>
<%
	// 上传升级包到 attached/upgrade/version/ (先删除之前上传的版本), 再由 /manage/upgrade?method=check 检查
	String message = "请选择文件。";
	if (ServletFileUpload.isMultipartContent(request)) {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8");
		List<FileItem> items = upload.parseRequest(request);
		for (FileItem item : items) {
			if (item.isFormField() || item.getName() == null || item.getName().length() == 0) {
				continue;
			}
			String name = new File(item.getName().replace('\\', '/')).getName();
			if (!name.endsWith(".zip")) {
				message = "只能上传 .zip 升级包。";
				break;
			}
			String versionPath = PathUtil.getWebRootPath() + "/attached/upgrade/version/";
			new File(versionPath).mkdirs();
			UpgradeServlet.deleteVersionFile(versionPath);
			item.write(new File(versionPath, name));
			response.sendRedirect("/manage/upgrade/index.jsp?uploaded=" + java.net.URLEncoder.encode(name, "UTF-8"));
			return;
		}
	}
	request.setAttribute("message", message);
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统升级</title></head>
<body><p><c:out value="${message}"/></p><p><a href="/manage/upgrade/index.jsp">返回</a></p></body></html>
