/*
 * Manages search-index and table records through EsIndexServices and mirrors them onto an
 * Elasticsearch cluster by running curl as a child process, choosing the action from the "method"
 * request parameter. doGet creates the request's LogInfo and delegates to doget0, which checks the
 * session user and privilege and then branches. save0 handles the create and edit forms and calls
 * elasticsearchCurl after the index settings are posted. The tree view merges parentTree with
 * shared indexes read live from cluster mappings via loadShare, loadEsMappingByEsIndex and
 * execCurl. Names holding an "@{...}" date placeholder are normalized before storage and turned
 * into wildcards before any cluster URL is built.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ConfigureServices;
import com.belratix.realTime.services.db.DataCategoryServices;
import com.belratix.realTime.services.db.DsTemplateServices;
import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.ConfigureInfo;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.DsTemplateInfo;
import com.belratix.realTime.services.db.bean.EsIndexInfo;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.es.IndexTree;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.ShellUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Request routing compares the method parameter against the string constants below; both GET and
 * POST end up in doget0.
 */
public class EsIndexServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(EsIndexServlet.class);


	/**
	 * Values of the "method" parameter matched in doget0; "index" also forms the redirect target
	 * built in save0.
	 */
	static final String exist = "exist";
	static final String exist01 = "exist01";
	static final String existTable01 = "existTable01";
	static final String existTable = "existTable";
	static final String esColumnsByTableName = "esColumnsByTableName";
	static final String esTableByIndex = "esTableByIndex";
	static final String indexTree = "indexTree";
	static final String index = "index";
	static final String select =  "select";
	static final String saveTree = "saveTree";
	static final String saveToDsTemplateFunc = "saveToDsTemplateFunc";
	static final String esTemplateChange = "esTemplateChange";
	static final String esTemplateList = "esTemplateList";
	static final String esIndexSearchList = "esIndexSearchList";
	static final String delete = "delete";
	static final String abc = "abc";


	LogInfo logInfo = new LogInfo();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A fresh LogInfo per request is stored as a request attribute, so doget0 and save0 read
		// and update this same object.
		LogInfo logInfo = new LogInfo();
		req.setAttribute(LogInfo.class.getName(), logInfo);
		try {
			doget0(req, resp);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			// After a redirect or written output the response may already be committed, and
			// sendError would then fail, so the 500 status is sent only when nothing has gone out
			// yet.
			if(!resp.isCommitted()){
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		}
	}
	/**
	 * Offset added to share record ids when loadShare builds tree nodes and subtracted again in
	 * the select branch, so ids above it are read as shares; share id 42 becomes node id 1000042
	 * and maps back to 42. Own index ids must stay at or below this value.
	 */
	public static final int shareEs_id_value = 1000000;
	private void doget0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, InterruptedException {

		// Reads the LogInfo that doGet stored; doget0 relies on being called through doGet for
		// this attribute to exist.
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
		BaseServlet.logMark(req, logInfo);

		String method = req.getParameter("method"); //获得接口方法参数
		logger.debug("method=" + method);
		//session中获得登录用户
		UserInfo user =(UserInfo) req.getSession().getAttribute("session_userInfo");
		// Without a session user the request is redirected to the login page and no branch runs.
		if(user==null){//未登录
			resp.sendRedirect("/login.jsp");
			return;
		}

		String parMethod=method;

		// A true result from the inherited privilege check ends the request here, before any
		// branch is chosen.
		if(super.privilegeCheck(req, resp, parMethod))
			return;

		// A blank method produces an empty response; any non-blank value that matches no branch
		// ends in the final ServletException.
		if(!StringUtils.isBlank(method)){
			// The id must parse as an integer, otherwise the exception reaches doGet and becomes a
			// 500. When no record matches the id for this user, nothing is written at all.
			if(method.equals("delete")){
				String idString=req.getParameter("id");
				if(StringUtils.isBlank(idString)){
					throw new NullPointerException("参数id不能为空！");
				}
				Integer id=Integer.parseInt(idString);
				String name=req.getParameter("name");
				String nodeType=req.getParameter("nodeType");
				logger.info("id="+id +",name="+name+",nodeType="+nodeType);
				EsIndexInfo esIndexInfo = EsIndexServices.selectById(idString,user.getUsername());
				if(esIndexInfo!=null){
					// "before" is the cluster-side prefix placed in front of every stored index
					// name; the cluster name is used only to build the share and clear-rule
					// resource key.
					String esClusterName = SystemProperties.getInstance().get("es_clusterName");
					String before = SystemProperties.getInstance().get("es_index");
					String esHttp=SystemProperties.esHttp;
					String indexName=esIndexInfo.getIndexName();//获取索引
					String deleteIndexName=indexName;
					// A dated name is turned into a wildcard so the DELETE reaches every dated
					// index; for example "logs@{yyyyMMdd}" becomes "logs*".
					if(indexName.contains("@{")){
						deleteIndexName=changeIndexContainDate(indexName);
					}
					// A tableName node removes one mapping type under an index, while an indexName
					// node removes the whole index.
					if("tableName".equals(nodeType)){
						boolean flag= EsIndexServices.deleteByIdAndName(id, null, name, user.getId(),logInfo);
						if(flag){
							// The share and clear-rule key has the form
							// cluster/prefix+index/table, using the stored index name before any
							// wildcard conversion.
							ClearRuleServlet.deleteShareAndClearRule("es", esClusterName+"/"+before+indexName+"/"+name,user.getId(),logInfo);
							// The table list is read after the database delete, so a non-empty
							// list means other tables remain. Example: index "web" with tables a
							// and b; deleting a leaves [b], so only .../web/a is deleted; deleting
							// b next leaves [], so the whole .../web index is deleted.
							List<String> list = EsIndexServices.selectTableByIndex(indexName);

							String sh = "" ;
							String deleteUrl;
							if(list.size()>0){
								deleteUrl=esHttp+"/"+before+deleteIndexName+"/"+name+"?pretty";
							}else{
								deleteUrl=esHttp+"/"+before+deleteIndexName+"?pretty";
							}
							sh="curl -XDELETE "+deleteUrl;
							// The command is passed as an argument array, so no shell is involved;
							// the value waited for is curl's exit status, not the HTTP status, and
							// curl's output is not read.
							Process process = Runtime.getRuntime().exec(new String[]{"curl", "-XDELETE", deleteUrl});
							int returnCode=process.waitFor();
							process.destroy();
							logInfo.setHttp_message("执行curl="+sh+",返回值="+returnCode);
							logger.error("sh = "+sh+",The Return Code is "+ returnCode);

						}
						logInfo.setStatus(flag);
						LogUtils.write(logInfo);
						// The body is "0" when the database delete succeeded and "-1" otherwise,
						// whether or not the curl call worked.
						resp.getWriter().write(flag?"0":"-1");
					}else if("indexName".equals(nodeType)){
						boolean flag= EsIndexServices.deleteByIdAndName(id, name, null, user.getId(),logInfo);
						if(flag){
							// The share key uses the name as received, so a dated index keeps its
							// "@{...}" form here and is converted only for the DELETE URL.
							ClearRuleServlet.deleteShareAndClearRule("es", esClusterName+"/"+before+name,user.getId(),logInfo);
							String sh = "" ;
							if(name.contains("@{")){
								name=changeIndexContainDate(name);
							}
							String deleteUrl=esHttp+"/"+before+name+"?pretty";
							sh="curl -XDELETE "+deleteUrl;
							Process process = Runtime.getRuntime().exec(new String[]{"curl", "-XDELETE", deleteUrl});
							int returnCode=process.waitFor();
							process.destroy();
							logInfo.setHttp_message("执行curl="+sh+",返回值="+returnCode);
							logger.error("sh = "+sh+",The Return Code is "+ returnCode);
						}
						logInfo.setStatus(flag);
						LogUtils.write(logInfo);
						resp.getWriter().write(flag?"0":"-1");
					}
				}

			}else if (method.equals(exist)) {

				String name = req.getParameter("indexName");
				String indexId=req.getParameter("indexId");
				logger.info("exist name = "+name);
				logger.info("indexId = "+indexId);
				// The name must start with a letter; a name that passes is counted among stored
				// records, and a count of 0 means it is free.
				if(checkReg(name)){
					if(StringUtils.isNotBlank(name)){
						int result = EsIndexServices.selectExistByName(name);
						resp.getWriter().write(result == 0 ? "{\"ok\":\"索引名称可用!\"}" : "{\"error\":\"索引名称已存在!\"}");
					}

				}else{
					resp.getWriter().write("{\"error\":\"必须字母开头!\"}");

				}
			}else if (method.equals(exist01)) {

				String name = req.getParameter("indexName");
				String oldName = req.getParameter("oldIndexName");
				String indexId=req.getParameter("indexId");
				logger.info("exist01 name = "+name);
				logger.info("exist01 oldName = "+oldName);
				logger.info("indexId = "+indexId);
				if(StringUtils.isNotBlank(oldName))
					oldName=oldName.toLowerCase();
				// Renaming to the same name with only a change of case passes, since both sides
				// are lowercased; for example, old "Logs" and new "LOGS" both become "logs".
				if(StringUtils.isNotBlank(oldName) && oldName.equals(name.toLowerCase())){
					resp.getWriter().write("{\"ok\":\"索引名称可用!\"}");
				}else if(checkReg(name)){
					// An existing record with this name is accepted only when its id equals
					// indexId, so the edited index does not conflict with itself. Nothing is
					// written when indexId or name is blank.
					if(StringUtils.isNotBlank(indexId) && StringUtils.isNotBlank(name)){
						String id=EsIndexServices.selectExistByName01(name);
						if(StringUtils.isBlank(id)||(StringUtils.isNotBlank(id) && indexId.equals(id))){
							resp.getWriter().write("{\"ok\":\"索引名称可用!\"}");
						}else{
							resp.getWriter().write("{\"error\":\"索引名称已存在!\"}");
						}

					}

				}else{
					resp.getWriter().write("{\"error\":\"必须字母开头!\"}");

				}

			}else if (method.equals(existTable01)) {

				String name = req.getParameter("tableName");
				// Only the failure case writes a body; a valid table name returns an empty
				// response.
				if(!checkReg(name)){
					resp.getWriter().write("{\"error\":\"必须字母开头!\"}");
				}

			}else if (method.equals(existTable)) {

				String name = req.getParameter("tableName");
				String indexId=req.getParameter("indexId");
				String oldName = req.getParameter("oldName");
				logger.info("existTable name ="+name);
				logger.info("indexId = "+indexId);
				// oldName is compared as received against the lowercased new name; for example,
				// oldName "orders" with name "Orders" is accepted without querying.
				if(StringUtils.isNotBlank(oldName) && oldName.equals(name.toLowerCase())){
					resp.getWriter().write("{\"ok\":\"表名称可用!\"}");
				}else if( StringUtils.isNotBlank(indexId)  && StringUtils.isNotBlank(name)){

					if(checkReg(name)){
						// A true result from checkTableName means another table under this index
						// already uses the name.
						boolean flag=EsIndexServices.checkTableName(name,indexId);
						if(flag){
							resp.getWriter().write("{\"error\":\"表名称已存在!\"}");
						}else{
							resp.getWriter().write("{\"ok\":\"表名称可用!\"}");
						}
					}else{
						resp.getWriter().write("{\"error\":\"必须字母开头!\"}");
					}
				}
			}else if(method.equals("deleteById")){

				// Removes only the database record and reloads the page; no request is sent to the
				// cluster.
				String id = req.getParameter("id");

				if(StringUtils.isBlank(id)){
					throw new NullPointerException("参数id不能为空！");
				}
				EsIndexServices.deleteById(Integer.valueOf(id),user.getUsername());
				resp.sendRedirect("es?method=index");

			}else if(method.equals(esColumnsByTableName)){

				String indexName = req.getParameter("indexName");
				String tableName = req.getParameter("tableName");

				// Returns the stored column list, which save0 writes as a JSON array of
				// NO/TYPE_NAME/COLUMN_NAME/REMARK objects, or an empty body when there is no
				// record.
				EsIndexInfo info = EsIndexServices.getColumnNames(indexName,tableName,user.getUsername());
				String columnNames="";
				if(info!=null){
					columnNames=info.getColumnNames();
				}
				resp.getWriter().write(columnNames);


			}else if(method.equals(esTableByIndex)){

				String indexName = req.getParameter("index");

				// Each table name is wrapped as {"tableName": name} so the client receives an
				// array of objects.
				List<String> tables = EsIndexServices.selectTableByIndex(indexName);

				JSONArray tableList = new JSONArray();
				for(int i=0;i<tables.size();i++){
					JSONObject item = new JSONObject();
					String table = tables.get(i);

					item.put("tableName", table);
					tableList.add(item);
				}
				logger.info("tableList"+ tableList);
				resp.getWriter().write(tableList.toJSONString());

			}else if(method.equals(indexTree)){

				// Delete rights stay on when no button privilege string is in the session; only a
				// non-blank string lacking "delete" turns them off before the tree is built.
				String btns = (String) req.getSession().getAttribute("session_pagePrivilegeBtns");
				boolean isDelete = true;
				if(StringUtils.isNotBlank(btns)&&!btns.contains("delete")){
					isDelete = false;
				}

				String uid=String.valueOf(user.getId());
				JSONArray esIndexs = EsIndexServices.parentTree(uid, isDelete);
				// Shared indexes are appended to the tree for every user except uid "1" and the
				// user named admin.
				if(!"1".equals(uid) && !"admin".equals(user.getUsername())){
					loadShare(user, esIndexs);
				}
				String json = JSONObject.toJSONString(esIndexs);
				resp.getWriter().write(json);

			} else if (method.equals("index")) {

				req.getRequestDispatcher("es/edit.jsp").forward(req, resp);

			}else if (method.equals(select)) {

				String id = req.getParameter("id");
				String type = req.getParameter("type");
				String name = req.getParameter("name");
				logger.info("id="+id + ",type="+type+",name="+name);

				EsIndexInfo info = new EsIndexInfo();
				// type must be present, since it is compared directly. For table nodes, an id
				// above the share offset identifies a share record, and the table is looked up
				// under the shared resource name.
				if (type.equals("tableName")) {
					//判断id的范围
					if(Integer.valueOf(id) > shareEs_id_value){
						int share_id = Integer.valueOf(id) - shareEs_id_value;
						ShareInfo shareInfo = ShareServices.selectById2(share_id);
						logger.info("shareinfo" + shareInfo);
						if(shareInfo!=null){
							info = EsIndexServices.selectByIndexName(shareInfo.getResources(),name);
						}
						if (info == null) {
							info = new EsIndexInfo();
						}
						// A shared table node keeps the requested table name even when no matching
						// record exists, so the client still sees the name it asked for.
						info.setTableName(name);
					}else{

						// For an owned node the id first gives the index record, whose index name
						// is then combined with the requested table name in a second lookup.
						info = EsIndexServices.selectById(id,user.getUsername());
						if(info!=null){
							info= EsIndexServices.selectByIndexName(info.getIndexName(),name);
						}
					}
					if (info == null) {
						info = new EsIndexInfo();
					}

					String categoryName = "";
		 			// The category name stays empty when the record has no category or the
		 			// category is not found.
		 			DataCategoryInfo param = new DataCategoryInfo();
					param.setId(info.getCategoryId());
					param = DataCategoryServices.selectById(param);
					if (param != null) {
						categoryName = param.getName();
					}
					logger.info("categoryName = " + categoryName);
					info.setCategoryName(categoryName);

					String c="1";
					// A blank column list is sent as the string "1" instead of an empty value.
					if(info != null && StringUtils.isBlank(info.getColumnNames())){
						info.setColumnNames(c);
					}
				}else{
					// For an index node the lookup uses a null table name, and the requested name
					// is set on the result even when no record was found.
					info = EsIndexServices.selectByIndexName(name,null);//查索引，查该索引下的所有库
					if (info == null) {
						info = new EsIndexInfo();
					}
					info.setIndexName(name);
					String categoryName = "";
					DataCategoryInfo param = new DataCategoryInfo();
					param.setId(info.getCategoryId());
					param = DataCategoryServices.selectById(param);
					if (param != null) {
						categoryName = param.getName();
					}
					logger.info("categoryName = " + categoryName);
					info.setCategoryName(categoryName);
				}

				// Flow ids are looked up by the key "index/table" built from the record chosen
				// above.
				String flowIds = String.valueOf(EsIndexServices.getFlowIds(info.getIndexName()+"/"+info.getTableName(),user.getUsername()));
				info.setFlowId(flowIds);

				logger.info("JSON.toJSONString(info)===++"+JSON.toJSONString(info));
				// Only the two known node types get a JSON body; any other type runs the lookups
				// and returns an empty response.
				if (type.equals("indexName")||type.equals("tableName")) {
					resp.getWriter().write(JSON.toJSONString(info));
				}

			} else if (method.equals(saveTree)) {

				save0(req, resp);



			}else if (method.equals(saveToDsTemplateFunc)) {

				String ruleConf=req.getParameter("ruleConf");
				String tmpName=req.getParameter("tmpName");

				DsTemplateInfo info=new DsTemplateInfo();
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());
				info.setRuleConf(ruleConf);
				info.setName(tmpName);
				info.setType("es");

				// The body is "2" when checkExist finds a matching es template, otherwise "0" for
				// a successful insert and "1" for a failed one.
				DsTemplateInfo templateInfo=DsTemplateServices.checkExist(info);
				if(templateInfo!=null){
					resp.getWriter().write("2");
				}else{
					resp.getWriter().write(DsTemplateServices.insert(info,logInfo)?"0":"1");
				}

			}else if (method.equals(esTemplateChange)) {

				String tmpId=req.getParameter("tmpId");
				// A blank template id returns an empty body; an unknown id also returns an empty
				// rule configuration.
				if(StringUtils.isBlank(tmpId)){
					resp.getWriter().write("");
					return;
				}
				DsTemplateInfo info=DsTemplateServices.selectById(Integer.valueOf(tmpId));
				String ruleConf="";
				if(info!=null){
					ruleConf=info.getRuleConf();
				}
				resp.getWriter().write(ruleConf);

			}else if (method.equals(esTemplateList)) {

				// Only the id and name of each of the user's es templates are sent, not the rule
				// configuration.
				List<DsTemplateInfo> list=DsTemplateServices.selectList(user.getId(),"es");
				JSONArray templateList = new JSONArray();
				for(int i=0;i<list.size();i++){

					JSONObject item = new JSONObject();
					DsTemplateInfo info = list.get(i);
					item.put("id", info.getId());
					item.put("name", info.getName());
					templateList.add(item);
				}
				logger.info("templateList" + templateList);
				resp.getWriter().write(templateList.toJSONString());

			} else if(method.equals(esIndexSearchList)){

				String typeId = req.getParameter("typeId");
				JSONArray array = null;
				// A blank typeId or "-1" leaves the array null, which is passed on unfiltered;
				// otherwise the category's subtree list gets the node itself added so its own
				// indexes are included.
				if(StringUtils.isNotBlank(typeId) && !"-1".equals(typeId)){
					//先把当前节点取出来放进array
					DataCategoryTree item = new DataCategoryTree();
					item.setId(Integer.valueOf(typeId));
					array=DataCategoryServices.treeList(typeId);
					array.add(item);
				}
				logger.error("仪表盘页面接口typeId = "+typeId+",array=" + array);
				//查出当前用户有的索引
				List<String> indexList =EsIndexServices.selectIndexByUser(String.valueOf(user.getUsername()),array);
				// Maps each prefixed cluster index name to its table list; tables are fetched by
				// the stored name before a dated name is turned into a wildcard key.
				JSONObject esIndexJson = new JSONObject();
				String befor = SystemProperties.getInstance().get("es_index");//当前集群的前缀
				for(int i=0;i<indexList.size();i++){
					String indexName = indexList.get(i);
					List<String> tableList=EsIndexServices.selectTableByIndex(indexName);
					if(indexName.contains("@{")){
						indexName = changeIndexContainDate(indexName);
					}
					esIndexJson.put(befor + indexName, tableList);
				}
				logger.info("自己的索引 = "+esIndexJson);
				//得到用户下所有的分享至我的索引。
				logger.error("load share es...");
				// The share filter matches active es shares for this user's name, id and
				// organization.
				ShareInfo shareInfo=new ShareInfo();
				shareInfo.setType("es");
				shareInfo.setCreateUid(user.getId()+"");
				shareInfo.setOrgId(Integer.valueOf(user.getOrgId()));
				shareInfo.setShareUsers(user.getUsername());
				shareInfo.setStatus("y");
				List<ShareInfo> shareList=ShareServices.selectList(shareInfo);

				if(CollectionUtils.isNotEmpty(shareList)){
					logger.error("shareList="+shareList.size());
					for(ShareInfo s:shareList){
						// A share of a single type adds that type to the list under its index,
						// skipping duplicates and merging with the user's own tables under the
						// same key.
						if(StringUtils.isNotBlank(s.getEsType())){
							List<String> tableList=(List<String>) esIndexJson.getOrDefault(befor + s.getResources(), new LinkedList<String>());
							if(!tableList.contains(s.getEsType()))
							tableList.add(s.getEsType());
							esIndexJson.put(befor + s.getResources(), tableList);
						}else{
							// A whole-index share takes its type list from the live cluster
							// mapping and replaces any existing entry; a null or empty result
							// leaves the entry unchanged.
							List<String> tableList = getEsTypeListByTablename(befor+s.getResources());
							if(CollectionUtils.isNotEmpty(tableList)){
								esIndexJson.put(befor + s.getResources(), tableList);
							}else{
								logger.error("tableList=0");
							}
						}
					}
				}else{
					logger.error("shareList=0");
				}
				logger.info("esIndexList0============"+esIndexJson);
				resp.getWriter().write(esIndexJson.toJSONString());

			}else if (method.equals(abc)) {

				// Writes a small PDF built with the lowagie library straight to the response;
				// errors while building are only printed, and the document is still closed
				// afterwards.
				Document document = new Document();
				try {

					resp.setContentType("application/pdf");

					PdfWriter.getInstance(document, resp.getOutputStream());
					// 步骤3:
					document.open();

					// 步骤4:
					// 段落
					document.add(new Paragraph("Hello Kiran"));
					// Date
					document.add(new Paragraph(new Date().toString()));
					// 表格
					Table table = new Table(5);
					table.addCell("1.1");
					table.addCell("2.1");
					table.addCell("1.2");
					table.addCell("2.2");
					document.add(table);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 步骤5:
				document.close();

			}else{
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * 根据数据库拿到es的表集也就是mapping。
	 * @param esTable 该table为索引对应的es中真实索引。
	 */
	private List<String> getEsTypeListByTablename(String esTable) {

		// Joins the curl output lines into one JSON string and looks up the entry whose key equals
		// the index name. For a wildcard name the response keys are real index names, so the first
		// entry is used: GET on "logs*" answering {"logs1":{...},"logs2":{...}} takes its types
		// from logs1. Returns the keys under "mappings", or null when there is no output, no
		// matching entry, or an exception.
		try {
			List<String> shareEsMapping=null;
			if(esTable.contains("@{")){
				esTable=changeIndexContainDate(esTable);
			}
			String mappingUrl = SystemProperties.esHttp+"/"+esTable+"/_mapping/";
			String url = "curl -XGET "+mappingUrl;
			logger.error("url="+url);
			shareEsMapping=execCurl("curl", "-XGET", mappingUrl);
			if(CollectionUtils.isNotEmpty(shareEsMapping)){

				StringBuilder _mapping=new StringBuilder();
				for(String s:shareEsMapping){
					_mapping.append(s);
				}
				JSONObject allMapping=JSON.parseObject(_mapping.toString());
				JSONObject esIndex=allMapping.getJSONObject(esTable);
				if(esIndex==null && esTable.contains("*") && !allMapping.isEmpty()){
					esIndex=(JSONObject)allMapping.values().iterator().next();
				}
				if(esIndex!=null){
					//mapping对象
					JSONObject mappings=esIndex.getJSONObject("mappings");
					List<String> typeList=new LinkedList<String>();
					Iterator it = mappings.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String,Object> entry = (Map.Entry<String,Object>) it.next();
						typeList.add(entry.getKey());
					}
					return typeList;
				}
			}else{
				logger.error("shareEsMapping is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each active es share for this user becomes one shared root node named prefix plus resource,
	 * with id shifted by the share offset; the two branches differ only in whether a single type
	 * is passed on as a filter.
	 */
	private void loadShare(UserInfo user, JSONArray esIndexs)
			throws ServletException {

		ShareInfo info=new ShareInfo();
		info.setShareUsers(user.getUsername());
		info.setStatus("y");
		info.setType("es");
		info.setOrgId(Integer.valueOf(user.getOrgId()));
		List<ShareInfo> shareList=ShareServices.selectList(info);
		logger.error("shareList"+shareList);
		if(CollectionUtils.isEmpty(shareList)){
			return;
		}else{

			for(int i=0;i<shareList.size();i++){

				ShareInfo item=shareList.get(i);

				if(StringUtils.isNotBlank(item.getEsType())){

					IndexTree item0 = new IndexTree();
					// For example, share id 7 gives node id 1000007, which the select branch maps
					// back to share 7.
					int id=item.getId() + shareEs_id_value;//加上偏移量，区分分享节点和自有节点
					item0.setId(id);
					item0.setName(SystemProperties.getInstance().get("es_index")+item.getResources());
					item0.setNodeType("indexName");
					item0.setIsParent(true);
					item0.setOpen(true);
					item0.setIcon("/resources/images/share.png");
					item0.setShared(true);
					item0.setChildren(new LinkedList<>());

					loadEsMappingByEsIndex(esIndexs,item0,item.getEsType(),id);

				}else{

					IndexTree item0 = new IndexTree();
					int id=item.getId() + shareEs_id_value;//加上偏移量，区分分享节点和自有节点
					item0.setId(id);
					item0.setName(SystemProperties.getInstance().get("es_index")+item.getResources());
					item0.setNodeType("indexName");
					item0.setIsParent(true);
					item0.setOpen(true);
					item0.setIcon("/resources/images/share.png");
					item0.setShared(true);
					item0.setChildren(new LinkedList<>());
					logger.error("indexName="+item0.getName());

					loadEsMappingByEsIndex(esIndexs,item0,null,id);

				}
			}
		}

	}

	/**
	 * Builds one tableName child per mapping type and one columnName leaf per property, then
	 * appends the root to esIndexs. The root is appended even when the mapping is empty or
	 * missing, but not when an exception is thrown before the append.
	 */
	private void loadEsMappingByEsIndex(JSONArray esIndexs,
			IndexTree item0,String typeName,int id) {
		try {
			List<String> shareEsMapping=null;
			String indexName=item0.getName();
			if(indexName.contains("@{")){
				indexName=changeIndexContainDate(indexName);
			}
			String mappingUrl = SystemProperties.esHttp+"/"+indexName+"/_mapping/";
			String url = "curl -XGET "+mappingUrl;
			logger.error("url="+url);
			shareEsMapping=execCurl("curl", "-XGET", mappingUrl);
			if(CollectionUtils.isNotEmpty(shareEsMapping)){
				logger.error("shareEsMapping="+shareEsMapping.toString());
				StringBuilder _mapping=new StringBuilder();
				for(String s:shareEsMapping){
					_mapping.append(s);
				}
				JSONObject allMapping=JSON.parseObject(_mapping.toString());
				// The lookup uses the node's name without wildcard conversion; when that key is
				// absent and the converted name contains "*", the first index in the response
				// supplies the mappings.
				JSONObject esIndex=allMapping.getJSONObject(item0.getName());
				if(esIndex==null && indexName.contains("*") && !allMapping.isEmpty()){
					esIndex=(JSONObject)allMapping.values().iterator().next();
				}
				if(esIndex!=null){
					//mapping对象
					JSONObject mappings=esIndex.getJSONObject("mappings");

					Iterator it = mappings.entrySet().iterator();
					//遍历镜像。key为type
					while (it.hasNext()) {
						Map.Entry<String,Object> entry = (Map.Entry<String,Object>) it.next();
						// With a type filter, only the shared type gets a child node; all others
						// are skipped.
						if(StringUtils.isNotBlank(typeName)){
							if(!typeName.equals(entry.getKey())){
								continue;
							}
						}
						IndexTree shareTypeItem = new IndexTree();
						// Type nodes reuse the root's offset id, so the select branch resolves
						// them back to the share record.
						shareTypeItem.setId(id);
						shareTypeItem.setName(entry.getKey());
						shareTypeItem.setNodeType("tableName");
						shareTypeItem.setIsParent(true);
						shareTypeItem.setOpen(false);
						shareTypeItem.setIcon("/resources/images/share.png");
						shareTypeItem.setShared(true);
						shareTypeItem.setChildren(new LinkedList<>());
						item0.getChildren().add(shareTypeItem);
						JSONObject properties=((JSONObject)entry.getValue()).getJSONObject("properties");
						// A type without properties keeps its node but gets no field leaves.
						if(properties==null){
							continue;
						}
						Iterator ite= properties.entrySet().iterator();
						//便利字段名，type
						while(ite.hasNext()){
							Map.Entry<String,Object> entry2 = (Map.Entry<String,Object>) ite.next();
							// Leaf labels have the form name(type); for example
							// "age":{"type":"integer"} becomes "age(integer)".
							String fName=entry2.getKey()+"("+((JSONObject)entry2.getValue()).getString("type")+")";
							//生成数型节点。
							IndexTree shareFieldItem = new IndexTree();
							shareFieldItem.setId(0);
							shareFieldItem.setName(fName);
							shareFieldItem.setNodeType("columnName");
							shareFieldItem.setIsParent(false);
							shareFieldItem.setOpen(false);
							shareFieldItem.setIcon("/resources/images/field.png");
							shareFieldItem.setShared(true);
							shareTypeItem.getChildren().add(shareFieldItem);
						}
					}

				}
			}else{
				logger.error("shareEsMapping is null");
			}
			esIndexs.add(item0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Blank type creates a new index with its first table; "indexName" adds a table to an existing
	 * index; "tableName" updates only the table's database record. All three end with a redirect
	 * to the index page, which carries compId and type only when both were given.
	 */
	private void save0(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());

		String compId=req.getParameter("compId");
		String compType=req.getParameter("compType");

		String url="/es?method="+index;
		if(StringUtils.isNotBlank(compId) && StringUtils.isNotBlank(compType)){
			url=url+"&compId="+compId+"&type="+compType;
		}

		String type = req.getParameter("type");
		String charset = req.getParameter("charset");
		//获取分类的节点id
		String categoryId = req.getParameter("categoryId");
		// A missing category defaults to "0"; a non-numeric value throws when it is parsed below.
		if(StringUtils.isBlank(categoryId))
			categoryId="0";
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
		// creatFlg turns false for dated names, so only the database record is written and no
		// cluster requests are sent for such names.
		boolean creatFlg=true;
		if (StringUtils.isBlank(type)) {
			logger.info("es首页  新建");
			String indexName = req.getParameter("indexName");//索引名称
			if(indexName.contains("@{")){
				creatFlg=false;
				indexName=checkIndexContainDate(indexName);
			}else{
				indexName=indexName.toLowerCase();
			}
			String tableName = req.getParameter("tableName").toLowerCase();//表名小写

			EsIndexInfo info = new EsIndexInfo();

			info.setType("bigdata");
			info.setCharset(charset);
			info.setIndexName(indexName);
			info.setTableName(tableName);
			info.setCreateAccount(user.getUsername());
			info.setCreateUid(String.valueOf(user.getId()));
			info.setCategoryId(Integer.valueOf(categoryId));

			// pamType, pamName and pamRemark are parallel arrays, so the other two need at least
			// as many entries as pamType. Example: types [text, long] and names [a, b] give cloms
			// "a":{"type":"string","index":"not_analyzed"},"b":{"type":"long"}.
			String[] pamType = req.getParameterValues("pamType");
			String[] pamName = req.getParameterValues("pamName");
			String[] pamRemark = req.getParameterValues("pamRemark");

			JSONArray paramJson = new JSONArray();
			String cloms="";
			if (pamType != null) {
				for (int i = 0; i < pamType.length; i++) {
					JSONObject item = new JSONObject();
					item.put("NO", i);
					item.put("TYPE_NAME", pamType[i]);
					item.put("COLUMN_NAME", pamName[i]);
					String remark = "";
					if(StringUtils.isNotBlank(pamRemark[i])){
						remark = pamRemark[i];
					}
					item.put("REMARK", remark);
					paramJson.add(item);
					//拼接es的column参数。
					if(i>0){
						cloms+=",";
					}
					if("text".equals(pamType[i])){
						cloms+="\""+pamName[i]+"\":{\"type\":\"string\",\"index\":\"not_analyzed\"}";
					}else{
						cloms+="\""+pamName[i]+"\":{\"type\":\""+pamType[i]+"\"}";
					}
				}
				info.setColumnNames(paramJson.toJSONString());
			}

			// Cluster calls happen only after the database insert succeeds. The settings POST
			// creates the index first, because the mapping PUT that follows addresses that index.
			if(EsIndexServices.insert(info,logInfo)){
				// 创建索引，设置分片数和副本数
				if(creatFlg){

					//优先从数据库拿到配置，拿不到用默认值
					String before = SystemProperties.getInstance().get("es_index");
					 try {

						ConfigureInfo configureInfo = new ConfigureInfo();
						configureInfo.setFileName("elasticsearch.yml");
						configureInfo.setKey("index.number_of_shards");
						configureInfo = ConfigureServices.selectValues(configureInfo);
						// Shard and replica counts come from stored elasticsearch.yml settings,
						// with 30 shards and 1 replica used when no row is found.
						String shards = "30";
						if(configureInfo!=null){
							shards = configureInfo.getValue();
						}
						logger.error("es分片数量number_of_shards = "+shards);

						ConfigureInfo configureInfo1 = new ConfigureInfo();
						configureInfo1.setFileName("elasticsearch.yml");
						configureInfo1.setKey("index.number_of_replicas");
						configureInfo1 = ConfigureServices.selectValues(configureInfo1);
						String replicas = "1";
						if(configureInfo1!=null){
							replicas = configureInfo1.getValue();
						}
						logger.error("es副本数量number_of_replicas = "+replicas);

						List<String> shareEsMapping=null;
						String settingsUrl = SystemProperties.esHttp+"/"+before+indexName;
						String settingsBody = "{"
								+ "\"settings\" : {"
								+ "\"number_of_shards\" : "+shards+","
								+ "\"number_of_replicas\" : "+replicas+""
								+ "}}";
						shareEsMapping=execCurl("curl", "-XPOST", settingsUrl, "-d", settingsBody);
						if(CollectionUtils.isNotEmpty(shareEsMapping)){
							logger.info("shareEsMapping="+shareEsMapping.toString());
							}
						else{
							logger.info("shareEsMapping is null");
						}
					} catch (Exception e) {
						// A failed settings call is only printed; the mapping request below is
						// still sent.
						e.printStackTrace();
					}

					elasticsearchCurl(indexName, tableName, cloms);
				}
			}
		} else {
			//查询id
			String idString = req.getParameter("id");
			// With no id parameter the id stays 0.
			int id = 0;
			if(StringUtils.isNotBlank(idString)){
				id=Integer.valueOf(idString);
			}

			logger.info("编辑类型 type = "+type);
			if (type.equals("indexName")) {
			// An indexName submission without a table name stores nothing and only redirects.
			if (StringUtils.isNotBlank(req.getParameter("tableName"))){
					//在该索引下新建表
					EsIndexInfo childrenEsIndexInfo = new EsIndexInfo();

					String indexName = req.getParameter("indexName");
					if(indexName.contains("@{")){
						creatFlg=false;
						indexName=checkIndexContainDate(indexName);
					}else{
						indexName=indexName.toLowerCase();
					}
					String tableName = req.getParameter("tableName").toLowerCase();//表名
					childrenEsIndexInfo.setType("bigdata");
					childrenEsIndexInfo.setCharset(charset);
					childrenEsIndexInfo.setIndexName(indexName);
					childrenEsIndexInfo.setTableName(tableName);
					childrenEsIndexInfo.setColumnNames("");
					childrenEsIndexInfo.setCreateAccount(user.getUsername());
					childrenEsIndexInfo.setCreateUid(String.valueOf(user.getId()));
					childrenEsIndexInfo.setCategoryId(Integer.valueOf(categoryId));

					String[] pamType = req.getParameterValues("pamType");
					String[] pamName = req.getParameterValues("pamName");
					String[] pamRemark = req.getParameterValues("pamRemark");

					JSONArray paramJson = new JSONArray();
					String cloms="";
					if (pamType != null) {
						for (int i = 0; i < pamType.length; i++) {
							JSONObject item = new JSONObject();
							item.put("NO", i);
							item.put("TYPE_NAME", pamType[i]);
							item.put("COLUMN_NAME", pamName[i]);
							String remark = "";
							if(StringUtils.isNotBlank(pamRemark[i])){
								remark = pamRemark[i];
							}
							item.put("REMARK", remark);
							paramJson.add(item);
							//拼接es的column参数。
							if(i>0){
								cloms+=",";
							}
							if("text".equals(pamType[i])){
								cloms+="\""+pamName[i]+"\":{\"type\":\"string\",\"index\":\"not_analyzed\"}";
							}else{
								cloms+="\""+pamName[i]+"\":{\"type\":\""+pamType[i]+"\"}";
							}
						}
						childrenEsIndexInfo.setColumnNames(paramJson.toJSONString());
					}


					if(EsIndexServices.insert(childrenEsIndexInfo,logInfo)){
						if(creatFlg){
							// The index already exists in this case, so only the mapping for the
							// new table is put, with no settings request.
							elasticsearchCurl(indexName, tableName, cloms);
						}
					}
				}
			} else if (type.equals("tableName")) {
				//update时，只能修改表的参数
				EsIndexInfo esIndexInfo = new EsIndexInfo();

				String indexName = req.getParameter("indexName");
				String indexNameHidden = req.getParameter("indexNameHidden");
				// When the visible index field is blank, the hidden field supplies the name.
				if(StringUtils.isBlank(indexName))//为空时用隐藏字段
					indexName=indexNameHidden;
				if(indexName.contains("@{")){
					creatFlg=false;
					indexName=checkIndexContainDate(indexName);
				}else{
					indexName=indexName.toLowerCase();
				}
				String tableName = req.getParameter("tableName").toLowerCase();//表名
				esIndexInfo.setId(id);
				esIndexInfo.setIndexName(indexName);
				esIndexInfo.setTableName(tableName);
				esIndexInfo.setCharset(charset);
				esIndexInfo.setCategoryId(Integer.valueOf(categoryId));

				String[] pamType = req.getParameterValues("pamType");
				String[] pamName = req.getParameterValues("pamName");
				String[] pamRemark = req.getParameterValues("pamRemark");

				JSONArray paramJson = new JSONArray();
				if (pamType != null) {
					for (int i = 0; i < pamType.length; i++) {
						JSONObject item = new JSONObject();
						item.put("NO", i);
						item.put("TYPE_NAME", pamType[i]);
						item.put("COLUMN_NAME", pamName[i]);
						String remark = "";
						if(StringUtils.isNotBlank(pamRemark[i])){
							remark = pamRemark[i];
						}
						item.put("REMARK", remark);
						paramJson.add(item);
					}
					esIndexInfo.setColumnNames(paramJson.toJSONString());
				}

				// Only the database record is updated; no mapping request is sent, so the cluster
				// mapping is left unchanged.
				EsIndexServices.update(esIndexInfo,logInfo);
			}
		}
		resp.sendRedirect(url);
	}
	/**
	 * PUTs {"table":{"properties":{cloms}}} to prefix+index/_mapping/table; for example, table
	 * "t1" with cloms "b":{"type":"long"} sends {"t1":{"properties":{"b":{"type":"long"}}}}.
	 * Failures are only printed.
	 */
	private void elasticsearchCurl(String indexName, String tableName,
			String cloms) {
		String before = SystemProperties.getInstance().get("es_index");
		//建表curl http://host:9200/indexname_on/_mapping/tablename -d '{"tablename":{"properties":{a:{type:text},b:{type:int}}}}'
		String sh = "";
		try {
			List<String> shareEsMapping=null;
			String mappingUrl = SystemProperties.esHttp+"/"+before+indexName+"/_mapping/"+tableName;
			String mappingBody = "{"
					+"\""+tableName+"\":{"
					+"\"properties\":{"
					+ cloms
					+ "}}}";
			 sh = "curl -XPUT "+mappingUrl+" -d '"+mappingBody+"'";
			shareEsMapping=execCurl("curl", "-XPUT", mappingUrl, "-d", mappingBody);
			if(CollectionUtils.isNotEmpty(shareEsMapping)){
				logger.info("shareEsMapping="+shareEsMapping.toString());
				}
			else{
				logger.info("shareEsMapping is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the command without a shell and sends its stderr to this process's stderr. It reads all
	 * of stdout as UTF-8 lines before waiting, so the child cannot block on a full output pipe.
	 * The exit code is not checked, and the list is empty when there is no output.
	 */
	private static List<String> execCurl(String... command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
		List<String> lines = new LinkedList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		process.waitFor();
		return lines;
	}

	/**
	 * The whole string must match, with a letter as its first character: "a1" passes, while "1a"
	 * and the empty string fail.
	 */
	private boolean checkReg(String name) {
		String regex = "^[a-zA-Z].*";//表的正则
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(name);
		boolean flag = matcher.matches();
		//校验方法
		logger.debug("字母开头验证结果====="+flag);
		return flag;
	}
	/**
	 * 保存前对索引校验
	 * 主要是替换日期格式
	 */
	private String checkIndexContainDate(String str) {
		// The greedy groups split at the last "@{" and the last "}" after it. The prefix and
		// suffix are lowercased while the date pattern keeps its case; for example
		// "Web_@{yyyyMMdd}_Log" becomes "web_@{yyyyMMdd}_log". The input needs a closing brace
		// after "@{" for the match to succeed.
		Matcher matcher=Pattern.compile("(.*)@\\{(.*)\\}(.*)").matcher(str);
		String prefix=null;
		String datePattern=null;
		String suffix=null;
		if(matcher.find()){
			if(matcher.groupCount()==3){
				prefix=matcher.group(1);
				datePattern=matcher.group(2);
				suffix=matcher.group(3);
			}
		}
		if(prefix!=null){
			prefix=prefix.toLowerCase();
		}
		if(suffix!=null){
			suffix=suffix.toLowerCase();
		}
		str=prefix+"@{"+datePattern+"}"+suffix;

		return str;
	}

	/**
	 * 仪表盘使用表，匹配日期表替换为es格式
	 */
	private String changeIndexContainDate(String str) {
		// Known date formats become "*", so the result can be used as a cluster wildcard; any
		// other pattern is kept as "@{...}". For example "Web_@{yyyyMM}" becomes "web_*", and
		// "Web_@{dd}" becomes "web_@{dd}".
		Matcher matcher=Pattern.compile("(.*)@\\{(.*)\\}(.*)").matcher(str);
		String prefix=null;
		String datePattern=null;
		String suffix=null;
		if(matcher.find()){
			if(matcher.groupCount()==3){
				prefix=matcher.group(1);
				datePattern=matcher.group(2);
				suffix=matcher.group(3);
			}
		}
		if(prefix!=null){
			prefix=prefix.toLowerCase();
		}
		if(datePattern!=null){
			if("yyyyMMdd".equals(datePattern)||"yyyyMM".equals(datePattern)||"yyyy".equals(datePattern)||"yyyyMMdd".equals(datePattern)
					||"yyyyMMddhhmmss".equals(datePattern)||"yyyyMMddhh".equals(datePattern)||"yyyyMMddhhmm".equals(datePattern)
					||"hhmmss".equals(datePattern)||"hhmm".equals(datePattern)||"hh".equals(datePattern)){
				datePattern="*";
			}else{
				datePattern="@{"+datePattern+"}";
			}
		}
		if(suffix!=null){
			suffix=suffix.toLowerCase();
		}
		str=prefix+datePattern+suffix;

		return str;
	}

	/**
	 * POST requests take the same path as GET, including the per-request log and error handling in
	 * doGet.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

}
