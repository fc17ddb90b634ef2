/*
 * Stand-in for com.darwin.util.jvm.JVMUtil of the platform's own back-end library, which no public
 * registry serves. It runs the commands with /bin/sh -c as the user running the JVM; the
 * Tomcat restart is run in stubs/bin, whose restart.sh only logs.
 */
package com.darwin.util.jvm;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JVMUtil {

	private static final Log LOG = LogFactory.getLog(JVMUtil.class);

	/** The product's Tomcat bin ("cd .../tomcat/bin;sh restart.sh") is stubs/bin (-Dhosts.bin), whose restart.sh only logs. */
	private static final Pattern TOMCAT_BIN = Pattern.compile("cd [^;]*/tomcat/bin;");

	/**
	 * Runs the shell line and waits for it; returns the exit code.
	 */
	public static int execServiceProcessAsDarwin(String shellCommand) throws IOException, InterruptedException {
		String bin = new File(System.getProperty("hosts.bin", "stubs/bin")).getAbsolutePath();
		shellCommand = TOMCAT_BIN.matcher(shellCommand).replaceFirst(Matcher.quoteReplacement("cd '" + bin + "';"));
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
