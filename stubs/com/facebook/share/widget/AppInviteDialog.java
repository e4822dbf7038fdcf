// Sustituto de com.facebook.share.widget.AppInviteDialog (SDK de Facebook), solo con lo que se usa.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** No muestra nada: guarda cada invitación y la deja en el log. */
public class AppInviteDialog {

    private static final List<AppInviteContent> invitaciones = new ArrayList<>();

    public static boolean canShow() {
        // Always true, unlike the SDK, which checks device support.
        return true;
    }

    public static void show(Activity activity, AppInviteContent contenido) {
        invitaciones.add(contenido);
        Log.i("AppInviteDialog", "Invitación " + contenido.getApplinkUrl() + " " + contenido.getPreviewImageUrl());
    }

    public static List<AppInviteContent> getInvitaciones() {
        return Collections.unmodifiableList(invitaciones);
    }
}
