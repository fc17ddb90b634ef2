/*
 * Counts the lines of a text file with LineNumberReader; main is a manual trial on a fixed local
 * path.
 */
package com.belratix.realTime.services.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class FileUtils {
	public static void main (String[] args) throws IOException {
		
		File f = new File("E:\\hdfs_data\\test3.txt");
		LineNumberReader rf = new LineNumberReader(new FileReader(f));
		try {
			// Drops the first 25 characters before printing the rest. Any line terminators skipped
			// here still count toward the final line number.
			rf.skip(25);
			String line = null;
			while((line = rf.readLine()) != null) {
				System.out.println("rf.readLine()="+line);			
			}
			System.out.println("完");
			rf.skip(f.length());
			int lineNumber = rf.getLineNumber();
			System.out.println("lineNumber="+lineNumber);
		} finally {
			rf.close();
		}
	}
	
	/**
	 * 获取文件的行数
	 * @param f
	 * @return
	 */
	public static int getFileNumber(File f){
		long fileLength = f.length();
		LineNumberReader rf = null;
		try {
			rf = new LineNumberReader(new FileReader(f));
			if (rf != null) {
				// Skipping the byte length reaches end of file, because common encodings never
				// decode to more chars than bytes. skip counts each line terminator it passes, so
				// getLineNumber then gives the line count.
				rf.skip(fileLength);
				int lines = rf.getLineNumber();
				System.out.println(lines);
				return lines;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// -1 signals that the file could not be opened or read.
		return -1;
	}
}
