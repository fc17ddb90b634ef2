/*
 * Collects operation-log entries in memory and appends them to a daily file from a background
 * task. write fills blank LogInfo fields with "-", stamps the current time and queues the entry's
 * toString text. A task submitted to StartListener.pool when the class is first initialized drains
 * the queue about every ten seconds and appends the lines to opLogs/darwin-<yyyy-MM-dd>.log under
 * the class root path. appendLog is a separate, synchronous path that rewrites a given file.
 * StartListener.pool must be non-null when this class initializes.
 */
package com.belratix.realTime.utils;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.listener.StartListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.lang3.StringUtils;
import org.junit.Test;

/**
 * 操作系统日志工具
 *
 */
public class LogUtils {

	@Test
	public void test_pre() {

	}

	/**
	 * Queues one sample entry; it reaches disk only when the background task next runs exec.
	 */
	public static void main(String[] args) {
		LogInfo logInfo = new LogInfo();
		logInfo.setUid(2);
		logInfo.setUsername("testuser001");
		logInfo.setUrl("/ajaxServer?method=saveServer");
		logInfo.setTag("add_host");
		logInfo.setOp_name("添加主机");
		logInfo.setParam_json("无");
		logInfo.setStatus(true);
		write(logInfo);

	}

	/**
	 * Unbounded queue shared by write on any thread and the flusher. offer never rejects, so
	 * entries pile up without limit if flushing keeps failing.
	 */
	static BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

	static {
		StartListener.pool.execute(new Runnable() {

			@Override
			public void run() {
				// The loop runs until the thread is interrupted, then flushes once more. An exception is printed and the loop goes on. Entries wait
				// up to about 10 seconds before reaching disk.
				while (true) {
					try {
						exec();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						TimeUnit.SECONDS.sleep(10);
					} catch (InterruptedException e) {
						exec();
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		});
	}

	/**
	 * Mutates the passed LogInfo: datetime is always overwritten, and each listed field that is
	 * null, empty or whitespace becomes "-". Only the toString text is queued, so later changes to
	 * the object do not alter the logged line.
	 */
	public static void write(LogInfo logInfo) {
		logInfo.setDatetime(getCurrentDate());
		if (StringUtils.isBlank(logInfo.getIp())) {
			logInfo.setIp("-");
		}

		if (StringUtils.isBlank(logInfo.getUsername())) {
			logInfo.setUsername("-");
		}

		if (StringUtils.isBlank(logInfo.getUrl())) {
			logInfo.setUrl("-");
		}
		if (StringUtils.isBlank(logInfo.getTag())) {
			logInfo.setTag("-");
		}

		if (StringUtils.isBlank(logInfo.getOp_name())) {
			logInfo.setOp_name("-");
		}

		if (StringUtils.isBlank(logInfo.getParam_json())) {
			logInfo.setParam_json("-");
		}

		if (StringUtils.isBlank(logInfo.getSocket_json())) {
			logInfo.setSocket_json("-");
		}
		if (StringUtils.isBlank(logInfo.getSocket_message())) {
			logInfo.setSocket_message("-");
		}
		if (StringUtils.isBlank(logInfo.getHttp_message())) {
			logInfo.setHttp_message("-");
		}
		queue.offer(logInfo.toString());
	}

	/**
	 * Drains everything queued so far and appends it in one write. The file name uses the date at
	 * flush time, so entries written just before midnight can land in the next day's file. The
	 * opLogs directory is created even when nothing is queued, but no file is touched then.
	 */
	static void exec() {
		Collection<String> data = new LinkedList<String>();
		queue.drainTo(data);
		// SimpleDateFormat is not thread-safe, so each call creates its own.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dir = new StringBuilder(PathUtil.getClassRootPath()).append("opLogs/").toString();
		File path = new File(dir);
		String filename = new StringBuilder("darwin-").append(sdf.format(new Date())).append(".log").toString();
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		if (!data.isEmpty()) {
			try {
				FileUtils.writeLines(new File(new StringBuilder(dir).append(filename).toString()), "UTF-8", data,
						true);
			} catch (IOException e) {
				e.printStackTrace();
				// Put the lines back, ahead of any queued since, so the next pass retries them.
				queue.drainTo(data);
				queue.addAll(data);
			}
		}
	}

	/**
	 * Rewrites the whole file. Existing lines are read back and written again, each ended with the
	 * line separator, and each new entry is then printed with the current time rather than its own datetime.
	 */
	public static void appendLog(List<LogInfo> list, File logFileName) {

		Scanner sc = null;
		PrintWriter pw = null;
		try {
			// Missing parent directories and the file are created first, so the Scanner always has
			// a file to open.
			if (!logFileName.exists()) { // 假设日志文件不存在
				File parentDir = new File(logFileName.getParent());
				if (!parentDir.exists()) { // 假设日志文件父目录不存在
					parentDir.mkdirs(); // 创建父目录
				}
				logFileName.createNewFile(); // 创建日志文件
			}
			sc = new Scanner(logFileName);
			// 读取已有的日志内容
			StringBuilder sb = new StringBuilder();
			while (sc.hasNextLine()) {
				sb.append(sc.nextLine());
				sb.append(System.getProperty("line.separator"));
			}
			sc.close();
			// FileWriter without append truncates the file; old lines survive only because they
			// were buffered in sb above.
			pw = new PrintWriter(new FileWriter(logFileName), true);
			pw.print(sb.toString());
			for (int i = 0; i < list.size(); i++) {
				LogInfo logInfo = list.get(i);
				pw.println(new StringBuilder(getCurrentDate()).append("\t").append("uid:").append(logInfo.getUid())
						.append("\t").append("username:").append(logInfo.getUsername()).append("\t").append("url:")
						.append(logInfo.getUrl()).append("\t").append("tag:").append(logInfo.getTag()).append("\t")
						.append("op_name:").append(logInfo.getOp_name()).append("\t").append("param:")
						.append(logInfo.getParam_json()).append("\t").append("status：").append(logInfo.getStatus())
						.append("\t").toString());
			}
			pw.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Formats local time to millisecond precision; a new formatter per call keeps it usable from
	 * any thread.
	 */
	public static String getCurrentDate() {
		SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		return sm.format(new Date());
	}
}
