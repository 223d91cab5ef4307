/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification on the channel
 * named by R.string.notify. Messages that carry a data payload supply the title, the message and a
 * link to open. Other messages use the title and body of their notification payload and open a
 * fixed page. Tapping either kind of notification starts a view intent for its link in a new task.
 */
package com.norrirel.medcalc.obwheel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessaging extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		if(remoteMessage.getData().size() > 0) {
			try {
				String link;
				Map<String, String> data = remoteMessage.getData();
				// A missing "link", "title" or "message" key makes JSONObject.get throw
				// JSONException, and then no notification is shown.
				JSONObject json = new JSONObject(data);

				link = json.get("link").toString();

				Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pending = PendingIntent.getActivity(this, 0, push, 0);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notify))
						.setSmallIcon(R.drawable.obwheel_lines)
						.setContentTitle(json.get("title").toString())
						.setContentText(json.get("message").toString())
						.setStyle(new NotificationCompat.BigTextStyle().bigText(json.get("message").toString()))
						.setAutoCancel(false)
						.setContentIntent(pending)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The id comes from the current time, so notifications posted in different
				// milliseconds get their own ids rather than replacing one another.
				notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else {
			Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-updates.example/changelog?ref=app"));
			push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending = PendingIntent.getActivity(this, 0, push, 0);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notify))
					.setSmallIcon(R.drawable.obwheel_lines)
					.setContentTitle(remoteMessage.getNotification().getTitle())
					.setContentText(remoteMessage.getNotification().getBody())
					.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
					.setAutoCancel(false)
					.setContentIntent(pending)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT);

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
		}
	}
	
	@Override
	public void onNewToken(String token) {
		Log.e("NEW_TOKEN", "Received a new token");
	}
}
