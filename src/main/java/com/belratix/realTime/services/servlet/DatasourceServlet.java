package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.DatasourceServices;
import com.belratix.realTime.services.db.DsTemplateServices;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.DsTemplateInfo;
import com.belratix.realTime.services.db.bean.IndexExistInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.conf.Column;
import com.belratix.realTime.services.db.bean.conf.RuleConf;
import com.belratix.realTime.services.servlet.bean.HdfsTree;
import com.belratix.realTime.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless across requests apart from the session; each request builds its own LogInfo inside
 * doGet.
 */
public class DatasourceServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(DatasourceServlet.class);

	static final String toFmt = "toFmt";// 第一步，选数据源，不同数据源选择不同的详细连接参数，如ftp等
	static final String toDesc = "toDesc";// 第二步，输入字段描述信息和分析规则
	static final String toDone = "toDone";// 第三步，任务已提交，返回到任务页
	/**
	 * Values of the method parameter matched in doGet; hbaseTemplateChange and hbaseTemplateList
	 * are compared there as string literals with the same text.
	 */
	static final String saveToDsTemplateFunc = "saveToDsTemplateFunc";
	static final String delSelectDsTmp = "delSelectDsTmp";
	static final String exist = "exist";
	static final String getFilesByDir = "getFilesByDir";
	static final String pathExists = "pathExists";
	static final String menus = "menus";
	static final String hbaseTemplateChange = "hbaseTemplateChange";
	static final String hbaseTemplateList = "hbaseTemplateList";
	
	LogInfo logInfo = new LogInfo(); 

	/**
	 * Runs every action, since doPost delegates here. A blank method sends no response. An
	 * unrecognised method raises ServletException.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A fresh LogInfo per request, filled by logMark and passed to the template insert and
		// delete calls; it hides the field of the same name.
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req, logInfo);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if (user == null) {
			// 如果没登录，跳转到登录页面
			resp.sendRedirect("/login.jsp");
			return;
		}

		String method = req.getParameter("method");
		logger.info("method=" + method);

		// A true result means the request must stop here without reaching any action.
		if (super.privilegeCheck(req, resp, method)) {
			return;
		}

		if (!StringUtils.isBlank(method)) {
			if (method.equals("index")) {
				String keyword = req.getParameter("keyword");
				String source = req.getParameter("source");
				String projectId = req.getParameter("projectId");
				
				String addLuceneIndex = req.getParameter("addLuceneIndex");
				String accelerate = req.getParameter("accelerate");
				String seniorQuery = req.getParameter("seniorQuery");
				
				logger.info("addLuceneIndex="+addLuceneIndex+",accelerate="+accelerate);
				// A checkbox sends "on", which becomes "y"; any other value, null included, is
				// echoed unchanged.
				if(StringUtils.isNotBlank(addLuceneIndex) && addLuceneIndex.equals("on")){
					addLuceneIndex = "y";
				}
				if(StringUtils.isNotBlank(accelerate) && accelerate.equals("on")){
					accelerate = "y";
				}
				// A blank projectId becomes null, so the filter gets 0 and the echo map leaves the
				// key out.
				if (StringUtils.isBlank(projectId)) {
					projectId = null;
				}
				String offset = req.getParameter("pager.offset");
				logger.info(keyword + "," + source + "," + projectId);

				// The offset is clamped at zero; "40" gives 40, "-20" or a missing value gives 0.
				int offsetValue = 0;
				if (StringUtils.isNotBlank(offset)) {
					offsetValue = Integer.valueOf(offset);
					if (offsetValue <= 0) {
						offsetValue = 0;
					}
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);

				DatasourceInfo ds = new DatasourceInfo();
				ds.setName(keyword);
				ds.setSource(source);
				ds.setProjectId(projectId != null ? Integer.valueOf(projectId) : 0);
				pm = DatasourceServices.selectPagerList(ds, pm);

				// 回显查询条件
				pm.setParams(new HashMap<>());
				pm.getParams().put("method", method);
				if (StringUtils.isNotBlank(keyword)) {
					pm.getParams().put("keyword", keyword);
				}
				if (StringUtils.isNotBlank(source)) {
					pm.getParams().put("source", source);
				}
				if (StringUtils.isNotBlank(projectId)) {
					pm.getParams().put("projectId", projectId);
				}
				
				pm.getParams().put("seniorQuery", seniorQuery);
				pm.getParams().put("addLuceneIndex", addLuceneIndex);
				pm.getParams().put("accelerate", accelerate);
				
				// 设置翻页的参数
				req.setAttribute("pager", pm);

				req.getRequestDispatcher("datasources/index.jsp").forward(req, resp);
			} else if (method.equals(toFmt)) {
				// The session draft is fetched even when an id is given, so the source and
				// sourceType set below always land on the draft.
				DatasourceInfo ds = getDsBySession(req.getSession());
				String id = req.getParameter("id");

				String source = req.getParameter("source");
				String sourceType = req.getParameter("sourceType");
				logger.info(source + "," + sourceType + "," + id);
				
				if(StringUtils.isNotBlank(id)){
					ds.setId(Integer.valueOf(id));
				}
				ds.setSource(source);
				ds.setSourceType(sourceType);

				// 判断数据源来自哪，进行不同的处理
				if (source.equals("upload")) {
					// For a new datasource the uploaded file list goes into the draft's detail
					// map; for an existing id it is written to the stored record at once.
					String files = req.getParameter("files");
					logger.info("files=" + files);
					if (StringUtils.isNotBlank(id)) {
						DatasourceServices.updatePartWhenUpload(id, files);
					} else {
						ds.getSourceDetailMap().put("files", files);
					}
				} else if (source.equals("offLine")) {// 离线，连接方式
					if (sourceType.equals("ftp") || sourceType.equals("scp")) {
						String fileRule = req.getParameter("fileRule");// 匹配日志文件的简单规则
						String getMethod = req.getParameter("getMethod");// 匹配多个文件时，读取方式
						// With range type "none", the times stay empty strings. "fix" reads
						// start_time and stop_time, "dynamic" reads dy_startTime and dy_stopTime,
						// and any other value also leaves them empty.
						String ftp_range_type = req.getParameter("ftp_range_type");
						String start_time = "";
						String stop_time = "";

						if (!ftp_range_type.equals("none")) {
							if (ftp_range_type.equals("fix")) {
								start_time = req.getParameter("start_time");
								stop_time = req.getParameter("stop_time");
							} else if (ftp_range_type.equals("dynamic")) {
								start_time = req.getParameter("dy_startTime");
								stop_time = req.getParameter("dy_stopTime");
							}
						}

						Map<String, String> _map = new HashMap<String, String>();
						_map.put("rule", fileRule);
						_map.put("getMethod", getMethod);
						_map.put("range_type", ftp_range_type);
						_map.put("start_time", start_time);
						_map.put("stop_time", stop_time);

						if (StringUtils.isNotBlank(id)) {
							DatasourceServices.updatePartWhenFileRule(id, _map);
						} else {
							ds.getSourceDetailMap().putAll(_map);
						}
					} else if (sourceType.equals("hdfs")) {

					} else if (sourceType.equals("db")) {

					}
				} else if (source.equals("realTime")) {
					String port = req.getParameter("port");
					String ipPort = req.getParameter("ipPort");
					String monitorPath = req.getParameter("monitorPath");
					String localScript = req.getParameter("localScript");
					String dir = req.getParameter("dir");
					String files = req.getParameter("files");
					// A chosen file replaces the typed localScript with dir plus name; dir
					// "/script/" and files "a.py" give "/script/a.py".
					if (StringUtils.isNotBlank(files)) {
						localScript = dir + files;
					}
					logger.info("localScript===="+localScript);
					// Only the first branch whose sourceType matches is tested, so each type
					// checks just its own required field.
					if (sourceType.equals("flume") && StringUtils.isBlank(ipPort)) {
						throw new NullPointerException("ipPort is null !");
					} else if ((sourceType.equals("localMonitor") || sourceType.equals("remoteMonitor")) && (StringUtils.isBlank(monitorPath) )) {
						throw new NullPointerException("monitorPath is null !");
					} else if ((sourceType.equals("localScript")) && (StringUtils.isBlank(localScript) )) {
						throw new NullPointerException("localScript is null !");
					}else if ((sourceType.equals("tcp") ||sourceType.equals("udp")) && StringUtils.isBlank(port)) {
						throw new NullPointerException("port is null !");
					}
					// The chosen name must appear in fileList under the same dir key. A missing or
					// blank files value therefore fails even if a localScript was typed.
					if (sourceType.equals("localScript") && !isListedScript(dir, files)) {
						throw new IllegalArgumentException("localScript is invalid !");
					}
					// The draft is updated here for edits too; stored records change only in the
					// block below.
					ds.getSourceDetailMap().put("ipPort", ipPort);
					ds.getSourceDetailMap().put("port", port);
					ds.getSourceDetailMap().put("monitorPath", monitorPath);
					ds.getSourceDetailMap().put("localScript", localScript);

					// Editing rebuilds sourceDetail as JSON holding only the non-blank values
					// among ipPort, port, monitorPath and localScript, and saves it together with
					// sourceType.
					if (StringUtils.isNotBlank(id)) {
						DatasourceInfo tmpDs = DatasourceServices.selectById(String.valueOf(ds.getId()));
						tmpDs.getSourceDetail();
						JSONObject obj = new JSONObject();
						if (StringUtils.isNotBlank(ipPort)) {
							obj.put("ipPort", ipPort);
						}
						if (StringUtils.isNotBlank(port)) {
							obj.put("port", port);
						}
						if (StringUtils.isNotBlank(monitorPath)) {
							obj.put("monitorPath", monitorPath);
						}
						if (StringUtils.isNotBlank(localScript)) {
							obj.put("localScript", localScript);
						}
						ds.setSourceDetail(obj.toJSONString());
						ds.setId(tmpDs.getId());
						ds.setSourceType(sourceType);
						DatasourceServices.update_sourceDetail(ds);
					}
				}
				
				// After the step, the browser goes to the format page, keyed by id when editing or
				// by source and sourceType when creating.
				if(StringUtils.isNotBlank(id)){
					resp.sendRedirect("datasources/fmt.jsp?id="+id);
				}else{
					resp.sendRedirect("datasources/fmt.jsp?source=" + source+"&sourceType="+sourceType);
				}
			} else if (method.equals(toDesc)) {
				String id = req.getParameter("id");

				String source = req.getParameter("source");
				String sourceType = req.getParameter("sourceType");
				String newLine = req.getParameter("newLine");// 换行符
				String delimited = req.getParameter("delimited");// 分隔符
				String delimited_char = req.getParameter("delimited_char");
				String notParser = req.getParameter("notParser");// 是否不解析

				String line = req.getParameter("line");// 默认不开启 ，关闭
				String lineReg = req.getParameter("lineReg");// 行正则

				logger.debug("delimited="+delimited);
				// A blank delimiter defaults to a single space, so the FIELD branch below always
				// gets a value.
				if (StringUtils.isBlank(delimited)) {
					delimited = " ";
				}

				// Any non-blank notParser, whatever its text, means "y".
				if (StringUtils.isBlank(notParser)) {
					notParser = "n";
				} else {
					notParser = "y";
				}

				String columnTime[] = req.getParameterValues("columnTime");// 作为时间维度的列
				String columnName[] = req.getParameterValues("columnName");// 字段名
				String columnDesc[] = req.getParameterValues("columnDesc");// 字段描述信息
				String columnDateFormat[] = req.getParameterValues("columnDateFormat");
				String columnType[] = req.getParameterValues("columnType");
				String kvMainId[] = req.getParameterValues("kvMainId");

				RuleConf rc = new RuleConf();
				rc.setNewLine(newLine);
				// "REGX" switches to pattern mode and stores delimited_char as the pattern; any
				// other input is a literal FIELD delimiter.
				if (StringUtils.isNotBlank(delimited) && delimited.equals("REGX")) {
					rc.setDelimited_type("REGX");
					rc.setDelimited(delimited_char);
				} else {
					rc.setDelimited_type("FIELD");
					rc.setDelimited(delimited);
				}
				rc.setNotParser(notParser);
				rc.setLine(line);
				// The checkbox "on" becomes "true", anything else "false"; lineReg is kept only
				// when it is "true" and is otherwise cleared to "".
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
				rc.setColumns(new LinkedList<Column>());
				logger.info("notParser="+notParser);
				// Columns are built only when parsing is on; with "y" the rule keeps an empty
				// column list.
				if (notParser.equals("n")) {
					// 检查表单
					if (columnName == null) {
						throw new NullPointerException("没有设置分析规则！");
					}

					// columnTime carries a 1-based position, and only its first value counts; "3"
					// marks columnName[2] as the time column, and -1 marks none.
					int selectTime = -1;
					if (columnTime != null && columnTime.length > 0) {
						selectTime = Integer.valueOf(columnTime[0]);
					}
					// The column arrays are parallel and indexed by form position; blank names are
					// skipped without renumbering, so the time position still matches the form
					// row.
					for (int i = 0; i < columnName.length; i++) {
						if (StringUtils.isNotBlank(columnName[i])) {
							boolean isTime = false;
							if (selectTime == i + 1) {// 第 i+1 列选中，作为time
								isTime = true;
							}
							Column c = new Column(isTime, columnName[i], columnDesc[i], columnType[i]);
							c.setDateFormat(columnDateFormat[i]);
							// kvMainId is optional per row; a blank entry leaves the column's
							// kvMainId unset.
							if (kvMainId != null && kvMainId.length > 0 && StringUtils.isNotBlank(kvMainId[i])) {
								c.setKvMainId(Integer.valueOf(kvMainId[i]));
							}
							// A blank description or date format is stored as "" rather than null.
							if (StringUtils.isBlank(c.getDesc())) {
								c.setDesc("");
							}
							if (StringUtils.isBlank(c.getDateFormat())) {
								c.setDateFormat("");
							}
							rc.getColumns().add(c);
						}
					}
				}
				// Only a positive id updates the stored rule; a missing id or "0" saves the rule
				// into the session draft.
				if (StringUtils.isNotBlank(id) && Integer.valueOf(id) > 0) {
					DatasourceInfo ds = new DatasourceInfo();
					ds.setId(Integer.valueOf(id));
					ds.setRc(rc);
					ds.setRuleConf(JSON.toJSONString(rc));
					DatasourceServices.updatePartWhenRuleConf(ds);
					resp.sendRedirect("datasources/desc.jsp?id=" + id);
				} else {
					DatasourceInfo ds = getDsBySession(req.getSession());
					ds.setRc(rc);
					ds.setRuleConf(JSON.toJSONString(rc));
					resp.sendRedirect("datasources/desc.jsp?source=" + source + "&sourceType=" + sourceType);
				}
			} else if (method.equals(toDone)) {// 创建数据源任务已提交，返回索引主页
				req.getParameter("files");
				req.getAttribute("treeNodeId");
				String id = req.getParameter("id");
				String projectId = req.getParameter("projectId");
				String validDay = req.getParameter("validDay");
				// With an id, a blank object is filled so that only the base fields below are
				// updated; without one, the session draft built by the earlier steps is completed.
				DatasourceInfo ds = StringUtils.isNotBlank(id) ? new DatasourceInfo() : getDsBySession(req.getSession());
				ds.setName(req.getParameter("name"));
				ds.setRemark(req.getParameter("remark"));
				ds.setTags(req.getParameter("tags"));
				ds.setTableName(req.getParameter("tableName"));
				ds.setCharset(req.getParameter("charset"));
				// addLuceneIndex is stored as "y"/"n", while accelerate is stored as
				// "true"/"false".
				ds.setAddLuceneIndex("on".equals(req.getParameter("addLuceneIndex")) ? "y" : "n");
				ds.setAccelerate(String.valueOf("on".equals(req.getParameter("accelerate"))));
				ds.setProjectId(StringUtils.isNotBlank(projectId) ? Integer.valueOf(projectId) : 0);
				ds.setValidDay(StringUtils.isNotBlank(validDay) ? Integer.valueOf(validDay) : 0);
				if (StringUtils.isNotBlank(id)) {
					ds.setId(Integer.valueOf(id));
					DatasourceServices.updatePartWhenBaseInfo(ds);
				} else {
					// A draft with no source means toFmt never ran in this session, so there is
					// nothing to insert.
					if (StringUtils.isBlank(ds.getSource())) {
						throw new NullPointerException("没有数据源草稿！");
					}
					ds.setStatus("add");
					// The accumulated detail map is serialised to JSON, becoming sourceDetail,
					// only at insert time.
					ds.setSourceDetail(JSON.toJSONString(ds.getSourceDetailMap()));
					ds.setCreateUid(String.valueOf(user.getId()));
					ds.setCreateUsername(user.getUsername());
					DatasourceServices.insert(ds);
				}
				// The draft is dropped after either path, so the next wizard starts from an empty
				// DatasourceInfo.
				req.getSession().setAttribute("session_datasourcesInfo", null);
				resp.sendRedirect("datasources/done.jsp");
			} else if (method.equals("edit")) {
				String id = req.getParameter("id");
				DatasourceInfo ds = null;
				// The edit target depends on the stored source: upload goes to its file page,
				// while offLine and realTime share the connection page.
				ds = DatasourceServices.selectById(id);
				logger.info("ds="+ds);
				if (ds.getSource().equals("upload")) {
					resp.sendRedirect("datasources/" + ds.getSource() + "/files.jsp?method=edit&id=" + id);
				} else if (ds.getSource().equals("offLine")) {// 离线，连接方式
					resp.sendRedirect("datasources/conn.jsp?method=edit&id=" + id);
				} else if (ds.getSource().equals("realTime")) {
					resp.sendRedirect("datasources/conn.jsp?method=edit&id=" + id);
				} else {
					throw new RuntimeException("未知的数据源类型!");
				}
			} else if (method.equals("deleteById")) {
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					throw new NullPointerException("id is null");
				}
				// The caller's uid goes along with the id to the delete service.
				DatasourceServices.deleteById(Integer.valueOf(id), getUid(req));
				resp.sendRedirect("datasources?method=index");
			} else if (method.equals(saveToDsTemplateFunc)) {
				String ruleConf = req.getParameter("ruleConf");
				String tmpName = req.getParameter("tmpName");
				String type = req.getParameter("type");
				
				DsTemplateInfo info = new DsTemplateInfo();
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());
				info.setRuleConf(ruleConf);
				info.setName(tmpName);
				info.setType(type);
				
				// The response is "2" when a matching template exists, otherwise "0" if the insert
				// succeeded and "1" if it did not.
				DsTemplateInfo templateInfo = DsTemplateServices.checkExist(info);
				if(templateInfo !=null){
					resp.getWriter().write("2");
				}else{
					resp.getWriter().write(DsTemplateServices.insert(info,logInfo) ? "0" : "1");
				}
			} else if (method.equals("hbaseTemplateChange")) {
				String tmpId = req.getParameter("tmpId");
				// A blank id and an unknown template both produce an empty body; otherwise the raw
				// ruleConf text is returned.
				if(StringUtils.isBlank(tmpId)){
					resp.getWriter().write("");
					return;
				}
				DsTemplateInfo info = DsTemplateServices.selectById(Integer.valueOf(tmpId));
				String ruleConf = "";
				if(info!=null){
					ruleConf = info.getRuleConf();
				}
				resp.getWriter().write(ruleConf);
			} else if (method.equals("hbaseTemplateList")) {//获取HBase模板列表
				// Only the current user's templates of type "hbase" are listed, each reduced to id
				// and name.
				List<DsTemplateInfo> list = DsTemplateServices.selectList(user.getId(), "hbase");
				JSONArray templateList = new JSONArray();
				for(int i = 0 ; i<list.size() ; i++){
					JSONObject item = new JSONObject();
					DsTemplateInfo info = list.get(i);
					item.put("id", info.getId());
					item.put("name", info.getName());
					templateList.add(item);
				}
				logger.info("templateList"+templateList);
				resp.getWriter().write(templateList.toJSONString());
				return;
			} else if (method.equals(delSelectDsTmp)) {
				String dsTmpId = req.getParameter("dsTmpId");
				DsTemplateInfo info = new DsTemplateInfo();
				// The delete is scoped by the caller's uid; its outcome is logged and reported as
				// "0" or "1".
				info.setId(Integer.valueOf(dsTmpId));
				info.setCreateUid(String.valueOf(getUid(req)));
				boolean re = DsTemplateServices.deleteById(info,logInfo);
				logInfo.setStatus(re);
				LogUtils.write(logInfo);
				resp.getWriter().write(re?"0":"1");
			} else if(method.equals(exist)){//检查数据源名称是否存在
				String indexName = req.getParameter("tableName");
				// The id parameter must be numeric; it lets a datasource keep its own name while
				// editing.
				int id = Integer.valueOf(req.getParameter("id"));
				logger.info("name="+indexName+",id="+id);
				IndexExistInfo result = AnalyticsServices.indexNameExist(indexName);
				// A found record with a non-blank tableName conflicts unless it is this datasource
				// under this name. For a found record with table "t1" and dsId 5, request t1 with
				// id 5 passes to the else branch, t1 with id 7 is an error, and t2 with id 5 is
				// also an error.
				if(result!=null && !StringUtils.isBlank(result.getTableName()) && !(result.getDsId()==id && result.getTableName().equals(indexName))){
					if(result.getTableName().equals(indexName) && result.getDsId()!=id){
						resp.getWriter().write("{\"error\":\"名称已存在！\"}");
					}else{
						resp.getWriter().write("{\"error\":\"名称已存在！\"}");
					}
				}else{
					// With no conflicting table, the name is rejected only if it equals the found
					// record's index name.
					if (result == null ){
						resp.getWriter().write("{\"ok\":\"名称可用！\"}");
					} else if (indexName.equals(result.getIndexName())) {
						resp.getWriter().write("{\"error\":\"名称已存在！\"}");
					} else {
						resp.getWriter().write("{\"ok\":\"名称可用！\"}");
					}
					
				}
			} else if(method.equals(getFilesByDir)){
				String dir = req.getParameter("dir");
				logger.info(dir);
				// The script tree is rescanned on every call; a dir key absent from it serialises
				// as null.
				Map<String, List<String>> map = DatasourceServlet.fileList();
				logger.info(JSON.toJSONString(map.get(dir)));
				resp.getWriter().write(JSON.toJSONString(map.get(dir)));
			} else if(method.equals(pathExists)){
				String path = req.getParameter("monitorPath");
				// The path is checked on the server's own file system, not on any remote host.
				if(StringUtils.isBlank(path)){
					resp.getWriter().write("{\"error\":\"路径不能为空！\"}");
					return;
				}
				File f = new File(path);
				if(f.exists()){
					resp.getWriter().write("{\"ok\":\"路径存在！\"}");
				}else{
					resp.getWriter().write("{\"error\":\"路径不存在！\"}");
				}
			}  else if(method.equals(menus)){
				
				String anaKeyword = req.getParameter("anaKeyword");
				logger.info("anaKeyword="+anaKeyword);
				
				// The response is a fixed tree with two roots: the first has a child with one
				// child of its own, and the second has one child.
				List<HdfsTree> roots = new LinkedList<>();
				HdfsTree node1 = new HdfsTree();
				roots.add(node1);
				node1.setName("HDFS根目录"+1);
				node1.setPath("/root/var/realtime/tfp"+1);
				node1.setChildren(new LinkedList<>());
				node1.setIsParent(true);
				node1.setOpen(true);
				
				HdfsTree node2 = new HdfsTree();
				node2.setId("1");
				node2.setName("二级目录"+1);
				node2.setPath("/root/var/realtime/tfp"+2);
				node2.setChildren(new LinkedList<HdfsTree>());
				node2.setOpen(true);
				node1.getChildren().add(node2);
				
				HdfsTree node3 = new HdfsTree();
				node3.setId("2");
				node3.setName("三级目录"+1);
				node3.setPath("/root/var/realtime/tfp"+3);
				node3.setOpen(true);
				node2.getChildren().add(node3);
				
				HdfsTree node4 = new HdfsTree();
				roots.add(node4);
				node4.setName("HDFS根目录"+2);
				node4.setPath("/root/var/realtime/tfp"+4);
				node4.setChildren(new LinkedList<>());
				node4.setIsParent(true);
				node4.setOpen(true);
				
				HdfsTree node5 = new HdfsTree();
				node5.setId("2");
				node5.setName("三级目录"+2);
				node5.setPath("/root/var/realtime/tfp"+5);
				node5.setOpen(true);
				node4.getChildren().add(node5);
				
				String json = JSON.toJSONString(roots);
				logger.debug("json=" + json);
				resp.getWriter().println(json);
			} else {
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * POST is handled exactly like GET.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * The draft is created on first use and stored in the session, so later calls return the same
	 * object and changes to it persist without setting it again.
	 */
	public static DatasourceInfo getDsBySession(HttpSession session) {
		DatasourceInfo ds = (DatasourceInfo) session.getAttribute("session_datasourcesInfo");
		if (ds == null) {
			ds = new DatasourceInfo();
			session.setAttribute("session_datasourcesInfo", ds);
		}
		return ds;
	}

	/**
	 * Requires a user in the session, which doGet checks before any action runs.
	 */
	public static int getUid(HttpServletRequest req) {
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		return user.getId();
	}
	
	public static String getLoginAccount(HttpServletRequest req) {
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		return user.getUsername();
	}

	/**
	 * Admin status depends only on the username being exactly "admin".
	 */
	public static boolean isAdmin(HttpServletRequest req) {
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		return user.getUsername().equals("admin");
	}

	/**
	 * Takes the classpath root, for example "/srv/app/WEB-INF/classes" plus "/", and cuts it
	 * before "/WEB-INF/", giving "/srv/app"; the path must contain that segment.
	 */
	public static String getRootPath() {
		String rootpath = FileUtils.toFile(DatasourceServlet.class.getResource("/")).getPath() + "/";
		logger.info("rootpath="+rootpath);
		rootpath = rootpath.substring(0, rootpath.indexOf("/WEB-INF/"));
		return rootpath;
	}

	/**
	 * 以 UTF-8 编码读取文本文件的前10行
	 * 
	 * @param file
	 * @return 读取失败时返回 null
	 */
	public static String readLines(String file) {
		// The counter starts at 1 and rises after each append, so at most ten lines are read, each
		// ending in "\r\n". An empty file gives "", and an open or read failure gives null.
		int line = 1;
		String lineStr = null;
		StringBuilder lines = new StringBuilder();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));

			while ((lineStr = reader.readLine()) != null) {
				lines.append(lineStr).append("\r\n");

				line++;
				if (line > 10) {
					break;
				}
			}
			return lines.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Either argument null means not listed; otherwise the name must exactly match an entry under
	 * that directory key.
	 */
	private static boolean isListedScript(String dir, String file) {
		if (dir == null || file == null) {
			return false;
		}
		List<String> names = fileList().get(dir);
		return names != null && names.contains(file);
	}
	
	/**
	 * Recursively collects .py files under WEB-INF/script, keyed by parent directory cut after
	 * "WEB-INF" with a trailing separator. For example, WEB-INF/script/sub/a.py adds "a.py" under
	 * "/script/sub/", and the TreeMap keeps keys sorted.
	 */
	public static Map<String, List<String>> fileList(){
		// 要遍历的路径
		String filepath = getRootPath() + "/WEB-INF/script";

		File f = new File(filepath);
		
		Collection<File> files = FileUtils.listFiles(f, new String[] { "py" }, true);
		Map<String, List<String>> map = new TreeMap<>();
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			File file = (File) iterator.next();
			String path = file.getParent()+File.separator;
			path = path.substring(path.indexOf("WEB-INF") + "WEB-INF".length());
			if (file.isDirectory()) {
				if (map.get(path) == null) {
					map.put(path, new LinkedList<String>());
				}
			}
			// The list for a directory is created when its first file is seen; later files append
			// to it.
			if (map.get(path) == null) {
				map.put(path, new LinkedList<String>());
			}
			List<String> list = map.get(path);
			list.add(file.getName());
		}
		return map;
	}
	
	/**
	 * Standalone entry point that prints whether a fixed local path exists; no servlet path calls
	 * it.
	 */
	public static void main(String[] args) {
		File f = new File("F:\\doc\\123.png");
		System.out.println(f.exists());
	}
	
}
