/*
 * Builds the notification shown while location updates run in the background, creating its
 * notification channel first when the device supports channels. The channel name doubles as the
 * notification title, and tapping the notification fires the given PendingIntent.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import com.mozio.driver.R;

public class LocationNotificationFactory {
    public Notification buildNotification(Context context, PendingIntent pendingIntent, String channelId, String channelName) {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, channelId, channelName);
        }

        return new NotificationCompat.Builder(context, channelId)
            .setContentTitle(channelName)
            .setContentText("We need to send background updates of the car location")
            .setSmallIcon(R.mipmap.ic_status_bar)
            .setContentIntent(pendingIntent)
            .build();
    }

    private void createChannel(Context context, String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        // VISIBILITY_SECRET hides this channel's notifications on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so this runs
        // safely on every build.
        notificationManager.createNotificationChannel(channel);
    }
}
