// Sustituto de com.google.android.gms.plus.Plus (Google Play services), solo con lo que llama la app.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

/**
 * Perfil y amigos de la cuenta con la que está conectado el cliente (ver CuentaGoogle). Sin
 * cuenta conectada no hay perfil (null) ni lista de personas.
 */
public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient cliente) {
            return cliente.getCuenta();
        }

        @Override
        public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient cliente) {
            return cargarAmigos(cliente);
        }

        // The page token is ignored and every friend comes in one result, unlike Google Play
        // services, which pages loadVisible by that token.
        @Override
        public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient cliente, String paginaSiguiente) {
            return cargarAmigos(cliente);
        }

        private PendingResult<LoadPeopleResult> cargarAmigos(GoogleApiClient cliente) {
            CuentaGoogle cuenta = cliente.getCuenta();
            final PersonBuffer amigos = cuenta == null ? null : new PersonBuffer(cuenta.getAmigos());
            return new PendingResult<LoadPeopleResult>(() -> amigos);
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient cliente) {
            return cliente.getCuenta().getEmail();
        }

        /** Olvida la cuenta elegida: el próximo connect() no inicia sesión hasta que se entregue otra. */
        @Override
        public void clearDefaultAccount(GoogleApiClient cliente) {
            CuentaGoogle.entregar(null);
        }
    };

    private Plus() {
    }
}
