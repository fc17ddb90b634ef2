/*
 * Fills the servlet request and session with the values a component edit page needs, chosen by
 * component type. getJspCode checks that a user is logged in, may store a connection list in the
 * session, then hands off to one create_ method per type. Each create_ method loads the stored
 * component by id and user when the id is a positive number, parses its JSON config with fastjson,
 * and copies chosen fields into request attributes; with no id it sets only defaults and lookup
 * lists. Every create_ method catches its own exceptions, so a failure leaves the page with
 * whatever attributes were set before it.
 */
package com.belratix.realTime.services.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.ConnConfServices;
import com.belratix.realTime.services.db.DsTemplateServices;
import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.db.FlowCompServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.ScriptServices;
import com.belratix.realTime.services.db.UdcServices;
import com.belratix.realTime.services.db.bean.DsTemplateInfo;
import com.belratix.realTime.services.db.bean.EsIndexInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.ScriptInfo;
import com.belratix.realTime.services.db.bean.UdcInfo;
import com.belratix.realTime.services.db.bean.UserInfo;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <组件修改页面js生成>
 */
public class ComJspCode {
	/**
	 * Shared by every call; only create_toEs writes to it, and it logs under the SystemProperties
	 * category rather than this class.
	 */
	static Logger logger = Logger.getLogger(SystemProperties.class);

	/**
	 * Entry point for the edit page. type picks the branch by exact, case-sensitive match; an
	 * unmatched type sets nothing after the user check. compId is passed through unchanged and may
	 * be blank or non-positive for a new component. Session lists are written before the create_
	 * call because the page reads them from the session alongside the request attributes.
	 */
	public static void getJspCode(String type, String compId, HttpServletRequest req) {
		UserInfo userInfo = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// Without a logged-in user there is no owner id for the lookups, so this fails before any
		// attribute is touched; it is the only exception that leaves this method.
		if (userInfo == null)
			throw new RuntimeException("用户已经失效！");
		String flowCompId = compId;
		// The three file-transfer types share one form: each stores a different connection list
		// under the same session key session_ftpList, then all of them run create_ftp.
		if ("sFTP".equals(type) || "sFTPIncrement".equals(type) || "realtimeWatch".equals(type)) {
			if ("sFTP".equals(type)) {
				try {
					req.getSession().setAttribute("session_ftpList",
							ConnConfServices.selectFtpByName(userInfo.getUsername()));
				} catch (ServletException e) {
					// A failed lookup prints the stack trace and the page still renders.
					// session_ftpList is removed so that a list left by an earlier request is
					// not shown for this component.
					e.printStackTrace();
					req.getSession().removeAttribute("session_ftpList");
				}
			} else if ("realtimeWatch".equals(type)) {
				try {
					// realtimeWatch fills session_ftpList with SCP connections, the same query
					// that the scp branch stores under session_scpList.
					req.getSession().setAttribute("session_ftpList", ConnConfServices.selectScpInfoByName(userInfo.getUsername()));
				} catch (ServletException e) {
					e.printStackTrace();
					req.getSession().removeAttribute("session_ftpList");
				}
			} else {
				try {
					// sFTPIncrement is the only type that reaches this branch.
					req.getSession().setAttribute("session_ftpList",
							ConnConfServices.selectFtpInfoByName(userInfo.getUsername()));
				} catch (ServletException e) {
					e.printStackTrace();
					req.getSession().removeAttribute("session_ftpList");
				}
			}
			// Runs even when the list lookup above failed, so the form still opens with the
			// component's own values.
			create_ftp(req, userInfo, flowCompId);
		} else if ("scp".equals(type)) {
			
			try {
				req.getSession().setAttribute("session_scpList", ConnConfServices.selectScpInfoByName(userInfo.getUsername()));
			} catch (ServletException e) {
				e.printStackTrace();
				req.getSession().removeAttribute("session_scpList");
			}
			// create_scp reads the same config shape as create_ftp; only the session list key
			// differs.
			create_scp(req, userInfo, flowCompId);

		} else if ("localMonitor".equals(type)) {
			create_localMonitor(req, userInfo, flowCompId);
		} else if ("toHbase".equals(type)) {
			create_toHbase(req, userInfo, flowCompId);
		} else if ("toEs".equals(type)) {
			create_toEs(req, userInfo, flowCompId);
		} else if ("mysql".equals(type)) {
			create_mysql(req, userInfo, flowCompId);
		} else if ("oracle".equals(type)) {
			create_oracle(req, userInfo, flowCompId);
		} else if ("dataClean".equals(type)) {
			create_dataClean(req, userInfo, flowCompId);
		} else if ("dataStat".equals(type)) {
			create_dataStat(req, userInfo, flowCompId);
		} else if ("simpleCustom".equals(type)) {
			create_simpleUdc(req, userInfo, flowCompId);
		} else if ("uds".equals(type)) {
			create_uds(req, userInfo, flowCompId);
		} else if ("participle".equals(type)) {
			create_participle(req, userInfo, flowCompId);

		} else if ("emotionAnalysis".equals(type)) {
			create_emotionAnalysis(req, userInfo, flowCompId);

		} else if ("sqoopSwap".equals(type)) {
			create_sqoopSwap(req, userInfo, flowCompId);
		}else if ("realtimeReceive".equals(type)) {
			create_realtimeReceive(req, userInfo, flowCompId);
		}else if ("esExport".equals(type)) {
			create_esExport(req, userInfo, flowCompId);
		}else if ("realtimeToHdfs".equals(type)) {
			create_realtimeToHdfs(req, userInfo, flowCompId);
		}
	}

