/*
 * Turns a search-engine aggregation response (JSON with an "aggregations" object whose entries
 * hold nested "buckets") into a sorted list of field names and a list of string rows, and also
 * rewrites a relative "now-N<unit>" time token in a JSON string into absolute timestamps.
 * parserWhenGroupBy drives the parse: it takes the first aggregation key, collects field names
 * recursively through fileds, fills one row per top-level bucket through parserData and
 * parserRowData, then moves a "count" value into COUNT(*). main feeds it a JSON file to try it
 * out.
 */
package com.belratix.realTime.services.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class EsSqlDataParserHelper {
	
	static Logger logger = Logger.getLogger(EsSqlDataParserHelper.class);
	
	/**
	 * Milliseconds plus a numeric zone offset such as +0000; shared by timestamp, while getNewJson
	 * builds its own formatters.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Joins the file's lines without separators before parsing, which JSON tolerates, then logs
	 * the grouped result built for the field list ["avg"].
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, ParseException {
		String file = "F:\\workspace_9zdata\\realTimeWeb\\src\\com\\belratix\\realTime\\services\\test\\esGroupData4";
		FileReader reader = new FileReader(new File(file));
		List<String> list;
		try {
			list = IOUtils.readLines(reader);
		} finally {
			reader.close();
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buff.append(list.get(i));
		}
		
		
		LinkedList<String> feilds = new LinkedList<String>();
		feilds.add("avg");
		logger.info(parserWhenGroupBy(feilds, JSON.parseObject(buff.toString())));
	}
	
	
	public static String timestamp() {
		return sdf.format(new Date()) ;
	}
	
	/**
	 * repValue must match "yyyy-MM-dd HH:mm:ss" or parse throws ParseException; it is reformatted
	 * to the pattern with milliseconds and offset before anything else uses it.
	 */
	public static String getNewJson(String jsonStr,String repValue) throws ParseException {
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		//最后时间
		repValue = sdf.format(sdf0.parse(repValue));
		//now-2h
		
		if(jsonStr.contains("now-")) {
			// Only the first "now-" occurrence becomes the start time, and it must be followed by
			// a double quote, because the token ends at the next quote.
			int tokenStart = jsonStr.indexOf("now-");
			String left = jsonStr.substring(0, tokenStart);
			
			String first = jsonStr.substring(tokenStart, jsonStr.indexOf("\"", tokenStart));
			// right begins at the closing quote of the token, so any later "now" in it, such as an
			// upper bound, is replaced by repValue.
			String right = jsonStr.substring(left.length() + first.length());
			
			// For "now-2h" arr is ["now", "2h"]; the last character picks the unit and the rest is
			// the count.
			String[] arr = first.split("-");
			
			String startTime = null;
			long startMillis = 0;
			if(arr[1].endsWith("s")) {
				String v = arr[1].substring(0, arr[1].length()-1);
				
				startMillis = sdf.parse(repValue).getTime()-Long.valueOf(v)*1000;
			} else if(arr[1].endsWith("m")) {
				String v = arr[1].substring(0, arr[1].length()-1);
				
				startMillis = sdf.parse(repValue).getTime()-Long.valueOf(v)*1000*60;
			} else if(arr[1].endsWith("h")) {
				String v = arr[1].substring(0, arr[1].length()-1);
				
				// Example: "now-2h" gives 2 * 1000 * 3600 = 7,200,000 ms before repValue.
				startMillis = sdf.parse(repValue).getTime()-Long.valueOf(v)*1000*3600;
			} else if(arr[1].endsWith("d")) {
				String v = arr[1].substring(0, arr[1].length()-1);
				
				startMillis = sdf.parse(repValue).getTime()-Long.valueOf(v)*1000*24*3600;
			}
			// With a unit other than s, m, h or d, startMillis stays 0 and the epoch instant is
			// written.
			startTime = sdf.format(new Date(startMillis));
			
			right = right.replace("now", repValue);
			
			StringBuilder out = new StringBuilder();
			out.append(left);
			out.append(startTime);
			out.append(right);
			
			return out.toString();
		} else { //直接使用原来的返回
			return jsonStr;
		}
	}
	
	/**
	 * Returns a map with "fileds" (the sorted names), "data" (the rows) and "muilFileds" (true
	 * only when there is no COUNT(*) and exactly two names were found).
	 */
	public static Map<String, Object> parserWhenGroupBy(LinkedList<String> feilds, JSONObject resultJson) {
		logger.info("parserWhenGroupBy======");
		
		JSONObject aggregations = resultJson.getJSONObject("aggregations");
		Map<String,Object> dataWrap = new HashMap<String,Object>(4);
		
		List<String> root = new LinkedList<String>();
		root.addAll(aggregations.keySet());
		JSONArray buckets = aggregations.getJSONObject(root.get(0)).getJSONArray("buckets");
		
		
		//字段列表
		Set<String> meatResult = new LinkedHashSet<String>();
		//返回结果
		List<Map<String, String>> lastResult = new LinkedList<Map<String, String>>();
		
		//获得字段
		meatResult.addAll(root);
		// meatResult keeps insertion order and holds the root aggregation name followed by every
		// nested aggregation name.
		fileds(buckets, meatResult);
		
		boolean muilFileds = false;
		if(meatResult.contains("COUNT(*)")) {
			if(meatResult.size() == 1) {//只有COUNT(*)
				// Reaching this point means the root aggregation itself is COUNT(*), so its single
				// "value" becomes the only row.
				int value = aggregations.getJSONObject("COUNT(*)").getIntValue("value");
				
				Map<String,String> row = new HashMap<String,String>();
				row.put("COUNT(*)", String.valueOf(value));
				lastResult.add(row);
				
				muilFileds = false;
			} else if(meatResult.size() == 2) {//属于两列情况
				//直接走下一步的
				muilFileds = false;
			}
		} else { //没有COUNT(*)
			if(meatResult.size() == 2) {//属于两列情况
				muilFileds = true;
			}
		}
		
		//数据解析
		if(lastResult.isEmpty()) {
			// Runs only when the COUNT(*)-only branch has not already produced a row.
			parserData(feilds,buckets, lastResult, root.get(0),muilFileds);
		}
		
		//支持count字段
		if(!muilFileds) {
			for (int i = 0; i < lastResult.size(); i++) {
				Map<String, String> row = lastResult.get(i);
				// A metric named "count" overwrites the COUNT(*) that parserRowData took from
				// doc_count.
				if(row.containsKey("count")) {
					row.put("COUNT(*)", row.get("count"));
					row.remove("count");
				}
			}
		}
		
		List<String> _meatResult = new LinkedList<String>();
		_meatResult.addAll(meatResult);
		logger.info("before.sort._meatResult="+_meatResult);
		// Names are sorted alphabetically, so the original order of the aggregations is lost.
		Collections.sort(_meatResult);
		logger.info("after.sort._meatResult="+_meatResult);
		
		dataWrap.put("fileds", _meatResult);
		dataWrap.put("data", lastResult);
		dataWrap.put("muilFileds", muilFileds);
		
		return dataWrap;
	}

	/**
	 * Walks the buckets depth-first; any key other than key, doc_count and key_as_string is taken
	 * to be an aggregation object, and its "buckets" array, when present, is searched the same
	 * way.
	 */
	private static void fileds(JSONArray buckets, Set<String> meatResult) {
		if(buckets == null || buckets.isEmpty()) {
			return;
		}
		
		//遍历行
		for (int i = 0; i < buckets.size(); i++) {
			JSONObject jsonRow = buckets.getJSONObject(i);
			Iterator<String> it = jsonRow.keySet().iterator();
			while(it.hasNext()) {
				String item  = it.next();
				if(item.equals("key") || item.equals("doc_count") || item.equals("key_as_string")) {
					//系统级别的
				} else {
					//增加字段
					if(!meatResult.contains(item)) {
						meatResult.add(item);
					}
					
					//获取字段
					JSONArray bucketsItem = jsonRow.getJSONObject(item).getJSONArray("buckets");
					//下一级
					fileds(bucketsItem, meatResult);
				}
			}
		}//end buckets
		
	}

	/**
	 * Adds one row per bucket of the top level only.
	 */
	private static void parserData(LinkedList<String> feilds,JSONArray buckets,List<Map<String, String>> lastResult,String rootName,boolean muilFileds) {
		if(buckets == null || buckets.isEmpty()) {
			return;
		}
		
		//遍历行
		for (int i = 0; i < buckets.size(); i++) {
			JSONObject jsonRow = buckets.getJSONObject(i);
			
			Map<String,String> row = new HashMap<String,String>();
			
			//解析
			parserRowData(feilds,0,jsonRow, row, rootName,muilFileds);
			
			lastResult.add(row);
		}
	}

	/**
	 * Reads just this bucket's own keys: key stays "key", doc_count becomes "COUNT(*)",
	 * key_as_string is dropped, and every other key contributes its object's "value" as a string.
	 */
	private static void parserRowData(LinkedList<String> feilds,int feildIndex,JSONObject jsonRow,Map<String, String> row,
						String rootName,boolean muilFileds) {
		if(jsonRow == null || jsonRow.isEmpty()) {
			return;
		}
		
		Iterator<String> it = jsonRow.keySet().iterator();
		while(it.hasNext()) {
			String item  = it.next();
			if(item.equals("key")) {
				row.put("key", jsonRow.getString("key"));
			} else if(item.equals("doc_count")) {
				row.put("COUNT(*)", jsonRow.getString("doc_count"));
			} else if(item.equals("key_as_string")) {
				continue;
			} else {
				row.put(item, jsonRow.getJSONObject(item).getString("value"));
			}
		}
	}
}
