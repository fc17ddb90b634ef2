/*
 * Turns a string map into a query string. Pairs come out in the map's iteration order, so passing
 * a LinkedHashMap keeps insertion order. For example, {a=1, b=null} gives a=1&b=.
 */
package com.belratix.realTime.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL 工具。
 */
public class UrlUtils {

	/**
	 * 把参数拼成查询串 k1=v1&k2=v2 (键和值按 UTF-8 做 URL 编码, null 值为空串)。
	 */
	public static String httpBuildQs(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
