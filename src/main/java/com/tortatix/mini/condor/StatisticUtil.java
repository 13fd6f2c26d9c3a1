/*
 * Sends analytics events to Flurry, opening a session before and ending it after each event.
 * checkFirstInstall must run first, because it sets the two flags the other methods read.
 * flurryEnable turns every call into a no-op when the string resource is not "1", and
 * isFirstInstall adds a firstInstall_ prefix to event names. The once flag marks only the first
 * call per name in this process with logFirst_, tracked in onceArray. Several event calls also
 * record the unprefixed name in a log file under artres, each name once across runs.
 */
package com.tortatix.mini.condor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.flurry.android.FlurryAgent;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

public class StatisticUtil {
	/**
	 * Version name sent to Flurry, built on the first session start and reused; while it is null,
	 * flurryid is also read again.
	 */
	private static String vername = null;
	private static String flurryid = null;
	/**
	 * Names already logged with once set to true in this process; kept only in memory, so each run
	 * marks the first call again.
	 */
	private static ArrayList<String> onceArray = new ArrayList<String>();
	
	/**
	 * Set to true by checkFirstInstall when the artres directory is missing, and never reset here.
	 */
	private static boolean isFirstInstall = false; 
	private static boolean flurryEnable = true;
	
	/**
	 * Event names already in flurryEventFile.log, loaded lazily by flurryLogFile.
	 */
	private static HashSet<String> flurryLogedEvent = new HashSet<String>();
	
