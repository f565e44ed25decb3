/*
 * Keeps one local "come back" reminder pending only while the game is away. onStop sets an alarm a
 * day ahead, and onCreate and onStart cancel both that alarm and any reminder already shown. When
 * the alarm fires, ReminderReceiver posts a notification that opens GameActivity.
 */
package com.quanevo.bfg.placeholder.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.billing.ActivityObserver;
import com.quanevo.cc5.R;

/**
 * Schedules one local reminder notification when the activity stops and cancels it when the
 * activity is created or starts again. A tap on the reminder opens the game.
 */
public class NotificationsScheduler implements ActivityObserver
{
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long REMINDER_DELAY_MS = 24L * 60 * 60 * 1000;
	static final String CHANNEL_ID = "reminders";
	static final int REMINDER_ID = 1;

	/** GameActivity registers its observers after a new process's first onStart. */
	@Override
	public void onCreate(Activity activity)
	{
		// Running onStart's work here clears a reminder from an earlier session even though this
		// observer missed that onStart.
		onStart(activity);
	}

	@Override
	public void onStop(Activity activity)
	{
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device. Because reminderIntent matches
		// each time, every stop replaces the earlier alarm rather than adding another.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, reminderIntent(activity));
	}

	@Override
	public void onStart(Activity activity)
	{
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Cancelling works only because reminderIntent rebuilds an equal PendingIntent, with the
		// same request code and target, to the one set in onStop.
		alarmManager.cancel(reminderIntent(activity));
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REMINDER_ID);
	}

	private static PendingIntent reminderIntent(Context context)
	{
		Intent intent = new Intent(context, ReminderReceiver.class);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code and intent
		// instead of creating a second one.
		return PendingIntent.getBroadcast(context, REMINDER_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Shows the reminder when its alarm goes off. */
	public static class ReminderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Channels are required from Android O. Creating a channel whose id already exists
				// does not create a second one.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			}
			else
			{
				builder = new Notification.Builder(context);
			}
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver,
			// outside any activity.
			Intent open = new Intent(context, GameActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.reminder_text))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, REMINDER_ID, open, PendingIntent.FLAG_IMMUTABLE));
			// The fixed id replaces any reminder still shown, and it is the id onStart cancels.
			manager.notify(REMINDER_ID, builder.build());
		}
	}
}
