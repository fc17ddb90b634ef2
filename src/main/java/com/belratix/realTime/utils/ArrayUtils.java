package com.belratix.realTime.utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 列表工具 (项目自己的, 不是 commons-lang 的 ArrayUtils)。
 */
public class ArrayUtils {

	/**
	 * 把列表拼成逗号分隔的字符串 (不带方括号), 如 [a, b] -> "a,b"; null 时为空字符串。
	 */
	public static String toString(List<String> list) {
		if (list == null) {
			return "";
		}
		return StringUtils.join(list, ",");
	}
}
