/*
 * Receives GCM push messages and turns each one into a system notification that opens
 * LoginActivity when tapped. The same data is stored in the PushHelper singleton, so the app can
 * act on the code, title and long message later. Because the notification id is fixed, a new push
 * replaces the previous one instead of stacking.
 */
package com.tormerix.fandanztap.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.helper.PushHelper;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = GCMListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String mensajeLargo = data.getString("message_large");
        String title = data.getString("title");
        // The push data values arrive as strings; a missing "code" gives 0.
        int codigo = Integer.parseInt(data.getString("code", "0"));
        sendNotification(codigo, message, mensajeLargo, title);
    }

    private void sendNotification(int codigo, String message, String mensajeLargo, String title) {
        Intent intent = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP, a LoginActivity already in the task is brought forward and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(this, R.color.azulFuerte))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is reused for every push, so each message overwrites the notification shown before.
        notificationManager.notify(0, notificationBuilder.build());

        PushHelper pushHelper = PushHelper.getInstance();
        pushHelper.setCodigo(codigo);
        pushHelper.setTitulo(title);
        pushHelper.setMensajeLargo(mensajeLargo);
        // The long content is flagged for display only when mensajeLargo is present and non-empty;
        // null and "" both give false.
        if (mensajeLargo != null) {
            if (mensajeLargo.equals("")) {
                pushHelper.setMostrarContenidoPush(false);
            } else {
                pushHelper.setMostrarContenidoPush(true);
            }
        } else {
            pushHelper.setMostrarContenidoPush(false);
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on, the white silhouette icon is used; older versions get the full
        // notification icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_silueta_notificacion_blanco : R.drawable.ic_notificacion;
    }
}
