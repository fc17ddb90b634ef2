/*
 * Dumps one MySQL database to a file by running the mysqldump client as a child process, and
 * reports success as a boolean. exportDatabaseTool makes sure the target directory exists and
 * builds the command from its arguments plus any extra options in the upgrade_upmysql property. It
 * passes the password through the child's environment, built by buildEnv, rather than on the
 * command line, then waits for the process and maps its exit code to the result.
 */
package com.belratix.realTime.upgrade;

import com.belratix.realTime.services.db.EsIndexServices;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.UpLogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.common.lang3.StringUtils;

public class BackupMysql {

    static Logger logger =  Logger.getLogger(EsIndexServices.class);
    /**
     * 此方法描述的是：数据库备份
     *
     * @param hostIP 主机ip
     * @param hostPort 主机端口
     * @param userName 用户名
     * @param password   密码
     * @param savePath    备份文件路径
     * @param fileName    备份文件名字
     * @param databaseName    备份库的名字
     * @return boolean
     */
    public static boolean exportDatabaseTool(String hostIP, String hostPort,
                                             String userName, String password, String savePath, String fileName,
                                             String databaseName) {
        logger.error("exportDatabaseTool.......................");
        File saveFile = new File(savePath);// 这里是备份文件存放位置
        if (!saveFile.exists()) {// 如果目录不存在
            saveFile.mkdirs();// 创建文件夹
        }
        // The result file path is savePath joined to fileName, so a trailing separator is added
        // when it is missing, e.g. "target/backup" plus "realtimedb.sql" gives
        // "target/backup/realtimedb.sql" on a system whose separator is "/".
        if (!savePath.endsWith(File.separator)) {
            savePath = savePath + File.separator;
        }

        try {
            SystemProperties.getInstance().load();
            String upmysql=SystemProperties.getInstance().get("upgrade_upmysql");
            StringBuilder stringBuilder = new StringBuilder();
            // --opt with --lock-all-tables=true dumps the whole database under one global read
            // lock, and --result-file makes mysqldump write the file itself.
            stringBuilder.append("mysqldump").append(" --opt").append(" -h").append(hostIP);
            stringBuilder.append(" -P").append(hostPort);
            stringBuilder.append(" --user=").append(userName).append(" --lock-all-tables=true");
            stringBuilder.append(" --result-file=")
                    .append(savePath + fileName).append(" --default-character-set=utf8 ")
                    .append(databaseName);
            // Extra options from upgrade_upmysql, when non-blank, go after the database name,
            // separated by a single space.
            if(StringUtils.isNotBlank(upmysql))
                stringBuilder.append(" ").append(upmysql);
            // 日志中隐藏密码
            logger.error("执行语句：：：："+stringBuilder.toString().replace(" --password=" + password, " --password=******"));
            // Runtime.exec(String) splits the command on whitespace, so a path or value that
            // contains spaces becomes several arguments.
            Process process=  Runtime.getRuntime().exec(stringBuilder.toString(), buildEnv(password));
            // waitFor blocks until mysqldump ends, and any non-zero exit code means the backup
            // failed.
            if(process.waitFor()!=0){
                return false;
            }
            return true;
        } catch (Throwable e) {
            // Any failure, including an Error, is printed, its full stack trace is written to the
            // upgrade log through UpLogUtils, and false is returned instead of throwing.
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            UpLogUtils.write("数据库备份失败："+sw.toString());
            return false;
        }
    }

    /**
     * Passing an explicit environment to exec replaces the child's whole environment, so the
     * current one is copied first to keep variables such as PATH, which is needed to find
     * mysqldump.
     */
    private static String[] buildEnv(String password) {
        Map<String, String> env = new HashMap<String, String>(System.getenv());
        // MYSQL_PWD is read by the MySQL client tools as the password, so it never appears in the
        // command string or its log line.
        env.put("MYSQL_PWD", password);
        String[] envp = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            envp[i++] = entry.getKey() + "=" + entry.getValue();
        }
        return envp;
    }

    public void restore(String restoreFile, String dbName) throws Exception {


        System.out.println("还原成功!");
    }

    /**
     * Runs a local backup of realtimedb into target/backup/realtimedb.sql and prints whether it
     * succeeded.
     */
    public static void main(String[] args) throws InterruptedException {
        if (exportDatabaseTool("127.0.0.1", "3306", "root", "",
                "target/backup/", "realtimedb.sql", "realtimedb")) {
            System.out.println("数据库备份成功！！！");
        } else {
            System.out.println("数据库备份失败！！！");
        }
    }
}
