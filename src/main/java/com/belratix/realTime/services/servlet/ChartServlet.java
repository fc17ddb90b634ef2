/*
 * Dispatches chart requests on the "method" parameter: the index page, a paged chart list, the
 * edit page, saving, deleting, and building a draft chart from a search result. The
 * createFromSearch branch stores a ChartInfo draft in the session under "session_insert_chart",
 * and save reads that same draft back, so createFromSearch has to run earlier in the same session
 * or save answers 400. On save, getSql builds an aggregate SQL string from the draft's data source
 * id, the chosen function, the group fields and any limit clause in the draft's SQL. ChartServices
 * then inserts or updates the chart and the browser is redirected to the list. POST requests go
 * through the same dispatch as GET.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.bean.ChartInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** 图表 
 * @deprecated 已废弃
 * */
@Deprecated
public class ChartServlet extends HttpServlet implements Container {
	private static final long serialVersionUID = 1L;
	
	//日志
	static Logger logger = Logger.getLogger(ChartServlet.class);
	
	/**
	 * These constants are matched against the "method" parameter, and index is also stored as the
	 * draft's connType in createFromSearch.
	 */
	static final String index = "index";
	static final String index2 = "index2";
	static final String createFromSearch = "createFromSearch";
	
	/**
	 * Standalone check of the limit extraction that getSql also does: for the SQL shown it prints
	 * "limit 10", and it prints null when the text has no "limit".
	 */
	public static void main(String[] args) {
		String sql = "select dsId from es_index group by ip limit 10";
		String limitStr = null;
		if(sql.contains("limit")){
			limitStr = sql.substring(sql.indexOf("limit"));
		}
		System.out.println(limitStr);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method="+method);
		
		// A blank or missing method matches no branch, so nothing is forwarded, redirected or
		// raised.
		if (!StringUtils.isBlank(method)) {
			if (method.equals(index)) {
				req.getRequestDispatcher("chart/index.jsp").forward(req, resp);
			}
			else if (method.equals(index2)) {
				String name = req.getParameter("name");
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)){
					// A non-numeric offset throws NumberFormatException, and a negative one is
					// clamped to 0.
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue = 0;
					}
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				ChartInfo info = new ChartInfo();
				info.setName(name);
				pm = ChartServices.selectPagerList(info, pm);
				// The params are filled after the query so that pager links on the list page
				// repeat the same method and name filter; a blank name is left out.
				pm.setParams(new HashMap<>());
				pm.getParams().put("method", method);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("chart/index2.jsp").forward(req, resp);
			}
			else if (method.equals("edit")) {
				req.getRequestDispatcher("chart/edit.jsp").forward(req, resp);
			}
			else if (method.equals("save")) {
				String es_index = SystemProperties.getInstance()
						.get("es_index");
				String es_type = SystemProperties.getInstance().get("es_type");
				String id = req.getParameter("id");
				String name = req.getParameter("name");
				String groupFields = req.getParameter("groupFields");
				String chartType = req.getParameter("chartType");
				String quota = req.getParameter("quota");
				String quotaFunc = req.getParameter("quotaFunc");
				
				// Save needs the draft left by createFromSearch, and without it the request fails
				// with 400 before any user check.
				ChartInfo info = (ChartInfo)req.getSession().getAttribute("session_insert_chart");
				if(info == null){
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "session_insert_chart is null");
					return;
				}
				logger.error("ChartInfo.info="+info);
				logger.error("ChartInfo.info.getSql()="+info.getSql());
				// The draft's data source id replaces the configured es_index, so the FROM target
				// always comes from the session draft.
				es_index = info.getDsId();
				
				// getSql runs before the login check, so an unknown quotaFunc fails with
				// ServletException even when no user is in the session.
				StringBuilder sqlBuff = getSql(es_index, groupFields, chartType, quota, quotaFunc, info);
				
				UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
				if(user == null){
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				info.setName(name);
				
				info.setGroupFields(groupFields);
				info.setChartType(chartType);
				info.setQuota(quota);
				info.setQuotaFunc(quotaFunc);
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());
				info.setSql(sqlBuff.toString());
				// A positive numeric id updates that chart, while a blank, zero or negative id
				// inserts a new one; a non-numeric id throws NumberFormatException.
				if(StringUtils.isNotBlank(id)&&Integer.valueOf(id)>0){
					info.setId(Integer.valueOf(id));
					ChartServices.update(info);
				}
				else{
					ChartServices.insert(info);
				}
				resp.sendRedirect("chart?method="+index2);
			}
			else if (method.equals("deleteById")) {
				String id = req.getParameter("id");
				if(StringUtils.isBlank(id)){
					// A blank id raises NullPointerException instead of redirecting.
					throw new NullPointerException("id is null");
				}
				ChartServices.deleteById(Integer.valueOf(id));
				resp.sendRedirect("chart?method="+index2);
			} 
			else if (method.equals(createFromSearch)){
				// An existing draft is reused, so fields not set here, such as its dsId, carry
				// over.
				ChartInfo chart = (ChartInfo) req.getSession().getAttribute("session_insert_chart");
				if(chart == null){
					chart = new ChartInfo();
				}
				String connType = index;
				String sql = req.getParameter("sql");
				String rangeType = req.getParameter("rangeType");
				String startTime = req.getParameter("startTime");
				String stopTime = req.getParameter("stopTime");
				String columns = req.getParameter("columns");
				// Each comma-separated column becomes one field entry whose name and desc are both
				// the column, typed "String"; for example "ip,flow" gives two entries.
				String[] columns_arr = columns.split(",");
				
				
				chart.setConnType(connType);
				chart.setSql(sql);
				chart.setRangeType(rangeType);
				chart.setStartTime(startTime);
				chart.setStopTime(stopTime);
				
				JSONArray ds_fields = new JSONArray();
				
				for (int i=0;i<columns_arr.length;i++) {
					Map<String, String> column = new HashMap<>();
					column.put("name", columns_arr[i]);
					column.put("desc", columns_arr[i]);
					column.put("type", "String");
					ds_fields.add(column);
				}
				req.setAttribute("ds_fields", ds_fields);
				
				chart.setDs_fields(ds_fields);
				
				// The draft is stored back in the session so the later save request can read it.
				req.getSession().setAttribute("session_insert_chart", chart);
				
				resp.sendRedirect("chart/p3.jsp");
			}
			else {
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * Both chartType branches build the same text, so "spline" and any other type give identical
	 * SQL. For example sum on quota "flow", index "idx" and groupFields "ip" gives "select
	 * sum(flow) from idx group by ip".
	 */
	private StringBuilder getSql(String es_index, String groupFields,
			String chartType, String quota, String quotaFunc, ChartInfo info)
			throws ServletException {
		StringBuilder sqlBuff = new StringBuilder("select ");
		//spline
		if(chartType.equals("spline")){
			// count ignores quota and always uses (*).
			if(quotaFunc.equals("count")){
				//select count(*) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(*)").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("sum")){
				//select sum(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("avg")){
				//select avg(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("max")){
				//select max(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("min")){
				//select min(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("old")){
				// "old" replaces the whole buffer, including the "select " prefix, with the
				// draft's stored SQL; group by is still appended after it.
				sqlBuff = new StringBuilder(info.getSql());
			}
			//若功能未发现,则抛出异常
			else {
				// Any quotaFunc outside count, sum, avg, max, min and old aborts the save.
				throw new ServletException("quotaFunc is not found!");
			}
				
		}
		//image
		else{
			
			if(quotaFunc.equals("count")){
				//select count(*) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(*)").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("sum")){
				//select sum(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("avg")){
				//select avg(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("max")){
				//select max(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("min")){
				//select min(flow) from es_index
				sqlBuff.
					append(quotaFunc).
					append("(").
					append(quota).
					append(")").
					append(" from ").
					append(es_index);
			}
			else if(quotaFunc.equals("old")){
				sqlBuff = new StringBuilder(info.getSql());
			}
			//若功能未发现,则抛出异常
			else {
				throw new ServletException("quotaFunc is not found!");
			}
			
		}
		
		//group by
		if(StringUtils.isNotBlank(groupFields)){
			sqlBuff.append(" group by ").append(groupFields);
		}
		//limit
		if(StringUtils.isNotBlank(info.getSql())){
			// The draft's text from its first "limit" onward is carried over only if the built SQL
			// has no "limit" yet. For example a draft ending in "limit 10" turns "select count(*)
			// from idx" into "select count(*) from idx limit 10".
			if(sqlBuff.indexOf("limit")==-1 && info.getSql().contains("limit")){
				sqlBuff.append(" ").append(info.getSql().substring(info.getSql().indexOf("limit")));
			}
		}
		return sqlBuff;
	}

	/**
	 * POST uses the same method-based dispatch as GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		//接口统一处理
		doGet(req, resp);
	}
}
