/*
 * Handles dashboard panel actions chosen by the "method" parameter: saving a panel's style, adding
 * a panel, deleting a panel, and deleting a chart. The write actions answer "0" on success. The
 * index, edit, changeOnLine and changeStatus methods do nothing and send no body. An unknown
 * non-blank method throws a ServletException.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.PanelServices;
import com.belratix.realTime.services.db.bean.PanelInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PanelServlet extends HttpServlet implements Container {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(PanelServlet.class);

	
	static final String index = "index";
	static final String changeOnLine = "changeOnLine";
	static final String changeStatus = "changeStatus";//修改图表状态
	static final String savePanelStyleFunc = "savePanelStyleFunc";//修改panel样式和函数
	static final String deletePanel = "deletePanel";//删除panel
	
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		
		
		String method = req.getParameter("method");
		logger.info("method="+method);
	
		if(!StringUtils.isBlank(method)){
			if(method.equals(index) || method.equals("edit")){	//	首页和编辑不做处理
				
			}else if(method.equals(savePanelStyleFunc)){//保存panel样式和函数
				String style = req.getParameter("style");
				logger.info("style="+style);
				PanelInfo info = new PanelInfo();
				// The style parameter is a JSON text whose "id" field names the panel. The whole
				// text is stored as the style, so {"id":"12",...} updates panel 12 with that full
				// string.
				info.setId(Integer.valueOf(JSON.parseObject(style).getString("id")));//panel id
				info.setStyle(style);
				PanelServices.updateStyle(info);
				resp.getWriter().write("0");
			}else if(method.equals("save")){		//	保存图表
				String html = req.getParameter("html");
				String chartId = req.getParameter("chartId");
				PanelInfo panel = new PanelInfo();
				// An empty or missing name is stored as the literal "name". dashBoardId is
				// required, since Integer.valueOf fails on null, while chartId is set only when
				// given.
				panel.setName(StringUtils.defaultIfEmpty(req.getParameter("name"), "name"));
				panel.setDashBoardId(Integer.valueOf(req.getParameter("dashBoardId")));
				if(StringUtils.isNotBlank(chartId)){
					panel.setChartId(Integer.valueOf(chartId));
				}
				panel.setHtml(html);
				logger.info(panel);
				PanelServices.insert(panel);
				resp.getWriter().write("0");
				
			}else if (method.equals("deleteById")) {//根据ID删除图表
				String id = req.getParameter("id");
				if(StringUtils.isBlank(id)){
					throw new NullPointerException("id is null");
				}
				// This branch deletes a chart, not a panel, and then redirects to the chart
				// listing page.
				ChartServices.deleteById(Integer.valueOf(id));//删除图表
				resp.sendRedirect("chart?method=index2");
			}else if (method.equals(changeOnLine) || method.equals(changeStatus)) {
				
			}else if (method.equals(deletePanel)){
				String panelid = req.getParameter("panelid");//编号
				// A blank panelid throws a NullPointerException instead of sending a status code.
				if(StringUtils.isBlank(panelid)){
					throw new NullPointerException();
				}
				PanelServices.deleteById(Integer.valueOf(panelid));
				resp.getWriter().write("0");
			}else{
				throw new ServletException("servlet_method_not_found");
			}
		}
		
		
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST uses the same dispatch as GET.
		doGet(req, resp);
	}

}
