package com.belratix.realTime.services.servlet;

import com.belratix.realTime.utils.UpLogUtils;
import com.belratix.realTime.utils.ZipFileUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

class UpgradeApiServlet$1 implements Callable<Boolean> {
	final UpgradeApiServlet servlet;
	private final int renameIndex;

	UpgradeApiServlet$1(UpgradeApiServlet servlet, int renameIndex) {
		this.servlet = servlet;
		this.renameIndex = renameIndex;
	}

	@Override
	public Boolean call() throws Exception {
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
		if (!StringUtils.isNotBlank(re)) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}
}
