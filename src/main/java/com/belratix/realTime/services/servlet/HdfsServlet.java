/*
 * Serves browser requests that browse and manage files in HDFS: paged listings, a folder tree,
 * creating, renaming, deleting and uploading, viewing a text window of a file, and exporting
 * content to Excel, PDF or as the original file. Each GET or POST passes through doGet, which
 * attaches a per-request LogInfo, and then do0, which requires a session user and dispatches on
 * the "method" request parameter. The write operations are limited by isUnderPath to the user's
 * root from getHdfsRootPath, while the viewing and export branches are limited to the configured
 * hdfs_base_path. The tree view combines the user's own folders with folders shared with them;
 * hdfsShares finds those shares, loadShare shows them, and sharedWith checks them.
 */
package com.belratix.realTime.services.servlet;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.HdfsInfo;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
import com.belratix.realTime.services.servlet.bean.Unit;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.services.util.excel.ExcelClient;
import com.belratix.realTime.utils.HdfsUtil;
import com.belratix.realTime.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

public class HdfsServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(HdfsServlet.class);

	/**
	 * These constants are the accepted values of the "method" parameter, compared with equals in
	 * do0; a value that matches none of the branches ends in a ServletException.
	 */
	static final String clusterInfo = "clusterInfo";//集群信息
	static final String getMenus = "getMenus";//获取树结构
	static final String hdfsList = "hdfsList";//查询文件列表

	static final String mkdir = "mkdir";//创建目录
	static final String rename = "rename";//重命名
	static final String delete = "delete";//删除

	static final String cat = "cat";//文件内容查看 
	static final String move = "move";//移动

	static final String exportOrigFile = "exportOrigFile";

	static final String exportExcelAll = "exportExcelAll";//导出Excel

	static final String exportExcel = "exportExcel";//导出Excel
	static final String exportPdf = "exportPdf";//导出Pdf

	static final String deleteSelected = "deleteSelected";

	static final String upload = "upload";//上传文件

	/**
	 * The request handlers read the LogInfo stored on the request, not this field, so each request
	 * logs into its own instance.
	 */
	LogInfo logInfo = new LogInfo();


	/**
	 * Creates a fresh LogInfo per request, so concurrent requests on this shared servlet instance
	 * do not mix their log data.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		// do0 fetches this same instance by the class-name key, so whatever it records is also
		// what the catch block below writes on failure.
		req.setAttribute(LogInfo.class.getName(), logInfo);
		try {
			do0(req, resp);
		} catch (Throwable e) {
			e.printStackTrace();
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			// Any failure, including parameter parsing errors in do0, is logged with status false
			// and then rethrown as a ServletException for the container to handle.
			throw new ServletException(e);
		}
	}


	private void do0(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		//日志
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
		BaseServlet.logMark(req, logInfo);

		//用户
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// With no user in the session, the request is redirected before any HDFS access, so every
		// branch below can use user without a null check.
		if(user==null) {
			resp.sendRedirect("/login.jsp");
			return;
		}

		String method = req.getParameter("method");
		logger.info("method=" + method);
		// A blank method writes nothing, so the client gets an empty response.
		if (StringUtils.isBlank(method)) {
			// 未指定方法，不做处理
		} else if (method.equals(getMenus)) {//树的菜单
			String jsonStr = null;
			try {
				jsonStr = getMenus0(req, resp);
			} catch (Exception e) {
				e.printStackTrace();
				// Tree errors are sent as text starting with "-1," followed by the exception
				// message, instead of failing the request.
				jsonStr = "-1," + e.getMessage();
			}
			NodeServlet.write(resp, jsonStr);
		} else if (method.equals(hdfsList)) {// 文件列表
			String rootPath = req.getParameter("rootPath");
			String hdfsPath = req.getParameter("hdfsPath");
			
			//判断文件使用，可访问
			String hdfs_base_path = SystemProperties.getInstance().get("hdfs_base_path");
			// Without a configured base path the request returns with an empty body and only a log
			// entry.
			if(StringUtils.isBlank(hdfs_base_path)) {
				logger.error("hdfs_base_path is null");
				return;
			}
			// This is a plain string prefix test against the base path, unlike isUnderPath. A
			// blank hdfsPath skips it and yields an empty list below.
			if(StringUtils.isNotBlank(hdfsPath) && !hdfsPath.startsWith(hdfs_base_path)) {
				logger.error("只能查看:"+hdfs_base_path+"目录下的信息！");
				return;
			}
			
			String sortName = req.getParameter("sortName");
			String sortOrder = req.getParameter("sortOrder");

			// Both paging parameters must be present and numeric; otherwise Integer.valueOf throws
			// and doGet turns that into a ServletException.
			int pageSize = Integer.valueOf(req.getParameter("pageSize"));
			int curPage = Integer.valueOf(req.getParameter("curPage"));

			List<HdfsInfo> list = null;
			if(StringUtils.isNotBlank(hdfsPath)) {
				list = HdfsUtil.getInstance().getPageList(rootPath, hdfsPath, pageSize, curPage, sortName, sortOrder, false);
			}else {
				list = Collections.EMPTY_LIST;
			}

			JSONObject json = new JSONObject();
			json.put("curPage", curPage);
			json.put("data", list);
			json.put("status", "success");
			json.put("success", true);
			if (StringUtils.isNotBlank(hdfsPath)) {
				// The total row count comes from a separate HDFS call, so it reflects the whole
				// directory, not only the returned page.
				json.put("totalRows", HdfsUtil.getInstance().getPageCount(hdfsPath));
			} else {
				json.put("totalRows", 0);
			}
			NodeServlet.write(resp, json.toJSONString());
		} else if (method.equals(mkdir)) {// 创建目录 
			String folderName = req.getParameter("name");
			String hdfsPath = req.getParameter("hdfsPath");

			logger.info("hdfsPath = " + hdfsPath+",folderName = "+folderName);
			// The HTML-unescaped path is what gets checked against the user's root.
			if (!isUnderPath(StringEscapeUtils.unescapeHtml(hdfsPath), getHdfsRootPath(user))) {
				resp.getWriter().write("");
				return;
			}
			String newFolder = HdfsUtil.getInstance().create(hdfsPath, folderName, user.getUsername(), false);
			
			if (StringUtils.isNotBlank(newFolder)) {
				String mess = "创建目录成功";
				logger.info(mess);
				logInfo.setStatus(true);
				logInfo.setHttp_message(mess);
			}else {
				String mess = "创建失败";
				logger.info(mess);
				logInfo.setStatus(false);
				logInfo.setHttp_message(mess);
			}
			LogUtils.write(logInfo);
			// The client receives the new folder's path on success or an empty string on failure.
			resp.getWriter().write(StringUtils.isNotBlank(newFolder) ? newFolder : "");
		} else if (method.equals(rename)) {// 重命名

			String oldPath = req.getParameter("oldPath");
			String newPath = req.getParameter("newPath");

			logger.info("oldPath=" + oldPath);
			logger.info("newPath=" + newPath);

			// Both ends must lie under the user's root, so a rename can neither take a file from
			// outside nor move one out of that root.
			if (!isUnderPath(oldPath, getHdfsRootPath(user)) || !isUnderPath(newPath, getHdfsRootPath(user))) {
				resp.getWriter().write("-1");
				return;
			}
			boolean re = HdfsUtil.getInstance().rename(oldPath, newPath, false);
			
			logInfo.setStatus(re);
			logInfo.setHttp_message(oldPath+" => "+newPath);
			LogUtils.write(logInfo);
			
			resp.getWriter().write(re ? "0" : "-1");
		} else if (method.equals(delete)) {// 删除

			String path = req.getParameter("path");
			if (!isUnderPath(path, getHdfsRootPath(user))) {
				resp.getWriter().write("-1");
				return;
			}
			boolean re = HdfsUtil.getInstance().delete(path, true);
			if(re) {
				// Shares and clear rules that point at the path are removed only after HDFS
				// reports a successful delete.
				ClearRuleServlet.deleteShareAndClearRule("hdfs", path, user.getId(),logInfo);
			}
			logInfo.setStatus(re);
			logInfo.setHttp_message(path);
			LogUtils.write(logInfo);
			resp.getWriter().write(re ? "0" : "-1");

		} else if (method.equals(cat)) {// 查看文本内容

			// offset is required; -1 is a sentinel meaning "show the tail of the file".
			long offset = Long.valueOf(req.getParameter("offset"));
			String charset = req.getParameter("charset");

			String path = req.getParameter("path");

			logger.info("path = " + path);
			if (StringUtils.isNotBlank(path)) {
				// The path is URL-decoded before the check, so the check and the read see the same
				// path.
				path = URLDecoder.decode(path, "utf-8");
			}
			logger.info("decode path = " + path);
			if (!isUnderPath(path, SystemProperties.getInstance().get("hdfs_base_path"))) {
				logger.error("path not allowed: " + path);
				return;
			}
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("totalRows", 1000);
			json.put("curPage", 1);
			json.put("data", true);

			if (offset == -1) {
				// The tail window is the last 10 KB, e.g. a 50000-byte file gives offset 50000 -
				// 10240 = 39760. A file shorter than 10 KB goes negative and is clamped to 0
				// below.
				offset = HdfsUtil.getInstance().getLength(path, false) - 10 * 1024;

				logger.info("offset = " + offset);
			}
			if (offset < 0) {
				offset = 0;
			}
			String hdfsdata = HdfsUtil.getInstance().cat3(path, offset, 10 * 1024, charset);
			// Escaping comes before the newline replacement, so the inserted line-break tags are
			// not escaped themselves.
			hdfsdata = StringEscapeUtils.escapeHtml(hdfsdata);
			NodeServlet.write(resp, hdfsdata.replaceAll("\n", "</br>"));
		} else if(method.equals(move)) {
			//移动
		} else if (method.equals(exportExcel) || method.equals(exportPdf)) {// 导出文本内容
			long offset = Long.valueOf(req.getParameter("offset"));
			String charset = req.getParameter("charset");

			String path = req.getParameter("path");

			logger.info("charset = " + charset);
			logger.info("offset = " + offset);
			logger.info("offset... = " + (offset == -1) + "");
			if (!isUnderPath(path, SystemProperties.getInstance().get("hdfs_base_path"))) {
				logger.error("path not allowed: " + path);
				return;
			}
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("totalRows", 1000);
			json.put("curPage", 1);
			json.put("data", true);

			// The same tail rule as in cat applies here: -1 starts 10 KB before the end, clamped
			// to 0.
			if (offset == -1) {
				offset = HdfsUtil.getInstance().getLength(path, false) - 10 * 1024;
				logger.info("offset = " + offset);
			}
			if (offset < 0) {
				offset = 0;
			}
			// Each returned line becomes one {"row": text} entry. Lines that are not blank are
			// trimmed, while blank ones are kept as they are, so the row count matches the line
			// count.
			List<String> hdfsdata = HdfsUtil.getInstance().cat(path, offset, 1000, charset);
			JSONArray data = new JSONArray();
			for (int i = 0; i < hdfsdata.size(); i++) {
				JSONObject row = new JSONObject();

				String dateString = hdfsdata.get(i);
				if (StringUtils.isNotBlank(dateString)) {
					dateString = dateString.trim();
				}
				row.put("row", dateString);

				data.add(row);
			}

			// With no rows, a plain text message is written instead of a file.
			if (data.size() == 0) {
				NodeServlet.write(resp, "内容为空！");
				return;
			}

			if (method.equals(exportPdf)) {
				AnalyticsServlet.exportPdf(req, resp, data, false, "hdfs");
			} else {
				AnalyticsServlet.exportExcel(req, resp, data, "hdfs");
			}
		} else if (method.equals(exportExcelAll)) {// 导出全部内容到Excel

			String charset = req.getParameter("charset");

			String path = req.getParameter("path");

			logger.info("path = " + path);
			logger.info("charset = " + charset);
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("totalRows", 1000);
			json.put("curPage", 1);
			json.put("data", true);

			// The whole file is read, so the output size grows with the file, unlike the
			// 1000-count window above.
			if (!isUnderPath(path, SystemProperties.getInstance().get("hdfs_base_path"))) {
				logger.error("path not allowed: " + path);
				return;
			}
			List<String> hdfsdata = HdfsUtil.getInstance().catAll(path, charset);
			JSONArray data = new JSONArray();
			for (int i = 0; i < hdfsdata.size(); i++) {
				JSONObject row = new JSONObject();

				String dateString = hdfsdata.get(i);
				if (StringUtils.isNotBlank(dateString)) {
					dateString = dateString.trim();
				}
				row.put("row", dateString);

				data.add(row);
			}

			if (data.size() == 0) {
				NodeServlet.write(resp, "内容为空！");
				return;
			}

			AnalyticsServlet.exportExcel(req, resp, data, "hdfs");
		} else if(method.equals(exportOrigFile)) {//导出原始文件
			String charset = req.getParameter("charset");

			String path = req.getParameter("path");
			if (!isUnderPath(path, SystemProperties.getInstance().get("hdfs_base_path"))) {
				logger.error("path not allowed: " + path);
				return;
			}
			// The download name is the last path segment, e.g. "/data/u1/a.log" gives "a.log".
			String[] paths = path.split("/");
			String fileName = path;
			if(paths.length > 0) {
				fileName = paths[paths.length-1];
			}

			logger.info("charset = " + charset);
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("totalRows", 1000);
			json.put("curPage", 1);
			json.put("data", true);
			InputStream in = HdfsUtil.getInstance().getHdfs().open(new Path(path));
			try {
				// The export folder is derived from the classpath root by cutting at "/WEB-INF/".
				// If that marker is absent, indexOf returns -1 and substring throws.
				String dir = FileUtils.toFile(ExcelClient.class.getResource("/")).getPath();
				int endIndex = dir.indexOf("/WEB-INF/");
				dir = dir.substring(0, endIndex) + "/attached/exportFile/" + fileName;
				logger.info("exportOrigFile.dir=" + dir);
				File file = new File(dir);
				// Creates the export folder on first use; a file with the same name is
				// overwritten.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				IOUtils.copyBytes(in, out, HdfsUtil.getInstance().getHdfs().getConf());
			} finally {
				// The HDFS stream is closed in finally, so an HDFS stream is not left open when
				// the copy fails.
				IOUtils.closeStream(in);
			}


			JSONArray data = new JSONArray();

			AnalyticsServlet.exportOrigFile(req, resp, data, fileName);
		}  
		
		else if(method.equals(upload)) {//上传文件到hdfsPath目录 (multipart)
			String hdfsPath = req.getParameter("hdfsPath");
			if (!isUnderPath(hdfsPath, getHdfsRootPath(user))) {
				resp.getWriter().write("-1");
				return;
			}
			// The body is parsed as multipart form data; hdfsPath is read as an ordinary request
			// parameter and checked before parsing starts.
			ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
			fileUpload.setHeaderEncoding("utf-8");
			List<FileItem> items = fileUpload.parseRequest(req);
			for (FileItem item : items) {
				// Plain form fields and file parts with no file name are skipped.
				if (item.isFormField() || StringUtils.isBlank(item.getName())) {
					continue;
				}
				File tmp = File.createTempFile("hdfsUpload", null);
				try {
					item.write(tmp);
					// Only the base name of the client's file name is used, so directory parts
					// sent by some browsers do not become HDFS subfolders.
					HdfsUtil.getInstance().uploadLocalFileToHdfs(tmp, hdfsPath, new File(item.getName()).getName());
				} finally {
					// The temporary local copy is removed whether or not the upload succeeded.
					tmp.delete();
				}
			}
			// The result is "0" once all parts are handled; a failing part throws and the request
			// ends through doGet instead.
			logInfo.setStatus(true);
			logInfo.setHttp_message(hdfsPath);
			LogUtils.write(logInfo);
			resp.getWriter().write("0");
		}
		else if(method.equals(deleteSelected)) {//删除选项
			String dscDir = req.getParameter("dscDir");
			String _delArray = req.getParameter("_delArray");
			
			logger.error("dscDir="+dscDir+",_delArray="+ArrayUtils.toString(_delArray));
			if (!isUnderPath(dscDir, getHdfsRootPath(user))) {
				resp.getWriter().write("-1");
				return;
			}
			// _delArray is a comma-separated list of names, e.g. "a.txt,b.txt" gives two entries.
			String[] _delArrayArr = _delArray.split(",");
			List<String> delFailed = HdfsUtil.getInstance().deleteSelected(dscDir, _delArrayArr, user.getId(), logInfo);
			
			JSONObject json = new JSONObject();
			json.put("status", true);
			json.put("delFailed", "");
			// delFailed stays an empty string unless some names could not be deleted; status is
			// true either way.
			if(delFailed!=null && delFailed.size()>0) {
				json.put("delFailed", com.belratix.realTime.utils.ArrayUtils.toString(delFailed));
			}
			
			
			logInfo.setStatus(true);
			logInfo.setHttp_message("删除路径="+dscDir+",文件="+ArrayUtils.toString(_delArray)+",返回值="+json.toJSONString());
			LogUtils.write(logInfo);
			
			NodeServlet.write(resp, json.toJSONString());
		}
		else {
			throw new ServletException("servlet_method_not_found");
		}
	}


	/**
	 * Builds the JSON for the folder tree. The first load (no hdfsPath) returns the root node,
	 * plus share nodes for non-admin users; later loads return the children of hdfsPath. Any
	 * exception is printed and rethrown to do0.
	 */
	private String getMenus0(HttpServletRequest req, HttpServletResponse resp) throws Exception, javax.servlet.ServletException, IOException {
		String rootPath = req.getParameter("hdfsParentPath");
		String initShowPath = req.getParameter("initShowPath");
		String queryHdfsPath = req.getParameter("hdfsPath"); 
		boolean shared = Boolean.valueOf(req.getParameter("shared")); 

		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo"); 

		String jsonStr = null;
		try {
			// The root always comes from the session user's role, whatever the client sent as
			// hdfsParentPath.
			rootPath = getHdfsRootPath(user); 
			if (user.getRoleId().equals(RoleInfo.adminRole + "")) { //admin账号	

				if (StringUtils.isBlank(queryHdfsPath)) {

					if (StringUtils.isBlank(queryHdfsPath)) {
						// On first load the tree opens at initShowPath.
						queryHdfsPath = initShowPath;
					}

					logger.error("treeWhenInit...2");
					JSONObject rootNode = HdfsUtil.getInstance().treeWhenInit(rootPath, false, queryHdfsPath, shared);

					JSONArray root = new JSONArray();
					root.add(rootNode);
					jsonStr = root.toJSONString();
				} else {
					jsonStr = HdfsUtil.getInstance().tree(rootPath, queryHdfsPath, false, shared).toJSONString();
				}
			} else {//普通账号
				if (StringUtils.isBlank(queryHdfsPath)) {
					if (StringUtils.isBlank(queryHdfsPath)) {
						queryHdfsPath = initShowPath;
					}
					JSONArray jsonArray = new JSONArray();//返回

					logger.error("treeWhenInit...2");
					JSONObject json = HdfsUtil.getInstance().treeWhenInit(rootPath, false, queryHdfsPath, shared);
					jsonArray.add(json);

					loadShare(user, jsonArray);

					jsonStr = jsonArray.toJSONString();
				} else {
					logger.error("tree...3");
					rootPath = req.getParameter("rootPath");
					logger.error("tree.rootPath222=" + rootPath); 
					// a user opens folders under his own root, or under a folder shared with him
					if (!isUnderPath(queryHdfsPath, rootPath) || !(isUnderPath(rootPath, getHdfsRootPath(user)) || sharedWith(user, rootPath))) {
						return "[]";
					}
					jsonStr = HdfsUtil.getInstance().tree(rootPath, queryHdfsPath, false, shared).toJSONString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
		
		// A blank result becomes "{}", while an empty first-load tree is returned as "[]" without
		// the existence check below.
		if (StringUtils.isBlank(jsonStr)) {
			JSONObject json = new JSONObject();
			jsonStr = json.toJSONString();
		}else if (StringUtils.isBlank(queryHdfsPath) && jsonStr.equals("[]")) {
			logger.error("initShowPath="+queryHdfsPath+",jsonStr="+jsonStr);
			return "[]";
		}
		
		try {
			logger.error("jsonStr="+jsonStr);
			// A result that is a JSON object, such as "{}", fails to parse as an array; the
			// exception is printed and the text is kept unchanged.
			JSONArray jsonArray = JSON.parseArray(jsonStr);
			if(jsonArray.isEmpty()) {
				JSONObject jsonOne = new JSONObject();
				jsonArray.add(jsonOne);
			}
			if(StringUtils.isNotBlank(queryHdfsPath)) {
				boolean exists = HdfsUtil.getInstance().exists(queryHdfsPath);
				if(!exists) {
					// A missing search path is reported on the first node as exists=false together
					// with an error message, so an empty list is given a placeholder node above to
					// carry it.
					jsonArray.getJSONObject(0).put("exists", HdfsUtil.getInstance().exists(queryHdfsPath));
					jsonArray.getJSONObject(0).put("error", "搜索的hdfs："+queryHdfsPath+"路径不存在！");
				}
			}
			jsonStr = jsonArray.toJSONString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// A lone empty placeholder node is sent as an empty list.
		if(jsonStr.equals("[{}]")) {
			return "[]";
		}
		return jsonStr;
	}

	/**
	 * Compares paths by their URI path part, so a scheme and host in either argument do not
	 * matter; blank input is never accepted.
	 */
	private static boolean isUnderPath(String path, String root) {
		if (StringUtils.isBlank(path) || StringUtils.isBlank(root)) {
			return false;
		}
		String p = new Path(path).toUri().getPath();
		String r = new Path(root).toUri().getPath();
		// The root is matched as a whole segment: with root "/data/u1", "/data/u1" and
		// "/data/u1/x" pass, but "/data/u10" fails.
		return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
	}

	/**
	 * Admins get the base path itself; other users get a folder named after them, e.g. base
	 * "/data" and user "u1" give "/data/u1".
	 */
	private String getHdfsRootPath(UserInfo user) {
		if (user.getRoleId().equals(RoleInfo.adminRole + "")) {
			return SystemProperties.getInstance().get("hdfs_base_path");
		}else{
			return SystemProperties.getInstance().get("hdfs_base_path") + "/" + user.getUsername();
		}
	}


	/** The HDFS folders shared with user. */
	private static List<ShareInfo> hdfsShares(UserInfo user) throws ServletException {
		// Matches active ("y") HDFS shares naming this user within the user's organization.
		ShareInfo info = new ShareInfo();
		info.setShareUsers(user.getUsername());
		info.setStatus("y");
		info.setType("hdfs");
		info.setOrgId(Integer.valueOf(user.getOrgId()));
		return ShareServices.selectList(info);
	}

	/** Whether path lies in a folder shared with user, the shares that loadShare lists. */
	private static boolean sharedWith(UserInfo user, String path) throws ServletException {
		// A null result from the share query is treated as having no shares.
		List<ShareInfo> shareList = hdfsShares(user);
		if (shareList != null) {
			for (ShareInfo item : shareList) {
				if (isUnderPath(path, item.getResources())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends one top-level tree node per share after the user's own root node; a share whose
	 * folder no longer exists is still listed, with a marker added to its name.
	 */
	private void loadShare(UserInfo user, JSONArray jsonArray) throws ServletException {
		logger.info("loadShare...");
		List<ShareInfo> shareList = hdfsShares(user);
		logger.error("shareList=" + shareList);
		if (!CollectionUtils.isNotEmpty(shareList)) {
			return;
		}

		boolean find = false;
		for (Iterator<ShareInfo> it = shareList.iterator(); it.hasNext();) {
			ShareInfo item = it.next();

			JSONObject shareNode = new JSONObject();

			boolean exists = HdfsUtil.getInstance().exists(item.getResources());
			if (exists) {
				shareNode.put("name", item.getResources());
			} else {
				shareNode.put("name", "【不存在】" + item.getResources());
			}
			shareNode.put("id", item.getResources());
			// id, pId, rootPath and hdfsPath all hold the share's folder, so expanding it sends
			// that folder as rootPath, which sharedWith then accepts in getMenus0.
			shareNode.put("pId", item.getResources());
			shareNode.put("rootPath", item.getResources());
			shareNode.put("children", new JSONArray());
			shareNode.put("open", true);
			shareNode.put("hdfsUri", "");
			shareNode.put("hdfsPath", item.getResources());
			shareNode.put("isParent", true);
			shareNode.put("icon", "/resources/images/share.png");
			shareNode.put("shared", true);

			jsonArray.add(shareNode);
		} 
	}


	/**
	 * Formats cluster capacity from a JSON with Used, Remaining and NodeCount: total is Used plus
	 * Remaining, and sizes are made readable by cacl.
	 */
	private String clusterInfo0(JSONObject json) {
		long long_all = json.getLongValue("Used") + json.getLongValue("Remaining");
		long long_used = json.getLongValue("Used");
		long long_remaining = json.getLongValue("Remaining");

		String all = cacl(new BigDecimal(long_all).longValue());
		String used = cacl(new BigDecimal(long_used).longValue());
		String remaining = cacl(new BigDecimal(long_remaining).longValue());
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);

		// The used share is rounded half-up to four decimals and shown as a percent with at least
		// two fraction digits; a zero total gives 0.
		double ff = long_all == 0 ? 0 : new BigDecimal(Double.valueOf(long_used)).divide(new BigDecimal(Double.valueOf(long_used) + Double.valueOf(long_remaining)), 4, BigDecimal.ROUND_HALF_UP).doubleValue();
		logger.info("ff_ff=" + ff);
		String usedPer = nf.format(ff);

		JSONObject resultJson = new JSONObject();
		resultJson.put("usedPer", usedPer);
		resultJson.put("all", all);
		resultJson.put("used", used);
		resultJson.put("remaining", remaining);
		resultJson.put("NodeCount", json.getInteger("NodeCount"));

		return resultJson.toJSONString();
	}


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException, IOException {
		// POST is handled exactly like GET, so both verbs share one dispatch path.
		doGet(req, resp);
	}


	/**
	 * Prints the used percentage for fixed sample figures: 275500979972 / 1460371146500 ≈ 0.18865,
	 * rounded to 0.1887 and shown as about 18.87%.
	 */
	public static void main(String[] args) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);

		long Used = 275500979972l;
		long Remaining = 1184870166528l;

		double ff = new BigDecimal(Double.valueOf(Used)).divide(new BigDecimal(Double.valueOf(Used) + Double.valueOf(Remaining)), 4, BigDecimal.ROUND_HALF_UP).doubleValue();
		System.out.println(nf.format(ff));
	}

	/**
	 * Picks the divisor from the size band and appends the unit's text. Each threshold is one
	 * power of 1024 above the unit it selects, so KB covers sizes below 1024² and is divided by
	 * 1024.
	 */
	private static String cacl(long size) {
		BigDecimal f = new BigDecimal(size);
		BigDecimal m = null;
		Unit unit = null;

		long b = 1024;
		long kb = b * b;
		long mb = b * b * b;
		long gb = b * b * b * b;
		long tb = b * b * b * b * b;
		long pb = b * b * b * b * b * b;

		if (size < b) {
			unit = Unit.B;
			m = new BigDecimal(1);
		} else if (size < kb) {
			unit = Unit.KB;
			m = new BigDecimal(b);
		} else if (size < mb) {
			unit = Unit.MB;
			m = new BigDecimal(kb);
		} else if (size < gb) {
			unit = Unit.GB;
			m = new BigDecimal(mb);
		} else if (size < tb) {
			unit = Unit.TB;
			m = new BigDecimal(gb);
		} else if (size < pb) {
			unit = Unit.PB;
			m = new BigDecimal(tb);
		} else {
			// Sizes of 1024⁶ or more are returned as raw digits with no unit.
			return size + "";
		}

		// Rounding mode 0 rounds up to two decimals: 1536 gives 1.50, shown as "1.5", and 1537
		// gives 1.51.
		BigDecimal r = f.divide(m, 2, 0);
		return r.floatValue() + unit.toString();
	}

}
