/*
 * Drives an in-place upgrade of the web front end over HTTP: it downloads a version package, zips
 * a backup of the web directory, and applies the newest pending package. Every request first
 * derives the web, backup, temp and version directories from the class path root. It stores them
 * in static fields that the static helpers and WebBackup read. The passive path backs up, picks
 * the last version from getListFiles, unzips it into the temp directory and copies its darwinWeb
 * tree over the web directory. It then deletes the files named in the package's delete list,
 * applies its config files and writes the new darwin_version. Each stage records a status and
 * HTML-style log text on a VersionInfo row keyed by version and host IP, and a failed copy or
 * config step restores the web directory through rollbackWeb.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.darwin.util.def.Const;
import com.darwin.util.jvm.JVMUtil;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.VersionServices;
import com.belratix.realTime.services.db.bean.VersionInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.services.util.excel.ExcelClient;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.UpLogUtils;
import com.belratix.realTime.utils.ZipFileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * @FileName: com.belratix.realTime.services.servlet.UpgradeApiServlet.java
 * 前端升级接口
 * 下载升级包，备份前端，升级前端，升级配置文件
 */
public class UpgradeApiServlet extends BaseServlet implements Container {
    private static final long serialVersionUID = 1L;
    static Logger logger = Logger.getLogger(UdcServlet.class);
    /**
     * One LogInfo per servlet instance, reused by every request: logMark fills it in doget0, the
     * version store calls receive it, and doGet marks it failed before writing it when a request
     * throws.
     */
    LogInfo logInfo = new LogInfo();
    static final ExecutorService pool = Executors.newCachedThreadPool(); // 线程池
    /**
     * Accepted values of the method request parameter; any other non-blank value makes doget0
     * throw servlet_method_not_found.
     */
    static final String downLoadFile = "downLoadFile"; // 下载版本文件
    static final String backup = "backup"; // 直接备份
    static final String passive = "passive"; // 被动更新
    /**
     * The host, path and version fields are static and are overwritten at the start of every
     * request in doget0, so they stay empty until the first request and are shared by all
     * instances and by WebBackup.
     */
    static String localIp = ""; //本机IP
    static String webPath = ""; // /web
    static String bakPath = "";// upgrade/bak
    static String tmpPath = "";// upgrade/tmp
    static String versionPath = ""; //  attached/upgrade/version
    /**
     * Base directory for deletelist and addlist entries that do not start with web; see
     * deleteFiles.
     */
    static final String appPath = Const.darwinHomePath + File.separator;
    static String dataCacheVersion = ""; //系统版本号 16.12.30.01

