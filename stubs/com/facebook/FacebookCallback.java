// Sustituto de com.facebook.FacebookCallback (SDK de Facebook).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT resultado);

    void onCancel();

    void onError(FacebookException error);
}
