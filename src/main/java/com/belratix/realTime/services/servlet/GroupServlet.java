/*
 * Serves the user-group pages and form endpoints of the web console. Each request passes a session
 * login check and a privilege check, then dispatches on the method parameter. Listing pages
 * through GroupServices and forwards to a JSP. Saving inserts a group row and then creates an HDFS
 * directory named after the group under the configured base path. Deleting is refused while any
 * user still lists the group; otherwise it removes the row and then that directory.
 * Name-uniqueness and space-size checks answer with small JSON strings, and every failure is
 * rethrown as a ServletException.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.GroupInfo;
import com.belratix.realTime.services.db.sys.GroupServices;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.servlet.bean.Unit;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.HdfsUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GroupServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(GroupServlet.class);

	static final String totalValidate = "totalValidate";

	public GroupServlet() {
		super();
	}

	/**
	 * Single dispatcher for every action. With a blank or missing method, nothing is written after
	 * the two checks.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			String method = req.getParameter("method");
			logger.info("method=" + method);

			// The session attribute set at login gates all actions. Without it the browser is sent
			// to the login page before any parameter is read.
			UserInfo user = (UserInfo) req.getSession().getAttribute(
					"session_userInfo");
			if (user == null) {
				resp.sendRedirect("/login.jsp");
				return;
			}
			// the space check belongs to the save form
			if (super.privilegeCheck(req, resp, "totalValidate".equals(method) ? "save" : method)) {
				// A true result from the privilege check ends handling here, with nothing further
				// written by this method.
				return;
			}

			if (!StringUtils.isBlank(method)) {

				if (method.equals("index")) {
					String name = req.getParameter("name");
					String status = req.getParameter("status");

					String offset = req.getParameter("pager.offset");

					// A missing offset means the first page and a negative one is clamped to 0. A
					// non-numeric one throws NumberFormatException, which the outer catch turns
					// into a ServletException.
					int offsetValue = 0;
					if (StringUtils.isNotBlank(offset)) {
						offsetValue = Integer.valueOf(offset);
						if (offsetValue <= 0) {
							offsetValue = 0;
						}
					}

					PagerModel pm = new PagerModel();
					pm.setOffset(offsetValue);

					// Only the name filters the query. Status is not passed to it and is merely
					// recorded in the pager's parameters below, together with method and name.
					GroupInfo param = new GroupInfo();
					param.setName(name);
					pm = GroupServices.selectPagerList(param, pm);

					pm.setParams(new HashMap<String, String>());
					pm.getParams().put("method", method);
					if (StringUtils.isNotBlank(name)) {
						pm.getParams().put("name", name);
					}

					if (StringUtils.isNotBlank(status)) {
						pm.getParams().put("status", status);
					}

					req.setAttribute("pager", pm);

					req.getRequestDispatcher("/user/group/index.jsp").forward(
							req, resp);

				} else if (method.equals("edit")) {
					req.getRequestDispatcher("/user/group/edit.jsp").forward(
							req, resp);
				} else if (method.equals("exist")) {
					String id = req.getParameter("id");
					String name = req.getParameter("name");
					// decideExists returns the matching group or null, so null means the name is
					// free. The id parameter plays no part.
					GroupInfo info = GroupServices.decideExists(name);
					resp.getWriter().write(
							(info == null) ? "{\"ok\":\"名称可用!\"}"
									: "{\"error\":\"名称已存在!\"}");

				} else if (method.equals("save")) {
					String id = req.getParameter("id");
					String name = req.getParameter("name");
					String total = req.getParameter("total");
					String unit = req.getParameter("unit");

					GroupInfo info = new GroupInfo();

					// The name becomes a directory directly under hdfs_base_path, so slashes,
					// backslashes and the bare "." or ".." names are refused to keep the path one
					// level below the base.
					if (StringUtils.isBlank(name) || name.contains("/")
							|| name.contains("\\") || name.trim().equals("..")
							|| name.trim().equals(".")) {
						throw new IllegalArgumentException("用户组名称不合法！");
					}

					info.setName(name);
					// total must be a decimal integer; null or non-numeric input throws
					// NumberFormatException.
					info.setTotal(Integer.valueOf(total));
					info.setUnit(unit);

					String hdfs_base_path = SystemProperties.getInstance().get(
							"hdfs_base_path");
					// Only creation is supported: any non-blank id aborts before the database is
					// touched.
					if (StringUtils.isNotBlank(id)) {
						throw new NullPointerException("不支持修改用户组！");
					} else {
						// The HDFS directory is created only when the insert reports success, with
						// the current user's id passed as the third argument.
						if (GroupServices.insert(info)) {
							HdfsUtil.getInstance().createWhenNotExists(
									hdfs_base_path, info.getName(),
									DatasourceServlet.getUid(req) + "", false);
						}
					}

					resp.sendRedirect("group?method=index");
				} else if (method.equals("deleteById")) {
					resp.setContentType("text/html;charset=utf-8");
					// 获取用户组ID
					int id = Integer.valueOf(req.getParameter("id").toString());
					
					boolean flag = false;
					
					//根据ID获取group对象
					GroupInfo info=GroupServices.selectById(id);
					
					// The group is loaded before deletion so its name is still available to build
					// the HDFS path afterwards. An unknown id aborts through the exception.
					if(info == null){
						throw new NullPointerException();
					}
					
					//获取所有用户所属的用户组ID
					List<String> groups = UserServices.selectGroupsById();
					// 将ID转为Set<String>集合
					if (groups != null && groups.size() > 0) {
						// Each entry holds one user's comma-separated group IDs; they are
						// flattened into a set, skipping empty pieces. For example, entries "1,3"
						// and "3," give {1, 3}, so deleting group 3 is refused while deleting
						// group 2 proceeds.
						Set<String> sets = new HashSet<String>();
						for (int i = 0; i < groups.size(); i++) {
							String ids = groups.get(i);
							if (StringUtils.isNotBlank(ids)) {
								String[] arr = ids.split(",");
								for (int j = 0; j < arr.length; j++) {
									if (StringUtils.isNotBlank(arr[j])) {
										sets.add(arr[j]);
									}
								}
							}
						}
						// 如果包含当前用户组，不允许删除
						if (sets.contains(String.valueOf(id))) {
							resp.setContentType("text/html;charset=utf-8");
							resp.getWriter()
									.write("<script>alert('该用户组下还有其他用户,请确保用户组下无其他用户再删除');location.href='group?method=index';</script>");
							return;
						}
					}

					//如果没有用户引用该组，则删除当前组
					flag = GroupServices.deleteById(id);
					// The HDFS directory is removed only after the row delete succeeds. A failed
					// delete leaves both in place and shows an alert that returns to the list.
					if (flag) {
						String hdfs_base_path = SystemProperties
								.getInstance().get("hdfs_base_path");
						HdfsUtil.getInstance().delete(
								hdfs_base_path + "/" + info.getName(),
								true);

						resp.sendRedirect("group?method=index");
					} else {
						resp.getWriter()
								.write("<script>alert('删除用户组失败');location.href='group?method=index';</script>");
					}

				} else if (method.equals("totalValidate")) {
					String total = req.getParameter("total");
					logger.info("total = " + total);

					String group_total_size = SystemProperties.getInstance()
							.get("group_total_size");

					// Both values are whole gigabytes compared as integers. For example, a total
					// of 600 against a group_total_size of 500 yields the error reply, while equal
					// values pass. A missing or non-numeric value throws NumberFormatException.
					if (Integer.valueOf(total) > Integer
							.valueOf(group_total_size)) {
						NodeServlet.write(resp, "{\"error\":\"超出最大空间范围,最大："
								+ group_total_size + "GB！\"}");
					} else {
						NodeServlet.write(resp, "{\"ok\":\"空间大小验证成功！\"}");
					}

				} else {
					throw new ServletException("servlet_method_not_found");
				}
			}

		} catch (Exception e) {
			// Every exception, including the ServletException thrown for an unknown method, is
			// wrapped in a new ServletException after its stack trace is printed.
			e.printStackTrace();
			throw new ServletException(e);
		}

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
	 * Prints the used-space percentage for a fixed pair of byte counts, 18.87% in an English
	 * locale. It then prints 2.4 rounded half-up to scale 0, which is 2.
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

		System.out.println(new BigDecimal("2.4").setScale(0, BigDecimal.ROUND_HALF_UP));

	}

	/**
	 * Formats a byte count with a binary-scaled unit. The bracket is picked by comparing against
	 * 1024, 2^20, 2^30, 2^40, 2^50 and 2^60; the value is divided by the bracket's base, rounded
	 * up to two decimals, and the unit's string form is appended. Counts of 2^60 and above are
	 * returned as plain digits with no unit.
	 */
	private static String cacl(long size) {
		BigDecimal f = new BigDecimal(size);
		BigDecimal m = null;
		BigDecimal r = null;

		Unit unit = null;

		long b = 1024;
		long kb = 1024 * 1024;
		// 1024*1024*1024 still fits in an int, but the larger bases need the long literal 1024l
		// before the product leaves the int range.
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

		r = f.divide(m, 2, BigDecimal.ROUND_UP);

		// floatValue drops trailing zeros, so an exact 2.00 prints as 2.0.
		return r.floatValue() + unit.toString();
	}

}
