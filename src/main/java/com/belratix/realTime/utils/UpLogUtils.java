/*
 * Appends timestamped progress lines to the upgrade log file under the class root and echoes each
 * line to log4j. write is the only entry point, and it is synchronized on the class so that calls
 * within one JVM never mix their lines.
 */
package com.belratix.realTime.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 升级日志: 把升级/备份进度追加到 classes/upLogs/showlogs.log,
 * 升级页面 (UpgradeServlet showlog) 读取该文件显示进度。
 */
public class UpLogUtils {

	static Logger logger = Logger.getLogger(UpLogUtils.class);

	/**
	 * 升级日志文件
	 */
	private static String getLogPath() {
		// The root path is joined without adding a separator, so the result is right only if that
		// root already ends with one.
		return PathUtil.getClassRootPath() + "upLogs" + File.separator + "showlogs.log";
	}

	/**
	 * 追加一行 (带时间) 到升级日志
	 */
	public static synchronized void write(String msg) {
		logger.info("upLog: " + msg);
		File file = new File(getLogPath());
		// Creates the upLogs folder on first use, because opening the append stream needs the
		// parent folder to exist.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Writer writer = null;
		try {
			// Opening with true appends, so earlier lines stay. Each call adds one line made of
			// the time, a space and the message. An I/O error is logged and swallowed, so the
			// caller never sees it.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
			writer.write(time + " " + msg + System.lineSeparator());
		} catch (IOException e) {
			logger.error("write upgrade log failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
