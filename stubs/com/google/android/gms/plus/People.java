// Sustituto de com.google.android.gms.plus.People (Google Play services), solo con lo que llama la app.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public interface People {

    Person getCurrentPerson(GoogleApiClient cliente);

    PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient cliente);

    PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient cliente, String paginaSiguiente);

    interface LoadPeopleResult {
        PersonBuffer getPersonBuffer();
    }
}
