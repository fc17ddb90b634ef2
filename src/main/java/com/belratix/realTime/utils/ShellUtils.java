/*
 * Runs a command line through /bin/sh -c and returns its standard output as UTF-8 lines, logging
 * stderr and the exit status; a failure after the command is logged yields null.
 */
package com.belratix.realTime.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ShellUtils {
	static Logger logger = Logger.getLogger(ShellUtils.class);
	
	/**
	 * 执行shell命令行
	 * @param cmd
	 * @return 命令的标准输出行，出错时为null
	 */
	public static List<String> exec(String cmd){
		// A null cmd throws NullPointerException here, outside the try, so it reaches the caller
		// instead of producing null.
		logger.info("cmd:"+cmd.toString());
		try {
			String[] cmds = {"/bin/sh","-c",cmd.toString()};
			
			final Process p  = Runtime.getRuntime().exec(cmds);
			final List<String> errors = new ArrayList<String>();
			// Stderr is drained on its own thread while stdout is read here, so a child that fills
			// the stderr pipe cannot stall the stdout read.
			Thread errThread = new Thread() {
				public void run() {
					try {
						errors.addAll(IOUtils.readLines(p.getErrorStream(), "utf-8"));
					} catch (Exception e) {
						logger.error("Exception", e);
					}
				}
			};
			errThread.start();
			List<String> inputs = IOUtils.readLines(p.getInputStream(), "utf-8");
			// Joining waits for stderr to end and makes the thread's additions to errors visible
			// here.
			errThread.join();
			logger.debug("errors="+errors);
			logger.debug("inputs="+inputs);
			for (int i = 0; i < errors.size(); i++) {
				logger.debug(errors.get(i));
			}
			for (int i = 0; i < inputs.size(); i++) {
				logger.debug(inputs.get(i));
			}
			// The exit code is only logged; a nonzero status still returns the captured output.
			int n = p.waitFor();
			logger.info("p.waitFor()="+n);
			logger.debug("finished...");
			return inputs;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("Exception", e);
			return null;
		} 
	}
}
