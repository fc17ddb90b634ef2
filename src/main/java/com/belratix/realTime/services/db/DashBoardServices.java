/*
 * Fetches one page of saved reports by running curl against the Elasticsearch _search endpoint
 * through ShellUtils, then joins the output into one JSON text and turns each hit into a map of
 * id, title, user and group. The page list and the hit total are written back into the caller's
 * PagerModel, which is also returned.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.ShellUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Saved reports: the Kibana dashboards stored in the Elasticsearch index search-int, type
 * dashboard (document id = title), the same documents DashBoardServlet.deleteReport removes.
 */
public class DashBoardServices extends CommonServices {

	static Logger logger = Logger.getLogger(DashBoardServices.class);

	static final String dashboardPath = "/search-int/dashboard/";

	/**
	 * 分页查询报表。list中每项为Map：id(=title)、title、user、group；索引不存在时为空列表。
	 * 
	 * @throws ServletException
	 */
	public static PagerModel loadDashboard(int uid, PagerModel pm) throws ServletException {
		logger.info("loadDashboard uid=" + uid + ",offset=" + pm.getOffset());
		// Paging goes into the query string: offset 20 and page size 10 give
		// _search?from=20&size=10.
		String curl = "curl -s -XGET '" + SystemProperties.esHttp + dashboardPath + "_search?from=" + pm.getOffset()
				+ "&size=" + pm.getPageSize() + "'";
		List<String> lines = ShellUtils.exec(curl);
		// A null line list is treated as a failed command and becomes a ServletException carrying
		// the curl text.
		if (lines == null) {
			throw new ServletException("查询报表失败：" + curl);
		}
		// Lines are joined with no separator, so a multi-line response parses as one JSON
		// document.
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			out.append(line);
		}

		List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		int total = 0;
		try {
			JSONObject json = JSON.parseObject(out.toString());
			JSONObject hits = json == null ? null : json.getJSONObject("hits");
			if (hits == null) {
				// search-int 还没有报表时ES返回404(IndexMissingException)
				logger.warn("loadDashboard: " + out);
			} else {
				// total counts all matching hits in the index, not just this page.
				total = hits.getIntValue("total");
				JSONArray array = hits.getJSONArray("hits");
				for (int i = 0; array != null && i < array.size(); i++) {
					JSONObject hit = array.getJSONObject(i);
					JSONObject source = hit.getJSONObject("_source");
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("id", hit.getString("_id"));
					// A hit with no title in _source falls back to its _id.
					item.put("title", source != null && source.containsKey("title") ? source.getString("title") : hit.getString("_id"));
					item.put("user", source == null ? null : source.getString("user"));
					item.put("group", source == null ? null : source.getString("group"));
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		pm.setList(list);
		pm.setTotal(total);
		// Runs last, after both list and total are set on pm.
		pm.cacl();
		return pm;
	}
}
