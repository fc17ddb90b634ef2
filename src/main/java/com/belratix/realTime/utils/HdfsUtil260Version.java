/*
 * Browses and manipulates an HDFS file system for a web file manager. It creates, renames and
 * deletes paths, reads file contents as lines or character blocks, and lists directories as paged
 * HTML table rows or JSON tree nodes. All methods share one static FileSystem that init() assigns,
 * so init() must run before any other call. Paths inside the cluster are compared in a form with
 * the scheme and authority stripped by getPath0, and this form is also the key looked up in the
 * clear-rule and share lists from the database services.
 */
package com.belratix.realTime.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.ClearRuleServices;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.HdfsInfo;
import com.belratix.realTime.services.servlet.UserServlet;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.log4j.Logger;

public class HdfsUtil260Version extends HdfsUtil {

	static Logger logger = Logger.getLogger(HdfsUtil260Version.class);
	/**
	 * Static and therefore shared by every instance; it stays null until init() runs, and each
	 * HDFS call below dereferences it.
	 */
	static FileSystem hdfs;
	/**
	 * SimpleDateFormat is not thread-safe and this instance is static, so every format call below
	 * is wrapped in synchronized (sdf).
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void init(){
		hdfs = initHdfs();
	}

	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		String initShowPath = "";
		SystemProperties.getInstance().get("hdfs_base_path");

	}

	/**
	 * Returns the name of the directory it created, or null if any Throwable occurs.
	 */
	@Override
	public String create(String path, String dirName, String type0, boolean isTest) throws Exception {
		path = StringEscapeUtils.unescapeHtml(path);
		logger.info("path = " + path);

		// The dirName argument is overwritten, so the base name is always NewFolder.
		dirName = "NewFolder";
		try{
			int n = -1;
			String newDirPath = path + "/"+dirName;
			// Tries NewFolder, then NewFolder1, NewFolder2 and so on until a name is free; with
			// NewFolder and NewFolder1 present, n reaches 2 and the method returns NewFolder2. If
			// mkdirs returns false, the loop moves on to the next n.
			while(true){
				n++;
				if(n>0){
					newDirPath = path + "/"+dirName +n;
				}
				if(hdfs.exists(new Path(newDirPath))){
					continue;
				}

				logger.info("目录不存在，则创建 :" + newDirPath);
				if(hdfs.mkdirs(new Path(newDirPath))){
					logger.info("目录创建成功 :" + newDirPath);
					String dirName_comp = "";
					if(n>0){
						dirName_comp = dirName + n;
						return dirName_comp;
					}
					dirName_comp = dirName;
					return dirName_comp;
				}
			}

		}catch (Throwable e){
			logger.error("Throwable",e);
		}
		return null;
	}

	/**
	 * Returns true only when this call created the directory; an existing path, a false mkdirs
	 * result or any Throwable all give false.
	 */
	@Override
	public boolean createWhenNotExists(String path, String dirName, String type0, boolean isTest) throws Exception {
		try{
			String newDirPath = path + "/"+dirName;

			if(hdfs.exists(new Path(newDirPath))){
				return false;
			}
			if(hdfs.mkdirs(new Path(newDirPath))){
				return true;
			}
		}catch (Throwable e){
			logger.error("Throwable",e);
		}
		return false;
	}

	/**
	 * Blank arguments fail, and identical src and dst succeed without touching HDFS.
	 */
	@Override
	public boolean rename(String src, String dst, boolean isTest) throws Exception {
		if(StringUtils.isBlank(src) || StringUtils.isBlank(dst)){
			logger.error("src or dst all not null:src="+src+",dst="+dst);
			return false;
		}
		if(src.equals(dst)){
			return true;
		}
		// Angle brackets in the target are replaced by their full-width forms, so the new name
		// holds no raw < or >.
		if(dst.contains(">")  || dst.contains("<")){
			dst=dst.replaceAll(">","＞");
			dst=dst.replaceAll("<","＜");
		}
		logger.info("src = " + src);
		logger.info("dst = " + dst);
		boolean re =false ;

		// An existing target makes the rename fail rather than overwrite or move into it.
		if(hdfs.exists(new Path(dst))){
			logger.error("rename faild!! file exists.");
			return false;
		}


		try {
			re = hdfs.rename(new Path(src), new Path(dst));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("rename faild",e);
			return false;
		}
		if (!re) {
			logger.error("rename faild!! re="+re);
			return false;
		}
        return true;
	}

