/*
 * Maintains user-defined dictionaries, each made of a main record (field name, owner, dsId) and
 * key/value item rows that point to it. Requests are routed on the "method" parameter once a
 * session user is found; without one, the client is redirected to the login page. The actions are
 * a paged list forwarded to a JSP, a name-availability check answered with JSON, a forward to the
 * edit page, a save, a delete and a JSON list of items. Save writes the main record before the
 * items because the items need its id. doPost delegates to doGet, which catches every Throwable,
 * logs it and sends a 500 response if nothing has been committed yet.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.KeyValueItemServices;
import com.belratix.realTime.services.db.KeyValueMainServices;
import com.belratix.realTime.services.db.bean.KeyValueItemInfo;
import com.belratix.realTime.services.db.bean.KeyValueMainInfo;
import com.belratix.realTime.services.db.bean.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 自定义字典：如IP与地址大全、域名与ID大全
 */
public class KeyValueMainServlet extends HttpServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(KeyValueMainServlet.class);

	final static String index = "index";	
	final static String exist = "exist";
	final static String getKvById = "getKvById";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.info("doGet..");
		try {
			handleRequest(req, resp);
		}catch (Throwable e) {
			e.printStackTrace();
			logger.error("doGet error", e);
			// After a forward or redirect the response may already be committed, and calling
			// sendError then would throw IllegalStateException.
			if(!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method="+method);
		
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user == null) {
			//页面跳转
			resp.sendRedirect("/login.jsp");
			return;
		}

		if(!StringUtils.isBlank(method)) {
			if(method.equals(index)) {
				//页面跳转
				String offset = req.getParameter("pager.offset");
				
				
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)) {
					// The offset is read from "pager.offset", not "offset"; a non-numeric value
					// throws and ends in a 500, and a negative value is clamped to 0.
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0) {
						offsetValue = 0;
					}
				}
				
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				KeyValueMainInfo info = new KeyValueMainInfo();
				// No page size is set and the KeyValueMainInfo filter is passed with no fields
				// set, so PagerModel's defaults and the service decide what is listed.
				pm = KeyValueMainServices.selectPagerList(info, pm);
				pm.setParams(new HashMap<String, Object>());
				pm.getParams().put("method", method);
				// The JSP reads the result from the "pager" attribute.
				req.setAttribute("pager", pm);
				logger.info("pm="+pm);
				
				req.getRequestDispatcher("/user/keyvalue/index.jsp").forward(req, resp);
			}else if(method.equals(exist)) {
				String name = req.getParameter("field");
				String id = req.getParameter("id");
				KeyValueMainInfo info = new KeyValueMainInfo();
				logger.info("name=" + name + ",id=" + id);
				String createUid = String.valueOf(user.getId());				
				info.setField(name);
				if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
					//编辑的时候
					info = KeyValueMainServices.selectExistByName(name, createUid);
					// While editing, the name counts as free if no record has it or if the match
					// is the record being edited: editing id 7 under its own field name finds
					// record 7, so the reply is "ok".
					resp.getWriter().write(info != null && info.getId() != Integer.valueOf(id) ? "{\"error\":\"名称已存在!\"}":"{\"ok\":\"名称可用!\"}");
				}else if(StringUtils.isNotBlank(name)){
					//新增
					info = KeyValueMainServices.selectExistByName(name, createUid);
					// If no field name is given, neither branch runs and the response is empty.
					resp.getWriter().write(info == null ? "{\"ok\":\"名称可用!\"}":"{\"error\":\"名称已存在!\"}");
				}			
			}else if(method.equals("edit")) {
				//页面跳转
				req.getRequestDispatcher("/user/keyvalue/edit.jsp").forward(req, resp);
			}else if(method.equals("save")) {
				String kvMainId = req.getParameter("kvMainId");
				//KeyValueMainInfo主表：id,field(字段名字),create_uid
				String field = req.getParameter("field");
				//KeyValueItemInfo字表：id,fk,key,value，其中fk=主表Id
				String[] ids = req.getParameterValues("id");//ids的length要等于key及value的length，否则页面传值有问题
				String[] keys = req.getParameterValues("key");
				String[] values = req.getParameterValues("value");
				
				// Rows with id 0 go to insertList, and all other rows go to updateList, with their
				// ids also collected in updateIds.
				List<KeyValueItemInfo> insertList = new LinkedList<KeyValueItemInfo>();
				List<KeyValueItemInfo> updateList = new LinkedList<KeyValueItemInfo>();
				StringBuilder updateIds = new StringBuilder();
				
				//如果id为空的话，所有明细全删除
				if(ids == null || ids.length == 0) {
					//全删
					KeyValueItemServices.clearAll(kvMainId, user.getId());
					//跳转
					resp.sendRedirect("/user/keyvalue?method=index");
					return;
				}else {
					for(int i = 0; i < ids.length; i++) {
						// A skipped row is left out of both lists and out of _ids, even when it
						// has a nonzero id.
						if(StringUtils.isBlank(keys[i]) || StringUtils.isBlank(values[i])) {
							//无效的数据，忽略
							logger.warn("忽略一行数据！" + keys[i] + "," + values[i]);
							continue;
						}
						// Example: ids ["0","12","15"] with non-blank keys and values give one
						// insert, two updates and updateIds "12,15,".
						if(Integer.valueOf(ids[i]) == 0) {
							insertList.add(new KeyValueItemInfo(Integer.valueOf(ids[i]), keys[i], values[i], 0, user.getId()));
						}else {
							updateList.add(new KeyValueItemInfo(Integer.valueOf(ids[i]), keys[i], values[i], 0, user.getId()));
							updateIds.append(Integer.valueOf(ids[i])).append(",");
						}
					}
					// The trailing comma is removed, so "12,15," becomes "12,15"; with no updates
					// this yields "".
					String _ids = updateIds.toString().trim();
					if(_ids.endsWith(",")) {
						_ids = _ids.substring(0, _ids.length()-1);
					}
					
					//更新主表,保存后新的kvMainId会赋值回来
					KeyValueMainInfo kvMainInfo = new KeyValueMainInfo();
					kvMainInfo.setField(field);
					kvMainInfo.setDsId(0);
					kvMainInfo.setCreateUid(user.getId());
					logger.info(kvMainInfo);
					// A blank or zero kvMainId means a new main record is created; any other value
					// updates that record, with dsId forced to 0 either way.
					if(StringUtils.isBlank(kvMainId) || Integer.valueOf(kvMainId)==0) {
						//新增
						KeyValueMainServices.insert(kvMainInfo);
					}else {
						kvMainInfo.setId(Integer.valueOf(kvMainId));
						KeyValueMainServices.update(kvMainInfo);
					}
					// The id is read back after insert or update so that the items are linked to
					// the saved main record.
					kvMainId = String.valueOf(kvMainInfo.getId());
					// Items are saved with the main id, the owner, the comma-separated ids of the
					// rows being updated and both lists.
					KeyValueItemServices.save(kvMainId, user.getId(), _ids, insertList, updateList);
					//跳转
					resp.sendRedirect("/user/keyvalue?method=index");
					return;
				}
			}else if(method.equals("deleteById")) {
				//页面跳转
				Integer id = Integer.valueOf(req.getParameter("id"));
				// dsId is read before deleteById runs so that the redirect can carry it.
				int dsId = KeyValueMainServices.selectById(id).getDsId();
				KeyValueMainServices.deleteById(id, user.getId());
				resp.sendRedirect("/user/keyvalue?method=index&dsId="+dsId);
			}else if(method.equals(getKvById)) {
				String id = req.getParameter("id");
				// Items are looked up by main id alone, with no user filter, and a non-numeric id
				// throws here.
				List<KeyValueItemInfo> list = KeyValueItemServices.selectList(Integer.valueOf(id));
				
				NodeServlet.write(resp, JSON.toJSONString(list));
			}else {
				// This exception is caught in doGet and turned into a 500 response.
				throw new ServletException("servlet_method_not_found");
			}
		}
		
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
