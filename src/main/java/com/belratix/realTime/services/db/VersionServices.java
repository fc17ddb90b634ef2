/*
 * Reads and writes rows of the t_version table, where each row pairs a version string with a url
 * and carries status, remark, rollback, logs and an update time. selectPagerList fills a
 * PagerModel with one grouped row per version and then calls selectPagerListCount for the total
 * before pm.cacl(). Both paging queries use the same status filter, so the page and the total
 * agree. insert and updateStatusAndLogs both append the executed SQL and its row count to the
 * caller's LogInfo and pass it to LogUtils. Each method that opens a connection releases it
 * through closeAll in a finally block.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.VersionInfo;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.UpLogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VersionServices extends CommonServices{
    static Logger logger = Logger.getLogger(ProjectServices.class);

    /**
     * Returns pm holding one page of versions whose status is upload or upsuccess, in descending
     * version order. The limit takes pm's offset and then its page size, so offset 20 and size 10
     * yields the 21st to 30th versions. An SQLException is wrapped in ServletException.
     */
    public static PagerModel selectPagerList(VersionInfo info,PagerModel pm)throws ServletException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_version where `status`='upload' or `status`='upsuccess' ");

            // GROUP BY version folds rows that share a version but differ in url into one row. The
            // two limit placeholders are bound below in offset, size order.
            sql.append(" GROUP BY `version` ORDER BY `version` DESC limit ?,?");
            stmt = conn.prepareStatement(sql.toString());
            int index = 0;
            stmt.setInt(++index, pm.getOffset());
            stmt.setInt(++index, pm.getPageSize());
            rs = stmt.executeQuery();
            List<VersionInfo> list = new LinkedList<VersionInfo>();
            while(rs.next()){
                list.add(readRes(rs));
            }
            pm.setList(list);
            // The total comes from a second query on its own connection, and cacl is called only
            // after both the list and the total are set.
            pm.setTotal(selectPagerListCount(info));
            pm.cacl();
            return pm;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Counts distinct versions under the same status filter as selectPagerList, so the total
     * matches the number of grouped rows that listing can return. An empty result gives 0, and any
     * exception is wrapped in ServletException.
     */
    public static int selectPagerListCount(VersionInfo info)throws ServletException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select count(DISTINCT(`version`)) c from t_version where `status`='upload' or `status`='upsuccess' ");
            stmt = conn.prepareStatement(sql.toString());

            rs = stmt.executeQuery();
            if(!rs.next()){
                return 0;
            }
            return rs.getInt("c");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Returns the version column of whichever row the unfiltered query yields first. Without ORDER
     * BY the database decides which row that is. Returns null when the table is empty or anything
     * is thrown. Like selectById, it takes its connection from DruidSingle rather than C3p0.
     */
    public static String version() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DruidSingle.getInstance().getConnection();

            stmt = conn.prepareStatement("select * from t_version where 1=1 ");

            rs = stmt.executeQuery();
            if(!rs.next()){
                return null;
            }
            return rs.getString("version");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }finally{
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Finds the row whose version and url both match, binding the ip argument to the url column.
     * Returns null when nothing matches and also on any Throwable, so the declared
     * ServletException is not thrown from here. Unlike readRes, this method leaves the remark's
     * newlines unchanged.
     */
    public static VersionInfo selectById(String version, String ip)throws ServletException{
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DruidSingle.getInstance().getConnection();

            stmt = conn.prepareStatement("select * from t_version where `version`=? and `url`=? ");
            stmt.setString(1, version);
            stmt.setString(2, ip);
            rs = stmt.executeQuery();
            VersionInfo info = new VersionInfo();
            if(!rs.next()){
                return null;
            }
            info.setId(rs.getInt("id"));
            info.setVersion(rs.getString("version"));
            info.setUrl(rs.getString("url"));
            info.setRemark(rs.getString("remark"));
            info.setStatus(rs.getString("status"));
            info.setRollback(rs.getString("rollback"));
            info.setLogs(rs.getString("logs"));
            info.setUpdatetime(rs.getString("updatetime"));
            return info;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }finally{
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Inserts one row, with updatetime set by the database's now(), and requires a non-blank
     * version. On success it writes the generated key into info's id and returns true. Every other
     * path ends in the final ServletException, so false is never returned: a blank version, zero
     * rows, or no generated key. A blank version is logged first.
     */
    public static boolean insert(VersionInfo info , LogInfo logInfo)throws ServletException{
        int i = 0;
        if(StringUtils.isNotBlank(info.getVersion()) && StringUtils.isNotBlank(info.getVersion())){
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = C3p0.getInstance().getConnection();
                StringBuilder sql = new StringBuilder("insert into t_version (`version`,`url`,`remark`,`status`,`rollback`,`logs`,updatetime) values (?,?,?,?,?,?,now())");
                stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                stmt.setString(++i,info.getVersion());
                stmt.setString(++i,info.getUrl());
                stmt.setString(++i,info.getRemark());
                stmt.setString(++i,info.getStatus());
                stmt.setString(++i,info.getRollback());
                stmt.setString(++i,info.getLogs());
                int count = stmt.executeUpdate();
                // The LogInfo is written before the generated key is read, so a logged success can
                // still end in the exception if no key comes back.
                logInfo.setStatus(count == 1);
                // Appends to whatever SQL the caller already stored, so a prior value X becomes X
                // followed directly by the insert statement and " count=1;".
                logInfo.setSql(logInfo.getSql() + sql.toString() + " count="+count + ";");
                LogUtils.write(logInfo);
                if(count == 1){
                    rs = stmt.getGeneratedKeys();
                    if(rs.next()){
                        int autoId = rs.getInt(1);
                        info.setId(autoId);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServletException(e);
            } finally {
                closeAll(conn, stmt, rs);
            }
        }else{
            logger.error("insert t_version version = " + info.getVersion() + " ip =" + info.getUrl());
        }
        throw new ServletException("创建版本失败！");
    }

    /**
     * Sets status, remark and logs, and stamps updatetime, on the row matching info's version and
     * url. Returns true only when exactly one row changed. Zero or several matches are logged at
     * error level and return false. On an exception the stack trace is also written through
     * UpLogUtils before it is wrapped in ServletException.
     */
    public static boolean updateStatusAndLogs(VersionInfo info , LogInfo logInfo)throws ServletException{
        int i = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("update t_version set `status`=?, `remark`=?, `logs`=? ,updatetime=now() where `version`=? and url=? ");
            stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            stmt.setString(++i,info.getStatus());
            stmt.setString(++i,info.getRemark());
            stmt.setString(++i, info.getLogs());
            stmt.setString(++i,info.getVersion());
            stmt.setString(++i,info.getUrl());
            int count = stmt.executeUpdate();
            logInfo.setStatus(count == 1);
            logInfo.setSql(logInfo.getSql() + sql.toString() + " count="+count + ";");
            LogUtils.write(logInfo);
            if(count != 1){
                logger.error("updateStatusAndLogs VersionInfo= " + info);
                logger.error("更新version表失败！");
            }
            return count == 1;
        } catch (Exception e) {
            e.printStackTrace();
            UpLogUtils.write("更新版本日志出错...");
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            UpLogUtils.write(sw.toString());
            throw new ServletException(e);
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Maps the current row to a VersionInfo for the paged listing. Each newline in a non-blank
     * remark becomes an HTML break tag, so "a\nb" becomes "a<br>b". A null or blank remark is kept
     * as it is. The caller advances the cursor.
     */
    private static VersionInfo readRes(ResultSet rs) throws SQLException {
        VersionInfo data = new VersionInfo();
        data.setId(rs.getInt("id"));
        data.setVersion(rs.getString("version"));
        data.setUrl(rs.getString("url"));

        String remark = rs.getString("remark");
        if(StringUtils.isNotBlank(remark)){
            remark = remark.replace("\n", "<br>");
        }

        data.setRemark(remark);
        data.setStatus(rs.getString("status"));
        data.setRollback(rs.getString("rollback"));
        data.setLogs(rs.getString("logs"));
        data.setUpdatetime(rs.getString("updatetime"));
        return data;
    }
}
