/*
 * Returns the classpath root directory, and the web root as everything before "/WEB-INF/".
 */
package com.belratix.realTime.utils;

/**
 * 文件目录工具
 *
 */
public class PathUtil {

	public static String getWebRootPath() {
		String path = getClassRootPath();
		return path.substring(0, path.indexOf("/WEB-INF/"));
	}
	
	public static String getClassRootPath(){
		//路径默认是class的
		return	PathUtil.class.getResource("/").getPath();
	}
}
