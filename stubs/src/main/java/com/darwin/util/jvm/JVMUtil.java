/*
 * Stand-in for com.darwin.util.jvm.JVMUtil of the platform's own back-end library, which no public
 * registry serves. This stand-in runs the commands
 * with /bin/sh -c as the user running the JVM.
 */
package com.darwin.util.jvm;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JVMUtil {

	private static final Log LOG = LogFactory.getLog(JVMUtil.class);

	/**
	 * Runs the shell line and waits for it; returns the exit code.
	 */
	public static int execServiceProcessAsDarwin(String shellCommand) throws IOException, InterruptedException {
		LOG.info("exec: " + shellCommand);
		Process p = new ProcessBuilder("/bin/sh", "-c", shellCommand)
				.redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
		int code = p.waitFor();
		LOG.info("exit " + code + ": " + shellCommand);
		return code;
	}

	/**
	 * Starts the shell line and returns its process; the caller reads its output and waits.
	 */
	public static Process execProcessAsDarwin(String commandLine, Log log) throws IOException {
		if (log != null) {
			log.info("exec: " + commandLine);
		}
		return new ProcessBuilder("/bin/sh", "-c", commandLine).start();
	}
}
