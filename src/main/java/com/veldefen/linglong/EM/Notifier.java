/*
 * Counts chat messages since the last reset and keeps a single status-bar notification under a
 * fixed id, showing that count and a preview of the latest message. Each update also vibrates and
 * plays the default notification sound. Dispatcher owns the shared instance. AccountManager calls
 * onNewMessage when no chat screen is open and calls reset on logout.
 */
package com.veldefen.linglong.EM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.veldefen.linglong.app.MainLLActivity;

/**
 * Tells the user about chat messages: a vibration with the notification tone, and a status-bar
 * notification for messages that arrive while their chat is not open.
 */
public class Notifier {

    /**
     * Every chat notification uses this id, so a new message replaces the previous notification
     * instead of adding one, and reset cancels it. The same number is the PendingIntent request
     * code.
     */
    private static final int NOTIFICATION_ID = 341;

    private final Context context;
    /**
     * Only reset sets this back to zero; opening the auto-cancelled notification does not, so the
     * next message continues the old count.
     */
    private int newMessageCount;

    public Notifier(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Clears the chat notification and its count. */
    public void reset() {
        newMessageCount = 0;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    public void vibrateAndPlayTone(EMMessage message) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Timings in milliseconds: wait 0, vibrate 180, pause 80, vibrate 120. A repeat index
            // of -1 plays the pattern once.
            vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The lookup can return null, for example when no default notification sound is set, so
        // playing is skipped.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** Shows (or updates) the notification "N new messages" with the last one's text. */
    public void onNewMessage(EMMessage message) {
        // Counted before building, so the first message after a reset shows 1 in both the title
        // and the badge number.
        newMessageCount++;
        String text;
        if (message.getType() == EMMessage.Type.TXT) {
            text = ((TextMessageBody) message.getBody()).getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            text = "[图片]";
        } else {
            text = "[位置]";
        }
        Intent intent = new Intent(context, MainLLActivity.class);
        // NEW_TASK lets the activity start from the application context. SINGLE_TOP reuses the
        // main activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT keeps one PendingIntent that is updated
        // in place rather than a new one per message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(newMessageCount + "条新私信")
                .setContentText(text)
                .setTicker(text)
                .setNumber(newMessageCount)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
        vibrateAndPlayTone(message);
    }
}
