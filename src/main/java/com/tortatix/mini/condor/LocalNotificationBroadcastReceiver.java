/*
 * Shows one local notification when an alarm broadcast arrives. It requires the id, xmlpath,
 * classname and iconid extras and silently stops if any is missing, empty or 0. It then loads the
 * XML through LocalNotificationManager.getXmlRoot and reads the bar, title and content attributes
 * of the item with that id. Tapping the notification opens the named class in this app's package,
 * and any exception is printed before the broadcast is dropped.
 */
package com.tortatix.mini.condor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import org.w3c.dom.Element;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        if ((id == null) || (id.equals("")))
            return;

        String xmlpath = intent.getStringExtra("xmlpath");
        if ((xmlpath == null) || (xmlpath.equals("")))
            return;

        String classname = intent.getStringExtra("classname");
        if ((classname == null) || (classname.equals("")))
            return;

        // 0 is also the default when the extra is absent, so a missing icon ends the handler here.
        int iconid = intent.getIntExtra("iconid", 0);
        if (iconid == 0) {
            return;
        }

        try {
            // When no file exists at xmlpath, the bundled asset is read instead; null means
            // neither could be read or parsed.
            Element e = LocalNotificationManager.getXmlRoot(context, xmlpath);
            if (e == null) {
                return;
            } else {
                String[] keys = { "bar", "title", "content" };
                // If no item has this id, the map is empty and the three texts are null. An item
                // lacking an attribute gives an empty string, as DOM getAttribute does.
                HashMap<String, String> attr = LocalNotificationManager.getAttribute(e, keys, id);
                
                // Every notification posted here uses this same id, so a new one replaces
                // whichever is still showing.
                int NOTIFICATION_BASE_NUMBER = 110;
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent futureIntent = new Intent();
                futureIntent.setClassName(context.getPackageName(), classname);
                
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it
                // to this intent each time.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, futureIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                b.setTicker(attr.get("bar"));
                b.setContentTitle(attr.get("title"));
                b.setContentText(attr.get("content"));

                b.setSmallIcon(iconid);
                b.setDefaults(Notification.DEFAULT_SOUND);
                b.setContentIntent(pendingIntent);
                // The notification is removed once the user taps it.
                b.setAutoCancel(true);
                b.setPriority(Notification.PRIORITY_HIGH);
                nm.notify( NOTIFICATION_BASE_NUMBER, b.build());
            }
        } catch (Exception err) {
            err.printStackTrace();
            return;
        }
    }
}
