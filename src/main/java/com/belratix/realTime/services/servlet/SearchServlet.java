/*
 * Answers servlet GET and POST calls by dispatching on the "method" request parameter. The "menus"
 * branch fetches the Elasticsearch _mapping over HTTP and returns it as a JSON tree of type names
 * with their fields as children. The chart-data and count branches build a JSON search request
 * with a fresh msg_id, put it on Client.clientHandler.msgQueue, then poll
 * Client.clientHandler.receiveMsg for a reply stored under that id, sleeping 500 ms between checks
 * and sending 504 if none arrives. The static search method polls the same reply map for a msg_id
 * its caller has already queued, and either returns a paged grid result or streams the rows as an
 * .xls download.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.KeyValue;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.bean.ChartInfo;
import com.belratix.realTime.services.servlet.bean.AnaTree;
import com.belratix.realTime.services.socket.Client;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.msg.HeadMsg;
import com.belratix.realTime.services.test.EsSqlDataParserHelper;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.services.util.excel.CellData;
import com.belratix.realTime.services.util.excel.ExcelClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Deprecated
public class SearchServlet extends HttpServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(SearchServlet.class);
	/**
	 * Values of the "method" parameter that doGet compares with equals; a value matching none of
	 * them makes doGet throw ServletException, while a blank or absent value leaves the response
	 * empty.
	 */
	final static String menus = "menus";
	final static String searchJsonData = "searchJsonData";
	@Deprecated
	final static String loadIndexData = "loadIndexData";
	final static String sqlMethod = "sqlMethod";
	
	/**
	 * Polling budget, not seconds: the loops pre-decrement, so 40 gives 39 checks, and with a 500
	 * ms sleep after each miss the wait is about 19.5 seconds.
	 */
	final static int es_request_wait_timeout = 40;//es请求超时
	
	/**
	 * Read when the servlet instance is built, so SystemProperties must already be loaded by then;
	 * getEsMapping appends "*" so the mapping request covers every index whose name starts with
	 * this value.
	 */
	private String es_index = SystemProperties.getInstance().get("es_index");
	private String es_type = SystemProperties.getInstance().get("es_type");
	
	/**
	 * Used by the loadIndexData branch when the stored chart has a blank SQL text.
	 */
	public final static String default_sql = "select * from es_index limit 10";
	/* 
	 * req示例：http://ip:port/servlet?method=menus
	 * 如果要在页面上返回视图树，请求必须携带menus参数
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method="+method);
		if(!StringUtils.isBlank(method))
		{
			if(method.equals(menus)){
				resp.getWriter().println(getEsMapping());
			}
			else if(method.equals(loadIndexData)){//获取图表数据
				// Integer.valueOf throws NumberFormatException for a missing or non-numeric
				// graphid, which ends the request before anything is queued.
				String graphid = req.getParameter("graphid");

				ChartInfo chart = ChartServices.selectById(Integer.valueOf(graphid));
				String sql = chart.getSql();
				// Spline charts are answered from the stored definition alone, with no search
				// request: the reply carries chartType plus the whole ChartInfo.
				if(chart.getChartType().equals("spline"))
				{
					logger.info("spline=====");
					Map<String,Object> resultMap = new HashMap<String,Object>();
					resultMap.put("chartType", chart.getChartType());
					resultMap.put("chartInfo", chart);
					logger.info(JSON.toJSONString(resultMap));
					resp.setContentType("application/json;charset=UTF-8");
					resp.getWriter().write(JSON.toJSONString(resultMap));
					resp.getWriter().flush();
					return ;
				}
				
				logger.info("sql==="+sql);
				if(StringUtils.isBlank(sql))
					sql=default_sql;
				// incrementAndGet on the shared counter gives each request its own id, which is
				// the only key the reply is matched by in receiveMsg.
				String msg_id=String.valueOf(HeadMsg.uuid.incrementAndGet());
				JSONObject sqlReq =new JSONObject();
				JSONObject paramsReq = new JSONObject();
				sqlReq.put("service", "search");
				sqlReq.put("api", "sql");
				sqlReq.put("msg_id", msg_id);
				sqlReq.put("params", paramsReq);
				// Period fields are sent empty; the time window comes from the chart's range type
				// and start and stop times instead.
				paramsReq.put("period_type", "");
				paramsReq.put("period", "");
				paramsReq.put("range_type", chart.getRangeType());
				paramsReq.put("start_time", chart.getStartTime());
				paramsReq.put("stop_time", chart.getStopTime());
				paramsReq.put("sql", sql);
				System.out.println("keyword="+sql);
				System.out.println("sqlReq.toJSONString()="+sqlReq.toJSONString());
				// The request must be queued before polling starts, since the reply only appears
				// in receiveMsg once the socket handler has sent this message and got an answer.
				Client.clientHandler.msgQueue.offer(sqlReq.toJSONString());
				int timeout = es_request_wait_timeout;
				while(--timeout>0)
				{
					if(Client.clientHandler.receiveMsg.get(msg_id)!=null)
					{
						String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
						JSONObject resultJson = JSON.parseObject(result);
						Map<String,Object> resultMap = new HashMap<String,Object>();
						// Without a non-empty aggregations object the response body is just "{}",
						// because resultMap is still empty.
						if(resultJson.containsKey("aggregations") && resultJson.getJSONObject("aggregations")!=null && !resultJson.getJSONObject("aggregations").isEmpty())
						{
							// The "data" entry is a list of rows, each mapping a column name to
							// its value as a string.
							Map<String,Object> dataWrap = EsSqlDataParserHelper.parserWhenGroupBy(null, resultJson);
							List<Map<String,String>> lastResult = (List<Map<String,String>>) dataWrap.get("data");
							resultMap.put("chartType", chart.getChartType());//spline:折线图  column:柱状图 pie:饼图
							resultMap.put("name", chart.getName());
							// For pie and column charts each row becomes {label, value}: the
							// COUNT(*) column is parsed as the integer value and any other column
							// becomes the label, e.g. {"city":"A","COUNT(*)":"3"} gives
							// {"label":"A","value":3}; other chart types get only chartType and
							// name.
							if(chart.getChartType().equals("pie") || chart.getChartType().equals("column"))//饼图, 柱状图: label and value per group
							{
								List<Map<String,Object>> data = new LinkedList<Map<String,Object>>();
								for(int i=0;i<lastResult.size();i++)
								{
									Map<String,String> map= lastResult.get(i);
									Map<String,Object> dataRow = new HashMap<String,Object>();
									Iterator<Entry<String, String>> it = map.entrySet().iterator();
									while(it.hasNext())
									{
										Entry<String, String> entry = it.next();
										//跳过值为20000000的项
										if("20000000".equals(entry.getValue()))
											continue;
										
										// If a row has several non-count columns, each one
										// overwrites "label", so only one of them survives.
										if(entry.getKey().equals("COUNT(*)"))
											dataRow.put("value", Integer.valueOf(entry.getValue()));
										else
											dataRow.put("label", entry.getValue());
									}
									data.add(dataRow);
								}
								resultMap.put("data", data);
							}
						}
						logger.info(JSON.toJSONString(resultMap));
						resp.setContentType("application/json;charset=UTF-8");
						resp.getWriter().write(JSON.toJSONString(resultMap));
						resp.getWriter().flush();
						
						return ;
					}
					else
					{
						// An interrupted sleep ends the request without writing a body or an error
						// status.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return ;
						}
					}
				}
				logger.info("获取数据超时！");
				// Reached only after every poll missed, so the client gets 504 rather than an
				// empty body.
				resp.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
			}
			else if(method.equals(sqlMethod))//获取分类统计总数量
			{
				// Unlike loadIndexData, the time window and SQL come straight from request
				// parameters, and the reply body is a single integer as plain text.
				String rangeType = req.getParameter("rangeType");
				String startTime = req.getParameter("startTime");
				String stopTime = req.getParameter("stopTime");
				String sql = req.getParameter("sql");
				
				String msg_id=String.valueOf(HeadMsg.uuid.incrementAndGet());
				JSONObject sqlReq =new JSONObject();
				JSONObject paramsReq = new JSONObject();
				sqlReq.put("service", "search");
				sqlReq.put("api", "sql");
				sqlReq.put("msg_id", msg_id);
				sqlReq.put("params", paramsReq);
				paramsReq.put("period_type", "");
				paramsReq.put("period", "");
				paramsReq.put("range_type", rangeType);
				paramsReq.put("start_time", startTime);
				paramsReq.put("stop_time", stopTime);
				paramsReq.put("sql", sql);
				System.out.println("keyword="+sql);
				System.out.println("sqlReq.toJSONString()="+sqlReq.toJSONString());
				Client.clientHandler.msgQueue.offer(sqlReq.toJSONString());
				int timeout = es_request_wait_timeout;
				while(--timeout>0)
				{
					if(Client.clientHandler.receiveMsg.get(msg_id)!=null)
					{
						String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
						int countValue = 0;
						JSONObject resultJson = JSON.parseObject(result);
						if(resultJson.containsKey("aggregations") && resultJson.getJSONObject("aggregations")!=null && !resultJson.getJSONObject("aggregations").isEmpty())
						{
							// "{\"scroll_id\":null,\"total\":5,\"rows\":[],\"total_time\":8,\"aggregations\":{\"COUNT(*)\":{\"value\":5}},\"last_time\":0}"
							logger.info("===result=="+result);
							// A plain count arrives as aggregations.COUNT(*).value and is used
							// directly (the sample above gives body "5"); grouped results are
							// summed instead, so rows with counts 3 and 4 give 7.
							if(resultJson.getJSONObject("aggregations").containsKey("COUNT(*)"))
								countValue = resultJson.getJSONObject("aggregations").getJSONObject("COUNT(*)").getIntValue("value");
							else
							{
								Map<String,Object> dataWrap = EsSqlDataParserHelper.parserWhenGroupBy(null, resultJson);
								logger.info("dataWrap="+dataWrap);
								List<Map<String,String>> lastResult = (List<Map<String,String>>) dataWrap.get("data");
								// A row without a COUNT(*) value makes Integer.valueOf throw
								// NumberFormatException, which ends the request.
								if(lastResult!=null && lastResult.size()>0)
								{
									for(int i=0;i<lastResult.size();i++)
										countValue += Integer.valueOf(lastResult.get(i).get("COUNT(*)"));
								}
							}
						}
						else
						{
							// With no aggregations node the body is still written, as "0".
							logger.error("找不到aggregations节点！");
						}
							
						logger.error("countValue="+countValue);
						resp.setContentType("application/json;charset=UTF-8");
						resp.getWriter().write(String.valueOf(countValue));
						resp.getWriter().flush();
						return ;
					}
					else
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return ;
						}
					}
				}
				logger.info("获取数据超时！");
				resp.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
			}
			else
				throw new ServletException("servlet_method_not_found");
		}
	}
	
	@SuppressWarnings("unchecked")
	private String getEsMapping() throws ServletException, IOException {
		// The trailing "*" after the index prefix makes one request return the mappings of all
		// matching indices, keyed by index name.
		String url = SystemProperties.esHttp+"/"+es_index+"*/_mapping/";
		String result = httpGet(url);
		List<AnaTree> keys = new LinkedList<AnaTree>();
		
		JSONObject mappings = JSON.parseObject(result);
  	    logger.info("mappings="+mappings.size());
		List<KeyValue> columns = new LinkedList<KeyValue>();
		JSONObject list = new JSONObject();
		Iterator<Entry<String, Object>> it = mappings.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<String,Object> entry = it.next();
			JSONObject item = (JSONObject) entry.getValue();
			
			item = item.getJSONObject("mappings");
			Iterator<Entry<String, Object>> it2 = item.entrySet().iterator();
			while(it2.hasNext())
			{
				Entry<String,Object> entry2 = it2.next();
				// Types from all indices are merged by type name, so when two indices share a type
				// name the later one in iteration order replaces the earlier mapping.
				list.put(entry2.getKey(), (JSONObject)entry2.getValue());
			}
		}
		it = list.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<String,Object> entry = it.next();
			AnaTree treeNode = new AnaTree();
			treeNode.setName(entry.getKey());
			treeNode.setChildren(new LinkedList<AnaTree>());
			//aliases    properties    settings
			JSONObject properties  = ((JSONObject)entry.getValue()).getJSONObject("properties");
			
			// Types with no properties are left out of the tree entirely.
			if(properties != null && !properties.isEmpty())
			{
				Iterator<Entry<String, Object>> it2 = properties.entrySet().iterator();
				while(it2.hasNext())
				{
					Entry<String,Object> entry2 = it2.next();
					columns.add(new KeyValue(entry.getKey()+"."+entry2.getKey(),((JSONObject)entry2.getValue()).getString("type")));
					// Each child is labelled "field[type]", e.g. a field age of type integer shows
					// as "age[integer]".
					treeNode.getChildren().add(new AnaTree(entry2.getKey()+"["+((JSONObject)entry2.getValue()).getString("type")+"]"));
				}
				keys.add(treeNode);
			} 
		}
		
		// The single root node "all" is marked open so the tree shows its types immediately.
		AnaTree root = new AnaTree();
		root.setName("all");
		root.setChildren(keys);
		root.setOpen(true);
		
		String json = JSON.toJSONString(root);
		logger.debug("json="+json);
		return json;
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST reads the same parameters, so both verbs behave identically.
		doGet(req, resp);
	}
	
	/**
	 * Performs a plain GET and returns the whole body; any failure, including a non-success HTTP
	 * status surfaced by getInputStream, is logged and rethrown as ServletException, and the
	 * reader is closed in finally either way.
	 */
	public static String httpGet(String url) throws ServletException {
		BufferedReader reader = null;
		try 
		{
            // 建立实际的连接
			URL realUrl = new URL(url);
            URLConnection connection = realUrl.openConnection();
            // 设定请求的属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            connection.connect();
            // 定义 BufferedReader输入流来读取URL的响应
            reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            StringBuilder buff = new StringBuilder();
            // readLine drops line terminators, so the lines are joined with no separators; this is
            // harmless for the JSON bodies read here.
            while ((line = reader.readLine()) != null) {
            	buff.append(line);
            }
            return buff.toString();
        } catch (Exception e) {
        	logger.error("httpGet请求出现异常！");
        	logger.error(e);
        	throw new ServletException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	
	/**
	 * Returns the grid JSON for op "search", or writes an .xls file to the response and returns
	 * null for "exportExcel"; it also returns null when the polling budget runs out. For any other
	 * op the reply is found but never used, so polling repeats until the budget is spent.
	 */
	public static String search(HttpServletRequest request,HttpServletResponse response,String msg_id,String op) throws IOException
	{
		logger.info("search请求！！！msg_id="+msg_id+",op="+op);
		int timeout = es_request_wait_timeout;
		while(--timeout>0)
		{
			if(Client.clientHandler.receiveMsg.get(msg_id)!=null)
			{
				
				String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
				JSONObject map=new JSONObject();
				JSONObject resultJson = JSON.parseObject(result);
				// Any aggregations object, even an empty one, takes this branch; curPage is parsed
				// from the request and throws NumberFormatException if it is missing.
				if(resultJson.containsKey("aggregations") && resultJson.getJSONObject("aggregations")!=null)
				{
					//"{\"scroll_id\":null,\"total\":0,\"rows\":[],\"total_time\":9,\"aggregations\":{},\"last_time\":0}"
					Map<String,Object> dataWrap = EsSqlDataParserHelper.parserWhenGroupBy(null, resultJson);
					long total = resultJson.getLongValue("total");
					int curPage = Integer.valueOf(request.getParameter("curPage"));
					// With hits, userdata adds the parsed columns and last_time formatted from
					// epoch milliseconds; with none, data is an empty array and userdata holds
					// only total_time and total.
					if(total>0)
					{
						map.put("success", "true");
						map.put("totalRows", total);
						map.put("curPage", curPage);
						map.put("data", dataWrap.get("data"));
						Map<String,Object> userdataMap = new HashMap<String,Object>();
						userdataMap.put("dynamic_columns", dataWrap.get("fileds"));
						userdataMap.put("total_time", resultJson.getString("total_time"));
						userdataMap.put("last_time", ClientHandler.sdf.format(new Date(Long.valueOf(resultJson.getString("last_time")))));
						userdataMap.put("total", resultJson.getString("total"));
						map.put("userdata", userdataMap);
					}
					else
					{
						map.put("success", "true");
						map.put("totalRows", total);
						map.put("curPage", curPage);
						map.put("data", new JSONArray());
						Map<String,Object> userdataMap = new HashMap<String,Object>();
						userdataMap.put("total_time", resultJson.getString("total_time"));
						userdataMap.put("total", resultJson.getString("total"));
						map.put("userdata", userdataMap);
					}
				}
				else if(resultJson.containsKey("rows"))
				{
					long total = resultJson.getLongValue("total");
					JSONArray rows = resultJson.getJSONArray("rows");
					int curPage = Integer.valueOf(request.getParameter("curPage"));
					if(total>0 && rows.size()>0)
					{
						map.put("success", "true");
						map.put("totalRows", total);
						map.put("curPage", curPage);
						JSONArray data = new JSONArray();
						for(int i=0;i<rows.size();i++)
						{
							String _createTime = rows.getJSONObject(i).getJSONObject("_source").getString("_createTime");
							if(StringUtils.isNotBlank(_createTime))
								rows.getJSONObject(i).getJSONObject("_source").put("_createTime", ClientHandler.sdf.format(new Date(Long.valueOf(_createTime))));
							data.add(rows.getJSONObject(i).getJSONObject("_source"));
						}
						map.put("data", data);
						// The column list is taken from the first row's keys only and sorted
						// alphabetically, so a field that appears only in later rows gets no
						// column.
						Set<String> fileds = rows.getJSONObject(0).getJSONObject("_source").keySet();
						List<String> _meatResult = new LinkedList<String>();
						_meatResult.addAll(fileds);
						Collections.sort(_meatResult);
						Map<String,Object> userdataMap = new HashMap<String,Object>();
						userdataMap.put("dynamic_columns", _meatResult);
						userdataMap.put("total_time", resultJson.getString("total_time"));
						userdataMap.put("last_time", ClientHandler.sdf.format(new Date(Long.valueOf(resultJson.getString("last_time")))));
						userdataMap.put("total", resultJson.getString("total"));
						map.put("userdata", userdataMap);
					}
					else
					{
						map.put("success", "true");
						map.put("totalRows", total);
						map.put("curPage", curPage);
						map.put("data", new JSONArray());
						Map<String,Object> userdataMap = new HashMap<String,Object>();
						userdataMap.put("total_time", resultJson.getString("total_time"));
						userdataMap.put("total", resultJson.getString("total"));
						map.put("userdata", userdataMap);
					}
				}
				
				logger.info("======search|exportExcel====op="+op);
				if(op.equals("search"))
					return JSON.toJSONString(map);
				else if(op.equals("exportExcel"))
				{
					logger.info("exportExcel...");
					JSONArray data= (JSONArray) map.get("data");
					
					// An export with no rows is refused by throwing NullPointerException with a
					// message, so no file is created.
					if(data.isEmpty())
						throw new NullPointerException("没有任何数据可以下载！");
					
					Map<String,Object> userdataMap = (Map<String, Object>) map.get("userdata");
					Collection<String> fileds = (Collection<String>) userdataMap.get("dynamic_columns");
					
					String filename = System.currentTimeMillis()+".xls";
					logger.info("filename="+filename);
					logger.info("fileds="+fileds);
					logger.info("data.size="+data.size());
					
					CellData cellDatas = new CellData();
					List<String> titles = new ArrayList<String>();
					titles.addAll(fileds);
					Map<String,List<String>> excelMapData = new HashMap<String, List<String>>();
					// Caps the exported rows; the check happens before decrementing, so a cap of 2
					// writes rows 1 and 2 and stops at the third.
					int exportExcel_max_row_size = Integer.valueOf(SystemProperties.getInstance().get("exportExcel_max_row_size"));
					logger.info("exportExcel_max_row_size="+exportExcel_max_row_size);
					int rowNum =0;
					for(Object row:data)
					{
						Map<String,Object> rowData = (Map<String, Object>) row;
						if(exportExcel_max_row_size--<=0)
							break;
						List<String> vals = new ArrayList<String>();
						for(int i=0;i<titles.size();i++)
							vals.add(rowData.get(titles.get(i)) == null ? "" : rowData.get(titles.get(i)).toString());
						rowNum++;
						// Rows are keyed by their 1-based number as a string.
						excelMapData.put(String.valueOf(rowNum), vals);
					}
					logger.info("excelMapData.size="+excelMapData.size());
					cellDatas.setTitlesList(titles);
					cellDatas.setMap(excelMapData);
					
					// The workbook is written to disk first, then streamed back from that same
					// path.
					String path = ExcelClient.getExportExcelPath()+filename;
					logger.info("path="+path);
					new ExcelClient().createExcel(path, cellDatas, null);
					

					String urlPart ="/attached/exportExcel/"+filename;
					logger.info("filename="+filename);
					logger.info("urlPart="+urlPart);
					logger.error("结束complete!!!");
					OutputStream outputStream = response.getOutputStream();
					byte[] b = new byte[8192];
					File fileload = new File(path);
					// Headers are set before any body bytes are written; Content-Length is the
					// size of the file on disk.
					response.setHeader("Content-disposition", "attachment;filename="+filename);
					response.setContentType("application/vnd.ms-excel");
					long fileLength = fileload.length();
					String length = String.valueOf(fileLength);
					response.setHeader("Content-Length", length);
					FileInputStream inputStream = new FileInputStream(fileload);
					try {
						int n = 0;
						while ((n = inputStream.read(b)) != -1) {// 每次读取8k串，如果文件读取完毕，则退出循环
							outputStream.write(b, 0, n);//写入数据流(相当于输入流)
						}
					} finally {
						inputStream.close();
					}
					outputStream.close();
					logger.info("文件下载完毕！");
					// Null tells the caller the response has already been written.
					return null;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Unlike doGet, an interrupt here is ignored and polling continues.
				e.printStackTrace();
			}
		}
		logger.info("获取数据超时！");
		return null;
	}
	
	public static void main(String[] args) throws ServletException,
			FileNotFoundException, IOException {
		// Properties must be loaded before the servlet is constructed, because es_index is read in
		// the field initializer.
		SystemProperties.getInstance().load();
		System.out.println(new SearchServlet().getEsMapping());
	}

}
