/*
 * Posts and removes one status-bar notification saying debug logging is on. showNotification
 * builds an expandable notification. Its body tap and its one action button each send a one-shot
 * broadcast to ClearDebugModeNotificationReceiver, and only the intent action tells the two apart.
 * cancelNotification removes the notification by the same fixed id. Because both methods use one
 * id, each call to showNotification replaces any earlier copy instead of adding another.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ru.pelraro.fragments.settings.ClearDebugModeNotificationReceiver;

import tormail.mail.ru.R;

public class DebugModeNotifier {

	/**
	 * Both notify and cancel use this id. If it changed in only one of them, the notification
	 * could no longer be removed.
	 */
	private static final int NOTIFICATION_ID = 342545952;
	private final Context context;

	public DebugModeNotifier(Context context) {
		this.context = context;
	}

	public void cancelNotification() {
		NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
	}

	public void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// decodeResource returns null when the resource can't be decoded as a bitmap, so the large
		// icon is set only after the null check below.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_about_app);
		String title = buildTitle(context);
		// Auto-cancel removes the notification once its body is tapped. Public visibility shows
		// the full content on the lock screen.
		builder.setContentTitle(title)
				.setContentText(context.getString(R.string.log_debug_mode_enabled))
				.setContentIntent(buildContentIntent(context, false))
				.setSmallIcon(R.drawable.ic_status_bar)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setLights(0, 0, 0)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.addAction(buildDisableAction(context));
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		// BigTextStyle lets the expanded form show the longer performance note. The collapsed form
		// keeps the shorter enabled text.
		Notification notification = new NotificationCompat.BigTextStyle(builder)
				.bigText(context.getString(R.string.log_debug_mode_performance))
				.setSummaryText(context.getString(R.string.log_debug_mode_enabled))
				.setBigContentTitle(title)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	private String buildTitle(Context context) {
		String title = context.getString(R.string.app_name_short) + " ";
		return title + context.getString(R.string.app_version);
	}

	/**
	 * Both intents go to the same receiver with request code 0, so only the action string keeps
	 * them separate PendingIntents. If the actions matched, the second would reuse the first.
	 * FLAG_ONE_SHOT lets each one fire only once.
	 */
	private PendingIntent buildContentIntent(Context context, boolean disabled) {
		return PendingIntent.getBroadcast(context, 0,
				new Intent(context, ClearDebugModeNotificationReceiver.class)
						.setPackage(context.getPackageName())
						.setAction(disabled ? "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.disable_debug_mode_action"
								: "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.clear_notification_action"), PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * The disable button passes true, so it sends the disable action instead of the clear action
	 * that the body tap sends.
	 */
	private NotificationCompat.Action buildDisableAction(Context context) {
		return new NotificationCompat.Action.Builder(R.drawable.ic_empty, context.getString(R.string.logger_disable), buildContentIntent(context, true))
				.build();
	}
}
