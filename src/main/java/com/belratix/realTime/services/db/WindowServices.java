/*
 * Reads and writes t_window rows, each tying a window name, type, length and interval to an
 * analytics id and a dsid, and reaches from them to t_stage and t_trigger rows. The static methods
 * use prepared statements. The instance methods getWindowByDsId, getWindow and getStageId build
 * their SQL by appending an int argument. The data methods catch every Exception, print it, and
 * return false, null, an empty or partial list, or an unfilled WindowInfo. deleteWindowById
 * removes a window together with its stages, and getWindowInterval walks from a trigger to its
 * stage and then to that stage's window.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.WindowInfo;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class WindowServices extends CommonServices {
    static Logger logger = Logger.getLogger(WindowServices.class);

    public static void main(String[] args) throws IOException, PropertyVetoException {
    }

    /**
     * Returns the windows of one analytics id with only id, name and type filled in. If a failure
     * occurs partway through, the rows read so far are still returned. The list size is logged at
     * error level.
     */
    public static List<WindowInfo> selectList(int analyticsID) {
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs=null;
        List<WindowInfo> list=new LinkedList<WindowInfo>();
        try {
            StringBuilder sql=new StringBuilder("select * from t_window where analyticsID=?");
            conn= C3p0.getInstance().getConnection();
            stmt=conn.prepareStatement(sql.toString());
            stmt.setInt(1,analyticsID);
            rs=stmt.executeQuery();
            while(rs.next()){
                WindowInfo win=new WindowInfo();
                win.setId(rs.getInt("id"));
                win.setName(rs.getString("name"));
                win.setType(rs.getString("type"));
                list.add(win);
            }
            logger.error("list="+list.size());
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }finally{
            closeAll(conn, stmt, rs);
        }
    }









    /**
     * Inserts the window and, when a row was written, stores the generated key in win's id.
     * Returns true only for exactly one row, and any exception gives false. analyticsID and dsid
     * are bound as strings.
     */
    public static boolean create(WindowInfo win) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("insert into t_window (analyticsID,dsid,type,name,windowLength,windowInterval) values (?,?,?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1, win.getAnalyticsID());
            stmt.setString(2, win.getDsid());
            stmt.setString(3, win.getType());
            stmt.setString(4, win.getName());
            stmt.setString(5, win.getWindowLength());
            stmt.setString(6, win.getWindowInterval());
            logger.error("sql=" + sql);
            int count = stmt.executeUpdate();
            if (count > 0) {
                rs = stmt.getGeneratedKeys();
                if (rs.next()) {
                    int autoId = rs.getInt(1);
                    win.setId(autoId);
                }
            }
            return count == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Changes only name, windowLength and windowInterval of the row with win's id, leaving
     * analytics id, dsid and type as they were. Returns true only when exactly one row matched.
     */
    public static boolean update(WindowInfo win){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("update t_window set ");
            sql.append("name=?,");
            sql.append("windowLength=?,");
            sql.append("windowInterval=? ");
            sql.append("where id=?");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, win.getName());
            stmt.setString(2, win.getWindowLength());
            stmt.setString(3, win.getWindowInterval());
            stmt.setInt(4, win.getId());
            logger.error("sql=" + sql);
            int count = stmt.executeUpdate();
            return count == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Lists the ids of windows on the given dsid whose analytics row has onOff set to enable,
     * joining t_window to t_analytics on analyticsID. The int is appended straight into the SQL
     * text. On failure the list comes back empty or holding the ids read so far.
     */
    public ArrayList<Integer> getWindowByDsId(int dsId){
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs = null;
        ArrayList<Integer> idList = new ArrayList<Integer>();
        try{
            conn=C3p0.getInstance().getConnection();
            stmt=conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT w.id ");
                sb.append(" FROM t_window w, t_analytics a");
                sb.append(" WHERE a.onOff='enable' and w.analyticsID=a.id and w.dsid = ");
                sb.append(dsId);
            rs = stmt.executeQuery(sb.toString());
            while(rs.next()){
                idList.add(rs.getInt("id"));
            }
            return idList;
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            closeAll(conn,stmt,rs);
        }
        return idList;
    }

    /**
     * Fills a WindowInfo for the given id. When no row matches, or on failure, the object comes
     * back with its fields unset rather than null, which differs from selectById. The id is taken
     * from the argument, not the row. If several rows matched, the last one's values would remain.
     */
    public WindowInfo getWindow(int windowId) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        WindowInfo winInfo = new WindowInfo();
        try{
            conn = C3p0.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT t1.* "
                    + " FROM t_window as t1 WHERE t1.id = " + windowId);
            while (rs.next()) {
                winInfo.setId(windowId);
                winInfo.setAnalyticsID(rs.getString("analyticsID"));
                winInfo.setDsid(rs.getString("dsid"));
                winInfo.setName(rs.getString("name"));
                winInfo.setType(rs.getString("type"));
                winInfo.setWindowInterval(rs.getString("windowInterval"));
                winInfo.setWindowLength(rs.getString("windowLength"));
            }
            return winInfo;
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            closeAll(conn,stmt,rs);
        }
        return winInfo;
    }

    /**
     * Returns the id of every t_stage row whose window_id equals the argument. The list is empty
     * when none match or the query fails.
     */
    public ArrayList<Integer> getStageId(int windowId) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<Integer> winInfo = new ArrayList<Integer>();
        try{
            conn = C3p0.getInstance().getConnection();
            stmt = conn.createStatement();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT t2.id ");
            sb.append(" FROM t_stage as t2 WHERE t2.window_id = ");
            sb.append(windowId);
            rs = stmt.executeQuery(sb.toString());
            while (rs.next()) {
                winInfo.add(rs.getInt("id"));
            }
            return winInfo;
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            closeAll(conn,stmt,rs);
        }
        return winInfo;
    }

    /**
     * Returns the full window for the id, which is bound as a string, or null when no row matches
     * or anything fails.
     */
    public static WindowInfo selectById(String id) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            stmt = conn.prepareStatement("select * from t_window where id=?");
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            WindowInfo win = new WindowInfo();
            if (rs.next()) {
                win.setId(rs.getInt("id"));
                win.setAnalyticsID(rs.getString("analyticsID"));
                win.setDsid(rs.getString("dsid"));
                win.setType(rs.getString("type"));
                win.setName(rs.getString("name"));
                win.setWindowLength(rs.getString("windowLength"));
                win.setWindowInterval(rs.getString("windowInterval"));
                return win;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeAll(conn, stmt, rs);
        }
        return null;
    }

    /**
     * Deletes the window, then every stage with that window_id, on the same connection. The result
     * reflects only the window delete, so a missing window gives false even though matching stages
     * are still removed. A null id fails on unboxing and also gives false.
     */
    public static boolean deleteWindowById(Integer id) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = C3p0.getInstance().getConnection();
            stmt = conn.prepareStatement("delete from t_window where id=?");
            stmt.setInt(1, id);
            int count = stmt.executeUpdate();
            // The first statement is closed here because stmt is reassigned, and closeAll in
            // finally only sees the second one.
            stmt.close();
            stmt = conn.prepareStatement("delete from t_stage where window_id=?");
            stmt.setInt(1, id);
            stmt.executeUpdate();
            return count == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Resolves the trigger's stage, then that stage's window, and returns the window's
     * windowInterval read as an int. Returns null when no trigger, stage or window matches, or
     * when the query fails.
     */
    public static Integer getWindowInterval(int triggerID){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            conn = C3p0.getInstance().getConnection();
            stmt = conn.prepareStatement("SELECT " +
                    " windowInterval FROM t_window WHERE id = (" +
                    "SELECT " +
                    " t2.window_id FROM t_trigger t1 ,t_stage t2 WHERE t1.stage_id  = t2.id AND t1.id = ?)");
            stmt.setInt(1,triggerID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt("windowInterval");
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            closeAll(conn,stmt,rs);
        }
        return null;
    }
}
