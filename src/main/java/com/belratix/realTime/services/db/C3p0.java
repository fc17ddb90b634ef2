/*
 * Hands out pooled JDBC connections through one shared instance, passing pool setup, main
 * connections and Hive connections to the DruidSingle singleton; callers such as AnalyticsServices
 * release each connection through closeAll.
 */
package com.belratix.realTime.services.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * All methods only pass on to DruidSingle.
 */
@Deprecated
public class C3p0 {

    static Logger logger = Logger.getLogger(C3p0.class);

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    static  C3p0 instance = new C3p0();

    public static C3p0 getInstance(){
        return instance;
    }

    /**
     * 初始化连接池
     * @throws Exception
     */
    public void init() throws Exception {
         DruidSingle.getInstance().init();
    }

    public Connection  getConnection() throws SQLException {

        return DruidSingle.getInstance().getConnection();
    }

    public  Connection  getHiveConnection() throws SQLException {
        return DruidSingle.getInstance().getHiveConnection();
    }

}