	/**
	 * A missing path returns false; otherwise the result of FileSystem.delete is passed through,
	 * and recursive decides whether a non-empty directory can be removed.
	 */
	@Override
	public boolean delete(String path, Boolean recursive) throws IOException {
		logger.info("delete.p1 = " + path);
		if(!hdfs.exists(new Path(path))){
			return false;
		}
		return hdfs.delete(new Path(path), recursive);
	}

	/**
	 * Reads the whole file into a list of lines; a blank charset falls back to utf-8, and an
	 * IllegalArgumentException gives null.
	 */
	@Override
	public List<String> catAll(String fullPath, String charSet) throws IOException {
		Reader reader = null;
		FSDataInputStream in = null;
		if(StringUtils.isBlank(charSet)){
			charSet = "utf-8";
		}
		try{
			in = hdfs.open(new Path(fullPath));
			// Skipping zero bytes leaves the stream at the start of the file.
			in.skip(0);
			reader = new InputStreamReader(in,charSet);
			LineIterator it = IOUtils.lineIterator(reader);// 每个line就是读取出来的单行字符串
			List<String> lines = new LinkedList<String>();
			while (it.hasNext()) {
				String line = it.nextLine();
				lines.add(line);
			}
			return lines;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}

	}

	/**
	 * Skips skip bytes, not lines, so reading can start mid-line; it then returns up to lineNum
	 * lines.
	 */
	@Override
	public List<String> cat(String fullPath, long skip, int lineNum, String charSet) throws IOException {
		Reader reader = null;
		FSDataInputStream in = null;
		if(StringUtils.isBlank(charSet)){
			charSet = "utf-8";
		}
		try{
			in = hdfs.open(new Path(fullPath));
			in.skip(skip);
			reader = new InputStreamReader(in,charSet);
			LineIterator it = IOUtils.lineIterator(reader);// 每个line就是读取出来的单行字符串
			List<String> lines = new LinkedList<String>();
			int n=0;
			while (it.hasNext()) {
				String line = it.nextLine();
				lines.add(line);
				n++;
				// The count is checked only after a line is added, so lineNum of 0 or less still
				// returns one line when the file has any.
				if(n>=lineNum){
					break;
				}
			}
			return lines;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}
	}
	/**
	 * Unlike cat, this skips whole lines and decodes with the platform default charset.
	 */
	@Override
	public List<String> cat2(String fullPath, int skipLineNum, int lineNum) throws IOException {
		Reader reader = null;
		try{
			FSDataInputStream in = hdfs.open(new Path(fullPath));
			reader = new InputStreamReader(in);
			LineIterator it = IOUtils.lineIterator(reader);// 每个line就是读取出来的单行字符串
			List<String> lines = new LinkedList<String>();

			while (it.hasNext()) {
				String line = it.nextLine();
				// With skipLineNum 2, the first line brings it to 1 and the second to 0, and both
				// are skipped; the third brings it to -1 and is the first one kept.
				skipLineNum--;
				if(skipLineNum>=0){
					continue;
				}
				lines.add(line);
				lineNum--;
				if(lineNum<=0){
					break;
				}
			}
			return lines;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}finally {
			IOUtils.closeQuietly(reader);
		}
	}


	/**
	 * Returns at most buffersize characters decoded after skipping skip bytes; every Throwable is
	 * wrapped and rethrown as an Exception.
	 */
	@Override
	public String cat3(String path, long skip, int buffersize,String charSet) throws Exception {
		logger.info("cat3.p1 = " + path + ",skip = " + skip + ",buffersize = " + buffersize + ",charset = "+charSet);
		Reader reader = null;
		FSDataInputStream in = null;
		try{
			Path p = new Path(path);
			in = hdfs.open(p);
			in.skip(skip);
			// A charset passed in as the text undefined is treated like a blank one and falls back
			// to UTF-8.
			if(StringUtils.isBlank(charSet) || "undefined".equalsIgnoreCase(charSet)){
				reader = new InputStreamReader(in,"UTF-8");
			}else{
				reader = new InputStreamReader(in,charSet);
			}

			char[] buffer = new char[buffersize];

			// IOUtils.read keeps reading until the buffer is full or the stream ends, so readInt
			// is buffersize except near the end of the file.
			int readInt = IOUtils.read(reader, buffer);
			logger.info("readInt = " + readInt);
			return new String(buffer, 0, readInt);
		}catch (Throwable e) {
			e.printStackTrace();
			throw new Exception(e);
		}finally {
			if(reader!=null){
				IOUtils.closeQuietly(reader);
			}
			IOUtils.closeQuietly(in);
		}

	}

