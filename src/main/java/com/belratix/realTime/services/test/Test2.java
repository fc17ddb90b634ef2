/*
 * Reads a JSON aggregation response from a file, logs its aggregations, and prints the first
 * aggregation's buckets as a two-row table: bucket keys in the first row, document counts in the
 * second, in matching order.
 */
package com.belratix.realTime.services.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Test2 {
	
	static Logger logger = Logger.getLogger(Test2.class);
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		String file = "E:\\workspace\\realTimeWeb\\src\\json8";
		FileReader reader = new FileReader(new File(file));
		List<String> list;
		try {
			list = IOUtils.readLines(reader);
		} finally {
			reader.close();
		}
		// Lines are joined without separators, which is harmless for JSON.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buff.append(list.get(i));
		}
		
		System.out.println(buff.toString());
		logger.info(buff.toString());
		
		//JSONObject
		JSONObject json = JSON.parseObject(buff.toString());
		JSONObject aggregations = json.getJSONObject("aggregations");
		System.out.println(aggregations.values());
		logger.info(aggregations.values());
		logger.info(aggregations.keySet());
		
		List<String> ll = new LinkedList<String>();
		ll.addAll(aggregations.keySet());
		// Only the first key that keySet iterates is used; a response without "aggregations", or
		// one whose first entry has no "buckets", fails with a NullPointerException.
		JSONArray buckets = aggregations.getJSONObject(ll.get(0)).getJSONArray("buckets");
		
		//一维
		List<List<Object>> pageResult = new LinkedList<List<Object>>();
		List<Object> fileds = new LinkedList<Object>();
		// Column headers come from each bucket's "key".
		for (int i = 0; i < buckets.size(); i++) {
			JSONObject jsonRow = buckets.getJSONObject(i);
			fileds.add(jsonRow.getString("key"));
		}
		pageResult.add(fileds);
		
		List<Object> data = new LinkedList<Object>();
		// A second pass over the same buckets reads "doc_count", so the values line up with the
		// headers by index.
		for (int i = 0; i < buckets.size(); i++) {
			JSONObject jsonRow = buckets.getJSONObject(i);
			data.add(jsonRow.getString("doc_count"));
		}
		pageResult.add(data);
		
		System.out.println(pageResult);
		
		
	}
}
