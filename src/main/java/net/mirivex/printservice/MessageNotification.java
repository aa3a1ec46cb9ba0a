/*
 * Shows a simple notification with an icon, title and text through the system NotificationManager.
 */
package net.mirivex.printservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class MessageNotification {

	/**
	 * Every call uses this same id, so a new message replaces the one shown before instead of
	 * adding another.
	 */
	private static int NOTIFICATION_ID = 1;
	
	public static void issue(Context context, int icon, String title, String text)
	{
	  // build the notification
	  Notification.Builder builder = 
	    new Notification.Builder(context)
	      .setSmallIcon(icon)
	      .setContentTitle(title)
	      .setContentText(text);

	  // display the notification
	  NotificationManager manager = 
	      (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);   
	  manager.notify(NOTIFICATION_ID, builder.build());
	}
	
	
}