	/**
	 * Prepares the Elasticsearch output form. Every attribute starts from an empty default so the
	 * page gets the same keys for a new component; with a positive id the stored config fills
	 * them, and the index's table list and column metadata are looked up. The DS template list for
	 * "es" is set in every case that gets that far.
	 */
	private static void create_toEs(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String proces = "";
			String indexName = "";
			String name = "";
			String flowId = "";
			String flowName = "";
			// Stays "offline" when the component is not yet attached to a flow, that is when its
			// flow id is 0 or less.
			String status = "offline"; //运行状态
			JSONObject config = new JSONObject();
			JSONArray columnNames = new JSONArray(); 
			JSONArray confrules = new JSONArray();//列&字段& 类型
			String bulkLoad = "";
			JSONObject storeinfo = new JSONObject();
			List<String> tableList = new LinkedList<String>();//索引所对应的所有表
			String delimited = "";
			String lineReg = "";
			String hdfsColumns = "";
			String tableName = "";
			String _json = "";
			List<String> hdfsList = new LinkedList<String>();
			List<String> _hbaseList = new LinkedList<String>();
			// Integer.valueOf throws on a non-numeric id; the catch below takes it and no
			// attributes are set, not even the defaults.
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(Integer.valueOf(flowCompId),userInfo.getId());
                name = flowComp.getName();
                flowId = String.valueOf(flowComp.getFlowId());//流程id
                flowName =  flowComp.getFlowName();//流程名称
                if (flowComp.getFlowId()>0) {
                	 status = FlowServices.selectStatus(flowComp.getFlowId());//运行状态
				}		
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					config = JSON.parseObject(flowComp.getConfig());
					// inputinfo.columns is read twice: here as a JSONArray, and below as its raw
					// JSON string for hdfsColumns.
					columnNames = config.getJSONObject("inputinfo").getJSONArray("columns");
					confrules = config.getJSONObject("config").getJSONArray("rules");
					bulkLoad = config.getJSONObject("config").getString("bulkLoad");
					storeinfo = config.getJSONObject("storeinfo");					
					indexName = config.getJSONObject("storeinfo").getString("index"); //取得index
					// proces becomes "ok" when bulk load is on or at least one rule exists.
					// Example: bulkLoad "false" with one rule gives "ok"; bulkLoad missing with an
					// empty rules array leaves "". The string compare is case-sensitive, so "TRUE"
					// counts as off here.
					if ("true".equals(config.getJSONObject("config").getString("bulkLoad"))) {
						proces = "ok";
					} else {
						if (config.getJSONObject("config").getJSONArray("rules").size() > 0) {
							proces = "ok";
						}
					}
					// Uses indexName from storeinfo.index, so the tables listed belong to that
					// index only.
					tableList = EsIndexServices.selectTableByIndex(indexName); //取得所有的表名称
					delimited = config.getJSONObject("inputinfo").getString("delimited");//分隔符标识（\t等）
					lineReg = config.getJSONObject("inputinfo").getString("lineReg");//换行符标识
					hdfsColumns = config.getJSONObject("inputinfo").getString("columns");
					tableName = config.getJSONObject("storeinfo").getString("table");
					// Column metadata for the chosen index, table and user; a null result leaves
					// _json empty and so the ES column list empty.
					EsIndexInfo info = EsIndexServices.getColumnNames(indexName,tableName,userInfo.getUsername());
					if (info != null) {
						_json = info.getColumnNames();
					}
					// Collects the name of each input column. Example: [{"name":"a"},{"name":"b"}]
					// gives ["a","b"].
					JSONArray _hdfsList = JSON.parseArray(hdfsColumns);
					for (int i = 0; i < _hdfsList.size();i++) {
						com.alibaba.fastjson.JSONObject item = _hdfsList.getJSONObject(i);
						String hdfs = item.getString("name");
						hdfsList.add(hdfs);
					}
					if (StringUtils.isNotBlank(_json)) {
						JSONArray _jsonList = JSON.parseArray(_json);
						for (int i = 0; i< _jsonList.size(); i++) {
							com.alibaba.fastjson.JSONObject item = _jsonList.getJSONObject(i);
							// Each metadata row is shown as name(type), e.g. COLUMN_NAME id and
							// TYPE_NAME VARCHAR give "id(VARCHAR)".
							String hbase = item.getString("COLUMN_NAME") + "(" + item.getString("TYPE_NAME") + ")";
							_hbaseList.add(hbase);
						}
					}					
				}
			}
			// 设置字段值
			request.setAttribute("name", name);//组件名称
			// All attributes are set together after the lookups, so a new component gets the empty
			// defaults and "offline".
			request.setAttribute("flowId", flowId);//流程id
			request.setAttribute("flowName", flowName);//流程名称
			request.setAttribute("status", status);//运行状态
			request.setAttribute("config", config);//config -json
			request.setAttribute("columnNames", columnNames);
			request.setAttribute("confrules", confrules);//规则 -json
			request.setAttribute("bulkLoad", bulkLoad);//大批量
			request.setAttribute("storeinfo", storeinfo);//存储 -json
			request.setAttribute("tableList", tableList);//索引对应的所有表列表
			request.setAttribute("delimited", delimited);//分隔符标识
			request.setAttribute("lineReg", lineReg);//换行符标识
			request.setAttribute("hdfsColumns", hdfsColumns);//分割（影射列）
			request.setAttribute("tableNameJson", _json);//对应的表名
			request.setAttribute("hdfsColumns1", hdfsList);
			request.setAttribute("esTableNameJson1", _hbaseList);
			request.setAttribute("proces", proces);//分析
			
			
			// Reached only when nothing above threw, so the template list is absent from the page
			// after any earlier failure.
			List<DsTemplateInfo> list = DsTemplateServices.selectList(userInfo.getId(), "es");
			request.setAttribute("dsTemplateList", list);
			request.setAttribute("dsTemplateListSize", list.size());
		} catch (Exception e) {
			e.printStackTrace();			
			// Unlike the other create_ methods, this one also logs the exception text at info
			// level.
			logger.info("Exception===" + e);
		}

	}
	
	

	/**
	 * Prepares the HBase output form. Unlike create_toEs it sets component attributes only when a
	 * stored component is loaded, so a new component gets just proces, the "hbase" template list
	 * and the session HBase connection list. Input columns come from inputinfo.columnNames and use
	 * the key columnName.
	 */
	private static void create_toHbase(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String proces = "";

			String _json = "";
			List<String> hdfsList = new LinkedList<String>();
			List<String> _hbaseList = new LinkedList<String>();
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				// flowId is passed as the raw number here, while create_toEs passes it as a
				// string.
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					JSONArray rules = configJson.getJSONObject("config")
							.getJSONArray("rules");
					request.setAttribute("config", configJson);
					request.setAttribute("columnNames",							
							configJson.getJSONObject("inputinfo").getJSONArray("columnNames"));
					request.setAttribute("confrules", rules);
					// bulkLoad reaches the page as a Boolean: Boolean.valueOf ignores case, so
					// "TRUE" gives true, and a missing key gives false.
					if (configJson.getJSONObject("config").containsKey("bulkLoad")) {
						request.setAttribute("bulkLoad", Boolean.valueOf(configJson
								.getJSONObject("config").getString("bulkLoad")));
					} else {
						request.setAttribute("bulkLoad", false);
					}
					request.setAttribute("storeinfo",
							configJson.getJSONObject("storeinfo"));
					// Same rule as in create_toEs: "ok" when bulkLoad is exactly "true" or any
					// rule exists, so "TRUE" with no rules gives a true bulkLoad but an empty
					// proces.
					if ("true".equals(configJson.getJSONObject("config").getString(
							"bulkLoad"))) {
						proces = "ok";
					} else {
						if (configJson.getJSONObject("config").getJSONArray("rules")
								.size() > 0) {
							proces = "ok";
						}
					}
					JSONArray hdfsColumns =  configJson.getJSONObject("inputinfo").getJSONArray("columnNames");
					String phoenixTableName = configJson.getJSONObject("storeinfo").getString("table");//获取hbase表名
					System.out.println("phoenixTableName="+phoenixTableName);
					// Stored as a JSON string and only when columns exist, so for an empty or
					// missing array the page sees no hdfsColumns attribute at all.
					if (CollectionUtils.isNotEmpty(hdfsColumns)) {
	                	request.setAttribute("hdfsColumns", hdfsColumns.toJSONString());
						
					}
					request.setAttribute("phoenixTableNameJson", _json);						
					
					if (CollectionUtils.isNotEmpty(hdfsColumns)) {
					    // Collects the columnName of each column, e.g. [{"columnName":"id"}] gives
					    // ["id"].
					    for (int i = 0;i<hdfsColumns.size();i++) {
					        com.alibaba.fastjson.JSONObject item = hdfsColumns.getJSONObject(i);
							String hdfs = item.getString("columnName");
							hdfsList.add(hdfs);
						}
	                }
					request.setAttribute("hdfsColumns1", hdfsList);
					request.setAttribute("phoenixTableNameJson1", _hbaseList);
				}
			}
			request.setAttribute("proces", proces);
			userInfo = (UserInfo) request.getSession().getAttribute(
					"session_userInfo");
			List<DsTemplateInfo> list = DsTemplateServices.selectList(
					userInfo.getId(), "hbase");
			request.setAttribute("dsTemplateList", list);
			request.setAttribute("dsTemplateListSize", list.size());

			// The HBase connection list goes into the session last, so it is refreshed only when
			// every earlier step succeeded.
			request.getSession()
					.setAttribute(
							"session_hbaseList",
							ConnConfServices.selectHbaseInfoByName(userInfo
									.getUsername()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the user-defined component form: stored path, flow and config from the component,
	 * the user's UDC list in the session, and a map from each UDC id to the version the page
	 * compares against.
	 */
	private static void create_simpleUdc(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			JSONObject configObj = new JSONObject();
			String path = "";
			String flowId="";
			String flowName="";
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId),userInfo.getId());
				// The null checks below and in the version step cover a config that parses to
				// null.
				configObj = JSON.parseObject(flowComp.getConfig());
				if (configObj!=null) {
					JSONObject storeinfoObj = configObj.getJSONObject("storeinfo");
					if (storeinfoObj!=null) {
						path = storeinfoObj.getString("path");
					}				
				}
				flowId = String.valueOf(flowComp.getFlowId());
				flowName =  flowComp.getFlowName();
			}
			// 存储路径
			request.setAttribute("compId", flowCompId);
			request.setAttribute("config", configObj);
			request.setAttribute("path", path);
			request.setAttribute("flowId", flowId);
			request.setAttribute("flowName", flowName);
			// udc左侧列表
			List<UdcInfo> udcList = UdcServices.selectUdcInfoList(userInfo.getId());
			request.getSession().setAttribute("session_udcList", udcList);
			
			JSONObject map = new JSONObject();
			String udcComp="";
			String compVersion="";
			// udcComp is read only when compVersion is present; otherwise it stays "" and matches
			// no UDC id below.
			if (configObj!=null && !configObj.isEmpty() &&configObj.containsKey("compVersion")) {
				udcComp = configObj.getString("udcComp");
				compVersion = configObj.getString("compVersion");
			}
			// Builds udcVersionMap. Example: saved udcComp "7" with compVersion "1.0", and UDCs 7
			// (version 1.2) and 9 (version 2.0), give {"7":"1.0","9":"2.0"}; the selected UDC
			// keeps its saved version while the others carry their current one.
			for (int i = 0; i < udcList.size(); i++) {
				UdcInfo udc = udcList.get(i);
				if (udcComp.equals(String.valueOf(udc.getId()))) { //如果左侧的udc id==已选择的udcId 取得 版本号
					map.put(String.valueOf(udc.getId()), compVersion);
				}else {  //如果左侧的udc id !=已选择的udcId 那么表示左侧的udc组件是没有被选择的
					map.put(String.valueOf(udc.getId()), udc.getVersion());
				}
			}
			request.setAttribute("udcVersionMap",map.toJSONString()); //左侧组件版本对应的map 用于设置 udc是否需要显示 new
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the MySQL input form. The user's MySQL connections go into the session first, so
	 * the page has them even when loading the component fails. rulesize is the count of
	 * inputinfo.rules and stays 0 for a new component or a blank config.
	 */
	private static void create_mysql(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			request.getSession().setAttribute(
					"session_mysqlList",
					ConnConfServices.selectList("mysql",
							userInfo.getId()));
			Integer rulesize = 0;
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					JSONArray rules = configJson.getJSONObject("inputinfo")
							.getJSONArray("rules");					
					request.setAttribute("config", configJson);
					// A config without inputinfo.rules ends in the catch here, and then rulesize
					// is not set on the request.
					rulesize = rules.size();
					request.setAttribute("rules", rules);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("oldname", flowComp.getOldname());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
			request.setAttribute("rulesize", rulesize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same steps as create_mysql, with the "oracle" connection list stored in session_oracleList.
	 */
	private static void create_oracle(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			request.getSession().setAttribute(
					"session_oracleList",
					ConnConfServices.selectList("oracle",
							userInfo.getId()));
			Integer rulesize = 0;
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					JSONArray rules = configJson.getJSONObject("inputinfo")
							.getJSONArray("rules");
					request.setAttribute("config", configJson);
					rulesize = rules.size();
					request.setAttribute("rules",
							configJson.getJSONObject("inputinfo").getJSONArray("rules"));
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("oldname", flowComp.getOldname());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
			request.setAttribute("rulesize", rulesize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the user-defined script form: name, config, flow and storeinfo.path of a stored
	 * component, then the user's script list in session_udsList whenever the steps before it
	 * succeed.
	 */
	private static void create_uds(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			JSONObject configObj = new JSONObject();
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				String name = flowComp.getName();
				configObj = JSON.parseObject(flowComp.getConfig());

				request.setAttribute("name", name);
				request.setAttribute("config", configObj);

				request.setAttribute("config", configObj);
				// path stays "" when the config or its storeinfo is missing.
				String path = "";
				if (configObj!=null) {
					JSONObject storeinfoObj = configObj.getJSONObject("storeinfo");
					if (storeinfoObj!=null) {
						path = storeinfoObj.getString("path");
					}					
				}
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
				request.setAttribute("path", path);
			}
			List<ScriptInfo> list = ScriptServices
					.selectscriptInfoList(userInfo.getId());

			request.getSession().setAttribute("session_udsList", list);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shared by the sFTP, sFTPIncrement and realtimeWatch types. With a stored config it passes
	 * the input rules, their count and inputinfo.charset; name, oldname and flow fields are set
	 * whenever the component is loaded, even with a blank config.
	 */
	private static void create_ftp(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {			
			Integer rulesize = 0;
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					JSONArray rules = configJson.getJSONObject("inputinfo")
							.getJSONArray("rules");
					String charset = configJson.getJSONObject("inputinfo").getString("charset");	
					request.setAttribute("config", configJson);
					rulesize = rules.size();
					request.setAttribute("rules", rules);
					request.setAttribute("charset", charset);					
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("oldname", flowComp.getOldname());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
			
			request.setAttribute("rulesize", rulesize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Same steps as create_ftp; the connection list was already stored in session_scpList by
	 * getJspCode.
	 */
	private static void create_scp(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {

			Integer rulesize = 0;
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					JSONArray rules = configJson.getJSONObject("inputinfo")
							.getJSONArray("rules");
					String charset = configJson.getJSONObject("inputinfo").getString(
							"charset");

					request.setAttribute("config", configJson);
					rulesize = rules.size();
					request.setAttribute("rules", rules);
					request.setAttribute("charset", charset);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("oldname", flowComp.getOldname());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}

			request.setAttribute("rulesize", rulesize);
		} catch (Exception e) {
			e.printStackTrace();
			
		}

	}

	/**
	 * Prepares the local monitor form with name, config, storeinfo.path and flow of a stored
	 * component; a new component gets no attributes.
	 */
	private static void create_localMonitor(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {

			JSONObject configObj = new JSONObject();
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId),userInfo.getId());
				String name = flowComp.getName();
				configObj = JSON.parseObject(flowComp.getConfig());
				String path = "";
				if (configObj!=null) {
					// A config lacking storeinfo ends in the catch below, before any attribute is
					// set.
					path = configObj.getJSONObject("storeinfo").getString("path");
				}
				request.setAttribute("name", name);
				request.setAttribute("config", configObj);
				request.setAttribute("path", path);
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepares the data cleaning form. The compId request parameter decides whether a component is
	 * loaded and is passed back to the page, while the lookup itself uses the flowCompId argument;
	 * a blank or non-positive parameter sets only compId.
	 */
	private static void create_dataClean(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String compId = request.getParameter("compId");
			request.setAttribute("compId", compId);
			if (StringUtils.isNotBlank(compId)
					&& Integer.valueOf(compId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					request.setAttribute("config", configJson);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same steps as create_dataClean, for the statistics form.
	 */
	private static void create_dataStat(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String compId = request.getParameter("compId");
			request.setAttribute("compId", compId);
			if (StringUtils.isNotBlank(compId)
					&& Integer.valueOf(compId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					request.setAttribute("config", configJson);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same steps as create_dataClean, for the emotionAnalysis form.
	 */
	private static void create_emotionAnalysis(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String compId = request.getParameter("compId");
			request.setAttribute("compId", compId);
			if (StringUtils.isNotBlank(compId)
					&& Integer.valueOf(compId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					request.setAttribute("config", configJson);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the component as create_dataClean does, then stores the session user's Elasticsearch
	 * index names in session_esIndexList; that list is refreshed whether or not a component was
	 * loaded.
	 */
	private static void create_realtimeReceive(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String compId = request.getParameter("compId");
			request.setAttribute("compId", compId);
			if (StringUtils.isNotBlank(compId)
					&& Integer.valueOf(compId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					request.setAttribute("config", configJson);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}	
			// The user is read again from the session; getJspCode has already rejected a missing
			// one.
			userInfo = (UserInfo) request.getSession().getAttribute(
					"session_userInfo");
			String username = userInfo.getUsername();
			List<String> IndexList = EsIndexServices.selectIndexByUser(username,null);
			request.getSession().setAttribute("session_esIndexList",
					IndexList);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	  /**
	   * Same steps as create_realtimeReceive.
	   */
	  private static void create_esExport(HttpServletRequest request, UserInfo userInfo, String flowCompId)
	  {
	    try {
	      String compId = request.getParameter("compId");
	      request.setAttribute("compId", compId);
	      // Integer.parseInt makes the same check as Integer.valueOf in the other methods; a
	      // non-numeric compId ends in the catch.
	      if ((StringUtils.isNotBlank(compId)) && (Integer.parseInt(compId) > 0)) {
	        FlowCompInfo flowComp = FlowCompServices.selectById(Integer.valueOf(flowCompId), userInfo.getId());
	        if (StringUtils.isNotBlank(flowComp.getConfig())) {
	          JSONObject configJson = JSON.parseObject(flowComp.getConfig());
	          request.setAttribute("config", configJson);
	        }
	        request.setAttribute("name", flowComp.getName());
	        request.setAttribute("flowId", flowComp.getFlowId());
	        request.setAttribute("flowName", flowComp.getFlowName());
	      }
	      userInfo = (UserInfo) request.getSession().getAttribute("session_userInfo");
	      String username = userInfo.getUsername();
	      List<String> IndexList = EsIndexServices.selectIndexByUser(username, null);
	      request.getSession().setAttribute("session_esIndexList", IndexList);
	    } catch (Exception e) { e.printStackTrace();  }
	  }

  /**
   * Same steps as create_dataClean, with no session list.
   */
  private static void create_realtimeToHdfs(HttpServletRequest request, UserInfo userInfo, String flowCompId)
  {
	    try {
	      String compId = request.getParameter("compId");
	      request.setAttribute("compId", compId);
	      if ((StringUtils.isNotBlank(compId)) && (Integer.parseInt(compId) > 0)) {
	        FlowCompInfo flowComp = FlowCompServices.selectById(Integer.valueOf(flowCompId), userInfo.getId());
	        if (StringUtils.isNotBlank(flowComp.getConfig())) {
	          JSONObject configJson = JSON.parseObject(flowComp.getConfig());
	          request.setAttribute("config", configJson);
	        }
	        request.setAttribute("name", flowComp.getName());
	        request.setAttribute("flowId", flowComp.getFlowId());
	        request.setAttribute("flowName", flowComp.getFlowName());
	      }
	    } 
	    catch (Exception e) {
	      e.printStackTrace();
	    }
}

	/**
	 * Same steps as create_dataClean, for the participle form.
	 */
	private static void create_participle(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			String compId = request.getParameter("compId");
			request.setAttribute("compId", compId);
			if (StringUtils.isNotBlank(compId)
					&& Integer.valueOf(compId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					request.setAttribute("config", configJson);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the sqoopSwap form. The user's database list goes into the session first. A stored
	 * config's inputinfo.tables is passed as exactly one of rules1, rules2 or rules3, chosen from
	 * config.state and config.dbStatus, with the other two left as empty arrays; rulesize is the
	 * table count.
	 */
	@SuppressWarnings("unused")
	private static void create_sqoopSwap(HttpServletRequest request, UserInfo userInfo, String flowCompId) {
		try {
			request.getSession().setAttribute("session_dataBaseList",
					ConnConfServices.selectDatabaseList(userInfo.getId()));
			
			Integer rulesize = 0;
			if (StringUtils.isNotBlank(flowCompId)
					&& Integer.valueOf(flowCompId) > 0) {
				FlowCompInfo flowComp = FlowCompServices.selectById(
						Integer.valueOf(flowCompId), userInfo.getId());
				if (StringUtils.isNotBlank(flowComp.getConfig())) {
					JSONObject configJson = JSON.parseObject(flowComp.getConfig());
					
					String state = configJson.getJSONObject("config").getString("state");//任务类型			
					String dbStatus = configJson.getJSONObject("config").getString("dbStatus");//任务模式
					JSONArray tables = configJson.getJSONObject("inputinfo").getJSONArray("tables");
					//全量hdfs的表
					JSONArray fullHdfsTables = new JSONArray();
					//非全量hdfs的表
					JSONArray incrementalHdfsTables = new JSONArray();
					//导出的表
					JSONArray exportTables = new JSONArray();
					
					String datebase = configJson.getJSONObject("inputinfo").getString("datebase");//数据源
					request.setAttribute("config", configJson);					
					// A config without inputinfo.tables throws here, after config is set but
					// before datebase, state and the rules attributes.
					rulesize = tables.size();
					request.setAttribute("datebase",datebase);
					request.setAttribute("state",state);
					request.setAttribute("dbStatus",dbStatus);
					// Example: state "toHdfs" with dbStatus "full" fills rules1; "toHdfs" with any
					// other dbStatus fills rules2; any other state, a missing one included, fills
					// rules3.
					if("toHdfs".equals(state)) {
						if("full".equals(dbStatus)) {
							fullHdfsTables = tables;
						}else {
							incrementalHdfsTables = tables;
						}
						
					}else {
						exportTables = tables;
					}
					request.setAttribute("rules1", fullHdfsTables);
					request.setAttribute("rules2", incrementalHdfsTables);
					request.setAttribute("rules3", exportTables);
				}
				request.setAttribute("name", flowComp.getName());
				request.setAttribute("oldname", flowComp.getOldname());
				request.setAttribute("flowId", flowComp.getFlowId());
				request.setAttribute("flowName", flowComp.getFlowName());
			}
			// 0 for a new component or a blank config.
			request.setAttribute("rulesize", rulesize);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
