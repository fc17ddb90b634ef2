/*
 * Wraps HDFS access behind one lazily created instance, whose version-specific subclass is picked
 * from the hdfs_version property, plus static helpers that open FileSystem clients for status and
 * health checks. getInstance runs init0 once, which picks the subclass and calls its init.
 * Subclasses supply the file operations and getHdfs, on which the shared upload and delete methods
 * here are built. Connections come from one of three sources: the hdfs_url and hdfs_user
 * properties, the site XML files under Const.hadoop_conf_dir, or Const.hdfs_root with
 * Const.hdfsSuperUser. Except for checkHdfsStatus, the connect helpers print a failure and return
 * null instead of throwing.
 */
package com.belratix.realTime.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.util.def.Const;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.HdfsInfo;
import com.belratix.realTime.services.servlet.ClearRuleServlet;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.log4j.Logger;

public abstract class HdfsUtil {


	static Logger logger = Logger.getLogger(HdfsUtil.class);


    /**
     * Set once by init0 and returned by every later getInstance call.
     */
    private static HdfsUtil hdfsInstance;

    /**
     * Also serves as the lock object in getInstance, so the check-and-init runs under one monitor.
     */
    private static AtomicBoolean  isInit = new AtomicBoolean(false);

    public static HdfsUtil getInstance(){

        // Only the first caller runs init0; later callers wait for it (StartListener's thread starts
        // it while the first pages may already be asking). A failed init is never retried because
        // isInit stays true.
        synchronized (isInit) {
            if(isInit.compareAndSet(false, true)){
                init0();
            }
        }
        return hdfsInstance;
    }

    /**
     * Picks the subclass and initialises it; if init throws, the error is only printed and the
     * partly initialised instance is still kept.
     */
    private static void init0() {


        // Upper-casing makes the match case-insensitive, e.g. "2x" selects HdfsUtil260Version,
        // while any other value selects HdfsUtil121Version.
        String version = SystemProperties.getInstance().get("hdfs_version").toUpperCase();


        if (version.equals("2X")){
			logger.error("HdfsUtil260Version...");
            hdfsInstance = new HdfsUtil260Version();
        }
        else {
            hdfsInstance = new HdfsUtil121Version();
			logger.error("HdfsUtil121Version...");
        }
        try {
            hdfsInstance.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void init() throws Exception;

	/**
	 * A non-blank hdfs_url takes precedence; otherwise the client is built from the site XML
	 * files.
	 */
	public FileSystem initHdfs() {
		String hdfs_url = SystemProperties.getInstance().get("hdfs_url");
		if(StringUtils.isNotBlank(hdfs_url)){
		    return initUseUrl();
        }
        return initUseConf();
	}

	private static FileSystem initUseConf() {

		logger.info( "initUseConf...");
		logger.info(HdfsUtil260Version.class.getResource("/").getPath() + "conf/");
		logger.info(Const.hadoop_conf_dir);
		// Loads core-site, hdfs-site and mapred-site from Const.hadoop_conf_dir, so the default
		// file system comes from those files.
		Configuration conf = new Configuration();
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator + "core-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir +  File.separator + "hdfs-site.xml"));
        conf.addResource(new Path(Const.hadoop_conf_dir + File.separator+"mapred-site.xml"));
		FileSystem hdfs = null;
		try {
			hdfs = FileSystem.get(conf);
		} catch (Throwable e) {
			e.printStackTrace();
			logger.info(e);
		}
		logger.info( "hdfs = " + hdfs);
		return hdfs;
	}

	/**
	 * Uses the same site files but connects to Const.hdfs_root as Const.hdfsSuperUser, and returns
	 * null on any failure.
	 */
	private static FileSystem initSuperUseConf() {

		logger.info( "initsuperUseConf...");

		Configuration conf = new Configuration();
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator + "core-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir +  File.separator + "hdfs-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator+"mapred-site.xml"));
		FileSystem hdfs = null;
		try {
			hdfs = FileSystem.get(new URI(Const.hdfs_root), conf , Const.hdfsSuperUser);
		} catch (Throwable e) {
			e.printStackTrace();
			logger.info(e);
		}
		return hdfs;
	}

