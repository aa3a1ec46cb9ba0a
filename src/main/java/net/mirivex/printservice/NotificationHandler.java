/*
 * Posts and removes status notifications that open the settings screen when tapped. The
 * constructor gets the system notification manager and, on Android O and later, registers the
 * notification channel that every notification posted here uses.
 */
package net.mirivex.printservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationHandler {
	public static final String CHANNEL_ID          = "net.mirivex.printservice";
	public static final String CHANNEL_NAME        = "Print Service";
	public static final String CHANNEL_DESCRIPTION = "MiriVex printer provider service";

	private NotificationManager mManager;
	private Context            mContext;
	private Set                mActiveNotifications = Collections.synchronizedSet(new HashSet());

	NotificationHandler(Context context) {
		mContext = context;

		// Both branches obtain the same system notification manager; the class-based lookup is
		// used only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mManager = mContext.getSystemService(NotificationManager.class);
		} else {
			mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The channel must exist before the first notify() on Android O and later, because
		// notifications posted to an unregistered channel are not shown there.
		createNotificationChannel();
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
			channel.setDescription(CHANNEL_DESCRIPTION);

			mManager.createNotificationChannel(channel);
		}
	}

	public void issueNotification(int notifyId, String text) {
		Intent intent = new Intent(mContext, SettingsActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
		// CLEAR_TASK gives the settings screen a fresh task each time.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with no flags makes every notification share one PendingIntent for the
		// same intent.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notify_white)
				.setContentTitle("InfinityCloud SecurePrint")
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentIntent(pIntent);
		if (mManager != null) {
			// Posting again with the same id replaces the notification already shown under that
			// id.
			mManager.notify(notifyId, builder.build());
		}
	}

	/**
	 * Takes the same id that issueNotification was given.
	 */
	public void cancelNotification(int notifyId) {
		if (mManager != null) {
			mManager.cancel(notifyId);
		}
	}
}