	/**
	 * Returns the byte count that available() reports, rounded down to a multiple of 10240.
	 */
	@Override
	public Long cat4(String fullPath, int buffersize) throws IOException {
		Reader reader = null;
		FSDataInputStream in = null;
		Long length = 0L;
		Long lastLen = 0L;
		try{
			in = hdfs.open(new Path(fullPath));
			length = Long.valueOf(in.available());
			// Integer division does the rounding: 25000 bytes gives 25000 / 10240 = 2, and 2 *
			// 10240 = 20480.
			Long length1 = length / 10240L;
			System.out.println("----------------------"+length1);
			System.out.println("++++++++++++++++++++++"+(int)Math.floor(length1)*10240);
			lastLen = Long.valueOf((int)Math.floor(length1)*10240);
			System.out.println("======================"+lastLen);
			return lastLen;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return lastLen;
		}finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Any failure, including a missing path, gives 0, so an empty file and an absent one look the
	 * same here.
	 */
	@Override
	public long getLength(String path,boolean isTest) throws Exception {
		try {
			return getFileStatus(path).getLen();
		} catch (Throwable e) {
			logger.error("Throwable",e);
		}
		return 0;
	}

	@Override
	public FileStatus getFileStatus(String path) throws IOException {
		return hdfs.getFileStatus(new Path(path));
	}

	/**
	 * Walks the tree recursively and returns only files of non-zero length, as paths without
	 * scheme or authority.
	 */
	@Override
	public List<String> listFiles(String fullPath) throws IOException{
		RemoteIterator<LocatedFileStatus> it = hdfs.listFiles(new Path(fullPath),true);
		List<String> files = new LinkedList<>();
		while(it.hasNext()){
			LocatedFileStatus item = it.next();
			if(item.getLen()<=0){
				continue;
			}
			String path = item.getPath().toString();
			String path1 = path.substring(path.indexOf("//")+2);
			String path2 = path1.substring(path1.indexOf("/"));
			files.add(path2);
		}
		return files;
	}

	/**
	 * Gives path relative to rootPath: root /data and path /data/x give /x. An equal path or one
	 * outside the root gives an empty string.
	 */
	private String getRPath(String rootPath, String path) {
		logger.error(">.getRPath.rootPath="+rootPath+",path="+path);
		if(path.equals(rootPath)){
			return "";
		}else if(path.startsWith(rootPath)){
			return path.substring(rootPath.length());
		}else{
			return "";
		}
	}

	/**
	 * Returns one page of rows for a directory, led by a .. row linking to the parent. Any
	 * exception gives an empty list.
	 */
	@Override
	public List<HdfsInfo> getPageList(String rootPath,String path,int pageSize,int curPage,String sortName,final String sortOrder,boolean onlyGetDir){
		logger.info(">>getPageList.rootPath="+rootPath+",path="+path);
		// Every page starts with the .. row, so it holds pageSize - 1 entries; with pageSize 11
		// and curPage 3, the first 20 entries are skipped.
		int offset = (curPage-1)*(pageSize-1);
		logger.info("offset = " + offset);
		try {
			FileStatus[] paths = hdfs.listStatus(new Path(path));
			// An empty directory still yields the .. row so the user can navigate back up.
			if( paths==null||paths.length==0){
				//目录为空时，只返回上级目录链接
				List<HdfsInfo> pathsList = new LinkedList<>();
				HdfsInfo first = new HdfsInfo();
				first.setType("Dir");
				first.setName("<a href='#' onClick=\"return goToDir('"+rootPath+"','" +StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(getRPath(rootPath,new Path(path).getParent() == null ? path : new Path(path).getParent().toString()))) +"');\">..</a>");
				first.setSize("0");
				first.setPrivilege("");
				first.setUser("");
				first.setGroup("");
				first.setCreatedate("");
				first.setOption("");
				pathsList.add(first);
				return pathsList;
			}

			List<FileStatus> pathsList = new LinkedList<>();

			for (int i = 0; i < paths.length;i++) {

				pathsList.add(paths[i]);
			}

			// Newest first. A later size sort keeps this order among equal sizes, because
			// Collections.sort is stable.
			Collections.sort(pathsList, new Comparator<FileStatus>() {
				// 按修改时间排序（降序）
				@Override
				public int compare(FileStatus o1, FileStatus o2) {
					if(o1.getModificationTime()<o2.getModificationTime()){
						return 1;
					}else if(o1.getModificationTime()>o2.getModificationTime()){
						return -1;
					}
					return 0;
				}
			});


			// Any non-blank sortName selects a sort by total content size. Only the exact value
			// desc sorts largest first; every other sortOrder sorts smallest first.
			if(StringUtils.isNotBlank(sortName)){
				if(sortOrder.equals("desc")){
					Collections.sort(pathsList, new Comparator<FileStatus>() {
						// 按文件大小排序（降序）
						@Override
						public int compare(FileStatus o1, FileStatus o2) {
							try {
								// Each comparison asks HDFS for the content summary of both
								// entries, so one sort makes many remote calls, and an IOException
								// treats the pair as equal.
								long len1 = hdfs.getContentSummary(o1.getPath()).getLength();
								long len2 = hdfs.getContentSummary(o2.getPath()).getLength();
								if(len1>len2){
									return -1;
								}else if(len1<len2){
									return 1;
								}
								return 0;
							} catch (IOException e) {
								e.printStackTrace();
								return 0;
							}
						}
					});
				}else{
					Collections.sort(pathsList, new Comparator<FileStatus>() {
						// 按文件大小排序（升序）
						@Override
						public int compare(FileStatus o1, FileStatus o2) {
							try {
								long len1 = hdfs.getContentSummary(o1.getPath()).getLength();
								long len2 = hdfs.getContentSummary(o2.getPath()).getLength();
								if(len1>len2){
									return 1;
								}else if(len1<len2){
									return -1;
								}
								return 0;
							} catch (IOException e) {
								e.printStackTrace();
								return 0;
							}
						}
					});
				}
			}


			// The sorted list goes to getPageList0 as an array, which builds the HTML rows.
			return getPageList0(rootPath, pathsList.toArray(new FileStatus[pathsList.size()]),offset,path,onlyGetDir,pageSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Builds the HTML rows for one page: the .. row first, then entries from offset until the list
	 * holds pageSize rows.
	 */
	private List<HdfsInfo> getPageList0(String rootPath, FileStatus[] paths,int offset,String path,boolean onlyGetDir,int pageSize) {
		// The clear-rule and share lists are loaded once per page into maps, so each directory
		// below is checked by key lookup.
		List<String> clearList = ClearRuleServices.selectListAll("hdfs");
		Map<String,String> clearMap = new HashMap<>();
		if(CollectionUtils.isNotEmpty(clearList)){
			for (String item:clearList) {
				clearMap.put(item,item);
			}
		}
		List<String> shareList = ShareServices.selectListAll("hdfs");
		Map<String,String> shareMap = new HashMap<>();
		if(CollectionUtils.isNotEmpty(shareList)){
			for (String item:shareList) {
				shareMap.put(item,item);
			}
		}

		List<HdfsInfo> list = new LinkedList<>();
		HdfsInfo first = new HdfsInfo();
		first.setType("Dir");
		first.setName("<a href='#' onClick=\"return goToDir('"+rootPath+"','" +StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(getRPath(rootPath,new Path(path).getParent() == null ? path : new Path(path).getParent().toString()))) +"');\">..</a>");
		first.setSize("0");
		first.setPrivilege("");
		first.setUser("");
		first.setGroup("");
		first.setCreatedate("");
		first.setOption("");
		list.add(first);

		for (int i = 0; i < paths.length;i++) {
			if(i<offset){
				continue;
			}
			// The list already holds the .. row, so this stops after pageSize - 1 entries.
			if(list.size() >= pageSize){
				// 分页，超过分页大小，直接返回结果集
				return list;
			}
			HdfsInfo item = new HdfsInfo();

			String path0 = getPath0(paths[i].getPath().toUri().toString());
			logger.error("path0="+path0);
			// Angle brackets are HTML-escaped here. The raw form is still the key for the share
			// and clear lookups just below, so a path containing them matches only if it was
			// stored the same way.
			if(StringUtils.isNotBlank(path0) && (path0.contains("<") || path0.contains(">"))){
				path0 = path0.replaceAll("<","&lt;");
				path0 = path0.replaceAll(">","&gt;");
			}
			String name = paths[i].getPath().getName();
			String escName = StringEscapeUtils.escapeHtml(name);
			String shareImg = "";
			String clearImg = "";
			if(paths[i].isDirectory()){
				if(shareMap.containsKey(path0)){
					shareImg = "<img title='此目录已经分享' src='/resources/images/shared.png'>";
				}
				if(clearMap.containsKey(path0)){
					clearImg = "<img title='此目录设置了清理N天前的数据' src='/resources/images/clearRule.png'>";
				}
				item.setName(shareImg+clearImg+"<a href='#' title=\""+escName+"\" style='display: block;overflow: hidden;text-overflow: ellipsis;width: 156px;' onClick=\"return goToDir('" + rootPath
						+ "','" + StringEscapeUtils.escapeJavaScript(getRPath(rootPath, path0)).replace("\"", "&quot;") + "');\">" + escName + "</a>");
			}else{
				item.setName("<span style='display: block;overflow: hidden;text-overflow: ellipsis;width: 156px;' title=\""+escName+"\">" + escName + "</span>");
			}
			synchronized (sdf) { item.setCreatedate(sdf.format(new Date(paths[i].getModificationTime()))); }
			item.setPrivilege(paths[i].getPermission().toString());
			item.setUser(paths[i].getOwner());
			item.setGroup(paths[i].getGroup());
			if(paths[i].isFile()){
				item.setType("File");
			}else{
				item.setType("Dir");
			}
			// In directory-picking mode a directory row shows its bare path, so the page can bind
			// that path as a data source. File rows in this mode get no size and no option link.
			if(onlyGetDir){// 如果是选择dir、用来add 数据源
				if(!paths[i].isFile()){
					item.setOption("");
					// 绑定数据源的 时候
					item.setName(path0);
					logger.info("hdfs.list.path0 = " + path0);
				}
			}else{
				if(paths[i].isFile()){
					item.setSize(UserServlet.cacl(paths[i].getLen()));

					String filepath = null;
					// Avoids a doubled slash when the listed path already ends with one.
					if(path.endsWith("/")){
						filepath = path + paths[i].getPath().getName();
					}else{
						filepath = path + "/" + paths[i].getPath().getName();
					}
					item.setOption("<a href='#' onClick=\"return readHdfsFile('"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(filepath))+"');\">查看文件</a>");
				}else{
					item.setOption("");
					try {
						item.setSize(UserServlet.cacl(hdfs.getContentSummary(paths[i].getPath()).getLength()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			list.add(item);
		}
		return list;
	}


	/**
	 * Counts direct children, files and directories alike, without paging.
	 */
	@Override
	public int getPageCount(String path) throws Exception {
		FileStatus[] paths = hdfs.listStatus(new Path(path));
		return paths.length;
	}

	/**
	 * Returns one plain-text row for each direct child, directories first. Any Throwable, or an
	 * empty directory, gives an empty list.
	 */
	@Override
	public List<HdfsInfo> list(String path, boolean isTest) throws Exception {
		try {
			FileStatus[] paths = hdfs.listStatus(new Path(path));
			Map<String, Long> hdfsSizeMap = du(path);
			logger.info("list.hdfsSizeMap = " + hdfsSizeMap);
			if(paths!=null && paths.length>0){
				List<HdfsInfo> list = new LinkedList<>();
				for (int i = 0; i < paths.length;i++) {
					HdfsInfo item = new HdfsInfo();
					item.setName(paths[i].getPath().getName());
					String path0 = getPath0(paths[i].getPath().toUri().toString());
					synchronized (sdf) { item.setCreatedate(sdf.format(new Date(paths[i].getModificationTime()))); }
					item.setPrivilege(paths[i].getPermission().toString());
					item.setUser(paths[i].getOwner());
					item.setGroup(paths[i].getGroup());
					if(paths[i].isFile()){
						item.setType("file");
						item.setSize(paths[i].getLen() + "");
					}else{
						item.setType("dir");
						logger.info("hdfs.list.path0 = " + path0);
						// Directory sizes come from the du() map keyed by the stripped path; a
						// missing key produces the text null.
						item.setSize(hdfsSizeMap.get(path0)+"");
					}
					list.add(item);
				}

				// Orders by the hash of the type text: dir hashes to 99469 and file to 3143036, so
				// directories come first, and the stable sort keeps listing order within each
				// type.
				Collections.sort(list, new Comparator<HdfsInfo>() {
					@Override
					public int compare(HdfsInfo o1, HdfsInfo o2){
						if(o1.getType().hashCode()>o2.getType().hashCode()){
							return 1;
						}else if(o1.getType().hashCode()<o2.getType().hashCode()){
							return -1;
						}
						return 0;
					}
				});

				return list;
			}
		} catch (Throwable e) {
			logger.error("Throwable",e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Lists the ancestors of path below rootPath, from shallowest to deepest; trailing slashes are
	 * removed first.
	 */
	public List<String> test_getPathArray(String rootPath, String path) {
		String rootPath0 =  rootPath;
		if(rootPath0.endsWith("/")){
			rootPath0 = rootPath.substring(0, rootPath.length()-1);
		}
		if(path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		List<String> paths = new LinkedList<>();
		// The root itself and its direct children are returned as a one-element list.
		if(path.equals(rootPath0)){
			paths.add(path);
			return paths;
		}else if(path.startsWith(rootPath0) && path.substring(rootPath0.length()+1).contains("/") == false){
			// 如果是跟路径的子路径 则直接返回
			paths.add(path);
			return paths;
		}

		// 获取初始化展开路径数组
		while(true){
			String subPath = "";
			// index存在 说明不是第一个 ，如果不存在，说明是第一个
			int nn = path.indexOf("/",path.indexOf(rootPath0)+rootPath0.length()+1);
			if(nn==-1){
				return paths;
			}
			subPath = path.substring(0,nn);
			rootPath0 = subPath;
			paths.add(subPath);
		}
	}

	/**
	 * Maps each direct child's stripped path to its total content length. A child that fails is
	 * left out, and a failed listing gives an empty map.
	 */
	@Override
	public Map<String,Long> du(String hdfsPath){
		Map<String,Long> hdfsResultMap = new HashMap<>();
		try {
			FileStatus[] items = hdfs.listStatus(new Path(hdfsPath));
			if(items!=null){
				for (FileStatus item : items) {
					try{
						long len = hdfs.getContentSummary(item.getPath()).getLength();
						hdfsResultMap.put(getPath0(item.getPath().toUri().toString()), len);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("hdfsResultMap = " + hdfsResultMap);
		return hdfsResultMap;
	}

	/**
	 * Builds the root JSON node of a directory tree. With dg set, it recursively expands all
	 * subdirectories; with an initShowPath, it opens the branch leading to that path; otherwise it
	 * lists one level.
	 */
	@Override
	public JSONObject treeWhenInit(String path,boolean dg,String initShowPath, boolean shared) throws Exception {
		logger.info(">>>treeWhenInit = path." +path + ",initShowPath="+ initShowPath);
		JSONObject root = new JSONObject();
		try{
			JSONArray rootChildren = new JSONArray();
			Path p = new Path(path);

			FileStatus[] paths = null;
			try {
				paths = hdfs.listStatus(p);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A missing root still yields a node, marked as not existing in its name and with
				// an empty hdfsUri, instead of an error.
				root.put("id", path);
				root.put("pId", path);
				root.put("rootPath",path);
				root.put("relativePath","");
				root.put("name", "【不存在】"+path);
				root.put("children", rootChildren);
				root.put("open", true);
				root.put("hdfsUri", "");
				root.put("hdfsPath", path);
				root.put("isParent", true);
				root.put("shared", shared);
				return root;
			} catch (Exception e) {
				e.printStackTrace();
				// Other listing errors reach the outer catch while root is still empty, so the
				// method rethrows them wrapped.
				throw e;
			}

			root.put("id", path);
			root.put("pId", path);
			root.put("rootPath",path);
			root.put("relativePath","");
			root.put("name", path);
			root.put("children", rootChildren);
			root.put("open", true);
			root.put("hdfsUri", p.toUri());
			root.put("hdfsPath", path);
			root.put("isParent", true);
			root.put("shared", shared);

			// 获取当前hdfs 设置清理规则的目录
			List<String> clearList = ClearRuleServices.selectListAll("hdfs");
			Map<String,String> clearMap = new HashMap<>();
			if(CollectionUtils.isNotEmpty(clearList)){
				for (String item:clearList) {
					clearMap.put(item,item);
				}
			}

			// The clear-rule check uses the path as passed in, while child nodes are checked with
			// the stripped form in createNode.
			if(clearMap.containsKey(path)){
				root.put("iconSkin", "icon00");
				root.put("title", "设置了清理N天前的数据");
			}else{
				root.put("title", path);
			}

			if(paths!=null && paths.length>0){
				for (int i = 0; i < paths.length;i++) {
					if(paths[i].isFile()){
						continue;
					}
					// 初始化的时候就打开指定的目录
					if(dg){
						// 递归 深度优先 搜索
						tree0(paths[i], createNode(paths[i], rootChildren,path,shared),path,shared);
					}else{
						if(StringUtils.isNotBlank(initShowPath)){
							String path0 = getPath0(paths[i].getPath().toUri().toString());
							// The ancestor list is recomputed for every child directory; its first
							// entry is the top-level directory that must contain initShowPath.
							List<String> initOpenList = test_getPathArray(path,initShowPath);
							if(path0.equals(initOpenList.get(0))){// 匹配跟目录
								JSONArray children  = createNode(paths[i], rootChildren,path,shared);
								// Each step appends the children of one ancestor, then moves down
								// into the child node whose id matches the next ancestor. After
								// the last ancestor's children are added, the node for
								// initShowPath itself is visible.
								for(int j=0;j<initOpenList.size();j++){
									JSONArray arr = tree(path,initOpenList.get(j),false,shared);
									children.addAll(arr);
									if(j+1<initOpenList.size()){
										for(int k=0;k<children.size();k++){
											if(children.getJSONObject(k).getString("id").equals(initOpenList.get(j+1))){
												children = children.getJSONObject(k).getJSONArray("children");
												break;
											}
										}
									}
								}
							}else{
								// 初始化展开节点不是跟节点 则只展开跟节点
								createNode(paths[i], rootChildren,path,shared);
							}
						}else{
							// 只构造一级树
							createNode(paths[i], rootChildren,path,shared);
						}
					}
				}
			}
			return root;
		}catch (Throwable e) {
			logger.error("Throwable",e);
			// A Throwable after the node was filled returns the partly built tree; only an empty
			// node turns it into an exception.
			if(root.isEmpty()){
				throw new Exception(e);
			}
		}
		return root;
	}


	/**
	 * Returns the subdirectory nodes of currentPath. A failure returns whatever was built so far,
	 * often an empty array.
	 */
	@Override
	public JSONArray tree(String rootPath,String currentPath,boolean dg,boolean shared) throws Exception {
		logger.info(">>>rootPath="+rootPath+",currentPath=" +currentPath);
		JSONArray rootChildren = new JSONArray();
		try{
			Path p = new Path(currentPath);

			FileStatus[] paths = hdfs.listStatus(p);
			if(paths==null||paths.length<=0){
				return rootChildren;
			}

			// The limit counts files too, so a directory with 100 entries gets the placeholder
			// even if it has fewer subdirectories.
			if(paths.length<100){
				// 小于100个，直接展示
				for (int i = 0; i < paths.length;i++) {
					if(paths[i].isFile()){
						continue;
					}
					if(dg){
						tree0(paths[i],createNode(paths[i],rootChildren,rootPath,shared), rootPath,shared);
					}else{
						createNode(paths[i],rootChildren, rootPath,shared);
					}
				}
				return rootChildren;
			}

			// 超过100个目录，直接显示一个节点，如约10000个.
			JSONArray children  = new JSONArray();
			JSONObject dir = new JSONObject();
			// The placeholder node has the id - and its name gives the entry count, so it cannot
			// be opened as a real path.
			String path0 = "-";
			dir.put("id", path0);
			dir.put("pId", rootPath);
			dir.put("rootPath",rootPath);
			dir.put("name", "...(约"+paths.length+"个)");
			dir.put("children", children);
			dir.put("open", true);
			dir.put("hdfsUri", p.toUri());
			dir.put("hdfsPath", path0);
			dir.put("isParent", true);
			dir.put("shared", shared);
			if(shared){
				dir.put("icon", "/resources/images/share.png");
			}
			rootChildren.add(dir);
			return rootChildren;
		}catch (Throwable e) {
			logger.error("Throwable",e);
		}

		return rootChildren;
	}

	/**
	 * Depth-first: each subdirectory is appended to root, and its own subdirectories go into that
	 * node's children array, so the recursion depth follows the directory depth.
	 */
	@Override
	public void tree0(FileStatus status, JSONArray root, String path,boolean shared) throws IOException{
		FileStatus[] paths = hdfs.listStatus(status.getPath());
		if(paths!=null && paths.length>0){
			for (int i = 0; i < paths.length;i++) {
				if(paths[i].isFile()){
					continue;
				}
				// 递归 深度优先 搜索
				tree0(paths[i], createNode(paths[i], root,path,shared),path,shared);
			}
		}
	}

	/**
	 * Appends a directory node to root and returns the node's empty children array, which callers
	 * fill for recursion or to open a branch.
	 */
	private JSONArray createNode(FileStatus status,JSONArray root,String rootPath,boolean shared){
		JSONArray children  = new JSONArray();
		JSONObject dir = new JSONObject();

		String path0 = getPath0(status.getPath().toUri().toString());
		dir.put("id", path0);
		dir.put("pId", rootPath);
		dir.put("rootPath",rootPath);
		logger.error(">>>>>>>>>path0="+path0+",rootPath="+rootPath);
		// Expects path0 to begin with rootPath: /data/a under root /data gives /a, and a path0
		// shorter than rootPath throws.
		dir.put("relativePath", path0.substring(rootPath.length()));
		dir.put("name", status.getPath().getName());
		dir.put("children", children);
		dir.put("open", true);
		dir.put("hdfsUri", status.getPath().toUri());
		dir.put("hdfsPath", path0);
		dir.put("isParent", true);
		dir.put("shared", shared);
		if(shared){
			dir.put("icon", "/resources/images/share.png");
		}
		// 获取当前hdfs 设置清理规则的目录
		List<String> clearList = ClearRuleServices.selectListAll("hdfs");
		Map<String,String> clearMap = new HashMap<>();
		if(CollectionUtils.isNotEmpty(clearList)){
			for (String item:clearList) {
				clearMap.put(item,item);
			}
		}

		if(clearMap.containsKey(path0)){
			dir.put("iconSkin", "icon00");
			dir.put("title", "设置了清理N天前的数据");
		}else{
			dir.put("title", status.getPath().getName());
		}

		// The node is added before its children are filled, but the array returned is the same
		// object, so later additions still show in the tree.
		root.add(dir);
		return children;
	}

	private String getPath0(String url){
		if(StringUtils.isBlank(url)){
			return "";
		}
		logger.debug("url="+url);
		return url.substring(url.indexOf("/", url.indexOf("//") + 2));
	}

	@Override
	public boolean exists(String initShowPath){
		logger.error("exists..initShowPath="+initShowPath);
		try {
			Path p = new Path(initShowPath);
			// Listing is used as the existence test, so any exception, not only a missing path,
			// gives false.
			hdfs.listStatus(p);
			logger.error("exists.." + p);
			return true;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Exposes the shared static FileSystem, which is null until init() has run.
	 */
	@Override
	public FileSystem getHdfs() {
		return hdfs;
	}


}
