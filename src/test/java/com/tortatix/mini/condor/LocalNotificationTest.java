/*
 * Tests LocalNotificationManager's alarm scheduling and LocalNotificationBroadcastReceiver's
 * notification against Robolectric's shadow AlarmManager and NotificationManager. Each test starts
 * condor afresh, then reads back the scheduled alarms with their trigger times, repeat intervals
 * and saved intents, whose action carries the item id.
 */
package com.tortatix.mini.condor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tortatix.mini.Launch;
import com.tortatix.mini.condor.qh.condor;
import com.tortatix.mini.updateengine.UpdateEngineActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	condor app;
	ShadowAlarmManager alarms;

	@Before
	public void start() throws Exception {
		app = Launch.condor().get();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Checks an alarm's times: weekday 0 for a daily one, else Calendar's day. */
	static void check(ScheduledAlarm alarm, int hour, int minute, int weekday) {
		long now = System.currentTimeMillis();
		long interval = weekday == 0 ? AlarmManager.INTERVAL_DAY : 7 * AlarmManager.INTERVAL_DAY;
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(interval, alarm.getIntervalMs());
		// Weekday 0 means a daily alarm repeating every INTERVAL_DAY, any other a weekly one. The
		// trigger must be the next occurrence, at most a minute past and one interval ahead: a
		// daily 12:00 alarm checked at 13:00 must fire tomorrow at 12:00, 23 hours ahead.
		assertTrue(alarm.getTriggerAtMs() > now - 60000 && alarm.getTriggerAtMs() <= now + interval);
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		if (weekday != 0) {
			assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
		}
	}

	static Intent intent(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void schedulesFromTheNotifyFile() throws Exception {
		// Before any notify file is written to the game data folder, mode 2 schedules two alarms:
		// item "1" daily at 12:00 and the other on Saturdays at 20:30.
		LocalNotificationManager.enableNotification(2);
		List<ScheduledAlarm> list = alarms.getScheduledAlarms();
		assertEquals(2, list.size());
		for (ScheduledAlarm alarm : list) {
			if (intent(alarm).getAction().equals("1")) {
				check(alarm, 12, 0, 0);
			} else {
				check(alarm, 20, 30, Calendar.SATURDAY);
			}
		}
		// Mode 1 cancels every alarm mode 2 set.
		LocalNotificationManager.enableNotification(1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// A notify file under gamedata/artres/cfg replaces the earlier items; item 2 has week 9,
		// which is no weekday, and item 3 lacks a minute, so only item 1 is expected.
		Launch.file(new File(UpdateEngineActivity.getAssetsOutDir(), "artres/cfg"), "android_notify.xml",
				("<notify><item id='1' hour='8' minute='15' week='0'/><item id='2' hour='9' minute='0' week='9'/>"
						+ "<item id='3' hour='10' week='1'/></notify>").getBytes());
		LocalNotificationManager.enableNotification(2);
		list = alarms.getScheduledAlarms();
		assertEquals(1, list.size());
		check(list.get(0), 8, 15, 0);
	}

	@Test
	public void channelsWithoutNotifications() throws Exception {
		// Every method of this proxy platform answers the string "bd91", and with that channel
		// mode 2 schedules no alarms.
		JniProxy.initialize(app, (ChannelPlatformInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ChannelPlatformInterface.class }, (proxy, method, args) -> "bd91"));
		LocalNotificationManager.enableNotification(2);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedAlarmShowsItsItem() throws Exception {
		LocalNotificationManager.enableNotification(2);
		Intent fired = null;
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (intent(alarm).getAction().equals("2")) {
				fired = intent(alarm);
			}
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fired intent goes straight to the receiver, which posts notification 110 with the
		// app name, the item's text, the icon and an intent reopening condor.
		new LocalNotificationBroadcastReceiver().onReceive(app, fired);
		Notification shown = shadowOf(nm).getNotification(110);
		assertEquals("condor", shown.tickerText.toString());
		assertEquals("condor", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("周末华山论剑即将开始！", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(com.tortatix.mini.condor.common.R.drawable.icon, shown.icon);
		assertEquals(condor.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		nm.cancelAll();
		// Without the iconid extra the receiver posts nothing.
		fired.removeExtra("iconid");
		new LocalNotificationBroadcastReceiver().onReceive(app, fired);
		assertEquals(0, shadowOf(nm).size());
	}
}
