/*
 * Schedules and cancels repeating alarms that later fire LocalNotificationBroadcastReceiver, based
 * on the item elements of an XML file. The file is read from the app's external files dir under
 * gamedata/artres/cfg, or from the bundled asset when that file does not exist. enableNotification
 * first cancels the alarms for item ids 1 to n and, for flag 2, schedules one alarm per item from
 * its hour, minute and week attributes. Each alarm intent uses its item id as the action, so
 * cancelNotification can rebuild a matching PendingIntent. cancelNotification relies on the static
 * activity that enableNotification assigns.
 */
package com.tortatix.mini.condor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tortatix.mini.condor.common.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocalNotificationManager {
	/**
	 * Assigned in enableNotification; cancelNotification uses it for the alarm service and the
	 * application context.
	 */
	static Activity activity;

	static String FILENAME = "android_notify.xml";
	/**
	 * Opened by getXmlRoot only when the external copy does not exist.
	 */
	static String XMLINAPKPATH = "sdxl_assets/artres/cfg/" +FILENAME;

	/* 本地推送打开开关 */
	public static void enableNotification(int flag) {
		//先取消已有通知, flag为2时按配置文件重新添加
		activity = GameApp.getApp();
		cancelNotification(activity.getApplicationContext());


		if (flag == 2)
			addNotification(activity.getApplicationContext(),
					activity.getClass().getCanonicalName());
	}

	public static void addNotification(Context context, String classname) {
		try {
        	String platform = JniProxy.getPlatformID();
        	if ( platform.equals("bd91") || platform.equals("bddk")) {
        		//bd91、bddk渠道不设置本地通知
        		return;
        	}
			String xmlpath = context.getExternalFilesDir(null)
					+ "/gamedata/artres/cfg/"+FILENAME;
			Element e = getXmlRoot(context, xmlpath);
			if (e != null) {
				NodeList r = e.getElementsByTagName("item");
				String[] attrs = { "hour", "minute", "week" };
				int len = r.getLength();
				// Items are looked up by the id values "1" up to the item count, not by their
				// position in the file.
				for (int i = 1; i <= len; i++) {
					Calendar calendar = Calendar.getInstance();
					HashMap<String, String> attr = getAttribute(e, attrs,
							String.valueOf(i));
					// These are null only when no item has this id, and that id is then skipped.
					if ((attr.get("hour") == null)
							|| (attr.get("minute") == null)
							|| (attr.get("week") == null)) {
						continue;
					}
					long curTime = calendar.getTimeInMillis();
					calendar.set(Calendar.HOUR_OF_DAY,
							Integer.parseInt(attr.get("hour")));
					calendar.set(Calendar.MINUTE,
							Integer.parseInt(attr.get("minute")));
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					// Example: at 21:00 with hour 20 and minute 30, alertTime is today at
					// 20:30:00.000, which is already in the past.
					long alertTime = calendar.getTimeInMillis();
					
					int alertWeek = Integer.parseInt(attr.get("week"));
					long interval = AlarmManager.INTERVAL_DAY;
					if ((alertWeek >= 1) && (alertWeek <= 7)) {
						// Calendar numbers Sunday 1 through Saturday 7; subtracting one and
						// mapping 0 to 7 gives Monday 1 through Sunday 7, the numbering the week
						// attribute uses.
						int curWeek =	calendar.get(Calendar.DAY_OF_WEEK) - 1;
						if (curWeek == 0) {
							curWeek = 7;
						}
						// Example: week 1 seen on a Wednesday (3) moves alertTime back two days.
						// That is before now, so one week is added, and the alarm first fires next
						// Monday and then every 7 days.
						alertTime += (alertWeek - curWeek) * interval;
						//weekly trigger
						interval *= 7;
						//first trigger on next week
						if (curTime > alertTime) {
							alertTime += interval;
						}
					}else if (alertWeek == 0) {
						//daily trigger
						if (curTime > alertTime) {
							// Example: 20:30 read at 21:00 first fires tomorrow at 20:30 and then
							// daily.
							alertTime += interval;
						}
					}else {
						// Week values outside 0 to 7 schedule nothing.
						continue;
					}


					String alarmid = String.valueOf(i);
					AlarmManager alarmMgr = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);

					Intent intent = new Intent(context,
							LocalNotificationBroadcastReceiver.class);
					intent.putExtra("id", alarmid);
					intent.putExtra("xmlpath", xmlpath);
					intent.putExtra("classname", classname);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			        {
						intent.putExtra("iconid", R.drawable.pushicon);
			        }
			        else
			        {
						intent.putExtra("iconid", R.drawable.icon);
			        }
					
					// Intent matching ignores extras, so the distinct action keeps one
					// PendingIntent per item. Without it, each setRepeating would replace the
					// previous item's alarm.
					intent.setAction(alarmid);

					PendingIntent pendIntent = PendingIntent.getBroadcast(
							context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					// RTC_WAKEUP fires at wall-clock time even while the device sleeps. Scheduling
					// again with the same PendingIntent replaces that item's earlier alarm.
					alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alertTime,
							interval, pendIntent);
				}
			}
		} catch (Exception e) {
			Log.i("sdxl","set local notification failed");
			e.printStackTrace();
		}
	}

	/**
	 * Each PendingIntent is rebuilt with the same receiver, action and request code that
	 * addNotification used, which is what AlarmManager matches on. An exception stops cancelling
	 * the remaining ids.
	 */
	public static void cancelNotification(Context context) {
		String xmlpath = context.getExternalFilesDir(null)
				+ "/gamedata/artres/cfg/" +FILENAME;
		Element e = getXmlRoot(context, xmlpath);
		if (e == null) {
			return;
		} else {
			NodeList r = e.getElementsByTagName("item");
			int len = r.getLength();
			if (len > 0) {
				for (int i = 1; i <= len; i++) {
					try {
						AlarmManager alarmMgr = (AlarmManager) activity
								.getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(
								activity.getApplicationContext(),
								LocalNotificationBroadcastReceiver.class);
						intent.setAction(String.valueOf(i));
						PendingIntent pendIntent = PendingIntent.getBroadcast(
								activity.getApplicationContext(), 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						alarmMgr.cancel(pendIntent);

					} catch (Exception err) {
						err.printStackTrace();
						return;
					}
				}
			}
		}
	}


	/**
	 * Returns the document root, or null when the file or asset cannot be opened or parsed. The
	 * finally block closes the stream whenever it was opened.
	 */
	public static Element getXmlRoot(Context context, String xmlpath) {
		Element e = null;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// 禁止DOCTYPE以避免外部实体; 解析器不支持时忽略
		try {
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		InputStream inputstream = null;

		try {
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			File x = new File(xmlpath);
			if (x.exists())
				inputstream = new FileInputStream(x);
			else {
				inputstream = context.getAssets().open(XMLINAPKPATH);
			}
			Document document = documentBuilder.parse(inputstream);
			e = document.getDocumentElement();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} finally {
			if (inputstream != null)
				try {
					inputstream.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
		}
		return e;
	}


	/**
	 * Takes the first item element whose id attribute equals id and copies the requested
	 * attributes from it. It returns an empty map when attrib is null or empty, e is null, or no
	 * item matches. Example: id "2" on an item with id "2", hour "20", minute "30" and week "0"
	 * yields hour=20, minute=30 and week=0.
	 */
	public static HashMap<String, String> getAttribute(Element e,
			String[] attrib, String id) {
		HashMap<String, String> result = new HashMap<String, String>();
		if ((attrib == null) || (attrib.length == 0))
			return result;
		if (e == null)
			return result;
		try {
			NodeList r = e.getElementsByTagName("item");
			int len = r.getLength();
			for (int i = 0; i < len; i++) {
				Node n = r.item(i);
				if (n.getNodeType() == Element.ELEMENT_NODE) {
					String itemid = ((Element) n).getAttribute("id");
					if (id.equals(itemid)) {
						for (String str : attrib) {
							// A requested attribute that the item lacks is stored as an empty
							// string.
							result.put(str, ((Element) n).getAttribute(str));
						}
						break;
					}
				}
			}

		} catch (Exception err) {
			Log.i("sdxl","set local notification failed");
			err.printStackTrace();
		}
		return result;
	}

}
