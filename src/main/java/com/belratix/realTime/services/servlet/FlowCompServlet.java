/*
 * Handles the HTTP actions that create, edit, delete, look up and toggle the components of a data
 * flow. doPost and doGet both run do0, which needs a user in the session, maps the "method"
 * parameter to a privilege name for the base class check, and then dispatches on it. save0 builds
 * a JSON config for each component type from the form fields, with the sections code, inputinfo,
 * config and storeinfo. It then inserts or updates the component and calls
 * updateFlowConfigWhenCompNameChange, so the name stored in the owning flow's JSON config matches.
 * Each request gets one LogInfo, held in a ThreadLocal that doGet sets and that do0 and save0
 * read. Changes are refused while the owning flow's status is "online".
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.ConnConfServices;
import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.db.FlowCompServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.bean.ConnConfInfo;
import com.belratix.realTime.services.db.bean.EsIndexInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.conf.Column;
import com.belratix.realTime.services.db.bean.conf.RuleConf;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.PhoenixUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FlowCompServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(FlowCompServlet.class);

	/**
	 * This instance field is shared by every request the servlet instance serves. The per-request
	 * LogInfo lives in currentLogInfo instead, and the locals in doGet and do0 shadow this name.
	 */
	LogInfo logInfo = new LogInfo();

	/**
	 * doGet sets it before calling do0 and clears it in finally. do0 and save0 read it so that
	 * their service calls and log writes all use the same request's LogInfo.
	 */
	private static final ThreadLocal<LogInfo> currentLogInfo = new ThreadLocal<LogInfo>();

	/**
	 * These are values compared against the request's "method" parameter in do0.
	 */
	final static String index = "index";
	final static String insertNew = "insertNew";
	final static String phoenixColumnsByTableName = "phoenixColumnsByTableName";
	final static String saveCommon = "saveCommon";
	final static String activa = "activa";
	final static String loadingHbaseTables="loadingHbaseTables";

	/**
	 * This is the entry point for both GET and POST. It creates the request's LogInfo, runs do0,
	 * and turns any Throwable into a logged failure followed by a ServletException.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		currentLogInfo.set(logInfo);
		try {
			do0(req, resp);
		} catch (Throwable e) {
			e.printStackTrace();
			// The failure is recorded and written before rethrowing, so errors from do0 or save0,
			// such as a blank flowId or an online flow, still leave a log entry.
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e);
		} finally {
			// Servlet threads are pooled. Removing the value stops a later request on the same
			// thread from picking up this request's LogInfo.
			currentLogInfo.remove();
		}
	}

	/**
	 * Authenticates, checks privileges and dispatches on the "method" parameter. Mutating actions
	 * check ownership by passing the session user's id to the select calls.
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LogInfo logInfo = currentLogInfo.get();
		logMark(req, logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// A missing session user redirects to the login page, and the early return skips every
		// action below.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}

		// Maps actions onto privilege names. phoenixColumnsByTableName is checked as "select", and
		// insertNew, saveCommon and activa as "save". Any other method, such as "deleteById", is
		// checked under its own name.
		String parMethod = method;
		if (FlowCompServlet.phoenixColumnsByTableName.equals(method)) {
			parMethod = "select";
		}

		if (FlowCompServlet.insertNew.equals(method) || FlowCompServlet.saveCommon.equals(method)
				|| FlowCompServlet.activa.equals(method)) {
			parMethod = "save";
		}

		// A true result ends the request here, and nothing is written by this method.
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}

		// A blank method falls through with no response body written.
		if (!StringUtils.isBlank(method)) {
			if (method.equals("save")) {
				// The "save" action needs a flowId, and the flow must be found for this user id.
				// Otherwise the 403 page is forwarded and save0 is not run.
				String flowId = req.getParameter("flowId");
				if (StringUtils.isBlank(flowId)) {
					throw new NullPointerException("流程id为空！");
				}

				FlowInfo info = FlowServices.selectById0(Integer.valueOf(flowId), user.getId());
				if (info != null) {
					save0(req, resp);
				} else {
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
				}
			} else if (method.equals("deleteById")) {
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					throw new NullPointerException("id is null");
				}
				// The JSON result of the delete, scoped to the user's id, is returned, and the log
				// entry is written afterwards.
				NodeServlet.write(resp, FlowCompServices.deleteById(Integer.valueOf(id), user.getId(), logInfo).toJSONString());
				LogUtils.write(logInfo);
			} else if (method.equals(FlowCompServlet.insertNew)) {
				// This checks that the flow belongs to the user, then inserts a component with an
				// empty name and code taken from "type". The client receives as plain text
				// whatever id the insert leaves on the bean.
				if (FlowServices.selectById0(Integer.valueOf(req.getParameter("flowId")), user.getId()) == null) {
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
					return;
				}
				FlowCompInfo info = new FlowCompInfo();
				info.setFlowId(Integer.valueOf(req.getParameter("flowId")));
				info.setCode(req.getParameter("type"));
				info.setName("");
				info.setCreateAccount(DatasourceServlet.getLoginAccount(req));
				FlowCompServices.insert(info, logInfo);
				LogUtils.write(logInfo);
				resp.getWriter().write(String.valueOf(info.getId()));
			} else if (method.equals(FlowCompServlet.phoenixColumnsByTableName)) {
				System.out.println("====================" + req.getParameter("tableName"));
				// The table name is split at its first dot into schema and table. "SCH.T1" gives
				// sc "SCH" and table "T1", "A.B.C" gives sc "A" and table "B.C", and "T1" keeps sc
				// null.
				try {
					String tableName = req.getParameter("tableName");
					String sc = null;
					if (tableName.contains(".")) {
						sc = tableName.substring(0, tableName.indexOf("."));
						tableName = tableName.substring(tableName.indexOf(".") + 1);
					}
					logger.info("sc=  " + sc + ",tableName = " + tableName);
					List<Map<String, String>> columns = PhoenixUtil.getInstance().getColumns(sc, tableName);
					logger.info(JSON.toJSONString(columns));
					resp.getWriter().write(JSON.toJSONString(columns));
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ServletException(e);
				}
			} else if (method.equals(FlowCompServlet.saveCommon)) {
				// Reply codes: "1" when the flow or the component is not found for this user, or
				// the flow is online. "0" or "1" for a successful or failed update, and "-1" for
				// any exception.
				try {
					FlowInfo flowInfo = FlowServices.selectById0(Integer.valueOf(req.getParameter("flowId")), user.getId());
					if (flowInfo == null || FlowCompServices.selectById(Integer.valueOf(req.getParameter("id")), user.getId()) == null) {
						NodeServlet.write(resp, "1");
					} else if (!"online".equals(flowInfo.getStatus())) {
						FlowCompInfo info = new FlowCompInfo();
						info.setId(Integer.valueOf(req.getParameter("id")));
						info.setFlowId(Integer.valueOf(req.getParameter("flowId")));
						info.setCode(req.getParameter("code"));

						String name = req.getParameter("name");
						String config = req.getParameter("config");
						// The name is stored with angle brackets escaped, while the config gets
						// entities turned back into brackets. For example, name "a<b" becomes
						// "a&lt;b", and config "x &gt; 1" becomes "x > 1".
						if (StringUtils.isNotBlank(name) && (name.contains(">") || name.contains("<"))) {
							name = name.replaceAll(">", "&gt;");
							name = name.replaceAll("<", "&lt;");
						}
						if (StringUtils.isNotBlank(config) && (config.contains("&gt;") || config.contains("&lt;"))) {
							config = config.replaceAll("&gt;", ">");
							config = config.replaceAll("&lt;", "<");
						}

						info.setName(name);
						info.setConfig(config);
						boolean r = FlowCompServices.update(info, logInfo);
						// The flow's copy of the component name is synced even when the update
						// returned false.
						updateFlowConfigWhenCompNameChange(info.getFlowId(), info.getName(), info.getId(), logInfo);
						NodeServlet.write(resp, r ? "0" : "1");
					} else {
						NodeServlet.write(resp, "1");
						logger.info("流程已经部署，不能修改！");
					}
				} catch (Exception e) {
					logger.error("Exception", e);
					e.printStackTrace();
					NodeServlet.write(resp, "-1");
				}

			} else if (method.equals("selectById")) {
				// The component is looked up with the user's id. If it is not found, fastjson
				// serializes null, so the client gets the text null.
				FlowCompInfo flowComp = FlowCompServices.selectById(Integer.valueOf(req.getParameter("id")),
						user.getId());
				NodeServlet.write(resp, JSON.toJSONString(flowComp));
			} else if (method.equals(FlowCompServlet.activa)) {
				// The activated flag is changed only when the component belongs to the user and
				// its flow is not online. In every other case the reply is {"status":false}.
				String id = req.getParameter("id");
				String activated = req.getParameter("activated");
				FlowCompInfo flowCompInfo = new FlowCompInfo();
				flowCompInfo.setActivated(activated);
				flowCompInfo.setId(Integer.valueOf(id));
				FlowCompInfo ownedComp = FlowCompServices.selectById(Integer.valueOf(id), user.getId());
				boolean status = false;
				if (ownedComp != null && !"online".equals(FlowServices.selectStatus(ownedComp.getFlowId()))) {
					status = FlowCompServices.updateActivated(flowCompInfo, logInfo);
				}
				JSONObject json = new JSONObject();
				json.put("status", status);
				NodeServlet.write(resp, json.toJSONString());
			} else if(method.equals(loadingHbaseTables)) {
				List<String> tables = AnalyticsServices.selectHBaseTables(req);
				NodeServlet.write(resp, JSON.toJSONString(tables));
			} else {
				// An unknown method is caught in doGet, logged as a failure and rethrown.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * 保存组件配置信息
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws ServletException
	 */
	private void save0(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

		// do0 has already confirmed this session user exists before it calls save0.
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		LogInfo logInfo = currentLogInfo.get();

		String type = req.getParameter("type");
		logger.info("type====" + type);
		if (StringUtils.isBlank(type)) {
			throw new NullPointerException();
		}
		String flowId = req.getParameter("flowId");
		logger.info(flowId);
		if (StringUtils.isBlank(flowId)) {
			throw new NullPointerException("save faild . flowId is null !");
		}

		// An online flow makes this throw. doGet logs the exception and rethrows it, so nothing is
		// saved.
		String status = FlowServices.selectStatus(Integer.valueOf(flowId));
		if ("online".equals(status)) {
			throw new RuntimeException("该组件所在的流程已经部署,不能修改！");
		}

		String flowCompname = req.getParameter("name");
		// The escaping matches saveCommon, so names are stored the same way whichever action saves
		// them.
		if (StringUtils.isNotBlank(flowCompname) && (flowCompname.contains(">") || flowCompname.contains("<"))) {
			flowCompname = flowCompname.replaceAll(">", "&gt;");
			flowCompname = flowCompname.replaceAll("<", "&lt;");
		}

		// compId selects update or insert. Here the sFTP, toHbase, toEs, mysql and sqoop branches
		// update only when it is above 0. The simpleCustom, uds and localMonitor branches update
		// whenever it is non-blank, so "0" means update for them.
		String compId = req.getParameter("compId");
		FlowCompInfo info = new FlowCompInfo();

		// connId, dirRule and fileRule are parallel arrays read at the same index, so the rule
		// arrays must be at least as long as connId. Rules are numbered from 1, so two connections
		// give rules 1 and 2, with the dir and file patterns trimmed.
		if (type.equals("sFTP") || type.equals("sFTPIncrement") || type.equals("scp") || type.equals("realtimeWatch")) {// scp采集
			String[] connId = req.getParameterValues("connId");
			String[] dirRule = req.getParameterValues("dirRule");
			String[] fileRule = req.getParameterValues("fileRule");
			String charset = req.getParameter("charset");
			String threads = req.getParameter("threads");
			String timeout = req.getParameter("timeout");
			String retry = req.getParameter("retry");
			String sleep = req.getParameter("sleep");
			String exception = req.getParameter("exception");
			String hdfsPath = req.getParameter("hdfsPath");

			JSONObject config = new JSONObject();
			JSONObject inputJson = new JSONObject();
			JSONObject confJson = new JSONObject();
			JSONObject outputJson = new JSONObject();

			JSONArray rulesJson = new JSONArray();
			inputJson.put("rules", rulesJson);
			inputJson.put("charset", charset);

			if (connId != null) {
				for (int i = 0; i < connId.length; i++) {
					JSONObject item = new JSONObject();
					item.put("no", i + 1);
					item.put("connId", connId[i]);
					String dirRuleChange = dirRule[i];
					if (StringUtils.isNotBlank(dirRuleChange)) {
						dirRuleChange = dirRuleChange.trim();
					}
					item.put("dirRule", dirRuleChange);

					String fileRuleChange = fileRule[i];
					if (StringUtils.isNotBlank(fileRuleChange)) {
						fileRuleChange = fileRuleChange.trim();
					}
					item.put("fileRule", fileRuleChange);
					rulesJson.add(item);
				}
			}

			confJson.put("threads", threads);
			confJson.put("timeout", timeout);
			confJson.put("retry", retry);
			confJson.put("sleep", sleep);
			confJson.put("exception", exception);

			String isCompress = req.getParameter("isCompress");
			logger.info("isCompress = " + isCompress);
			// Any non-blank value, such as a checkbox's "on", sets compression to true.
			if (StringUtils.isBlank(isCompress)) {
				confJson.put("isCompress", false);
			} else {
				confJson.put("isCompress", true);
			}

			outputJson.put("path", hdfsPath);

			config.put("code", type);
			config.put("inputinfo", inputJson);
			config.put("config", confJson);
			config.put("storeinfo", outputJson);
			logger.info(config.toJSONString());

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setName(flowCompname);
			info.setConfig(config.toJSONString());
			info.setStatus("y");
			if (StringUtils.isNotBlank(compId) && Integer.valueOf(compId) > 0) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}

		} else if (type.equals("simpleCustom")) {// 普通自定义组件
			logger.debug("fpppp====" + compId);
			JSONObject config = new JSONObject();
			JSONObject outputJson = new JSONObject();
			outputJson.put("path", req.getParameter("output"));
			config.put("storeinfo", outputJson);
			config.put("udcComp", req.getParameter("udcComp"));
			config.put("code", type);

			// config.name holds the trimmed raw name. The component's own name is flowCompname,
			// which is escaped but not trimmed.
			String name = req.getParameter("name");
			if (StringUtils.isNotBlank(name)) {
				name = name.trim();
			}
			config.put("name", name);

			config.put("compVersion", req.getParameter("compVersion"));
			String[] pamName = req.getParameterValues("pamName");
			String[] pamType = req.getParameterValues("pamType");
			String[] pamValue = req.getParameterValues("pamValue");

			JSONArray pamJson = new JSONArray();
			config.put("params", pamJson);
			if (pamName != null && pamName.length > 0) {
				for (int i = 0; i < pamName.length; i++) {
					JSONObject item = new JSONObject();
					item.put("no", i + 1);
					item.put("name", pamName[i]);
					item.put("type", pamType[i]);
					String value = pamValue[i];
					if (StringUtils.isNotBlank(value)) {
						value = value.trim();
					}
					item.put("value", value);
					pamJson.add(item);
				}
			}
			info.setFlowId(Integer.valueOf(flowId));
			info.setConfig(config.toJSONString());
			info.setName(flowCompname);
			info.setCode(type);
			if (StringUtils.isNotBlank(compId)) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}

		} else if (type.equals("toHbase")) {// 数据入Hbase

			String[] column = req.getParameterValues("column");
			String[] field = req.getParameterValues("field");
			String[] columnName = req.getParameterValues("columnName");
			String[] dateFormat = req.getParameterValues("dateFormat");

			JSONObject flowCompConf = new JSONObject();
			JSONObject inputJson = new JSONObject();
			JSONObject confJson = new JSONObject();
			JSONObject outputJson = new JSONObject();

			String hdfsPath = req.getParameter("hdfsPath");
			String ignoreRowFirst = req.getParameter("ignoreRowFirst");

			// A trailing slash is appended, so "/data/in" becomes "/data/in/".
			if (!hdfsPath.endsWith("/")) {
				hdfsPath = hdfsPath + "/";
			}

			logger.error("ignoreRowFirst=" + ignoreRowFirst);

			inputJson.put("hdfsPath", hdfsPath);
			// Only the exact value "on" turns on skipping the first row.
			if (StringUtils.isNotBlank(ignoreRowFirst) && ignoreRowFirst.equals("on")) {
				inputJson.put("ignoreRowFirst", true);
			} else {
				inputJson.put("ignoreRowFirst", false);
			}
			inputJson.put("dataType", req.getParameter("dataType"));

			String delimited = req.getParameter("delimited");

			String delimited_char = req.getParameter("delimited_char");
			String delimited_char_hidden = req.getParameter("delimited_char_hidden");

			logger.error("delimited_char ==== " + delimited_char);
			logger.error("delimited_char_hidden ==== " + delimited_char_hidden);

			// A blank delimiter defaults to a single space. "REGX" selects regex splitting, using
			// delimited_char or else the hidden field. Any other value is a literal field
			// separator, so "," gives split FIELD and splitOrReg ",".
			if (StringUtils.isBlank(delimited)) {
				delimited = " ";
			}

			if (StringUtils.isNotBlank(delimited) && delimited.equals("REGX")) {
				inputJson.put("split", "REGX");
				if (StringUtils.isBlank(delimited_char)) {
					delimited_char = delimited_char_hidden;
				}
				inputJson.put("splitOrReg", delimited_char);
			} else {
				inputJson.put("split", "FIELD");
				inputJson.put("splitOrReg", delimited);
			}
			inputJson.put("columnNumber", req.getParameter("columnNumber"));
			inputJson.put("dirRule", req.getParameter("dirRule"));
			inputJson.put("fileRule", req.getParameter("fileRule"));
			inputJson.put("fileRuleType", req.getParameter("fileRuleType"));
			inputJson.put("charset", req.getParameter("charset"));

			outputJson.put("table", req.getParameter("table"));

			// Column names are numbered from 1 in submitted order, and the columnName parameter
			// must be present.
			JSONArray columnNameJson = new JSONArray();
			inputJson.put("columnNames", columnNameJson);
			for (int i = 0; i < columnName.length; i++) {
				JSONObject item = new JSONObject();
				item.put("no", i + 1);
				item.put("columnName", columnName[i]);
				columnNameJson.add(item);
			}

			JSONArray rulesJson = new JSONArray();

			// A non-blank type_bulkLoad selects bulk-load mode. Rules then pair blukHdfsColumn
			// with blukPhoenixColumn at the same index, and a comma list of the non-blank Phoenix
			// columns is built.
			String bulkLoad = req.getParameter("type_bulkLoad");
			if (StringUtils.isNotBlank(bulkLoad)) {
				confJson.put("bulkLoad", true);
				confJson.put("rules", rulesJson);

				StringBuilder phoenixColumnStr = new StringBuilder();

				String[] blukPhoenixColumn = req.getParameterValues("blukPhoenixColumn");
				String[] blukHdfsColumn = req.getParameterValues("blukHdfsColumn");

				logger.error("blukPhoenixColumn=" + ArrayUtils.toString(blukPhoenixColumn));
				logger.error("blukHdfsColumn=" + ArrayUtils.toString(blukHdfsColumn));
				if (blukHdfsColumn != null && blukHdfsColumn.length > 0) {
					for (int i = 0; i < blukHdfsColumn.length; i++) {
						JSONObject item = new JSONObject();
						item.put("no", i + 1);
						item.put("column", blukHdfsColumn[i]);
						item.put("field", blukPhoenixColumn[i]);
						rulesJson.add(item);
						if (StringUtils.isNotBlank(blukPhoenixColumn[i])) {
							phoenixColumnStr.append(blukPhoenixColumn[i]).append(",");
						}
					}
				}

				// The one trailing comma is dropped. Phoenix columns ["A","","C"] build "A,C,",
				// which becomes "A,C".
				String str = phoenixColumnStr.toString().trim();

				if (str.endsWith(",")) {
					str = str.substring(0, str.length() - 1);
				}

				logger.error("phoenixColumnStr=" + str);

				confJson.put("phoenixColumnStr", str);
			} else {
				confJson.put("bulkLoad", false);
				confJson.put("rules", rulesJson);
				// In non-bulk mode, column and field pairs become rules. A missing, blank or "-"
				// date format is stored as "", so dateFormat ["yyyy-MM-dd","-"] gives the second
				// rule "".
				if (column != null && column.length > 0) {
					for (int i = 0; i < column.length; i++) {
						JSONObject item = new JSONObject();
						item.put("no", i + 1);
						item.put("column", column[i]);
						item.put("field", field[i]);
						if (dateFormat != null && i < dateFormat.length) {
							if (StringUtils.isNotBlank(dateFormat[i]) && !dateFormat[i].trim().equals("-")) {
								item.put("dateFormat", dateFormat[i]);
							} else {
								item.put("dateFormat", "");
							}
						} else {
							item.put("dateFormat", "");
						}
						rulesJson.add(item);
					}
				}
			}

			confJson.put("whenException", req.getParameter("whenException"));

			flowCompConf.put("code", type);
			flowCompConf.put("inputinfo", inputJson);
			flowCompConf.put("config", confJson);
			flowCompConf.put("storeinfo", outputJson);

			logger.info(flowCompConf.toJSONString());
			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setName(flowCompname);
			info.setConfig(flowCompConf.toJSONString());
			info.setStatus("y");
			// The raw type_bulkLoad value is stored as the component type, and it is null when the
			// field is absent.
			info.setType(req.getParameter("type_bulkLoad"));
			String comp = req.getParameter("compId");
			if ((StringUtils.isNotBlank(comp) && Integer.valueOf(comp).intValue() > 0)) {
				info.setId(Integer.valueOf(comp));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}
		} else if (type.equals("toEs")) {// 数据入ES

			JSONObject flowCompConf = new JSONObject();
			JSONObject inputJson = new JSONObject();
			JSONObject confJson = new JSONObject();
			JSONObject outputJson = new JSONObject();

			String queueSize = req.getParameter("queueSize");
			String number_of_replicas = req.getParameter("number_of_replicas");
			String number_of_shards = req.getParameter("number_of_shards");
			String bulkSize = req.getParameter("bulkSize");
			String threads = req.getParameter("threads");
			String multilineMergeSplitStr = req.getParameter("multilineMergeSplitStr");

			confJson.put("queueSize", queueSize);
			confJson.put("number_of_replicas", number_of_replicas);
			confJson.put("number_of_shards", number_of_shards);
			confJson.put("bulkSize", bulkSize);
			confJson.put("threads", threads);
			confJson.put("multilineMergeSplitStr", multilineMergeSplitStr);

			String isTimeHidden = req.getParameter("isTimeHidden");
			logger.info("isTimeHidden=" + isTimeHidden);
			String[] columnTime = req.getParameterValues("columnTime");
			String[] columnName = req.getParameterValues("columnName");
			String[] columnDesc = req.getParameterValues("columnDesc");
			String[] columnType = req.getParameterValues("columnType");
			String[] columnDateFormat = req.getParameterValues("columnDateFormat");

			String delimited = req.getParameter("delimited");
			String delimited_char = req.getParameter("delimited_char");
			String delimited_char_hidden = req.getParameter("delimited_char_hidden");

			logger.error("delimited_char ==== " + delimited_char);
			logger.error("delimited_char_hidden ==== " + delimited_char_hidden);

			String line = req.getParameter("line");
			String lineReg = req.getParameter("lineReg");
			String notParser = req.getParameter("notParser");
			// Any non-blank notParser value is stored as "y", and absence is stored as "n".
			if (StringUtils.isBlank(notParser)) {
				notParser = "n";
			} else {
				notParser = "y";
			}

			if (StringUtils.isBlank(delimited)) {
				delimited = " ";
			}
			RuleConf rc = new RuleConf();

			// Delimiter handling matches toHbase, but the values pass through a RuleConf before
			// being copied into inputinfo.
			if (StringUtils.isNotBlank(delimited) && delimited.equals("REGX")) {
				rc.setDelimited_type("REGX");
				if (StringUtils.isBlank(delimited_char)) {
					delimited_char = delimited_char_hidden;
				}
				rc.setDelimited(delimited_char);
			} else {
				rc.setDelimited_type("FIELD");
				rc.setDelimited(delimited);
			}
			rc.setNotParser(notParser);
			rc.setLine(line);
			// Only "on" enables multi-line mode. The line regex is kept only in that mode and is
			// stored as "" otherwise.
			if (StringUtils.isNotBlank(rc.getLine()) && rc.getLine().equals("on")) {
				rc.setLine("true");
			} else {
				rc.setLine("false");
			}
			if (Boolean.valueOf(rc.getLine())) {
				rc.setLineReg(lineReg);
			} else {
				rc.setLineReg("");
			}

			inputJson.put("delimited", rc.getDelimited());
			inputJson.put("delimited_type", rc.getDelimited_type());
			inputJson.put("line", rc.getLine());
			String lineRegRc = rc.getLineReg();
			inputJson.put("lineReg", lineRegRc);
			inputJson.put("notParser", rc.getNotParser());

			JSONArray columnsJson = new JSONArray();
			inputJson.put("columns", columnsJson);

			// The first columnTime value is a 1-based column position, and -1 means none was
			// chosen. A column is also marked as time when its name equals isTimeHidden, so
			// columnTime ["3"] marks the column at index 2.
			int selectTime = -1;
			if (columnTime != null && columnTime.length > 0) {
				selectTime = Integer.valueOf(columnTime[0]);
			}
			if (columnName != null) {
				for (int i = 0; i < columnName.length; i++) {
					// Blank names are skipped, but ids still come from the submitted index, so
					// names ["a","","c"] give ids 1 and 3.
					if (StringUtils.isNotBlank(columnName[i])) {
						boolean isTime = false;
						if (selectTime == (i + 1)) {
							isTime = true;
						}

						if (StringUtils.isNotBlank(isTimeHidden) && isTimeHidden.equals(columnName[i])) {
							isTime = true;
						}

						// columnDesc, columnType and columnDateFormat are read at the same index
						// as columnName. A blank description or date format is stored as "".
						Column c = new Column(isTime, columnName[i], columnDesc[i], columnType[i]);
						c.setId(i + 1);
						c.setDateFormat(columnDateFormat[i]);
						if (StringUtils.isBlank(c.getDesc())) {
							c.setDesc("");
						}
						if (StringUtils.isBlank(c.getDateFormat())) {
							c.setDateFormat("");
						}
						columnsJson.add(c);
					}
				}
			}

			String[] column = req.getParameterValues("column");
			String[] field = req.getParameterValues("field");
			String indexName = req.getParameter("indexName");
			String tableName = req.getParameter("table");

			JSONArray rulesJson = new JSONArray();

			String bulkLoad = req.getParameter("type_bulkLoad");
			// Bulk mode builds no rules here. Otherwise each column and field pair becomes a rule
			// that copies isTime and dateFormat from the matching entry in columnsJson.
			if (StringUtils.isNotBlank(bulkLoad)) {
				confJson.put("bulkLoad", true);
			} else {
				confJson.put("bulkLoad", false);

				confJson.put("rules", rulesJson);

				if (column != null && column.length > 0) {
					for (int i = 0; i < column.length; i++) {
						JSONObject item = new JSONObject();
						for (int j = 0; j < columnsJson.size(); j++) {
							JSONObject ff = columnsJson.getJSONObject(j);
							if (ff.getString("name").equals(column[i])) {
								// "no" is the entry's 0-based position in columnsJson, not its id.
								// With columns a (id 1) and c (id 3), a rule for "c" gets no 1.
								item.put("no", j);
								item.put("isTime", ff.getString("isTime"));
								item.put("dateFormat", ff.getString("dateFormat"));
								break;
							}
						}

						item.put("column", column[i]);
						item.put("field", field[i]);

						// The index metadata is fetched again on every rule. A field matches a
						// metadata entry when it equals "COLUMN_NAME(TYPE_NAME)", for example
						// "age(INTEGER)", and that entry's NO becomes toid.
						EsIndexInfo esIndexInfo = EsIndexServices.getColumnNames(indexName, tableName,
								user.getUsername());
						String columnNames = "";
						if (esIndexInfo != null) {
							columnNames = esIndexInfo.getColumnNames();
						}
						if (StringUtils.isNotBlank(columnNames)) {
							JSONArray _jsonList = JSON.parseArray(columnNames);
							for (int k = 0; k < _jsonList.size(); k++) {
								JSONObject obj = _jsonList.getJSONObject(k);
								String colName = obj.getString("COLUMN_NAME") + "(" + obj.getString("TYPE_NAME") + ")";
								String no = obj.getString("NO");
								if (colName.equals(field[i])) {
									item.put("toid", Integer.valueOf(no));
									break;
								}
							}
						}
						rulesJson.add(item);
					}
				}
			}

			String hdfsPath = req.getParameter("hdfsPath");
			String ignoreRowFirst = req.getParameter("ignoreRowFirst");

			// inputinfo gets the path with a trailing slash, while config keeps the raw value. So
			// "/logs" is stored as "/logs/" and "/logs".
			if (!hdfsPath.endsWith("/")) {
				hdfsPath = hdfsPath + "/";
			}

			if (StringUtils.isNotBlank(ignoreRowFirst) && ignoreRowFirst.equals("on")) {
				inputJson.put("ignoreRowFirst", true);
			} else {
				inputJson.put("ignoreRowFirst", false);
			}

			inputJson.put("hdfsPath", hdfsPath);
			inputJson.put("dirRule", req.getParameter("dirRule"));
			inputJson.put("doRange", req.getParameter("doRange"));
			inputJson.put("fileRule", req.getParameter("fileRule"));
			inputJson.put("exclude", req.getParameter("exclude"));

			// This re-puts the same rules array, which stays empty in bulk mode.
			confJson.put("rules", rulesJson);
			confJson.put("whenException", req.getParameter("whenException"));
			confJson.put("hdfsPath", req.getParameter("hdfsPath"));
			confJson.put("fileRule", req.getParameter("fileRule"));

			outputJson.put("index", indexName);
			outputJson.put("table", tableName);

			flowCompConf.put("code", type);
			flowCompConf.put("inputinfo", inputJson);
			flowCompConf.put("config", confJson);
			flowCompConf.put("storeinfo", outputJson);

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setName(flowCompname);
			info.setConfig(flowCompConf.toJSONString());
			info.setStatus("y");
			info.setType(req.getParameter("type_bulkLoad"));

			String comp = req.getParameter("compId");
			if ((StringUtils.isNotBlank(comp) && Integer.valueOf(comp).intValue() > 0)) {
				info.setId(Integer.valueOf(comp));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}
		} else if (type.equals("mysql") || type.equals("oracle")) {// mysql采集

			// connId, sql and database are parallel arrays read at the same index, and database
			// names are trimmed. Here charset goes into config, not inputinfo.
			String[] connId = req.getParameterValues("connId");
			String[] sqlRule = req.getParameterValues("sql");
			String[] databases = req.getParameterValues("database");
			String charset = req.getParameter("charset");

			String threads = req.getParameter("threads");
			String timeout = req.getParameter("timeout");
			String retry = req.getParameter("retry");
			String sleep = req.getParameter("sleep");
			String exception = req.getParameter("exception");
			String output_type = req.getParameter("outputType");
			String hdfsPath = req.getParameter("hdfsPath");

			JSONObject config = new JSONObject();
			JSONObject inputJson = new JSONObject();
			JSONObject confJson = new JSONObject();
			JSONObject outputJson = new JSONObject();

			JSONArray rulesJson = new JSONArray();
			inputJson.put("rules", rulesJson);

			for (int i = 0; i < connId.length; i++) {
				JSONObject item = new JSONObject();
				item.put("no", i + 1);
				item.put("connId", connId[i]);
				item.put("sql", sqlRule[i]);
				String dbName = databases[i];
				if (StringUtils.isNotBlank(dbName)) {
					dbName = dbName.trim();
				}
				item.put("database", dbName);
				rulesJson.add(item);
			}

			confJson.put("threads", threads);
			confJson.put("timeout", timeout);
			confJson.put("retry", retry);
			confJson.put("sleep", sleep);
			confJson.put("exception", exception);
			confJson.put("charset", charset);

			outputJson.put("type", output_type);
			outputJson.put("path", hdfsPath);

			config.put("code", type);
			config.put("inputinfo", inputJson);
			config.put("config", confJson);
			config.put("storeinfo", outputJson);
			logger.info(config.toJSONString());

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setName(flowCompname);
			info.setConfig(config.toJSONString());
			info.setStatus("y");
			if (StringUtils.isNotBlank(compId) && Integer.valueOf(compId) > 0) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}

		} else if (type.equals("uds")) {

			JSONObject config = new JSONObject();
			JSONObject outputJson = new JSONObject();
			config.put("code", type);

			String udsComp = req.getParameter("udsComp");
			String args = req.getParameter("args");
			String hdfsPath = req.getParameter("hdfsPath");
			outputJson.put("path", hdfsPath);
			config.put("storeinfo", outputJson);
			config.put("udsComp", udsComp);
			config.put("args", args);

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setConfig(config.toJSONString());
			info.setName(flowCompname);
			if (StringUtils.isNotBlank(compId)) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}
		} else if (type.equals("localMonitor")) {// 本地目录监控

			JSONObject config = new JSONObject();
			JSONObject outputJson = new JSONObject();
			config.put("code", type);

			String udsComp = req.getParameter("udsComp");
			String monitorPath = req.getParameter("monitorPath");
			String hdfsPath = req.getParameter("hdfsPath");
			outputJson.put("path", hdfsPath);
			config.put("storeinfo", outputJson);
			config.put("udsComp", udsComp);
			config.put("udsComp", udsComp);
			config.put("monitorPath", monitorPath);

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setConfig(config.toJSONString());
			info.setName(flowCompname);
			if (StringUtils.isNotBlank(compId)) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}
		} else if (type.equals("sqoopSwap")) {// sqoop 传输

			// The connection's stored type decides the letter case. When it is "oracle" (any
			// case), table and column names below are uppercased.
			String connId = req.getParameter("connId");
			String[] tableNames = req.getParameterValues("tableName");
			String[] splitColumns = req.getParameterValues("splitColumn");

			String[] checkColumns = req.getParameterValues("checkColumn");
			String[] startColumn = req.getParameterValues("startColumn");

			String[] updateKeys = req.getParameterValues("updateKey");
			String[] columnName = req.getParameterValues("columnName");

			String state = req.getParameter("state");
			String dbStatus = req.getParameter("db");

			JSONObject otherConfig = new JSONObject();
			// 其他配置
			String mapCount = req.getParameter("mapCount");
			String compress = req.getParameter("compress");
			String replaceNull = req.getParameter("replaceNull");
			String fieldSplit = req.getParameter("fieldSplit");
			String custom = req.getParameter("custom");

			otherConfig.put("map_count", mapCount);
			otherConfig.put("compress", compress);
			otherConfig.put("replace_null", replaceNull);
			otherConfig.put("field_split", fieldSplit);
			otherConfig.put("custom", custom);

			String hdfsPath = req.getParameter("hdfsPath");

			JSONObject config = new JSONObject();
			JSONObject inputJson = new JSONObject();
			JSONObject confJson = new JSONObject();
			JSONObject outputJson = new JSONObject();

			JSONArray rulesJson = new JSONArray();
			// The key "datebase" holds the connection id as sent.
			inputJson.put("datebase", connId);

			boolean isOracle = false;

			if (StringUtils.isNotBlank(connId)) {
				ConnConfInfo connConfInfo = ConnConfServices.selectById(Integer.valueOf(connId));

				if (connConfInfo != null) {
					String sqltype = connConfInfo.getType().toLowerCase();
					if ("oracle".equals(sqltype)) {
						isOracle = true;
					}
				}
			}

			inputJson.put("tables", rulesJson);

			for (int i = 0; i < tableNames.length; i++) {
				JSONObject item = new JSONObject();
				item.put("no", i + 1);
				String tableName = tableNames[i];

				tableName = changeToUpperCase(tableName, isOracle);
				item.put("db_table", tableName);

				// The "toHdfs" state stores split_column for each table. Unless dbStatus is
				// "full", it also stores check_column and last_value. A value is taken only when
				// its array has an entry at that table's index.
				if ("toHdfs".equals(state)) {
					// 执行的是导出到HDFS
					int splitColumnslenght = splitColumns.length;
					if (splitColumnslenght >= i + 1) {
						item.put("split_column", changeToUpperCase(splitColumns[i], isOracle));
					}

					if (!"full".equals(dbStatus)) {
						int checkColumnslenght = checkColumns.length;
						if (checkColumnslenght >= i + 1) {
							item.put("check_column", changeToUpperCase(checkColumns[i], isOracle));
						}

						// 增量变化
						int startColumnlenght = startColumn.length;
						if (startColumnlenght >= i + 1) {
							item.put("last_value", changeToUpperCase(startColumn[i], isOracle));
						}
					}
				} else {
					if (updateKeys != null) {
						int updateKeyslenght = updateKeys.length;
						if (updateKeyslenght >= i + 1) {
							item.put("update_key", changeToUpperCase(updateKeys[i], isOracle));
						}
					} else {
						item.put("update_key", "");
					}

					if (columnName != null) {
						int columnNamelenght = columnName.length;
						if (columnNamelenght >= i + 1) {
							item.put("column_name", changeToUpperCase(columnName[i], isOracle));
						}
					} else {
						item.put("column_name", "");
					}
				}

				rulesJson.add(item);
			}

			confJson.put("state", state);
			confJson.put("dbStatus", dbStatus);

			outputJson.put("path", hdfsPath);

			config.put("code", type);
			config.put("inputinfo", inputJson);
			config.put("config", confJson);
			config.put("other_config", otherConfig);
			config.put("storeinfo", outputJson);
			logger.info(config.toJSONString());

			info.setFlowId(Integer.valueOf(flowId));
			info.setCode(type);
			info.setName(flowCompname);
			info.setConfig(config.toJSONString());
			info.setStatus("y");
			if (StringUtils.isNotBlank(compId) && Integer.valueOf(compId) > 0) {
				info.setId(Integer.valueOf(compId));
				FlowCompServices.update(info, logInfo);
			} else {
				FlowCompServices.insert(info, logInfo);
			}
		}
		// After an insert, compId becomes whatever id the service left on the bean, so the
		// redirect opens the component just saved.
		compId = String.valueOf(info.getId());
		updateFlowConfigWhenCompNameChange(Integer.valueOf(flowId), flowCompname, info.getId(), logInfo);
		resp.sendRedirect("/flow/flowComp/conf.jsp?type=" + info.getCode() + "&compId=" + compId);

	}

	/**
	 * The string is uppercased only for Oracle connections, so "user_id" becomes "USER_ID".
	 * Otherwise it is returned unchanged.
	 */
	private String changeToUpperCase(String str, boolean isOracle) {
		if (isOracle) {
			str = str.toUpperCase();
		}
		return str;
	}

	/**
	 * Loads the flow by id, without a user filter, and parses its config as a JSON array of nodes.
	 * It renames the first node whose "comp" equals compId and writes the whole array back. With
	 * no match, or a config that parses to null, nothing is written.
	 */
	private void updateFlowConfigWhenCompNameChange(int flowId, String flowCompname, int compId, LogInfo logInfo)
			throws ServletException {
		FlowInfo flowInfo = FlowServices.selectById(flowId);
		logger.info(flowInfo);
		JSONArray array = new JSONArray();
		array = JSON.parseArray(flowInfo.getConfig());

		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject item = array.getJSONObject(i);
			// getIntValue gives 0 when "comp" is missing, so such nodes never match a positive id.
			// Given config [{"comp":5,"compName":"old"}], compId 5 and name "new", "old" becomes
			// "new".
			int comp = item.getIntValue("comp");
			if (comp == Integer.valueOf(compId)) {
				item.put("compName", flowCompname);
				array.set(i, item);
				flowInfo.setConfig(array.toJSONString());
				FlowServices.updateCompName(flowInfo, logInfo);
				break;
			}
		}
	}

	/**
	 * POST requests take the same path as GET, including privilege and session checks.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Shows the trailing-comma trim used for the Phoenix column list. "123,33,4444, " trims to
	 * "123,33,4444," and prints "123,33,4444".
	 */
	public static void main(String[] args) {
		String str = "123,33,4444, ".trim();
		if (str.endsWith(",")) {
			str = str.substring(0, str.length() - 1);
		}
		System.out.println(str);
	}
}