    /**
     * Synchronized, so on one servlet instance a download, backup or upgrade runs to completion
     * before the next request starts, which keeps the shared static paths and logInfo from
     * changing mid-run.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            doget0(req, resp);
        } catch (Throwable t) {
            t.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            UpLogUtils.write(sw.toString());
            logInfo.setStatus(false);
            logInfo.setError(t);
            LogUtils.write(logInfo);
            throw new ServletException(t);
        }
    }

    private void doget0(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        logMark(req, logInfo);
        String method = req.getParameter("method");
        logger.debug("method=" + method);

        //1.得到web路径
        String file = FileUtils.toFile(ExcelClient.class.getResource("/")).getPath();
        // file is the class path root, for example /x/web/WEB-INF/classes, and endIndex is where
        // /WEB-INF/ begins; without that segment indexOf returns -1 and substring throws.
        int endIndex = file.indexOf("/WEB-INF/");
        // The bak, tmp and version paths below are cut from the same string; bak and tmp drop
        // three more characters, so for /x/web they start from /x/ and the upgrade folder sits
        // beside the web directory rather than inside it.
        webPath = file.substring(0, endIndex) + File.separator;// /opt/Darwin/web/
        //2.得到bak路径
        bakPath = file.substring(0, endIndex - 3) + File.separator + "upgrade" + File.separator + "bak" + File.separator; // /opt/Darwin/upgrade/bak/
        //3.得到tmp路径
        tmpPath = file.substring(0, endIndex - 3) + File.separator + "upgrade" + File.separator + "tmp" + File.separator; // /opt/Darwin/upgrade/tmp/
        //4.得到version路径
        versionPath = file.substring(0, endIndex) + File.separator + "attached" + File.separator + "upgrade" + File.separator + "version" + File.separator; // /opt/Darwin/web/attached/upgrade/version/
        //5.得到当前主机IP
        SystemProperties.getInstance().load();
        // 本机IP
        localIp = SystemProperties.getHostIp();
        //6.得到系统版本号
        dataCacheVersion = SystemProperties.getInstance().get("darwin_version");

        // A blank or missing method skips every branch, so the request only refreshes the static
        // paths, host IP and version and returns an empty response.
        if (!StringUtils.isBlank(method)) {
            if (method.equals(downLoadFile)) { // 下载升级版本包
                String url = req.getParameter("url");
                String fileName = req.getParameter("fileName");
                logger.info("tmpPath = " + tmpPath);
                try {
                    // Only a fileName that resolves inside versionPath is downloaded; one that
                    // climbs out, such as ../x.zip, is logged, and the request ends without
                    // clearing or downloading anything.
                    if (!isInsideDir(new File(versionPath), new File(versionPath + fileName))) {
                        logger.error("fileName is outside versionPath: " + fileName);
                    } else {
                        // The temp directory is emptied first, then the version directory is
                        // cleared through UpgradeServlet.deleteVersionFile, and the download runs
                        // only when that call returns true.
                        JVMUtil.execServiceProcessAsDarwin("rm -rf " + tmpPath + "*");
                        if (UpgradeServlet.deleteVersionFile(versionPath)) {
                            logger.error("WebAPI.downLoadFile....start");
                            WebAPI.downLoadFile(url, versionPath + fileName);
                            logger.error("WebAPI.downLoadFile....end");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ServletException(e);
                }
            } else if (method.equals(backup)) { // 备份前端
                logger.info("备份前端.....");
                logger.info("versionPath = " + versionPath);
                backupWeb();
            } else if (method.equals(passive)) { // 被动更新
                // A backup is attempted before every passive upgrade; backupWeb itself skips the
                // zip when the version's record shows one was already made.
                backupWeb();
                logger.info("检查更新.....");
                logger.info("versionPath = " + versionPath);
                // getListFiles returns only packages newer than DataCache.version, ordered by
                // UpgradeServlet.compareVersion; only the last entry is applied, and the others
                // stay in the directory.
                List<String> fileList1 = getListFiles(versionPath, ".zip");
                if (fileList1.size() > 0) {
                    String version = fileList1.get(fileList1.size() - 1);
                    VersionInfo info = VersionServices.selectById(version, localIp);
                    UpLogUtils.write("开始升级...版本=" + version);
                    boolean status = true;

                    info = VersionServices.selectById(version, localIp);
                    // Status upgradeing marks the row as in progress; backupWeb counts this status
                    // as already backed up, so a later backup call for the same version skips the
                    // zip.
                    info.setStatus("upgradeing");
                    info.setLogs(info.getLogs() + "开始升级...<br>");
                    VersionServices.updateStatusAndLogs(info, logInfo);

                    ZipFileUtils.unZip(versionPath + version + ".zip", tmpPath + version); // 磁盘：把升级包解压到临时文件目录下
                    //1.前端升级
                    status = upgradeWeb(version, info);
                    //2.配置升级
                    if (status) {
                        // Files named in the package's file/deletelist.txt are removed only after
                        // the copy succeeds, since a failed copy has already rolled the web
                        // directory back.
                        deleteFiles(tmpPath + version + "/file/deletelist.txt");// 删除list

                        // Every file under config/web is applied; on any failure the record is set
                        // to upfailed and the web directory restored, but config values already
                        // written stay, because rollbackWeb touches only web files.
                        boolean reweb = upgradeWebConfig(tmpPath + version + "/config/web", logInfo); // 磁盘
                        if (reweb) {
                            status = true;
                            UpLogUtils.write("升级配置成功...");
                        } else {
                            status = false;
                            info.setLogs(info.getLogs() + "升级配置失败！！...<br>退出");
                            info.setStatus("upfailed");
                            VersionServices.updateStatusAndLogs(info, logInfo);
                            UpLogUtils.write("升级配置失败！！");
                            rollbackWeb(version);
                        }
                    }
                    //3.判断是否升级成功
                    if (status && StringUtils.isNotBlank(version)) {
                        //升级成功，则修改系统版本
                        JSONArray arrays = new JSONArray();
                        // The new version is written as one key/value pair, the same JSON array
                        // shape upgradeWebConfig builds, so updateFile sets darwin_version to the
                        // applied package name, for example 3.2.0.0.
                        JSONObject obj = new JSONObject();
                        obj.put("key", "darwin_version");
                        obj.put("value", version);
                        arrays.add(obj);
                        try {
                            SystemProperties.getInstance().updateFile(arrays); // 修改配置文件system
                            UpLogUtils.write("升级成功，并修改配置文件版本号。");
                            info.setLogs(info.getLogs() + "版本V" + version + "升级成功!OK<br>");
                            info.setStatus("upsuccess");
                            VersionServices.updateStatusAndLogs(info, logInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            UpLogUtils.write("修改配置文件版本号失败！！");
                            info.setStatus("upfailed");
                            VersionServices.updateStatusAndLogs(info, logInfo);
                        }
                    } else {
                        // Reached after a failed copy or config step, whose status and rollback
                        // were already handled above.
                        logger.error("web2升级失败！请检查升级包。");
                    }
                } else {
                    logger.error("升级版本=null");
                }
            } else {
                throw new ServletException("servlet_method_not_found");
            }
        }
    }

    /**
     * 备份前端
     */
    private void backupWeb() {
        //1.查询版本
        List<String> fileList = getListFiles(versionPath, ".zip");
        // With no newer package, nothing is backed up and no record is created.
        if (fileList.size() > 0) {
            // The record is keyed by the package version and host IP, while the zip goes under the
            // folder of the current system version held in dataCacheVersion.
            String version = fileList.get(fileList.size() - 1);
            UpLogUtils.write(version + "开始备份...");
            boolean isbak = false;
            try {
                VersionInfo info = VersionServices.selectById(version, localIp);
                // A missing record is inserted with status baking; isbak stays false, so the zip
                // step below runs for it.
                if (info == null) {
                    info = new VersionInfo();
                    info.setVersion(version);
                    info.setUrl(localIp);
                    info.setStatus("baking");
                    info.setLogs("日志：<br>" + "开始备份...<br>");
                    VersionServices.insert(info, logInfo);
                } else {
                    String bakStatus = info.getStatus();
                    // An existing record counts as already backed up unless its status is blank,
                    // upload, bakstatus_faild or bakfailed; after bakstatus_success, upgradeing,
                    // upsuccess or upfailed, repeated calls skip the zip.
                    if (StringUtils.isNotBlank(bakStatus) && !"upload".equals(bakStatus) && !"bakstatus_faild".equals(bakStatus) && !"bakfailed".equals(bakStatus)) {
                        isbak = true;
                    }
                }

                if (!isbak) {
                    //2.开始备份...
                    int renameIndex = ZipFileUtils.zipCheckIndex(bakPath + dataCacheVersion);
                    int webFileCount = ZipFileUtils.getFileAndDirectoryCount(webPath);
                    UpLogUtils.write("开始前端备份...文件个数=" + webFileCount);
                    String re = ZipFileUtils.zipToWeb(webPath, bakPath + dataCacheVersion + File.separator + "bak_web.zip", renameIndex, false); //磁盘:备份文件，产生zip
                    if (StringUtils.isBlank(re)) {
                        UpLogUtils.write("前端备份完成!");
                    } else {
                        UpLogUtils.write("前端备份失败!");
                    }

                    //3.更新备份状态
                    if (StringUtils.isBlank(re)) {
                        // The record is read again before each status update, and the update is
                        // skipped if no row is found.
                        info = VersionServices.selectById(version, localIp);
                        if (info != null) {
                            info.setVersion(version);
                            info.setStatus("bakstatus_success");
                            info.setLogs(info.getLogs() + "完成备份...<br>");
                            VersionServices.updateStatusAndLogs(info, logInfo);
                        }
                    } else {
                        info = VersionServices.selectById(version, localIp);
                        if (info != null) {
                            info.setVersion(version);
                            info.setStatus("bakstatus_faild");
                            info.setLogs(info.getLogs() + "备份失败了...<br>");
                            VersionServices.updateStatusAndLogs(info, logInfo);
                        }
                    }
                } else {
                    UpLogUtils.write("前端已经备份过，本回不用备份!");
                }
            } catch (ServletException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 升级前端
     *
     * @param version
     * @param info
     */
    private boolean upgradeWeb(String version, VersionInfo info) {
        File srcWebDir = new File(tmpPath + version + "/darwinWeb"); // 磁盘 tmp临时目录：已经解压缩到了版本
        File destWebDir = new File(webPath); // web路径：/opt/Darwin/web
        // Returns true only when the whole copy completes; on IOException the record becomes
        // upfailed, the web directory is rolled back, and false makes doget0 skip the delete list
        // and config steps.
        boolean status = true;
        try {
            UpLogUtils.write("拷贝前端start...");
            // copyDirectory overwrites files with the same relative path and leaves in place any
            // files the package does not contain.
            FileUtils.copyDirectory(srcWebDir, destWebDir); // 升级：把更新文件夹拷贝、覆盖到前端目录
            UpLogUtils.write("拷贝前端end...");
        } catch (IOException e) {
            status = false;
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            UpLogUtils.write(sw.toString());
            info.setLogs(info.getLogs() + "升级前端失败！！...<br>退出升级");
            info.setStatus("upfailed");
            try {
                VersionServices.updateStatusAndLogs(info, logInfo);
            } catch (ServletException e1) {
                e1.printStackTrace();
            }
            UpLogUtils.write("升级前端失败！！");
            //回滚web
            rollbackWeb(version);
        }
        return status;
    }

    /**
     * 升级前端配置文件
     *
     * @param path    配置文件目录
     * @param logInfo 日志
     * @return 反馈
     */
    private static boolean upgradeWebConfig(String path, LogInfo logInfo) {
        logger.info("upgradeWebConfig..........");
        // Every regular file below path, in any subfolder, is collected; a missing directory is
        // created, which yields an empty list and a true result.
        List<String> webConfigList = getconfigFiles(path, "");
        for (int k = 0; k < webConfigList.size(); k++) {
            String configfile = webConfigList.get(k);
            // The name is the part after the last slash, so the name matching below relies on
            // slash-separated paths.
            String[] paths = configfile.split("/");
            String configfileName = paths[paths.length - 1];
            logger.info("配置文件路径=" + configfile);
            logger.info("配置文件名称=" + configfileName);
            Properties prop = new Properties();
            try {
                // try-with-resources closes the reader even when load fails; a read or parse error
                // reaches the outer catch and returns false.
                try (FileReader reader = new FileReader(configfile)) {
                    prop.load(reader);
                }
                // Each property becomes a key/value object, for example the line a=1 gives key a
                // and value 1; updateFile and updateC3p0 both receive this shape.
                JSONArray arrays = new JSONArray();
                Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, Object> entry = it.next();
                    String key = entry.getKey().toString();// 配置项的名称
                    String property = entry.getValue().toString();// 配置项的值
                    JSONObject obj = new JSONObject();
                    obj.put("key", key);
                    obj.put("value", property);
                    arrays.add(obj);
                }
                try {
                    // Only system.properties and c3p0.properties are applied; any other file is
                    // read and then ignored.
                    if ("system.properties".equals(configfileName)) {
                        SystemProperties.getInstance().updateFile(arrays);
                        logInfo.setStatus(true);
                        LogUtils.write(logInfo);
                    } else if ("c3p0.properties".equals(configfileName)) {
                        ConfigureServlet.updateC3p0(arrays);
                        logInfo.setStatus(true);
                        LogUtils.write(logInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The first failure returns false at once, so later files are not applied
                    // while earlier ones stay applied.
                    return false;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                logger.error(t);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                UpLogUtils.write(sw.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * 回滚Web
     *
     * @param upVersion
     */
    private void rollbackWeb(String upVersion) {
        UpLogUtils.write("回滚Web...");
        // The backup comes from the folder named by DataCache.version; it is unzipped into the
        // temp directory and then copied over the web directory.
        String nowVersion = DataCache.version;
        UpLogUtils.write("解压文件:bak_web.zip");
        ZipFileUtils.unZip(bakPath + nowVersion + File.separator + "bak_web.zip", tmpPath + nowVersion + File.separator + "darwinWeb");
        UpLogUtils.write("解压完成！");

        File srcWebDir = new File(tmpPath + nowVersion + File.separator + "darwinWeb");
        File destWebDir = new File(webPath);
        try {
            UpLogUtils.write("回滚-拷贝前端start...");
            // Copying the backup restores changed files but does not remove files the upgrade
            // added, which is why the failed package's addlist is processed next.
            FileUtils.copyDirectory(srcWebDir, destWebDir);
            UpLogUtils.write("回滚-拷贝前端end...");

            //回滚应该把增加本地文件删除
            deleteFiles(tmpPath + upVersion + "/file/addlist.txt");
        } catch (IOException e) {
            // A failed restore is only logged; the caller still reports the upgrade as failed and
            // is not told that the rollback failed.
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            UpLogUtils.write(sw.toString());
        }
    }

    /**
     * 列出目录下比当前版本大的指定后缀名的版本文件(目录不存在则创建)
     *
     * @param path   目录
     * @param suffix 指定后缀名
     * @return 排序后的版本号
     */
    public static List<String> getListFiles(String path, String suffix) {
        // A missing directory is created with mkdir, which makes only the last path level.
        List<String> lstFileNames = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return listFile(lstFileNames, file, suffix);
    }

    /**
     * 遍历文件夹里面的版本。只选择符合比当前版本大的。
     *
     * @param lstFileNames
     * @param dir
     * @param suffix
     * @return
     */
    private static List<String> listFile(List<String> lstFileNames, File dir, String suffix) {
        String nowVersion = DataCache.version; //16.12.31.01
        String[] vs = nowVersion.split("\\.");
        File[] tempList = dir.listFiles();
        if (tempList != null) {
            for (int i = 0; i < tempList.length; i++) {
                if (tempList[i].isFile()) {
                    String path = tempList[i].toString(); // 17.02.28.01.zip
                    if (path.endsWith(suffix)) {
                        // Names with fewer than three dot-separated parts are skipped, and any
                        // non-numeric part makes Integer.valueOf throw NumberFormatException out
                        // of this method.
                        String[] paths = path.split("/");
                        String fileName = paths[paths.length - 1].replace(suffix, ""); //17.02.28.01
                        String[] fs = fileName.split("\\.");
                        if (fs.length < 3) {
                            continue;
                        }
                        if (vs.length >= fs.length) {
                            for (int j = 0; j < fs.length; j++) {
                                if (Integer.valueOf(fs[j]) > Integer.valueOf(vs[j])) {
                                    lstFileNames.add(fileName); // 版本升级文件
                                    break;
                                } else if (Integer.valueOf(fs[j]) < Integer.valueOf(vs[j])) {
                                    break;
                                }
                            }
                        } else {
                            // When the file name has more parts than the current version, only the
                            // current version's parts are compared, and k counts matches. The file
                            // is kept if some part is larger or if exactly three parts matched,
                            // for example current 3.1.4 and file 3.1.4.7.
                            int k = 0;
                            for (int j = 0; j < vs.length; j++) {
                                if (Integer.valueOf(fs[j]) > Integer.valueOf(vs[j])) {
                                    lstFileNames.add(fileName); // 版本升级文件
                                    break;
                                } else if (Integer.parseInt(fs[j]) == Integer.parseInt(vs[j])) {
                                    k++;
                                } else if (Integer.valueOf(fs[j]) < Integer.valueOf(vs[j])) {
                                    break;
                                }
                            }
                            if (k == 3) {
                                lstFileNames.add(fileName); // 版本升级文件
                            }
                        }
                    }
                    if (tempList[i].isDirectory()) {
                        logger.info("文件夹：" + tempList[i]);
                    }
                }
            }
        }
        // The TreeMap orders names by UpgradeServlet.compareVersion and keeps one entry for names
        // it treats as equal; its keys, in order, form the returned list.
        Map<String, String> map = new TreeMap<>(UpgradeServlet::compareVersion);
        for (String s : lstFileNames) {
            map.put(s, s);
        }
        List<String> newlstFileNames = new LinkedList<>();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();// 构造迭代器
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();// 迭代到entry
            String key = entry.getKey();// 从entry获取key
            newlstFileNames.add(key);// 排序版本
        }
        return newlstFileNames;
    }

    /**
     * 获得当前目录(含子目录)的所有配置文件进行更新
     *
     * @param path   目录
     * @param suffix 指定后缀名
     * @return
     */
    public static List<String> getconfigFiles(String path, String suffix) {
        List<String> lstFileNames = new ArrayList<String>();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return configFile(lstFileNames, file, suffix);
    }

    /**
     * 递归收集目录下所有文件的路径
     *
     * @param lstFileNames
     * @param dir
     * @param suffix
     * @return
     */
    private static List<String> configFile(List<String> lstFileNames, File dir, String suffix) {
        // Recursion descends into every subdirectory and collects every regular file whatever its
        // suffix, since suffix is only passed along.
        File[] tempList = dir.listFiles();
        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].isFile()) {
                String path = tempList[i].toString();
                lstFileNames.add(path);// 添加到列表中
            }
            if (tempList[i].isDirectory()) {
                logger.info("文件夹：" + tempList[i]);
                configFile(lstFileNames, tempList[i], suffix);
            }
        }
        return lstFileNames;
    }

    /**
     * 按列表文件逐行删除文件
     *
     * @param fileNames
     */
    private static void deleteFiles(String fileNames) {
        try {
            // Each line names one file. Lines starting with web drop those three characters and
            // resolve under webPath, so web/js/a.js becomes webPath plus /js/a.js; every other
            // line loses its first nine characters and resolves under appPath.
            List<String> list = FileUtils.readLines(new File(fileNames));
            for (int i = 0; i < list.size(); i++) {
                String filename = list.get(i);
                if (filename.startsWith("web")) {
                    filename = webPath + filename.substring(3); // web下的文件：绝对路径
                } else {
                    filename = appPath + filename.substring(9); // app下的文件：绝对路径
                }
                File file = new File(filename);
                // Files are removed by running rm through JVMUtil as the service user; entries
                // that do not exist are logged and skipped.
                if (file.exists()) {
                    JVMUtil.execServiceProcessAsDarwin("rm " + filename);
                    UpLogUtils.write("成功删除文件=" + filename);
                } else {
                    UpLogUtils.write("删除文件不存在=" + filename);
                }
            }
        } catch (Throwable t) {
            // A missing list file or any error, such as a line shorter than the prefix being cut,
            // ends the loop; later entries are left in place, and the caller is not told.
            t.printStackTrace();
        }
    }


    /**
     * Canonical paths resolve .. and symbolic links; the trailing separator stops a sibling such
     * as version2 from matching the prefix version.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * POST requests run through the same synchronized doGet.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doGet(req, resp);
    }

    /** The web folder's backup as a task: zips it into bak_web.zip of the current version. */
    static class WebBackup implements Callable<Boolean> {
        final UpgradeApiServlet servlet;
        /**
         * Passed straight to zipToWeb, just as backupWeb passes the result of zipCheckIndex.
         */
        private final int renameIndex;

        WebBackup(UpgradeApiServlet servlet, int renameIndex) {
            this.servlet = servlet;
            this.renameIndex = renameIndex;
        }

        @Override
        public Boolean call() throws Exception {
            // Reads the static paths set by the latest doget0 call, so it depends on at least one
            // earlier request; unlike backupWeb, it updates no version record.
            int webFileCount = ZipFileUtils.getFileAndDirectoryCount(UpgradeApiServlet.webPath);
            UpLogUtils.write("开始前端备份...文件个数=" + webFileCount);
            String re = ZipFileUtils.zipToWeb(UpgradeApiServlet.webPath,
                    UpgradeApiServlet.bakPath + UpgradeApiServlet.dataCacheVersion + File.separator + "bak_web.zip",
                    this.renameIndex, false);
            if (StringUtils.isBlank(re)) {
                UpLogUtils.write("前端备份完成!");
            } else {
                UpLogUtils.write("前端备份失败!");
            }
            // The result is true exactly when zipToWeb returned a blank string.
            if (!StringUtils.isNotBlank(re)) {
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }
    }
}
