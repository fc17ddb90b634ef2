/*
 * Handles requests for the data category tree and the content filed under its nodes. doGet stores
 * a new LogInfo on the request, and do0 reads it back. do0 redirects users who are not logged in
 * to the login page, maps the method parameter to a privilege name and checks it, then dispatches
 * on the method name. Each branch calls the category, index, monitor or trigger services and
 * answers with JSON, a short status code, a redirect or a forward to a JSP. doPost sends
 * everything through doGet, so GET and POST behave the same.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.DataCategoryServices;
import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.db.MonitorServices;
import com.belratix.realTime.services.db.TriggerServices;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.EsIndexInfo;
import com.belratix.realTime.services.db.bean.MonitorInfo;
import com.belratix.realTime.services.db.bean.TriggerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 用于数据目录的维护（增删改查）
 */
public class DataCategoryServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(DataCategoryServlet.class);
	LogInfo logInfo = new LogInfo();
	/* 每个请求各自的日志对象在request中的属性名 */
	private static final String LOG_INFO_ATTR = LogInfo.class.getName();

	/* 查询方法 */
	static final String select = "select";
	/* 连接到树目录查询方法 */
	static final String selectNode = "selectNode";
	/* 树目录方法 */
	static final String mainTree = "mainTree";
	/* 树目录方法 */
	static final String tree = "tree";
	/* 新建新节点方法 */
	static final String newChild = "newChild";
	/* 编辑节点方法 */
	static final String editChild = "editChild";
	/* 判断数据目录名称是否存在 */
	static final String exist = "exist";
	/* 判断数据目录名称是否存在 */
	static final String exist01 = "exist01";
	/* 删除方法 */
	static final String deleteNode = "deleteNode";

	/**
	 * 处理接收到的GET请求 ，包含trycatch，本方法调用do0
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A fresh LogInfo per request, so the error recorded in the catch block belongs to this
		// call only.
		LogInfo logInfo = new LogInfo();
		req.setAttribute(LOG_INFO_ATTR, logInfo);
		try {
			do0(req, resp);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			// Once output has been flushed, sendError would throw IllegalStateException, so a 500
			// is sent only while the response can still be changed.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * 对接收到的请求进行处理，包含执行CRUD操作的路由， 进行相应的CRUD服务调用，并将调用的结果反馈给客户端 1.拦截客户端传输过来的请求息 2.对请求做相关的处理 3.调用相关的CRUD
	 * 4.将结果反馈回去给客户端
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, SQLException {
		LogInfo logInfo = (LogInfo) req.getAttribute(LOG_INFO_ATTR);
		BaseServlet.logMark(req, logInfo);
		/* 路由 */
		String method = req.getParameter("method");
		logger.info("method=" + method);
		/* 判断用户是否登录，没有登录直接跳转到login.jsp */
		UserInfo user = (UserInfo) req.getSession().getAttribute(
				"session_userInfo");
		// Without a session user nothing else runs; the redirect and return stop the request
		// before any privilege check or data access.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}

		/* 权限判断 */
		String parMethod = method;
		// All read-only tree methods share the "select" privilege, newChild and editChild need
		// "save", and deleteNode needs "delete"; any other name, such as index, save, exist or
		// exist01, is checked under its own name.
		if ("select".equals(method) || "selectNode".equals(method)
				|| "mainTree".equals(method) || "tree".equals(method)) {
			parMethod = "select";
		}
		if ("newChild".equals(method) || "editChild".equals(method)) {
			parMethod = "save";
		}
		if ("deleteNode".equals(method)) {
			parMethod = "delete";
		}
		// A true result from privilegeCheck ends the request here.
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}

		// A blank method parameter skips every branch, so the client gets an empty response
		// without an error.
		if (!StringUtils.isBlank(method)) {

			/**
			 * 首页按目录分页查询数据模型，方法名:index
			 */
			if (method.equals("index")) {
				// 目录id，0是根目录
				String categoryId = req.getParameter("categoryId");
				if (StringUtils.isBlank(categoryId))
					categoryId = "0";

				// 首页数据集
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				// A non-numeric offset makes Integer.valueOf throw, which doGet turns into a 500;
				// a negative one is clamped, so "-5" becomes 0 and "20" stays 20.
				if (StringUtils.isNotBlank(offset)) {
					offsetValue = Integer.valueOf(offset);
					if (offsetValue <= 0) {
						offsetValue = 0;
					}
				}

				// 创建分页器对象pm
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				// Page size is fixed at 10 rows, so offset 20 asks for the third page.
				pm.setPageSize(10);
				// 创建数据模型实体
				EsIndexInfo param = new EsIndexInfo();
				// 创建者是登录用户user的id
				param.setCreateUid(String.valueOf(user.getId()));
				// Content is filtered both by the logged-in creator's id and by the category,
				// which defaults to "0" when absent.
				param.setCategoryId(Integer.valueOf(categoryId));
				// 获取分页数据集赋给分页器pm
				pm = EsIndexServices.selectPagerList(param, pm);
				// 创建分页器实体的参数集合，存入方法名method
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				// 保存数据集pm到request
				req.setAttribute("pager", pm);
				// 跳转到对应的界面dataCategory/index.jsp
				req.getRequestDispatcher("dataCategory/index.jsp").forward(req,
						resp);
			}

			/* 新建标签 继保存按钮之后 生成新的树 */
			else if (method.equals("save")) {
				// 标签名称
				String name = req.getParameter("name");
				logger.info("name = " + name);
				// 给数据目录实体中设置名称
				DataCategoryInfo info = new DataCategoryInfo();
				// The save method always creates a top-level node, because pid is 0; child nodes
				// are created through newChild instead.
				info.setPid(0);
				info.setName(name);
				info.setCreateAccount(user.getUsername());
				DataCategoryServices.insert(info, logInfo);
				// Redirecting to index after the insert makes the browser reload the list with a
				// GET.
				resp.sendRedirect("dataCategory?method=index");
			}

			/* 目录树tree中方法，根据标签id，在数据库dataCategory表中，查询得到该标签 */
			else if (method.equals("select")) {
				// 标签id
				String id = req.getParameter("id");
				// A blank id is only logged; the Integer.valueOf below then throws
				// NumberFormatException, and doGet reports a 500.
				if (StringUtils.isBlank(id)) {
					logger.error("id is null !!!!!!!!!");
				}
				JSONObject obj = new JSONObject();
				DataCategoryInfo info = new DataCategoryInfo();
				info.setId(Integer.valueOf(id));
				// 创建一个标签的实体，给实体对象设置id，然后根据id来获取实体DataCategoryInfo
				info = DataCategoryServices.selectById(info);
				// The id is echoed back as the string the client sent, while pId and name come
				// from the stored row.
				obj.put("id", id);
				obj.put("pId", info.getPid());
				obj.put("name", info.getName());
				resp.getWriter().write(obj.toJSONString());
			}

			/* 根据标签id选择目录下数据模型、数据源等信息 */
			else if (method.equals("selectNode")) {
				// 标签id
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					logger.error("id is null !!!!!!!!!");
				}
				// 收集当前节点及其下级节点
				JSONArray array = null;
				// For a real node id, treeList supplies the node's descendants and the node itself
				// is appended, so the three queries below cover the whole subtree; for a blank id
				// or "-1" the services receive null.
				if (StringUtils.isNotBlank(id) && !"-1".equals(id)) {
					DataCategoryTree item = new DataCategoryTree();
					item.setId(Integer.valueOf(id));
					array = DataCategoryServices.treeList(id);
					array.add(item);// 当前节点添加
				}
				JSONObject obj = new JSONObject();
				List<EsIndexInfo> listIndexs = new LinkedList<EsIndexInfo>();
				List<MonitorInfo> listMonitors = new LinkedList<MonitorInfo>();
				List<TriggerInfo> listTriggers = new LinkedList<TriggerInfo>();
				// 根据用户在不同的表里面查询这些目录下的内容，然后存放到列表里
				listIndexs = EsIndexServices.selectEsList(user.getId(), array);
				listMonitors = MonitorServices.selectList02(user.getUsername(),
						array);
				listTriggers = TriggerServices.selectList02(user.getUsername(),
						array);
				obj.put("listIndexs", listIndexs);
				obj.put("listMonitors", listMonitors);
				obj.put("listTriggers", listTriggers);
				resp.getWriter().write(obj.toJSONString());
			}

			/* 判断数据目录名称是否已经存在 */
			else if (method.equals("exist")) {
				// 从数据表单中获得的标签标签name、id、pid
				String name = req.getParameter("name");
				String pid = req.getParameter("pid");
				String id = req.getParameter("id");
				logger.info("name=" + name + ",id=" + id + ",pid=" + pid);
				// 实例化数据目录实体
				DataCategoryInfo info = new DataCategoryInfo();
				info.setName(name);
				// 编辑
				if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
					// When editing, a match is accepted if it is the node being edited, e.g.
					// renaming node 7 where selectExistByName returns node 7 gives ok, but a
					// return of node 9 gives error.
					info = DataCategoryServices.selectExistByName(name, pid);
					// 当数据实体为空或者数据实体中的id等于请求中的id，才显示可用
					resp.getWriter().write(
							((info == null || info.getId() == Integer
									.valueOf(id)) ? "{\"ok\":\"名称可用!\"}"
									: "{\"error\":\"名称已存在!\"}"));
				}
				// 新增
				else if (StringUtils.isNotBlank(name)) {
					info = DataCategoryServices.selectExistByName(name, pid);
					resp.getWriter().write(
							((info == null) ? "{\"ok\":\"名称可用!\"}"
									: "{\"error\":\"名称已存在!\"}"));
				}
			}

			/* 判断数据目录名称是否已经存在 */
			else if (method.equals("exist01")) {
				// Same check as exist, but it reads the editName parameter and answers with bare
				// "ok" or "error" instead of JSON.
				String name = req.getParameter("editName");
				String pid = req.getParameter("pid");
				String id = req.getParameter("id");
				logger.info("editName=" + name + ",id=" + id + ",pid=" + pid);

				DataCategoryInfo info = new DataCategoryInfo();
				info.setName(name);
				if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {// 编辑
					info = DataCategoryServices.selectExistByName(name, pid);
					resp.getWriter().write(
							((info == null || info.getId() == Integer
									.valueOf(id)) ? "ok" : "error"));
				} else if (StringUtils.isNotBlank(name)) {// 新增
					info = DataCategoryServices.selectExistByName(name, pid);
					resp.getWriter().write(
							((info == null) ? "ok" : "error"));
				}
			}

			/* 标签目录树 */
			else if (method.equals("tree")) {
				String isTree = req.getParameter("isTree");
				if (StringUtils.isBlank(isTree)) {
					isTree = "true";
				}
				String btns = (String) req.getSession().getAttribute(
						"session_pagePrivilegeBtns");
				boolean isSave = true;
				boolean isDelete = true;
				// A missing or empty button list leaves both flags true; otherwise each flag tests
				// for a substring, e.g. "select,save" keeps isSave true and sets isDelete false.
				if (StringUtils.isNotBlank(btns) && !btns.contains("save")) {
					isSave = false;
				}
				if (StringUtils.isNotBlank(btns) && !btns.contains("delete")) {
					isDelete = false;
				}
				// 从根节点0开始得到标签目录树
				String tree = DataCategoryServices.tree(isSave, isDelete, "0")
						.toJSONString();
				// The tree is built from root id "0" with the two flags passed in, and the return
				// ends processing after the JSON is written.
				resp.getWriter().write(tree);
				return;
			}

			/**
			 * mainTree() 标签主树
			 */
			else if (method.equals("mainTree")) {
				String isTree = req.getParameter("isTree");
				if (StringUtils.isBlank(isTree)) {
					isTree = "true";
				}
				String btns = (String) req.getSession().getAttribute(
						"session_pagePrivilegeBtns");
				boolean isSave = true;
				boolean isDelete = true;
				// The flags are derived as in tree, from the session's button list.
				if (StringUtils.isNotBlank(btns) && !btns.contains("save")) {
					isSave = false;
				}
				if (StringUtils.isNotBlank(btns) && !btns.contains("delete")) {
					isDelete = false;
				}
				// Unlike tree, mainTree takes no root id argument.
				String tree = DataCategoryServices.mainTree(isSave, isDelete)
						.toJSONString();
				logger.error("mainTree=" + tree + ",isSave=" + isSave
						+ ",isDelete=" + isDelete);
				resp.getWriter().write(tree);
				return;
			}

			/* 删除当前标签 */
			else if (method.equals("deleteNode")) {
				String id = req.getParameter("id");
				String pid = req.getParameter("pid");
				// Reply codes: "0" deleted, "1" missing id or pid or a failed delete, "2" the
				// subtree still holds indexes, monitors or triggers.
				if (StringUtils.isBlank(id) || StringUtils.isBlank(pid)) {
					resp.getWriter().write("1");
				} else {
					JSONArray array = null;
					// 收集当前节点及其下级节点，如果节点有数据源等内容，则无法删除
					if (StringUtils.isNotBlank(id) && !"-1".equals(id)) {
						DataCategoryTree item = new DataCategoryTree();
						item.setId(Integer.valueOf(id));
						array = DataCategoryServices.treeList(id);
						array.add(item);// 当前节点添加
					}
					List<EsIndexInfo> listIndexs = new LinkedList<EsIndexInfo>();
					List<MonitorInfo> listMonitors = new LinkedList<MonitorInfo>();
					List<TriggerInfo> listTriggers = new LinkedList<TriggerInfo>();
					// 根据用户在不同的表里面查询这些目录下的内容
					listIndexs = EsIndexServices.selectEsList(user.getId(),
							array);
					listMonitors = MonitorServices.selectList02(
							user.getUsername(), array);
					listTriggers = TriggerServices.selectList02(
							user.getUsername(), array);
					// Any single item in any of the three lists is enough to refuse the delete,
					// and nothing is removed.
					if (listIndexs.size()>0
							|| listMonitors.size()>0
							|| listTriggers.size()>0) {
						resp.getWriter().write("2");
					} else {
						DataCategoryInfo info = new DataCategoryInfo();
						info.setId(Integer.valueOf(id));
						info.setPid(Integer.valueOf(pid));
						// 根据pid删除相关标签
						DataCategoryServices.deleteByPid(info, logInfo);
						// 根据id删除当前标签
						boolean re = DataCategoryServices.deleteById(info,
								logInfo);
						resp.getWriter().write((re ? "0" : "1"));
					}
				}
			}

			/* 标签按钮的主页面新建子标签 */
			else if (method.equals("newChild")) {
				String pid = req.getParameter("pid");
				String name = req.getParameter("insertName");

				logger.info("pid = " + pid);
				logger.info("name = " + name);
				// Only pid is required; a blank insertName is still inserted.
				if (StringUtils.isBlank(pid)) {
					logger.info("pid is null!!");
					resp.getWriter().write("1");
				} else {
					DataCategoryInfo info = new DataCategoryInfo();
					info.setPid(Integer.valueOf(pid));
					info.setName(name);
					info.setCreateAccount(user.getUsername());
					DataCategoryServices.insert(info, logInfo);
					// "0" is written after the insert without checking its outcome.
					resp.getWriter().write("0");
				}
			}

			/* 编辑标签 */
			else if (method.equals("editChild")) {
				String id = req.getParameter("id");
				String pid = req.getParameter("editPid");
				String name = req.getParameter("editName");

				// Both id and editPid must be present, else "1"; the update itself sets only the
				// name and account on the row with that id.
				if (StringUtils.isBlank(id) || StringUtils.isBlank(pid)) {
					resp.getWriter().write("1");
				} else {
					DataCategoryInfo info = new DataCategoryInfo();
					info.setId(Integer.valueOf(id));
					info.setName(name);
					info.setCreateAccount(user.getUsername());
					DataCategoryServices.update(info, logInfo);
					resp.getWriter().write("0");
				}
			}

			else {
				// An unknown method name becomes a ServletException, which doGet logs and answers
				// with a 500.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * 用doGet实现doPost
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST shares GET's routing and error handling.
		doGet(req, resp);
	}
}
