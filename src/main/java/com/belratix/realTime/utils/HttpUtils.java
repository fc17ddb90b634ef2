/*
 * Sends one HTTP request per call with Apache HttpClient and reports the outcome as a map instead
 * of throwing I/O failures. Each public method creates its own default client, attaches parameters
 * as a form body, a raw string body or a query string, executes, and copies the status code, all
 * response headers and the body decoded with the given charset into the map. The map starts as
 * status 500, empty responseText and null Header, so a caller gets those values whenever the
 * request fails before a response arrives. Client and response are closed in finally blocks, so no
 * state is shared between calls.
 */
package com.belratix.realTime.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * Request and response text are logged at debug level, failures at error level.
	 */
	private static Log logger = LogFactory.getLog(HttpUtils.class);
	
	/**
	 * A non-null payload wins over postParams; the parameters are sent as a URL-encoded form only
	 * when payload is null and at least one entry exists. postParams must be non-null because its
	 * keys are iterated first. The declared UnsupportedEncodingException can escape because the
	 * form entity is built with charset before the try.
	 */
	public static Map<String,Object> httpPost(String url,Map<String,String>postParams,String payload,String charset) throws UnsupportedEncodingException{
		// These defaults are returned unchanged if execute fails, so status 500 with empty text
		// can mean a local failure as well as a server answer.
		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("status", 500);
		resp.put("responseText", "");
		resp.put("Header", null);
		CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httppost = new HttpPost(url); 
		
		List <NameValuePair> formparams = new ArrayList <NameValuePair>(); 
		// Pairs are built even when a payload is given, so the debug line below can still report
		// the form size.
		for(String paramKey:postParams.keySet()){
			formparams.add(new BasicNameValuePair(paramKey, postParams.get(paramKey)));
		}
		
		if(payload!=null){
			// With both payload and params given, the params appear only in the debug log, not in
			// the request.
			httppost.setEntity(new StringEntity(payload));
		}else if(formparams.size()>0){
			// For a map holding a=1 and b="x y", the body becomes a=1&b=x+y, with pairs in the
			// map's iteration order.
			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams,charset);
			httppost.setEntity(uefEntity); 
		}
        
        try {
            // The request is fully built at this point; this line only logs it.
            logger.debug(new StringBuilder("start to post, url:").append(url)
            		.append(", post params:").append(UrlUtils.httpBuildQs(postParams))
            		.append(",and entity payload is:").append(payload)
            		.append(", and form data size is:").append(formparams.size())
            		.toString());
        	CloseableHttpResponse response = httpclient.execute(httppost);
            try {
            	// The status is overwritten as soon as any response exists, so a server 404
            	// replaces the default even if reading the body later fails.
            	resp.put("status", response.getStatusLine().getStatusCode());
            	Header[] allHeaders = response.getAllHeaders();
            	resp.put("Header", allHeaders);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                	// The whole body is read into memory and the entity is consumed, so this is
                	// its only read.
                	String res = EntityUtils.toString(entity,charset);
                	logger.debug(new StringBuilder("Response content: ").append(res).toString());
                	resp.put("responseText",res);
                }
            } finally {
                // The response is closed in its own finally, so the connection is released even
                // when reading the body throws; that exception then reaches the outer catches with
                // status and headers already recorded.
                response.close();
                logger.debug("req end");
            }
        	return resp;
        } catch (ClientProtocolException e) {
            // Failures are printed and logged, then the map is returned as filled so far; nothing
            // propagates to the caller.
            e.printStackTrace();
            logger.error(new StringBuilder("http post ClientProtocolException with message:")
            		.append(e.getMessage())
            		.toString());
			return resp;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        	logger.error(new StringBuilder("http post UnsupportedEncodingException with message:")
        			.append(e.getMessage())
        			.toString());
			return resp;
		} catch (IOException e) {
			e.printStackTrace();
        	logger.error(new StringBuilder("http post IOException with message:")
        			.append(e.getMessage())
        			.toString());
			return resp;
		}finally{
			try {
				// Runs after the return value is chosen; a close failure is only printed and
				// leaves the map unchanged.
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends getParams to url as a query string, then issues a GET. Null or empty getParams
	 * leaves url unchanged. Unlike the other two methods, it declares no checked exception because
	 * every checked failure is caught.
	 */
	public static Map<String,Object> httpGet(String url,Map<String,String>getParams,String charset){
		CloseableHttpClient httpclient = HttpClients.createDefault();
		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("status", 500);
		resp.put("responseText", "");
		resp.put("Header", null);
		try {
			if(getParams!=null&&getParams.size()>0){
				String newq = UrlUtils.httpBuildQs(getParams);
				if(url.indexOf("?")>0){
					url = new StringBuilder(url).append("&").append(newq).toString();
				}else{
					url = new StringBuilder(url).append("?").append(newq).toString();
				}
			}
			// The HttpGet(String) constructor throws IllegalArgumentException for a malformed URI,
			// which none of the catches below handle.
			HttpGet httpget = new HttpGet(url);
			logger.debug(new StringBuilder("executing request ").append(httpget.getURI()).toString());
			CloseableHttpResponse response = httpclient.execute(httpget);
			try {
				resp.put("status", response.getStatusLine().getStatusCode());
				Header[] allHeaders = response.getAllHeaders();
				resp.put("Header", allHeaders);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String res = EntityUtils.toString(entity,charset);
					logger.debug(new StringBuilder("Response content: ").append(res).toString());
					resp.put("responseText", res);
				}
			} finally {
				response.close();
				logger.debug("req end");
			}
			return resp;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			logger.error(new StringBuilder("http post ClientProtocolException with message:")
					.append(e.getMessage()).toString());
			return resp;
		} catch (ParseException e) {
			e.printStackTrace();
			logger.error(new StringBuilder("http post ParseException with message:")
					.append(e.getMessage()).toString());
			return resp;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(new StringBuilder("http post IOException with message:")
					.append(e.getMessage()).toString());
			return resp;
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dispatches on method, which must be exactly "post", "get", "put" or "delete" in lowercase.
	 * Any other value leaves req null, and that is turned into a ClientProtocolException inside
	 * the try, so the caller still gets the default map. reqParams must be non-null because its
	 * keys are read first and its size is logged.
	 */
	public static Map<String,Object> httpMethod(String method,String url,Map<String,String>reqParams,String payload,String charset) throws UnsupportedEncodingException{
		Map<String,Object> resp = new HashMap<String,Object>();
		resp.put("status", 500);
		resp.put("responseText", "");
		resp.put("Header", null);
		List <NameValuePair> paramsPairs = new ArrayList <NameValuePair>(); 
		for(String paramKey:reqParams.keySet()){
			paramsPairs.add(new BasicNameValuePair(paramKey, reqParams.get(paramKey)));
		}
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpUriRequest req = null;
		if(method.equals("post")){
			HttpPost post = new HttpPost(url);
			if(payload!=null){
				// Here the payload is encoded with charset, so an unknown charset name escapes as
				// the declared exception before the try.
				post.setEntity(new StringEntity(payload,charset));
			}else if(paramsPairs.size()>0){
				UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(paramsPairs,charset);
				uefEntity = new UrlEncodedFormEntity(paramsPairs,charset);
				post.setEntity(uefEntity); 
			}
			req = post;
		}else if(method.equals("get")){
			if(paramsPairs.size()>0){
				// The GET query string is always encoded as UTF-8, whatever charset is.
				String qs = URLEncodedUtils.format(paramsPairs, "utf-8");
				if(url.indexOf("?")>0){
					url = new StringBuilder(url).append("&").append(qs).toString();
				}else{
					url = new StringBuilder(url).append("?").append(qs).toString();
				}
			}
			req = new HttpGet(url);
		}else if(method.equals("put")){
			if(paramsPairs.size()>0){
				String qs = URLEncodedUtils.format(paramsPairs, charset);
				if(url.indexOf("?")>0){
					url = new StringBuilder(url).append("&").append(qs).toString();
				}else{
					url = new StringBuilder(url).append("?").append(qs).toString();
				}
			}
			HttpPut put = new HttpPut(url);
			if(payload!=null){
				StringEntity stringEntity = new StringEntity(payload, "UTF-8");
				put.setEntity(stringEntity);
			}
			req = put;
		}else if(method.equals("delete")){
			// DELETE sends only the url; reqParams and payload are not used.
			HttpDelete delete = new HttpDelete(url);
			req = delete;
		}
        try {
        	// Throwing inside the try reuses the ClientProtocolException handler, so the client is
        	// still closed in finally.
        	if(req==null){
        		throw new ClientProtocolException(new StringBuilder("req object is null, http method is:").append(method).toString());
        	}
        	logger.debug(new StringBuilder("start to ").append(method).append(", url:").append(url)
            		.append(", post params:").append(UrlUtils.httpBuildQs(reqParams))
            		.append(",and entity payload is:").append(payload)
            		.append(", and form data size is:").append(reqParams.size())
            		.toString());
        	CloseableHttpResponse response = httpclient.execute(req);
            try {
            	resp.put("status", response.getStatusLine().getStatusCode());
            	Header[] allHeaders = response.getAllHeaders();
            	resp.put("Header", allHeaders);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                	String res = EntityUtils.toString(entity,charset);
                	logger.debug(new StringBuilder("Response content byte length: ").append(res).toString());
                	resp.put("responseText",res);
                }
            } finally {
                response.close();
                logger.debug("req end");
            }
        	return resp;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            logger.error(new StringBuilder("http post ClientProtocolException with message:")
            		.append(e.getMessage())
            		.toString());
			return resp;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        	logger.error(new StringBuilder("http post UnsupportedEncodingException with message:")
        			.append(e.getMessage())
        			.toString());
			return resp;
		} catch (IOException e) {
			e.printStackTrace();
        	logger.error(new StringBuilder("http post IOException with message:")
        			.append(e.getMessage())
        			.toString());
			return resp;
		}finally{
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses a fixed JSON search query with fastjson and prints it re-serialized; no HTTP call is
	 * made.
	 */
	public static void main(String[] args) {
		String payload = "{\"query\":{\"query_string\":{\"query\":\"title:*\"}},\"size\":20}";
		JSONObject joJsonObject = JSONObject.parseObject(payload);
		payload = joJsonObject.toJSONString();
		System.out.println(payload);
	}
}
