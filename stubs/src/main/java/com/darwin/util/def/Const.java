/*
 * Stand-in for com.darwin.util.def.Const of the platform's own back-end library, which no public
 * registry serves. The values come from JVM system properties, with defaults for this machine.
 */
package com.darwin.util.def;

public class Const {

	/** Back-end home (-Ddarwin.home), default target/darwin */
	public static String darwinHomePath = System.getProperty("darwin.home", "target/darwin");

	/** Hadoop config dir (-Dhadoop.conf.dir, else env HADOOP_CONF_DIR), default darwinHomePath/conf/hadoop */
	public static String hadoop_conf_dir = System.getProperty("hadoop.conf.dir",
			System.getenv("HADOOP_CONF_DIR") != null ? System.getenv("HADOOP_CONF_DIR") : darwinHomePath + "/conf/hadoop");

	/** HDFS root (-Dhdfs.root), default hdfs://127.0.0.1:8020 */
	public static String hdfs_root = System.getProperty("hdfs.root", "hdfs://127.0.0.1:8020");

	/** HDFS super user (-Dhdfs.super.user), default the user running the JVM */
	public static String hdfsSuperUser = System.getProperty("hdfs.super.user", System.getProperty("user.name"));

	/** HDFS user (-Dhdfs.user), default the user running the JVM */
	public static String hdfsUser = System.getProperty("hdfs.user", System.getProperty("user.name"));
}
