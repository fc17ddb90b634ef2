/*
 * Serves the dashboard's JSON API. The "method" request parameter picks the branch, after a
 * session-user check and a privilege check. "getpaneldata" sends the parsed query down one of four
 * paths. "analytics" submits a job and polls for its text result. "hbase" runs a fixed Phoenix
 * time-bucket count. "hbasePageQuery" and "esPageQuery" page through a query rebuilt from a stored
 * trigger-history condition. "look" fills a dashboard template file with one table panel per
 * trigger-history row. Background work runs on the shared static pool, and callers wait on it with
 * a fixed timeout (40 or 30 seconds). Chart answers are shaped as search-style facet objects.
 */
package com.belratix.realTime.services.servlet;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.darwin.util.jvm.JVMUtil;
import com.belratix.realTime.services.db.AnalyticsResultServices;
import com.belratix.realTime.services.db.DatasourceServices;
import com.belratix.realTime.services.db.KeyValueItemServices;
import com.belratix.realTime.services.db.MonitorServices;
import com.belratix.realTime.services.db.TaskServices;
import com.belratix.realTime.services.db.TriggerItemHistoryServices;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.AnalyticsResultInfo;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.KeyValueItemInfo;
import com.belratix.realTime.services.db.bean.MonitorInfo;
import com.belratix.realTime.services.db.bean.TriggerItemHistoryInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.hive.TableServices;
import com.belratix.realTime.utils.PhoenixUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.ExtendedMessageFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * POST is handled exactly as GET. Every branch either writes its own response and returns, or
 * throws.
 */
