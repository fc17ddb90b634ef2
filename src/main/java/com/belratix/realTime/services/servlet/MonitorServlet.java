/*
 * Handles monitor-task requests chosen by the "method" parameter: paged lists, the edit page,
 * save, name checks, delete, detail view and a type check. Each request needs a session user;
 * methods that only read are checked under the "select" privilege. Save builds a MonitorInfo from
 * form fields and, for type "es", rebuilds its condition JSON with nested terms aggregations for
 * the group fields. A per-request LogInfo lives in a ThreadLocal that doGet sets and clears, so
 * doget0 must run only inside doGet. The columns method reads an Elasticsearch mapping and
 * flattens it into "type.property" keys.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.belratix.realTime.services.core.KeyValue;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.MonitorServices;
import com.belratix.realTime.services.db.TriggerServices;
import com.belratix.realTime.services.db.bean.MonitorInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MonitorServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(MonitorServlet.class);
	LogInfo logInfo = new LogInfo();
	/**
	 * One servlet instance serves all threads, so each request's LogInfo is kept per thread rather
	 * than in a shared field.
	 */
	private final ThreadLocal<LogInfo> requestLogInfo = new ThreadLocal<LogInfo>();
	
	/**
	 * The six names below are the read-only methods that doget0 maps to "select" for the privilege
	 * check.
	 */
	static final String index = "index";
	static final String popIndex = "popIndex";
	static final String getColumns = "getColumns";
	static final String check = "check";
	static final String exist = "exist";
	static final String viewDetails = "viewDetails";
	
	/**
	 * Creates a fresh LogInfo per request and removes it in finally, so a pooled thread never
	 * carries one request's log into the next.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Every failure is logged with status false and rethrown to the container.
		LogInfo logInfo = new LogInfo();
		requestLogInfo.set(logInfo);
		try {
			doget0(req,resp);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			requestLogInfo.remove();
		}
	}
	
	/**
	 * Reads the LogInfo stored by doGet and passes it, with the request, to logMark before
	 * anything else runs.
	 */
	private void doget0(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		LogInfo logInfo = requestLogInfo.get();
		logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);
		// Without a session user the request stops here with a redirect, before any privilege
		// check.
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		String parMethod = method;
		// For example, method=popIndex is checked as "select", while save or deleteById are
		// checked under their own names; when privilegeCheck returns true nothing further runs.
		if(index.equals(method) || popIndex.equals(method) || getColumns.equals(method)
				|| viewDetails.equals(method) || check.equals(method) || exist.equals(method)) {
			parMethod = "select";
		}
		if (super.privilegeCheck(req, resp, parMethod))return;
		
		if(!StringUtils.isBlank(method)){
			if(method.equals(index)){
				String name = req.getParameter("name");
				String offset = req.getParameter("pager.offset");
				// A blank offset gives 0 and a negative one is raised to 0, so "-10" becomes 0; a
				// non-numeric value throws NumberFormatException, which doGet logs and wraps.
				int offsetValue=0;
				if(StringUtils.isNotBlank(offset)){
					offsetValue=Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue=0;
					}
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				MonitorInfo info = new MonitorInfo();
				info.setName(name);
				// Filtering by creator limits the list to the current user's monitors.
				info.setCreateUid(String.valueOf(user.getId()));
				pm = MonitorServices.selectPagerList(info,pm);
				// The pager's params hold the method and, when given, the name filter next to the
				// page results.
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method",method);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/user/monitor/index.jsp").forward(req, resp);
				
			}else if(method.equals(popIndex)){
				
				String name = req.getParameter("name");
				String m1_name = req.getParameter("m1_name");
				String offset = req.getParameter("pager.offset");
				int offsetValue=0;
				if(StringUtils.isNotBlank(offset)){
					offsetValue=Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue=0;
					}
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				// The pop-up list shows five rows per page, and m1_name is stored even when it is
				// null.
				pm.setPageSize(5);
				MonitorInfo info = new MonitorInfo();
				info.setName(name);
				info.setCreateUid(String.valueOf(user.getId()));
				pm = MonitorServices.selectPagerListToPop(info,pm);
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method",method);
				pm.getParams().put("m1_name",m1_name);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/user/trigger/popMonitor.jsp").forward(req, resp);
				
			}else if(method.equals("edit")){
				req.getRequestDispatcher("/user/monitor/edit.jsp").forward(req, resp);
				
			}else if(method.equals("save")){
				String id = req.getParameter("id");
				String isCreatTriger = req.getParameter("isCreatTriger");
				logger.info("isCreatTriger = "+ isCreatTriger);
				MonitorInfo info = new MonitorInfo();
				String index = req.getParameter("index");
				String name = req.getParameter("name");
				String type = req.getParameter("type");
				String target = req.getParameter("target");
				String polyMethod = req.getParameter("polyMethod");
				String colName = req.getParameter("colName");
				String remark = req.getParameter("remark");
				
				String cond = req.getParameter("cond");
				
				String rangeType = req.getParameter("rangeType");
				String datetimeField = req.getParameter("datetimeField");
				String startTime = req.getParameter("startTime");
				String stopTime = req.getParameter("stopTime");
				
				String dy_startTime = req.getParameter("dy_startTime");
				String dy_stopTime = req.getParameter("dy_stopTime");
				
				String maxMin = req.getParameter("maxMin");
				String[] groupFieldsArr = req.getParameterValues("groupFields");
				String[] selectGroupFieldsArr = req.getParameterValues("selectGroupFields");
				String quota = req.getParameter("quota");
				String quotaFunc = req.getParameter("quotaFunc");
				String categoryId = req.getParameter("categoryId");
				
				// Both arrays go into one buffer, each value followed by a comma, so ["a.x"] and
				// ["b.y"] give "a.x,b.y,".
				StringBuilder groupFBuff = new StringBuilder();
				
				if(groupFieldsArr!=null && groupFieldsArr.length > 0) {
					for (int i = 0; i < groupFieldsArr.length; i++) {
						groupFBuff.append(groupFieldsArr[i]).append(",");
					}
				}
				if(selectGroupFieldsArr!=null && selectGroupFieldsArr.length > 0) {
					for (int i = 0; i < selectGroupFieldsArr.length; i++) {
						groupFBuff.append(selectGroupFieldsArr[i]).append(",");
					}
				}
				
				// rangeType must be present, or this throws NullPointerException; "full" and any
				// value other than "fix" or "dynamic" leave the time fields unset.
				if (!rangeType.equals("full")) {
					if (rangeType.equals("fix")) {
						info.setDatetimeField(datetimeField);
						info.setStartTime(startTime);
						info.setStopTime(stopTime);
						
					} else if (rangeType.equals("dynamic")) {
						info.setDatetimeField(datetimeField);
						info.setStartTime(dy_startTime);
						info.setStopTime(dy_stopTime);

					}
				}
				
				// A record-count target drops all grouping and the max/min setting; target must
				// not be null.
				if(target.equals("searchCount")){
					groupFBuff.setLength(0);
					maxMin = "";
				}
				info.setIndex(index);
				info.setName(name);
				info.setType(type);
				info.setTarget(target);
				info.setPolyMethod(polyMethod);
				info.setColName(colName);
				info.setRemark(remark);
				
				info.setCond(cond);
				info.setRangeType(rangeType);
				
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());
				
				info.setMaxMin(maxMin);
				info.setGroupFields(groupFBuff.toString());
				info.setQuota(quota);
				info.setQuotaFunc(quotaFunc);
				
				// A blank category is stored as 0.
				if (StringUtils.isBlank(categoryId)) {
					categoryId = "0";
				}
				info.setCategoryId(Integer.valueOf(categoryId));
				// Must run after setGroupFields and setRangeType above, because createEsJsonQuery
				// reads both; the submitted cond is replaced by the rebuilt JSON.
				if(info.getType().equals("es")){
					info.setCond(createEsJsonQuery(info));
				}
				
				// An id above zero means update, allowed only when selectById finds the monitor
				// under this user; otherwise the 403 page is shown. With no id, the new row's id
				// is used for the redirect.
				if(StringUtils.isNotBlank(id)&&Integer.valueOf(id)>0){
					info.setId(Integer.valueOf(id));
					
					MonitorInfo monitorInfo = MonitorServices.selectById(Integer.valueOf(id), user.getId());
					if(monitorInfo==null){
						req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
						return;
					}else{
						MonitorServices.update(info,logInfo);
					}
				}else{
					int insertId = MonitorServices.insert(info,logInfo);
					logger.info("insertId = "+ insertId);
					id = String.valueOf(insertId);
				}
				// "1" sends the user on to create a trigger for this monitor; any other value
				// returns to the list.
				if("1".equals(isCreatTriger)){
					resp.sendRedirect("trigger/edit.jsp?monitorId="+id);
				}else{
					resp.sendRedirect("monitor?method=index");
				}
			}else if(method.equals("exist")){
				String id = req.getParameter("id");
				String name = req.getParameter("name");
				//非编辑状态下判断监控任务名称是否存在
				String createUid = String.valueOf(user.getId());
				// With no id or no name, any monitor of this user with that name means the name is
				// taken.
				if(!(id!=null&&id.length()>0&&name!=null)){
					MonitorInfo monitorInfo = MonitorServices.decideExist(name, createUid);
					resp.getWriter().write(monitorInfo==null?
							"{\"ok\":\"名称可用!\"}":"{\"error\":\"名称已存在!\"}");
					return;
				}
				//编辑状态下判断监控任务名称是否存在
				MonitorInfo monitorInfo = MonitorServices.decideExist(name, createUid);
				// When editing, a match with the same id is the monitor's own name, so it counts
				// as available.
				resp.getWriter().write((monitorInfo!=null && monitorInfo.getId()!=Integer.parseInt(id) )?
						"{\"error\":\"名称已存在!\"}":"{\"ok\":\"名称可用!\"}");
			
			}else if(method.equals("deleteById")){
				
				String id = req.getParameter("id");
				// A blank id throws, and doGet logs and rethrows it.
				if(StringUtils.isBlank(id)){
					throw new NullPointerException("id is null");
				}
				MonitorInfo monitorInfo = MonitorServices.selectById(Integer.valueOf(id), user.getId());
				if(monitorInfo==null){
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
				}else{
					// If triggers still use the monitor, nothing is deleted and the reply is their
					// id list, such as "[3, 7]"; otherwise the reply is "0" on success or "-1" on
					// failure, and the result is logged.
					List<Integer> list = TriggerServices.getTriggers(Integer.valueOf(id));
					if(list.size()>0){
						NodeServlet.write(resp,list.toString());
					}else{
						boolean re = MonitorServices.deleteById(Integer.valueOf(id),logInfo);
						logInfo.setStatus(re);
						LogUtils.write(logInfo);
						NodeServlet.write(resp,re?"0":"-1");
					}
				}
			}else if(method.equals(getColumns)){
				// nothing to do for getColumns
			}else if(method.equals(viewDetails)){
				
				String id = req.getParameter("id");
				if (!StringUtils.isBlank(id)) {
					
					MonitorInfo info = MonitorServices.selectById(Integer.valueOf(id),
							user.getId());
					// A found monitor yields JSON with indexName, cond and a readable target; an
					// unknown polyMethod is shown as stored. A missing monitor gives an empty
					// body, and a blank id writes nothing.
					if (info != null) {
						JSONObject obj = new JSONObject();
						String target = "";
						if("searchCount".equals(info.getTarget())){
							target = "记录数";
						}else {
							String polyMethod = info.getPolyMethod();
							String colName = info.getColName();
							if("sum".equals(polyMethod)){
								polyMethod = "求和";
							}else if("avg".equals(polyMethod)){
								polyMethod = "平均";
							}else if("max".equals(polyMethod)){
								polyMethod = "最大";
							}else if("min".equals(polyMethod)){
								polyMethod = "最小";
							}else if("count".equals(polyMethod)){
								polyMethod = "去重计数";
							}
							target = "按字段["+colName+"]"+polyMethod+"的聚合结果";
						}
						obj.put("indexName", info.getIndex());
						obj.put("cond", info.getCond());
						obj.put("target", target);
						resp.getWriter().write(obj.toString());
					} else {
						resp.getWriter().write("");
					}
				}
			}else if(method.equals(check)){
				String type = req.getParameter("type");
				// Only "es" and "hbase" pass; any other value throws, which doGet turns into a
				// ServletException, and a null type throws NullPointerException.
				if(!type.equals("es") && !type.equals("hbase")){throw new RuntimeException();}
			
			}
		}
	}
	
	private String createEsJsonQuery(MonitorInfo info){
		// Parses the stored condition with fastjson's special-key detection turned off.
		JSONObject json = JSON.parseObject(info.getCond(), JSONObject.class, Feature.DisableSpecialKeyDetect);
		
		if(!info.getRangeType().equals("full")){
			if(info.getRangeType().equals("fix")){
			}else if(info.getRangeType().equals("dynamic")){
			}
		}
		if(StringUtils.isNotBlank(info.getGroupFields())){
			// String.split drops trailing empty parts, so "a.x,b.y," gives ["a.x","b.y"].
			String[] fileds = info.getGroupFields().split(",");
			if(fileds.length>0){
				List<String> filedsList = new LinkedList<String>();
				for (int i = 0; i < fileds.length; i++) {
					filedsList.add(fileds[i]);
				}
				addAggregations(json,filedsList,true);
			}
		}
		return json.toJSONString();
	}
	
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
	}

	/**
	 * Builds nested terms aggregations, one level per field, and removes fields from the list as
	 * it goes. For ["log.host","log.level"] with one=true it gives aggregations.host =
	 * {terms:{field:"host",size:3}, aggregations:{level:{terms:{field:"level",size:3}}}}. Later
	 * calls pass one=false so the given object itself holds the next field.
	 */
	private JSONObject addAggregations(JSONObject json, List<String> filedsList, boolean one) {
		if(filedsList.isEmpty()) {return json;}
		if(!json.containsKey("aggregations") && one) {
			json.put("aggregations", new JSONObject());
		}
		JSONObject aggs = json.getJSONObject("aggregations");
		if(!one)aggs = json;
		JSONObject f1 = new JSONObject();
		JSONObject f1_terms = new JSONObject();
		
		String ff = filedsList.get(0);
		// Keeps the text after the first dot; a name with no dot stays whole, because indexOf
		// returns -1 and the substring starts at 0.
		ff = ff.substring(ff.indexOf(".")+1);
		aggs.put(ff,f1);
		f1.put("terms", f1_terms);
		f1_terms.put("field", ff);
		f1_terms.put("size", 3);
		
		filedsList.remove(0);
		
		if(!filedsList.isEmpty())
			f1.put("aggregations", new JSONObject());
		
		if(filedsList.isEmpty()) {
			return f1.getJSONObject("aggregations");
		}
		return addAggregations( f1.getJSONObject("aggregations"),filedsList,false);
	}


	/**
	 * Adds a metric aggregation under a key such as "SUM(price)", giving
	 * {"sum":{"field":"price"}}; "count" in any case becomes value_count.
	 */
	private void addQuota2(MonitorInfo info, JSONObject json) {
		JSONObject quota = new JSONObject();
		JSONObject field = new JSONObject();
		field.put("field", info.getQuota());
		String ff = info.getQuotaFunc().toLowerCase();
		if(info.getQuotaFunc().toLowerCase().equals("count")) {
			ff = "value_count";
		}
		quota.put(ff, field);
		json.put(info.getQuotaFunc().toUpperCase()  + "("+info.getQuota()+")", quota);
	}


	/**
	 * Same metric as addQuota2, but wrapped in a new object that replaces any existing
	 * "aggregations" entry on json.
	 */
	private void addQuota(MonitorInfo info, JSONObject json) {
		JSONObject aggs = new JSONObject();
		JSONObject quota = new JSONObject();
		JSONObject field = new JSONObject();
		field.put("field", info.getQuota());
		String ff = info.getQuotaFunc().toLowerCase();
		if(info.getQuotaFunc().toLowerCase().equals("count")) {
			ff = "value_count";
		}
		quota.put(ff, field);
		aggs.put(info.getQuotaFunc().toUpperCase()  + "("+info.getQuota()+")", quota);
		json.put("aggregations",aggs);
	}


	/**获取索引的列名*/
	public static List<KeyValue> columns(String esName) throws Exception {
		// Calls the index's _mapping endpoint and walks index, then mapping type, then properties.
		String url = SystemProperties.esHttp + esName + "/_mapping?=pretty";
		String result = SearchServlet.httpGet(url);
		List<KeyValue> columns = new LinkedList<KeyValue>();
		JSONObject json = JSON.parseObject(result);
		Iterator<Map.Entry<String, Object>> entries = json.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, java.lang.Object> entry = entries
					.next();
			JSONObject value = (JSONObject) entry.getValue();
			JSONObject mappings = value.getJSONObject("mappings");
			Iterator<Map.Entry<String, Object>> mappingIt = mappings.entrySet()
					.iterator();
			while (mappingIt.hasNext()) {
				Map.Entry<String, java.lang.Object> mappingEntry = mappingIt
						.next();
				JSONObject properties = ((JSONObject) mappingEntry.getValue())
						.getJSONObject("properties");
				Iterator<Map.Entry<String, Object>> propertyIt = properties
						.entrySet().iterator();
				while (propertyIt.hasNext()) {
					Map.Entry<String, java.lang.Object> propertyEntry = propertyIt
							.next();
					// Each key joins the mapping type and property name, so type "log" with
					// property "host" of type "keyword" gives ("log.host","keyword").
					columns.add(new KeyValue(mappingEntry.getKey()+"."+propertyEntry.getKey(), ((JSONObject) propertyEntry
							.getValue()).getString("type")));
				}
			}
		}
		return columns;
	}

	/**
	 * POST is handled exactly like GET.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req,resp);
	}

}
