// Sustituto de com.google.android.gms.plus.model.people.PersonBuffer (Google Play services), solo con lo que llama la app.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PersonBuffer implements Iterable<Person> {

    private final List<Person> personas;

    public PersonBuffer(List<Person> personas) {
        this.personas = new ArrayList<>(personas);
    }

    @Override
    public Iterator<Person> iterator() {
        return personas.iterator();
    }

    public void close() {
        personas.clear();
    }
}
