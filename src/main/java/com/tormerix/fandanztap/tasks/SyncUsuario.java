/*
 * Creates or updates the logged-in user on the game server and, on success, replaces the session
 * user with the server's copy and starts the follow-up work: loading Google and/or Facebook
 * friends, downloading packs and applying the daily login prize. The constructor picks the service
 * name and account id from the login type and turns the sync off (conectar) when that account is
 * missing; doInBackground then posts only for a non-guest user with conectar set. onPostExecute,
 * on the UI thread, maps the reply with Jackson and hides the LoginActivity loading indicator on
 * error paths. Two static flags, shared by all instances, record whether friends from each network
 * have been read.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Amigo;
import com.tormerix.fandanztap.model.Sesion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.Dispositivo;
import com.tormerix.fandanztap.util.red.Conexion;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inserta o actualiza el usuario en servidor.
 */
public class SyncUsuario extends AsyncTask<Void, Void, String>
        implements CuentaAtrasTask.CuentaAtrasListener {

    // Usuario.
    private Usuario usuario;

    // Gestor de conexiones a internet.
    private HttpManager httpManager;

    // Tipo de login.
    private Sesion.TIPO tipoLogin;

    // Datos del usuario.
    private String id;
    private String servicio;
    private String nombre;
    private String email;
    private String token;
    private String fotoUrl;
    /**
     * Set false in onPreExecute and true at the start of onPostExecute.
     */
    private boolean conexionRealizada;
    /**
     * Cleared in the constructor when the login type needs an account object that is absent;
     * doInBackground then skips the request.
     */
    private boolean conectar = true;

    private String claseOrigen; // Clase desde la que se hace la llamada a esta clase.

    private URL urlConexion;

    private FandanzTapApplication app;

    /**
     * Created in onPreExecute and dropped after a non-null reply is processed.
     */
    private ObjectMapper mapper;

    // Actividad actual, a partir de la que se llama a la tarea.
    private Activity activity;

    // True si se han sincronizado ya las medallas de Google Play.
    public static boolean medallasGoogleSincronizadas = false;

    // True si se han sincronizado ya las medallas de Facebook.
    public static boolean medallasFacebookSincronizadas = false;


    public SyncUsuario(String claseOrigen) {
        this.claseOrigen = claseOrigen;

        // The current activity must be non-null here, as getApplication is called on it a few
        // lines below.
        activity = FandanzTapApplication.getInstance().getActivityActual();

        // Usuario.
        usuario = SesionHelper.getInstance().getUsuario();

        app = (FandanzTapApplication) activity.getApplication();

        token = usuario.getToken();
        tipoLogin = usuario.getTipoLogin();

        // GOOGLE and GOOGLE_FACEBOOK sync as google with the Google id, FACEBOOK and
        // FACEBOOK_GOOGLE as facebook with the Facebook id; any other type leaves servicio and id
        // null.
        if (tipoLogin == Sesion.TIPO.GOOGLE) {
            servicio = "google";

            if (usuario.getGoogle() != null) {
                id = usuario.getGoogle().getId();
            } else {
                conectar = false;
            }
        } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK) {
            servicio = "facebook";
            id = String.valueOf(usuario.getFacebook().getId());
        } else if (usuario.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK) {
            servicio = "google";
            id = usuario.getGoogle().getId();
        } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE) {
            servicio = "facebook";
            if (usuario.getFacebook() != null) {
                id = String.valueOf(usuario.getFacebook().getId());
            } else {
                conectar = false;
            }
        }

        // Name, email, photo, URL and manager are only set when a request will be made.
        if (conectar) {
            nombre = usuario.getNombre();
            email = usuario.getEmail();
            fotoUrl = usuario.getFotoUrl();

            try {
                urlConexion = new URL("https://servidor.example/juego/sync");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            httpManager = new HttpManager(app);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The mapper is made here, on the UI thread, and is only used in onPostExecute.
        mapper = new ObjectMapper();

        // Paired with asyncTaskFinalizado at the top of onPostExecute, which runs for every reply,
        // including null.
        app.nuevoAsyncTaskEnCurso(this);

        conexionRealizada = false;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Si se ha obtenido correctamente el ID de usuario y además no está invitado, sincroniza.
        return (conectar && !usuario.esInvitado()) ? syncUsuario() : null;
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);

        conexionRealizada = true;

        app.asyncTaskFinalizado(this, respuesta);

        if (respuesta != null && !respuesta.equals("null")) {
            // Conversión del JSON devuelto a objeto.
            JSONObject jsonRespuesta;
            try {
                jsonRespuesta = new JSONObject(respuesta);

                if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
                    try {
                        // Outcomes: 1 with datos refreshes the user; 1 without datos, or 0 with
                        // error, hides the loading indicator; other values change nothing.
                        int exito = jsonRespuesta.getInt("successNumber");
                        if (exito == 1) { // Éxito.

                            if (jsonRespuesta.has("datos")) {
                                JSONObject jsonDatos = jsonRespuesta.getJSONObject("datos");

                                // Guarda el usuario con los datos llegados desde servidor.
                                usuario = mapper.readValue(jsonDatos.toString(), Usuario.class);
                                // The usuario field now points to the mapped object, which is
                                // stored with the login type captured in the constructor rather
                                // than one from the reply.
                                SesionHelper.getInstance().setUsuario(usuario, tipoLogin);

                                // Friend loading uses the new object's login type, and the
                                // asynchronous callbacks add friends to whatever the usuario field
                                // holds when they run.
                                getFriends(usuario);

                                // Descarga los packs del usuario.
                                new GetPacksTask(activity).execute();

                                // Runs right after the pack download is started, on the freshly
                                // mapped user, without waiting for friends or packs.
                                comprobarPremioAccesoDiario();

                            } else {
                                // A success without datos leaves the user unchanged and only hides
                                // the loading indicator.
                                ocultarCargando();
                            }

                        } else if (exito == 0 && jsonRespuesta.has("error")) {
                            ocultarCargando();

                            String errorMsg = jsonRespuesta.getString("error");
                            app.mostrarMsgServidor(activity, errorMsg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        ocultarCargando();
                    }
                } else {
                    // A reply without successNumber counts as an API error.
                    app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
                    ocultarCargando();
                }

            } catch (JSONException e) {
                e.printStackTrace();

                ocultarCargando();

            } catch (JsonParseException e) {
                // JsonParseException must be caught before IOException because it is a subclass,
                // and Java rejects the reverse order; both come from mapper.readValue.
                e.printStackTrace();

                ocultarCargando();

            } catch (IOException e) {
                e.printStackTrace();

                ocultarCargando();
            }

            // Only the non-null branch clears the mapper; an AsyncTask instance runs once, so the
            // mapper is not reused.
            mapper = null;

        } else {
            ocultarCargando();
            // Sin sincronización (invitado o sin id de la cuenta) no hay error del servidor que mostrar.
            if (conectar && !usuario.esInvitado()) {
                app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
            }
        }
    }

    /**
     * Inserta o actualiza el usuario en servidor.
     *
     * @return respuesta del servidor, o null si el servidor no está disponible.
     */
    private String syncUsuario() {
        String respuestaServidor;

        // When the server is reported unavailable no request is made and null is returned, which
        // onPostExecute shows as an API error for a non-guest user.
        if (Conexion.estaDisponibleServidor()) {
            try {
                // Los valores van codificados en UTF-8 como formulario, para que un '&', un '+', un
                // espacio o una tilde no partan ni cambien los campos.
                String parametros = "servicio=" + servicio + "&" +
                        "id=" + URLEncoder.encode(String.valueOf(id), "UTF-8") + "&" +
                        "nombre=" + URLEncoder.encode(String.valueOf(nombre), "UTF-8") + "&" +
                        "email=" + URLEncoder.encode(String.valueOf(email), "UTF-8") + "&" +
                        "token=" + URLEncoder.encode(String.valueOf(token), "UTF-8") + "&" +
                        "foto_url=" + URLEncoder.encode(String.valueOf(fotoUrl), "UTF-8") + "&" +
                        "idioma=" + Dispositivo.getIdioma();

                // A body such as servicio=google&id=123&nombre=Ana+%26+Luis&... is posted to the
                // sync URL; a null field such as email is sent as the text null because of
                // String.valueOf.
                respuestaServidor = httpManager.conectar(urlConexion, parametros);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                respuestaServidor = null;
            }
        } else {
            respuestaServidor = null;
        }

        return respuestaServidor;
    }


    // ----------------------------------------------------
    // Amigos de Facebook y Google Play.
    // ----------------------------------------------------

    private void getFriends(Usuario usuario) {
        // Combined login types load both networks; GOOGLE and FACEBOOK load one, and any other
        // type loads none.
        if (usuario.getTipoLogin() == Sesion.TIPO.GOOGLE) {
            getGoogleFriends();
        } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK) {
            getFacebookFriends();
        } else if (usuario.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE ||
                   usuario.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK) {
            getGoogleFriends();
            getFacebookFriends();
        }
    }

    private void getFacebookFriends() {
        Bundle parameters = new Bundle();
        // Asks only for id, name and picture of each friend of the Facebook user holding the
        // current access token.
        parameters.putString("fields", "id,name,picture");

        // executeAsync returns at once; the callback runs when the Graph response arrives.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject jsonFbResponse = response.getJSONObject();
                        // A response without summary, including a failed one with no JSON, adds no
                        // friends and leaves the flag unset.
                        if (jsonFbResponse != null && jsonFbResponse.has("summary")) {
                            try {
                                // Número total de amigos.
                                JSONObject jsonSummary = jsonFbResponse.getJSONObject("summary");
                                int numTotalAmigos = jsonSummary.getInt("total_count");

                                // Datos de cada amigo.
                                JSONArray jsonArrayDatosAmigo = new JSONArray(jsonFbResponse.getString("data"));
                                JSONObject jsonObjectDatosAmigo;

                                Amigo amigo;
                                // data is re-parsed from its string form into an array, and each
                                // element becomes one Amigo on the user.
                                for (int i = 0; i < jsonArrayDatosAmigo.length(); i++) {
                                    jsonObjectDatosAmigo = jsonArrayDatosAmigo.getJSONObject(i);

                                    String id = jsonObjectDatosAmigo.getString("id");
                                    String nombre = jsonObjectDatosAmigo.getString("name");

                                    // Each friend needs picture.data.url; a missing field throws
                                    // and stops the loop, keeping friends already added and
                                    // skipping the flag below.
                                    JSONObject jsonFotoAmigo = jsonObjectDatosAmigo.getJSONObject("picture");
                                    String urlFoto = jsonFotoAmigo.getJSONObject("data").getString("url");

                                    amigo = new Amigo();
                                    amigo.setId(id);
                                    amigo.setNombre(nombre);
                                    amigo.setFotoUrl(urlFoto);

                                    usuario.addAmigo(amigo); // Añade el amigo al usuario.
                                }

                                // Set true once friends were read; being static, it is shared by
                                // every instance.
                                if (!medallasFacebookSincronizadas) {
                                    medallasFacebookSincronizadas = true;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ).executeAsync();
    }

    private void getGoogleFriends() {
        // Loads the first page of visible people (null page token) through the session's
        // GoogleApiClient; the callback fires asynchronously.
        PendingResult<People.LoadPeopleResult> resultadoAmigos = Plus.PeopleApi.loadVisible(SesionHelper.getInstance().getGoogleApiClient(), null);
        resultadoAmigos.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
            @Override
            public void onResult(People.LoadPeopleResult loadPeopleResult) {
                PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
                try {
                    // Returning here still runs the finally block, which skips the close for a
                    // null buffer.
                    if (personBuffer == null) return;

                    Amigo amigo;
                    Iterator<Person> it = personBuffer.iterator();

                    while (it.hasNext()) {
                        Person person = it.next();

                        amigo = new Amigo();

                        amigo.setId(person.getId());
                        amigo.setNombre(person.getDisplayName());
                        amigo.setFotoUrl(person.getImage().getUrl());

                        usuario.addAmigo(amigo); // Añade el amigo al usuario.
                    }

                    // Comprueba las medallas de Google Play.
                    new GetMedallasTask().execute();

                    // Medals are checked only after every visible person has been added; the flag
                    // then marks the Google read as done for all instances.
                    if (!medallasGoogleSincronizadas) {
                        medallasGoogleSincronizadas = true;
                    }

                } finally {
                    if (personBuffer != null) {
                        // The buffer holds loaded data and must be released once read; finally
                        // does this even if adding a friend throws.
                        personBuffer.close();
                    }
                }
            }
        });
    }


    // ----------------------------------------------------
    // Otros.
    // ----------------------------------------------------

    private void ocultarCargando() {
        // Only LoginActivity shows a loading indicator; for other activities, or null, nothing
        // happens.
        if (activity != null && activity instanceof LoginActivity) {
            ((LoginActivity)activity).mostrarOcultarCargando(false);
        }
    }


    // ----------------------------------------------------
    // CuentaAtrasTask.CuentaAtrasListener
    // ----------------------------------------------------

    @Override
    public void actualizaCuenta(int id, int cuenta) {

    }

    @Override
    public void finalizaCuenta(int id) {

    }


    // ----------------------------------------------------
    // Comprobación de premio de acceso diario.
    // ----------------------------------------------------

    public void comprobarPremioAccesoDiario() {
        // A prize is applied only when the user has daily-access data that reports one; its
        // resulting coin amount goes to actualizarMonedas. It is public, so callers other than
        // onPostExecute can apply it to the current user.
        if (usuario != null && usuario.getAccesoDiario() != null && usuario.getAccesoDiario().hayPremio()) {
            usuario.actualizarMonedas(usuario.getAccesoDiario().getCantidadMonedasResultantes());
        }
    }
}
