// Sustituto de com.google.android.gms.plus.Account (Google Play services), solo con lo que llama la app.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient cliente);

    void clearDefaultAccount(GoogleApiClient cliente);
}
