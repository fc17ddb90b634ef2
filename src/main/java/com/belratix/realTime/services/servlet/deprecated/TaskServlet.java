/*
 * Serves the task pages: doGet reads the method parameter and picks one branch, which lists the
 * caller's tasks into task/index.jsp, shows task/edit.jsp, saves, deletes, toggles online state or
 * changes status through TaskServices. Most write branches end with a redirect back to the list.
 * doPost hands everything to doGet, so both verbs behave the same. Online-state and status changes
 * pass through checkOwner first, which compares the stored task's creator with
 * DatasourceServlet.getUid for the request. A blank method returns without writing anything, and a
 * name no branch knows raises ServletException.
 */
package com.belratix.realTime.services.servlet.deprecated;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.TaskServices;
import com.belratix.realTime.services.db.bean.TaskInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.servlet.Container;
import com.belratix.realTime.services.servlet.DatasourceServlet;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Deprecated
public class TaskServlet extends HttpServlet implements Container {


	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(TaskServlet.class);

	static final String index = "index";
	static final String changeOnLine = "changeOnLine";
	static final String changeStatus = "changeStatus";
	static final String taskRealTimeLog = "taskRealTimeLog";

	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method=" + method);
		if (!StringUtils.isBlank(method)) {
			if (method.equals(index)) {
				String name = req.getParameter("name");
				String onLine = req.getParameter("onLine");

				String offset = req.getParameter("pager.offset");
				// A blank offset means the first page, a negative number is raised to 0, and a
				// non-numeric one fails with NumberFormatException.
				int offsetValue = 0;
				if (StringUtils.isNotBlank(offset)) {
				    offsetValue = Integer.valueOf(offset);
				    if (offsetValue <= 0) {
				        offsetValue = 0;
				    }
				}

				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);

	            TaskInfo info = new TaskInfo();
	            info.setName(name);
	            info.setOnLine(onLine);
	            // The filter carries the caller's uid as creator alongside name and onLine.
	            info.setCreateUid(DatasourceServlet.getUid(req));
	            logger.info("name=" + name + ",onLine=" + onLine);
	            pm = TaskServices.selectPagerList(info, pm);
	            // The params map is built after the query from the request alone. It keeps method
	            // and only the non-blank filters, so the page gets back what was searched for.
	            pm.setParams(new HashMap<String, Object>());
	            pm.getParams().put("method", method);
	            if (StringUtils.isNotBlank(name)) pm.getParams().put("name", name);
	            if (StringUtils.isNotBlank(onLine)) pm.getParams().put("onLine", onLine);

	            req.setAttribute("pager",pm);

				logger.info("pm=" + pm);
				req.getRequestDispatcher("task/index.jsp").forward(req, resp);
			} else if (method.equals("edit")) {
				req.getRequestDispatcher("task/edit.jsp").forward(req, resp);
			} else if (method.equals("save")) {
				// A session user is required: without session_userInfo, user is null and the later
				// getId call fails.
				UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");

				String id = req.getParameter("id");
				String[] pid = req.getParameterValues("pid");
				String dsId = req.getParameter("selectDsId");
				// groupId must be present and numeric; a missing or non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				int groupId = Integer.valueOf(req.getParameter("groupId"));
				String name = req.getParameter("name");
				String type = req.getParameter("type");
				String periodType = req.getParameter("periodType");
				String priority = req.getParameter("priority");
				String onLine = req.getParameter("onLine");
				String status = req.getParameter("status");
				String remark = req.getParameter("remark");
				String cronValue = req.getParameter("cronValue");

				if (StringUtils.isBlank(periodType)) {
					cronValue = null;	//如果用户选择无周期，则直接把表达式置空
				}
				///如果是每秒执行，则使用定制化的cron
				if ("second".equals(periodType)) {
					cronValue = "* * * * *";
				}

				TaskInfo info = new TaskInfo();
				// Each selected pid is followed by a comma, so ["3", "5"] is stored as "3,5,";
				// with none selected, setPid is not called.
				StringBuffer pidBuff = new StringBuffer();
				if (pid != null && pid.length > 0) {
					for (int i=0; i<pid.length; i++) {
						pidBuff.append(pid[i]).append(",");
					}
					info.setPid(pidBuff.toString());
				}
				info.setDsId(dsId);
				info.setGroupId(groupId);
				info.setName(name);
				info.setType(type);
				info.setPeriodType(periodType);
				info.setCron(cronValue);
				info.setPriority(priority);
				// Blank status and onLine fall back to init and add.
				if (StringUtils.isBlank(status)) {
					info.setStatus("init");
				} else {
					info.setStatus(status);
				}
				if (StringUtils.isBlank(onLine)) {
					info.setOnLine("add");
				} else {
					info.setOnLine(onLine);
				}
				info.setCreateUid(user.getId());
				info.setCreateUsername(user.getUsername());
				info.setRemark(remark);
				info.setType(type);
				logger.info(info);
				// Only a positive id updates an existing row; a blank, 0 or negative id inserts a
				// new task, and a non-numeric id throws NumberFormatException.
				if (StringUtils.isNotBlank(id) && (Integer.valueOf(id) > 0)) {
					info.setId(Integer.valueOf(id));
					TaskServices.update(info);
				} else {
					TaskServices.insert(info);
				}
				resp.sendRedirect("task?method=" + index);
			} else if (method.equals("deleteById")) {
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					throw new NullPointerException("id is null");
				}
				TaskServices.deleteById(Integer.valueOf(id), DatasourceServlet.getUid(req));
				resp.sendRedirect("task?method=" + index);
			} else if (method.equals(changeOnLine)) {
				String id = req.getParameter("id");
				String onLine = req.getParameter("onLine");
				String type = req.getParameter("type");
				if (StringUtils.isBlank(id) || StringUtils.isBlank(onLine) || StringUtils.isBlank(type)) {
					throw new NullPointerException("param is null");
				}
				TaskInfo info = new TaskInfo();
				info.setId(Integer.valueOf(id));
				info.setOnLine(onLine);
				info.setType(type);

				//如果是修改告警事件，则id=dsId
				if (type.equals("alert")) {
					TaskInfo param = new TaskInfo();
					param.setDsId(id);
					param.setType("alert");
					param.setCreateUid(DatasourceServlet.getUid(req));
					// For alerts the id parameter is treated as a dsId. The task found by that
					// dsId, type alert and caller uid supplies the real task id before the owner
					// check.
					info.setId(TaskServices.selectByDsId(param).getId());
				}

				// The owner check runs on the resolved id, so an alert toggle is checked against
				// the task actually changed.
				checkOwner(req, info.getId());
				boolean r = TaskServices.changeOnLine(info);
				// A false result from changeOnLine becomes a ServletException instead of a
				// redirect.
				if (!r) {
					throw new ServletException("操作实现失败！");
				}
				// Only the dataSource and alert types redirect; any other type returns with no
				// redirect.
				if (type.equals("dataSource")) {
					resp.sendRedirect("task?method=" + index);
				} else if (type.equals("alert")) {
					resp.sendRedirect("user/trigger?method=index");
				}
			} else if (method.equals(changeStatus)) {
				String id = req.getParameter("id");
				String status = req.getParameter("status");
				if (StringUtils.isBlank(id) || StringUtils.isBlank(status)) {
					throw new NullPointerException("param is null");
				}
				TaskInfo info = new TaskInfo();
				info.setId(Integer.valueOf(id));
				info.setStatus(status);
				// The status change is tagged with inte_type run before the owner check and the
				// update.
				info.setInte_type("run");
				checkOwner(req, info.getId());
				TaskServices.changeStatus(info);
				resp.sendRedirect("task?method=" + index);
			} else if (method.equals(taskRealTimeLog)) {
				// 不做任何处理
			} else {
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/** Only the task's owner changes it, as only he deletes it (TaskServices.deleteById). */
	private static void checkOwner(HttpServletRequest req, int taskId) throws ServletException {
		// A task that cannot be found and one created by another uid raise the same
		// ServletException, so the caller cannot tell them apart.
		TaskInfo owned = TaskServices.selectById0(taskId);
		if (owned == null || owned.getCreateUid() != DatasourceServlet.getUid(req)) {
			throw new ServletException("查询不到任务！");
		}
	}

	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

}
