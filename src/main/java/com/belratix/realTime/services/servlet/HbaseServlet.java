/*
 * Serves the HBase section of the console: after a session login check and a privilege check, it
 * dispatches on the method parameter. The actions list and save user accounts, build a datasource
 * menu tree, or report cluster capacity. The capacity request is queued as a JSON message on the
 * shared socket client and answered by polling that client's reply map for the same msg_id.
 * clusterInfo0 and cacl then turn the raw byte counts into readable sizes and a usage percentage.
 * Failures surface as ServletException through doGet.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.servlet.bean.Unit;
import com.belratix.realTime.services.socket.Client;
import com.belratix.realTime.services.socket.msg.HeadMsg;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HbaseServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(HbaseServlet.class);

	LogInfo logInfo = new LogInfo();

	static final String clusterInfo = "clusterInfo";

	static final String getMenus = "getMenus";

	public HbaseServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			do0(req, resp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	/**
	 * Holds the whole dispatch so that doGet can wrap every exception in one place. A blank method
	 * ends with nothing written.
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		UserInfo user = (UserInfo) req.getSession().getAttribute(
				"session_userInfo");
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}

		String method = req.getParameter("method");
		logger.info("method=" + method);
		
		String parMethod = method;
		
		// The two read-only actions are checked against the select privilege instead of under
		// their own names. A true result from the check ends the request.
		if(clusterInfo.equals(method) || getMenus.equals(method)){
			parMethod = "select";
		}
		
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}

		if (!StringUtils.isBlank(method)) {

			if (method.equals("index")) {
				String name = req.getParameter("name");
				String status = req.getParameter("status");

				String offset = req.getParameter("pager.offset");

				// Same paging rule as the group list: a missing offset means 0, a negative one is
				// clamped to 0, and a non-numeric one throws.
				int offsetValue = 0;
				if (StringUtils.isNotBlank(offset)) {
					offsetValue = Integer.valueOf(offset);
					if (offsetValue <= 0) {
						offsetValue = 0;
					}
				}

				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);

				// This page lists users filtered by name; status is only echoed into the pager
				// parameters.
				pm = UserServices.selectPagerList(name, pm);

				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				if (StringUtils.isNotBlank(name)) {
					pm.getParams().put("name", name);
				}

				if (StringUtils.isNotBlank(status)) {
					pm.getParams().put("status", status);
				}

				req.setAttribute("pager", pm);

				req.getRequestDispatcher("/hbase/index.jsp").forward(req, resp);
			} else if (method.equals("edit")) {
				req.getRequestDispatcher("/manage/user/edit.jsp").forward(req,
						resp);
			} else if (method.equals("save")) {
				String id = req.getParameter("id");
				String username = req.getParameter("username");
				String password = req.getParameter("password");
				String nickname = req.getParameter("nickname");
				String email = req.getParameter("email");

				UserInfo info = new UserInfo();
				info.setUsername(username);
				info.setPassword(password);
				info.setNickname(nickname);
				info.setEmail(email);

				// trimToNull turns a blank roleId into null rather than an empty string.
				info.setRoleId(StringUtils.trimToNull(req.getParameter("roleId")));

				info.setUpdateAccount(user.getUsername());

				LogInfo logInfo = new LogInfo();
				boolean r;
				// With an id the user is updated, and a blank password selects the update that
				// keeps the stored password. Without an id a new user is inserted. The boolean
				// result is only logged, and the redirect happens either way.
				if (StringUtils.isNotBlank(id)) {
					info.setId(Integer.valueOf(id));
					logger.error(info);
					if (StringUtils.isNotBlank(password)) {
						r = UserServices.update(info, logInfo);
						logger.error("r=" + r);
					} else {
						r = UserServices.updateNotUpdataPassword(info, logInfo);
						logger.error("r=" + r);
					}
				} else {
					logger.error(info);
					r = UserServices.insert(info, logInfo);
					logger.error("r=" + r);
				}

				resp.sendRedirect("/hbase?method=index");
			} else if (method.equals(clusterInfo)) {

				JSONObject reqJson = new JSONObject();

				// msg_id comes from a shared counter so the reply for this request can be picked
				// out of the client's reply map.
				String msg_id = String.valueOf(HeadMsg.uuid.incrementAndGet());
				String api = "dfs_healthy";
				String service = "DarwinServer";
				String params = "{}";
				reqJson.put("api", api);
				reqJson.put("service", service);
				reqJson.put("msg_id", msg_id);
				reqJson.put("params", JSON.parseObject(params));
				// The request is only placed on the client's queue here; the loop below waits for
				// a reply stored under the same msg_id.
				Client.clientHandler.msgQueue.offer(reqJson.toJSONString());

				// The pre-decrement runs the loop 39 times with a 500 ms sleep after each miss.
				// The wait therefore ends after about 19.5 seconds, and the timeout exception is
				// thrown.
				int waitCount = 40;
				while (--waitCount > 0) {
					if (Client.clientHandler.receiveMsg.get(msg_id) != null) {
						String result = Client.clientHandler.receiveMsg.get(
								msg_id).toString();
						logger.info("收到返回的数据！result=" + result);
						JSONObject resultJson = JSON.parseObject(result);
						// If parsing yields null, the request ends with an empty response.
						if (resultJson == null) {
							return;
						}

						resp.getWriter().write(clusterInfo0(resultJson));
						return;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				logger.info("获取总线服务响应超时！");
				throw new ServletException("获取总线服务响应超时！");
			} else if (method.equals(getMenus)) {
				String btns = (String) req.getSession().getAttribute(
						"session_pagePrivilegeBtns");

				// Delete rights default to true. They are withdrawn only when a non-blank button
				// list is present without the word delete, so a missing list keeps them.
				boolean isDelete = true;

				if (StringUtils.isNotBlank(btns)) {
					if (!btns.contains("delete")) {
						isDelete = false;
					}
				}

				String keyword = "";
				// The tree is requested for the Hbase type and the current user's id, with an
				// empty keyword.
				String json = JSON.toJSONString(AnalyticsServices.selectDsTree(
						keyword, "Hbase", DatasourceServlet.getUid(req),
						isDelete));

				logger.debug("json=" + json);

				resp.getWriter().println(json);
			} else {
				throw new ServletException("servlet_method_not_found");
			}

		}
	}

	/**
	 * 将集群返回的容量数据转换为页面显示用的JSON
	 */
	private String clusterInfo0(JSONObject json) {
		// A missing Used or Remaining field counts as 0 through getLongValue, and the total is
		// their sum.
		long long_all = json.getLongValue("Used")
				+ json.getLongValue("Remaining");
		long long_used = json.getLongValue("Used");
		long long_remaining = json.getLongValue("Remaining");

		// Take Used 275500979972 and Remaining 1184870166528. The total of 1460371146500 falls
		// below 2^50, so it is divided by 2^40 and becomes 1.33 with the TB label. Used falls
		// below 2^40, so it is divided by 2^30 and becomes 256.59 with the GB label.
		String all = cacl(new BigDecimal(long_all).longValue());
		String used = cacl(new BigDecimal(long_used).longValue());
		String remaining = cacl(new BigDecimal(long_remaining).longValue());

		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		// The zero check avoids dividing by a zero BigDecimal, which would throw. Otherwise the
		// ratio is kept to 4 decimals with rounding mode 4 (half-up) and formatted as a percent
		// with at least two fraction digits. The figures above give 0.1887, shown as 18.87% in an
		// English locale.
		double ff = long_all == 0 ? 0 : new BigDecimal(Double.valueOf(long_used)).divide(
				new BigDecimal(Double.valueOf(long_used)
						+ Double.valueOf(long_remaining)), 4, 4).doubleValue();

		logger.info("ff_ff=" + ff);
		String usedPer = nf.format(ff);

		JSONObject resultJson = new JSONObject();
		resultJson.put("usedPer", usedPer);
		resultJson.put("all", all);
		resultJson.put("used", used);
		resultJson.put("remaining", remaining);
		// getInteger leaves NodeCount null when the reply lacks it.
		resultJson.put("NodeCount", json.getInteger("NodeCount"));

		return resultJson.toJSONString();
	}

	/**
	 * POST shares the GET dispatch, so every action accepts both verbs.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Prints the usage percentage for the sample byte counts, then 2.4 rounded half-up to 2.
	 */
	public static void main(String[] args) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);

		long Used = 275500979972L;
		long Remaining = 1184870166528L;
		double ff = new BigDecimal(Double.valueOf(Used)).divide(
				new BigDecimal(Double.valueOf(Used)
						+ Double.valueOf(Remaining)), 4, 4).doubleValue();

		System.out.println(nf.format(ff));

		long b0 = 1023;
		long b = 1024;
		long kb = 1024 * 1024;
		long mb = 1024 * 1024 * 1024;
		long gb = 1024 * 1024 * 1024l * 1024;
		long pb = 1024 * 1024 * 1024l * 1024 * 1024;

		System.out.println(new BigDecimal("2.4").setScale(0,
				BigDecimal.ROUND_HALF_UP));

	}

	/**
	 * Byte formatting with the same brackets as in GroupServlet. For example, 1536 is below 2^20,
	 * so it is divided by 1024 and gives 1.5 with the KB label.
	 */
	private static String cacl(long size) {
		BigDecimal f = new BigDecimal(size);
		BigDecimal m = null;
		BigDecimal r = null;

		Unit unit = null;

		long b = 1024;
		long kb = 1024 * 1024;
		long mb = 1024 * 1024 * 1024;
		long gb = 1024 * 1024 * 1024l * 1024;
		long tb = 1024 * 1024 * 1024l * 1024 * 1024;
		long pb = 1024 * 1024 * 1024l * 1024 * 1024 * 1024l;

		if (size < b) {
			unit = Unit.B;
			m = new BigDecimal(1);
		} else if (size < kb) {
			unit = Unit.KB;
			m = new BigDecimal(b);
		} else if (size < mb) {
			unit = Unit.MB;
			m = new BigDecimal(kb);
		} else if (size < gb) {
			unit = Unit.GB;
			m = new BigDecimal(mb);
		} else if (size < tb) {
			unit = Unit.TB;
			m = new BigDecimal(gb);
		} else if (size < pb) {
			unit = Unit.PB;
			m = new BigDecimal(tb);
		} else {
			return size + "";
		}

		// ROUND_UP raises any remainder, so 1025 bytes gives 1.01 rather than 1.00.
		r = f.divide(m, 2, BigDecimal.ROUND_UP);

		return r.floatValue() + unit.toString();
	}

}
