/*
 * Appends text lines to a file under the web application's attached/exportFile directory
 * asynchronously, and separately rewrites a given log file with audit entries appended. write only
 * enqueues into a shared static queue. A background task started at class load drains that queue
 * every 10 seconds through exec, which appends the drained lines to the file named by the shared
 * filename field. appendLog and getCurrentDate work synchronously and do not touch the queue.
 */
package com.belratix.realTime.utils;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.listener.StartListener;
import com.belratix.realTime.services.util.excel.ExcelClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ExportUtils {

    /**
     * The flush reads this name on every pass, so lines already queued go to whichever name is set
     * when they are flushed.
     */
    static String filename = "test.log";

    public static void setFilename(String filename) {
        ExportUtils.filename = filename;
    }

    /**
     * An unbounded LinkedBlockingQueue, so offer in write always succeeds and never blocks.
     */
    static BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    static {
        // The flush loop starts once, when the class is loaded, and runs on StartListener.pool
        // until it is interrupted, then flushes once more. An exception in one pass is printed and the next pass still runs.
        StartListener.pool.execute(new Runnable() {
            @Override
            public void run() {

                while (true) {

                    try {
                        exec();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        // The last flush writes whatever is still queued, and re-setting the
                        // interrupt flag keeps the interruption visible to the pool thread.
                        exec();
                        Thread.currentThread().interrupt();
                        return;
                    }

                }
            }
        });

    }

    /**
     * Only queues the line; it reaches the file on the next pass of the flush loop, up to about 10
     * seconds later.
     */
    public static void write(String data) {
        System.out.print("filename+++++++++++++" + filename);
        queue.offer(data);
    }

    static void exec() {

        Collection<String> data = new LinkedList<String>();
        // drainTo moves every line queued so far into the local list at once, so writers can keep
        // offering while this pass writes.
        queue.drainTo(data);

        // The class path root is expected to lie under a /WEB-INF/ directory; if it does not,
        // indexOf gives -1 and substring throws.
        String dir = ExcelClient.class.getResource("/").getFile();
        int endIndex = dir.indexOf("/WEB-INF/");
        // For example, ".../app/WEB-INF/classes/" becomes ".../app/attached/exportFile/".
        dir = dir.substring(0, endIndex) + "/attached/exportFile/";
        System.out.print("filename=============" + filename);
        File path = new File(dir);
        if (!path.isDirectory()) {
            path.mkdirs();
        }
        if (!data.isEmpty()) {
            try {
                // Appends in UTF-8, one element per line, without truncating earlier content.
                FileUtils.writeLines(new File(dir + filename), "UTF-8",
                        data, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Put the lines back, ahead of any queued since, so the next pass retries them.
                queue.drainTo(data);
                queue.addAll(data);
            }
        }

    }

    /**
     * Rewrites the whole file: the old lines are read, joined with the line separator and written back, then one
     * tab-separated line per entry follows, stamped with the current time.
     */
    public static void appendLog(List<LogInfo> list,File logFileName) {
        Scanner sc = null;
        PrintWriter pw = null;
        try {
            // Missing parent directories and the file are created first, so the Scanner below has
            // a file to open.
            if(!logFileName.exists()){
                File parentDir = new File(logFileName.getParent());
                if(!parentDir.exists()){
                    parentDir.mkdirs();
                }
                logFileName.createNewFile();
            }

            // Scanner reads with the platform default charset, and each line is re-terminated with
            // the platform line separator.
            sc = new Scanner(logFileName);
            StringBuilder sb = new StringBuilder();
            while (sc.hasNextLine()) {
                sb.append(sc.nextLine());
                sb.append(System.getProperty("line.separator"));
            }
            sc.close();
            // FileWriter without the append flag truncates the file, which is why the old text
            // read above is printed back first.
            pw = new PrintWriter(new FileWriter(logFileName), true);
            pw.print(sb.toString());
            for(int i=0 ;i<list.size();i++){
                LogInfo logInfo=list.get(i);
                // Each entry is one line of tab-separated label:value fields, starting with the
                // current time as yyyy-MM-dd HH:mm:ss.
                pw.println(getCurrentDate()+"\t"+"uid:"+logInfo.getUid()+"\t"+"username:"+logInfo.getUsername()+"\t"+"url:"+logInfo.getUrl()
                    +"\t"+"tag:"+logInfo.getTag()+"\t"+"op_name:"+logInfo.getOp_name()+"\t"+"param:"+logInfo.getParam_json()
                    +"\t"+"status："+logInfo.getStatus()+"\t");
            }
            pw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
    /**
     * 此方法描述的是：获取当前日期
     * @return String
     */
    public static String getCurrentDate(){
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sm=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sm.format(new Date());
    }
}