	public static FileSystem checkHdfsStatus(String hdfsRoot,String username) throws IOException, InterruptedException {

		logger.info( "checkHdfsStatus....");

		if(
			hdfsRoot == null || !hdfsRoot.startsWith("hdfs://")
			){
			throw new IllegalArgumentException("Hdfs root should start with hdfs://, [" + hdfsRoot + "] found!");
		}
		Configuration conf = new Configuration();
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator + "core-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir +  File.separator + "hdfs-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator+"mapred-site.xml"));
 		FileSystem tmpFs = FileSystem.get(URI.create(hdfsRoot), conf,username);
		// getStatus makes a round trip to the cluster, so an unreachable or refusing cluster
		// throws here instead of at first use.
		tmpFs.getStatus();

		return tmpFs;
	}




	/**
	 * Returns capacity, used and remaining bytes and the data node count, read as the super user.
	 */
	public static Map<String, Object> getDFSHealthy() throws IOException, InterruptedException {
		Map<String, Object> healthy = new HashMap<String, Object>();
		FileSystem fs = initSuperUseConf();
		if (fs == null) {
			throw new IOException("Cannot connect to " + Const.hdfs_root + " as super user");
		}
		FsStatus fss = fs.getStatus();
		// The cast requires the super-user file system to be HDFS; any other file system type
		// throws ClassCastException.
		DistributedFileSystem dfs = (DistributedFileSystem)fs;
		healthy.put("Capacity", fss.getCapacity());
		healthy.put("Used", fss.getUsed());
		healthy.put("Remaining", fss.getRemaining());
		// NodeCount is the length of the data node report array.
		healthy.put("NodeCount", dfs.getDataNodeStats().length);
		return healthy;
	}

    /**
     * Builds a client from hdfs_url as hdfs_user with a plain Configuration, without loading any
     * site XML files, and returns null on failure.
     */
    private FileSystem initUseUrl() {
        logger.info( "initUseUrl...");
        Configuration conf = new Configuration();
        String hdfs_url = SystemProperties.getInstance().get("hdfs_url");
        String hdfs_user = SystemProperties.getInstance().get("hdfs_user");
        logger.info( "hdfs_url = " + hdfs_url+",hdfs_user=" +hdfs_user);
        FileSystem hdfs = null;
        try {
            hdfs = FileSystem.get(new URI(hdfs_url),conf,hdfs_user);
        } catch (Throwable e) {
            e.printStackTrace();
            logger.info(e);
        }
        logger.info( "hdfs = " + hdfs);
        return hdfs;
    }

	/**
	 * Only loads the system properties.
	 */
	public static void main(String[] args) throws Exception {

		SystemProperties.getInstance().load();
	}


	public abstract String create(String dir,String name,String str,boolean useWishbone) throws Exception;




	public abstract boolean createWhenNotExists(String path, String fileName, String content,boolean useWishbone)
			throws Exception;

	public abstract boolean rename(String src,String dst,boolean useWishbone) throws Exception;

	public abstract boolean delete(String path,Boolean recursive) throws IOException;


	public abstract List<String> cat(String dir, long startPos, int longTail,
			String encoding) throws IOException;


	public abstract List<String> cat2(String dir, int startLine, int endLine)
			throws IOException;

	public abstract String cat3(String dir, long startPos, int naturalTail,
			String encoding) throws Exception;

	public abstract Long cat4(String dir,int endLine) throws IOException;


	public abstract List<String> catAll(String dir, String encoding) throws IOException;

	public abstract long getLength(String dir,boolean useWishbone) throws Exception;

	public abstract FileStatus getFileStatus(String dir) throws IOException;

	public abstract List<String> listFiles(String dir) throws IOException;

	public abstract List<HdfsInfo> getPageList(String rootPath,String path,int pageSize, int curPage,String sortName,String sortOrder,boolean onlyGetDir);

	public abstract int getPageCount(String dir) throws Exception;
	
	public abstract List<HdfsInfo> list(String path, boolean useWishbone) throws Exception;

	public abstract Map<String, Long> du(String path);

	public abstract JSONObject treeWhenInit(String rootPath,boolean isDg,String initShowPath, boolean shared)
			throws Exception;

	public abstract JSONArray tree(String rootPath,String path,boolean isDg, boolean shared) throws Exception;

	public abstract void tree0(FileStatus status, JSONArray root,String parentPath,boolean shared) throws IOException;

	/**
	 * Copies a local file to dscDir/destFileName, e.g. "/data/in" and "a.txt" give
	 * "/data/in/a.txt", and overwrites any existing file.
	 */
	public void uploadLocalFileToHdfs(File file, String dscDir,
			String destFileName) throws Exception {
		if (!dscDir.endsWith("/")) {
			dscDir +="/";
		}
		// The target directory must already exist; it is not created here.
		if(!exists(dscDir)) throw new FileNotFoundException("Hdfs目录不存在！"+dscDir);
		InputStream in = null;
		FSDataOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			out = getHdfs().create(new Path(dscDir+destFileName),true);
			long n = IOUtils.copy(in, out);
			if (out!=null){
				out.flush();
			}
			logger.info( "uploadLocalFileToHdfs.n=" + n);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Throwable", e);
			throw e;
		} finally {
			// Both streams are closed quietly in every case, while a copy failure is logged and
			// rethrown to the caller.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}


	public abstract boolean exists(String path);

	public abstract FileSystem getHdfs();

	/**
	 * Deletes each name under dscDir recursively and returns the names HDFS reported as not
	 * deleted. Names with a ".." segment are skipped, and names whose delete threw are also
	 * included in the result.
	 */
	public List<String> deleteSelected(String dscDir, String[] _delArray,int createUid,LogInfo logInfo) {

		// A blank directory, a null array or an empty array throws IllegalArgumentException before
		// anything is deleted.
		if ( StringUtils.isBlank(dscDir) || _delArray == null || _delArray.length == 0) {
			throw new IllegalArgumentException();
		}
		if(!dscDir.endsWith("/")){
			dscDir+="/";
		}
		List<String> delFailed = new LinkedList<String>();
		logger.error("dscDir=" + dscDir +",_delArray=" + ArrayUtils.toString(_delArray));
		for (int i = 0; i < _delArray.length; i++) {
			logger.error( "_delArray[i]=" + _delArray[i]);
			// A name is skipped when it is ".." or contains a ".." segment, e.g. "a/../b" is
			// skipped while "..bak" is deleted.
			if (_delArray[i].trim().equals("..") || hasParentSegment(_delArray[i])) {
				continue;
			}
			String path = dscDir + _delArray[i];
			logger.error("path = " + path);
			// Only IllegalArgumentException and IOException are caught per name; any other
			// exception stops the loop and propagates.
			try {
				// The delete is recursive, and share and clear rules are removed only for paths
				// HDFS reports as deleted, using the full path.
				if (!getHdfs().delete(new Path(path), true)) {
					delFailed.add(_delArray[i]);
				}else{
					//删除共享和清洗规则
					ClearRuleServlet.deleteShareAndClearRule("hdfs",path,createUid,logInfo);
				}
			} catch (IllegalArgumentException | IOException e) {
				e.printStackTrace();
				delFailed.add(_delArray[i]);
			}
		}
		return delFailed;
	}

	/**
	 * Splits on both "/" and "\" and trims each segment, so "x\\ .. \\y" also counts as having a
	 * parent segment.
	 */
	private static boolean hasParentSegment(String name) {
		for (String segment : name.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}
}
