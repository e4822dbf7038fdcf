/*
 * Obtains a GCM token in the background and passes it to UpdateUserGCMTokenTask when a session
 * user exists. Whether it succeeds or fails, it then sends a local "registrationComplete"
 * broadcast, so waiting screens learn that registration has finished.
 */
package com.tormerix.fandanztap.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.AppSharedPreferencesHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.tasks.UpdateUserGCMTokenTask;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = GCMRegistrationIntentService.class.getSimpleName();

    private static final String[] TOPICS = {"global"};

    private FandanzTapApplication app;

    public GCMRegistrationIntentService() {
        super(TAG);
        app = FandanzTapApplication.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender id in the app resources, with the GCM
            // instance-ID scope.
            String gcmToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(gcmToken);

        } catch (Exception e) {
            // On any failure, including a token error, the "gcm_token_enviado" preference is set
            // to false.
            AppSharedPreferencesHelper.getInstance().putBoolean("gcm_token_enviado", false);
        }

        // Sent after both the success path and the failure path.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String gcmToken) {
        Usuario usuario = SesionHelper.getInstance().getUsuario();
        // Without a session user the token is not sent anywhere.
        if (usuario != null) {
            new UpdateUserGCMTokenTask(gcmToken).execute();
        }
    }
}
