/*
 * Runs shell command strings through /bin/sh -c and reports on them. Both public methods go
 * through start, which launches the process and drains its stderr into the log on a daemon thread.
 * The calling thread then reads stdout line by line until the end of the stream, and only after
 * that waits for the exit code.
 */
package com.belratix.realTime.monitor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 在被监控节点上执行 shell 命令 (/bin/sh -c)。
 */
public class ExecShell {

	static Logger logger = Logger.getLogger(ExecShell.class);

	/**
	 * 执行命令, 返回标准输出的各行; 出错时返回空列表
	 */
	public static List<String> execAndReadLines(String cmd) {
		// The result stays empty if start or reading fails. If only waitFor is interrupted, the
		// lines already read are still returned.
		List<String> lines = new ArrayList<String>();
		try {
			Process p = start(cmd);
			lines = readLines(p.getInputStream());
			int code = p.waitFor();
			logger.info("cmd=" + cmd + ", exit=" + code + ", lines=" + lines.size());
		} catch (Exception e) {
			logger.error("exec failed: " + cmd, e);
		}
		return lines;
	}

	/**
	 * 执行命令, 退出码为 0 时返回 true
	 */
	public static boolean execShell(String cmd) {
		try {
			Process p = start(cmd);
			List<String> lines = readLines(p.getInputStream());
			int code = p.waitFor();
			logger.info("cmd=" + cmd + ", exit=" + code + ", output=" + lines);
			// The exit code alone decides the result; the output is only logged.
			return code == 0;
		} catch (Exception e) {
			logger.error("exec failed: " + cmd, e);
			return false;
		}
	}

	private static Process start(String cmd) throws IOException {
		final Process p = new ProcessBuilder("/bin/sh", "-c", cmd).start();
		// 错误输出在单独线程中读取并记录, 以免阻塞进程
		Thread errReader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line : readLines(p.getErrorStream())) {
						logger.warn("stderr: " + line);
					}
				} catch (IOException e) {
					logger.error("read stderr failed", e);
				}
			}
		});
		// A daemon thread, so a reader still blocked on stderr never keeps the JVM alive.
		errReader.setDaemon(true);
		errReader.start();
		return p;
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
