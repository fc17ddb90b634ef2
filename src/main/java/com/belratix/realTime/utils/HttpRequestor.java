/*
 * Sends form POSTs to the same web path on other hosts and joins their replies.
 * httpRequestorDoPost takes the hosts from getWebHosts, and httpRequestorDoPost2 builds a URL per
 * host with the configured port and calls doPost for each in turn. doPost encodes the form, sends
 * it with fixed timeouts and returns the body. A failure on one host is logged and does not stop
 * the others.
 */
package com.belratix.realTime.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import com.belratix.realTime.services.util.SystemProperties;

/**
 * 向其他 web 服务 (本 web 应用部署在别的主机上) 发送表单 POST, 用于同步配置、重启、升级等。
 * 主机取 bus_services (ip:port,ip:port) 中除本机外的 ip, 端口取 startService_web_url_port (默认 8000)。
 */
public class HttpRequestor {

	static Logger logger = Logger.getLogger(HttpRequestor.class);

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * 向 bus_services 中的其他 web 主机 POST (本机不发)
	 * @param path 如 /properties?method=save
	 * @param dataMap 表单参数, 可为 null
	 * @return 各主机的响应内容, 以换行分隔
	 */
	public static String httpRequestorDoPost(String path, Map<String, Object> dataMap) {
		return httpRequestorDoPost2(getWebHosts(), path, dataMap);
	}

	/**
	 * 向指定的 web 主机 POST
	 * @param hosts 主机 ip 列表
	 * @param path 如 /properties?method=makeTrustToAllHost
	 * @param dataMap 表单参数, 可为 null
	 * @return 各主机的响应内容, 以换行分隔
	 */
	public static String httpRequestorDoPost2(List<String> hosts, String path, Map<String, Object> dataMap) {
		// The port is read on each call; a blank value falls back to "8000", and surrounding
		// spaces are trimmed.
		String port = SystemProperties.getInstance().get("startService_web_url_port");
		if (StringUtils.isBlank(port)) {
			port = "8000";
		}
		StringBuilder result = new StringBuilder();
		for (String host : hosts) {
			String url = "http://" + host + ":" + port.trim() + path;
			// An IOException from one host is logged, and that host is left out of the result; an
			// empty host list returns "".
			try {
				String body = doPost(url, dataMap);
				// Newlines go only between bodies, e.g. replies "ok" and "ok" give "ok\nok".
				if (result.length() > 0) {
					result.append("\n");
				}
				result.append(body);
			} catch (IOException e) {
				logger.error("post to " + url + " failed", e);
			}
		}
		return result.toString();
	}

	private static String doPost(String url, Map<String, Object> dataMap) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (dataMap != null) {
			for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
				// Null values stay as parameters with a null value; others become text through
				// String.valueOf.
				params.add(new BasicNameValuePair(entry.getKey(),
						entry.getValue() == null ? null : String.valueOf(entry.getValue())));
			}
		}
		// Allows 10 seconds to connect and 60 seconds of read silence before a timeout.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).build();
		HttpPost post = new HttpPost(url);
		post.setConfig(config);
		post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		// Only parameter names are logged, not their values.
		logger.info("httpRequestorDoPost url=" + url + ", params=" + (dataMap == null ? null : dataMap.keySet()));
		// A new client is made per call and closed in finally after the response, so nothing is
		// pooled between requests.
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = client.execute(post);
			try {
				// The body is returned whatever the status code; the status only reaches the log.
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				logger.info("httpRequestorDoPost url=" + url + ", status=" + response.getStatusLine().getStatusCode());
				return body;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/**
	 * bus_services 中其他 web 主机的 ip (去重, 不含本机 SystemProperties.getHostIp())
	 */
	private static List<String> getWebHosts() {
		// The LinkedHashSet drops repeated ips and keeps first-seen order:
		// "h1:9000,h1:9001,h2:9000" with local ip h2 gives [h1]; the port part is ignored.
		Set<String> hosts = new LinkedHashSet<String>();
		String busServices = SystemProperties.getInstance().get("bus_services");
		String localIp = SystemProperties.getHostIp();
		if (StringUtils.isNotBlank(busServices)) {
			for (String bus : busServices.split(",")) {
				String ip = bus.split(":")[0].trim();
				if (StringUtils.isNotBlank(ip) && !ip.equals(localIp)) {
					hosts.add(ip);
				}
			}
		}
		return new ArrayList<String>(hosts);
	}
}
