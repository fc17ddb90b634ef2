/*
 * Packs a directory tree into a zip file and unpacks archives into a folder, for upgrade and
 * backup. zip and zipToWeb both go through zip0, which checks the source and moves any earlier
 * archive aside under the caller's renameIndex. It then lets addDir walk the tree depth first.
 * zipToWeb also leaves out the upgrade-package folder. I/O errors are logged and turned into a
 * result: the zip methods return a message, or null on success, and unZip returns a boolean.
 */
package com.belratix.realTime.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 升级/备份用的 zip 工具。
 * zip/zipToWeb 返回出错信息, 成功时返回 null (调用方用 StringUtils.isBlank 判断成功)。
 */
public class ZipFileUtils {

	static Logger logger = Logger.getLogger(ZipFileUtils.class);

	/**
	 * web 备份时跳过的目录 (相对 web 根目录): 升级包所在目录
	 */
	private static final String WEB_SKIP_DIR = "attached" + File.separator + "upgrade";

	/**
	 * 目录下 (递归) 的文件和子目录个数
	 */
	public static int getFileAndDirectoryCount(String path) {
		// Each entry at every level counts once, and directories are then entered. A folder
		// holding a.txt and sub/b.txt gives 3. A missing or unreadable path gives 0.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return 0;
		}
		int count = 0;
		for (File f : files) {
			count++;
			if (f.isDirectory()) {
				count += getFileAndDirectoryCount(f.getPath());
			}
		}
		return count;
	}

	/**
	 * 备份目录下已有备份的编号: 返回下一个可用编号 (已有 x.zip.N 时为最大 N + 1, 否则为 1),
	 * zip/zipToWeb 用它把已存在的旧 zip 改名为 x.zip.N 保留。
	 */
	public static int zipCheckIndex(String dir) {
		int max = 0;
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				// Only names with text before ".zip." count, and the rest must parse as an int.
				// With backup.zip.3 and backup.zip.12 present, max becomes 12 and 13 is returned.
				// backup.zip.old is ignored.
				int i = name.lastIndexOf(".zip.");
				if (i > 0) {
					try {
						max = Math.max(max, Integer.parseInt(name.substring(i + 5)));
					} catch (NumberFormatException e) {
						// 不是编号后缀, 忽略
					}
				}
			}
		}
		return max + 1;
	}

	/**
	 * 压缩目录
	 * @param srcDir 源目录
	 * @param zipFile 目标 zip 文件
	 * @param renameIndex 目标已存在时, 旧文件改名为 zipFile.renameIndex (0 表示直接覆盖)
	 * @param includeBaseDir 条目是否以源目录名开头 (false: 条目相对源目录)
	 * @return 出错信息, 成功时为 null
	 */
	public static String zip(String srcDir, String zipFile, int renameIndex, boolean includeBaseDir) {
		return zip0(srcDir, zipFile, renameIndex, includeBaseDir, null);
	}

	/**
	 * 压缩 web 目录, 跳过 attached/upgrade (升级包); 参数和返回值同 zip
	 */
	public static String zipToWeb(String srcDir, String zipFile, int renameIndex, boolean includeBaseDir) {
		return zip0(srcDir, zipFile, renameIndex, includeBaseDir, new File(srcDir, WEB_SKIP_DIR));
	}

	/**
	 * 解压 zip 到目标目录
	 * @return 成功为 true
	 */
	public static boolean unZip(String zipFile, String destDir) {
		File dest = new File(destDir);
		ZipFile zip = null;
		try {
			// The trailing separator makes the prefix test exact, so a sibling folder such as
			// dest2 cannot pass as inside dest. An entry whose canonical path leaves the target,
			// for example through "..", aborts the whole unpack with false. Files already written
			// by then stay.
			String destPath = dest.getCanonicalPath() + File.separator;
			zip = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				if (!target.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("zip entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives may list a file before, or without, its folder's entry, so the parents
				// are made for each file.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
			logger.info("unZip " + zipFile + " -> " + destDir);
			return true;
		} catch (IOException e) {
			logger.error("unZip failed: " + zipFile, e);
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String zip0(String srcDir, String zipFile, int renameIndex, boolean includeBaseDir, File skipDir) {
		File src = new File(srcDir);
		File target = new File(zipFile);
		if (!src.isDirectory()) {
			return "源目录不存在: " + srcDir;
		}
		// With renameIndex 0 or less, an existing archive is simply overwritten. With 2,
		// backup.zip first becomes backup.zip.2. A failed rename stops before anything is written.
		if (target.exists() && renameIndex > 0) {
			File old = new File(zipFile + "." + renameIndex);
			if (!target.renameTo(old)) {
				return "旧备份改名失败: " + zipFile;
			}
		}
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
			String base = includeBaseDir ? src.getName() + "/" : "";
			// Canonical forms let addDir skip the archive being written when it lies inside the
			// source tree, and match the skip folder however its path was spelled.
			addDir(out, src, base, target.getCanonicalFile(), skipDir == null ? null : skipDir.getCanonicalFile());
			// Closing inside the try reports a failure while finishing the archive as an error.
			// Clearing out turns the closeQuietly in finally into a no-op.
			out.close();
			out = null;
			logger.info("zip " + srcDir + " -> " + zipFile);
			return null;
		} catch (IOException e) {
			logger.error("zip failed: " + srcDir, e);
			return "压缩失败: " + e.getMessage();
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static void addDir(ZipOutputStream out, File dir, String prefix, File target, File skipDir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// An empty folder gets its own entry ending in "/" so that it survives unpacking. The root
		// is left out when entries are relative, because its prefix is empty and there is no name
		// to give it.
		if (files.length == 0 && prefix.length() > 0) {
			out.putNextEntry(new ZipEntry(prefix));
			out.closeEntry();
		}
		for (File f : files) {
			File canonical = f.getCanonicalFile();
			if (canonical.equals(target) || canonical.equals(skipDir)) {
				continue;
			}
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				addDir(out, f, name + "/", target, skipDir);
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}
}
