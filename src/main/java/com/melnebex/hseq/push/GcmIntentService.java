/*
 * Runs on the IntentService worker thread for each push intent. It reads the id and type extras
 * and posts a notification that opens SplashActivity with them. When handling ends,
 * GcmBroadcastReceiver is told the intent is finished, even when there were no extras.
 */
package com.melnebex.hseq.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melnebex.hseq.SplashActivity;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    		Bundle extras = intent.getExtras();
    		Log.i("PUSH", "Got push");

        if (!extras.isEmpty()) { 
        	String id = null, type = null;
        	try {
        		id = extras.getString("id");
        		type = extras.getString("type");
        		Log.i("PUSH", "id: " + id + " - type: " + type);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	sendNotification(id, type);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String id, String type) {
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	// A push without an id produces no notification.
    	if (id == null) return;

        // The id's hash serves as both the notification id and the PendingIntent request code. A
        // later push with the same id replaces the earlier notification, while ids with distinct
        // hashes get separate intents whose extras do not overwrite each other. FLAG_ONE_SHOT lets
        // each intent fire once.
        int notificationId = id.hashCode();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        
        // Setting language
        try {
        	// Set before the strings are read so the text is in the user's chosen language; on any
        	// failure the current locale stays.
        	String language = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.LANGUAGE);
        	LanguageUtil.setDefaultLocale(getApplicationContext(), language);
        } catch (Exception nex) {
        	// continue
        }        

        // this text is displayed on the notification bar. It's the text that
        // tells user he got a push.
        String text = ("news".equals(type)) ? getString(R.string.news_notification) : getString(R.string.infopages_notification);

        // Any type other than "news", including null, gets the info pages text. The small icon
        // depends on the platform version, and vibration and lights follow the device defaults.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 
        		  cn.pedant.SweetAlert.R.drawable.ic_launcher : R.drawable.lollipop_icon)
            .setContentTitle(getResources().getString(R.string.app_name))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            // for lollipop appearance
            .setColor(getResources().getColor(no.melnebex.mellorautils.R.color.bandColor))
            .setContentText(text)
            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        mNotificationManager.notify(notificationId, builder.build());
    }
}
