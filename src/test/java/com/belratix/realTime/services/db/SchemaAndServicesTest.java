/*
 * Builds a fresh MySQL database from the schema script, points the pool settings at it, and then
 * calls NodeServices directly to check insert, paged select and lookup by id. The setup steps
 * depend on their order. The database comes first. The two properties files follow, written where
 * the code's class loader sees its root. SystemProperties and the pool are last, since they read
 * those files.
 */
package com.belratix.realTime.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belratix.realTime.AppServer;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.servlet.InstallServlet;
import com.belratix.realTime.services.util.SystemProperties;

/** A service over darwin.sql's tables through the pool. */
public class SchemaAndServicesTest {

	static final String DB = "rt_it_schema";

	@BeforeClass
	public static void database() throws Exception {
		AppServer.freshDatabase(DB);
		// the code reads its pool settings from the classpath root it sees, here the test classes
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("target/classes/c3p0.properties")) {
			p.load(in);
		}
		// Only the two JDBC URLs change; every other pool setting comes from the built file.
		p.setProperty("druid.mysql.jdbcUrl", AppServer.JDBC + DB + AppServer.JDBC_PARAMS);
		p.setProperty("druid.phoenix.jdbcUrl", "jdbc:phoenix:schema-test");
		try (OutputStream out = new FileOutputStream(new File(InstallServlet.class.getResource("/").getFile(), "c3p0.properties"))) {
			p.store(out, null);
		}
		Files.copy(new File("target/classes/system.properties").toPath(),
				new File(InstallServlet.class.getResource("/").getFile(), "system.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Loaded only after both files are in place, or the pool would start from stale settings.
		SystemProperties.getInstance().load();
		DruidSingle.getInstance().init();
	}

	@Test
	public void nodesAreInsertedPagedAndRead() throws Exception {
		for (int i = 1; i <= 12; i++) {
			NodeInfo n = new NodeInfo();
			n.setName("yict-" + i);
			n.setIp("127.0.0.1");
			n.setPort(18000 + i);
			n.setType(NodeInfo.node_type_node);
			n.setStatus(NodeInfo.node_status_failure);
			n.setCreateAccount("admin");
			assertTrue(NodeServices.insert(n, new LogInfo()));
		}
		PagerModel pm = new PagerModel();
		// Twelve rows with offset 10 leave rows 11 and 12, so the list holds 2 items, and the
		// pager is expected to report 2 as well.
		pm.setOffset(10);
		NodeServices.selectPagerList(new NodeInfo(), pm);
		assertEquals(12, pm.getTotal());
		assertEquals(2, pm.getList().size());
		assertEquals(2, pm.getPagerSize());
		List<NodeInfo> all = NodeServices.selectList(NodeInfo.node_type_node);
		// The test relies on selectList returning rows in insert order, so that its last row is
		// the node with port 18012.
		NodeInfo last = NodeServices.selectById(all.get(all.size() - 1).getId());
		assertEquals(18012, last.getPort());
	}
}
