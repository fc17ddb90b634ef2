/*
 * Holds string constants shared by the servlets that implement this interface: module names,
 * values of the method request parameter, JSP page names, session attribute keys, message keys and
 * error page paths. Interface fields are implicitly public static final, so implementing classes
 * use them unqualified. A class may hide one with its own field of the same name.
 */
package com.belratix.realTime.services.servlet;

/**
 * 一些常量的存放处<br>
 */
public interface Container {

	//-------------------页面路径常量------------
	String module_role = "role";
	String module_group = "group";
	String module_project = "project";
	String module_datasources = "datasources";
	String module_report = "report";
	String module_analytics = "analytics";
	String module_configure = "configure";
	String module_server = "server";
	String module_task = "task";
	String module_node = "node";
	String module_keyvalue = "keyvalue";
	@Deprecated
	String module_taskGroup = "taskGroup";
	String module_search = "search";
	String module_dashBoard = "dashBoard";

	String module_anaDashBoard = "anaDashBoard";
	String module_chart = "chart";

	String module_manage = "manage";
	String module_manage_user = "manage_user";
	String module_manage_upgrade = "manage_upgrade";
	String module_user = "user";
	String module_monitor = "monitor";
	String module_trigger = "trigger";


	String module_connConf = "connConf";
	String module_triggerHistory = "triggerHistory";
	String module_flow = "flow";
	String module_flowStatus = "flowStatus";
	String module_udc = "udc";
	String module_script = "script";
	String module_es = "es";

	/**
	 * Path prefix of the user-facing JSP folders, matching the /user/connConf/ pages the
	 * connection servlet forwards to.
	 */
	String path_user = "/user/";




	/**
	 * Values the servlets compare against the method parameter. select and save also serve as
	 * privilege names that other actions are mapped onto; for example, testLink is checked as
	 * select. add holds "toAdd", not "add".
	 */
	String  index = "index";
	String  add = "toAdd";
	String  edit = "edit";
	String  insert = "insert";
	String  update = "update";
	String  delete = "delete";
	String  deleteById = "deleteById";
	String  save = "save";
	String  selectById = "selectById";
	String  select = "select";
	/**
	 * Bare JSP file names, without any folder.
	 */
	String  page_index = "index.jsp";
	String  page_edit = "edit.jsp";

	//-------------------页面路径常量--------------------


	//--------------------session常量--------------------
	String session_userPrivilegeMenus="session_userPrivilegeMenus";
	String session_userPrivilegeBtns="session_userPrivilegeBtns";
	String session_indexPrivilegeBtns="session_indexPrivilegeBtns";
	String session_pagePrivilegeBtns="session_pagePrivilegeBtns";
	String session_hdfsSavePrivilege="session_hdfsSavePrivilege";
	String session_hdfsDeletePrivilege="session_hdfsDeletePrivilege";


	/**
	 * Key of the logged-in UserInfo; both servlets redirect to /login.jsp when it is absent.
	 */
	String session_userInfo = "session_userInfo";
	String session_userIp = "session_userIp";
	String session_afterUserInfo = "session_afterUserInfo";
	String session_datasourcesInfo = "session_datasourcesInfo";
	String session_projectList = "session_projectList";
	/**
	 * Holds the ChartInfo that the dashboard save action fills in and stores, so that action needs
	 * it already present in the session.
	 */
	String session_insert_chart = "session_insert_chart";
	String session_loginBeforeUid = "session_loginBeforeUid";
	String session_loginBeforeUrl = "session_loginBeforeUrl";
	String session_flowList = "session_flowList";
	
	String session_ftpList = "session_ftpList";//ftp配置
	String session_scpList = "session_scpList";//scp配置

	String session_mysqlList = "session_mysqlList";
	String session_oracleList = "session_oracleList";
	String session_dataBaseList = "session_dataBaseList";
	String session_hbaseList = "session_hbaseList";
	String session_udcList="session_udcList";
	String session_esIndexList = "session_esIndexList";
	String session_udsList = "session_udsList";


	String session_hdfsMenus = "session_hdfsMenus";
	String session_leftTreeTopId = "session_leftTreeTopId";
	String session_charsetList = "session_charsetList";

	String session_userInfoIndex = "session_userInfoIndex";
	String session_userSpaceIndex = "session_userSpaceIndex";
	String session_userHbaseIndex = "session_userHbaseIndex";

	String session_userEsInfoIndex = "session_userEsInfoIndex";
	String session_userFavorites = "session_userFavorites";



	//---------------------session常量-------------------


	//----------------------其它常量--------------------

	String servlet_method_not_found = "servlet_method_not_found";
	
	String  session_configure_fileName = "session_configure_fileName";
	String  session_configure_updateCount = "session_configure_updateCount";
	String  session_configure_errorMessage = "session_configure_errorMessage";
	
	String session_defaultHdfsRoot = "session_defaultHdfsRoot";
	 
	String session_esShareList = "session_esShareList";
	
	String session_hdfsGlobalBtnPrivilege = "session_hdfsGlobalBtnPrivilege";
	String session_installInfo = "session_installInfo";

	//----------------------其它常量--------------------



	String ERROR_PAGE_403 = "/resources/403.jsp";
	String ERROR_PAGE_404 = "/resources/404.jsp";
	String ERROR_PAGE_500 = "/resources/500.jsp";
	
}
