/*
 * Gathers native crash dumps and update logs from the app's cache and asset-output directories,
 * and posts them as multipart uploads to URLs read from string resources. Crash reporting runs in
 * a fixed order. UpLoadSDCrash finds .dmp files in the crashes directory, and packageDumpFiles
 * moves them into a freshly emptied crashup directory with two copied logs and a device-info file.
 * That directory is zipped, and a background thread posts the zip. The update log is started by
 * createUpdateLogFile, appended to by SDXLLog, and renamed and posted by uploadUpdateErrorLog. All
 * paths derive from getCacheDir or UpdateEngineActivity.getAssetsOutDir.
 */
package com.tortatix.mini.condor;

import android.content.pm.PackageManager;
import android.os.Build;

import com.tortatix.mini.updateengine.AppUpdateManager;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class NativeCrashManager {
	/**
	 * Posts the update.log that createUpdateLogFile starts and SDXLLog appends to.
	 */
	public static void handleUpdateFiles() {
		uploadUpdateErrorLog(UpdateEngineActivity.getAssetsOutDir() + "/update.log");
	}
	
	/**
	 * Returns at once, because the rename and upload happen on a new thread, so the caller gets no
	 * result and any failure is only printed.
	 */
	public static void uploadUpdateErrorLog(final String logFilename) {
		new Thread() {
			public void run() {
				try {
		            DefaultHttpClient httpClient = new DefaultHttpClient();
		            // The connect timeout is 10000 ms, that is 10 seconds.
		            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		            
		            String strUpdateLogUrl = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.update_log_url"));
		            HttpPost httpPost = new HttpPost(strUpdateLogUrl);
		            // The target name joins the package name and the installed versionCode, so
		            // package p with versionCode 7 gives p.7.update.log in the assets output
		            // directory. getPackageInfo can throw NameNotFoundException, which the catch
		            // below prints.
		            File dstFile = new File(UpdateEngineActivity.getAssetsOutDir() + "/" + GameApp.getApp().getPackageName() + "." + 
						GameApp.getApp().getPackageManager().getPackageInfo(
							GameApp.getApp().getPackageName(), 0).versionCode + ".update.log");
		            
		            // upload the log under a name carrying package and version code
		            new File(logFilename).renameTo(dstFile);
		            FileBody fileBody = new FileBody(dstFile);
		            
		            // Every text part is an empty UTF-16 text/plain body except AppVersion, which
		            // carries AppUpdateManager.LocalVersion for the app; the log file goes in the
		            // part named upload.
		            HttpEntity reqEntity = MultipartEntityBuilder.create()
		                    .addPart("upload",
		                            fileBody)
		                    .addPart("ExceptionCode",new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("ExceptionAddress", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Register", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("StatckInfo", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("OSVersion", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Graphic", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Driver", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Descript", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("AppVersion", new StringBody(String.valueOf(AppUpdateManager.LocalVersion(GameApp.getApp())), ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("ComputerName", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("UserName", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("phoneNo", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("QQorMSN", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Email",new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .build();
		                    
		            httpPost.setEntity(reqEntity);
		            // The response is not read; the request counts as done once execute returns.
		            httpClient.execute(httpPost);
		            httpClient.getConnectionManager().shutdown();
		        } catch (Exception e) {
		            e.printStackTrace();
		        } 
			}
		}.start();
	}
	
	/**
	 * Leaves an empty update.log in the assets output directory and discards any earlier one.
	 */
	public static void createUpdateLogFile() {
		File updateLog = new File(UpdateEngineActivity.getAssetsOutDir() + "/update.log");
		//删除旧日志文件
		if (updateLog.exists()) {
			// The old log is first renamed to its own path followed by the digits of
			// System.currentTimeMillis() and then deleted, which frees the update.log name before
			// createNewFile runs.
			File to = new File(updateLog.getAbsolutePath() + System.currentTimeMillis());
			updateLog.renameTo(to);
			to.delete();
		}
		
		try {
			// createNewFile only creates the file when the name is free; an IOException, such as
			// one from a missing directory, is printed and leaves no log.
			updateLog.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one line to update.log, opening and closing the file on each call so every line is
	 * flushed at once. FileWriter in append mode creates the file if it is absent, and any
	 * exception is dropped silently.
	 */
	public static void SDXLLog(String content) {
		try {
			String path = UpdateEngineActivity.getAssetsOutDir() + "/update.log";
			BufferedWriter out = new BufferedWriter(new FileWriter(path, true));
			out.write(content + "\n");
			out.flush();
			out.close();	
		}
		catch(Exception e) {
			return;
		}
	}
	
	/**
	 * Resolves the host of a URL and appends its address to update.log through SDXLLog; an unknown
	 * host only prints the stack trace.
	 */
	public static void LogUpdateIPAddress(String _url) {
		String url = _url;
		if (url.indexOf("http://") != -1) {
			url = url.substring(url.indexOf("http://") + 7);
			if (url.indexOf("/") != -1) {
				url = url.substring(0, url.indexOf("/"));
			}
			if (url.indexOf(":") != -1) {
				url = url.substring(0, url.indexOf(":"));
			}
		}
        try {
			// getByName performs a name lookup, which can block the calling thread on the network.
			InetAddress addr = InetAddress.getByName(url);
			SDXLLog("ip address = " + addr.getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Uses the same host extraction as LogUpdateIPAddress but returns the address text instead of
	 * logging it, and returns an empty string when the host cannot be resolved.
	 */
	public static String GetIPAddress(String _url) {
		String url = _url;
		if (url.indexOf("http://") != -1) {
			url = url.substring(url.indexOf("http://") + 7);
			if (url.indexOf("/") != -1) {
				url = url.substring(0, url.indexOf("/"));
			}
			if (url.indexOf(":") != -1) {
				url = url.substring(0, url.indexOf(":"));
			}
		}
		String res = "";
        try {
			InetAddress addr = InetAddress.getByName(url);
			res = addr.getHostAddress();
		} catch (UnknownHostException e) {
			res = "";
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Creates the crashes directory if absent, then returns the names, not the paths, of files
	 * ending in .dmp. File.list gives null if the directory cannot be read, which UpLoadSDCrash
	 * treats like having no dumps.
	 */
	private static String[] searchForDumpFiles() {
	    File sd = new File(getCrashesDir());
	    sd.mkdirs();
	    FilenameFilter filter = new FilenameFilter() {            
	        @Override
	        public boolean accept(File dir, String name) {
	            return name.endsWith(".dmp");
	        }
	    };
	    return sd.list(filter);
	}
	
	
	/**
	 * Moves src into destdir under the same file name by renaming, so no bytes are copied and,
	 * once the rename succeeds, src is gone from its old directory.
	 */
	private static void moveFile(String src, String destdir) {
		File file = new File(src);
		File dir = new File(destdir);
		file.renameTo(new File(dir, file.getName()));
	}
	
	/**
	 * Copies src byte for byte into destdir under the same name, overwriting any file there. A
	 * missing src does nothing, and read or write errors are printed, possibly leaving a partial
	 * copy.
	 */
	private static void copyFile(String src, String destdir) {
		try {
			File file = new File(src);
			if (file.exists()) {
				File to = new File(destdir + "/" + file.getName());
				try (InputStream in = new FileInputStream(file);
						OutputStream out = new FileOutputStream(to)) {
					// Streams in 4096-byte chunks; read returns -1 at end of file, which ends the
					// loop, and both streams close through the try-with-resources.
					byte[] buffer = new byte[4096];
					while (true) {
						int bytesRead = in.read(buffer);
						if (bytesRead != -1) {
							out.write(buffer, 0, bytesRead);
						} else {
							break;
						}
					}
					out.flush();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a plain-text report of build properties to path, one "name: value" line each,
	 * replacing any earlier file. The VERSION_CODES lines are fixed platform constants, not values
	 * of this device.
	 */
	private static void saveDeviceInfo(String path) {
		try {
			PrintWriter out = new PrintWriter(path);
			out.println("os.version: " + System.getProperty("os.version"));
			out.println("android.os.Build.BOARD: " + Build.BOARD);
			out.println("android.os.Build.BOOTLOADER: " + Build.BOOTLOADER);
			out.println("android.os.Build.BRAND: " + Build.BRAND);
			out.println("android.os.Build.CPU_ABI: " + Build.CPU_ABI);
			out.println("android.os.Build.CPU_ABI2: " + Build.CPU_ABI2);
			out.println("android.os.Build.DEVICE: " + Build.DEVICE);
			out.println("android.os.Build.DISPLAY: " + Build.DISPLAY);
			out.println("android.os.Build.FINGERPRINT: " + Build.FINGERPRINT);
			out.println("android.os.Build.HARDWARE: " + Build.HARDWARE);
			out.println("android.os.Build.HOST: " + Build.HOST);
			out.println("android.os.Build.ID: " + Build.ID);
			out.println("android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
			out.println("android.os.Build.MODEL: " + Build.MODEL);
			out.println("android.os.Build.PRODUCT: " + Build.PRODUCT);
			out.println("android.os.Build.RADIO: " + Build.RADIO);
			out.println("android.os.Build.TAGS: " + Build.TAGS);
			out.println("android.os.Build.TIME: " + Build.TIME);
			out.println("android.os.Build.TYPE: " + Build.TYPE);
			out.println("android.os.Build.UNKNOWN: " + Build.UNKNOWN);
			out.println("android.os.Build.USER: " + Build.USER);
			out.println("android.os.Build.VERSION.CODENAME: " + Build.VERSION.CODENAME);
			out.println("android.os.Build.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL);
			out.println("android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
			out.println("android.os.Build.VERSION.SDK: " + Build.VERSION.SDK);
			out.println("android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
			out.println("android.os.Build.VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE);
			out.println("android.os.Build.VERSION_CODES.BASE_1_1: " + Build.VERSION_CODES.BASE_1_1);
			out.println("android.os.Build.VERSION_CODES.CUPCAKE: " + Build.VERSION_CODES.CUPCAKE);
			out.println("android.os.Build.VERSION_CODES.CUR_DEVELOPMENT: " + Build.VERSION_CODES.CUR_DEVELOPMENT);
			out.println("android.os.Build.VERSION_CODES.DONUT: " + Build.VERSION_CODES.DONUT);
			out.println("android.os.Build.VERSION_CODES.ECLAIR: " + Build.VERSION_CODES.ECLAIR);
			out.println("android.os.Build.VERSION_CODES.ECLAIR_0_1: " + Build.VERSION_CODES.ECLAIR_0_1);
			out.println("android.os.Build.VERSION_CODES.ECLAIR_MR1: " + Build.VERSION_CODES.ECLAIR_MR1);
			out.println("android.os.Build.VERSION_CODES.FROYO: " + Build.VERSION_CODES.FROYO);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the crash zip and returns it, or returns null on any failure. The crashup directory
	 * is removed and recreated first, so the archive holds only this run's files: the moved dumps,
	 * copies of sdxl_ct.log and CEGUI_ct.log when they exist, and deviceinfo.txt.
	 */
	private static File packageDumpFiles(String[] crashes) {
		File destdir = new File(getCrashUpDir());
		UpdateEngineActivity.RemoveDir(destdir.getAbsolutePath());
		destdir.mkdirs();
		for (String dmpfile : crashes) {
    		// Moving rather than copying takes the dumps out of the crashes directory, so the next
    		// searchForDumpFiles call does not find them again.
    		moveFile(getCrashesDir() + "/" + dmpfile, destdir.getAbsolutePath());
    	}
		copyFile(UpdateEngineActivity.getAssetsOutDir() + "/sdxl_ct.log", destdir.getAbsolutePath());
		copyFile(UpdateEngineActivity.getAssetsOutDir() + "/CEGUI_ct.log", destdir.getAbsolutePath());
		saveDeviceInfo(destdir.getAbsolutePath() + "/deviceinfo.txt");
		try {
			byte[] buffer = new byte[4096];
			File zipfile = new File(getCrashZipFile());
			// The old zip is deleted before FileOutputStream recreates it at the same path; the
			// name comes from getCrashZipFile, whose NameNotFoundException is caught below.
			zipfile.delete();
			try (OutputStream out = new FileOutputStream(zipfile);
					ZipOutputStream zos = new ZipOutputStream(out)) {
				File[] dumpFiles = destdir.listFiles();
				for (File file : dumpFiles) {
					// Each entry takes only the file's name, so the archive is flat, and the one
					// 4096-byte buffer is reused for every entry.
					ZipEntry ze = new ZipEntry(file.getName());
					zos.putNextEntry(ze);
					try (InputStream in = new FileInputStream(file)) {
						while (true) {
							int bytesRead = in.read(buffer);
							if (bytesRead != -1) {
								zos.write(buffer, 0, bytesRead);
							} else {
								break;
							}
						}
					}
				    zos.closeEntry();
				}
				zos.flush();
				out.flush();
			}
			return zipfile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Prefers the external cache directory and falls back to the internal cache when
	 * getExternalCacheDir returns null, as when external storage is not mounted.
	 */
	public static String getCacheDir() {
		String dir = null;
		if (GameApp.getApp().getExternalCacheDir() != null) {
			dir = GameApp.getApp().getExternalCacheDir().getAbsolutePath();
		} else {
			dir = GameApp.getApp().getCacheDir().getAbsolutePath();
		}
		return dir;
	}
	
	public static String getCrashesDir() {
		return getCacheDir() + "/crashes";
	}
	
	public static String getCrashUpDir() {
		return getCacheDir() + "/crashup";
	}
	
	/**
	 * Package p with versionCode 7 gives p_7.zip in the cache directory; the package lookup can
	 * throw NameNotFoundException to the caller.
	 */
	private static String getCrashZipFile() throws PackageManager.NameNotFoundException {
		return getCacheDir() + "/" + GameApp.getApp().getPackageName() + "_" + GameApp.getApp().getPackageManager().getPackageInfo(
				GameApp.getApp().getPackageName(), 0).versionCode + ".zip";
	}
	
	
	
	/**
	 * Searches and packages on the calling thread, returning early when no dumps exist or
	 * packaging fails; only the upload runs on a new thread.
	 */
	public static void UpLoadSDCrash() {
		String[] crashes = searchForDumpFiles();
		if (null == crashes || 0 == crashes.length) {
			return;
		}
		
		final File zipFile = packageDumpFiles(crashes);
		if (null == zipFile) {
			return;
		}
		
		new Thread() {
			public void run() {
				try {
		            DefaultHttpClient httpClient = new DefaultHttpClient();
		            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		            
		            String strCrashLogUrl = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.crash_log_url"));
		            HttpPost httpPost = new HttpPost(strCrashLogUrl);
		            // Rebuilds the path of the zip that packageDumpFiles returned by calling
		            // getCrashZipFile again.
		            FileBody fileBody = new FileBody(new File(getCrashZipFile()));

		            // Uses the same form fields as uploadUpdateErrorLog, carrying the zip in the
		            // upload part.
		            HttpEntity reqEntity = MultipartEntityBuilder.create()
		                    .addPart("upload",
		                            fileBody)
		                    .addPart("ExceptionCode",new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("ExceptionAddress", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Register", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("StatckInfo", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("OSVersion", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Graphic", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Driver", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Descript", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("AppVersion", new StringBody(String.valueOf(AppUpdateManager.LocalVersion(GameApp.getApp())), ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("ComputerName", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("UserName", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("phoneNo", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("QQorMSN", new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .addPart("Email",new StringBody("", ContentType.create("text/plain", Charset.forName("UTF-16"))))
		                    .build();
		                    
		            httpPost.setEntity(reqEntity);
		            httpClient.execute(httpPost);
		            httpClient.getConnectionManager().shutdown();
		        } catch (Exception e) {
		            e.printStackTrace();
		        } 
			}
		}.start();	
	}
}
