/*
 * JUnit tests that run against a live Phoenix cluster over JDBC. test_ creates a table with a
 * VARBINARY column, upserts one row whose binary value is streamed from a file, commits, and logs
 * the key and text of every row. The other two tests load SystemProperties and then call
 * PhoenixUtil. Each failure is logged and rethrown as a RuntimeException so JUnit marks the test
 * failed.
 */
package com.belratix.realTime.utils;

import com.belratix.realTime.services.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.junit.Test;

public class PhoenixBinaryTest {
	
	static Logger logger = Logger.getLogger(PhoenixBinaryTest.class);
	
	@Test
	public void test_(){
		
		String img="";//图片路径
		
		/**
		 * 对图片进行二进制存储，存入varbinary字段
		 */
		PreparedStatement stmt = null;
		ResultSet rset = null;
		Connection con = null;
		BufferedInputStream in = null;
		PreparedStatement statement = null;
		try {
			con = DriverManager.getConnection("jdbc:phoenix:203.0.113.10,203.0.113.11,203.0.113.12");
		       String sql="create table IF NOT EXISTS test_varbinaryTable (mykey integer not null primary key, mycolumn varchar,myImage VARBINARY)";
		       stmt = con.prepareStatement(sql);
		       stmt.executeUpdate();
		       stmt.close();
		       stmt = con.prepareStatement("upsert into test_varbinaryTable values (?,?,?)");
		       stmt.setInt(1, 1);
		       stmt.setString(2, "test");
		       in = new BufferedInputStream(new FileInputStream(new File(img)));
		       // The stream is read during executeUpdate and stays open until the finally block
		       // closes it.
		       stmt.setBinaryStream(3, in); // 传入图片
		       int n = stmt.executeUpdate();
		       // Phoenix connections do not auto-commit by default, so the upsert is visible to
		       // the select below only after this commit.
		       con.commit();
		       System.out.println("n = " + n);
		       statement = con.prepareStatement("select * from test_varbinaryTable");
		       rset = statement.executeQuery();
		       while (rset.next()) {
		           logger.info(rset.getInt("mykey"));
		           logger.info(rset.getString("mycolumn"));
		       }
		       statement.close();
		       con.close();
		} catch (Exception e) {
			logger.error("出现异常！");
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closes in reverse order of creation. On the success path the statements and
			// connection are already closed, and closing a closed JDBC object again has no effect.
			closeQuietly(rset);
			closeQuietly(statement);
			closeQuietly(stmt);
			closeQuietly(in);
			closeQuietly(con);
		}
		
	}
	/**
	 * Accepts null and only logs a close failure, so one failing close neither stops the later
	 * ones nor replaces the exception already being thrown.
	 */
	private static void closeQuietly(AutoCloseable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			logger.error("close failed", e);
		}
	}
	@Test
	public void test_executeQuery() {
		
		try {
			// The properties are loaded before PhoenixUtil is reached in both tests.
			SystemProperties.getInstance().load();
			logger.info(PhoenixUtil.getTables("admin"));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
		

	}
	@Test
	public void test_executeUpdate() throws IOException, SQLException{
		try {
			SystemProperties.getInstance().load();
			// There is no IF NOT EXISTS, so a second run fails once the table exists.
			logger.info(PhoenixUtil.getInstance().executeUpdate("create table huizihbase2 (ip varchar(50) not null primary key,time varchar(50),method varchar(30),url varchar(100),http varchar(30),returncode integer,size integer,dengtail varchar(40),log varchar(50))"));
			
		} catch (Throwable e) {
			logger.error(new StringBuilder("test_executeUpdate.Throwable:").append(e.getMessage()).toString());
			logger.error("test_executeUpdate.Throwable",e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
	}
}
