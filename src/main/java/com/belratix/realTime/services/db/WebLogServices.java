/*
 * Inserts a row into t_webLog from a WebLogInfo, with createTime filled in by the database's
 * now(). The class is marked deprecated, and its main method stores one sample row.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.WebLogInfo;
import com.belratix.realTime.services.util.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 网站日志服务类
 */
@Deprecated
public class WebLogServices extends CommonServices{
    static Logger logger = Logger.getLogger(WebLogServices.class);


    /**
     * Runs by hand: it loads the properties, then initialises the C3p0 pool, which insert draws
     * its connection from, and then inserts one row of placeholder values.
     */
    public static void main(String[] args)throws Exception {
        SystemProperties.getInstance().load();//加载参数
        C3p0.getInstance().init();
        WebLogInfo webLogInfo = new WebLogInfo();
        webLogInfo.setIp("ip");
        webLogInfo.setUserId(1);
        webLogInfo.setAccount("account");
        webLogInfo.setContent("content");
        webLogInfo.setType("type");
        insert(webLogInfo);
    }

    /**
     * Returns true once exactly one row is inserted. It copies the generated key into info's id
     * when the driver returns one; a missing key still returns true. Zero rows or any exception
     * end in ServletException, so false is never returned.
     */
    public static boolean insert(WebLogInfo info)throws ServletException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();

            StringBuilder sql = new StringBuilder("insert into t_webLog (ip,userId,account,content,type,createTime) values (?,?,?,?,?,now())");
            stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            int i = 0;
            stmt.setString(++i, info.getIp());
            stmt.setInt(++i, info.getUserId());
            stmt.setString(++i, info.getAccount());
            stmt.setString(++i, info.getContent());
            stmt.setString(++i, info.getType());
            int count = stmt.executeUpdate();
            if(count == 1){
                rs = stmt.getGeneratedKeys();
                if(rs.next()){
                    int autoId = rs.getInt(1);
                    info.setId(autoId);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            closeAll(conn, stmt, rs);
        }
        throw new ServletException("创建失败！");
    }

}
