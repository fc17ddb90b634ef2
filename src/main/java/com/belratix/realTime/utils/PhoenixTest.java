/*
 * Exercises Phoenix access in three JUnit tests: one talks to a cluster directly through
 * DriverManager, creating a table, upserting two rows and logging them back, while the other two
 * go through PhoenixUtil after loading SystemProperties. Each test turns any exception into an
 * assertion failure carrying its message.
 */
package com.belratix.realTime.utils;

import com.belratix.realTime.services.db.DruidSingle;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class PhoenixTest {
	
	static Logger logger = Logger.getLogger(PhoenixTest.class);
	
	@Test
	public void test_(){
			try {
			Statement stmt = null;
				ResultSet rset = null;
				// Opens a connection straight from the JDBC URL rather than through PhoenixUtil;
				// the inner finally closes it whether or not the statements succeed.
				Connection con = DriverManager
						.getConnection("jdbc:phoenix:phoenix-host.example");
				try {
				stmt = con.createStatement();
				// A plain create table throws when test123 already exists, so a rerun against the
				// same cluster fails here.
				stmt.executeUpdate("create table test123 (mykey integer not null primary key, mycolumn varchar)");
				stmt.executeUpdate("upsert into test123 values (1,'Hello')");
				stmt.executeUpdate("upsert into test123 values (2,'World!')");
	
				PreparedStatement statement = con
						.prepareStatement("select * from test123");
				rset = statement.executeQuery();
				while (rset.next()) {
					logger.info(rset.getString("mycolumn"));
				}
				statement.close();
				} finally {
					con.close();
				}
		} catch (Exception e) {
			logger.error("出现异常！");
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	@Test
	public void test_executeQuery(){
		try {
			SystemProperties.getInstance().load();
			// Initialized after the properties load and before PhoenixUtil runs, because
			// PhoenixUtil takes its connections from DruidSingle.
			DruidSingle.getInstance().init();
			// A null schema lists index tables from every schema.
			logger.info(PhoenixUtil.getIndexs(null));
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	@Test
	public void test_executeUpdate() throws IOException, SQLException{
		try {
			SystemProperties.getInstance().load();
			logger.info(PhoenixUtil.getInstance().executeUpdate("create table huizihbase2 (ip varchar(50) not null primary key,time varchar(50),method varchar(30),url varchar(100),http varchar(30),returncode integer,size integer,dengtail varchar(40),log varchar(50))"));
		} catch (Throwable e) {
			logger.error("test_executeUpdate.Throwable:"+e.getMessage());
			logger.error("test_executeUpdate.Throwable",e);
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} 
	}
}
