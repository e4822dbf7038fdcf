// Sustituto de com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services), solo con lo que se usa.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
