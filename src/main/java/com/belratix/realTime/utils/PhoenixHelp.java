/*
 * Runs an interactive console SQL shell for Phoenix. main loads the driver, then repeatedly reads
 * a statement with getSQL, strips trailing semicolons, stops on end of input or "quit", and passes
 * the rest to executeSQL, which opens a fresh connection for each statement. A select prints each
 * row's column names and values. Any other statement is executed and committed, and its update
 * count is logged, followed by the elapsed milliseconds.
 */
package com.belratix.realTime.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Deprecated
public class PhoenixHelp {

    static Logger logger = Logger.getLogger(PhoenixHelp.class);
	
    static final String SQL_END_TOKEN = ";";
    static final String JDBC_DRIVER_CLASS = "org.apache.phoenix.jdbc.PhoenixDriver";
    static final String JDBC_URL = "jdbc:phoenix:192.168.2.87:2181";
    static final String USER = null;
    static final String PASSWORD = null;

    public static void main(String[] args) {
        try {
            // Loading the class registers the driver with DriverManager; if it is absent the
            // process exits with status -1.
            Class.forName(JDBC_DRIVER_CLASS);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
        logger.info("sql query");
        InputStreamReader rdr = new InputStreamReader(System.in);
        BufferedReader bufferReader = new BufferedReader(rdr);
        System.out.print(">");
        String sql;
        while (true) {
            // A null result means standard input has ended.
            StringBuffer sb = getSQL(bufferReader);
            if (sb == null) {
                logger.info("bye");
                break;
            }
            sql = sb.toString().trim();
            // Removes every trailing semicolon, so "select 1;;" becomes "select 1" and "quit;"
            // matches the check below.
            while (sql.endsWith(SQL_END_TOKEN)) {
                sql = sql.substring(0, sql.length() - SQL_END_TOKEN.length());
            }
            // The comparison is case-sensitive after trimming, so "QUIT" is sent to the database
            // as SQL.
            if (sql.equals("quit")) {
                logger.info("bye");
                break;
            }
            try {
                executeSQL(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            System.out.print(">");
        }
    }

    private static void executeSQL(String sql) throws SQLException {
        Connection conn = null;
        Statement statement = null;
        try {
            // A null USER selects the URL-only overload; otherwise USER and PASSWORD are passed.
            conn = USER == null ? DriverManager.getConnection(JDBC_URL) : DriverManager.getConnection(JDBC_URL, USER,
                    PASSWORD);
            statement = conn.createStatement();
            // Matches statements starting with "select" in any case. main has already trimmed
            // leading whitespace; any other first word takes the update path.
            Pattern pSelect = Pattern.compile("^select.*", Pattern.CASE_INSENSITIVE);
            boolean isSelect = pSelect.matcher(sql).find();
            long time = System.currentTimeMillis();
            if (isSelect) {
                ResultSet rs = statement.executeQuery(sql);
                ResultSetMetaData rsm = rs.getMetaData();
                int colCount = rsm.getColumnCount();
                boolean isFirst = true;
                int rowCount = 0;
                // Rows are separated by dashed lines, with none before the first row.
                while (rs.next()) {
                    rowCount++;
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        logger.info("-----------------------------------");
                    }
                    // JDBC columns are 1-based, hence i + 1. Names go to standard output and
                    // values to the logger, so the two can appear on different streams.
                    for (int i = 0; i < colCount; i++) {
                        String colName = rsm.getColumnName(i + 1);
                        Object val = rs.getObject(i + 1);
                        System.out.print(colName);
                        System.out.print(":");
                        logger.info(val);
                    }
                }
                logger.info("-----------------------------------");
                logger.info(new StringBuilder("total = ").append(rowCount).toString());
                rs.close();
            } else {
                statement.execute(sql);
                // The commit is needed because the connection is not in auto-commit mode by
                // default, so changes would not persist otherwise.
                conn.commit();
                // getUpdateCount returns -1 when the statement produced no update count, and that
                // value is logged as is.
                int effectRowCount = statement.getUpdateCount();
                logger.info(new StringBuilder("Query ok effect rows ").append(effectRowCount).toString());
            }
            // Timing starts after the connection and statement are created, so connection setup is
            // excluded.
            long timeUsed = System.currentTimeMillis() - time;
            logger.info(new StringBuilder("time ").append(timeUsed).append("mm").toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Joins lines with no separator until one ends with ";", printing ">" before each continuation
     * line. For example, "select *" followed by "from t;" gives "select *from t;", so a space is
     * needed at a line break. Returns null only when input ends; an IOException is printed and the
     * partial text is returned.
     */
    private static StringBuffer getSQL(BufferedReader bufferReader) {
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            while (true) {
                line = bufferReader.readLine();
                if (line == null) {
                    return null;
                }
                sb.append(line);
                if (line.endsWith(SQL_END_TOKEN)) {
                    break;
                }
                System.out.print(">");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb;
    }
}
