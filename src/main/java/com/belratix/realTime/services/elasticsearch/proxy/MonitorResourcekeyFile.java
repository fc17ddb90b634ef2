/*
 * Watches the class-path root directory for edits to resourcekey.properties and reloads the search
 * proxy's resource keys when the file changes. startFileMonitor finds the directory, builds an
 * observer filtered to that one file name, attaches MyFileListener and starts a monitor that polls
 * every 10 seconds. The monitor is kept in a static field so stopFileMonitor can stop it later and
 * clear it. Of the listener's callbacks, only a file change triggers a reload; the others just
 * log.
 */
package com.belratix.realTime.services.elasticsearch.proxy;

import org.apache.commons.io.FileUtils;
import com.belratix.realTime.services.servlet.InstallServlet;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

public class MonitorResourcekeyFile {
	
	static Logger logger = Logger.getLogger(MonitorResourcekeyFile.class);
	static FileAlterationMonitor monitor;
	
	public static void main(String[] args) {
		startFileMonitor();
	}

	public static void startFileMonitor() {
		// getResource("/") gives the class-path root URL; FileUtils.toFile returns null for a
		// non-file URL, in which case getPath throws here.
		String rootDir  = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath();  
		File directory = new File(rootDir);  
        System.out.println(directory);  
		// Poll period for the monitor thread: 10 s becomes 10000 ms.
		long interval = TimeUnit.SECONDS.toMillis(10);  
        
        // nameFileFilter matches the exact name, so changes to other files in the directory raise
        // no events.
        FileAlterationObserver observer = new FileAlterationObserver(directory,FileFilterUtils.nameFileFilter("resourcekey.properties"));  
        
        observer.addListener(new MyFileListener());
        
        monitor = new FileAlterationMonitor(interval, observer);  
        
        try {
			monitor.start();
		} catch (Exception e1) {
			logger.error("failed to watch resourcekey.properties in " + directory, e1);
			// A monitor whose start failed is stopped here; any error from stop is printed rather
			// than logged.
			try {
				monitor.stop();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}  
	}

	public static void stopFileMonitor() {
		if (monitor != null) {
			try {
				monitor.stop();
			} catch (Exception e) {
				logger.error("failed to stop the resourcekey.properties watch", e);
			}
			// Cleared even if stop threw, so a second call does nothing.
			monitor = null;
		}
	}

    /**
     * Receives the observer's events on the monitor thread, once per 10-second scan that detects a
     * difference.
     */
    static final class MyFileListener implements FileAlterationListener {
        public void onStart(final FileAlterationObserver fileAlterationObserver) {
			logger.debug("monitor start scan files..");
        }

        public void onDirectoryCreate(final File file) {
			logger.info(file.getName() + " director created.");
        }

        public void onDirectoryChange(final File file) {
			logger.info(file.getName() + " director changed.");
        }

        public void onDirectoryDelete(final File file) {
			logger.info(file.getName() + " director deleted.");
        }

        public void onFileCreate(final File file) {
			logger.info(file.getName() + " created.");
        }

        public void onFileChange(final File file) {
			logger.info(file.getName() + " changed.");
			try {
				// An IOException is logged and the monitor keeps polling, so the next edit retries
				// the load.
				EsSearchProxyService.load();
			} catch (IOException e) {
				logger.error("failed to reload " + file.getName() + ", its resource keys are not loaded", e);
			}
        }

        public void onFileDelete(final File file) {
			logger.info(file.getName() + " deleted.");
        }

        public void onStop(final FileAlterationObserver fileAlterationObserver) {
			logger.debug("monitor stop scanning..");
        }
    }

    
}
