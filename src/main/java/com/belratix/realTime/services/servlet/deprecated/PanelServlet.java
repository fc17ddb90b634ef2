/*
 * Handles panel actions chosen by the method parameter. save inserts a panel holding chart HTML,
 * savePanelStyleFunc stores a JSON style, and deletePanel removes a panel; each of these answers
 * with the text 0. deleteById removes a chart and redirects to the dashboard list. Blank, index,
 * edit, changeOnLine and changeStatus reach branches that do nothing, so the response stays empty,
 * and any other value throws.
 */
package com.belratix.realTime.services.servlet.deprecated;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.PanelServices;
import com.belratix.realTime.services.db.bean.PanelInfo;
import com.belratix.realTime.services.servlet.Container;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 描述: 看板接口
 * 
 */
@Deprecated
public class PanelServlet extends HttpServlet implements Container {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(PanelServlet.class);

	static final String index = "index";
	
	static final String changeOnLine = "changeOnLine";// 切换上下线状态
	
	static final String changeStatus = "changeStatus";// 切换状态
	
	static final String savePanelStyleFunc="savePanelStyleFunc";
	
	static final String deletePanel="deletePanel";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String method = req.getParameter("method");
		logger.info("method=" + method);
		if (StringUtils.isBlank(method)) {

		}else if(method.equals("index") 
				|| method.equals("edit")){
			
		}
		else if (method.equals("save")) {
			//图表的HTML
			String html = req.getParameter("html");
			String chartId=req.getParameter("chartId");
			PanelInfo panel=new PanelInfo();
			panel.setName("name");
			// dashBoardId is required: a missing or non-numeric value makes Integer.valueOf throw
			// before the insert. chartId is set only when present, and the name is always the
			// literal text name.
			panel.setDashBoardId(Integer.valueOf(req.getParameter("dashBoardId")));
			if(StringUtils.isNotBlank(chartId)){
				panel.setChartId(Integer.valueOf(chartId));	
			}
			panel.setHtml(html);
		
			logger.info(panel);
			
			PanelServices.insert(panel);
			
			resp.getWriter().write("0");
			
		} 
		else if (method.equals(savePanelStyleFunc)) {
			String style=req.getParameter("style");
			logger.info("style="+style);
			PanelInfo info=new PanelInfo();
			// The style parameter must be a JSON object whose id field names the panel; the whole
			// JSON text is stored as that panel's style.
			JSONObject json=JSON.parseObject(style);
			info.setId(Integer.valueOf(json.getString("id")));
			info.setStyle(style);
			PanelServices.updateStyle(info);
			resp.getWriter().write("0");
		}
		else if (method.equals("deleteById")) {
			String id = req.getParameter("id");
			if (StringUtils.isBlank(id)) {
				throw new NullPointerException("id is null");
			}
			// This deletes through ChartServices, so the id is a chart id rather than a panel id.
			ChartServices.deleteById(Integer.valueOf(id));
			resp.sendRedirect("dashBoard?method=index2");
		} 
		else if (method.equals(changeOnLine) || method.equals(changeStatus)) {
			
		}
		else if (method.equals(deletePanel)) {
			String panelid = req.getParameter("panelid");
			if(StringUtils.isBlank(panelid)){
				throw new NullPointerException();
			}
			PanelServices.deleteById(Integer.valueOf(panelid));
			resp.getWriter().write("0");
		} 
		else {
			throw new ServletException("servlet_method_not_found");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
