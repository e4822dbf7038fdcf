// Sustituto de com.google.android.gms.plus.model.people.Person (Google Play services), solo con lo que llama la app.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
