/*
 * Wraps one static Hadoop FileSystem handle to create, rename, delete and read HDFS files, and to
 * build directory listings and JSON directory trees for a web page. init must run before any
 * method that touches the filesystem, because they all read the static hdfs field it sets. The
 * listing methods turn FileStatus entries into HdfsInfo rows whose names and options hold HTML
 * anchors calling goToDir or readHdfsFile, with paths escaped by jsAttr. The tree methods nest
 * JSONObject nodes through createNode, which appends a node to an array and returns that node's
 * children array for the next level. getPath0 strips scheme and authority from URIs, so ids and
 * links carry plain paths.
 */
package com.belratix.realTime.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class HdfsUtil121Version extends HdfsUtil {
	static Logger logger = Logger.getLogger(HdfsUtil121Version.class);
	/**
	 * Shared by every instance and assigned only in init, so each filesystem call throws
	 * NullPointerException until init has run.
	 */
	static FileSystem hdfs;
	/**
	 * SimpleDateFormat is not thread-safe, so formatDate locks on this shared instance around each
	 * format call.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static String formatDate(long time) {
		synchronized (sdf) {
			return sdf.format(new Date(time));
		}
	}
	
	private static String parentPath(String path) {
		Path parent = new Path(path).getParent();
		// At the root "/", getParent returns null, so the root is returned as its own parent and
		// the ".." link stays on the root.
		return parent == null ? path : parent.toString();
	}
	
	private static String jsAttr(String s) {
		// The JavaScript escaping runs first so quotes become \' inside the single-quoted goToDir
		// argument. The HTML escaping runs second because the browser decodes the onClick
		// attribute's entities before it runs the script.
		return StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(s));
	}
	
	@Override
	public void init() throws Exception {
		hdfs = initHdfs();
	}
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		String initShowPath = "";
		String hdfs_base_path = SystemProperties.getInstance().get("hdfs_base_path");
	}
	
	public String create(String path, String folderName, String userName, boolean exitFlg) throws Exception {
        // Listing links carry HTML-escaped paths, so entities are decoded before the path is used.
        path = StringEscapeUtils.unescapeHtml(path);
		logger.info("path = " + path);
		// Whatever folderName is passed, the base name is NewFolder. The returned name is the
		// first free one among NewFolder, NewFolder1, NewFolder2 and so on. For example, if
		// NewFolder and NewFolder1 exist, the result is "NewFolder2".
		folderName = "NewFolder";
		try {
			// Starts at -1 so the first pass uses n = 0 and tries the bare name without a suffix.
			int n = -1;
			String folderName2 = path + "/" + folderName;
			while(true) {
				++n;
				if(n > 0) {
					folderName2 = (path + "/" + folderName + n);
				}
				if(!hdfs.exists(new Path(folderName2))) {
					logger.info("目录不存在，则创建 :" + folderName2);
					// If mkdirs returns false, the loop goes on to the next suffix instead of
					// stopping.
					if(hdfs.mkdirs(new Path(folderName2))){
						logger.info("目录创建成功 :" + folderName2);
						String dirName = "";
						if(n > 0 ) {
							dirName = folderName + n;
						} else {
							dirName = folderName;
						}
						return dirName; 
					}
				}
			}
		} catch (Throwable e) {
			logger.error("Throwable", e);
		}
		return null;
	}
	
	public boolean createWhenNotExists(String path, String folderName, String userName, boolean exitFlg)
			throws Exception {
		// Returns true only when this call created the directory. An existing directory, a false
		// mkdirs or any thrown error gives false.
		try {
			String folderName2 = path + "/" + folderName;
			if(!hdfs.exists(new Path(folderName2))) {
				if(hdfs.mkdirs(new Path(folderName2))) {
					return true;
				}
			}
		} catch (Throwable e) {
			logger.error("Throwable", e);
		}
		return false;
	}
	
	public boolean rename(String src, String dst,boolean exitFlg) throws Exception {
		//数据校验，源与目的不能为空与相同。
		if(StringUtils.isBlank(src)||StringUtils.isBlank(dst)){
			logger.error("src or dst all not null:src="+src+",dst="+dst);
			return false;
		}
		
		// Equal paths count as success without touching the filesystem.
		if(src.equals(dst)){
			return true;
		}
		// Angle brackets are swapped for their fullwidth forms, so a renamed entry never holds <
		// or >, which the listing would otherwise render as markup.
		if(dst.contains(">") || dst.contains("<")){
			dst = dst.replaceAll(">", "＞");
			dst = dst.replaceAll("<", "＜");
		}
		
		logger.info("src = " + src);
		logger.info("dst = " + dst);

		boolean re = false;
		// HDFS rename could move src inside an existing directory, so an existing target is
		// refused up front.
		if(hdfs.exists(new Path(dst))){//如果目标已经存在了，返回false
			logger.error("rename faild!! file exists.");
			return false;
		}
		try {
			re = hdfs.rename(new Path(src), new Path(dst));
		}catch(Exception e){
			e.printStackTrace();
			logger.error("rename faild",e);
			return false;
		}
		if(!re){
			logger.error("rename faild!! re="+re);
			return false;
		}
		
		return true;
	}
	
	/**
	 * recursive is unboxed when passed on, so null throws NullPointerException. A missing path
	 * returns false without calling delete.
	 */
	public boolean delete(String path, Boolean recursive)
			throws IOException {
		logger.info("delete.p1 = " + path);
		if(!hdfs.exists(new Path(path))){
			return false;
		}
		return hdfs.delete(new Path(path), recursive);
	}
	
	public List<String> cat(String filePath, long skip, int lineNum,String charset) throws IOException {
		Reader reader = null;
		// A blank charset falls back to UTF-8.
		if(StringUtils.isBlank(charset)){
			charset="utf-8";
		}
		try{
			FSDataInputStream in = hdfs.open(new Path(filePath));
			// skip counts bytes, not lines, and may skip fewer than asked. The first line read can
			// be a partial line or start in the middle of a multibyte character.
			in.skip(skip);
			reader = new InputStreamReader(in,charset);
			LineIterator it = IOUtils.lineIterator(reader);
			String line = null;
			List<String> lines = new LinkedList<String>();
			int n = 0;
			while(it.hasNext()) {
				line = it.nextLine();
				lines.add(line);
				++n;
				// The count is checked only after a line is added, so a lineNum of zero or less
				// still returns one line when the file has any.
				if(n >= lineNum) {
				 break;
				}
			}
			return lines;			
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
	
	public List<String> cat2(String filePath, int skipLineNum, int lineNum) throws IOException {
		Reader reader = null;
		try{
			FSDataInputStream in = hdfs.open(new Path(filePath));
			// No charset is given, so bytes decode with the platform default.
			reader = new InputStreamReader(in);
			LineIterator it = IOUtils.lineIterator(reader);
			String line = null;
			List<String> lines = new LinkedList<String>();
			while(it.hasNext()) {
				line = it.nextLine();
				--skipLineNum;
				if(skipLineNum >= 0) {
					continue;
				}
				lines.add(line);
				--lineNum;
				if(lineNum <= 0) {
					break;
				}
			}
			return lines;			
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
	
	public String cat3(String filePath, long skip,int buffersize,String charset) {
		logger.info("cat3.p1 = " + filePath + ",skip = " + skip + ",buffersize = " + buffersize + ",charset = " + charset);
		Reader reader = null;
		try{
			Path p = new Path(filePath);
			FSDataInputStream in = hdfs.open(p);
			in.skip(skip);
			// The literal "undefined" is treated like a blank charset and falls back to UTF-8.
			if(StringUtils.isBlank(charset) || "undefined".equalsIgnoreCase(charset)){
				reader = new InputStreamReader(in, "UTF-8");
			}else{
				reader = new InputStreamReader(in, charset);
			}
			char[] buffer = new char[buffersize];
			// IOUtils.read keeps reading until the buffer is full or the stream ends. At end of
			// file readInt is 0, so the result is an empty string. Any error, including a bad
			// charset, returns null.
			int readInt = IOUtils.read(reader, buffer);
			logger.info("readInt = " + readInt);
			return new String(buffer, 0, readInt);			
		} catch(Throwable e) {
			e.printStackTrace();
			return null;
		}finally {
			if(reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}
	}
	public Long cat4(String filePath,int buffersize) throws IOException {
		Reader reader = null;
		FSDataInputStream in = null;
		Long length=0l;
		Long lastLen=0l;
		try{
			in = hdfs.open(new Path(filePath));
			// The length is the stream's available() estimate, not the FileStatus length.
			length=(long) in.available();
			Long length1=length/10240;
			System.out.println("----------------------"+length1);
			System.out.println("++++++++++++++++++++++"+((int) Math.floor(length1)*10240));
			// Rounds down to a multiple of 10240. For example, 25000 bytes gives 25000 / 10240 =
			// 2, so the result is 20480.
			lastLen=(long) ((int) Math.floor(length1)*10240);
			System.out.println("======================"+lastLen);
			return lastLen;
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			return lastLen;
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}
	}
	
	public long getLength(String path,boolean exitFlg)
			throws Exception {
		try {
			// Any failure, including a missing path, yields 0, so 0 can mean either an empty file
			// or an absent one.
			return getFileStatus(path).getLen();
		} catch (Throwable e) {
			logger.error("Throwable", e);
		}
		return 0l;
	}
	
	public FileStatus getFileStatus(String path) throws IOException {
		return hdfs.getFileStatus(new Path(path));
	}
	
	public List<HdfsInfo> getPageList(String rootPath, String path, int pageSize, int curPage, String sortName, String sortOrder, boolean onlyGetDir) {
		// rootPath,在返回结构时不包含
		int offset = (curPage -1) * (pageSize -1);
		logger.info("offset = " + offset);
		try {
			FileStatus[] paths = hdfs.listStatus(new Path(path));
			// An empty directory still gets its ".." row so the user can navigate up.
			if(paths == null || paths.length == 0) {
				List<HdfsInfo> pathsList = new LinkedList<HdfsInfo>();
				HdfsInfo first = new HdfsInfo();
				first.setType("Dir");
				first.setName("<a href='#' onClick=\"return goToDir('" + jsAttr(parentPath(path)) + "');\">..</a>");
				first.setSize("0");
				
				first.setPrivilege(""); 
				first.setUser("");
				first.setGroup("");
				first.setCreatedate("");
				first.setOption("");
				pathsList.add(first);
				return pathsList;
			} else {
				// Any non-blank sortName sorts by size. "desc" sorts largest first and every other
				// value sorts ascending. A null sortOrder throws here, and the exception handler
				// below turns that into an empty list.
				if(StringUtils.isNotBlank(sortName)) {
					List<FileStatus> pathsList = new LinkedList<FileStatus>();
					for(int i = 0; i < paths.length; ++i) {
						pathsList.add(paths[i]);
					}
					if(sortOrder.equals("desc")) {
						Collections.sort(pathsList, new Comparator<FileStatus> (){
							@Override
							public int compare(FileStatus o1, FileStatus o2) {
								try {
									// Sizes are read from the filesystem inside the comparator on
									// every comparison. An IOException makes the pair compare as
									// equal.
									long len1 = hdfs.getContentSummary(o1.getPath()).getLength();
									long len2 = hdfs.getContentSummary(o2.getPath()).getLength();
									if(len1 > len2) {
										return -1;
									} else if(len1 < len2){
										return 1;
									} else {
										return 0;
									}
								} catch (IOException e) {
									e.printStackTrace();
								};
								return 0;
							}
						});
					} else {
						Collections.sort(pathsList, new Comparator<FileStatus> (){
							@Override
							public int compare(FileStatus o1, FileStatus o2) {
								try {
									long len1 = hdfs.getContentSummary(o1.getPath()).getLength();
									long len2 = hdfs.getContentSummary(o2.getPath()).getLength();
									if(len1 > len2) {
										return 1;
									} else if(len1 < len2){
										return -1;
									} else {
										return 0;
									}
								} catch (IOException e) {
									e.printStackTrace();
								};
								return 0;
							}
						});
					}
					return getPageList0(pathsList.toArray(new FileStatus[pathsList.size()]),offset, path, onlyGetDir, pageSize);
				} else {
					return getPageList0(paths, offset, path, onlyGetDir, pageSize);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every caught error gives an empty, immutable list.
		return Collections.EMPTY_LIST;
	}
	
	private List<HdfsInfo> getPageList0(FileStatus[] paths, int offset, String path, boolean onlyGetDir, int pageSize) {
		List<HdfsInfo> list = new LinkedList<HdfsInfo>();
		HdfsInfo first = new HdfsInfo();
		first.setType("Dir");
		first.setName("<a href='#' onClick=\"return goToDir('" + jsAttr(parentPath(path)) + "');\">..</a>");
		first.setSize("0");
		first.setPrivilege(""); 
		first.setUser("");
		first.setGroup("");
		first.setCreatedate("");
		first.setOption("");
		// The ".." row counts toward pageSize.
		list.add(first);
		for(int i = 0; i < paths.length; ++i) {
			if(i >= offset) {
				// Collects entries from offset onward until the list holds pageSize rows. With
				// offset 20 and pageSize 11, entries 20 to 29 follow the ".." row.
				if(list.size() >= pageSize) {
					return list;
				}
				HdfsInfo item = new HdfsInfo();
				String path0 = getPath0(paths[i].getPath().toUri().toString());
				// linkPath keeps the raw path for jsAttr. path0 gets its angle brackets
				// entity-escaped because it may be shown as the name.
				String linkPath = path0;
				if (StringUtils.isNotBlank(path0) && (path0.contains("<") || path0.contains(">"))) {
					path0 = path0.replaceAll("<", "&lt;");
					path0 = path0.replaceAll(">", "&gt;");
				}
				String name=paths[i].getPath().getName();
				if(paths[i].isDir()) {
						item.setName("<a href='#' onClick=\"return goToDir('" + jsAttr(linkPath) + "');\">"+StringEscapeUtils.escapeHtml(name)+"</a>");
				}else{
					item.setName(StringEscapeUtils.escapeHtml(name));
				}
				item.setCreatedate(formatDate(paths[i].getModificationTime()));
				item.setPrivilege(paths[i].getPermission().toString()); 
				item.setUser(paths[i].getOwner());
				item.setGroup(paths[i].getGroup());
				if(paths[i].isDir()) {
					item.setType("Dir");
				} else {
					item.setType("File");
				}
				// In directory-only mode, files are shown as their plain escaped path with no link
				// and no option. No size is set for any entry in this mode.
				if(onlyGetDir) {
					if(!paths[i].isDir()) {
						item.setOption("");
						item.setName(path0);
						logger.info("hdfs.list.path0 = " + path0);
					}
				} else {
					if(!paths[i].isDir()) {
						item.setSize(UserServlet.cacl(paths[i].getLen()));//长度
						String filepath=null;
						// Avoids a double slash when the listed path already ends with one.
						if(path.endsWith("/")){
							filepath = path + paths[i].getPath().getName();
						}else{
							filepath = path + "/" + paths[i].getPath().getName();
						}
						item.setOption("<a href='#' onClick=\"return readHdfsFile('" + jsAttr(filepath) + "');\">查看文件</a>");
					} else {
						item.setOption("");
						try {
							// Directory size is the recursive content length. On an IOException
							// the size is left unset.
							item.setSize(UserServlet.cacl(hdfs.getContentSummary(paths[i].getPath()).getLength()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				list.add(item);
			}
		}
		return list;
	}
	
	public int getPageCount(String path) throws Exception {
		// Returns the raw entry count of the directory, not a number of pages.
		FileStatus[] paths = hdfs.listStatus(new Path(path));
		return paths.length;
	}
	
	public List<HdfsInfo> list(String path,boolean exitFlg) throws Exception {
		try {
			FileStatus[] paths = hdfs.listStatus(new Path(path));
			Map<String, Long> hdfsSizeMap = du(path);
			logger.info("list.hdfsSizeMap = " + hdfsSizeMap);
			if(paths != null && paths.length > 0) {
				List<HdfsInfo> list = new LinkedList<HdfsInfo>();
				for(int i = 0; i < paths.length; ++i) {
					HdfsInfo item = new HdfsInfo();
					item.setName(paths[i].getPath().getName());
					String path0 = getPath0(paths[i].getPath().toUri().toString());
					item.setCreatedate(formatDate(paths[i].getModificationTime()));
					item.setPrivilege(paths[i].getPermission().toString()); 
					item.setUser(paths[i].getOwner());
					item.setGroup(paths[i].getGroup());
					if(!paths[i].isDir()) {
						item.setType("file");
						item.setSize(paths[i].getLen() + "");//长度
					} else {
						item.setType("dir");
						logger.info("hdfs.list.path0 = " + path0);
						// du keys its map by the full path string with scheme, so the lookup uses
						// toString. A missing key becomes the text "null".
						item.setSize(hdfsSizeMap.get(paths[i].getPath().toString()) + "");
					}
					list.add(item);
				}
				Collections.sort(list, new Comparator<HdfsInfo>(){
					@Override
					public int compare(HdfsInfo o1, HdfsInfo o2) {
						// Sorts by the type string's hashCode. "dir" (99469) is lower than "file"
						// (3143036), so directories come first. Collections.sort is stable, so
						// each group keeps the listing order.
						if(o1.getType().hashCode() > o2.getType().hashCode()) {
							return 1;
						} else if(o1.getType().hashCode() < o2.getType().hashCode()) {
							return -1;
						} else {
							return 0;
						}
					}
				});
				return list;
			}
		} catch(Throwable e) {
			logger.error("Throwable", e);
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Returns the chain of ancestor paths below rootPath that lead to path, not including path
	 * itself. For root "/a" and path "/a/b/c/d", it returns ["/a/b", "/a/b/c"]. A path directly
	 * under the root, or equal to it, returns just that path.
	 */
	public List<String> test_getPathArray(String rootPath, String path) {
		//需要对rootPath 和 path 都进行校验后，以防不测
		String rootPath0 = rootPath;
		if(rootPath0.endsWith("/")) {
			rootPath0 = rootPath.substring(0, rootPath.length() - 1);
		}
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		List<String> paths = new LinkedList<String>();
		if(path.startsWith(rootPath0)) {
			if(path.length() > rootPath0.length() && path.substring(rootPath0.length() + 1).contains("/")) {
			} else {
				paths.add(path);
				return paths;
			}
		}
		while(true) {
			String subPath = "";
			// Finds the next slash after the current prefix plus its separator. The prefix then
			// grows by one level per pass.
			int nn = path.indexOf("/", path.indexOf(rootPath0) + rootPath0.length() + 1);
			if(nn == -1) {
				break;
			}
			subPath = path.substring(0, nn);
			rootPath0 = subPath;
			paths.add(subPath);
		}
		return paths;
	}
	
	public Map<String, Long>  du(String hdfsPath) {
		Map<String, Long>  hdfsResultMap = new HashMap<String, Long>();
		if(StringUtils.isBlank(hdfsPath)) {
			return hdfsResultMap;
		}
		FileStatus[] items = null;
		try {
			items = hdfs.listStatus(new Path(hdfsPath));
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(items != null) {
			for(int i = 0; i < items.length; ++i) {
				try {
					// Directories report their recursive content length and files their own
					// length. An entry that fails is skipped, and the other entries are still
					// kept.
					long length = items[i].isDir()
							? hdfs.getContentSummary(items[i].getPath()).getLength()
							: items[i].getLen();
					hdfsResultMap.put(items[i].getPath().toString(), Long.valueOf(length));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		logger.info("hdfsResultMap = " + hdfsResultMap);
		return hdfsResultMap;
	}
	
	public JSONObject treeWhenInit(String rootPath, boolean isDg, String initShowPath, boolean shared) throws Exception {
		logger.info("treeWhenInit = path." + rootPath + ",initShowPath=" + initShowPath);
		JSONObject root = new JSONObject();
		try {
			JSONArray rootChildren = new JSONArray();
			Path p = new Path(rootPath);
			FileStatus[] paths = null;
			try{
				paths =  hdfs.listStatus(p);
			} catch (FileNotFoundException e){	
				e.printStackTrace();
				root.put("id", rootPath);
				root.put("pId","0");
				root.put("name","【不存在】"+rootPath);
				root.put("children", rootChildren);
				root.put("open", true);
				root.put("hdfsUri", "");
				root.put("hdfsPath", rootPath);
				root.put("isParent", true);
				return root;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			root.put("id", rootPath);
			// A found root uses its own path as pId. Only directories become child nodes.
			root.put("pId", rootPath);
			root.put("name", rootPath);
			root.put("children", rootChildren);
			root.put("open", true);// open
			root.put("hdfsUri", p.toUri());
			root.put("hdfsPath", rootPath);
			root.put("isParent", true);
			if(paths != null && paths.length > 0) {
				for(int i = 0; i < paths.length; ++i) {
					if(paths[i].isDir()) {
						if(isDg) {
							tree0(paths[i], createNode(paths[i], rootChildren, rootPath, shared), rootPath,shared);
						} else if(StringUtils.isNotBlank(initShowPath)){
							String path0 = getPath0(paths[i].getPath().toUri().toString());
							// The first-level directory that matches the first ancestor of
							// initShowPath is expanded. Each ancestor's subdirectories are
							// appended, and then the code descends into the node whose id is the
							// next ancestor.
							List<String> initOpenList = test_getPathArray(rootPath, initShowPath);
							if(path0.equals(initOpenList.get(0))) {
								JSONArray children = createNode(paths[i], rootChildren, rootPath, shared);
								for(int j = 0; j < initOpenList.size(); ++j) {
									JSONArray arr = tree(rootPath, initOpenList.get(j), false, shared);
									children.addAll(arr);
									if((j + 1) < initOpenList.size()) {
										for(int k = 0; k < children.size(); ++k) {
											if(children.getJSONObject(k).getString("id").equals(initOpenList.get(j + 1))) {
												children = children.getJSONObject(k).getJSONArray("children");
												break;
											}
										}
									}
								}
							} else {
								createNode(paths[i], rootChildren, rootPath, shared);
							}
						} else {
							createNode(paths[i], rootChildren, rootPath, shared);
						}
					}
				}
			} 
		} catch (Throwable e) {
			logger.error("Throwable", e);
			// root is filled before the child loop, so later errors return the partial tree. Only
			// failures before that point are rethrown.
			if(root.isEmpty()){
				throw new Exception(e);
			}
		}
		return root;
	}
	
	public JSONArray tree(String rootPath, String path, boolean isDg, boolean shared) throws Exception {
		JSONArray rootChildren = new JSONArray();
		try{
			Path p = new Path(path);
			FileStatus[] paths =  hdfs.listStatus(p);
			if(paths != null && paths.length > 0) {
				// At 100 or more entries, files included, a single placeholder node with id "-"
				// and the entry count replaces the children.
				if(paths.length < 100) {
					for(int i = 0; i < paths.length; ++i) {
						if(paths[i].isDir()) {
							if(isDg)
								tree0(paths[i], createNode(paths[i], rootChildren, path, shared), path,shared);
							else
								createNode(paths[i], rootChildren, path, shared);
						}
					}
				} else {
					JSONArray children = new JSONArray();
					JSONObject dir = new JSONObject();
					String path0 = "-";
					dir.put("id", path0);
					dir.put("pId", rootPath);
					dir.put("name", "...(约"+paths.length+"个)");
					dir.put("children", children);
					dir.put("open", true);
					dir.put("hdfsUri", p.toUri());
					dir.put("hdfsPath", path0);
					dir.put("isParent", true);
					dir.put("shared", true);
					dir.put("icon", "/resources/images/share.png");
					rootChildren.add(dir);
				}
			} 
		} catch(Throwable e) {
			logger.error("Throwable", e);
		}
		return rootChildren;
	}

	
	/**
	 * Walks depth-first. Each subdirectory's node is nested inside its parent's children array,
	 * because createNode returns that array.
	 */
	public void tree0(FileStatus status, JSONArray root, String parentPath, boolean shared) throws IOException {
		FileStatus[] paths =  hdfs.listStatus(status.getPath());
		if(paths != null && paths.length > 0) {
			for(int i = 0; i < paths.length; ++i) {
				if(paths[i].isDir()) {
					tree0(paths[i], createNode(paths[i], root, parentPath, shared), parentPath, shared);
				}
			}
		} else {
			return ;
		}
	}
	
	private JSONArray createNode(FileStatus path, JSONArray root, String parentPath, boolean shared) {
		JSONArray children = new JSONArray();
		JSONObject dir = new JSONObject();
		String path0 = getPath0(path.getPath().toUri().toString());
		dir.put("id", path0);
		// pId comes from the entry's real parent path, so node links do not depend on the
		// parentPath argument.
		dir.put("pId", getPath0(path.getPath().getParent().toUri().toString()));
		dir.put("name", path.getPath().getName());
		dir.put("children", children);
		dir.put("open", true);
		dir.put("hdfsUri", path.getPath().toUri());
		dir.put("hdfsPath", path0);
		dir.put("isParent", true);
		dir.put("shared", shared);
		if(shared) {
			dir.put("icon", "/resources/images/share.png");
		}
		root.add(dir);
		return children;
	}
	
	private String getPath0(String url) {
		if(StringUtils.isBlank(url)) {
			return "";
		}
		logger.debug("url=" + url);
		return url.substring(url.indexOf("/", url.indexOf("//") + 2));
	}
	
	public boolean exists(String initShowPath) {
		logger.error("exists..initShowPath=" + initShowPath);
		try {
			Path p = new Path(initShowPath);
			// Success of listStatus counts as existence. This also holds for a file, and any
			// exception reports false.
			hdfs.listStatus(p);
			logger.error("exists.."+p);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public List<String> listFiles(String path) throws IOException {
		return null;
	}
	@Override
	public FileSystem getHdfs() {
		// Returns the shared static handle, which is null until init has run.
		return hdfs;
	}
	@Override
	public List<String> catAll(String filePath, String charset)
			throws IOException {
		return null;
	}
}
