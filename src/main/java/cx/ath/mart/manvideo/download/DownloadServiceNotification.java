/*
 * Builds and shows one status bar notification, each instance posting under its own id taken from
 * a static counter. initNotification must run first: it fetches the NotificationManager and
 * creates the Notification that the setters change and that show and hide use. Tapping the
 * notification opens MainActivity. Setters only change the held object, so their effect appears on
 * the next show.
 */
package cx.ath.mart.manvideo.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cx.ath.mart.manvideo.MainActivity;
import cx.ath.mart.manvideo.R;

public class DownloadServiceNotification
{
	/**
	 * Shared by every instance; the first id given out is 1.
	 */
	private static int notificationIdCounter = 1;
	private final int notificationId;
	private Context context;
	private Notification notification;
	private NotificationManager notificationManager;

	public DownloadServiceNotification(Context con)
	{
		context = con;
		notificationId = notificationIdCounter++;
	}

	/**
	 * Needs initNotification to have run, since notificationManager is null until then.
	 */
	public void hide()
	{
		notificationManager.cancel(notificationId);
	}

	public void initNotification(	boolean isOngoing, String contentTitle,
									String contentText)
	{
		notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		Context ctx = context.getApplicationContext();
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		notification = new Notification();
		// An ongoing notice can't be swiped away, which suits the running notice; the finish
		// notice clears itself when tapped.
		if(isOngoing)
		{
			//常時表示
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		else
		{
			//自動で消える
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		notification.icon = R.drawable.ic_stat_notify_dl;
		notification.when = System.currentTimeMillis();
		notification.ledARGB = 0xFF0033DD;
		// The LED is on for 1000 ms and off for 300 ms, but only once setLEDEnable(true) adds
		// FLAG_SHOW_LIGHTS.
		notification.ledOnMS = 1000;
		notification.ledOffMS = 300;
		notification.setLatestEventInfo(ctx, contentTitle, contentText,pendingIntent);
	}

	public void setLEDEnable(boolean isEnable)
	{
		if(isEnable)
		{
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		else
		{
			notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
		}
	}

	public void setTicker(String tickerText)
	{
		notification.tickerText = tickerText;
	}

	public void setVibrateEnable(boolean isEnable)
	{
		if(isEnable)
		{
			long[] vibrate =
				{	250, 100, 125, 100, 125, 200, 125, 100, 250, 100,
					125, 100, 125, 200, 250, 100, 125, 100,
					125, 100, 125, 100, 125, 100, 250, 200,
					125, 100, 125, 100, 250, 100, 125, 200,
					125, 100, 125, 200, 250, 100, 125, 200,
					125, 100, 125, 200, 125, 100, 125, 200,
					125, 100, 125, 100, 125, 100, 125, 200,
					125, 200, 250, 100, 125, 100, 125, 200};
			notification.vibrate = vibrate;
		}
		else
		{
			// Clearing the pattern means this notification does not vibrate.
			notification.vibrate = null;
		}
	}

	public void show()
	{
		// Posting again with the same id replaces this instance's earlier entry instead of adding
		// a new one.
		notificationManager.notify(notificationId, notification);
	}
}
