/*
 * Reads and writes configuration rows in two tables over JDBC prepared statements: t_configuredef
 * holds definitions grouped by flag, folder and fileName with a default value, and t_configure
 * holds per-node values keyed by nodeId, fileName and key. The tree methods group definition rows
 * first by distinct folder for a flag, then by distinct description and fileName inside each
 * folder, producing three-level ConfigInfo trees. copyConfigFile seeds a node with one t_configure
 * row per definition row inside a single transaction. insert adds a t_configure row and, when the
 * file already has definitions but none for that key, a matching definition row. Every catch block
 * prints the error and rethrows it wrapped in a ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ConfigureInfo;
import com.belratix.realTime.services.db.bean.ConfigureInfoDef;
import com.belratix.realTime.services.db.bean.sys.ConfigInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigureServices extends CommonServices
{
    /**
     * Class-wide log4j logger shared by all the static methods below.
     */
    static Logger logger = Logger.getLogger(ConfigureServices.class);

    /**
     * 查询全部树节点
     * @return List<ConfigInfo>
     * @throws ServletException
     */
    public static List<ConfigInfo> configTreeAll() throws ServletException
    {
        // Receives exactly four root nodes, one per pass of the loop below.
        List<ConfigInfo> roots = new LinkedList<ConfigInfo>();
        // flag counts down while j counts up, so the roots come out in the order flag 4, 3, 2, 1:
        // j=0 gives flag 4 and j=3 gives flag 1.
        int flag = 4;
        for (int j = 0; j < 4; j++)
        {
            ConfigInfo node = new ConfigInfo();
            // The node is added to roots before it is filled; later steps mutate the same object
            // and its children list, so the order of these calls does not change the result.
            roots.add(node);
            node.setChildren(new LinkedList<ConfigInfo>());
            node.setIsParent(true);

            // Each flag value from 1 to 4 maps to one fixed root label; the same flag value is
            // then used as the query parameter for that root's children.
            if (flag == 1 )
            {
                node.setName("后台服务配置");
            }
            else if (flag == 2 )
            {
                node.setName("ES服务配置");
            }
            else if (flag == 3 )
            {
                node.setName("总线服务配置");
            }
            else if (flag == 4 )
            {
                node.setName("前端配置");
            }

            //前端自己配置，无需flag
            if(flag != 4)
            {
                // Flags 1 to 3 build their subtree from t_configuredef; these handles are
                // reassigned for each folder in the loop below.
                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;

                // One entry per distinct folder stored under this flag; each becomes a
                // second-level node, and an empty result leaves the root with no children.
                List<ConfigInfo> menus = selectMenus(String.valueOf(flag));
                for (int i = 0; i < menus.size(); i++)
                {
                    ConfigInfo info = menus.get(i);
                    try
                    {
                        // Second query per folder: each distinct description/fileName pair becomes
                        // a leaf carrying its fileName, so a folder with three such pairs yields
                        // node1 with three children.
                        StringBuilder sql = new StringBuilder("SELECT DISTINCT(description),fileName FROM t_configuredef c WHERE flag=? AND folder=?");
                        // A fresh connection is taken for each folder and handed to closeAll in
                        // the finally of the same iteration, before the next folder is read.
                        conn = C3p0.getInstance().getConnection();
                        stmt = conn.prepareStatement(sql.toString());
                        int n = 0;
                        stmt.setString(++n, String.valueOf(flag));
                        stmt.setString(++n, info.getName());
                        rs = stmt.executeQuery();
                        ConfigInfo node1 = new ConfigInfo();
                        node1.setName(info.getName());
                        node1.setChildren(new LinkedList<ConfigInfo>());
                        node1.setIsParent(true);
                        while(rs.next())
                        {
                            ConfigInfo node2 = new ConfigInfo();
                            node2.setName(rs.getString("description"));
                            node2.setFileName(rs.getString("fileName"));
                            node1.getChildren().add(node2);
                        }
                        // node1 is attached only after all of its rows are read; a failure part
                        // way through throws instead of leaving a half-filled folder in the tree.
                        node.getChildren().add(node1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure aborts the whole tree; no partial roots list is returned.
                        throw new ServletException(e);
                    }
                    finally
                    {
                        closeAll(conn, stmt, rs);
                    }
                }
            }
            else
            {
                // Flag 4 is built from two fixed leaves pointing at system.properties and
                // c3p0.properties, with no database access.
                ConfigInfo nodeWeb = new ConfigInfo();
                nodeWeb.setName("系统配置");
                nodeWeb.setFileName("system.properties");
                node.getChildren().add(nodeWeb);
                ConfigInfo nodeWeb01 = new ConfigInfo();
                nodeWeb01.setName("数据库配置");
                nodeWeb01.setFileName("c3p0.properties");
                node.getChildren().add(nodeWeb01);
            }
            // Keeps flag in step with j so the next pass handles the next lower flag.
            flag--;
        }
        return roots;
    }

    /**
     * 查询树节点
     * @param flag
     * @return List<ConfigInfo>
     * @throws ServletException
     */
    public static List<ConfigInfo> configTree(String flag) throws ServletException
    {
        // Logs the requested flag before validation, so blank values also appear in the log.
        logger.info("flag=" + flag);
        // Null, empty or whitespace-only flags are rejected before any query runs.
        if(StringUtils.isBlank(flag))
        {
            throw new ServletException( "flag = "+flag);
        }
        List<ConfigInfo> roots = new LinkedList<ConfigInfo>();
        ConfigInfo node = new ConfigInfo();
        roots.add(node);
        // Only "1" gets the first label; any other non-blank value, for example "2" or "3", gets
        // the second label, while the queries still use the value as given.
        if ("1".equals(flag))
        {
            node.setName("后台服务配置");
        }
        else
        {
            node.setName("ES服务配置");
        }
        node.setChildren(new LinkedList<ConfigInfo>());
        node.setIsParent(true);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Same folder and description/fileName grouping as configTreeAll, for a single flag; the
        // result is a list holding one root.
        List<ConfigInfo> menus = selectMenus(flag);
        for (int i = 0; i < menus.size(); i++)
        {
            ConfigInfo info = menus.get(i);
            try
            {
                StringBuilder sql = new StringBuilder("SELECT DISTINCT(description),fileName FROM t_configuredef c WHERE flag=? AND folder=?");
                conn = C3p0.getInstance().getConnection();
                stmt = conn.prepareStatement(sql.toString());
                int n = 0;
                // The flag string is bound unchanged, so it must match the stored flag column
                // exactly.
                stmt.setString(++n, flag);
                stmt.setString(++n, info.getName());
                rs = stmt.executeQuery();
                ConfigInfo node1 = new ConfigInfo();
                node1.setName(info.getName());
                node1.setChildren(new LinkedList<ConfigInfo>());
                node1.setIsParent(true);
                while(rs.next())
                {
                    ConfigInfo node2 = new ConfigInfo();
                    node2.setName(rs.getString("description"));
                    node2.setFileName(rs.getString("fileName"));
                    node1.getChildren().add(node2);
                }
                node.getChildren().add(node1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new ServletException(e);
            }
            finally
            {
                closeAll(conn, stmt, rs);
            }
        }

        // Returns the single root; it has no children when no definition row carries this flag.
        return roots;
    }


    /**
     * Returns one ConfigInfo per distinct folder of t_configuredef for the given flag, with the
     * folder in name; an empty list when the flag matches nothing.
     */
    private static List<ConfigInfo> selectMenus(String flag) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("SELECT DISTINCT(folder) FROM t_configuredef c WHERE flag=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, flag);
            List<ConfigInfo> menus = new LinkedList<ConfigInfo>();
            rs = stmt.executeQuery();
            int i = 0;
            while (rs.next())
            {
                ConfigInfo info = new ConfigInfo();
                // id is a running index 0, 1, 2 in result order, not a database id.
                info.setId(i++);
                info.setName(rs.getString("folder"));
                menus.add(info);
            }
            return menus;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * Inserts into t_configure one row per row of t_configuredef, all under the given nodeId and
     * createUid, on a connection with auto-commit turned off, so the rows commit together or are
     * rolled back together. Returns true after the commit; failures surface as ServletException.
     */
    public static boolean copyConfigFile(Connection conn1,  String nodeId, int createUid) throws ServletException,SQLException
    {
        // Start time in nanoseconds, used for the duration logged after the inserts.
        long time = System.nanoTime();
        // The definition list is read before the transaction starts, so the transaction only
        // contains the inserts.
        List<ConfigureInfo> infoList = ConfigureServices.getConfiguredefList("0");
        boolean flag = true;
        // This method uses its own local connection, like every other method.
        Connection conn= null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0;
        try
        {
            conn = C3p0.getInstance().getConnection();
            // With auto-commit off, none of the inserted rows become permanent until the commit
            // below.
            conn.setAutoCommit(false);
            StringBuilder sql = new StringBuilder("insert into t_configure (nodeId,`type`,fileName,`key`,`value`,`valueDef`,remark,`status`,createUid,createTime) values (?,?,?,?,?,?,?,?,?,now())");
            for (int j = 0; j < infoList.size(); j++)
            {
                ConfigureInfo info = infoList.get(j);
                // A new statement is prepared for each row; the earlier one is closed first.
                closeAll(null, stmt, null);
                stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
                // Reset so each row binds parameters 1 to 9 again; the tenth column, createTime,
                // is filled by now() in the SQL.
                i = 0;
                stmt.setString(++i, nodeId);
                stmt.setString(++i, info.getType());
                stmt.setString(++i, info.getFileName());
                stmt.setString(++i, info.getKey());
                stmt.setString(++i, info.getValue());
                stmt.setString(++i, info.getValueDef());
                stmt.setString(++i, info.getRemark());
                stmt.setString(++i, info.getStatus());
                stmt.setInt(++i, createUid);
                int count = stmt.executeUpdate();
                // Any count other than 1 aborts the batch: the RuntimeException lands in the catch
                // below, which rolls back every row inserted so far and rethrows as
                // ServletException.
                if (count != 1)
                {
                    flag = false;
                    throw new RuntimeException("保存失败！");
                }
            }
            long endtime = System.nanoTime();
            // Integer division turns nanoseconds into milliseconds, then /1000.0 gives seconds
            // with two decimals: 1,234,567,890 ns becomes 1234 ms, then 1.234, logged as "1.23".
            String costtime = new DecimalFormat("0.00").format((System.nanoTime() - time)/1000/1000/1000.0);
            logger.info("===endtime==="+endtime+"===costtime==="+costtime);
            // Commit happens only after every definition row has been inserted.
            conn.commit();
            logger.info("inert into t_configure!!!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // conn stays null when getting the connection failed, in which case there is
                // nothing to roll back.
                if (conn != null)
                {
                    conn.rollback();
                }
            }
            catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return flag;
    }

    /**
     * Inserts one t_configure row from info, records the outcome in logInfo and writes it through
     * LogUtils, then stores the generated key in info.id. If the file already has at least one
     * definition row but none for this key, that first definition row serves as a template for a
     * new definition via insertDef. Returns true on success and throws otherwise.
     */
    public static boolean insert(ConfigureInfo info, LogInfo logInfo) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("insert into t_configure (nodeId,type,fileName,`key`,`value`,valueDef,remark,`status`,updateFlag,updateCount,updateOk,createUid,createTime) values (?,?,?,?,?,?,?,?,?,?,?,?,now())");
            stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
            // Binding order follows the column list: nodeId, type, fileName, key, value, valueDef,
            // remark, status, updateFlag, updateCount, updateOk, createUid.
            stmt.setInt(++i, info.getNodeId());
            stmt.setString(++i, info.getType());
            stmt.setString(++i, info.getFileName());
            stmt.setString(++i, info.getKey());
            stmt.setString(++i, info.getValue());
            // valueDef receives the same value as value, so the new row starts with its default
            // equal to its current value.
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getRemark());
            stmt.setString(++i, info.getStatus());
            stmt.setString(++i, info.getUpdateFlag());
            stmt.setInt(++i, info.getUpdateCount());
            stmt.setInt(++i, info.getUpdateOk());
            stmt.setString(++i, info.getCreateUid());
            int count = stmt.executeUpdate();
            logInfo.setStatus(count == 1);
            // The SQL text is appended to whatever logInfo already holds, so when insertDef runs
            // below with the same logInfo, both statements end up in one log entry.
            logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
            LogUtils.write(logInfo);
            if (count == 1)
            {
                rs = stmt.getGeneratedKeys();
                if (rs.next())
                {
                    int autoId = rs.getInt(1);
                    // The generated key is written back into the caller's object, so the caller
                    // sees the new row id.
                    info.setId(autoId);
                    // The first definition row of this file supplies flag, folder, type,
                    // description, status and createUid for a possible new definition.
                    ConfigureInfoDef defInfo = selectDefInfo(info.getFileName());
                    if(defInfo != null)
                    {
                        // A null result means the file has no definition for this key yet, so one
                        // is added; an existing definition is left untouched.
                        if(checkDefExist(info)==null)
                        {
                            // The template keeps its file-level fields and takes over key and
                            // value from the new row; its remark is cleared.
                            defInfo.setKey(info.getKey());
                            defInfo.setValue(info.getValue());
                            defInfo.setValueDef(info.getRemark());
                            defInfo.setRemark("");
                            insertDef(defInfo, logInfo);
                        }
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        // Reached when the insert did not report exactly one row or no generated key came back.
        throw new ServletException("创建配置失败！");
    }

    /**
     * Inserts one t_configuredef row from info, binding value into both value and valueDef.
     * Returns true when exactly one row was inserted; any other count or error throws.
     */
    public static boolean insertDef(ConfigureInfoDef info,LogInfo logInfo) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("insert into t_configuredef (flag,folder,type,fileName,description,`key`,`value`,valueDef,remark,`status`,createUid,createTime) values (?,?,?,?,?,?,?,?,?,?,?,now())");
            stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
            stmt.setInt(++i, info.getFlag());
            stmt.setString(++i, info.getFolder());
            stmt.setString(++i, info.getType());
            stmt.setString(++i, info.getFileName());
            stmt.setString(++i, info.getDescription());
            stmt.setString(++i, info.getKey());
            stmt.setString(++i, info.getValue());
            // Second bind of value fills the valueDef column.
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getRemark());
            stmt.setString(++i, info.getStatus());
            stmt.setString(++i, info.getCreateUid());
            int count = stmt.executeUpdate();
            // Status and SQL text are recorded in logInfo and written before the count is checked,
            // so failed inserts are logged as well.
            logInfo.setStatus(count == 1);
            logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
            LogUtils.write(logInfo);
            if (count == 1)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        throw new ServletException("创建配置def失败！");
    }

    /**
     * Sets value, status, update counters and updateTime on the t_configure rows matching nodeId,
     * fileName and key. Returns true when at least one row changed; zero matches throws.
     */
    public static boolean update(ConfigureInfo info) throws ServletException
    {
        logger.info("update="+info);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("update t_configure con set con.value=?,con.status=?,con.updateFlag=?,con.updateCount=?,con.updateOk=?,con.updateTime=now() where con.nodeId=? and con.fileName=? and con.key=?");
            stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getStatus());
            // updateFlag is stored as "1" on every update, whatever info carries in its own
            // updateFlag.
            stmt.setString(++i, "1");
            stmt.setInt(++i, info.getUpdateCount());
            stmt.setInt(++i, info.getUpdateOk());
            stmt.setInt(++i, info.getNodeId());
            stmt.setString(++i, info.getFileName());
            stmt.setString(++i, info.getKey());
            int n = stmt.executeUpdate();
            // Any positive count counts as success, so several rows matching the same node, file
            // and key are all updated without error.
            if (n>0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        throw new ServletException("修改配置失败！");
    }


    /**
     * 查询可设置配置
     * @return List<ConfigureInfo>
     * @throws ServletException
     */
    public static List<ConfigureInfo> getConfiguredefList(String flag)  throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            // "where 1=1" adds no filter; the whole table is read.
            StringBuilder sql = new StringBuilder("select * from t_configuredef where 1=1 ");
            stmt = conn.prepareStatement(sql.toString());
            List<ConfigureInfo> infoList = new LinkedList<ConfigureInfo>();
            rs = stmt.executeQuery();

            while (rs.next())
            {
                ConfigureInfo configureInfo = new ConfigureInfo();
                configureInfo.setId(rs.getInt("id"));
                configureInfo.setType(rs.getString("type"));
                configureInfo.setFileName(rs.getString("fileName"));
                configureInfo.setKey(rs.getString("key"));
                configureInfo.setValue(rs.getString("value"));
                configureInfo.setValueDef(rs.getString("valueDef"));
                String remark = rs.getString("remark");
                // Null or whitespace-only remarks become "", so callers can use the remark without
                // a null check.
                if(StringUtils.isBlank(remark))
                {
                    remark = "";
                }
                configureInfo.setRemark(remark);
                configureInfo.setStatus(rs.getString("status"));
                configureInfo.setCreateUid(rs.getString("createUid"));
                infoList.add(configureInfo);
            }
            return infoList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
    }


    /**
     * Returns each distinct fileName stored in t_configure, in the order the database returns
     * them, or an empty list when the table is empty.
     */
    public static List<String> getFileList()  throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select DISTINCT(fileName) from t_configure where 1=1 ");
            stmt = conn.prepareStatement(sql.toString());
            List<String> list = new LinkedList<String>();
            rs = stmt.executeQuery();

            while (rs.next())
            {
                list.add(rs.getString("fileName"));
            }
            return list;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
    }

    /**
     * 查询可设置配置
     * @param fileName
     * @return List<ConfigureInfo>
     * @throws ServletException
     */
    public static List<ConfigureInfo> getConfiguredefByName(String fileName)  throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configuredef where fileName=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1,fileName);
            List<ConfigureInfo> infoList = new LinkedList<ConfigureInfo>();
            rs = stmt.executeQuery();
            while (rs.next())
            {
                ConfigureInfo configureInfo = new ConfigureInfo();
                configureInfo.setId(rs.getInt("id"));
                configureInfo.setType(rs.getString("type"));
                configureInfo.setFileName(rs.getString("fileName"));
                configureInfo.setKey(rs.getString("key"));
                configureInfo.setValue(rs.getString("value"));
                configureInfo.setValueDef(rs.getString("valueDef"));
                String remark = rs.getString("remark");
                if(StringUtils.isBlank(remark))
                {
                    remark = "";
                }
                configureInfo.setRemark(remark);
                configureInfo.setStatus(rs.getString("status"));
                configureInfo.setCreateUid(rs.getString("createUid"));
                infoList.add(configureInfo);
            }
            return infoList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }

    }


    /**
     * Returns the first t_configuredef row for the file, including flag, folder and description,
     * or null when the file has no definitions; insert uses it as a template.
     */
    public static ConfigureInfoDef selectDefInfo(String fileName)  throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configuredef where fileName=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1,fileName);
            rs = stmt.executeQuery();
            // Only the first row is read; without ORDER BY, the database decides which row that is
            // when the file has several keys.
            if (rs.next())
            {
                ConfigureInfoDef info = new ConfigureInfoDef();
                info.setId(rs.getInt("id"));
                info.setFlag(rs.getInt("flag"));
                info.setFolder(rs.getString("folder"));
                info.setType(rs.getString("type"));
                info.setFileName(rs.getString("fileName"));
                info.setDescription(rs.getString("description"));
                info.setKey(rs.getString("key"));
                info.setValue(rs.getString("value"));
                info.setValueDef(rs.getString("valueDef"));
                String remark = rs.getString("remark");
                if(StringUtils.isBlank(remark))
                {
                    remark = "";
                }
                info.setRemark(remark);
                info.setStatus(rs.getString("status"));
                info.setCreateUid(rs.getString("createUid"));
                return info;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return null;
    }


    /**
     * 获取配置文件
     * @param info
     * @return List<ConfigureInfo>
     * @throws ServletException
     */
    public static List<ConfigureInfo> selectById(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configure where nodeId=? and fileName=?");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setInt(1, info.getNodeId());
            stmt.setString(2, info.getFileName());
            List<ConfigureInfo> infoList = new LinkedList<ConfigureInfo>();
            rs = stmt.executeQuery();
            while (rs.next())
            {
                ConfigureInfo configureInfo = new ConfigureInfo();
                configureInfo.setId(rs.getInt("id"));
                configureInfo.setNodeId(rs.getInt("nodeId"));
                String fileName = rs.getString("fileName");
                String key = rs.getString("key");
                String value = rs.getString("value");
                configureInfo.setFileName(fileName);
                configureInfo.setKey(key);
                configureInfo.setValue(value);
                configureInfo.setValueDef(rs.getString("valueDef"));
                String remark = rs.getString("remark");
                if(StringUtils.isBlank(remark))
                {
                    remark = "";
                }
                configureInfo.setRemark(remark);
                configureInfo.setStatus(rs.getString("status"));
                String updateFlag =  rs.getString("updateFlag");
                if(StringUtils.isBlank(updateFlag))
                {
                    updateFlag = "";
                }
                configureInfo.setUpdateFlag(updateFlag);
                // JDBC getInt returns 0 for SQL NULL, so missing counters read as 0.
                configureInfo.setUpdateOk(rs.getInt("updateOk"));
                configureInfo.setUpdateCount(rs.getInt("updateCount"));
                configureInfo.setCreateUid(rs.getString("createUid"));
                infoList.add(configureInfo);
            }
            return infoList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
    }



    /**
     * Returns the value column of the first definition matching fileName and key, or "" when none
     * matches.
     */
    public static String selectDefValues(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = "";
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configuredef where fileName=? and `key`=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, info.getFileName());
            stmt.setString(2, info.getKey());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                // getString returns null when the stored column is NULL, so the result can be null
                // even though it starts as "".
                value = rs.getString("value");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return value;
    }


    /**
     * Checks across all nodes whether any t_configure row has this fileName and key. Returns an
     * object with only fileName set when one exists, otherwise null.
     */
    public static ConfigureInfo checkExist(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configure where fileName=? and `key`=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, info.getFileName());
            stmt.setString(2, info.getKey());
            rs = stmt.executeQuery();
            // Created before the check and discarded when no row matches; only fileName is filled.
            ConfigureInfo configureInfo = new ConfigureInfo();
            if (rs.next())
            {
                configureInfo.setFileName(rs.getString("fileName"));
                return configureInfo;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return null;
    }

    /**
     * Same existence probe against t_configuredef; insert relies on its null result to decide
     * whether to add a definition.
     */
    public static ConfigureInfoDef checkDefExist(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configuredef where fileName=? and `key`=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, info.getFileName());
            stmt.setString(2, info.getKey());
            rs = stmt.executeQuery();
            ConfigureInfoDef infoDef = new ConfigureInfoDef();
            if (rs.next())
            {
                infoDef.setFileName(rs.getString("fileName"));
                return infoDef;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return null;
    }
    /**
     * Sets both value and valueDef to info.value in the definitions matching fileName and key.
     * Returns true only when exactly one row changed; zero or several matching rows throw.
     */
    public static boolean updateDef(ConfigureInfo info) throws ServletException
    {
        logger.info("updateDef...");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("update t_configuredef con set con.value=?,con.valueDef=? where con.fileName=? and con.key=?");
            stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
            int i = 0;
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getFileName());
            stmt.setString(++i, info.getKey());
            int n = stmt.executeUpdate();
            if (n==1)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        throw new ServletException("修改配置失败！");
    }
    /**
     * Sets value and valueDef to info.value in t_configure rows matching fileName and key, across
     * all nodes since nodeId is not in the filter. Exactly one changed row returns true; for
     * example, the key present on two nodes gives n=2 and a ServletException.
     */
    public static boolean updateHdfsAndSpark(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("update t_configure con set con.value=?,con.valueDef=? where con.fileName=? and con.key=?");
            stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
            int i = 0;
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getValue());
            stmt.setString(++i, info.getFileName());
            stmt.setString(++i, info.getKey());
            int n = stmt.executeUpdate();
            if (n==1)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        throw new ServletException("修改配置失败！");
    }

    /**
     * Returns the first t_configure row for fileName and key on any node, carrying only id,
     * nodeId, fileName, key and value, or null when none matches.
     */
    public static ConfigureInfo selectValues(ConfigureInfo info) throws ServletException
    {
        logger.info("selectValues....");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select * from t_configure where fileName=? and `key`=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, info.getFileName());
            stmt.setString(2, info.getKey());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                ConfigureInfo configureInfo = new ConfigureInfo();
                configureInfo.setId(rs.getInt("id"));
                configureInfo.setNodeId(rs.getInt("nodeId"));
                configureInfo.setFileName(rs.getString("fileName"));
                configureInfo.setKey(rs.getString("key"));
                configureInfo.setValue(rs.getString("value"));
                return configureInfo;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return null;
    }

    /**
     * Returns the type column of the first t_configure row for the node and file, or "" when the
     * node has no such file.
     */
    public static String getServiceType(ConfigureInfo info) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String serviceType = "";
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select type from t_configure where nodeId=? and fileName=?");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setInt(1, info.getNodeId());
            stmt.setString(2,info.getFileName());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                serviceType = rs.getString("type");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return serviceType;
    }

    /**
     * Counts t_configure rows for nodeId and returns true when the node already has at least one
     * configuration row; a count of 0, including an unknown node, gives false.
     */
    public static boolean selectByNodeId(String nodeId) throws ServletException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try
        {
            conn = C3p0.getInstance().getConnection();
            StringBuilder sql = new StringBuilder("select count(*) c from t_configure where nodeId=?");
            stmt = conn.prepareStatement(sql.toString());
            // nodeId is bound as a string and compared by the database against the nodeId column.
            stmt.setString(1, nodeId);
            rs = stmt.executeQuery();
            if(rs.next())
            {
                count = rs.getInt("c");
            }
            // The count is written at error level, so it appears even when the logger is set to
            // report only errors.
            logger.error("count = "+count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            closeAll(conn, stmt, rs);
        }
        return count > 0;
    }

}