public class DashBoardApiServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;
	/**
	 * The log4j logger carries this class's own messages; the commons-logging Log below is handed
	 * to JVMUtil when an external process is started.
	 */
	static Logger logger = Logger.getLogger(DashBoardApiServlet.class);	
	static Log log = LogFactory.getLog(DashBoardApiServlet.class);
	
	/**
	 * Value of the "method" parameter that lists the table trees for the chart editor; it is
	 * privilege-checked as "select".
	 */
	static final String getanalysisconfig = "getanalysisconfig";
	
	/**
	 * Value of the "method" parameter handled by readFileLook; unlike the four read methods it is
	 * privilege-checked under its own name.
	 */
	static final String look = "look";
	
	//选择数据源获取键值对
	static final String keyvalue = "keyvalue";
	
	//选择数据源获得列名
	static final String loadDsColumns = "loadDsColumns";
	
	/**
	 * Value of the "method" parameter that computes panel data according to the query's
	 * "queryType".
	 */
	static final String getpaneldata = "getpaneldata";
	
	static final String searchType_es = "searchType_es";
	
	static final String searchType_hbase = "searchType_hbase";
	
    /**
     * Cached pool shared by all requests, so threads are created on demand without a bound.
     * Callers cancel with interrupt when their timed wait runs out.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool();
    static final List<Process> processes = new LinkedList<Process>(); 

	/**
	 * Any Throwable from the dispatch is logged and rethrown as a ServletException, so the
	 * container sees the request fail.
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			doget0(req,resp);
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("Throwable",e);	
			logger.error("Throwable:"+e.getMessage());
			throw new ServletException(e);
		}
	}
	private void doget0(final HttpServletRequest req, final HttpServletResponse resp)
			throws Exception {
		String method = req.getParameter("method");
		logger.info("method="+method);

		// Requests with no user in the session are redirected to the login page before any
		// privilege check or dispatch.
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
		if(user==null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		// The four read-only methods share the "select" privilege; any other method is checked
		// under its own name. A true result from privilegeCheck ends the request here.
		String parMethod = method;
		if(getanalysisconfig.equals(method) || getpaneldata.equals(method) || keyvalue.equals(method) || loadDsColumns.equals(method)) {
			parMethod = "select";
		}
		
        if(super.privilegeCheck(req,resp,parMethod))return;
        
		// A blank method matches this empty branch, so nothing is written and the response stays
		// empty.
		if(StringUtils.isBlank(method)) {
			
		}else if(method.equals(getanalysisconfig)) {			
			// Only "analytics" and "hbase" fill the result. Any other or blank type writes "{}"
			// with no status field.
			String type = req.getParameter("type");
			JSONObject result = new JSONObject();
			logger.info("仪表盘数据源type="+type);
			if(StringUtils.isNotBlank(type)){
				if("analytics".equals(type)){
					result.put("status", 0);
					result.put("tables", TableServices.selectTablesTree_dashApi(null));
				}else if("hbase".equals(type)){	
					result.put("status", 0);
					// The HBase tree is built for the logged-in account, while the analytics tree
					// is requested with null.
					result.put("tables", TableServices.selectHbaseTablesTree_dashApi(DatasourceServlet.getLoginAccount(req)));
				}
			}			
			resp.getWriter().write(result.toJSONString());
			return;

		}else if(method.equals(getpaneldata)){   
			logger.info("getpaneldata=getpaneldata");
		    // A missing query throws here, and doGet turns it into a ServletException.
		    String query = req.getParameter("query");
		    if(StringUtils.isBlank(query)) {
			    throw new NullPointerException("error：query is null.");
		    }
		    logger.info("query="+query);
		    // HTML entities are decoded before JSON parsing, so a query that arrives escaped (for
		    // example with &quot;) still parses.
		    query = StringEscapeUtils.unescapeHtml(query);
		    
			JSONObject json1 = JSON.parseObject(query);
			JSONObject result = null;
			// queryType is required; a null value fails on the first equals below. The analytics
			// and hbase branches fall through to the write at the end, while both page queries
			// write and return themselves.
			String queryType = json1.getString("queryType");
			logger.info("query="+query);
			logger.info("queryType="+queryType);
			 
			if(queryType.equals("analytics") ){
			
				result = analytics(json1,user);
			}else if(queryType.equals("hbase") ){
				result = hbase(json1);
				
				
			}  else if(queryType.equals("hbasePageQuery") ){
				// The stored condition is taken to be an aggregate SELECT. Its second
				// space-separated token is the aggregate. For "select count(c2) from t where x=1"
				// the token is "count(c2)", filed becomes "c2", and sql0 becomes "select c2 from t
				// where x=1". With "count(*)" the column list stays "*".
				int triggerItemHistoryId = json1.getIntValue("triggerItemHistoryId");
			    TriggerItemHistoryInfo info =	TriggerItemHistoryServices.selectById(triggerItemHistoryId);
			    String sql0 = info.getLastCond();
			    String[] sql0Array = sql0.split(" ");
			    String count = sql0Array[1];
			    String filed = "*";
			    
			    // The index is found in a lower-cased copy but applied to the original text. This
			    // works because lower-casing keeps the length of plain SQL text.
			    int fromIndex = sql0.toLowerCase().indexOf("from");
			   
			    if(!count.equalsIgnoreCase("count(*)")){
			    	 int beginIndex = count.indexOf("(") + 1;
			         int endIndex = count.indexOf(")");
			         filed = count.substring(beginIndex, endIndex);			        
			    }
			    sql0 = "select "+filed + " "+info.getLastCond().substring(fromIndex);
			    
			    //添加 limit
			    int p = Integer.valueOf(json1.getString("p"));
			    // Pages are 1-based: p=3 with pagesize=20 appends "limit 20 offset 40".
			    int pagesize = Integer.valueOf(json1.getString("pagesize"));
			    sql0 = sql0 +" limit "+pagesize+" offset "+(p-1)*pagesize;
			    
			    logger.error("sql0 = "+sql0);
			    // The first element of an executeQuery list is treated as a header row, the same
			    // convention createJson_hbase and the count lookup below rely on. A size of 1
			    // therefore means no data rows.
			    List<Map<String, String>> list0 = PhoenixUtil.getInstance().executeQuery(sql0);
			    result = new JSONObject();
			    if(list0 == null  || list0.size() == 1){
			    	emptyResult( result);
			    } else {			    
			    	Map<String, String> mm = list0.get(1);
				    List<String> keys = new LinkedList<String>();
				    keys.addAll(mm.keySet());
				    // The page is queried again in the shape the table panel shows, with "body"
				    // and "heads" arrays, matching what emptyResult builds.
				    JSONObject result2 = PhoenixUtil.getInstance().executeQueryWhitLook(sql0);
				    if(result2.getJSONArray("body").isEmpty()){
				    	emptyResult( result);
				    }else {
				    	
				    	// The total counts the same unpaged select wrapped as a subquery. It is
				    	// read from the first column of element 1, the first row after the header.
				    	List<Map<String, String>> countList = PhoenixUtil.getInstance().executeQuery("select count(*) from (select "+filed+" "+info.getLastCond().substring(fromIndex)+") t");
				    	result.put("total",Long.valueOf(countList.get(1).values().iterator().next()));
				    	
				    }			   			   
				    // When the body was empty, this replaces the placeholder result from
				    // emptyResult, and "total" stays 0.
				    result.put("result", result2);
			    }			 
				
			}else if(queryType.equals("esPageQuery")){
				// The stored condition is a command line whose last argument is a quoted JSON
				// body, such as curl ... -d '{...}'. The command is split at the first "{". The
				// left part drops the character just before the brace (the opening quote), and the
				// JSON part drops the final character (the closing quote).
				int triggerItemHistoryId = Integer.valueOf(json1.getString("triggerItemHistoryId"));
			    TriggerItemHistoryInfo info =	TriggerItemHistoryServices.selectById(triggerItemHistoryId);
			    // A one-slot array lets the timeout handler outside the Callable reach and destroy
			    // the process the worker thread started.
			    final Process[] proc = new Process[1];
		    	Future<String> f = pool.submit(new Callable<String>(){
					@Override
					public String call() throws Exception {
			    		//从trigger_item_history里搜索
			    		StringBuilder cmd = new StringBuilder();
			    		cmd.append(info.getLastCond()); 

			    		logger.info("cmd:"+cmd.toString());
			    		
            			int braceIndex = info.getLastCond().indexOf("{");
            			 
            			String esQueryJsonLeftStr = info.getLastCond().substring(0, braceIndex-1);
            			String esQueryJsonStr = info.getLastCond().substring(braceIndex, info.getLastCond().length() -1 );
            			logger.info("esQueryJsonLeftStr = "+esQueryJsonLeftStr);
            			logger.info("esQueryJsonStr = "+esQueryJsonStr);	
            			JSONObject esQueryJson = JSON.parseObject(esQueryJsonStr);
            			
            			//处理pagersize
            			int from = (json1.getIntValue("p")-1) * (json1.getIntValue("pagesize"));
            			esQueryJson.put("from",from);
            			esQueryJson.put("size", json1.getIntValue("pagesize"));
                    	
                    	StringBuilder esJsonStr = new StringBuilder();
                    	esJsonStr.append(esQueryJsonLeftStr).append(" '").append(esQueryJson.toJSONString()).append("'");
			    		logger.info("esJsonStr:"+esJsonStr.toString());
                    	 //执行curl
                    	logger.info("esJsonStr.curl.es.call...");                 

                        // The rebuilt command runs as an external process; its exit code and
                        // output decide the result below.
                        Process p = JVMUtil.execProcessAsDarwin(esJsonStr.toString(), log); 
                        proc[0] = p;
                        // Standard error is drained on its own thread while standard output is
                        // read here. Otherwise a full error pipe could stall the process, and
                        // readLines would never finish.
                        final InputStream isInputStream = p.getErrorStream();
                        Thread thread = new Thread(new Runnable() {                	 
					        @Override
					        public void run() {
					            BufferedReader bReader = new BufferedReader(new InputStreamReader(isInputStream));
					            String line = null;
					            try {
					                logger.info("Read Error Line");
					                while((line=bReader.readLine())!=null)
					                    logger.error(line);
					            } catch (IOException e) {
					                e.printStackTrace();
					                logger.info("Exception When Read Error Stream",e);
					            }
					        }
					    });
					    thread.start();
					    // Every output line is joined with no separator, so a JSON reply split
					    // across lines is reassembled as one string.
					    List<String> inputs = IOUtils.readLines(p.getInputStream(),"utf-8");
					    logger.info("esJsonStr2.inputs="+inputs);
                        StringBuilder result = new StringBuilder();                        
                        for(int i=0;i<inputs.size();i++){
                    	   result.append( inputs.get(i));                         
                        }
					    // Exit code 0 returns the collected output; any other code returns an
					    // empty string.
					    int n = p.waitFor();
					    logger.error("esJsonStr2.p.waitFor()="+n);//ok后是0
			    		logger.error("esJsonStr2.finished...");
			    		//取结果							    		
			    		if(n == 0){
			    	    	return result.toString();
			    	    }else{
			    	    	result.setLength( 0 );
			    	    	return result.toString();
			    	    }
			    		
					}
			    });
			    
			    String resultStr = null;
			    try {
			    	// If the wait exceeds 30 seconds or the task fails, the task is cancelled and
			    	// the process is destroyed when it was already started. resultStr then stays
			    	// null, and "-1" is written.
			    	resultStr = f.get(30, TimeUnit.SECONDS);
				} catch (Throwable e) {
					e.printStackTrace();
					logger.error("Throwable2",e);
					logger.error("Throwable2",e.getCause());	
					logger.error("Throwable2:"+e.getMessage());
					f.cancel(true);
					if(proc[0] != null){
						proc[0].destroy();
					}
				}
                    NodeServlet.write(resp, resultStr== null ? "-1" : resultStr);
			    return;
				
			}
			
			NodeServlet.write(resp, result.toJSONString());
			return;
		}else if(method.equals(keyvalue)){
			// A blank id or the literal text "null" gets an empty body. A non-numeric id fails in
			// Integer.valueOf below and is reported through doGet.
			String dsId = req.getParameter("dsId");
			if(StringUtils.isBlank(dsId) || "null".equalsIgnoreCase(dsId)) {
				resp.getWriter().write("");
				return;
			}
			JSONObject json2 = new JSONObject();
			if(StringUtils.isBlank(dsId)) {
				json2.put("status", 1);
			}else {
				// Items are grouped by field into key-to-value maps. The rows (status, 1, open)
				// and (status, 0, closed) give {"status":{"1":"open","0":"closed"}}. A repeated
				// key within a field keeps the last value.
				JSONObject keyvalues = new JSONObject();
				json2.put("status", 0);
				List<KeyValueItemInfo> items = KeyValueItemServices.selectListByDsId(Integer.valueOf(dsId));
				if(items != null && items.size()>0) {
					for(int i=0;i<items.size();i++) {
						KeyValueItemInfo item = items.get(i);
						if(keyvalues.containsKey(item.getField())) {
							JSONObject itemObj = keyvalues.getJSONObject(item.getField());
							itemObj.put(item.getKey(), item.getValue());
						}else {
							JSONObject itemObj = new JSONObject();
							itemObj.put(item.getKey(), item.getValue());
							keyvalues.put(item.getField(), itemObj);
						}
					}
				}
				json2.put("keyvalues", keyvalues);
			}
			resp.setContentType("text/html; charset=utf-8");    	       
			resp.setCharacterEncoding("utf-8");
			resp.getWriter().write(json2.toJSONString());
			return;
		}else if(method.equals(loadDsColumns)){
			// Same empty-body rule for a blank or "null" id as in the key-value branch.
			String dsId = req.getParameter("dsId");
			if(StringUtils.isBlank(dsId) || "null".equalsIgnoreCase(dsId)) {
				resp.getWriter().write("");
				return;
			}
			DatasourceInfo ds = DatasourceServices.selectById(dsId);
			resp.setContentType("text/html; charset=utf-8");    	       
			resp.setCharacterEncoding("utf-8");
			// The datasource's rule configuration must hold a "columns" array. Each entry is keyed
			// by its name with its name and desc, and a repeated name keeps the last entry.
			JSONObject json2 = JSON.parseObject(ds.getRuleConf());
			JSONArray columns = json2.getJSONArray("columns");
			JSONObject map = new JSONObject();
			for(int i=0;i<columns.size();i++) {
				JSONObject item = columns.getJSONObject(i);
				JSONObject map2 = new JSONObject();
				map2.put("name", item.getString("name"));
				map2.put("desc", item.getString("desc"));
				map.put(item.getString("name"), map2);
			}
			resp.getWriter().write(map.toJSONString());
			return;
		}else if(method.equals(look)){
			readFileLook(req,resp);			
			return;
		}else{	        
			 throw new ServletException("servlet_method_not_found") ;
		}



	}
	/**
	 * Fills the shape a page query returns when it finds nothing: empty body and heads arrays with
	 * total 0.
	 */
	private void emptyResult(JSONObject result ) {
		JSONObject resultJson = new JSONObject();
		 resultJson.put("body", new JSONArray());
		 resultJson.put("heads", new JSONArray());
		result.put("total", 0);
		result.put("result", resultJson);
		
	}
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		doGet(req,resp);
	}

	/**
	 * triggerDateTime arrives as epoch milliseconds. It is formatted in the server's default time
	 * zone to "yyyy-MM-dd HH:mm:ss" and, together with triggerId, selects the history rows. A
	 * blank or "null" value writes an empty body.
	 */
	private void readFileLook(final HttpServletRequest req, final HttpServletResponse resp) throws Exception{
		String triggerId = req.getParameter("triggerId");
		String triggerDateTime = req.getParameter("triggerDateTime");
		if(StringUtils.isBlank(triggerDateTime) || triggerDateTime.equalsIgnoreCase("null")){
			NodeServlet.write(resp, "");
			return;
		}
		logger.info("triggerDateTime = "+triggerDateTime);
		SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		triggerDateTime = sdf.format(new Date(Long.valueOf(triggerDateTime)));
	    logger.info("triggerDateTime2 = "+triggerDateTime);
		
	    TriggerItemHistoryInfo param = new TriggerItemHistoryInfo();
	    param.setTriggerId(triggerId);
	    param.setTriggerDateTime(triggerDateTime);	    
	    List<TriggerItemHistoryInfo> itemList = TriggerItemHistoryServices.selectList(param);
		// The template table2.json is read from the classpath root, which must be a directory on
		// disk. FileUtils.toFile gives null for a URL that is not a file.
		String path = FileUtils.toFile(DashBoardApiServlet.class.getResource("/")).getPath() + "/";
		System.out.println(path);
		path = path + "table2.json";
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)),"UTF-8"));
		List<String> list;
		try {
			list = IOUtils.readLines(reader);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		StringBuffer buff = new StringBuffer();
		for(int i=0;i<list.size();i++) {
			buff.append(list.get(i));
		}		
		JSONObject json = JSON.parseObject(buff.toString());
		// The template's first row keeps its layout, but its panels array is emptied and refilled
		// with one panel per history row, in list order.
		JSONArray panels = json.getJSONArray("rows").getJSONObject(0).getJSONArray("panels");
		panels.clear();
		logger.info("monitors="+itemList);
		if(itemList != null) {
			logger.info("monitors.size="+itemList.size());
			for(int i=0;i<itemList.size();i++){
				add(panels,i,itemList.get(i));
			}
		}
        // add puts one ids array into several objects. Without DisableCircularReferenceDetect,
        // fastjson would write "$ref" references for the repeats instead of the array itself.
        byte[] bytes = JSON.toJSONBytes(json, SerializerFeature.DisableCircularReferenceDetect);
        NodeServlet.write(resp, new String(bytes));
	
	}
	/**
	 * The job uses a fixed id of 10000 and its SQL comes from getSql. Once analysisRunning returns
	 * true, the job id set on anaInfo is polled once a second until a row with a non-blank result
	 * appears. The wait lasts at most 40 seconds, and cancelling with interrupt ends the sleep
	 * loop.
	 */
	private JSONObject analytics(final JSONObject json, final UserInfo user) throws  IOException{
		logger.info("实时图.."+json.toJSONString());
        Future<AnalyticsResultInfo> futureTask =  pool.submit(new Callable<AnalyticsResultInfo>(){
			@Override
			public AnalyticsResultInfo call() throws Exception {
				
				logger.info("call............");
				AnalyticsInfo anaInfo = new AnalyticsInfo();
				anaInfo.setId(10000);
	    		// getSql runs on the worker thread, so a rejected name reaches the caller as an
	    		// ExecutionException from get. That lands in the catch below and produces the "0"
	    		// fallback.
	    		anaInfo.setSql(getSql(json).toString());
	    		anaInfo.setInte_type("runJob");
	    		anaInfo.setUid(user.getId());
	    		anaInfo.setUsername(user.getUsername());
	    		logger.info(anaInfo);
				try {                     				
					if(TaskServices.analysisRunning(anaInfo)){
						logger.info("anaInfo.getJobId()====="+anaInfo.getJobId());
						// poll once a second until the job has written its result
						for(;;){
							List<AnalyticsResultInfo> result = AnalyticsResultServices.selectByJobid(anaInfo.getJobId());				
							if(result == null || result.size() == 0 || StringUtils.isBlank(result.get(0).getResult())){
								Thread.sleep(1000);
								continue;
							}else{
								return result.get(0);
							}						    			
						}
				       
					}
	      
				
					
				}catch(Exception ex){
					ex.printStackTrace();
					throw ex;
				}
				
				// Reached when analysisRunning returns false; the caller then treats the run like
				// a timeout.
				return null;
			}});
        AnalyticsResultInfo result = null;
        try{
			result = futureTask.get(40, TimeUnit.SECONDS);			
		}catch(Exception ex){
			ex.printStackTrace();
			futureTask.cancel(true);
		}
		// A timeout, failure or non-running job falls back to the text "0". That single line has
		// no tab, so createJson skips it and returns empty facets.
		if(result == null){
			result = new AnalyticsResultInfo();
			result.setResult("0");
		}
		
		logger.info("result.getResult()==="+result.getResult());
		logger.info(">>>>>>runningOnChart.end!");			
		return createJson(result.getResult(),json);
	}

	/**
	 * The client's query is overwritten with fixed settings: a histogram counting rows of table
	 * z9log, bucketed by TIME. Only interval and timeRange come from the request.
	 */
	private JSONObject hbase(JSONObject json) throws  Exception{
		json.put("queryType", "hbase");
		json.put("chartType", "histogram");
		json.put("tableName", "z9log");
		json.put("quota", "TIME");
		json.put("quotaFunc", "count");
		json.put("groupBy", "TIME");
		json.put("interval", json.getString("interval"));
		json.put("timeRange", json.getJSONObject("timeRange"));	
		
		List<Map<String, String>> result = PhoenixUtil.getInstance().executeQuery(getSqlWhenHbase(json).toString());
		return createJson_hbase(result,json);
		
	}
	
	/**
	 * Turns Phoenix rows into a date-histogram reply. The interval's last letter (s, m, h, d or y)
	 * picks the same pattern getSqlWhenHbase used in TO_CHAR, so each bucket label parses back to
	 * epoch milliseconds. An interval with any other ending leaves no pattern to parse with.
	 */
	private JSONObject createJson_hbase(List<Map<String, String>> result,JSONObject json ) throws ParseException{
		logger.info("createJson_hbase.result="+result);
		logger.info("createJson_hbase.result.size="+result.size());
		Random rand = new Random();  		 
		String chartType = json.getString("chartType");
		
		JSONObject response = new JSONObject();		
 				
		if(chartType.equals("histogram")){

			String interval = json.getString("interval");
			SimpleDateFormat sdf = null;
			
			if(interval.endsWith("s")){
				sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			else if(interval.endsWith("m")){				
				sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			}else if(interval.endsWith("h")){
				 sdf  = new SimpleDateFormat("yyyy-MM-dd HH");
			}else if(interval.endsWith("d")){
				  sdf  = new SimpleDateFormat("yyyy-MM-dd");
			}else if(interval.endsWith("y")){
				  sdf  = new SimpleDateFormat("yyyy");
			}		
			
			response.put("interval", interval);
 			response.put("_type", "date_histogram");			
 			response.put("took", "12");		 
 			response.put("timed_out",false);
 			
 			JSONObject _shards = new JSONObject();
 			_shards.put("total",5);
 			_shards.put("successful",5);
 			_shards.put("failed",5);
 			response.put("_shards", _shards);
 			
 			JSONObject hits = new JSONObject();
 			// The total counts every element of the list, including the header row removed below.
 			hits.put("total",result.size());
 			hits.put("max_score",0);
 			hits.put("hits",new JSONArray());
 			response.put("hits", hits);
 			
 			JSONObject facets = new JSONObject();
 			JSONObject facetsValue = new JSONObject();
 			JSONArray entries = new JSONArray();
 			facets.put("0",facetsValue);
 			facetsValue.put("_type", "date_histogram");
 			facetsValue.put("entries", entries);
	 			
 			// The header row is removed first. Data rows are keyed by the SQL's column labels "C"
 			// for the count and "TO_CHAR(TIME)" for the bucket, and rows without a count are
 			// skipped.
 			Map<String,String> meta =  result.remove(0);
 			
 			logger.info("meta = "+meta);
 			//{C=C, TO_CHAR(TIME)=TIME}
 			for(Iterator<Map<String, String>> it = result.iterator();it.hasNext();){
 				Map<String, String> row = it.next();    		
 				logger.info("row = "+row);
 				JSONObject entriesRow = new JSONObject();			
 				
 				if(!row.containsKey("C") || StringUtils.isBlank(row.get("C"))){
 					continue;
 				}
 			
 				entriesRow.put("count",Integer.valueOf(row.get("C")));
 				
 				entriesRow.put("time", sdf.parse(row.get("TO_CHAR(TIME)")).getTime());
	 			entries.add(entriesRow);
 			}
 			  

 			response.put("facets", facets);
		 			
		}else if(chartType.equals("pie") || chartType.equals("bar")||chartType.equals("list")||chartType.equals("total")){
			response.put("_type", chartType);
			
			JSONObject hits = new JSONObject();
		 	hits.put("total", "211675");
			hits.put("max_score", 0);
			hits.put("hits", new JSONArray());
			response.put("hits", hits);
			
			JSONObject facets = new JSONObject();
			String[] arr = null;
			logger.info("arr.len="+arr.length);
			for(int i=0;i<arr.length;i++){
				String row = arr[i];
				String[] rowData = row.split("\t");
				JSONObject facets_0 = new JSONObject();
				facets_0.put("_type", "query");
				facets_0.put("label", rowData[0]);
				facets_0.put("count", rowData[1]);
				facets.put(String.valueOf(i), facets_0);
			}
 			response.put("facets", facets);
			 
		}
		logger.info("response=="+response.toJSONString());		 

		return response;
	}
	
	/**
	 * Parses the job's text result: one line per row, fields split by tabs, and lines with fewer
	 * than two fields skipped. A chart type outside the listed ones returns an empty object.
	 */
	private JSONObject createJson(String result, JSONObject json ){
		logger.info("createJson.result="+result);
		String chartType = json.getString("chartType");
		
		JSONObject response = new JSONObject();		
 				
		if(chartType.equals("histogram")){
			response.put("_type", "date_histogram");
			
			JSONObject from = new JSONObject();
			from.put("from", "2015-04-01 14:45:01.860");
			from.put("to", "2015-04-02 02:45:01.860");
        	response.put("range", from);
			
			JSONObject hits = new JSONObject();
		 	hits.put("total", "211675");
			hits.put("max_score", 0);
			hits.put("hits", new JSONArray());
			response.put("hits", hits);
			
			JSONObject facets = new JSONObject();
			String[] arr = result.split("\n");
			logger.info("arr.len="+arr.length);
			for(int i=0;i<arr.length;i++){
				String row = arr[i];
				String[] rowData = row.split("\t");
				if(rowData.length < 2){
					continue;
				}
				JSONArray entries = new JSONArray();
				JSONObject entries_1 = new JSONObject();
				JSONObject facets_0 = new JSONObject();
				// A non-numeric count fails here with NumberFormatException.
				entries_1.put("count",Integer.valueOf(rowData[0]));
				entries_1.put("time", rowData[1]);
				facets_0.put("_type", "date_histogram");
				entries.add(entries_1);
				facets_0.put("entries", entries);
				facets.put(String.valueOf(i), facets_0);
			}
 			response.put("facets", facets);
		 			
		}else if(chartType.equals("pie") || chartType.equals("bar")||chartType.equals("list")||chartType.equals("total")){
			response.put("_type", chartType);
			
			JSONObject hits = new JSONObject();
		 	hits.put("total", "211675");
			hits.put("max_score", 0);
			hits.put("hits", new JSONArray());
			response.put("hits", hits);
			
			JSONObject facets = new JSONObject();
			String[] arr = result.split("\n");
			logger.info("arr.len="+arr.length);
			for(int i=0;i<arr.length;i++){
				String row = arr[i];
				// For pie, bar, list and total each line is "label<TAB>count"; both values stay
				// strings.
				String[] rowData = row.split("\t");
				if(rowData.length < 2){
					continue;
				}
				JSONObject facets_0 = new JSONObject();
				facets_0.put("_type", "query");
				facets_0.put("label", rowData[0]);
				facets_0.put("count", rowData[1]);
				facets.put(String.valueOf(i), facets_0);
			}
 			response.put("facets", facets);
			 
		}
		logger.info("response=="+response.toJSONString());		 

		return response;
	}
	
	
	/**
	 * Builds "select [quota,] func(arg) from table [where field between ...] [group by groupBy]".
	 * With chartType bar, tableName logs, quota host, quotaFunc count and groupBy host, it gives
	 * "select host,count(*) from logs group by host". Both chart-type branches produce the same
	 * text. count uses "(*)", and sum, avg, max and min wrap the quota. Any other function is
	 * rejected.
	 */
	private StringBuilder getSql(JSONObject json) throws ServletException {
		logger.info("getSql.json="+json.toJSONString());
		String chartType = json.getString("chartType");
		String tableName = name(json.getString("tableName"));
		
		String quota = name(json.getString("quota"));
		String quotaFunc = json.getString("quotaFunc");
		String groupBy = name(json.getString("groupBy"));
		logger.info("chartType="+chartType);
		logger.info("tableName="+tableName);
		logger.info("quota="+quota);
		logger.info("quotaFunc="+quotaFunc);
		logger.info("groupBy="+groupBy); 		
		StringBuilder sqlBuff = new StringBuilder();
		sqlBuff.append("select ");
		// The quota column is selected only when there is a grouping and it is not "*".
		if(StringUtils.isNotBlank(groupBy) && !quota.equals("*")){
		   sqlBuff.append(quota).append(",");
		}
		if(chartType.equals("spline")){
				if(quotaFunc.equals("count")){
					sqlBuff.append(quotaFunc).append("(*)").append(" from ").append(tableName);
				}else if(quotaFunc.equals("sum")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("avg")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("max")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("min")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else{
					throw new ServletException("quotaFunc is not found!");
				}
			    
			}else{// 其它类型图
				if(quotaFunc.equals("count")){
					sqlBuff.append(quotaFunc).append("(*)").append(" from ").append(tableName);
				}else if(quotaFunc.equals("sum")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("avg")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("max")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else if(quotaFunc.equals("min")){
					sqlBuff.append(quotaFunc).append("(").append(quota).append(")").append(" from ").append(tableName);
				}else{
					throw new ServletException("quotaFunc is not found!");
				}
			}
			
			if(json.containsKey("timeRange")){
				JSONObject timeRange = json.getJSONObject("timeRange");
				String field = name(timeRange.getString("field"));
				// the times are placed inside quoted SQL literals, so their quotes are doubled
				String startTime = StringUtils.replace(timeRange.getString("startTime"), "'", "''");
				String endTime = StringUtils.replace(timeRange.getString("endTime"), "'", "''");
				// The bounds are emitted as quoted "@@{yyyyMMdd HH:mm:ss value}" markers around
				// the given times, not as resolved dates.
				sqlBuff.append(" where ").append(field).append(" between '@@{yyyyMMdd HH:mm:ss ").append(startTime).append("}' and '@@{yyyyMMdd HH:mm:ss ").append(endTime).append("}'");
			}
			if(StringUtils.isNotBlank(groupBy)){
				sqlBuff.append(" group by ").append(groupBy);
			}
			logger.info("====getSql.sql===="+sqlBuff.toString());
			return sqlBuff;
	}
	
	/** Table and column names are written into the statement, so only names (or lists of names, or *) are taken. */
	private static String name(String value) throws ServletException {
		if (StringUtils.isNotBlank(value) && !value.trim().matches("[\\w.,*]+")) {
			throw new ServletException("not a table or column name: " + value);
		}
		return value;
	}

	/**
	 * Builds the Phoenix bucket query. The interval suffix picks the TO_CHAR pattern: "5m" gives
	 * "yyyy-MM-dd HH:mm", so rows are counted per minute label. The lower bound always filters on
	 * TIME and is parsed as "yyyy-MM-dd HH:mm". In the pattern, two single quotes yield one
	 * literal quote. With quota TIME, interval "1h", table z9log and start S, it gives "select
	 * TO_CHAR(TIME,'yyyy-MM-dd HH'),count(*) c from z9log where TIME >=TO_DATE('S', 'yyyy-MM-dd
	 * HH:mm') group by TO_CHAR(TIME,'yyyy-MM-dd HH')".
	 */
	private String getSqlWhenHbase(JSONObject json) throws ServletException {
		logger.info("getSql.json="+json.toJSONString());
		String chartType = json.getString("chartType");
		String tableName = json.getString("tableName");
		
		String quota =json.getString("quota");
		String quotaFunc = json.getString("quotaFunc");
		String groupBy = json.getString("groupBy");
	
		JSONObject timeRange = json.getJSONObject("timeRange");
		String interval = json.getString("interval");
		
		String intervalValue = null;
		String field;
		String startTime;
		String endTime;				
		if(interval.endsWith("s")){
			intervalValue = "yyyy-MM-dd HH:mm:ss";
		}
		else if(interval.endsWith("m")){				
			intervalValue = "yyyy-MM-dd HH:mm";
		}else if(interval.endsWith("h")){
			intervalValue = "yyyy-MM-dd HH";
		}else if(interval.endsWith("d")){			    
			intervalValue = "yyyy-MM-dd";
		}else if(interval.endsWith("y")){
		    intervalValue = "yyyy" ;
		}		
	    field = timeRange.getString("field");
	    startTime = timeRange.getString("startTime");
	    endTime =  timeRange.getString("endTime");
	    
//		interval 表示多长时间切割一次
		String pattern = "select TO_CHAR({0},''{1}''),count(*) c from {2} where TIME >=TO_DATE(''{3}'', ''yyyy-MM-dd HH:mm'') group by TO_CHAR({4},''{5}'')";
		
		// startTime is placed inside a quoted SQL literal, so its quotes are doubled
	    Object[] arguments =  {quota,intervalValue,tableName,StringUtils.replace(startTime, "'", "''"),quota,intervalValue};
	    String sqlV = ExtendedMessageFormat.format(pattern, arguments );
	    logger.info("sqlV = "+sqlV);
		return sqlV;
	}
	
	
	
	
	/**
	 * Appends one "microtable" panel for a history row, titled with the monitor found by that
	 * row's id. It pages 100 rows over 5 pages, sorted by "_score" descending. An "hbase" row
	 * keeps its type and gets field-type query and filter entries over "-12h". Other types become
	 * "search", with a lucene "*" query and a range filter from 0 to 999999999999999.
	 */
	void add(JSONArray jsonArray, int no, TriggerItemHistoryInfo m) throws ServletException{
		MonitorInfo monitor = MonitorServices.selectByTriggerItemHistoryId(m.getId());
		JSONObject json = new JSONObject();
		
		JSONObject filter = new JSONObject();
		JSONObject queryList = new JSONObject();
		JSONObject filterList = new JSONObject();
		JSONObject _0_queryList = new JSONObject();
		JSONObject _0_filterList = new JSONObject();
		JSONObject queries = new JSONObject();
		JSONObject query = new JSONObject();
		JSONObject style = new JSONObject();
		// This one ids array, holding only 0, is shared by the filter, queries and query objects.
		// That sharing is why the caller serializes with circular-reference detection off.
		JSONArray ids = new JSONArray();
		JSONArray sort = new JSONArray();		
		
		json.put("searchIndex", "es_index_*");
		//dstype
		if( m.getType().equals("hbase")){
			json.put("dstype", m.getType());
		}else{
			json.put("dstype", "search");
		}	
		json.put("all_fields",false);
		json.put("editable",true);
		json.put("error",false);
		json.put("exportable",true);
		json.put("field_list", true);
		json.put("fields",new JSONArray());
		json.put("header",true);
		json.put("highlight",new JSONArray());
		json.put("loadingEditor",false);
		json.put("localTime",false);
		json.put("normTimes",true);
		json.put("offset",0);
		json.put("overflow","min-height");
		json.put("pages",5);
		json.put("paging",true);
		json.put("queries",queries);
		json.put("query",query);
		json.put("from",0);
		json.put("size",100);
		json.put("sort",sort);
		json.put("sortable",true);
		json.put("span",6);
		json.put("spyable",true);
		json.put("style",style);
		json.put("timeField", "@timestamp");
		json.put("triggerItemHistoryId", m.getId());
	 	json.put("title", monitor.getName());
		json.put("trimFactor", 300);
	    json.put("type", "microtable");
	    
		filter.put("ids", ids );
	    filter.put("list", filterList);
	    
	    if( m.getType().equals("es")){
	    	//elasticSearch
	    }
	    
		queries.put("ids", ids);
		queries.put("mode", "all");
	    
		query.put("ids", ids);
		query.put("list", queryList);
	    
		style.put("font-size", "9pt");
	    
	    sort.add("_score");
	    sort.add("desc");
	    
	    queryList.put("0", _0_queryList);
	    filterList.put("0", _0_filterList);
	        
	    _0_queryList.put("active", true);
	    _0_queryList.put("alias", true);
	    _0_queryList.put("from", "-12h");
	    _0_queryList.put("id", 0);
	    _0_queryList.put("mandate", "must");
	    _0_queryList.put("query", "*");
	    _0_queryList.put("to", "");
	    if(m.getType().equals("hbase")){
	    	_0_queryList.put("type", "field");
	    }else{
	    	_0_queryList.put("type", "lucene");
	    }
	        
	    _0_filterList.put("active", true);
	    _0_filterList.put("alias",true);
	    _0_filterList.put("id",  0);
	    _0_filterList.put("mandate", "must");
	    _0_filterList.put("query", "*");
	    if(m.getType().equals("hbase")){
	    	_0_filterList.put("type", "field");
	    	_0_filterList.put("from", "-12h");
	    	_0_filterList.put("to", "");
	    }else{
	    	_0_filterList.put("type", "range");
	    	_0_filterList.put("from", "0");
	    	_0_filterList.put("to", "999999999999999");
	    }	    
	    
	    ids.add(0);

		jsonArray.add(json);
	}
	
	/**
	 * Runs the aggregate-argument extraction used by the page query on "count(c2)" and prints
	 * "c2".
	 */
	public static void main(String[] args)  throws Exception{
		
			String count = "count(c2)";
			   int beginIndex = count.indexOf("(") + 1;
		       int endIndex = count.indexOf(")");
		       String filed = count.substring(beginIndex, endIndex);
			
		       System.out.println(filed);
		 
	}
	
	
	
}
