/*
 * Holds one dashboard panel: int ids for the panel, its dashboard and its chart, which read 0
 * until set, plus name, html and style as plain Strings passed through without escaping or checks.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Panel of a dashboard (t_panel).
 */
public class PanelInfo {

	private int id;
	private String name;
	private int dashBoardId;
	private int chartId;
	private String html;
	private String style;

	public PanelInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDashBoardId() {
		return dashBoardId;
	}

	public void setDashBoardId(int dashBoardId) {
		this.dashBoardId = dashBoardId;
	}

	public int getChartId() {
		return chartId;
	}

	public void setChartId(int chartId) {
		this.chartId = chartId;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Override
	public String toString() {
		// html and style are printed raw and in full, so any markup appears verbatim in this
		// output.
		return "PanelInfo [id=" + id + ", name=" + name + ", dashBoardId=" + dashBoardId + ", chartId=" + chartId + ", html=" + html + ", style=" + style + "]";
	}
}
