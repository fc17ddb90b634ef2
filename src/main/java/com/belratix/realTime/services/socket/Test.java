/*
 * Writes one fixed command-line string to a fixed local file path and closes the stream even if
 * the write fails.
 */
package com.belratix.realTime.services.socket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Test {
	
	public static void main(String[] args) throws IOException {
		String data = "time HADOOP_CLASSPATH=$(hbase classpath) hadoop jar /home/yimr/phoenix-perf-test/phoenix-4.3.1-bin/phoenix-4.3.1-client.jar org.apache.phoenix.mapreduce.CsvBulkLoadTool --table phoenixText --input /user/yimr/test1/phoenixText.txt -d ','"; 
		FileOutputStream out = new FileOutputStream(new File("e:\\123\\2.txt"));
		try {
			IOUtils.write(data, out);
		} finally {
			out.close();
		}
	}

	
}
