/*
 * Test/CI helper, not project code: stand-in for the work of the yict engine, driven by the yict stand-in
 * (Hosts.NodeAgent). It writes what the app reads from the engine into the app's database, reached through the
 * settings the app pushes to the back end (jdbc.darwin.* in <darwin conf>/biz/api/jdbc.properties, where the
 * WebAPI stand-in lands them):
 * - t_flowStatus: a run of a flow's period (manual_process run, or each period of recover_period by the flow's
 *   cron as on_process sent it) is a 'running' row per active component, ended 'success' after runMillis;
 *   manual_process kill ends the period's running rows as 'killed'.
 * - t_triggerHistory / t_triggerItemHistory: while a trigger is online (on_alert until off_alert), each time its
 *   cron comes due its Elasticsearch monitors' conditions are run and, when its strategy holds, one history row
 *   is written with an item per monitor that held (lastCond: the curl command of the query).
 */
package stubs.hosts;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.util.def.Const;

public class Engine {

	/** How long a run of a period lasts before it ends successfully. */
	public volatile long runMillis = 8000L;
	/** on_process params (periodType, cron, comps) per flow id. */
	final Map<String, JSONObject> flows = new ConcurrentHashMap<String, JSONObject>();
	/** on_alert params per online trigger id. */
	final Map<String, JSONObject> triggers = new ConcurrentHashMap<String, JSONObject>();
	final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "engine");
		t.setDaemon(true);
		return t;
	});

	/** The app's database, from the jdbc.darwin.* settings the app pushed. */
	static Connection connect() throws Exception {
		Properties p = new Properties();
		File conf = new File(System.getProperty("darwin.conf.dir", Const.darwinHomePath + File.separator + "conf"));
		try (InputStream in = new FileInputStream(new File(conf, "biz/api/jdbc.properties"))) {
			p.load(in);
		}
		return DriverManager.getConnection(p.getProperty("jdbc.darwin.url"), p.getProperty("jdbc.darwin.username"),
				p.getProperty("jdbc.darwin.password"));
	}

	static int update(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			return s.executeUpdate();
		}
	}

	/** manual_process: "kill" ends the period's running rows as killed, else the period is run. */
	public void manual(String flowId, String type, String period, int node) throws Exception {
		if (!"kill".equals(type)) {
			run(flowId, node, Collections.singletonList(period));
			return;
		}
		try (Connection c = connect()) {
			update(c, "update t_flowStatus set status='killed',returnCode=-1,stopTime=? where flowId=? and period=?"
					+ " and historyFlag='0' and status='running'", System.currentTimeMillis(), flowId, period);
		}
	}

	/** recover_period: runs each period of the flow's cron from start (inclusive) to end; the count of them. */
	public int recover(String flowId, long start, long end, int node) throws Exception {
		JSONObject flow = flows.get(flowId);
		String[] cron = flow == null || flow.getString("cron") == null ? new String[0] : flow.getString("cron").trim().split("\\s+");
		List<String> periods = new ArrayList<String>();
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis((start + 59999) / 60000 * 60000);
		for (; cron.length == 5 && t.getTimeInMillis() < end; t.add(Calendar.MINUTE, 1)) {
			if (due(cron, t)) {
				periods.add(new SimpleDateFormat("yyyyMMdd_HHmm").format(t.getTime()));
			}
		}
		run(flowId, node, periods);
		return periods.size();
	}

	/** Earlier rows of the periods become history; each active component gets a running row, ended after runMillis. */
	void run(final String flowId, int node, final List<String> periods) throws Exception {
		JSONObject flow = flows.get(flowId);
		JSONArray comps = flow == null ? new JSONArray() : flow.getJSONArray("comps");
		final long runTime = System.currentTimeMillis();
		try (Connection c = connect()) {
			for (String period : periods) {
				update(c, "update t_flowStatus set historyFlag='1' where flowId=? and period=?", flowId, period);
				for (int i = 0; i < comps.size(); i++) {
					if (!"false".equals(comps.getJSONObject(i).getString("activated"))) {
						update(c, "insert into t_flowStatus (flowId,flowCompId,period,status,runTime,runNode,historyFlag)"
								+ " values (?,?,?,'running',?,?,'0')", flowId, comps.getJSONObject(i).getIntValue("id"), period, runTime, node);
					}
				}
			}
		}
		later(() -> {
			try (Connection c = connect()) {
				for (String period : periods) {
					update(c, "update t_flowStatus set status='success',returnCode=0,stopTime=? where flowId=? and period=?"
							+ " and runTime=? and status='running'", System.currentTimeMillis(), flowId, period, runTime);
				}
			}
			return null;
		}, runMillis);
	}

	/** on_alert: the trigger is checked each time its cron comes due, until off_alert. */
	public void alertOn(JSONObject p) {
		triggers.put(p.getString("id"), p);
		schedule(p);
	}

	public void alertOff(String id) {
		triggers.remove(id);
	}

	void schedule(final JSONObject p) {
		String[] cron = p.getString("cron") == null ? new String[0] : p.getString("cron").trim().split("\\s+");
		if (cron.length != 5) {
			return;
		}
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(System.currentTimeMillis() / 60000 * 60000 + 60000);
		for (int i = 0; i < 366 * 24 * 60 && !due(cron, t); i++) {
			t.add(Calendar.MINUTE, 1);
		}
		final long at = t.getTimeInMillis();
		later(() -> {
			if (triggers.get(p.getString("id")) == p) {
				schedule(p);
				fire(p, at);
			}
			return null;
		}, at - System.currentTimeMillis());
	}

	/** Runs the job after delay ms on the engine's timer, printing what it throws. */
	void later(Callable<Void> job, long delay) {
		timer.schedule(() -> {
			try {
				return job.call();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** Runs the monitors, evaluates the strategy's groups in order with their and/or, and writes a firing. */
	void fire(JSONObject p, long at) throws Exception {
		Map<String, Double> values = new HashMap<String, Double>();
		Map<String, JSONObject> monitors = new HashMap<String, JSONObject>();
		JSONArray ms = p.getJSONArray("monitors");
		for (int i = 0; i < ms.size(); i++) {
			JSONObject m = ms.getJSONObject(i);
			monitors.put(m.getString("id"), m);
			if ("es".equals(m.getString("type"))) {
				values.put(m.getString("id"), esValue(m));
			}
		}
		JSONObject group = JSON.parseObject(p.getJSONObject("config").getString("strategy")).getJSONArray("params").getJSONObject(0);
		JSONArray items = group.getJSONArray("params");
		String[] ops = String.valueOf(group.getString("op")).split(",");
		Set<String> held = new LinkedHashSet<String>();
		boolean fired = false;
		for (int i = 0; i < items.size(); i++) {
			JSONObject it = items.getJSONObject(i);
			Double v = values.get(it.getString("m1Id"));
			boolean eval = "eval".equals(it.getString("type"));
			if (eval) {
				v = eval(v, it.getString("evalOp"), values.get(it.getString("m2Id")));
			}
			boolean holds = v != null && compare(v, it.getString("compareOp"), it.getDoubleValue("result"));
			if (holds) {
				held.add(it.getString("m1Id"));
				if (eval) {
					held.add(it.getString("m2Id"));
				}
			}
			fired = i == 0 ? holds : i - 1 < ops.length && "or".equals(ops[i - 1]) ? fired || holds : fired && holds;
		}
		if (!fired) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at);
		try (Connection c = connect()) {
			update(c, "insert into t_triggerHistory (triggerId,triggerDateTime) values (?,?)", p.getString("id"), time);
			for (String id : held) {
				update(c, "insert into t_triggerItemHistory (triggerId,triggerDateTime,monitorId,type,lastCond) values (?,?,?,?,?)",
						p.getString("id"), time, id, monitors.get(id).getString("type"), monitors.get(id).getString("lastCond"));
			}
		}
	}

	/** Runs an ES monitor's cond on its index: the hit count, or for an aggregation its per-index values folded. */
	static Double esValue(JSONObject m) throws Exception {
		String index = m.getString("indexName") == null || m.getString("indexName").isEmpty() ? "_all" : m.getString("indexName");
		String url = Hosts.esHttp + "/" + index + "/_search";
		m.put("lastCond", "curl -XPOST '" + url + "' -d '" + m.getString("cond") + "'");
		JSONObject r = JSON.parseObject(Hosts.esClient.prepareSearch(index).setSource(m.getString("cond")).get().toString());
		if ("searchCount".equals(m.getString("target"))) {
			return (double) r.getJSONObject("hits").getLongValue("total");
		}
		String f = m.getString("polyMethod");
		JSONArray buckets = r.getJSONObject("aggregations").getJSONObject("_index").getJSONArray("buckets");
		Double v = null;
		long n = 0;
		for (int i = 0; i < buckets.size(); i++) {
			JSONObject b = buckets.getJSONObject(i);
			double x = 0;
			for (Object o : b.values()) {
				x = o instanceof JSONObject ? ((JSONObject) o).getDoubleValue("value") : x;
			}
			long count = b.getLongValue("doc_count");
			x = "avg".equals(f) ? x * count : x;
			v = v == null ? x : "max".equals(f) ? Math.max(v, x) : "min".equals(f) ? Math.min(v, x) : v + x;
			n += count;
		}
		return "avg".equals(f) && v != null ? v / n : v;
	}

	static Double eval(Double a, String op, Double b) {
		if (a == null || b == null) {
			return null;
		}
		return "+".equals(op) ? a + b : "-".equals(op) ? a - b : "*".equals(op) ? a * b : "/".equals(op) ? a / b : null;
	}

	static boolean compare(double v, String op, double result) {
		switch (String.valueOf(op)) {
		case ">": return v > result;
		case ">=": return v >= result;
		case "<": return v < result;
		case "<=": return v <= result;
		case "=": case "==": return v == result;
		case "!=": case "<>": return v != result;
		default: return false;
		}
	}

	/** Whether a five-field cron (minute hour day month weekday) is due at the minute of t. */
	static boolean due(String[] cron, Calendar t) {
		int dow = t.get(Calendar.DAY_OF_WEEK) - 1;
		return field(cron[0], t.get(Calendar.MINUTE), 0) && field(cron[1], t.get(Calendar.HOUR_OF_DAY), 0)
				&& field(cron[2], t.get(Calendar.DAY_OF_MONTH), 1) && field(cron[3], t.get(Calendar.MONTH) + 1, 1)
				&& (field(cron[4], dow, 0) || dow == 0 && field(cron[4], 7, 0));
	}

	/** One cron field: a list of *, n, a-b, each optionally /step. */
	static boolean field(String f, int v, int min) {
		for (String part : f.split(",")) {
			String[] s = part.split("/");
			int step = s.length > 1 ? Integer.parseInt(s[1]) : 1;
			boolean all = "*".equals(s[0]) || "?".equals(s[0]);
			String[] range = s[0].split("-");
			int lo = all ? min : Integer.parseInt(range[0]);
			int hi = all || s.length > 1 && range.length == 1 ? Integer.MAX_VALUE : Integer.parseInt(range[range.length - 1]);
			if (v >= lo && v <= hi && (v - lo) % step == 0) {
				return true;
			}
		}
		return false;
	}
}
