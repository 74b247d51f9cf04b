/*
 * Registers the app's "info" notification channel, with name and description from string
 * resources. Channels exist only from Android 8.0, so init does nothing on older versions.
 */
package tw.garsato.taigikbd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class TKNotification {
    public static String CHANNEL_INFO = "info";
    public static int NOTIF_DICT_DB;

    public static void init(Context context) {
        // NotificationChannel is only available from API 26; below it, notifications need no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_INFO,
                    context.getString(R.string.notif_channel_info_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context
                    .getString(R.string.notif_channel_info_desc));
            nm.createNotificationChannel(channel);
        }
    }


}
