/*
 * Serves dashboard and chart actions chosen by the method parameter. After the session login check
 * it maps some actions onto a broader privilege and runs the privilege check. It then shows a
 * dashboard's panels, saves or deletes a chart, pages through the user's dashboards, or deletes a
 * dashboard with a curl DELETE to the address in SystemProperties.esHttp. Saving relies on a
 * ChartInfo placed in the session beforehand under session_insert_chart.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.DashBoardServices;
import com.belratix.realTime.services.db.PanelServices;
import com.belratix.realTime.services.db.bean.ChartInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.ShellUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DashBoardServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(DashBoardServlet.class);
	LogInfo logInfo = new LogInfo();
	/**
	 * These names extend the Container ones; index here hides Container.index with the same value,
	 * so comparisons are unchanged.
	 */
	final static String index = "index",changeOnLine="changeOnLine",changeStatus="changeStatus",report="report",deleteReport="deleteReport";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);
		UserInfo user = (UserInfo) req.getSession().getAttribute(session_userInfo);

		/* session为空，则跳到登录页面 */
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		String parMethod = method;
		
		// Both status actions are checked as save and report is checked as select; any other
		// method is checked under its own name.
		if(changeOnLine.equals(method)||changeStatus.equals(method)){
			parMethod = save;
		}
		
		if(report.equals(method)){
			parMethod = select;
		}
		
		/* 检查功能权限，parMethod参数一方面起了转换用途 */
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}

		if (!StringUtils.isBlank(method)) {

			if (method.equals(index)) {
				
				String id = req.getParameter("id");
				// Missing, zero or negative ids fall back to dashboard 1: "0" or "-3" become "1",
				// while "12" stays. A non-numeric id throws NumberFormatException.
				if(!(StringUtils.isNotBlank(id)&&Integer.valueOf(id)>0)){
					id = "1";
				}
				// The panel list is serialized to a JSON string and handed to the JSP as
				// panelArray.
				req.setAttribute("panelArray", JSON.toJSONString(PanelServices.selectInitDashBoardIndex(Integer.valueOf(id))));
				
				req.getRequestDispatcher("dashBoard/index.jsp").forward(req, resp);

			} else if (method.equals(edit)) {
				req.getRequestDispatcher("dashBoard/edit.jsp").forward(req, resp);

			} else if (method.equals(save)) {
				String id = req.getParameter("id");
				String name = req.getParameter("name");
				String groupFields = req.getParameter("groupFields");
				String chartType = req.getParameter("chartType");
				String quota = req.getParameter("quota");
				String quotaFunc = req.getParameter("quotaFunc");

				// getAttribute returns null if no chart was put in the session, and the first
				// setter then throws NullPointerException. The fields are written onto that
				// session object itself.
				ChartInfo info = (ChartInfo) req.getSession().getAttribute(session_insert_chart);
				info.setName(name);
				info.setGroupFields(groupFields);
				info.setChartType(chartType);
				info.setQuota(quota);
				info.setQuotaFunc(quotaFunc);
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());

				logger.info(info);
				// 修改界面
				if (StringUtils.isNotBlank(id) && Integer.valueOf(id) > 0) {
					info.setId(Integer.valueOf(id));
					ChartServices.update(info);
				} else {// 新建界面
					ChartServices.insert(info);
				}
				resp.sendRedirect("chart?method=index2");
			}else if (method.equals(report)) {
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				// Blank or negative offsets give 0; for example, "-2" becomes 0 and "30" stays 30.
				if (StringUtils.isNotBlank(offset)) {
					offsetValue = Integer.valueOf(offset);
					if (offsetValue <= 0) {
						offsetValue = 0;
					}
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				pm = DashBoardServices.loadDashboard(user.getId(), pm);
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("report/index.jsp").forward(req, resp);
			}else if (method.equals(deleteReport)) {
				String title = req.getParameter("title");
				// The title is URL-encoded as UTF-8 for the URL path; for example, "my board"
				// becomes "my+board".
				title = URLEncoder.encode(title, "utf-8");
				List<String> shareEsMapping = null;
				
				String curl = "curl -XDELETE " + SystemProperties.esHttp+"/search-int/dashboard/" + title;
				shareEsMapping = ShellUtils.exec(curl);
				//解析
				JSONArray array = JSON.parseArray(shareEsMapping.toString());
				boolean fond = false;
				for (int i = 0; i < array.size(); i++) {
					JSONObject item = array.getJSONObject(i);
					fond = Boolean.TRUE.equals(item.getBoolean("found"));
					logger.info("fond="+fond);
				}
				// The curl command and its raw output are written to the operation log together
				// with the found status.
				logInfo.setStatus(fond);
				logInfo.setHttp_message("执行curl="+curl+",返回值="+shareEsMapping);
				LogUtils.write(logInfo);
				
				try {
					// The thread waits one second before redirecting to the report list; an
					// interruption only prints its trace.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				resp.sendRedirect("dashBoard?method=report");
				return;
			}
			else if (method.equals(deleteById)) {
				String id = req.getParameter("id");
				// A blank id throws NullPointerException with the message "id is null" before any
				// delete.
				if (StringUtils.isNotBlank(id)) {
				} else {
					throw new NullPointerException("id is null");
				}
				ChartServices.deleteById(Integer.valueOf(id));
				resp.sendRedirect("chart?method=index2");
			} else if (method.equals(changeOnLine)||method.equals(changeStatus)) {
			}else {
				throw new ServletException(servlet_method_not_found);
			}

		}

	}

	

	/**
	 * POST requests are handled the same as GET.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

}