	private static void onStartSession() {
		if (flurryEnable) {
			try {
				if (vername == null) {
					flurryid = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.flurryid"));
					PackageInfo pi = GameApp.getApp().getPackageManager().getPackageInfo(
							GameApp.getApp().getPackageName(), 
							PackageManager.GET_CONFIGURATIONS);
					String vc = "0";
					if (pi != null) {
						vc = String.valueOf(pi.versionCode);
					}
					// version name is built from the last three package name segments plus the version code
					String[] parts = GameApp.getApp().getPackageName().split("\\.");
					// Package a.b.c.d with versionCode 12 gives b.c.d_12. A package name with
					// fewer than three segments throws on the array index; the catch prints it,
					// vername stays null and no session starts.
					vername = parts[parts.length - 3] + "." + parts[parts.length - 2] + "." +
							parts[parts.length - 1] + "_" + vc;
				}
	
				FlurryAgent.setCaptureUncaughtExceptions(true);
				FlurryAgent.setLogEnabled(false);
				FlurryAgent.setVersionName(vername);
				// 5 * 60 * 1000 = 300000 ms, the window in which a new session start continues the
				// previous session.
				FlurryAgent.setContinueSessionMillis(5 * 60 * 1000);
				FlurryAgent.onStartSession(GameApp.getApp(), flurryid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public static void flurryEvent(String _eventName) {
		if (flurryEnable) {
			try {
				String eventName = _eventName;
				if (isFirstInstall) {
					eventName = "firstInstall_" + _eventName;
				}
				onStartSession();
				FlurryAgent.logEvent(eventName);
				flurryLogFile(_eventName);
				onEndSession();
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
    /**
     * On first install, the first call with name Login and once set to true logs
     * firstInstall_logFirst_Login, and later calls log firstInstall_Login; the file records Login.
     */
    public static void flurryEvent(String _eventName, boolean once) {
    	if (flurryEnable) {
			try {
				String eventName = _eventName;
				if (once) {
					if (!onceArray.contains(_eventName)) {
						onceArray.add(_eventName);
						eventName = "logFirst_" + _eventName;
					}			
				}
				
				if (isFirstInstall) {
					eventName = "firstInstall_" + eventName;
				}
				
				onStartSession();
				FlurryAgent.logEvent(eventName);
				flurryLogFile(_eventName);
				onEndSession();
			} catch(Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Unlike the other overloads, this one adds no prefixes and writes nothing to the event log
     * file.
     */
    public static void flurryEvent(String eventName, Map<String , String> parameters) {
    	if (flurryEnable) {
			try {
				onStartSession();
				FlurryAgent.logEvent(eventName, parameters);
				onEndSession();
			} catch(Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    public static void flurryEvent(String eventName, Map<String , String> parameters, boolean once) {
    	if (flurryEnable) {
			try {
				String fName = eventName;
				if (once) {
					if (!onceArray.contains(eventName)) {
						onceArray.add(eventName);
						fName = "logFirst_" + eventName;
					}			
				}
				
				if (isFirstInstall) {
					fName = "firstInstall_" + fName;
				}		
				
				onStartSession();
				FlurryAgent.logEvent(fName, parameters);
				flurryLogFile(eventName);
				onEndSession();
			} catch(Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Wraps a single name/value pair into a map and defers to the map overload with the once flag.
     */
    public static void flurryEvent(String eventName, String firstName, String firstValue, boolean once) {
    	if (flurryEnable) {
			try {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put(firstName, firstValue);
				flurryEvent(eventName, parameters, once);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Reports the top stack frame of catched as the JAVA_EXCEPTION event through the map overload
     * that adds no prefix. A throwable with an empty stack trace makes traces[0] throw, and the
     * catch drops the event.
     */
    public static void flurryEventException(String description, Throwable catched) {
    	if (flurryEnable) {
    		if (null == catched) {
    			return;
    		}
    		
			try {
				StackTraceElement[] traces = catched.getStackTrace();
				String file = traces[0].getFileName();
				int line = traces[0].getLineNumber();
				String method = traces[0].getMethodName();
				String classname = traces[0].getClassName();
				String detail = catched.getMessage();
				String exTostring = catched.toString();
	
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("description", description);
				parameters.put("file", file);
				parameters.put("line", String.valueOf(line));
				parameters.put("classname", classname);
				parameters.put("method", method);
				parameters.put("detail", detail);
				parameters.put("exTostring", exTostring);
				
				flurryEvent("JAVA_EXCEPTION", parameters);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    }
    
    public static void flurryError(String errorId, String message, Throwable throwable) {
    	if (flurryEnable) {
			try {
				onStartSession();
				FlurryAgent.onError(errorId, message, throwable);
				onEndSession();	
			} catch(Exception e) {
				e.printStackTrace();
			}	
    	}
    }
	
	private static void onEndSession() {
		if (flurryEnable) {
			try {
				FlurryAgent.onEndSession(GameApp.getApp());
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Must run before the event methods, because flurryEnable starts true and only this call can
	 * turn it off. A missing resource throws, the catch prints it, and flurryEnable keeps its
	 * value.
	 */
	public static void checkFirstInstall() {
		String path = UpdateEngineActivity.getAssetsOutDir() + "/artres";
		File outFile = new File(path);
		if (!outFile.exists()) {
			isFirstInstall = true;
		}
		
		try {
			String fluEnable = GameApp.getApp().getString(GameApp.getApp().getUpdateResourceId("R.string.flurryEnable"));
			if (fluEnable != null && fluEnable.equals("1")) {
				flurryEnable = true;
			}
			else {
				flurryEnable = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds every line of the file to flurryLogedEvent; a missing file leaves the set as it is.
	 */
	private static void openLogedFile() {
		String path = UpdateEngineActivity.getAssetsOutDir() + "/artres/" + 
				"flurryEventFile.log";
		File logedFile = new File(path);
		Scanner scan = null;
		try {
			if (logedFile.exists()) {
				scan = new Scanner(logedFile);
				while (scan.hasNext()) {
					flurryLogedEvent.add(scan.nextLine());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (scan != null) {
				scan.close();
			}
		}
	}
	
	/**
	 * Appends one line to the log, creating artres when it is absent; write and close errors are
	 * dropped silently.
	 */
	private static void writeFlurryEventFile(String _str) {
		String path = UpdateEngineActivity.getAssetsOutDir() + "/artres/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		path += "flurryEventFile.log";
		File logFile = new File(path);
		
		FileWriter fw = null;
		BufferedWriter output = null;
		
		try {
			fw = new FileWriter(logFile, true);
			output = new BufferedWriter(fw);		
			output.write(_str);
			output.newLine();
			output.flush();
		} catch(Exception e) {
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
				
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
			}
		}	
	}
	
	// Lists each event name once in flurryEventFile.log: the names already there are read in once.
	private static synchronized void flurryLogFile(final String _eventName) {
		if (flurryLogedEvent.isEmpty()) {
			openLogedFile();
		}
		// HashSet.add returns false for a name already present, so only new names reach the file.
		// While the set is empty, as after a missing or empty file, each call re-reads the file.
		if (flurryLogedEvent.add(_eventName)) {
			writeFlurryEventFile(_eventName);
		}
	}
}
