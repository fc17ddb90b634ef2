/*
 * Holds process-wide static caches shared by all callers: a datasource list reloaded from
 * DatasourceServices, and many fixed code-to-label tables filled once by the static initializers
 * when the class loads. loadAll runs each loader once on the caller's thread and then starts a
 * daemon thread that repeats the datasource, org and index loads every ten minutes. Only one
 * refresh thread is kept in refreshThread, under the class lock. The KeyValue lists keep insertion
 * order for display, while the HashMap tables do not.
 */
package com.belratix.realTime.services.core;

import com.belratix.realTime.services.core.bean.IndexInfo;
import com.belratix.realTime.services.db.DatasourceServices;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.ProjectInfo;
import com.belratix.realTime.services.db.bean.WebLogInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class DataCache {
	static Logger logger = Logger.getLogger(DataCache.class);
	/**
	 * CopyOnWriteArrayList lets readers iterate a snapshot that a reload running on the refresh
	 * thread does not change under them.
	 */
	public static List<DatasourceInfo> datasource = new CopyOnWriteArrayList<DatasourceInfo>();
	public static Map<String, List<ProjectInfo>> orgMap = new HashMap<String, List<ProjectInfo>>();
	public static final IndexInfo indexInfo = new IndexInfo();
	/**
	 * Each trigger type key maps to its own name, so a lookup here acts as a membership check on
	 * the four types put in the first static block.
	 */
	public static final Map<String, String> triggerMap = new HashMap<String, String>();// 下一批触发类型
	@Deprecated
	public static final Map<String, String> CHARSET_MAP = new HashMap<String, String>();// 字符编码

	/**
	 * Created eagerly during class initialization; getInstance hands back this same object on
	 * every call.
	 */
	static DataCache instance = new DataCache();
	public static String version;

	public static DataCache getInstance() {
		return instance;
	}

	/**
	 * Queries into a new list before touching the cache, so if selectList throws, the cached
	 * entries stay as they were; a null result makes the LinkedList constructor throw
	 * NullPointerException, with the same effect.
	 */
	public void loadDatasource() throws ServletException {
		List<DatasourceInfo> fresh = new LinkedList<DatasourceInfo>(DatasourceServices.selectList());
		// The list object is refilled in place rather than replaced, so code holding a reference
		// to datasource sees the new entries.
		datasource.clear();
		datasource.addAll(fresh);
	}

	private void loadProjectList() throws SQLException {

	}

	/**
	 * Only writes the current orgMap to the debug log; it does not change the map.
	 */
	public void loadOrg() {
		logger.debug("===orgMap==" + orgMap);
	}

	public void loadIndexData() {

	}

	static {
		// Each charset name maps to itself, with the same letter case as given; HashMap lookups
		// are case-sensitive, so "UTF-8" is not a key here.
		CHARSET_MAP.put("utf-8", "utf-8");
		CHARSET_MAP.put("GBK", "GBK");
		CHARSET_MAP.put("GB2312", "GB2312");
		CHARSET_MAP.put("ISO-8859-1", "ISO-8859-1");
		CHARSET_MAP.put("Unicode", "Unicode");

		triggerMap.put("socket", "socket");
		triggerMap.put("email", "email");
		triggerMap.put("sms", "sms");
		triggerMap.put("hdfs", "hdfs");

	}

	/************************** 其他缓存项 *****************************/
	/**
	 * 判断text字段 选择字段的 分隔符
	 */
	public static final List<KeyValue> splitMap = new LinkedList<KeyValue>();
	/**
	 * 判断text字段 选择字段的 分隔符对应的sqoop导入语句参数
	 */
	public static final List<KeyValue> splitToSqoopMap = new LinkedList<KeyValue>();
	/**
	 * 判断text字段 选择字段的 分隔符对应的TO_HBASE语句参数
	 */
	public static final List<KeyValue> toHbaseSplitMap = new LinkedList<KeyValue>();
	/**
	 * 字段类型
	 */
	public static final Map<String, String> fieldSettingMap = new HashMap<String, String>();
	/**
	 * 真实数据来源类型
	 */
	public static final Map<String, String> sourceMap = new HashMap<String, String>();
	/**
	 * 真实数据来源任务状态
	 */
	public static final Map<String, String> statusMap = new HashMap<String, String>();
	/**
	 * 真实数据来源连接方式
	 */
	@Deprecated
	public static final Map<String, List<DsConn>> dsConnMap = new HashMap<String, List<DsConn>>();

	public static final Map<String, List<DsConn>> conn_ftp = new HashMap<String, List<DsConn>>();

	@Deprecated
	public static final Map<String, String> taskStatus = new HashMap<String, String>();
	public static final List<KeyValue> taskOnline = new LinkedList<KeyValue>();
	public static final List<KeyValue> taskPriority = new LinkedList<KeyValue>();

	public static final List<KeyValue> runStatus = new LinkedList<KeyValue>();
	/**
	 * 任务类型
	 */
	public static final Map<String, String> taskType = new HashMap<String, String>();
	/**
	 * 定时类型
	 */
	public static final List<KeyValue> cronList = new LinkedList<KeyValue>();
	/**
	 * range类型
	 */
	public static final List<KeyValue> ftp_range_type = new LinkedList<KeyValue>();
	/**
	 * 数据连接类型
	 */
	public static final List<KeyValue> chartConnType = new LinkedList<KeyValue>();
	public static final List<KeyValue> chartFuncList = new LinkedList<KeyValue>();
	/**
	 * 图形类型
	 */
	public static final List<KeyValue> chartTypeList = new LinkedList<KeyValue>();
	/**
	 * 监控类型
	 */
	public static final List<KeyValue> monitorList = new LinkedList<KeyValue>();
	/**
	 * 聚合函数
	 */
	public static final List<KeyValue> polymerizationList = new LinkedList<KeyValue>();
	/**
	 * 监控方式
	 */
	public static final List<KeyValue> monitorTypeList = new LinkedList<KeyValue>();
	/**
	 * 字符集
	 */
	public static final List<KeyValue> charsetList = new LinkedList<KeyValue>();
	/**
	 * 分析方法
	 */
	public static final List<KeyValue> analyticsMethodList = new LinkedList<KeyValue>();
	/**
	 * udc
	 */
	public static final List<KeyValue> udcTypeList = new LinkedList<KeyValue>();
	/**
	 * udc 状态
	 */
	public static final List<KeyValue> udcStatusList = new LinkedList<KeyValue>();

	/**
	 * nodeType
	 */
	public static final List<KeyValue> nodeTypeList = new LinkedList<KeyValue>();
	/**
	 * 路由
	 */
	public static final List<KeyValue> routeTypeList = new LinkedList<KeyValue>();
	/**
	 * 输入框类型
	 */
	public static final List<KeyValue> pamTypeList = new LinkedList<KeyValue>();

	/**
	 * estype
	 */
	public static final List<KeyValue> esTypeList = new LinkedList<KeyValue>();
	public static final List<KeyValue> unitMap = new LinkedList<KeyValue>();
	public static final List<KeyValue> maxMin = new LinkedList<KeyValue>();
	
	/**
	 * CPU资源下拉框
	 */
	public static final List<KeyValue> cpuResources = new LinkedList<KeyValue>();
	
	public static final BlockingQueue<WebLogInfo> webLogQueue = new LinkedBlockingQueue<WebLogInfo>();


	static {
		// "\\t" in Java source is the two characters backslash and t, not a tab character; "REGX"
		// stands for a regular expression rather than a literal separator.
		splitMap.add(new KeyValue("\\t", "tab键"));
		splitMap.add(new KeyValue(" ", "空格"));
		splitMap.add(new KeyValue(",", "逗号"));
		splitMap.add(new KeyValue("REGX", "正则表达式"));

		// The "custom" entry carries no separator of its own; the key only marks the choice.
		splitToSqoopMap.add(new KeyValue("\\t", "tab键"));
		splitToSqoopMap.add(new KeyValue(",", "逗号"));
		splitToSqoopMap.add(new KeyValue("custom", "自定义分隔符"));

		toHbaseSplitMap.add(new KeyValue("split", "分隔符"));
		toHbaseSplitMap.add(new KeyValue("reg", "正则表达式"));

		// HashMap does not keep insertion order, so iterating these tables may list entries in any
		// order; the KeyValue lists are used where order matters.
		fieldSettingMap.put("Text", "文本");
		fieldSettingMap.put("String", "字符串");
		fieldSettingMap.put("Integer", "数值");
		fieldSettingMap.put("Double", "浮点型");
		fieldSettingMap.put("Datetime", "时间");
		fieldSettingMap.put("Timestamp", "长整型");

		sourceMap.put("upload", "文件上传");
		sourceMap.put("offLine", "离线数据");
		sourceMap.put("realTime", "实时数据");

		statusMap.put("add", "新增");
		statusMap.put("running", "正在获取");
		statusMap.put("success", "获取成功");
		statusMap.put("timeout", "获取超时");
		statusMap.put("faild", "获取失败");

		// dsConnMap is keyed by the sourceMap codes "offLine" and "realTime"; "upload" gets no
		// entry, so dsConnMap.get("upload") returns null.
		List<DsConn> offLineConnList = new LinkedList<DsConn>();
		offLineConnList.add(new DsConn("ftp", "FTP数据获取", "从远程FTP获取数据"));
		offLineConnList.add(new DsConn("scp", "scp数据获取", "从远程scp获取数据"));
		offLineConnList.add(new DsConn("MySql", "MySql数据库连接", "从MySql数据库获取数据"));
		offLineConnList.add(new DsConn("Oracle", "Oracle数据库获取", "从Oracle数据库获取数据"));

		List<DsConn> realTimeConnList = new LinkedList<DsConn>();
		realTimeConnList.add(new DsConn("logstash", "logstash实时数据获取", "logstash实时数据获取"));
		realTimeConnList.add(new DsConn("flume", "flume实时数据获取", "flume实时数据获取"));
		realTimeConnList.add(new DsConn("localMonitor", "本地文件/目录监测", "本地文件/目录监测"));
		realTimeConnList.add(new DsConn("remoteMonitor", "远程文件监测", "远程文件监测"));
		realTimeConnList.add(new DsConn("localScript", "本机脚本", "本机脚本"));
		realTimeConnList.add(new DsConn("tcp", "TCP实时监听", "TCP实时监听"));
		realTimeConnList.add(new DsConn("udp", "UDP实时监听", "UDP实时监听"));

		dsConnMap.put("offLine", offLineConnList);
		dsConnMap.put("realTime", realTimeConnList);
		/****************************** ftp连接 ******************************/
		List<DsConn> ftpConnList = new LinkedList<DsConn>();
		ftpConnList.add(new DsConn("PassiveFtp", "FTP被动模式(Passive) ", "从远程FTP获取数据"));
		ftpConnList.add(new DsConn("ActiveFtp", "FTP主动模式(Active)", "从远程FTP获取数据"));
		ftpConnList.add(new DsConn("scp", "scp数据获取", "从远程scp获取数据"));
		List<DsConn> databaseConnList = new LinkedList<DsConn>();
		databaseConnList.add(new DsConn("MySql", "MySql数据库连接", "从MySql数据库获取数据"));
		databaseConnList.add(new DsConn("Oracle", "Oracle数据库连接", "从Oracle数据库获取数据"));
		databaseConnList.add(new DsConn("SqlServer", "SqlServer数据库连接", "从SqlServer数据库获取数据"));
		databaseConnList.add(new DsConn("db2", "db2数据库连接", "从db2数据库获取数据"));
		List<DsConn> hbaseConnList = new LinkedList<DsConn>();
		hbaseConnList.add(new DsConn("Hbase", "hbase连接", "从hbase获取数据"));

		// Groups connection types by category; "scp" sits under "ftp" here.
		conn_ftp.put("ftp", ftpConnList);
		conn_ftp.put("database", databaseConnList);
		conn_ftp.put("hbase", hbaseConnList);
		/***************************************************************/
		taskStatus.put("add", "新增");
		taskStatus.put("running", "正在运行");
		taskStatus.put("stoped", "已停止");

		// Online-state codes for tasks, in the order they are listed for selection.
		taskOnline.add(new KeyValue("add", "新增"));
		taskOnline.add(new KeyValue("on", "已上线"));
		taskOnline.add(new KeyValue("off", "已下线"));

		taskPriority.add(new KeyValue("high", "高"));
		taskPriority.add(new KeyValue("middle", "中"));
		taskPriority.add(new KeyValue("low", "低"));

		runStatus.add(new KeyValue("running", "运行"));
		runStatus.add(new KeyValue("stoped", "停止"));

		taskType.put("dataSource", "数据源任务");
		taskType.put("analysis", "分析任务");

		// Three schedule modes: manual, real-time and cron-based.
		cronList.add(new KeyValue("shoudong", "手动"));
		cronList.add(new KeyValue("second", "实时"));
		cronList.add(new KeyValue("crontab", "定时任务"));

		ftp_range_type.add(new KeyValue("none", "无"));
		ftp_range_type.add(new KeyValue("fix", "固定"));
		ftp_range_type.add(new KeyValue("dynamic", "动态"));

		chartConnType.add(new KeyValue("ana", "分析结果"));

		// 图形编辑 函数处理方式
		chartFuncList.add(new KeyValue("old", "原样显示"));
		// The same code can mean different things in different lists: "count" here is a plain
		// count, while in polymerizationList it is labelled distinct count.
		chartFuncList.add(new KeyValue("count", "计数"));
		chartFuncList.add(new KeyValue("sum", "求和"));
		chartFuncList.add(new KeyValue("avg", "平均"));
		chartFuncList.add(new KeyValue("max", "最大"));
		chartFuncList.add(new KeyValue("min", "最小"));

		// 图形编辑 图形类型
		chartTypeList.add(new KeyValue("spline", "实时折线图"));
		chartTypeList.add(new KeyValue("pie", "饼图"));
		chartTypeList.add(new KeyValue("bar", "柱状图"));
		chartTypeList.add(new KeyValue("twoPie", "圈饼图"));
		chartTypeList.add(new KeyValue("multiLine", "多维趋势图"));
		chartTypeList.add(new KeyValue("tagCloud", "标签云"));
		chartTypeList.add(new KeyValue("bubbl", "气泡图"));
		chartTypeList.add(new KeyValue("column", "水平柱状图"));
		chartTypeList.add(new KeyValue("original", "原样列表展示"));

		// 监控方案 监控状态
		monitorList.add(new KeyValue("searchCount", "记录数监控"));
		monitorList.add(new KeyValue("colmPolymery", "按某字段的聚合值"));

		// 监控方案 聚合函数
		polymerizationList.add(new KeyValue("sum", "求和"));
		polymerizationList.add(new KeyValue("avg", "平均"));
		polymerizationList.add(new KeyValue("max", "最大"));
		polymerizationList.add(new KeyValue("min", "最小"));
		polymerizationList.add(new KeyValue("count", "去重计数"));

		// 监控方案 监控方式
		monitorTypeList.add(new KeyValue("es", "es"));
		monitorTypeList.add(new KeyValue("hbase", "hbase"));

		// 字符集
		charsetList.add(new KeyValue("UTF-8", "UTF-8"));
		// Upper-case "UTF-8" here differs from the lower-case "utf-8" key in CHARSET_MAP, so a
		// code taken from this list will not match that map directly.
		charsetList.add(new KeyValue("GBK", "GBK"));
		charsetList.add(new KeyValue("ISO-8859-1", "ISO-8859-1"));
		charsetList.add(new KeyValue("GB2312", "GB2312"));
		charsetList.add(new KeyValue("Unicode", "Unicode"));

		// 分析方法
		analyticsMethodList.add(new KeyValue("sqlAnd", "SQL分析"));

		// udc分类
		udcTypeList.add(new KeyValue("singleShell", "单机shell"));
		udcTypeList.add(new KeyValue("singleJar", "单机jar"));
		udcTypeList.add(new KeyValue("sparkJar", "sparkJar"));

		// udc状态
		udcStatusList.add(new KeyValue("online", "启用"));
		udcStatusList.add(new KeyValue("offline", "禁用"));

		nodeTypeList.add(new KeyValue("node", "node"));
		nodeTypeList.add(new KeyValue("elasticsearch", "elasticsearch"));
		// 路由类型
		routeTypeList.add(new KeyValue("all", "全部到目录"));
		routeTypeList.add(new KeyValue("diff", "按文件名条件到不同的目录"));

		pamTypeList.add(new KeyValue("String", "输入框(input)"));
		pamTypeList.add(new KeyValue("hdfspath", "路径(hdfspath)"));
		pamTypeList.add(new KeyValue("textarea", "文本框(textarea)"));
		pamTypeList.add(new KeyValue("select", "下拉框(select)"));
		pamTypeList.add(new KeyValue("password", "密码框(password)"));

		// Key and label differ: "text" is shown as string, while "string" is shown as the
		// tokenized string type, so callers must match by key, not label.
		esTypeList.add(new KeyValue("text", "string"));
		esTypeList.add(new KeyValue("string", "string(分词)"));
		esTypeList.add(new KeyValue("integer", "integer"));
		esTypeList.add(new KeyValue("date", "date"));
		esTypeList.add(new KeyValue("long", "long"));
		esTypeList.add(new KeyValue("double", "double"));
		esTypeList.add(new KeyValue("boolean", "boolean"));

		maxMin.add(new KeyValue("max", "最大"));
		maxMin.add(new KeyValue("min", "最小"));

		unitMap.add(new KeyValue("GB", "GB"));
		// Builds 120 entries with keys "1" to "120" and labels such as "8核" for i = 8; the bound
		// is inclusive.
		int num = 120;
		for (int i = 1; i <= num; i++) {
			String cpu = String.valueOf(i);
			cpuResources.add(new KeyValue(cpu, cpu + "核"));
		}
	}

	/**
	 * Guarded by the DataCache.class lock in loadAll and holds only the most recently started
	 * refresh thread.
	 */
	private static Thread refreshThread;

	/**
	 * The first load runs on the caller's thread, so its exceptions reach the caller. Each call
	 * also starts a new refresh thread and interrupts the previous one, which then ends.
	 */
	public void loadAll() throws Exception {
		// These loads run in this order before any thread starts; if one throws, no new refresh
		// thread is created and the previous one keeps running.
		loadDatasource();
		loadOrg();
		loadIndexData();
		// loadProjectList runs only here, never in the refresh loop.
		loadProjectList();

		// 守护线程 每10分钟自动装载,异常跳过
		Thread tt = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sleeps before each pass, so the first background reload happens ten minutes
				// after loadAll returns.
				while (true) {
					try {
						// 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
						Thread.sleep(10 * 60 * 1000);
					} catch (InterruptedException e) {
						// An interrupt ends the thread.
						Thread.currentThread().interrupt();
						return;
					}
					// A failed datasource reload is printed and the loop goes on; loadOrg and
					// loadIndexData are outside this try, so a runtime exception from them ends
					// the thread.
					try {
						loadDatasource();
					} catch (Exception e) {
						e.printStackTrace();
					}
					loadOrg();
					loadIndexData();
				}
			}
		});
		// A daemon thread does not keep the JVM alive at shutdown.
		tt.setDaemon(true);
		tt.setName("DataCache");
		// The lock makes swapping threads atomic, so two concurrent loadAll calls cannot both
		// leave their thread registered.
		synchronized (DataCache.class) {
			if (refreshThread != null) {
				// The old thread stops at its next sleep; an interrupt that arrives during a
				// reload keeps the flag set, so that sleep throws at once.
				refreshThread.interrupt();
			}
			refreshThread = tt;
			// Started inside the lock, so refreshThread always names a thread that has been
			// started.
			tt.start();
		}
	}

}
