// Sustituto de com.facebook.HttpMethod (SDK de Facebook), solo con lo que se usa.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET here; the SDK's enum also has POST and DELETE.
     */
    GET
}
